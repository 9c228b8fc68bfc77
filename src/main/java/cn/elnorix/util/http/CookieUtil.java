/*
 * Finds a request cookie by name, reads the language cookie, and expires a cookie by name on a
 * response.
 */
package cn.elnorix.util.http;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Cookie 工具
 */
public class CookieUtil {

    public static Cookie getCookie(String name, HttpServletRequest request) {
        // getCookies returns null when the request carries no cookies, hence the check; the first
        // cookie with the name wins.
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (name.equals(cookie.getName())) {
                    return cookie;
                }
            }
        }
        return null;
    }

    /** 用户所选语言(cookie USERLANGUAGE) */
    public static String getMultiLanguage(HttpServletRequest request) {
        Cookie cookie = getCookie("USERLANGUAGE", request);
        return cookie == null ? null : cookie.getValue();
    }

    public static void clearCookie(String name, HttpServletResponse response) {
        Cookie cookie = new Cookie(name, null);
        // A browser drops a stored cookie only when name, path and domain match, so this clears
        // cookies set with path / and no domain.
        cookie.setPath("/");
        cookie.setMaxAge(0);
        response.addCookie(cookie);
    }
}
