package by.eltafen.android.common.ui;

import android.content.Context;

public class UiUtil {

    /**
     * Pixels for the given density-independent pixels on this screen.
     */
    public static int getDp(Context context, int dp) {
        // For example, 16 dp at density 1.5 gives 24 px, and 3 dp at 1.5 rounds 4.5 up to 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
