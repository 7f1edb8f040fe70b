/*
 * Drives the photo editor on Robolectric's native graphics, against a VkServer started for the
 * test and a media store filled through MediaStoreHost. Most tests share an image into
 * EditActivity and let crop save the default square and return it. They then pick an effect from
 * the gallery and read pixel colours from what is shown or uploaded. Colours are compared per
 * channel within 3, so a filter's rounding still passes. One test runs FilterBuilder on a bitmap
 * directly.
 */
package by.eltafen.android.vkinlens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import by.eltafen.android.vk.common.upload.bo.VkUploadEntity;
import by.eltafen.android.vkinlens.crop.CropImageActivity;
import by.eltafen.android.vkinlens.crop.view.CropImageView;
import by.eltafen.android.vkinlens.photo.PhotoEffectFrameGrain;
import by.eltafen.android.vkinlens.photo.filter.FilterBuilder;
import by.eltafen.android.vkinlens.server.VkServer;
import by.eltafen.android.vkinlens.vk.bo.EffectConfig;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditPhotoTest {

    /**
     * The main colour of the test photos.
     */
    private static final int PHOTO = Color.rgb(100, 150, 200);
    /** PHOTO through the "warm" effect: red +15%, green +5%, blue -10%. */
    private static final int WARM = Color.rgb(115, 157, 180);

    private Device device;
    private MediaStoreHost media;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        device.signedIn(103);
        media = MediaStoreHost.install();
    }

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void aPickedImageIsCroppedToASquareAndOpenedInTheEditor() throws Exception {
        Uri picked = media.add(800, 600, PHOTO, 1000);
        TakeImageActivity take = Device.start(TakeImageActivity.class, null);
        // The second item of the source dialog asks the system for content, and the test answers
        // that request with the picked Uri.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult gallery = shadowOf(take).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        shadowOf(take).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));

        EditActivity edit = (EditActivity) Device.follow(take);
        assertEquals(picked, edit.getIntent().getData());
        // The saved crop is square whatever the 800x600 source, and both the file and the editor's
        // image keep the photo colour at the centre.
        Bitmap saved = BitmapFactory.decodeFile(crop(edit).getPath());
        assertEquals(saved.getWidth(), saved.getHeight());
        assertColor(PHOTO, center(saved));
        assertColor(PHOTO, center((ImageView) edit.findViewById(R.id.imageView)));
    }

    @Test
    public void aCropOfAPhotoStoredTurnedTakesThePartShownInTheSquare() throws Exception {
        // stored 800x600 and shown turned a quarter (600x800): its left columns, red, are the top
        // of what is shown and lie above the default square in the middle
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        Paint paint = new Paint();
        paint.setColor(PHOTO);
        // Columns 0 to 149 stay red and the rest is PHOTO.
        new Canvas(photo).drawRect(150, 0, 800, 600, paint);
        Bitmap saved = BitmapFactory.decodeFile(crop(share(media.add(photo, 1000, 90))).getPath());
        // Pixels just inside two opposite corners are PHOTO, so no red from the stripe reached the
        // crop.
        assertColor(PHOTO, saved.getPixel(1, 1));
        assertColor(PHOTO, saved.getPixel(saved.getWidth() - 2, saved.getHeight() - 2));
    }

    @Test
    public void theEffectAndTheBlurLayerShowPreviewsComputedFromTheSharedPhoto() throws Exception {
        EditActivity edit = share(media.add(300, 400, PHOTO, 1000));
        // The editor asks for a crop first, so it is finished before an effect is chosen.
        crop(edit);
        choose(edit, "warm");
        // WARM is only reached within three per channel, because the effect's scaling rounds.
        awaitColor(WARM, (ImageView) edit.findViewById(R.id.imageView));

        clickBar(edit, R.string.blur);
        ImageView blur = (ImageView) edit.findViewById(R.id.imageViewBlur);
        // Clicking the blur item makes its layer visible.
        assertEquals(View.VISIBLE, blur.getVisibility());
        // a blur of a photo of one colour keeps that colour
        awaitColor(PHOTO, blur);
    }

    @Test
    public void overlayAndSoftLightLayersBlendAndTheStepsAfterThemRun() {
        Bitmap photo = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        photo.eraseColor(PHOTO);
        FilterBuilder white = new FilterBuilder().fill(255, 255, 255).build();
        FilterBuilder black = new FilterBuilder().fill(0, 0, 0).build();
        // a black overlay gives black, a white soft light gives white; the brightness step follows
        FilterBuilder overlay = new FilterBuilder().multiply(white).overlay(black).brightness(10).build();
        // The black overlay gives 0 per channel and brightness 10 then gives 10; below, the white
        // soft light gives 255 and brightness -10 gives 245.
        assertColor(Color.rgb(10, 10, 10), center(overlay.apply(photo, false, false)));
        FilterBuilder softLight = new FilterBuilder().multiply(white).softlight(white).brightness(-10).build();
        assertColor(Color.rgb(245, 245, 245), center(softLight.apply(photo, false, false)));
    }

    @Test
    public void aFrameToggledOffStaysOutOfTheUpload() throws Exception {
        EditActivity edit = share(media.add(300, 300, PHOTO, 1000));
        crop(edit);
        choose(edit, "sepia");
        clickBar(edit, R.string.frame);
        // Clicking the frame item hides the frame layer.
        assertEquals(View.INVISIBLE, edit.findViewById(R.id.imageViewFrame).getVisibility());
        // The profile button starts the upload service rather than uploading here, so the started
        // intent is read back.
        edit.findViewById(R.id.profile).performClick();

        Intent upload = shadowOf((Application) Device.context()).getNextStartedService();
        VkUploadEntity entity = (VkUploadEntity) upload.getParcelableArrayListExtra("models").get(0);
        assertTrue(entity.getUrlGetUploadServer().endsWith("photos.getProfileUploadServer"));
        EffectConfig config = entity.getCustomConfig(EffectConfig.MODEL_CREATOR);
        assertEquals("sepia", config.getEffectId());
        // The grain is kept, so only the frame is dropped from the effect config.
        assertEquals(Integer.valueOf(R.drawable.grain1), config.getGrain());
        assertEquals(null, config.getFrame());
    }

    @Test
    public void sharingToAnAlbumPutsThePhotoWithTheEffectIntoThatAlbum() throws Exception {
        EditActivity edit = share(media.add(300, 300, PHOTO, 1000));
        crop(edit);
        choose(edit, "warm");
        edit.findViewById(R.id.moveToAlbum).performClick();
        final SelectAlbumActivity select = (SelectAlbumActivity) Device.follow(edit);
        // Album 102 is chosen; the picker finishes, its result goes back to the editor, and the
        // editor then finishes too.
        Device.tapAlbum(select.findViewById(R.id.listView), 102L);
        Device.await(new Callable<Boolean>() {
            public Boolean call() {
                return select.isFinishing();
            }
        });
        Device.deliverResult(edit, select);
        assertTrue(edit.isFinishing());

        Intent upload = shadowOf((Application) Device.context()).getNextStartedService();
        // Robolectric records started services without running them, so the intent is passed to
        // the service by hand.
        device.uploadService.onStartCommand(upload, 0, 1);
        final Map<String, String> params = new HashMap<String, String>();
        params.put("access_token", VkServer.TOKEN);
        params.put("aid", "102");
        final JSONArray[] photos = new JSONArray[1];
        Device.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                photos[0] = new JSONObject(device.server.call("photos.get", params)).getJSONArray("response");
                // Waits until album 102 lists three photos; the new upload is read at index 2.
                return photos[0].length() == 3;
            }
        });
        InputStream in = new URL(photos[0].getJSONObject(2).getString("src_big")).openStream();
        // The uploaded file carries the warm effect, checked at its centre.
        assertColor(WARM, center(BitmapFactory.decodeStream(in)));
        in.close();
    }

    private EditActivity share(Uri image) {
        // Starts the editor as a share from another app would, with the image in EXTRA_STREAM.
        return Device.start(EditActivity.class, new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, image));
    }

    /** Saves the default crop the editor asked for and hands it back; the cropped file's Uri. */
    private static Uri crop(EditActivity edit) throws Exception {
        final CropImageActivity crop = (CropImageActivity) Device.follow(edit);
        final CropImageView image = (CropImageView) crop.findViewById(R.id.image);
        Device.await(new Callable<Boolean>() {
            public Boolean call() {
                // Saving waits until the crop view has a highlight, the crop box.
                return !image.getHighlightViews().isEmpty();
            }
        });
        crop.findViewById(R.id.save).performClick();
        Device.await(new Callable<Boolean>() {
            public Boolean call() {
                return crop.isFinishing();
            }
        });
        // The crop's result goes to the editor by hand, then the looper runs so the editor can
        // load the cropped image.
        Device.deliverResult(edit, crop);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        final ImageView shown = (ImageView) edit.findViewById(R.id.imageView);
        Device.await(new Callable<Boolean>() {
            public Boolean call() {
                return shown.getDrawable() instanceof BitmapDrawable;
            }
        });
        // The Uri comes from the crop screen's own result, the same one handed to the editor.
        return shadowOf(crop).getResultIntent().getData();
    }

    private static void choose(EditActivity edit, String effect) {
        AdapterView<?> gallery = (AdapterView<?>) edit.findViewById(R.id.gallery);
        for (int i = 0; i < gallery.getCount(); i++) {
            PhotoEffectFrameGrain item = (PhotoEffectFrameGrain) gallery.getItemAtPosition(i);
            // Items without an effect are skipped; every item whose effect has the name is
            // clicked, and no match clicks nothing.
            if (item.getPhotoEffect() != null && effect.equals(item.getPhotoEffect().getName())) {
                gallery.performItemClick(null, i, i);
            }
        }
    }

    private static void clickBar(EditActivity edit, int text) {
        ViewGroup bar = (ViewGroup) edit.findViewById(R.id.topPanelContainer);
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Every child of the bar is read as a TextView, and the ones whose text equals the
            // string resource are clicked.
            if (edit.getString(text).equals(((TextView) bar.getChildAt(i)).getText().toString())) {
                bar.getChildAt(i).performClick();
            }
        }
    }

    private static void awaitColor(final int expected, final ImageView view) throws Exception {
        Device.await(new Callable<Boolean>() {
            public Boolean call() {
                // The drawable's type is checked first, so center never casts a drawable that is
                // not a bitmap.
                return view.getDrawable() instanceof BitmapDrawable && near(expected, center(view));
            }
        });
    }

    private static int center(ImageView view) {
        return center(((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    private static int center(Bitmap bitmap) {
        // Integer halves: an 800x600 bitmap gives pixel (400, 300) and a 3x3 one gives (1, 1).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static boolean near(int expected, int actual) {
        // Alpha is not compared; red, green and blue may each differ by up to 3, so 157 matches
        // 159 but not 161.
        return Math.abs(Color.red(expected) - Color.red(actual)) <= 3 && Math.abs(Color.green(expected) - Color.green(actual)) <= 3
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 3;
    }

    private static void assertColor(int expected, int actual) {
        // A failure reports the actual colour in hex.
        assertTrue(Integer.toHexString(actual), near(expected, actual));
    }
}
