package by.eltafen.android.vkinlens;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import by.eltafen.android.vkinlens.server.VkServer;
import by.eltafen.android.vkinlens.task.TaskManager;
import by.eltafen.android.vkinlens.utils.PreferenceHelper;
import by.eltafen.android.vkinlens.vk.VkClient;
import by.eltafen.android.vkinlens.vk.VkOAuthHelper;
import by.eltafen.android.vkinlens.vk.bo.PhotoAlbum;
import by.eltafen.android.vkinlens.vk.upload.UploadService;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the device's part for tests and the start: runs the stand-in server, points the app at it,
 * does the login WebView's work, waits for the app's background work and starts the activities the
 * app asks for.
 */
public class Device {

    public final VkServer server;

    public final UploadService uploadService;

    public Device() throws Exception {
        // This must run before anything starts the app's image threads.
        warmUpGraphics();
        for (Class<?> type : new Class<?>[] {VkClient.class, TaskManager.class}) {
            // A new process of the app starts without the singletons an earlier test left.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            // The static field is cleared by name, so getDeclaredField throws if a class no longer
            // has a field called "instance".
            instance.set(null, null);
        }
        // nor the media store observers its widgets registered
        Field observers = WidgetProvider.class.getDeclaredField("observers");
        observers.setAccessible(true);
        ((Map<?, ?>) observers.get(null)).clear();
        // Port 0 lets the system pick a free port.
        server = new VkServer().start(0);
        // Set after the singletons are cleared and before any activity is started.
        System.setProperty("vk.api", server.getBaseUrl());
        // Binding to UploadService returns this instance's binder, so the app and the test share
        // one service. Tests can call onStartCommand on it themselves.
        uploadService = Robolectric.buildService(UploadService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context(), UploadService.class), uploadService.onBind(null));
    }

    /**
     * Native graphics set up their Java classes on first use, which aborts the process when one of
     * the app's image threads comes first; using them here, on the main thread, comes first.
     */
    private static void warmUpGraphics() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        BitmapFactory.decodeStream(new ByteArrayInputStream(png.toByteArray()));
        BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        new Canvas(bitmap).drawBitmap(bitmap, new Matrix(), null);
    }

    public void stop() {
        server.stop();
    }

    /**
     * Stores what a finished login and the first start store, so a test starts signed in with the
     * given sync album.
     */
    public void signedIn(long syncAlbumId) {
        VkOAuthHelper.saveCredentials(VkServer.TOKEN);
        VkOAuthHelper.saveUid(VkServer.USER_ID);
        PreferenceHelper.setAlbumId(syncAlbumId);
    }

    /**
     * Runs the main looper until the condition holds; fails after 30 seconds.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The limit is 30 seconds of real time, not looper time.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Moving the looper clock 100 ms lets delayed posts run. The 20 ms sleep gives
            // background threads real time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // One last idle runs whatever the final check left queued, so await also works as "idle
        // once" when given a condition that is already true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() moves the activity through create, start and resume, and the idle runs what
        // those steps posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Waits for the activity to start another one and starts that one as the device would.
     */
    @SuppressWarnings("unchecked")
    public static Activity follow(final Activity from) throws Exception {
        final ShadowActivity shadow = shadowOf(from);
        final Intent[] next = new Intent[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so each started intent is
                // followed only once.
                next[0] = shadow.getNextStartedActivity();
                return next[0] != null;
            }
        });
        // Only explicit intents work here, since the class name comes from the intent's component.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
        return start(type, next[0]);
    }

    /**
     * Hands the result the finished activity set to the one that started it for a result.
     */
    public static void deliverResult(Activity caller, Activity finished) {
        ShadowActivity shadow = shadowOf(finished);
        // This takes the caller's pending for-result request, so each request is answered once.
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(caller).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
    }

    /**
     * Waits for the album list (a pull-to-refresh list of albums) to show the album and taps it.
     */
    public static void tapAlbum(View listView, final long aid) throws Exception {
        final ListView albums = ((PullToRefreshListView) listView).getRefreshableView();
        await(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < albums.getCount(); i++) {
                    Object album = albums.getItemAtPosition(i);
                    if (album instanceof PhotoAlbum && ((PhotoAlbum) album).getAid() == aid) {
                        // Only the first album whose aid matches is clicked.
                        albums.performItemClick(albums.getChildAt(i), i, i);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * The login WebView's part: loads the page the activity asked for from the stand-in and hands
     * the redirect to the activity's WebViewClient.
     */
    public void login(Activity login) throws Exception {
        WebView webView = (WebView) login.findViewById(R.id.webView);
        // The OAuth host is swapped for the server's base URL, and the rest of the URL is kept.
        String page = shadowOf(webView).getLastLoadedUrl().replace("https://oauth.vk.com", server.getBaseUrl());
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed, so the Location header of the first reply can be read.
        // Reading the header is what sends the request.
        connection.setInstanceFollowRedirects(false);
        connection.setReadTimeout(10000);
        String redirect = connection.getHeaderField("Location");
        connection.disconnect();
        // The redirect URL is handed over as a page that has started loading, and the idle runs
        // what the client posts in response.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, redirect, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
