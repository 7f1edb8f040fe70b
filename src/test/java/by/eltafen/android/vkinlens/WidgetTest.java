/*
 * Robolectric tests of the home and lock-screen widgets. NATIVE graphics mode gives bitmaps real
 * pixels, so the colour of the shown image can be read back. Each test fills a media store host
 * with solid-colour images, creates widgets through the AppWidgetManager shadow, then checks which
 * image is shown, what each button's pending intent starts and where those activities lead. They
 * also check that a media store change reaches both widget kinds, and that updates close their
 * cursors and register a single content observer.
 */
package by.eltafen.android.vkinlens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import java.io.OutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {

    /**
     * New per test and stopped afterwards.
     */
    private Device device;
    /**
     * Installed per test; its cursors list records each query's cursor so closing can be checked.
     */
    private MediaStoreHost media;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        device.signedIn(103);
        media = MediaStoreHost.install();
        // The shadow gives createWidget and getViewFor, which run the provider's update and return
        // the view it produced.
        widgets = shadowOf(AppWidgetManager.getInstance(Device.context()));
    }

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void anUpdateShowsTheNewestImageAndEachButtonStartsItsScreen() throws Exception {
        // Added out of order: the widget must pick the image with the largest last argument, 3000,
        // not the last one added.
        media.add(48, 48, Color.RED, 2000);
        Uri newest = media.add(48, 48, Color.BLUE, 3000);
        media.add(48, 48, Color.GREEN, 1000);
        View widget = widgets.getViewFor(widgets.createWidget(WidgetProvider.class, R.layout.widget_layout));
        assertEquals(Color.BLUE, shown(widget));

        // The app button starts the main activity directly.
        assertEquals(MainActivity.class.getName(), click(widget, R.id.goApp).getComponent().getClassName());

        Intent gallery = click(widget, R.id.getGallery);
        // The gallery intent is run through its activity, which must ask the system to pick
        // content.
        Activity pick = Device.start(TakeImageFromGalleryActivity.class, gallery);
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(pick).getNextStartedActivityForResult().intent.getAction());

        Intent open = click(widget, R.id.last);
        // Opening the "last" intent must forward the newest image's uri to the activity it starts
        // for a result.
        Activity editor = Device.start(EditActivity.class, open);
        assertEquals(newest, shadowOf(editor).getNextStartedActivityForResult().intent.getData());

        // the camera writes its shot into the media store row it is given
        Intent camera = click(widget, R.id.takePhoto);
        Activity take = Device.start(TakeImageFromCameraActivity.class, camera);
        ShadowActivity.IntentForResult shot = shadowOf(take).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        OutputStream out = Device.context().getContentResolver().openOutputStream(output);
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // Passing back the very intent that was started for a result lets the shadow match it to
        // its request code.
        shadowOf(take).receiveResult(shot.intent, Activity.RESULT_OK, null);
        // On RESULT_OK the camera activity must start the editor on the same uri it gave the
        // camera.
        Intent edit = shadowOf(take).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(output, edit.getData());
    }

    @Test
    public void bothWidgetsShowANewImageOnceTheMediaStoreHasIt() throws Exception {
        media.add(48, 48, Color.RED, 1000);
        int home = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
        int lock = widgets.createWidget(LockscreenWidgetProvider.class, R.layout.widget_layout);
        // Only the lock-screen widget is checked at first; the home one is checked after the
        // change.
        assertEquals(Color.RED, shown(widgets.getViewFor(lock)));

        media.add(48, 48, Color.BLUE, 2000);
        // Running the main looper delivers the media store change notification, so both widgets
        // update before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.BLUE, shown(widgets.getViewFor(home)));
        assertEquals(Color.BLUE, shown(widgets.getViewFor(lock)));
    }

    @Test
    public void eachUpdateClosesItsCursorAndOneObserverServesTheWidgets() throws Exception {
        media.add(48, 48, Color.RED, 1000);
        widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
        widgets.createWidget(WidgetProvider.class, R.layout.widget_layout); // a new provider, as for each broadcast
        // Two updates mean two queries, and every cursor must be closed afterwards.
        assertEquals(2, media.cursors.size());
        for (Cursor cursor : media.cursors) {
            assertTrue(cursor.isClosed());
        }
        // A new provider instance handles each update, yet only one observer may be registered on
        // the images uri.
        assertEquals(1, shadowOf(Device.context().getContentResolver()).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size());
    }

    private static int shown(View widget) {
        // Throws if the image view holds anything but a BitmapDrawable, for example before any
        // image is set.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.lastImage)).getDrawable()).getBitmap();
        // The images are solid colours, so the top-left pixel identifies the one shown.
        return bitmap.getPixel(0, 0);
    }

    /** Taps the view and returns the activity intent its pending intent started. */
    private static Intent click(View widget, int id) {
        widget.findViewById(id).performClick();
        // The pending intent's activity start is recorded on the application's shadow. Taking the
        // next one removes it, so each click returns its own intent, or null if nothing started.
        return shadowOf((Application) Device.context()).getNextStartedActivity();
    }
}
