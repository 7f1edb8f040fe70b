/*
 * Checks that images bound through ImageLoader go through the application's content handler, with
 * a fresh VkServer per test. A loaded image must leave a file in the app's cache dir named by
 * ImageManager.getHashUrl, and once the server stops, the handler must decode that URL from the
 * file. A URL that fails must yield the R.drawable.pc bitmap and leave no cache file.
 */
package by.eltafen.android.vkinlens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import by.eltafen.android.common.util.image.ImageManager;
import by.eltafen.android.vkinlens.server.VkServer;

import com.google.android.imageloader.ImageLoader;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Images load through the application's content handler (issue 6): its disk cache and its
 * fallback image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY) // records where each bitmap was decoded from
public class ImageCacheTest {

    /**
     * Started in setUp and stopped in tearDown; getBaseUrl gives the address every image URL is
     * built on.
     */
    private VkServer server;

    private CoreApplication app;

    @Before
    public void setUp() throws Exception {
        server = new VkServer().start(0);
        // Cast to CoreApplication, because the test calls createBitmapContentHandler on it.
        app = (CoreApplication) Device.context();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void keepsALoadedImageOnDiskAndServesItFromThere() throws Exception {
        String url = server.getBaseUrl() + "/img/3b8ad9/130x173.png";
        load(url);
        File cached = new File(app.getCacheDir(), ImageManager.getHashUrl(url));
        assertTrue(cached.isFile());

        // With the server down, the second read can only come from disk, and getCreatedFromPath
        // shows the bitmap was decoded from the cached file.
        server.stop();
        Bitmap again = (Bitmap) app.createBitmapContentHandler(app).getContent(new URL(url).openConnection());
        assertEquals(cached.getPath(), shadowOf(again).getCreatedFromPath());
    }

    @Test
    public void anImageThatFailsGivesThePlaceholder() throws Exception {
        String url = server.getBaseUrl() + "/img/no-such-image/130x97.png";
        Bitmap shown = load(url);
        // onImageError fails the test, so the placeholder must arrive through onImageLoaded, and
        // nothing may be written to the cache.
        assertEquals(R.drawable.pc, shadowOf(shown).getCreatedFromResId());
        assertFalse(new File(app.getCacheDir(), ImageManager.getHashUrl(url)).exists());
    }

    /** Binds the URL as the screens do and returns the bitmap the view gets. */
    private Bitmap load(String url) throws Exception {
        final ImageView view = new ImageView(app);
        // A one-element array lets the anonymous callback set the flag that the await condition
        // reads.
        final boolean[] done = new boolean[1];
        ImageLoader.get(app).bind(view, url, new ImageLoader.Callback() {
            public void onImageLoaded(ImageView v, String u) {
                done[0] = true;
            }

            public void onImageError(ImageView v, String u, Throwable error) {
                throw new AssertionError(error);
            }
        });
        Device.await(new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });
        // Assumes the loader set a BitmapDrawable on the view.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}
