package by.eltafen.android.common.util;

public class HashUtils {

    /**
     * A stable 64-bit id for the text (FNV-1a).
     */
    public static long generateId(String value) {
        long hash = 0xcbf29ce484222325L;
        for (int i = 0; i < value.length(); i++) {
            hash ^= value.charAt(i);
            // Works on UTF-16 chars, not bytes, and overflow wraps modulo 2^64. Empty text gives
            // the starting value.
            hash *= 0x100000001b3L;
        }
        return hash;
    }
}
