package by.eltafen.android.common.preference;

import android.content.Context;
import android.content.SharedPreferences;

import by.eltafen.android.common.ContextHolder;

/**
 * The app's settings, kept in its shared preferences; subclasses add typed settings.
 */
public class PreferenceHelper {

    private static final String PREFERENCES = "preferences";

    public PreferenceHelper() {
    }

    private static SharedPreferences getPreferences() {
        // Needs the context from ContextHolder. Before the application's onCreate has set it,
        // every call here throws NullPointerException.
        return ContextHolder.getInstance().getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    protected static boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    protected static int getInt(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    protected static String getString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        return getPreferences().getLong(key, defaultValue);
    }

    protected static void set(String key, boolean value) {
        // commit writes on the caller's thread, and each set is a separate write.
        getPreferences().edit().putBoolean(key, value).commit();
    }

    protected static void set(String key, int value) {
        getPreferences().edit().putInt(key, value).commit();
    }

    protected static void set(String key, String value) {
        getPreferences().edit().putString(key, value).commit();
    }

    public static void set(String key, long value) {
        getPreferences().edit().putLong(key, value).commit();
    }

    public static void clear() {
        // Removes every key in this preferences file, not only the keys of one subclass.
        getPreferences().edit().clear().commit();
    }
}
