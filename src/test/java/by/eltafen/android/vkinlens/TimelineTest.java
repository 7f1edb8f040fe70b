/*
 * Drives the main screen under Robolectric against the VkServer that Device holds, signed in with
 * 103, and checks the timeline list, likes and comments, mention text, refresh and paging, and the
 * popular grid. Each test starts MainActivity, polls with Device.await until the asynchronous
 * loads have put rows on screen, then asserts on views, started intents and the server's own data.
 * The static helpers at the end read the server's state by calling its API directly or through
 * reflection. They count the app's requests by matching the HttpClient lines that ShadowLog keeps.
 */
package by.eltafen.android.vkinlens;

import static by.eltafen.android.vkinlens.Device.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vkinlens.server.VkServer;
import by.eltafen.android.vkinlens.vk.bo.PhotoItem;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Jobs 2 and 3: the timeline and popular tabs of the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {

    /** The friends' photos inside the two-year window, newest first (seed.json). */
    static final List<Long> TIMELINE = Arrays.asList(4001L, 3001L, 2003L, 3003L, 2004L, 3002L, 2002L, 4002L, 4004L, 3004L, 2005L);

    /**
     * A new one for every test: setUp builds it and signs in, and tearDown stops it, so no session
     * or server outlives its test.
     */
    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        device.signedIn(103);
    }

    @After
    public void tearDown() {
        // JUnit runs @After even when a test fails, so the device is stopped on every path.
        device.stop();
    }

    @Test
    public void showsFriendsPhotosNewestFirstWithAuthorsAndLastComments() throws Exception {
        final MainActivity main = Device.start(MainActivity.class, null);
        final ListView list = timeline(main);
        // The first row can appear before its comment text, so the wait also requires a non-empty
        // shortComments before anything is asserted.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return row(list, 0) != null && text(row(list, 0), R.id.shortComments).length() > 0;
            }
        });
        List<Long> pids = new ArrayList<Long>();
        // item() skips the header rows, so index 0 is the first photo and not a pull-to-refresh
        // header.
        for (int i = 0; i < TIMELINE.size(); i++) {
            pids.add(item(list, i).getPid());
        }
        assertEquals(TIMELINE, pids);
        assertEquals(TIMELINE.size() + 3, list.getCount()); // the two pull-to-refresh rows and the paging row
        View first = row(list, 0);
        assertEquals("Ivan Kozlov", text(first, R.id.userName));
        // Name and message are joined with a no-break space; replacing it lets the assertion use a
        // plain space.
        assertEquals("Pavel Sokolov: So fluffy", text(first, R.id.shortComments).replace('\u00a0', ' '));
        // The currentUser header shows the author of the topmost visible photo, here the owner of
        // 4001.
        assertEquals("Ivan Kozlov", text(main.findViewById(R.id.currentUser), R.id.userName));

        // Tapping the author area starts UserActivity with that author's UserItem under ITEM; uid
        // 4 is the owner of 4001, as the comment on 4001 in another test is made with owner_id 4.
        first.findViewById(R.id.userContainer).performClick();
        Intent user = shadowOf(main).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
        assertEquals(Long.valueOf(4), ((UserItem) user.getParcelableExtra("ITEM")).getUid());

        // scrolled to 3001: the header follows its author; its album closes comments, so the
        // script fails with error 13 and the row hides its comment button
        list.setSelection(2);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return row(list, 1) != null && item(list, 1).isCommentsClosed()
                        && "Marina Lebedeva".equals(text(main.findViewById(R.id.currentUser), R.id.userName));
            }
        });
        // INVISIBLE rather than GONE hides the button while keeping its space in the row's layout.
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.comments).getVisibility());
        // a row made anew for 4001 shows its comments, and hides them when reused for 3001
        View reused = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        // Passing null as convertView makes the adapter build a new row, so this is 4001 bound
        // from scratch.
        assertEquals(View.VISIBLE, reused.findViewById(R.id.commentsContainer).getVisibility());
        // Handing the same view back as convertView makes the adapter rebind it for 3001, so the
        // binding must itself set commentsContainer to GONE rather than keep the VISIBLE state
        // left by 4001.
        reused = list.getAdapter().getView(list.getHeaderViewsCount() + 1, reused, list);
        assertEquals(View.GONE, reused.findViewById(R.id.commentsContainer).getVisibility());

        // Position and id are raw list positions that include header rows; the viewer receives
        // index 1, one less than the clicked position.
        list.performItemClick(row(list, 1), 2, 2);
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(ImagesViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, viewer.getIntExtra("index", -1));
        assertTrue(viewer.getBooleanExtra("timeline", false));
    }

    @Test
    public void likeRaisesTheCountOnceAndACommentReachesTheServer() throws Exception {
        MainActivity main = Device.start(MainActivity.class, null);
        final ListView list = timeline(main);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The list always counts three extra rows, so a count above 3 means at least one
                // photo has loaded.
                return list.getCount() > 3;
            }
        });
        list.setSelection(3); // the row of 2003, liked by one friend, open for comments
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Waiting for the comment loading indicator to go means the row is fully bound
                // before its like and comment controls are used.
                return row(list, 2) != null && row(list, 2).findViewById(R.id.commentLoading).getVisibility() == View.GONE;
            }
        });
        final View row = row(list, 2);
        assertEquals("1", text(row, R.id.likeCount));
        row.findViewById(R.id.like).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "2".equals(text(row(list, 2), R.id.likeCount));
            }
        });
        // Reads the like back through photos.get for owner 2, album 201, so the like must have
        // been stored on the server and not only drawn.
        assertEquals(2, photo(device.server, 2, 201, 2003).getJSONObject("likes").getInt("count"));
        // A second tap on an already liked photo must send nothing; the likes.add count of 1 at
        // the end checks this.
        row(list, 2).findViewById(R.id.like).performClick();

        // An empty message is submitted first; the photos.createComment count of 1 at the end
        // shows it never became a request.
        comment(row(list, 2), "");
        comment(row(list, 2), "Nice lake");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return text(row(list, 2), R.id.shortComments).contains("Nice lake");
            }
        });
        assertEquals("Olga Ivanova: Nice lake", text(row(list, 2), R.id.shortComments).replace('\u00a0', ' '));
        // The server's comments for 2003 are the friend's earlier one plus the new one, which
        // comes last.
        JSONArray comments = new JSONObject(device.server.call("photos.getComments", params("pid", "2003", "owner_id", "2")))
                .getJSONArray("response");
        assertEquals(2, comments.length());
        assertEquals("Nice lake", comments.getJSONObject(1).getString("message"));
        // sent counts only the app's logged HttpClient requests for that exact method.
        assertEquals(1, sent("likes.add"));
        assertEquals(1, sent("photos.createComment"));
    }

    @Test
    public void eachMentionShowsAsItsNameAndPagingGoesOnRightAfterARefreshedPage() throws Exception {
        // Seeds a comment on 4001 with two bracketed mentions through the server API, before the
        // app starts and loads it.
        device.server.call("photos.createComment", params("owner_id", "4", "pid", "4001", "message", "[id2|Pavel] and [id3|Marina], look"));
        MainActivity main = Device.start(MainActivity.class, null);
        final ListView list = timeline(main);
        await(() -> row(list, 0) != null && text(row(list, 0), R.id.shortComments).contains("look"));
        // Each mention is shown as its bare name, and the new comment is the last line of
        // shortComments, after a newline.
        assertTrue(text(row(list, 0), R.id.shortComments).replace('\u00a0', ' ').endsWith("\nOlga Ivanova: Pavel and Marina, look"));

        // The refresh is detected by the first item no longer being this same object.
        final PhotoItem shown = item(list, 0);
        // refresh() invokes the list's refresh listener directly, as a finished pull would.
        refresh((PullToRefreshListView) main.findViewById(R.id.listView));
        await(() -> item(list, 0) != shown);
        // scrolled down to the end, the list asks for the page after the refreshed one
        await(() -> {
            // Each poll scrolls one screen further, so the paging row comes into view and the next
            // page is requested.
            list.scrollListBy(list.getHeight());
            return timelineOffsets(device.server).size() > 2;
        });
        // Offsets 0, 0, 40: the first load, the refresh starting over at 0, then the page right
        // after the refreshed one.
        assertEquals(Arrays.asList(0, 0, 40), timelineOffsets(device.server).subList(0, 3));
        // the pages after it are empty, and paging stops at 280, so none runs on into the next test
        await(() -> timelineOffsets(device.server).contains(280));
    }

    @Test
    public void anAccountWithoutTimelinePhotosStopsAskingAfterSixPages() throws Exception {
        // photos() returns the server's live map through reflection, so it is cleared while
        // holding the server's lock.
        synchronized (device.server) {
            photos(device.server).clear();
        }
        Device.start(MainActivity.class, null);
        // Six page requests must appear first; the loop below then keeps the main looper running
        // for three seconds, leaving time for any seventh request.
        await(() -> timelineOffsets(device.server).size() >= 6);
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // idleFor advances Robolectric's paused main looper by 100 ms per pass and runs the
            // tasks due by then, while the sleep lets background threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The offsets step by 40 and end at 200: six empty pages, then no more requests.
        assertEquals(Arrays.asList(0, 40, 80, 120, 160, 200), timelineOffsets(device.server));
    }

    @Test
    public void popularShowsTheMostLikedPhotosAndOpensTheTappedOne() throws Exception {
        MainActivity main = Device.start(MainActivity.class, null);
        main.findViewById(R.id.popularBtn).performClick();
        // Idling runs the pending fragment transaction, so the "popular" fragment and its view
        // exist before the lookup below.
        shadowOf(Looper.getMainLooper()).idle();
        final GridView grid = (GridView) main.getSupportFragmentManager().findFragmentByTag("popular").getView().findViewById(android.R.id.list);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter() != null && grid.getChildCount() > 3;
            }
        });
        // photos.search sort=1: the most liked public photos of the last year first
        List<Long> pids = new ArrayList<Long>();
        for (int i = 0; i < 4; i++) {
            pids.add(((PhotoItem) grid.getItemAtPosition(i)).getPid());
        }
        assertEquals(Arrays.asList(4001L, 5001L, 2002L, 5002L), pids);

        // Cell 1 holds 5001; Device.follow returns the activity the main screen started for it.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        final ImagesViewerActivity viewer = (ImagesViewerActivity) Device.follow(main);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "Anna Morozova".equals(((TextView) viewer.findViewById(R.id.title)).getText().toString());
            }
        });
        assertEquals("4", ((TextView) viewer.findViewById(R.id.likeCount)).getText().toString());
    }

    /**
     * Opens the row's comment dialog, types the message into the dialog's first EditText and
     * presses the positive button; ShadowAlertDialog supplies the most recently shown dialog.
     */
    private static void comment(View row, String message) {
        row.findViewById(R.id.comments).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(message);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Depth-first search that returns the first view, the root included, that is an instance of
     * type, or null if none is.
     */
    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        // For a view that is not a ViewGroup the condition fails at once, so the cast is never
        // reached.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Lists album aid of owner with photos.get and returns the JSON of the photo with the given
     * pid; a missing pid fails the test with AssertionError instead of returning null.
     */
    static JSONObject photo(VkServer server, long owner, long aid, long pid) throws Exception {
        JSONArray photos = new JSONObject(server.call("photos.get", params("uid", "" + owner, "aid", "" + aid))).getJSONArray("response");
        for (int i = 0; i < photos.length(); i++) {
            if (photos.getJSONObject(i).getLong("pid") == pid) {
                return photos.getJSONObject(i);
            }
        }
        throw new AssertionError("no photo " + pid);
    }

    /**
     * Takes alternating keys and values and always adds the access token; e.g. params("pid",
     * "2003", "owner_id", "2") gives three entries. A repeated key keeps its last value, and an
     * odd count throws ArrayIndexOutOfBoundsException.
     */
    static Map<String, String> params(String... kv) {
        Map<String, String> p = new HashMap<String, String>();
        p.put("access_token", VkServer.TOKEN);
        for (int i = 0; i < kv.length; i += 2) {
            p.put(kv[i], kv[i + 1]);
        }
        return p;
    }

    /** The stand-in's photos, changed in place as their owners add or delete them. */
    @SuppressWarnings("unchecked")
    static Map<Long, JSONObject> photos(VkServer server) throws Exception {
        // Reading the private field by reflection means a renamed field fails here with
        // NoSuchFieldException.
        Field photos = VkServer.class.getDeclaredField("photos");
        photos.setAccessible(true);
        return (Map<Long, JSONObject>) photos.get(server);
    }

    /** The user's pull: on release the list hands it to its refresh listener. */
    @SuppressWarnings("unchecked")
    static void refresh(PullToRefreshListView view) throws Exception {
        // The field is declared on PullToRefreshBase, so it is looked up there and not on the list
        // subclass.
        Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
        listener.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener<ListView>) listener.get(view)).onRefresh(view);
    }

    /** The offsets of the timeline pages the app has asked the server for, in order. */
    static List<Integer> timelineOffsets(VkServer server) {
        List<Integer> offsets = new ArrayList<Integer>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HttpClient")) {
            // The pattern finds a newsfeed.get request and captures the number after the
            // URL-encoded colon and space; e.g. a line holding "newsfeed.get...offset%3A+40"
            // yields 40.
            Matcher page = Pattern.compile("newsfeed\\.get.*?offset%3A\\+(\\d+)").matcher(item.msg);
            // Lines that do not contain this server's base URL are skipped, even when the pattern
            // matches.
            if (item.msg.contains(server.getBaseUrl() + "/") && page.find()) {
                offsets.add(Integer.valueOf(page.group(1)));
            }
        }
        return offsets;
    }

    /** How many requests for the API method the app has logged. */
    static int sent(String method) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HttpClient")) {
            // Requiring "?" right after the name counts only that exact method, not longer names
            // that start with it.
            if (item.msg.contains("/method/" + method + "?")) {
                n++;
            }
        }
        return n;
    }

    /**
     * The app's singletons outlive a test under Robolectric, and answers to an earlier test's
     * requests still reach theirs; a test starts with new ones, as a fresh process would.
     */
    static ListView timeline(MainActivity main) {
        // getRefreshableView returns the ListView inside the pull-to-refresh wrapper; its
        // positions include the header rows.
        return ((PullToRefreshListView) main.findViewById(R.id.listView)).getRefreshableView();
    }

    static PhotoItem item(ListView list, int index) {
        // Moves past the header rows to reach the adapter position of photo index.
        return (PhotoItem) list.getItemAtPosition(index + list.getHeaderViewsCount());
    }

    /** The row shown for the photo at the index, or null while it is off screen. */
    static View row(AbsListView list, int index) {
        // Photo index to child index: add the headers, subtract the first visible position; e.g.
        // with 2 headers and position 3 on top, index 1 gives child 0, and results outside
        // 0..childCount-1 give null.
        int child = index + ((ListView) list).getHeaderViewsCount() - list.getFirstVisiblePosition();
        return child >= 0 && child < list.getChildCount() ? list.getChildAt(child) : null;
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if no view
     * has that id.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
