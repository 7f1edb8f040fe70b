package by.eltafen.android.common;

import android.content.Context;

import com.google.android.imageloader.BitmapContentHandler;
import com.google.android.imageloader.ImageLoader;

/**
 * Application that owns the image loader and serves it as a system service.
 */
public class CoreApplication extends XApplication {

    private ImageLoader imageLoader;

    protected ImageLoader createImageLoader(Context context) {
        return new ImageLoader(5, null, createBitmapContentHandler(context), null, ImageLoader.DEFAULT_CACHE_SIZE, null);
    }

    protected BitmapContentHandler createBitmapContentHandler(Context context) {
        return new BitmapContentHandler();
    }

    @Override
    public Object getSystemService(String name) {
        if (ImageLoader.IMAGE_LOADER_SERVICE.equals(name)) {
            if (imageLoader == null) {
                imageLoader = createImageLoader(this);
            }
            return imageLoader;
        }
        return super.getSystemService(name);
    }
}
