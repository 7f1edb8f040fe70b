/*
 * Counts launches in private preferences and, on the tenth call, offers a dialog whose OK opens
 * the app's market page.
 */
package by.eltafen.android.common.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import by.eltafen.android.common.ui.DialogBuilder;

/**
 * Asks a regular user, once, to rate the app in the market.
 */
public class MarketingUtils {

    private static final String PREFERENCES = "marketing";
    private static final String KEY_LAUNCHES = "launches";
    private static final int LAUNCHES_BEFORE_ASKING = 10;

    public static void rateAndComment(final Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE);
        // Each call counts as one launch; a missing key reads as 0, so the first call stores 1.
        int launches = preferences.getInt(KEY_LAUNCHES, 0) + 1;
        // commit writes synchronously, so the new count is saved before the check below.
        preferences.edit().putInt(KEY_LAUNCHES, launches).commit();
        // Only the call whose count equals ten goes on; later counts rise past ten and never match
        // again.
        if (launches != LAUNCHES_BEFORE_ASKING) {
            return;
        }
        DialogBuilder.createBuilder(activity)
                .setMessage(StringUtil.getStringResource("rate_and_comment", activity))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If no app handles the market: URI, openBrowser logs the failure and
                        // nothing else happens.
                        Intents.openBrowser(activity, "market://details?id=" + activity.getPackageName());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * The version and promo check has no server of its own here, so nothing is shown.
     */
    public static void checkVersionAndPromo(Activity activity, boolean showPromo, Object listener) {
    }
}
