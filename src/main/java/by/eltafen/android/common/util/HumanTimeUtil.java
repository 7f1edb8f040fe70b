package by.eltafen.android.common.util;

import java.util.Date;

/**
 * Says how long ago a date was, in the app's words ("5 minutes ago", "yesterday").
 */
public class HumanTimeUtil {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    public static String humanFriendlyDate(Date date) {
        // A date in the future gives a negative gap and reads as right now.
        long ago = System.currentTimeMillis() - date.getTime();
        if (ago < 10 * 1000L) {
            return StringUtil.getStringResource("right_now");
        } else if (ago < MINUTE) {
            return String.format(StringUtil.getStringResource("seconds_ago"), ago / 1000);
        } else if (ago < 2 * MINUTE) {
            return StringUtil.getStringResource("about_1_minute_ago");
        } else if (ago < HOUR) {
            // Counts are rounded down: 150 minutes ago gives 2 hours. These string resources must
            // take a long through their format.
            return String.format(StringUtil.getStringResource("minutes_ago"), ago / MINUTE);
        } else if (ago < 2 * HOUR) {
            return StringUtil.getStringResource("about_1_hour_ago");
        } else if (ago < DAY) {
            return String.format(StringUtil.getStringResource("hours_ago"), ago / HOUR);
        } else if (ago < 2 * DAY) {
            return StringUtil.getStringResource("yesterday");
        } else if (ago < 365 * DAY) {
            return String.format(StringUtil.getStringResource("days_ago"), ago / DAY);
        }
        return StringUtil.getStringResource("over_a_year_ago");
    }
}
