package by.eltafen.android.common;

import android.content.Context;

import com.google.android.imageloader.BitmapContentHandler;
import com.google.android.imageloader.ImageLoader;

/**
 * Application that owns the image loader, made by the subclass, and serves it as a system service.
 */
public abstract class CoreApplication extends XApplication {

    private ImageLoader imageLoader;

    protected abstract ImageLoader createImageLoader(Context context);

    protected abstract BitmapContentHandler createBitmapContentHandler(Context context);

    @Override
    public void onCreate() {
        super.onCreate();
        // Created after super.onCreate, so the context holder is already set. Until this line
        // runs, getSystemService gives null for the image loader.
        imageLoader = createImageLoader(this);
    }

    @Override
    public Object getSystemService(String name) {
        // Only this name is answered here; every other name goes to the platform.
        if (ImageLoader.IMAGE_LOADER_SERVICE.equals(name)) {
            return imageLoader;
        }
        return super.getSystemService(name);
    }
}
