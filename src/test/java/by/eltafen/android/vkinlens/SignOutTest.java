/*
 * Tests sign-out with a Device signed in for each test. The first test waits for the albums tab to
 * show "Camera roll" and for albums to be cached. It then signs out through the first item of the
 * menu dialog and expects the login flow, with the cache cleared. The second test revokes the
 * server's tokens before MainActivity starts, and the next call must sign out. assertShowsTheLogin
 * checks the same end state for both.
 */
package by.eltafen.android.vkinlens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import by.eltafen.android.vkinlens.vk.VkOAuthHelper;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 12: sign out from the menu, and a session the server no longer knows. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        device.signedIn(103L);
    }

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void signingOutClearsTheTokenAndCachedAlbumsAndShowsTheLogin() throws Exception {
        MainActivity main = Device.start(MainActivity.class, null);
        main.findViewById(R.id.albumsBtn).performClick();
        Device.await(() -> true);
        View tab = main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_ALBUMS).getView();
        ListView list = ((PullToRefreshListView) tab.findViewById(R.id.listView)).getRefreshableView();
        AlbumsTest.awaitTitles(list, "Camera roll");
        // Sign-out must be seen to clear the albums cache, so the test first waits until it is
        // filled.
        Device.await(() -> AlbumsTest.cachedAlbums() != null);

        ViewGroup bar = (ViewGroup) main.findViewById(R.id.topPanelContainer);
        for (int i = 0; i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            // The menu control is found by its text, not by an id, and each matching TextView is
            // passed to onMenuClick.
            if (child instanceof TextView && main.getString(R.string.menu).equals(((TextView) child).getText().toString())) {
                main.onMenuClick(child);
            }
        }
        // Item 0 of the newest dialog is clicked, and the test then expects a signed-out state.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertShowsTheLogin(main);
        assertNull(AlbumsTest.cachedAlbums());
    }

    @Test
    public void aTokenTheServerNoLongerKnowsSignsOutOnTheNextCall() throws Exception {
        // Revoked before MainActivity starts, so its first server call meets an unknown token.
        device.server.revokeTokens();
        MainActivity main = Device.start(MainActivity.class, null);
        assertShowsTheLogin(main);
    }

    private static void assertShowsTheLogin(Activity from) throws Exception {
        // The activity signed out from must be finishing and the token gone, and the StartActivity
        // it opened must forward to VkLoginActivity.
        Activity start = Device.follow(from);
        assertEquals(StartActivity.class, start.getClass());
        assertTrue(from.isFinishing());
        assertFalse(VkOAuthHelper.isLogged());
        assertEquals(VkLoginActivity.class, Device.follow(start).getClass());
    }
}
