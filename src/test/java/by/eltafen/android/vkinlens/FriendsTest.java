/*
 * Drives the friends tab of MainActivity under Robolectric, with each test getting its own Device
 * that is signed in at setUp and stopped at tearDown. page() waits until the tab pager holds both
 * filter pages and returns the one with the wanted filter. names() waits for an exact data-row
 * count and returns the shown UserItem names, sorted. refresh() rebuilds a page and waits until
 * its first item changes. The tests check filtering by page and by search text, the store fallback
 * for adding a user, the empty online page, that paged-in rows survive a refresh, and that tapping
 * a friend opens their photos.
 */
package by.eltafen.android.vkinlens;

import static by.eltafen.android.vkinlens.Device.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.vk.contacts.content.bo.UserItem;
import by.eltafen.android.vk.contacts.view.ContactsAbstractListView;
import by.eltafen.android.vkinlens.adapter.ContactsAdapter;
import by.eltafen.android.vkinlens.server.VkServer;
import by.eltafen.android.vkinlens.view.ContactsListView;
import by.eltafen.android.vkinlens.vk.bo.PhotoAlbum;
import by.eltafen.android.vkinlens.vk.bo.PhotoItem;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    /**
     * A fresh instance per test; one test also reaches its server field to change user data before
     * any activity starts.
     */
    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        device.signedIn(103);
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /**
     * The pager fills asynchronously, so this waits for exactly two children before scanning;
     * every child is cast to ContactsListView, and a filter matching none of them fails the test
     * with an AssertionError naming the filter.
     */
    private static ContactsListView page(final MainActivity main, ContactsAbstractListView.Filter filter) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                ViewPager pager = (ViewPager) main.findViewById(R.id.tabPager);
                return pager != null && pager.getChildCount() == 2;
            }
        });
        ViewPager pager = (ViewPager) main.findViewById(R.id.tabPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            ContactsListView view = (ContactsListView) pager.getChildAt(i);
            if (view.getFilter() == filter) {
                return view;
            }
        }
        throw new AssertionError("no page " + filter);
    }

    /** The names the list shows, once it shows the given number of rows. */
    private static List<String> names(final ContactsListView page, final int count) throws Exception {
        final ListView list = page.getListView();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Header and footer views are subtracted so only data rows are compared, and the
                // count must equal the wanted one exactly, not just reach it.
                return list.getAdapter() != null && list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == count;
            }
        });
        List<String> names = new ArrayList<String>();
        // All positions are walked, headers and footers included; the instanceof check keeps only
        // UserItem rows.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof UserItem) {
                names.add(((UserItem) item).getName());
            }
        }
        // The first rows keep the server's "hints" order; only the paged rows are sorted by name.
        Collections.sort(names);
        return names;
    }

    @Test
    public void friendsTabListsFriendsOnlineOnesFiltersByNameAndAddsThroughTheStore() throws Exception {
        MainActivity main = Device.start(MainActivity.class, null);
        main.findViewById(R.id.friendsBtn).performClick();
        ContactsListView all = page(main, ContactsAbstractListView.Filter.ALL);
        // Three friends on the ALL page, and two of them on the ONLINE page, as the server reports
        // them.
        assertEquals(Arrays.asList("Ivan Kozlov", "Marina Lebedeva", "Pavel Sokolov"), names(all, 3));
        assertEquals(Arrays.asList("Ivan Kozlov", "Pavel Sokolov"), names(page(main, ContactsAbstractListView.Filter.ONLINE), 2));

        ((EditText) all.findViewById(R.id.searchFilter)).setText("mar");
        assertEquals(Arrays.asList("Marina Lebedeva"), names(all, 1));
        ((EditText) all.findViewById(R.id.searchFilter)).setText("");
        assertEquals(Arrays.asList("Ivan Kozlov", "Marina Lebedeva", "Pavel Sokolov"), names(all, 3));
        // an adapter made without a list filter, as for a group, finds offline friends too
        final ContactsAdapter group = new ContactsAdapter(main, new ArrayList<UserItem>(), true, false);
        group.getFilter().filter("mar");
        // The filter runs asynchronously, so the count is polled rather than read right after
        // filter() returns.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return group.getCount() == 1;
            }
        });

        // No companion app on the device, only a store: its page for the companion app opens.
        shadowOf(main.getApplication()).checkActivities(true);
        // addResolveInfoForIntent matches by intent, so this must equal the intent the button
        // builds; with checkActivities(true), Robolectric throws on starting an activity nothing
        // resolves.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=by.eltafen.android.vktalk"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Details";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(market, store);
        main.findViewById(R.id.btnAddUser).performClick();
        // Exactly one activity is started, and it carries the store page's Uri.
        assertEquals(market.getData(), shadowOf(main).getNextStartedActivity().getData());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Rebuilds the page from the cache, as a data change does, and waits until it shows new rows. */
    private static void refresh(final ContactsListView page) throws Exception {
        // Needs at least one item already shown; the wait compares references, so even an equal
        // but newly built first item counts as refreshed.
        final Object before = page.getAdapter().getItem(0);
        page.notifyDataSetChanged();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return page.getAdapter().getCount() > 0 && page.getAdapter().getItem(0) != before;
            }
        });
    }

    @Test
    @SuppressWarnings("unchecked")
    public void withNoFriendOnlineTheOnlinePageSaysSoAndAnOutsideSearchFieldKeepsItsQuery() throws Exception {
        // Reflection reaches VkServer's private users map and sets online to 0 for every user
        // before the activity starts, so the very first load finds nobody online.
        Field users = VkServer.class.getDeclaredField("users");
        users.setAccessible(true);
        for (JSONObject user : ((Map<Long, JSONObject>) users.get(device.server)).values()) {
            user.put("online", 0);
        }
        MainActivity main = Device.start(MainActivity.class, null);
        main.findViewById(R.id.friendsBtn).performClick();
        final TextView empty = (TextView) page(main, ContactsAbstractListView.Filter.ONLINE).findViewById(R.id.emptyView);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return empty.getVisibility() == View.VISIBLE;
            }
        });
        // The empty view must become visible and show the empty_contacts_online string.
        assertEquals(main.getString(R.string.empty_contacts_online), empty.getText().toString());

        EditText search = new EditText(main);
        // This page gets its search field from outside its own layout, and it is added to the
        // content view so it is attached and shown.
        ContactsListView outside = new ContactsListView(main, ContactsAbstractListView.Filter.ALL, false, search, null);
        ((ViewGroup) main.findViewById(android.R.id.content)).addView(outside);
        names(outside, 3);
        search.setText("mar");
        names(outside, 1);
        // After the query narrows the list to one row, refresh rebuilds the page, and that single
        // filtered row must still be all that shows.
        refresh(outside);
        assertEquals(Arrays.asList("Marina Lebedeva"), names(outside, 1));
    }

    @Test
    public void aRefreshKeepsTheRowsEachPageHasPagedIn() throws Exception {
        List<UserItem> friends = new ArrayList<UserItem>();
        // Eighty online friends with uids 10 to 89 go into the cache before the activity starts,
        // so the pages load from it.
        for (int i = 10; i < 90; i++) {
            friends.add(new UserItem(new JSONObject().put("uid", i).put("first_name", "Friend").put("last_name", "N" + i).put("online", 1)));
        }
        ModelCacheManager.get(Device.context()).putModelList(friends);
        MainActivity main = Device.start(MainActivity.class, null);
        main.findViewById(R.id.friendsBtn).performClick();
        ContactsListView online = page(main, ContactsAbstractListView.Filter.ONLINE);
        names(online, 35);
        refresh(online);
        // The online page shows 35 rows after its first load, and the refresh must leave it at 35,
        // neither reset nor grown.
        assertEquals(35, online.getAdapter().getCount());

        // the five first friends, then the first two pages by name
        ContactsListView all = page(main, ContactsAbstractListView.Filter.ALL);
        // 40 is 5 + 35; continueLoading adds one more 35-row page for 75, and that count must also
        // survive the refresh.
        names(all, 40);
        all.getAdapter().getPaginator().continueLoading();
        names(all, 75);
        refresh(all);
        assertEquals(75, all.getAdapter().getCount());
    }

    /** The ids of the rows the page's list shows, once it shows some. */
    private static List<Long> rows(final FragmentStatePagerAdapter adapter, final ViewPager pager, int page) throws Exception {
        // instantiateItem gives the fragment for that tab position; its view must already exist
        // for getView to be used here.
        final ListView list = ((PullToRefreshListView) ((Fragment) adapter.instantiateItem(pager, page)).getView()
                .findViewById(R.id.listView)).getRefreshableView();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until there is at least one data row beyond the headers and footers.
                return list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount();
            }
        });
        // Photos give their pid and albums their aid, in display order and unsorted, so the
        // assertions also check order.
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof PhotoItem) {
                ids.add(((PhotoItem) item).getPid());
            } else if (item instanceof PhotoAlbum) {
                ids.add(((PhotoAlbum) item).getAid());
            }
        }
        return ids;
    }

    @Test
    public void tappedFriendShowsTheirPhotosProfilePhotosAndAlbums() throws Exception {
        MainActivity main = Device.start(MainActivity.class, null);
        main.findViewById(R.id.friendsBtn).performClick();
        ContactsListView all = page(main, ContactsAbstractListView.Filter.ALL);
        names(all, 3);
        ListView list = all.getListView();
        // Clicks the row for uid 3 by its position, passing the position as the id too.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof UserItem && ((UserItem) item).getUid() == 3L) {
                list.performItemClick(null, i, i);
            }
        }
        Activity user = Device.follow(main);
        // The click must open UserActivity, titled with that friend's name.
        assertEquals(UserActivity.class, user.getClass());
        assertEquals("Marina Lebedeva", ((TextView) user.findViewById(R.id.abTitle)).getText().toString());

        ViewPager pager = (ViewPager) user.findViewById(R.id.userTabPager);
        FragmentStatePagerAdapter tabs = (FragmentStatePagerAdapter) pager.getAdapter();
        // Her photos newest first (bridge, wall, old town, profile), her profile photo, her one album.
        assertEquals(Arrays.asList(3001L, 3003L, 3002L, 3004L), rows(tabs, pager, 0));
        // The profile-photo tab shows only 3004, which also appears as the last of the photos.
        assertEquals(Arrays.asList(3004L), rows(tabs, pager, 1));
        user.findViewById(R.id.filterAlbums).performClick();
        // The albums filter button switches the pager to the third tab.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(Arrays.asList(301L), rows(tabs, pager, 2));

        ListView photos = ((PullToRefreshListView) ((Fragment) tabs.instantiateItem(pager, 0)).getView()
                .findViewById(R.id.listView)).getRefreshableView();
        // Position 2 opens the viewer at index 1, so the list positions here run one ahead of the
        // photo indexes; the viewer receives all four photos.
        photos.performItemClick(null, 2, 2);
        Intent viewer = shadowOf(user).getNextStartedActivity();
        assertEquals(ImagesViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, viewer.getIntExtra("index", -1));
        assertEquals(4, viewer.getParcelableArrayListExtra("photos").size());
    }
}
