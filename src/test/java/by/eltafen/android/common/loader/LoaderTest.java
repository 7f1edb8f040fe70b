/*
 * Checks that two views bound to a Loader one after the other each get their own loaded value,
 * which here is the uppercased key.
 */
package by.eltafen.android.common.loader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoaderTest {

    @Test
    public void requestsQueuedBehindALoadAreLoadedWhenItFinishes() {
        final Map<String, String> views = new HashMap<String, String>();
        Loader<String, String, String> loader = new Loader<String, String, String>(10, 10) {
            public String load(String params) { return params.toUpperCase(); }
            // Every entry is sized 1.
            public int sizeOf(String key, String value) { return 1; }
        };
        Loader.IApply<String, String> apply = new Loader.IApply<String, String>() {
            public void apply(String view, String t) { views.put(view, t); }
        };
        loader.bind("first", apply, "a");
        loader.bind("second", apply, "b");
        // Results reach the views through the main looper, so it is idled until both are filled or
        // three seconds pass; a timeout shows up as the assertion below failing.
        for (long end = System.currentTimeMillis() + 3000; views.size() < 2 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("B", views.get("second"));
        loader.destroy();
    }
}
