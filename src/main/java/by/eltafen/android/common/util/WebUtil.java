package by.eltafen.android.common.util;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public class WebUtil {

    /**
     * Clears the WebView's cookies, so the login page asks for the account again.
     */
    public static void clearCookies(Context context) {
        // getInstance throws unless createInstance has run first in the process.
        CookieSyncManager.createInstance(context);
        CookieManager.getInstance().removeAllCookie();
        // Forces the removal into storage now instead of at the next periodic sync.
        CookieSyncManager.getInstance().sync();
    }
}
