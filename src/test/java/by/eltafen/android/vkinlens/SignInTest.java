/*
 * Takes a fresh, signed-out Device through the start flow. The first test goes from StartActivity
 * to VkLoginActivity, signs in, and delivers the login result back to start. It then picks album
 * 103 on SyncAlbumSelectActivity and reaches MainActivity, and checks that a later start goes
 * straight to MainActivity. The second test shows that backing out of the login finishes
 * StartActivity.
 */
package by.eltafen.android.vkinlens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import by.eltafen.android.vkinlens.utils.PreferenceHelper;
import by.eltafen.android.vkinlens.vk.VkOAuthHelper;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
    }

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void firstStartSignsInStoresTheSyncAlbumAndOpensTheTimeline() throws Exception {
        StartActivity start = Device.start(StartActivity.class, null);
        Activity login = Device.follow(start);
        assertEquals(VkLoginActivity.class, login.getClass());
        // The token must be stored by the time login returns.
        device.login(login);
        assertTrue(VkOAuthHelper.isLogged());
        Device.deliverResult(start, login);

        Activity select = Device.follow(start);
        assertEquals(SyncAlbumSelectActivity.class, select.getClass());
        Device.tapAlbum(select.findViewById(R.id.listView), 103L);
        // Polled rather than read once, so the album id may be saved after the tap returns.
        Device.await(new Callable<Boolean>() {
            public Boolean call() {
                return PreferenceHelper.getAlbumId() == 103L;
            }
        });
        Device.deliverResult(start, select);
        assertEquals(MainActivity.class, Device.follow(start).getClass());

        // A second start with the saved state must skip both the login and the album choice.
        Activity again = Device.start(StartActivity.class, null);
        assertEquals(MainActivity.class, Device.follow(again).getClass());
    }

    @Test
    public void cancelledLoginClosesTheApp() throws Exception {
        StartActivity start = Device.start(StartActivity.class, null);
        Activity login = Device.follow(start);
        login.onBackPressed();
        // The cancelled login's result, delivered to start, must make it finish.
        Device.deliverResult(start, login);
        assertTrue(start.isFinishing());
    }
}
