// A plain stand-in, written for this app, for the crash reporting service's client: it only logs.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public final class BugSenseHandler {

    private static final String TAG = "BugSenseHandler";

    private BugSenseHandler() {
    }

    /**
     * The API key is ignored here; the real client uses it to identify the app.
     */
    public static void initAndStartSession(Context context, String apiKey) {
        Log.d(TAG, "session started: " + context);
    }

    public static void setLocalizedNotification(String title, String text, String description) {
        Log.d(TAG, "crash notification: " + title + " / " + text);
    }

    public static void closeSession(Context context) {
        Log.d(TAG, "session closed: " + context);
    }

    public static void sendExceptionMessage(String key, String value, Exception exception) {
        Log.w(TAG, key + "=" + value, exception);
    }
}
