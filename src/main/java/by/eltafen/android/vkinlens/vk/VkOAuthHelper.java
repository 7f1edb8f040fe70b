/*
 * Stores and uses an OAuth access token for VK API calls, keeping it in a private
 * SharedPreferences file reached through the ContextHolder context. The expected order is to open
 * the authorization URL in a web view, test each loaded URL with isRedirect, pass the matching one
 * to proceedRedirectURL so the token is extracted and saved, then sign request URLs with it.
 * isLogged reports whether a token is stored, and exit clears the web cookies and every stored
 * preference.
 */
package by.eltafen.android.vkinlens.vk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;

import by.eltafen.android.common.ContextHolder;
import by.eltafen.android.common.util.WebUtil;

public class VkOAuthHelper extends by.eltafen.android.vk.common.VkOAuthHelper {

	/**
	 * Redirect target named in the authorization URL; isRedirect matches loaded URLs against it by
	 * prefix.
	 */
	private static final String REDIRECT = "https://oauth.vk.com/blank.html";
	
	/**
	 * Implicit-grant request (response_type=token), so the token comes back in the redirect URL's
	 * fragment and no code exchange follows.
	 */
	public static final String AUTORIZATION_URL = "https://oauth.vk.com/authorize?client_id=YOUR_VK_APP_ID&scope=photos,messages,offline,friends,wall"
			+ "&redirect_uri=" + REDIRECT + "&display=touch&response_type=token";

	private static final String KEY_TOKEN = "token";

	private static final String VK_SHARED_PREFS = "vk_oauth_token";

	public static void saveCredentials(String token) {
		SharedPreferences prefs = ContextHolder.getInstance().getContext()
                .getSharedPreferences(VK_SHARED_PREFS, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putString(KEY_TOKEN, token);
		// commit writes synchronously, so isLogged or sign called right afterwards see the new
		// token.
		editor.commit();
	}

	public static String sign(String url) {
		SharedPreferences prefs = ContextHolder.getInstance().getContext()
                .getSharedPreferences(VK_SHARED_PREFS, Context.MODE_PRIVATE);
		// indexOf must be above 0, so "a?b" gets "&access_token=" while a URL with no "?" gets
		// "?access_token="; a "?" at index 0 counts as absent.
		if (url.indexOf("?") > 0) {
			return url + "&access_token=" + prefs.getString(KEY_TOKEN, null);
		}
		return url + "?access_token=" + prefs.getString(KEY_TOKEN, null);
	}

	public static boolean isLogged() {
		SharedPreferences prefs = ContextHolder.getInstance().getContext()
                .getSharedPreferences(VK_SHARED_PREFS, Context.MODE_PRIVATE);
		return prefs.getString(KEY_TOKEN, null) != null;
	}

	public static void exit() {
        Context context = ContextHolder.getInstance().getContext();
        WebUtil.clearCookies(context);
		SharedPreferences prefs = context.getSharedPreferences(VK_SHARED_PREFS,
				Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		// clear removes every key in this preferences file, not only the token.
		editor.clear();
		editor.commit();
	}

	public static boolean isRedirect(String url) {
		return url.startsWith(REDIRECT);
	}

	// The token arrives in the URL fragment as "access_token=..."
	public static boolean proceedRedirectURL(String url, Runnable success) {
		Uri parseUrl = Uri.parse(url);
		String fragment = parseUrl.getFragment();
		if (fragment != null) {
			// The fragment is "access_token=abc&expires_in=0&user_id=1"; the token is the first value.
			String[] split = fragment.split("&")[0].split("=");
			// Only the first &-separated pair is checked, so "expires_in=0&access_token=abc"
			// returns false and saves nothing.
			if (split.length >= 2 && split[0].equals("access_token")) {
				saveCredentials(split[1]);
				// The callback runs on the caller's thread, after the token has been committed.
				if (success != null) {
					success.run();
				}
				return true;
			}
		}
		return false;
	}

}
