package jp.co.jalnedor.planetarcade.sdk.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import jp.co.jalnedor.planetarcade.CookieUtils;

/**
 * Keeps the cookie that validation hands back, and finds the one an older version left.
 */
class KeyHashUtils {
    private static final String PREFERENCES_NAME = "planetarcade_sdk";
    private static final String KEY_COOKIE = "cookie";

    /**
     * Loads the cookie that saveCookie stored into AppSettings.COOKIE.
     * @return false when none is stored
     */
    static boolean getCookieFromCache(Context context) {
        String cookie = getPreferences(context).getString(KEY_COOKIE, null);
        // An empty stored string counts as none, so the caller falls back to the older location.
        if (TextUtils.isEmpty(cookie)) {
            return false;
        }
        AppSettings.COOKIE = cookie;
        return true;
    }

    /** Loads the cookie from the file that the base app leaves for the older SDK. */
    static void getCookieFromCacheOldVersion() {
        AppSettings.COOKIE = CookieUtils.getCookieFromCache();
    }

    static void saveCookie(Context context, String cookie) {
        // apply writes to disk in the background, but the next getCookieFromCache already sees the
        // new value in memory.
        getPreferences(context).edit().putString(KEY_COOKIE, cookie).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
