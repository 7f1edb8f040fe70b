package by.eltafen.android.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import by.eltafen.android.common.ContextHolder;

public class ConnectivityUtils {

    public static boolean isOnline() {
        // Uses the held application context, so the application's onCreate must already have run.
        return isOnline(ContextHolder.getInstance().getContext());
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity manager or no active network counts as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
