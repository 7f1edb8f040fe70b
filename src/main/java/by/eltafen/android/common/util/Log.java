/*
 * Static helpers that turn any message object into text before passing it to the platform logger.
 */
package by.eltafen.android.common.util;

/**
 * Logging shortcuts over {@link android.util.Log}; the x-forms tag the message with the caller's class.
 */
public class Log {

    public static void d(String tag, Object message) {
        // String.valueOf lets a null message log as "null" instead of failing.
        android.util.Log.d(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void e(String tag, Throwable e) {
        // With no message given, the throwable's own text becomes the message.
        android.util.Log.e(tag, String.valueOf(e), e);
    }

    public static void e(String tag, String message, Throwable e) {
        android.util.Log.e(tag, message, e);
    }

    public static void xd(Object who, Object message) {
        d(tagOf(who), message);
    }

    public static void xe(Object who, Object message) {
        android.util.Log.e(tagOf(who), String.valueOf(message));
    }

    private static String tagOf(Object who) {
        // A null caller gets the tag "null"; an anonymous class yields an empty simple name.
        return who == null ? "null" : who.getClass().getSimpleName();
    }
}
