/*
 * Walks the app from StartActivity through login, sync-album selection (tapping album 103) and
 * MainActivity with three of its tabs, and dumps each screen as it goes. show() lets wall-clock
 * time pass through Device.await, draws the window's decor view into an ARGB_8888 bitmap, writes
 * it as a numbered PNG, prints the visible texts, then idles the main looper. The Device is
 * stopped in a finally block, whether or not a step fails.
 */
package by.eltafen.android.vkinlens;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app from a fresh install against the stand-in server as a device would,
 * writes each screen to target/screens/n-Activity.png and prints its texts. Run with
 * `mvn -q test -Dtest=Launch`, adding `-Dlarge=true` for a large-screen device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    /**
     * Incremented before use, so files are numbered from 1 in the order shown; JUnit makes a new
     * instance for each test.
     */
    private int screens;

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean reads the system property "large"; "+large-land" adds the large and
        // landscape qualifiers to the current configuration.
        if (Boolean.getBoolean("large")) {
            RuntimeEnvironment.setQualifiers("+large-land");
        }
        Device device = new Device();
        try {
            StartActivity start = Device.start(StartActivity.class, null);
            Activity login = Device.follow(start);
            show(login, "");
            device.login(login);
            Device.deliverResult(start, login);

            Activity select = Device.follow(start);
            final ListView albums = ((PullToRefreshListView) select.findViewById(R.id.listView)).getRefreshableView();
            // The album list must have an adapter with at least one item before it is drawn and
            // album 103 is tapped.
            Device.await(new Callable<Boolean>() {
                public Boolean call() {
                    return albums.getAdapter() != null && !albums.getAdapter().isEmpty();
                }
            });
            show(select, "");
            Device.tapAlbum(select.findViewById(R.id.listView), 103L);
            Device.deliverResult(start, select);

            MainActivity main = (MainActivity) Device.follow(start);
            show(main, "timeline");
            // Each tab button is clicked, and its label becomes the file name suffix, so every
            // button must be a TextView.
            for (int tab : new int[]{R.id.popularBtn, R.id.albumsBtn, R.id.friendsBtn}) {
                View button = main.findViewById(tab);
                button.performClick();
                show(main, ((TextView) button).getText().toString());
            }
        } finally {
            device.stop();
        }
    }

    /**
     * Lets the screen load for a few seconds, then draws it to a file and prints its texts.
     */
    private void show(Activity activity, String name) throws Exception {
        // The deadline is six seconds from now, and await keeps polling until it has passed,
        // giving the screen time to load.
        final long end = System.currentTimeMillis() + 6000;
        Device.await(new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() > end;
            }
        });
        View root = activity.getWindow().getDecorView();
        // Sized to the decor view, which must already be laid out, since createBitmap rejects a
        // width or height of zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // For example, the third screen, MainActivity shown as "timeline", is written to
        // target/screens/3-MainActivity-timeline.png; an empty name adds no suffix.
        File file = new File("target/screens", ++screens + "-" + activity.getClass().getSimpleName()
                + (name.isEmpty() ? "" : "-" + name) + ".png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== " + file);
        printTexts(root);
        // Runs whatever is queued on the main looper before the walk goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printTexts(View view) {
        // isShown is false if this view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Only TextViews with non-empty text are printed, indented, in depth-first order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
