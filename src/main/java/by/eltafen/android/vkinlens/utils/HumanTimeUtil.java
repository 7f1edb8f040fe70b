/*
 * Forwards date formatting to the common utility of the same name.
 */
package by.eltafen.android.vkinlens.utils;

import java.util.Date;

public class HumanTimeUtil {

    public static String humanFriendlyDate(Date date) {
        return by.eltafen.android.common.util.HumanTimeUtil.humanFriendlyDate(date);
    }
}
