package by.eltafen.android.common.util;

public class VkConvertationUtils {

    /**
     * A duration in seconds as m:ss.
     */
    public static String toTime(Integer seconds) {
        if (seconds == null) {
            return "";
        }
        // Minutes have no cap: 3725 gives "62:05".
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
