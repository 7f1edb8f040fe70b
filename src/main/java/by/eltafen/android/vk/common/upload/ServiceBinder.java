package by.eltafen.android.vk.common.upload;

import android.os.Binder;

/**
 * Hands a bound client the local service itself.
 */
public class ServiceBinder<S> extends Binder {

    private final S service;

    public ServiceBinder(S service) {
        this.service = service;
    }

    public S getService() {
        // Returns the service object itself, so this is only usable by clients in the same
        // process.
        return service;
    }
}
