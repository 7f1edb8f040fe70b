/*
 * Exercises the upload queue under Robolectric: syncing a camera photo into the sync album, moving
 * a photo to another album, a wall post from the sync album, a failed upload and its error
 * screens, and uploading from a picker uri that has no file path. Each test opens an album screen
 * with an intent built from the server's photos.getAlbums, selects photos, and starts an action.
 * runUploads then hands the started intent to Device's upload service and waits until the cached
 * queue is gone or the service is in error. Results are read straight from the server through api
 * and photoIn, and from the app's cache through queue.
 */
package by.eltafen.android.vkinlens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.http.ISuccess;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vk.common.upload.CommonUploadService;
import by.eltafen.android.vk.common.upload.bo.VkUploadEntity;
import by.eltafen.android.vkinlens.server.VkServer;
import by.eltafen.android.vkinlens.vk.VkClient;
import by.eltafen.android.vkinlens.vk.bo.PhotoAlbum;
import by.eltafen.android.vkinlens.vk.bo.PhotoItem;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The upload queue and the actions that fill it (jobs 6, 7 and 10). The device's camera photos are
 * rows of a media store under DCIM; the device's part of starting the upload service is handing
 * the recorded intent to the bound service.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadsTest {

    /**
     * Given both to signedIn and as the aid of the sync screen's album, so both refer to the same
     * album.
     */
    private static final long SYNC_ALBUM = 103;

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        device.signedIn(SYNC_ALBUM);
        // one external storage, as on a device, for the media store and the app's DCIM lookup
        Path storage = Files.createTempDirectory("storage");
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        // Registers Robolectric's FakeMediaProvider under the media store authority, so the insert
        // and query in cameraPhoto reach it.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void syncingALocalPhotoPutsItIntoTheSyncAlbum() throws Exception {
        // The camera photo is created before the screen starts, so the screen's first listing can
        // include it.
        final Uri local = cameraPhoto("IMG_2001.png");
        SyncAlbumDetailActivity sync = Device.start(SyncAlbumDetailActivity.class, albumIntent(SyncAlbumDetailActivity.class, SYNC_ALBUM));
        // Before the upload the photo has no pid, so its cell is found by the local uri.
        select(sync, local);
        sync.findViewById(R.id.sync).performClick();
        runUploads();
        // photoIn matches by text prefix; the uploaded photo's text starts with the file name
        // without its extension.
        assertTrue(photoIn(SYNC_ALBUM, "IMG_2001") != null);
        // the finished upload reloads the screen, which now shows the camera photo as synced
        final AbsListView list = (AbsListView) sync.findViewById(android.R.id.list);
        Device.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                View cell = cell(list, local, new int[1]);
                // A pid on the same local photo's cell shows the screen reloaded from the server
                // after the upload.
                return cell != null && ((PhotoItem) cell.getTag()).getPid() != null;
            }
        });
        // the album's own photos are headed by the day they were taken, which the API gives in seconds
        for (int i = 0; i < list.getChildCount(); i++) {
            // A date in seconds read as milliseconds falls in January 1970, so no date header may
            // end in 1970.
            assertFalse(((TextView) list.getChildAt(i).findViewById(R.id.date)).getText().toString().endsWith("1970"));
        }
    }

    @Test
    public void movingASelectedPhotoMovesItToTheChosenAlbum() throws Exception {
        AlbumDetailActivity detail = Device.start(AlbumDetailActivity.class, albumIntent(AlbumDetailActivity.class, 101));
        // 1001 is a photo already on the server in album 101, so it is selected by pid.
        select(detail, 1001L);
        detail.findViewById(R.id.moveToAlbum).performClick();
        // follow returns the album picker that the move button started.
        final Activity pick = Device.follow(detail);
        Device.tapAlbum(pick.findViewById(R.id.listView), 102L);
        Device.await(new Callable<Boolean>() {
            public Boolean call() {
                return pick.isFinishing();
            }
        });
        // The picker's result is handed back to the detail screen by hand; the move is queued only
        // after that.
        Device.deliverResult(detail, pick);
        runUploads();
        // The moved photo keeps pid 1001 and is no longer listed in album 101.
        assertEquals(1001L, photoIn(102, "IMG_0001").getLong("pid"));
        assertNull(photoIn(101, "IMG_0001"));
    }

    @Test
    public void aWallPostFromTheSyncAlbumHoldsTheUploadedPhotoAndTheComment() throws Exception {
        Uri local = cameraPhoto("IMG_2003.png");
        SyncAlbumDetailActivity sync = Device.start(SyncAlbumDetailActivity.class, albumIntent(SyncAlbumDetailActivity.class, SYNC_ALBUM));
        select(sync, local);
        sync.findViewById(R.id.wall).performClick();
        // The wall button opens a dialog for the post text; find here is this class's key lookup,
        // which matches only a view whose class is exactly EditText.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText("Morning walk");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs what the positive button posted, so the upload service start is recorded
        // before runUploads looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        runUploads();
        JSONObject post = api("wall.get").getJSONObject(1);
        assertEquals("Morning walk", post.getString("text"));
        // The attachment names owner 1 and the synced photo's pid in the form photo<owner>_<pid>.
        assertEquals("photo1_" + photoIn(SYNC_ALBUM, "IMG_2003").getLong("pid"), post.getString("attachments"));

        // with a second photo on the wall, the wall read back for the user and for the current one (null)
        wallPhoto();
        // HashMap accepts the null key used for the current user.
        final Map<UserItem, List<PhotoItem>> walls = new HashMap<UserItem, List<PhotoItem>>();
        // Arrays.asList allows the null element, so the timeline is read once for the given user
        // and once with null.
        for (final UserItem user : Arrays.asList(new UserItem(api("users.get").getJSONObject(0)), null)) {
            // Results arrive on the success callback, so the map fills asynchronously and is
            // awaited below.
            VkClient.getInstance().executeTimelineUser(sync, false, 10, 0, true, user, new ISuccess<List<PhotoItem>>() {
                public void success(List<PhotoItem> data) {
                    walls.put(user, data);
                }
            });
        }
        Device.await(() -> walls.size() == 2);
        for (UserItem user : walls.keySet()) {
            // Each read holds both wall photos, each with a creation date; a user is attached only
            // when one was asked for.
            assertEquals(2, walls.get(user).size());
            for (PhotoItem photo : walls.get(user)) {
                assertTrue(photo.getCreatedAsString() != null);
                assertEquals(user != null, photo.getUser() != null);
            }
        }
    }

    @Test
    public void aFailedUploadShowsInTheUploadsScreenWithItsErrorAndCanBeDeleted() throws Exception {
        // A .jpg file whose bytes are plain text, so the upload fails on its content.
        File broken = new File(Files.createTempDirectory("picked").toFile(), "notes.jpg");
        Files.write(broken.toPath(), "not an image".getBytes("UTF-8"));
        AlbumDetailActivity detail = Device.start(AlbumDetailActivity.class, albumIntent(AlbumDetailActivity.class, 101));
        detail.findViewById(R.id.btnAddPhoto).performClick();
        // TakeImageActivity's part: it hands back the picker's uri, a file one with no host from a file manager
        Intent take = shadowOf(detail).getNextStartedActivityForResult().intent;
        // receiveResult delivers the file uri as the result of the activity the add button
        // started.
        shadowOf(detail).receiveResult(take, Activity.RESULT_OK, new Intent().setData(Uri.parse(broken.toURI().toString())));
        runUploads();
        assertTrue(device.uploadService.isError());
        NotificationManager notifications = (NotificationManager) Device.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // In error mode a notification stays under the upload service's notification id.
        assertTrue(shadowOf(notifications).getNotification(CommonUploadService.NOTIFICATION_ID) != null);
        // a retry shows the ongoing upload notification again, which opens its screen out of error mode
        device.uploadService.onStartCommand(new Intent(CommonUploadService.ACTION_UPLOAD_START), 0, 2);
        Notification ongoing = shadowOf(notifications).getNotification(CommonUploadService.NOTIFICATION_ID);
        assertFalse(shadowOf(ongoing.contentIntent).getSavedIntent().hasExtra("is_error"));
        // The retry fails again on the same file; waiting for error mode restores the state the
        // screens below check.
        Device.await(new Callable<Boolean>() {
            public Boolean call() {
                return device.uploadService.isError();
            }
        });

        MainActivity main = Device.start(MainActivity.class, null);
        View banner = main.findViewById(R.id.attachError);
        // Both the main screen and the sync album screen show the attachError banner while the
        // service is in error.
        assertEquals(View.VISIBLE, banner.getVisibility());
        SyncAlbumDetailActivity sync = Device.start(SyncAlbumDetailActivity.class, albumIntent(SyncAlbumDetailActivity.class, 103));
        assertEquals(View.VISIBLE, sync.findViewById(R.id.attachError).getVisibility());
        banner.performClick();
        Activity uploads = Device.follow(main);
        // Opening the uploads screen from the banner removes the service's notification.
        assertNull(shadowOf(notifications).getNotification(CommonUploadService.NOTIFICATION_ID));
        final ListView list = (ListView) uploads.findViewById(android.R.id.list);
        Device.await(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == 1;
            }
        });
        assertEquals(View.VISIBLE, uploads.findViewById(R.id.btnContainer).getVisibility());
        View row = list.getChildAt(0);
        // The row shows the app's unsupported-file string as its error message.
        assertEquals(uploads.getString(R.string.uploading_file_not_support), ((TextView) row.findViewById(R.id.errorMessage)).getText().toString());
        row.findViewById(R.id.delete).performClick();
        // Deleting the only entry leaves no queue, and queue() then returns null rather than an
        // empty list.
        assertNull(queue());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void aPhotoFromAPickerThatGivesNoFilePathIsUploaded() throws Exception {
        // the picker's content uri, whose provider has no file path column
        Uri picked = Uri.parse("content://picker/images/IMG_3001");
        // The cursor has only DISPLAY_NAME and no file path column, so the image can be had only
        // through the registered stream.
        RoboCursor row = new RoboCursor();
        row.setColumnNames(Arrays.asList(OpenableColumns.DISPLAY_NAME));
        row.setResults(new Object[][] {{"IMG_3001"}});
        shadowOf(Device.context().getContentResolver()).setCursor(picked, row);
        // The stream is an image fetched from the server, registered for the same uri as the
        // cursor.
        shadowOf(Device.context().getContentResolver()).registerInputStream(picked,
                new URL(device.server.getBaseUrl() + "/img/4a90d9/64x48.png").openStream());
        AlbumDetailActivity detail = Device.start(AlbumDetailActivity.class, albumIntent(AlbumDetailActivity.class, 101));
        detail.findViewById(R.id.btnAddPhoto).performClick();
        Intent take = shadowOf(detail).getNextStartedActivityForResult().intent;
        shadowOf(detail).receiveResult(take, Activity.RESULT_OK, new Intent().setData(picked));
        runUploads();
        // The upload is found by the display name the cursor gave.
        assertTrue(photoIn(101, "IMG_3001") != null);
    }

    /**
     * Returns the first photo of album aid whose text starts with the given prefix, or null when
     * none does.
     */
    private JSONObject photoIn(long aid, String text) throws Exception {
        JSONArray photos = api("photos.get", "aid", String.valueOf(aid));
        for (int i = 0; i < photos.length(); i++) {
            if (photos.getJSONObject(i).optString("text").startsWith(text)) {
                return photos.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Calls the server directly with the access token and alternating key/value params, returning
     * the response array; a response that is not an array throws JSONException.
     */
    private JSONArray api(String method, String... params) throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        p.put("access_token", VkServer.TOKEN);
        for (int i = 0; i < params.length; i += 2) {
            p.put(params[i], params[i + 1]);
        }
        return new JSONObject(device.server.call(method, p)).getJSONArray("response");
    }

    /** Puts a photo on the user's wall as another client would, through the stand-in's wall upload. */
    private void wallPhoto() throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        p.put("access_token", VkServer.TOKEN);
        // Follows the wall upload flow: get an upload URL, POST the image as multipart form data,
        // then save the returned photo and hash.
        String url = new JSONObject(device.server.call("photos.getWallUploadServer", p)).getJSONObject("response").getString("upload_url");
        HttpURLConnection post = (HttpURLConnection) new URL(url).openConnection();
        post.setDoOutput(true);
        // Boundary "b" must match the delimiters written to the body below.
        post.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
        Path image = Files.createTempFile("wall", ".png");
        Files.copy(new URL(device.server.getBaseUrl() + "/img/4a90d9/64x48.png").openStream(), image, StandardCopyOption.REPLACE_EXISTING);
        OutputStream out = post.getOutputStream();
        out.write("--b\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"w.png\"\r\n\r\n".getBytes("UTF-8"));
        Files.copy(image, out);
        out.write("\r\n--b--\r\n".getBytes("UTF-8"));
        // The "\A" delimiter makes Scanner return the whole response body as one token.
        JSONObject uploaded = new JSONObject(new Scanner(post.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        p.put("photo", uploaded.getString("photo"));
        p.put("hash", uploaded.getString("hash"));
        // Saving with the upload's photo and hash is what puts the photo on the wall.
        device.server.call("photos.saveWallPhoto", p);
    }

    /**
     * Puts the PhotoAlbum with this aid under ITEM; if no album has that aid, the intent carries
     * no ITEM. is_current_user is always true.
     */
    private Intent albumIntent(Class<? extends Activity> type, long aid) throws Exception {
        JSONArray albums = api("photos.getAlbums");
        Intent intent = new Intent(Device.context(), type);
        for (int i = 0; i < albums.length(); i++) {
            if (albums.getJSONObject(i).getLong("aid") == aid) {
                intent.putExtra("ITEM", PhotoAlbum.MODEL_CREATOR.create(albums.getJSONObject(i)));
            }
        }
        intent.putExtra("is_current_user", true);
        return intent;
    }

    /**
     * Turns on check mode and taps the photo with the given local uri (a Uri) or pid (a Long), as
     * the user selects it: a grid cell through the grid, a sync cell by its own listener.
     */
    private static void select(Activity activity, final Object key) throws Exception {
        final AbsListView list = (AbsListView) activity.findViewById(android.R.id.list);
        // One-element arrays let the Callable hand the found cell and position back to this
        // method.
        final int[] position = new int[1];
        final View[] cell = new View[1];
        Device.await(new Callable<Boolean>() {
            public Boolean call() {
                return (cell[0] = cell(list, key, position)) != null;
            }
        });
        // Check mode is turned on before the tap, so the tap selects the photo.
        activity.findViewById(R.id.abCheck).performClick();
        // A grid cell is selected through the GridView's item click at its position; other lists'
        // cells handle their own clicks.
        if (list instanceof GridView) {
            list.performItemClick(cell[0], position[0], position[0]);
        } else {
            cell[0].performClick();
        }
    }

    /** The cell the list shows for the photo, its row's position put into position[0]. */
    private static View cell(AbsListView list, Object key, int[] position) {
        // Each row is built anew by getView with a null convertView and then searched, so rows off
        // screen are found too; the returned cell is not a child of the list. The loop ends at
        // once while there is no adapter.
        for (position[0] = 0; list.getAdapter() != null && position[0] < list.getAdapter().getCount(); position[0]++) {
            View cell = find(list.getAdapter().getView(position[0], null, list), key);
            if (cell != null) {
                return cell;
            }
        }
        return null;
    }

    private static View find(View view, Object key) {
        Object tag = view.getTag();
        // A PhotoItem tag matches by local uri or by pid, so a Uri key finds local cells and a
        // Long key finds server photos; a Class key matches a view of exactly that class.
        if (tag instanceof PhotoItem && (key.equals(((PhotoItem) tag).getLocalUri()) || key.equals(((PhotoItem) tag).getPid()))
                || key.equals(view.getClass())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Plays the device's part: hands the intent the app started to the upload service and waits
     * until the queue has run or failed.
     */
    private void runUploads() throws Exception {
        Intent started;
        do {
            // bindService's intents are recorded too; they carry no action
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (started.getAction() == null);
        // startId 1 is passed here; the retry in the failed-upload test uses 2.
        device.uploadService.onStartCommand(started, 0, 1);
        Device.await(new Callable<Boolean>() {
            public Boolean call() {
                // Done when the service reports an error or the cached queue is gone.
                return device.uploadService.isError() || queue() == null;
            }
        });
    }

    private static List<VkUploadEntity> queue() {
        // Reads all cached VkUploadEntity rows with no selection, order or limit.
        return ModelCacheManager.get(Device.context()).getModelList(VkUploadEntity.MODEL_CREATOR, null, null, null);
    }

    /**
     * A photo the camera app stores as a device would: a media store row under DCIM/Camera and the
     * file at the row's path, here one of the stand-in's images.
     */
    private Uri cameraPhoto(String name) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera");
        // DATE_TAKEN is given in milliseconds, as the media store expects.
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        Uri uri = Device.context().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The provider gives the row a DATA path; the file is created at that path below.
        Cursor row = Device.context().getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        row.moveToFirst();
        File file = new File(row.getString(0));
        row.close();
        // The provider only records the path, so the directories and the file are made here.
        file.getParentFile().mkdirs();
        // Files.copy without REPLACE_EXISTING throws if the file already exists, so each name can
        // be used only once per test.
        Files.copy(new URL(device.server.getBaseUrl() + "/img/4a90d9/64x48.png").openStream(), file.toPath());
        return uri;
    }
}
