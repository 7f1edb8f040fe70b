/*
 * Stores and reads the OAuth session in private shared preferences. The access token and the
 * cached current user item share one file, while the numeric uid lives in a separate file.
 * proceedRedirectURL pulls the token out of a redirect URL's fragment and saves it through
 * saveCredentials. sign then appends that token to request URLs, and isLogged reports whether one
 * is stored. Every method gets its Context from ContextHolder, so that holder must be set up
 * before any call. exit wipes the token file and cookies but leaves the uid file as it is.
 */
package by.eltafen.android.vk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import by.eltafen.android.common.ContextHolder;
import by.eltafen.android.common.util.WebUtil;
import by.eltafen.android.vk.contacts.content.bo.UserItem;

import org.json.JSONException;

public class VkOAuthHelper {

	private static final String TAG = VkOAuthHelper.class.getSimpleName();

	private static final String VK_SHARED_UID = "vk_uid";

	private static final String VK_SHARED_PREFS = "vk_oauth_token";

	private static final String REDIRECT = "http://oauth.vk.com/blank.html";
	private static final String KEY_CURRENT_USER_ITEM = "current_user_item";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_UID = "uid";

	/**
	 * Each commit writes synchronously. The token is written even when uid is null, and in that
	 * case any uid saved earlier stays in place.
	 */
	public static void saveCredentials(String token, Long uid) {
		Context context = ContextHolder.getInstance().getContext();
		SharedPreferences preferences = context.getSharedPreferences(VK_SHARED_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(KEY_TOKEN, token);
		editor.commit();

		// uid is optional, a null value cannot be stored as long
		if (uid != null) {
			preferences = context.getSharedPreferences(VK_SHARED_UID, Context.MODE_PRIVATE);
			editor = preferences.edit();
			editor.putLong(KEY_UID, uid);
			editor.commit();
		}

	}

	public static void saveUid(Long uid) {
		Context context = ContextHolder.getInstance().getContext();
		SharedPreferences preferences = context.getSharedPreferences(VK_SHARED_UID, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(KEY_UID, uid);
		editor.commit();
	}

	public static Long getUid() {
		Context context = ContextHolder.getInstance().getContext();
		SharedPreferences preferences = context.getSharedPreferences(VK_SHARED_UID, Context.MODE_PRIVATE);
		// Returns -1 when no uid has ever been saved, so callers test for -1 rather than for null.
		return preferences.getLong(KEY_UID, -1l);
	}

	public static void saveUserItem(UserItem userItem) {
		Context context = ContextHolder.getInstance().getContext();
		SharedPreferences preferences = context.getSharedPreferences(VK_SHARED_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(KEY_CURRENT_USER_ITEM, userItem.getJson());
		editor.commit();
	}

	/**
	 * Returns null both when nothing is stored and when the stored JSON fails to parse into a
	 * UserItem.
	 */
	public static UserItem getUserItem() {
		String userItemJson = ContextHolder.getInstance().getContext().getSharedPreferences(VK_SHARED_PREFS, Context.MODE_PRIVATE).getString(KEY_CURRENT_USER_ITEM, null);
		if (userItemJson != null) {
			try {
				return new UserItem(userItemJson);
			} catch (JSONException ignore) {
			}
		}
		return null;
	}

	public static String sign(String url) {
		SharedPreferences savedSession = ContextHolder.getInstance().getContext().getSharedPreferences(VK_SHARED_PREFS, Context.MODE_PRIVATE);
		// A "?" at index 0 does not count as the start of a query, so "&" is used only when a "?"
		// appears after the first character. For example, "a/b?x=1" becomes
		// "a/b?x=1&access_token=..." and "a/b" becomes "a/b?access_token=...".
		if (url.indexOf("?") > 0) {
			return url + "&access_token=" + savedSession.getString(KEY_TOKEN, null);
		} else {
			return url + "?access_token=" + savedSession.getString(KEY_TOKEN, null);
		}
	}

	public static boolean isLogged() {
		Context context = ContextHolder.getInstance().getContext();
		SharedPreferences preferences = context.getSharedPreferences(VK_SHARED_PREFS, Context.MODE_PRIVATE);
		String token = preferences.getString(KEY_TOKEN, null);
		if (token != null) {
			return true;
		} else {
			return false;
		}
	}

	public static void exit() {
		WebUtil.clearCookies(ContextHolder.getInstance().getContext());
		SharedPreferences.Editor editor = ContextHolder.getInstance().getContext().getSharedPreferences(VK_SHARED_PREFS, Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
	}

	public static boolean isRedirect(String url) {
		if (url.startsWith(REDIRECT)) {
			return true;
		}
		return false;
	}

	/**
	 * For a fragment "access_token=abc", splitting on "=" gives element 1, "abc", which is saved
	 * with no uid. Returns true only when the URL starts with the redirect prefix and carries a
	 * fragment. success runs after the token has been stored.
	 */
	public static boolean proceedRedirectURL(String url, Runnable success) {
		if (isRedirect(url)) {
			Uri uri = Uri.parse(url);
			String code = uri.getFragment();
			if (code != null) {
				String token = code.split("=")[1];
				//TODO do not forget about uid
				saveCredentials(token, null);
				if (success != null) {
					success.run();
				}
				return true;
			}
		}
		return false;
	}
}
