/*
 * Robolectric tests of the photo viewer activity, started three ways: from a tap on the main
 * timeline, straight with timeline-paging extras, and with a parcelled list of photos. Each test
 * gets a fresh Device signed in as user 103 and polls with await until the pager, its pages or the
 * per-photo fragments reach the expected state, then asserts on shown texts and view tags. The
 * helpers find pager pages by their position tag, find a photo's comment list through the fragment
 * tagged with its id, and swipe with synthetic touch events. tearDown stops the device after every
 * test.
 */
package by.eltafen.android.vkinlens;

import static by.eltafen.android.vkinlens.Device.await;
import static by.eltafen.android.vkinlens.TimelineTest.item;
import static by.eltafen.android.vkinlens.TimelineTest.params;
import static by.eltafen.android.vkinlens.TimelineTest.photo;
import static by.eltafen.android.vkinlens.TimelineTest.row;
import static by.eltafen.android.vkinlens.TimelineTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import by.eltafen.android.vkinlens.vk.bo.PhotoItem;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 8: the photo viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    /**
     * Replaced in setUp before each test and stopped in tearDown after it, so no state carries
     * over between tests.
     */
    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        // Every activity in these tests starts after this, so all of them run under this one
        // account.
        device.signedIn(103);
    }

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void openedFromTheTimelineShowsTheTappedPhotoASwipeShowsTheNextAndALikeCounts() throws Exception {
        // A null intent starts the main activity as a launcher would, with no extras.
        MainActivity main = Device.start(MainActivity.class, null);
        final ListView list = TimelineTest.timeline(main);
        // Position 3 must exist before it can be selected, so the test waits for more than three
        // timeline entries.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() > 3;
            }
        });
        // Scrolling first lays out the rows near position 3, so row(list, 2) has a view to pass to
        // the click.
        list.setSelection(3);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return row(list, 2) != null;
            }
        });
        // The click names position 3 and id 3 and passes the laid-out row's view.
        list.performItemClick(row(list, 2), 3, 3); // 2003, by Pavel
        // Fails with a ClassCastException if the tap started any other activity.
        final ImagesViewerActivity viewer = (ImagesViewerActivity) Device.follow(main);
        final ViewPager pager = (ViewPager) viewer.findViewById(R.id.tabPager);
        // The image view only counts as loaded once the page tagged 2 exists and its image is
        // VISIBLE, so the test waits for both before checking the title.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return page(pager, 2) != null && page(pager, 2).findViewById(R.id.image).getVisibility() == View.VISIBLE;
            }
        });
        // Timeline position 3 is expected to open the viewer at pager index 2.
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Pavel Sokolov", shown(viewer, R.id.title));
        assertEquals("1", shown(viewer, R.id.likeCount));

        // One swipe moves from index 2 to 3, and the title must change to the next photo's author.
        swipe(pager);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return pager.getCurrentItem() == 3 && "Marina Lebedeva".equals(shown(viewer, R.id.title));
            }
        });
        // The like button carries the current page's photo as its tag, so this ties page 3 to
        // timeline item 3.
        assertEquals(item(list, 3), viewer.findViewById(R.id.like).getTag()); // 3003
        assertEquals("0", shown(viewer, R.id.likeCount));

        // Clicking the like changes the shown count from "0" to "1" asynchronously, hence the
        // wait.
        viewer.findViewById(R.id.like).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "1".equals(shown(viewer, R.id.likeCount));
            }
        });
        // The like also shows on the timeline's own item, not just in the viewer.
        assertTrue(item(list, 3).isLiked());
    }

    /** With no timeline cached the viewer loads it itself (as on a large screen), here in pages of 4. */
    @Test
    public void pagesTheTimelineNearItsEnd() throws Exception {
        // timeline=true makes the viewer load the feed itself, count=4 sets the page size and
        // index=2 picks the opening page.
        Intent intent = new Intent(Device.context(), ImagesViewerActivity.class);
        intent.putExtra("timeline", true);
        intent.putExtra("count", 4);
        intent.putExtra("index", 2);
        final ImagesViewerActivity viewer = Device.start(ImagesViewerActivity.class, intent);
        final ViewPager pager = (ViewPager) viewer.findViewById(R.id.tabPager);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return pager.getAdapter() != null && "Pavel Sokolov".equals(shown(viewer, R.id.title));
            }
        });
        // Only the first page of 4 is loaded at the start.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());

        // The swipe lands on index 3, the last loaded page, and the next 4 items arrive, so the
        // count goes from 4 to 8.
        swipe(pager);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return pager.getAdapter().getCount() == 8;
            }
        });
        // Index 4 is the first item of the second page: Pavel's photo 2004.
        swipe(pager);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return pager.getCurrentItem() == 4 && "Pavel Sokolov".equals(shown(viewer, R.id.title));
            }
        });
        // The photo id is boxed so that assertEquals compares two Long objects.
        assertEquals(Long.valueOf(2004), ((PhotoItem) viewer.findViewById(R.id.like).getTag()).getPid());
    }

    @Test
    public void listsCommentsWithTheirAuthorsAndSendsANewOne() throws Exception {
        // Two photos are passed in directly, so the viewer shows just these two and loads no
        // timeline.
        ArrayList<PhotoItem> photos = new ArrayList<PhotoItem>();
        photos.add(new PhotoItem(photo(device.server, 2, 201, 2002)));
        photos.add(new PhotoItem(photo(device.server, 3, 301, 3001)));
        Intent intent = new Intent(Device.context(), ImagesViewerActivity.class);
        intent.putParcelableArrayListExtra("photos", photos);
        final ImagesViewerActivity viewer = Device.start(ImagesViewerActivity.class, intent);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the fragment tagged "2002" has a comment list with all three
                // existing comments.
                return comments(viewer, 2002) != null && comments(viewer, 2002).getCount() == 3;
            }
        });
        ListView comments = comments(viewer, 2002);
        // Each row reads "author: message", in the order the server returns them.
        assertEquals("Olga Ivanova: Where is this?", comment(comments, 0));
        assertEquals("Pavel Sokolov: Olga, in the Altai", comment(comments, 1));
        assertEquals("Marina Lebedeva: Want to go too", comment(comments, 2));

        ((EditText) viewer.findViewById(R.id.commentInput)).setText("Nice view");
        // After sending, the list must grow from 3 to 4 rows, with the new comment last.
        viewer.findViewById(R.id.commentButton).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return comments(viewer, 2002) != null && comments(viewer, 2002).getCount() == 4;
            }
        });
        assertEquals("Olga Ivanova: Nice view", comment(comments(viewer, 2002), 3));
        // Asks the test server directly, so this checks that the comment was stored, not just
        // shown.
        JSONArray stored = new JSONObject(device.server.call("photos.getComments", params("pid", "2002", "owner_id", "2")))
                .getJSONArray("response");
        // Index 4 rather than 3: the server's response array holds one more entry than the four
        // rows the list shows.
        assertEquals("Nice view", stored.getJSONObject(4).getString("message"));

        // 3001's album closes comments to friends: photos.getComments answers error 7
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The second photo's fragment is tagged with its id; for it, only the
                // closed-comments notice is awaited.
                Fragment closed = viewer.getSupportFragmentManager().findFragmentByTag("3001");
                return closed != null && closed.getView() != null
                        && closed.getView().findViewById(R.id.commentsClosed).getVisibility() == View.VISIBLE;
            }
        });
    }

    /** The comment list of the photo's page, once its fragment has one. */
    private static ListView comments(ImagesViewerActivity viewer, long pid) {
        // Fragments are tagged with the photo id as a string. Every step is null-guarded so await
        // can poll before the fragment, its view or its adapter exist, and null comes back until
        // the adapter is set.
        Fragment fragment = viewer.getSupportFragmentManager().findFragmentByTag(String.valueOf(pid));
        View view = fragment != null ? fragment.getView() : null;
        ListView list = view != null ? (ListView) view.findViewById(android.R.id.list) : null;
        return list != null && list.getAdapter() != null ? list : null;
    }

    private static String comment(ListView comments, int position) {
        // The row is built fresh from the adapter rather than read from the list's children, so
        // positions that are not on screen work too.
        View row = comments.getAdapter().getView(position, null, comments);
        // Non-breaking spaces become plain ones, so the expected strings can use ordinary spaces.
        return text(row, R.id.comment).replace('\u00a0', ' ');
    }

    private static String shown(ImagesViewerActivity viewer, int id) {
        // Searches the whole window, so views outside the pager, such as the title and the like
        // count, are found too.
        return text(viewer.getWindow().getDecorView(), id);
    }

    /**
     * ViewPager's children are not kept in position order, so a page is found by its Integer tag.
     * The result is null when that position is not instantiated yet.
     */
    private static View page(ViewPager pager, int position) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (Integer.valueOf(position).equals(pager.getChildAt(i).getTag())) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    /** A finger dragged from right to left across most of the pager. */
    private static void swipe(ViewPager pager) {
        // One gesture timeline: down at 90% of the width, ten moves 20 ms apart of 8% each, and up
        // at 220 ms at 10% of the width. At a width of 480 it runs from x=432 in steps of 38.4 to
        // x=48.
        long down = SystemClock.uptimeMillis();
        // Half the height, so every event stays inside the pager vertically.
        float y = pager.getHeight() / 2f;
        float from = pager.getWidth() * 0.9f;
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int step = 1; step <= 10; step++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE, from - step * pager.getWidth() * 0.08f, y, 0));
        }
        // The up event lands at 0.9 - 0.8 = 10% of the width, the same spot as the last move.
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, from - pager.getWidth() * 0.8f, y, 0));
    }
}
