package by.eltafen.android.common.util;

import android.content.Context;

import by.eltafen.android.common.ContextHolder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StringUtil {

    /**
     * LATIN holds one spelling per letter of this string, at the same index. Both must keep the
     * same length and order.
     */
    private static final String CYRILLIC = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";

    /**
     * An empty entry drops that letter from the result.
     */
    private static final String[] LATIN = {"a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "y", "k", "l", "m", "n", "o", "p", "r",
            "s", "t", "u", "f", "h", "ts", "ch", "sh", "sch", "", "y", "", "e", "yu", "ya"};

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * The app's string resource of that name, or null when there is none.
     */
    public static String getStringResource(String name, Context context) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // getIdentifier gives 0 when the app has no string of that name.
        return id == 0 ? null : context.getString(id);
    }

    public static String getStringResource(String name) {
        // Uses the application context held by ContextHolder, for callers that have none.
        return getStringResource(name, ContextHolder.getInstance().getContext());
    }

    /**
     * URL-encodes a query value in UTF-8.
     */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch does not run. If it did, the
            // value would be returned unencoded.
            return value;
        }
    }

    /**
     * Latin spelling of Cyrillic text in lower case, so names can be searched in either script.
     */
    public static String translit(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        // Lowering first lets capital letters match too. Characters outside CYRILLIC, such as
        // digits or Latin letters, pass through unchanged.
        for (char c : value.toLowerCase().toCharArray()) {
            int index = CYRILLIC.indexOf(c);
            result.append(index < 0 ? String.valueOf(c) : LATIN[index]);
        }
        return result.toString();
    }
}
