/*
 * Robolectric tests of the large-screen main activity under the large-land qualifier, signed in as
 * user 103, with the activity started anew in setUp. They cover the timeline shown in an embedded
 * viewer with comments and a fullscreen toggle, the albums tab with its right-hand detail pane,
 * selection, back handling and a photo upload, renaming the synced album, and the friends tab's
 * user pane. Conditions are polled with Device.await lambdas. The helpers find the detail pane by
 * its "detail" tag, search view trees for text, and tap friend rows by uid.
 */
package by.eltafen.android.vkinlens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vk.contacts.view.ContactsAbstractListView;
import by.eltafen.android.vkinlens.fragments.AlbumDetailFragment;
import by.eltafen.android.vkinlens.fragments.SyncDetailFragment;
import by.eltafen.android.vkinlens.view.ContactsListView;
import by.eltafen.android.vkinlens.vk.bo.PhotoItem;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 13: the main screen on a large screen (XMainActivity on layout-large/main). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large-land")
public class XMainTest {

    private Device device;

    /**
     * Started fresh in setUp, so every test begins on the activity's opening screen.
     */
    private XMainActivity main;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        device.signedIn(103L);
        main = Device.start(XMainActivity.class, null);
    }

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void timelineShowsInTheEmbeddedViewerWhichSendsACommentAndGoesFullscreen() throws Exception {
        final View viewer = main.findViewById(R.id.fullscreenView);
        final TextView title = (TextView) viewer.findViewById(R.id.title);
        // A non-empty title means the embedded viewer has loaded its first photo.
        Device.await(() -> title.length() > 0);
        assertEquals(View.VISIBLE, viewer.getVisibility());
        // While the viewer is shown, the tab fragments are hidden.
        assertEquals(View.GONE, main.findViewById(R.id.fragmentsTabs).getVisibility());
        // the newest friend photo: Ivan's cat
        View send = viewer.findViewById(R.id.commentButton);
        // The send button's tag is the photo the comment will go to.
        assertEquals(4001L, (long) ((PhotoItem) send.getTag()).getPid());
        assertEquals("Ivan Kozlov", title.getText().toString());

        ((EditText) viewer.findViewById(R.id.commentInput)).setText("Nice cat");
        send.performClick();
        // The comment may land anywhere inside the container, so the whole subtree is searched for
        // its text.
        Device.await(() -> shows(viewer.findViewById(R.id.commentsContainer), "Nice cat"));
        // Also checks that the server stored the comment under owner 4 and photo 4001.
        assertTrue(device.server.call("photos.getComments", AlbumsTest.params("owner_id", "4", "pid", "4001")).contains("Nice cat"));

        ViewPager pager = (ViewPager) viewer.findViewById(R.id.tabPager);
        // Pages are tagged with their position, so the current item's tag finds the page being
        // shown.
        View image = pager.findViewWithTag(pager.getCurrentItem()).findViewById(R.id.image);
        // The first click on the image hides the top bar and the right column (fullscreen), and
        // the second click brings both back.
        image.performClick();
        assertEquals(View.GONE, main.findViewById(R.id.top).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.rightContainer).getVisibility());
        image.performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.top).getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.rightContainer).getVisibility());
    }

    @Test
    public void albumsTabShowsTheFirstAlbumInTheRightPaneWhereBackLeavesSelectionAndAPhotoIsAdded() throws Exception {
        main.findViewById(R.id.albumsBtn).performClick();
        // Waits until the detail pane holds an album and its grid shows three photos.
        Device.await(() -> detail() instanceof AlbumDetailFragment && grid().getCount() == 3);
        // With no album tapped, the first one, 101, is shown.
        assertEquals(101L, (long) ((AlbumDetailFragment) detail()).getItem().getAid());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnAddPhoto).getVisibility());

        View check = main.findViewById(R.id.abCheck);
        // The check button turns on selection mode, so the tap below selects rather than opens,
        // and the bottom panel appears.
        check.performClick();
        AlbumsTest.tap(grid(), 0);
        assertEquals(View.VISIBLE, detail().getView().findViewById(R.id.bottomPanel).getVisibility());
        // In selection mode, back only clears the selection and must not finish the activity.
        main.onBackPressed();
        assertFalse(check.isSelected());
        assertFalse(main.isFinishing());

        // The file name is what the server's photo list is searched for after the upload.
        File picked = new File(Files.createTempDirectory("picked").toFile(), "IMG_3000.png");
        // Copies an image served by the test server into the temporary file.
        Files.copy(new URL(device.server.getBaseUrl() + "/img/4a90d9/64x48.png").openStream(), picked.toPath());
        main.findViewById(R.id.btnAddPhoto).performClick();
        // TakeImageActivity's part: it hands back the picked image's uri
        Intent take = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(TakeImageActivity.class.getName(), take.getComponent().getClassName());
        // The result carries the file uri as its data, as the picker would.
        shadowOf(main).receiveResult(take, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent upload;
        do {
            // bindService's intents are recorded too; they carry no action
            upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (upload.getAction() == null);
        // The recorded start is handed to the upload service by hand, so the upload actually runs
        // in this test.
        device.uploadService.onStartCommand(upload, 0, 1);
        // Done once album 101 on the server lists the uploaded file.
        Device.await(() -> device.server.call("photos.get", AlbumsTest.params("aid", "101")).contains("IMG_3000"));
    }

    @Test
    public void syncAlbumShowsInTheRightPaneAndTheMenuRenamesIt() throws Exception {
        // Installed before the sync album opens, so its media store queries reach this host and
        // their cursors are recorded.
        MediaStoreHost media = MediaStoreHost.install();
        main.findViewById(R.id.albumsBtn).performClick();
        Device.await(() -> detail() instanceof AlbumDetailFragment);
        View albumList = main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_ALBUMS).getView().findViewById(R.id.listView);
        // Opens the album with id 103 from the albums list.
        Device.tapAlbum(albumList, 103L);
        final ListView albums = ((PullToRefreshListView) albumList).getRefreshableView();
        Device.await(() -> detail() instanceof SyncDetailFragment);
        // The synced album offers no add-photo button.
        assertEquals(View.GONE, main.findViewById(R.id.btnAddPhoto).getVisibility());
        // the camera photos were read from the media store, whose cursor is closed again
        final ListView photos = (ListView) detail().getView().findViewById(android.R.id.list);
        Device.await(() -> photos.getAdapter() != null);
        assertFalse(media.cursors.isEmpty());
        // The first media store cursor must be closed by the time the photos list has an adapter.
        assertTrue(media.cursors.get(0).isClosed());

        ViewGroup bar = (ViewGroup) main.findViewById(R.id.top);
        // The menu is taken to be the top bar's last child.
        bar.getChildAt(bar.getChildCount() - 1).performClick(); // Menu
        // The first dialog item starts the rename that this test checks.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlbumsTest.type("Phone");
        // Matching the quoted "Phone" checks for a value equal to Phone, not one that merely
        // contains it.
        Device.await(() -> device.server.call("photos.getAlbums", AlbumsTest.params()).contains("\"Phone\""));
        AlbumsTest.awaitTitles(albums, "Phone");
    }

    @Test
    public void tappedFriendFillsTheUserPaneAndAnotherTapSwitchesIt() throws Exception {
        main.findViewById(R.id.friendsBtn).performClick();
        // On the friends tab the right fragment pane is hidden and the user pager takes its place.
        assertEquals(View.GONE, main.findViewById(R.id.rightFragmentContainer).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.refUserDetailPager).getVisibility());
        Device.await(() -> true);
        // the contacts pager, not the timeline viewer's
        final ViewPager friends = (ViewPager) main.getSupportFragmentManager().findFragmentByTag("friend").getView().findViewById(R.id.tabPager);
        // The tap sits inside the condition, so it is retried until both pages exist and the
        // friend's row is in the list.
        Device.await(() -> friends.getChildCount() == 2 && tapFriend(friends, 3L));
        // her photos newest first: bridge, wall, old town, profile
        assertEquals(Arrays.asList(3001L, 3003L, 3002L, 3004L), paneRows());
        // Tapping another friend replaces the pane's rows with that user's five photos.
        tapFriend(friends, 2L);
        assertEquals(Arrays.asList(2003L, 2004L, 2002L, 2005L, 2001L), paneRows());
    }

    // ---------------------------------------------------------------- helpers

    private Fragment detail() {
        // The right pane's fragment, found by its tag.
        return main.getSupportFragmentManager().findFragmentByTag("detail");
    }

    private GridView grid() {
        // Fails if no detail fragment is attached or it has no view yet.
        return (GridView) detail().getView().findViewById(android.R.id.list);
    }

    private static boolean shows(View view, String text) {
        // A substring match, so the text can sit inside a longer line such as "author: message".
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        // The loop condition checks for a ViewGroup on every pass, so a plain view skips the loop
        // and the search goes depth-first.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The list of the friends page with the ALL filter. */
    private static ListView list(ViewPager friends) {
        for (int i = 0; i < friends.getChildCount(); i++) {
            // Every page of the friends pager is assumed to be a ContactsListView; any other child
            // throws.
            ContactsListView page = (ContactsListView) friends.getChildAt(i);
            if (page.getFilter() == ContactsAbstractListView.Filter.ALL) {
                return page.getListView();
            }
        }
        // Null while no page with the ALL filter has been created.
        return null;
    }

    /** Taps the friend's row; false while the list does not show it yet. */
    private static boolean tapFriend(ViewPager friends, long uid) {
        ListView list = list(friends);
        // The adapter is checked in the loop condition, so a list without data makes the method
        // return false.
        for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof UserItem && ((UserItem) item).getUid() == uid) {
                // The click passes no row view; its result is the list's answer, false when no
                // click listener is set.
                return list.performItemClick(null, i, i);
            }
        }
        return false;
    }

    /** The photo ids on the user pane's first page, once it shows some. */
    private List<Long> paneRows() throws Exception {
        final ViewPager pane = (ViewPager) main.findViewById(R.id.userTabPager);
        final FragmentStatePagerAdapter tabs = (FragmentStatePagerAdapter) pane.getAdapter();
        final List<Long> ids = new ArrayList<Long>();
        Device.await(() -> {
            // The list is cleared on every poll, so retries do not add duplicate ids.
            ids.clear();
            // Position 0's fragment comes from the adapter; a null view means that page is not
            // built yet.
            View page = ((Fragment) tabs.instantiateItem(pane, 0)).getView();
            ListView rows = page == null ? null : ((PullToRefreshListView) page.findViewById(R.id.listView)).getRefreshableView();
            for (int i = 0; rows != null && i < rows.getCount(); i++) {
                // Only photo rows count; any other row is skipped.
                if (rows.getItemAtPosition(i) instanceof PhotoItem) {
                    ids.add(((PhotoItem) rows.getItemAtPosition(i)).getPid());
                }
            }
            // The poll keeps going until the first page shows at least one photo.
            return !ids.isEmpty();
        });
        return ids;
    }
}
