/*
 * Adapts the Apache HttpClient CookieStore interface to the CookieManager singleton, which keeps
 * cookies as PersistedCookie wrappers. Each method fetches the manager on every call and delegates
 * to it, so this store holds no state of its own.
 */
package by.eltafen.android.common.http.cookie;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

public class DefaultCookieStore implements CookieStore {

	@Override
	public final void addCookie(Cookie cookie) {
        CookieManager pm = CookieManager.getInstance();
        // The lookup key is the cookie name alone, so an incoming cookie replaces the stored entry
        // with that name in place, whatever its domain or path.
        PersistedCookie pCookie = pm.getCookie(cookie.getName());
		if (pCookie == null) {
			pm.addCookie(new PersistedCookie(cookie));
		} else {
			pCookie.setCookie(cookie);
			pm.updateCookie(pCookie);
		}
	}

	@Override
	public final boolean clearExpired(Date date) {
        CookieManager pm = CookieManager.getInstance();
        // Returns true only when the manager deleted at least one cookie that had expired by the
        // given date.
        int deletes = pm.deleteExpiredCookie(date);
        return deletes > 0;
	}

	@Override
	public final List<Cookie> getCookies() {
        CookieManager pm = CookieManager.getInstance();
        List<PersistedCookie> list = pm.getCookies();
        List<Cookie> cookies = new ArrayList<Cookie>();
        // A null list from the manager gives an empty list, so callers never receive null.
        if (list != null) {
        	for (PersistedCookie persistedCookie : list) {
				cookies.add(persistedCookie.getCookie());
			}
        	return cookies;
        }
		return cookies;
	}

	@Override
	public final void clear() {
        CookieManager pm = CookieManager.getInstance();
		pm.deleteCookies();
	}

}
