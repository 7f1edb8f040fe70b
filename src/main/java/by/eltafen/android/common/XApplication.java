package by.eltafen.android.common;

import android.app.Application;

/**
 * Application that makes its context reachable through {@link ContextHolder}.
 */
public class XApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Set after super.onCreate. Anything that reads ContextHolder before this line gets null.
        ContextHolder.getInstance().setContext(this);
    }

    /**
     * Whether tasks run on the thread pool executor rather than the serial one.
     */
    public boolean usePullTaskExecutor() {
        return false;
    }
}
