package by.eltafen.android.common.util.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * One image of {@link ImageManager}: its url, its bitmap once loaded, the resource shown until
 * then, and the views that show it.
 */
class CachedImage {

    private String url;

    private Bitmap bitmap;

    private Integer defaultResource;

    /**
     * Views stay referenced here until removeImageView drops them.
     */
    private final List<ImageView> imageViews = new ArrayList<ImageView>();

    Bitmap getBitmap() {
        return bitmap;
    }

    void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Shows the resource on each view while there is no bitmap.
     */
    void setDefaultResource(Integer defaultResource) {
        this.defaultResource = defaultResource;
        // A loaded bitmap wins over the placeholder. A null resource leaves the views as they are.
        if (bitmap == null && defaultResource != null) {
            for (ImageView imageView : imageViews) {
                imageView.setImageResource(defaultResource);
            }
        }
    }

    void setUrl(String url) {
        this.url = url;
    }

    void addImageView(ImageView imageView) {
        // Each view is held once however often it is added, so a single remove drops it.
        if (!imageViews.contains(imageView)) {
            imageViews.add(imageView);
        }
    }

    void removeImageView(ImageView imageView) {
        imageViews.remove(imageView);
    }

    /**
     * The view with the largest area, whose size the bitmap is scaled to; null when there is none.
     */
    ImageView getBiggestImageView() {
        ImageView biggest = null;
        for (ImageView imageView : imageViews) {
            // Only a strictly larger area replaces the current pick, so the earliest view wins
            // ties. Views not yet laid out count as area 0.
            if (biggest == null || imageView.getWidth() * imageView.getHeight() > biggest.getWidth() * biggest.getHeight()) {
                biggest = imageView;
            }
        }
        return biggest;
    }
}
