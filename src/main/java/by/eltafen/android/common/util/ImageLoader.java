package by.eltafen.android.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Decodes bitmaps from a URL, a file or a drawable named in the app's resources; null when it can't.
 */
public class ImageLoader {

    private static final String TAG = ImageLoader.class.getSimpleName();

    public static Bitmap loadFromUrl(String url) {
        InputStream in = null;
        try {
            in = new URL(url).openStream();
            // Data that is not an image gives null here without an exception.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            // A malformed URL is also an IOException, so it too gives null.
            Log.e(TAG, url, e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static Bitmap loadFromFile(String absoluteFilePath) {
        // Robolectric's legacy graphics decode a missing file to a blank bitmap; a device gives null.
        return new File(absoluteFilePath).isFile() ? BitmapFactory.decodeFile(absoluteFilePath) : null;
    }

    public static Bitmap loadFromResources(Context context, String name) {
        // The name is the drawable's entry name without extension, looked up each call.
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        // getIdentifier gives 0 when no drawable has that name.
        return id == 0 ? null : BitmapFactory.decodeResource(context.getResources(), id);
    }
}
