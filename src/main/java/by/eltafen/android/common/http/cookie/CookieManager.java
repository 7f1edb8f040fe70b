package by.eltafen.android.common.http.cookie;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cookies of the HTTP client for this run of the app, by name.
 */
public class CookieManager {

    private static final CookieManager INSTANCE = new CookieManager();

    /**
     * Insertion order is kept. A cookie with a name already present replaces the old one but keeps
     * its place.
     */
    private final Map<String, PersistedCookie> cookies = new LinkedHashMap<String, PersistedCookie>();

    public static CookieManager getInstance() {
        return INSTANCE;
    }

    synchronized PersistedCookie getCookie(String name) {
        return cookies.get(name);
    }

    synchronized void addCookie(PersistedCookie cookie) {
        // Keyed by name only, so cookies with the same name from different domains or paths
        // replace each other.
        cookies.put(cookie.getCookie().getName(), cookie);
    }

    synchronized void updateCookie(PersistedCookie cookie) {
        addCookie(cookie);
    }

    /**
     * Deletes the cookies expired at the date and says how many there were.
     */
    synchronized int deleteExpiredCookie(Date date) {
        int deleted = 0;
        // Removal goes through the iterator, so the map can change while it is being walked.
        for (Iterator<PersistedCookie> iterator = cookies.values().iterator(); iterator.hasNext(); ) {
            if (iterator.next().getCookie().isExpired(date)) {
                iterator.remove();
                deleted++;
            }
        }
        return deleted;
    }

    synchronized List<PersistedCookie> getCookies() {
        // A copy, so callers can go through it while others change the cookies.
        return new ArrayList<PersistedCookie>(cookies.values());
    }

    synchronized void deleteCookies() {
        cookies.clear();
    }
}
