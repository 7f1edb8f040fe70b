/*
 * Drives the albums screens end to end against a VkServer started for the test. Each test signs in
 * through Device, starts MainActivity, opens the albums tab and waits for album titles to show. It
 * then checks the list against what the server or the model cache holds. Dialogs are answered
 * through ok and type. Activities the app starts are started with Device.follow, which takes them
 * in the order they were started.
 */
package by.eltafen.android.vkinlens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.vk.common.upload.bo.VkUploadEntity;
import by.eltafen.android.vkinlens.server.VkServer;
import by.eltafen.android.vkinlens.vk.bo.PhotoAlbum;
import by.eltafen.android.vkinlens.vk.bo.PhotoItem;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 4, 6 and 15: the albums tab, album detail and picking photos for another app. */
@RunWith(RobolectricTestRunner.class)
public class AlbumsTest {

    private Device device;

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        // Album 103 is stored as the sync album.
        device.signedIn(103L);
    }

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void tabListsTheAlbumsAndShowsThemFromTheCacheOnTheNextStart() throws Exception {
        final ListView list = albumsTab();
        awaitTitles(list, "Camera roll", "Summer trip", "Phone sync");
        // Waits until all three albums are in the cache, so the album created next exists only on
        // the server.
        Device.await(() -> cachedAlbums() != null && cachedAlbums().size() == 3);
        device.server.call("photos.createAlbum", params("title", "Later"));

        ListView again;
        // The stand-in answers nothing while its lock is held, so what shows comes from the cache.
        synchronized (device.server) {
            again = albumsTab();
            awaitTitles(again, "Camera roll", "Summer trip", "Phone sync");
        }
        // The new album is missing, which shows the list came from the cache.
        assertFalse(titles(again).contains("Later"));
        PhotoAlbum cameraRoll = (PhotoAlbum) again.getItemAtPosition(again.getHeaderViewsCount());
        assertEquals("Camera roll", cameraRoll.getTitle());
        assertEquals(3, cameraRoll.getUrlPreviews().size());
        // Once the lock is released, the refresh from the server adds the album created behind the
        // app's back.
        awaitTitles(again, "Later");
    }

    @Test
    public void createdAlbumAppearsAndALongPressedOneIsDeletedAfterConfirming() throws Exception {
        ListView list = albumsTab();
        awaitTitles(list, "Camera roll");
        main.findViewById(R.id.btnAddAlbum).performClick();
        type("Winter");
        awaitTitles(list, "Winter");
        // The server's album list holds the new title too, not only the screen.
        assertTrue(device.server.call("photos.getAlbums", params()).contains("Winter"));

        // titles keeps only album rows, so the header count is added to turn its index into a list
        // position.
        int row = titles(list).indexOf("Winter") + list.getHeaderViewsCount();
        // The long-click listener is called directly with no view, passing the row as both
        // position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        ok();
        // The row is gone within the looper pass that ok runs, while the server's delete is waited
        // for below.
        assertFalse(titles(list).contains("Winter"));
        Device.await(() -> !device.server.call("photos.getAlbums", params()).contains("Winter"));
    }

    @Test
    public void detailShowsThePhotosDeletesTwoSelectedAndEditsTheAlbum() throws Exception {
        ListView list = albumsTab();
        awaitTitles(list, "Camera roll", "Phone sync");
        int row = titles(list).indexOf("Phone sync") + list.getHeaderViewsCount();
        list.performItemClick(null, row, row);
        // Taking the sync album's start off the queue here means follow below starts the screen
        // for the album clicked next.
        assertEquals(SyncAlbumDetailActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        row = titles(list).indexOf("Camera roll") + list.getHeaderViewsCount();
        list.performItemClick(null, row, row);
        final AlbumDetailActivity detail = (AlbumDetailActivity) Device.follow(main);
        final GridView grid = (GridView) detail.findViewById(android.R.id.list);
        // Camera roll holds three photos on the server.
        Device.await(() -> grid.getCount() == 3);

        View check = detail.findViewById(R.id.abCheck);
        // The check button is pressed before the taps so that they select cells.
        check.performClick();
        tap(grid, 0);
        tap(grid, 1);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.bottomPanel).getVisibility());
        // Back while selecting only leaves selection mode: the check is cleared, the panel hides
        // and the screen stays open.
        detail.onBackPressed();
        assertFalse(check.isSelected());
        assertFalse(detail.isFinishing());
        assertEquals(View.GONE, detail.findViewById(R.id.bottomPanel).getVisibility());

        check.performClick();
        tap(grid, 0);
        tap(grid, 1);
        detail.findViewById(R.id.delete).performClick();
        ok();
        // Two of the three photos are deleted, leaving one, and the server's album 101, Camera
        // roll, follows.
        assertEquals(1, grid.getAdapter().getCount());
        Device.await(() -> new JSONObject(device.server.call("photos.get", params("aid", "101"))).getJSONArray("response").length() == 1);

        detail.findViewById(R.id.btnMenu).performClick();
        // The first menu item opens the rename dialog that type fills in.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        type("Best of");
        Device.await(() -> "Best of".equals(((TextView) detail.findViewById(R.id.abTitle)).getText().toString()));
        assertEquals("Best of", serverAlbum(101).getString("title"));

        detail.findViewById(R.id.btnMenu).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The second menu item opens a further list whose third item is picked; the server's album
        // then reports privacy 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Device.await(() -> serverAlbum(101).getInt("privacy") == 2);
    }

    @Test
    public void pickingOnePhotoReturnsItToTheCaller() throws Exception {
        Caller caller = Device.start(Caller.class, null);
        // The request asks for a single photo, with request code 7.
        caller.startActivityForResult(new Intent().setComponent(new ComponentName(caller, SelectPhotoActivity.class))
                .putExtra(SelectPhotoActivity.SELECT_ONLY_ONE_PHOTO, true), 7);
        Activity select = Device.follow(caller);
        ListView list = ((PullToRefreshListView) select.findViewById(R.id.listView)).getRefreshableView();
        awaitTitles(list, "Summer trip");
        int row = titles(list).indexOf("Summer trip") + list.getHeaderViewsCount();
        list.performItemClick(null, row, row);
        // Picking an album finishes the picker at once; the result comes from the detail screen it
        // starts.
        assertTrue(select.isFinishing());

        // The device hands the result of the screen started with FLAG_ACTIVITY_FORWARD_RESULT to the caller.
        Activity detail = Device.follow(select);
        assertTrue((detail.getIntent().getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        final GridView grid = (GridView) detail.findViewById(android.R.id.list);
        Device.await(() -> grid.getCount() == 2);
        PhotoItem photo = (PhotoItem) grid.getAdapter().getItem(1);
        tap(grid, 1);
        // With one photo asked for, one tap ends the detail screen.
        assertTrue(detail.isFinishing());
        Device.deliverResult(caller, detail);

        assertEquals(Activity.RESULT_OK, caller.resultCode);
        ArrayList<VkUploadEntity> picked = caller.data.getParcelableArrayListExtra("SELECT_PHOTO");
        assertEquals(1, picked.size());
        // The returned id is "photo1_" followed by the pid of the tapped photo.
        assertEquals("photo1_" + photo.getPid(), picked.get(0).getPhotoId());
    }

    /** The companion app's screen that asks for photos. */
    public static class Caller extends Activity {
        /**
         * These fields hold the last result delivered, for the test to read.
         */
        int resultCode;
        Intent data;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Presses OK on the dialog shown last. */
    static void ok() throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // await with a condition already true runs one idle pass of the main looper, so the
        // click's work is done on return.
        Device.await(() -> true);
    }

    /** Types the text into the input of the dialog shown last and presses OK. */
    static void type(String text) throws Exception {
        View view = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        List<View> views = new ArrayList<View>();
        views.add(view);
        // views grows inside the loop and its size is read on each pass, so this walks the whole
        // tree breadth first; every EditText found gets the text.
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof EditText) {
                ((EditText) views.get(i)).setText(text);
            } else if (views.get(i) instanceof ViewGroup) {
                for (int c = 0; c < ((ViewGroup) views.get(i)).getChildCount(); c++) {
                    views.add(((ViewGroup) views.get(i)).getChildAt(c));
                }
            }
        }
        ok();
    }

    /** Taps a cell of the grid as the touch system would. */
    static void tap(GridView grid, int position) {
        // The cell comes from the adapter, so the click listener gets a real view for that
        // position.
        View cell = grid.getAdapter().getView(position, null, grid);
        grid.performItemClick(cell, position, position);
    }

    private ListView albumsTab() throws Exception {
        // Each call starts a fresh MainActivity and replaces main, as a new start of the app
        // would.
        main = Device.start(MainActivity.class, null);
        main.findViewById(R.id.albumsBtn).performClick();
        // One looper pass lets the tab switch finish before its fragment is looked up by tag.
        Device.await(() -> true);
        View tab = main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_ALBUMS).getView();
        return ((PullToRefreshListView) tab.findViewById(R.id.listView)).getRefreshableView();
    }

    /**
     * Returns null when the server has no album with that aid.
     */
    private JSONObject serverAlbum(long aid) throws Exception {
        JSONArray albums = new JSONObject(device.server.call("photos.getAlbums", params())).getJSONArray("response");
        for (int i = 0; i < albums.length(); i++) {
            if (albums.getJSONObject(i).getLong("aid") == aid) {
                return albums.getJSONObject(i);
            }
        }
        return null;
    }

    static List<PhotoAlbum> cachedAlbums() {
        // Reads the cached PhotoAlbum models with the selection "getOwnerId=1" and no other
        // arguments.
        return ModelCacheManager.get(Device.context()).getModelList(PhotoAlbum.MODEL_CREATOR, "getOwnerId=1", null, null, null, null);
    }

    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        // Rows whose item is not a PhotoAlbum are skipped.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof PhotoAlbum) {
                titles.add(((PhotoAlbum) item).getTitle());
            }
        }
        return titles;
    }

    static void awaitTitles(final ListView list, final String... expected) throws Exception {
        // containsAll ignores order and extra titles, so this only waits for the expected ones to
        // appear.
        Device.await(() -> titles(list).containsAll(Arrays.asList(expected)));
    }

    static Map<String, String> params(String... pairs) {
        Map<String, String> p = new HashMap<String, String>();
        p.put("access_token", VkServer.TOKEN);
        // Arguments are read as key, value pairs: params("aid", "101") gives access_token plus
        // aid=101, and an odd count fails on the last key.
        for (int i = 0; i < pairs.length; i += 2) {
            p.put(pairs[i], pairs[i + 1]);
        }
        return p;
    }
}
