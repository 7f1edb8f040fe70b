/*
 * Mutable holder for an Apache Cookie, so that a stored entry can be updated in place when a
 * cookie with the same name arrives.
 */
package by.eltafen.android.common.http.cookie;

import org.apache.http.cookie.Cookie;

public class PersistedCookie {

	private Cookie cookie;

    public PersistedCookie(Cookie pCookie) {
        cookie = pCookie;
    }

    public final Cookie getCookie() {
        return cookie;
    }

    public final void setCookie(Cookie pCookie) {
        cookie = pCookie;
    }

}
