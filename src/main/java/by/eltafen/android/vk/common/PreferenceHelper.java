/*
 * Wraps the inherited static getBoolean, getString, getInt and set calls into typed accessors for
 * notification, presence, sync and photo-cache settings, each bound to its own string key. Every
 * getter passes the value returned when its key was never written.
 */
package by.eltafen.android.vk.common;

import by.eltafen.android.common.ContextHolder;

public class PreferenceHelper extends by.eltafen.android.common.preference.PreferenceHelper {

	private static final String KEY_USE_PUSH = "KEY_USE_PUSH";

	private static final String KEY_SHOW_ONLINE = "KEY_SHOW_ONLINE";

	private static final String KEY_SOUND = "KEY_SOUND";

	private static final String KEY_RINGTONE = "KEY_RINGTONE";

	private static final String KEY_LED = "KEY_LED";

	private static final String KEY_SYNC = "KEY_SYNC";

	private static final String KEY_PHOTO_CACHE = "KEY_PHOTO_CACHE";

	private static final String KEY_VIBRO = "KEY_VIBRO";

	public PreferenceHelper() {
	}
	
	public static boolean isUsePush() {
		return getBoolean(KEY_USE_PUSH, true);
	}

	public static void setUsePush(boolean usePush) {
		set(KEY_USE_PUSH, usePush);
	}

	public static boolean isShowOnline() {
		return getBoolean(KEY_SHOW_ONLINE, true);
	}

	public static void setShowOnline(boolean value) {
		set(KEY_SHOW_ONLINE, value);
	}

	public static boolean isSound() {
		return getBoolean(KEY_SOUND, true);
	}

	public static void setSound(boolean value) {
		set(KEY_SOUND, value);
	}
	
	public static void setRingtone(String ringtonePath) {
		set(KEY_RINGTONE, ringtonePath);
	}
	
	/**
	 * When no ringtone path was stored, falls back to a resource URI built from the given raw
	 * resource id, so the default depends on the app's package name at call time.
	 */
	public static String getRingtone(int defaultRawResource) {
		return getString(KEY_RINGTONE, getRawResource(defaultRawResource));
	}

	public static String getRawResource(int resource) {
		// Needs ContextHolder to already hold a context; joins the package name and the numeric
		// resource id into an android.resource URI.
		return "android.resource://" + ContextHolder.getInstance().getContext().getPackageName() + "/" + resource;
	}
	
	public static String getDefaultForRingtoneManager() {
		return "content://settings/system/ringtone";
	}

	public static boolean isLed() {
		return getBoolean(KEY_LED, true);
	}

	public static void setLed(boolean value) {
		set(KEY_LED, value);
	}

	/**
	 * Unlike the other switches, sync stays off until set.
	 */
	public static boolean isSync() {
		return getBoolean(KEY_SYNC, false);
	}

	public static void setSync(boolean value) {
		set(KEY_SYNC, value);
	}

	/**
	 * Zero comes back when no photo-cache value was stored.
	 */
	public static int getPhotoCache() {
		return getInt(KEY_PHOTO_CACHE, 0);
	}

	public static void setPhotoCache(int value) {
		set(KEY_PHOTO_CACHE, value);
	}

	public static boolean isVibro() {
		return getBoolean(KEY_VIBRO, true);
	}

	public static void setVibro(boolean value) {
		set(KEY_VIBRO, value);
	}

	
}
