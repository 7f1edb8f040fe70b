package by.eltafen.android.common.util.image;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * The images of {@link ImageManager} by url.
 */
class CacheStorage extends HashMap<String, CachedImage> {

    /**
     * Stores the loaded bitmap; it is called off the main thread, so the views are left to the
     * adapter, which shows the bitmap when it redraws them.
     */
    void setBitmap(Bitmap bitmap, CachedImage cachedImage) {
        // Once the bitmap is set, setDefaultResource stops putting the placeholder on this entry's
        // views.
        cachedImage.setBitmap(bitmap);
    }
}
