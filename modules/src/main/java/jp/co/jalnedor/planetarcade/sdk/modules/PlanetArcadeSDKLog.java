/*
 * Sends the SDK's messages to Android logcat under one shared tag, behind one process-wide switch;
 * nothing is written until setDebugMode(true) is called.
 */
package jp.co.jalnedor.planetarcade.sdk.modules;

import android.util.Log;

class PlanetArcadeSDKLog {
    private static final String TAG = "PlanetArcadeSDK";

    /**
     * Starts false, so messages logged before setDebugMode is called are dropped, not buffered.
     */
    private static boolean sIsDebugMode = false;

    public static void setDebugMode(boolean isDebugMode) {
        sIsDebugMode = isDebugMode;
    }

    public static void d(String msg) {
        if (sIsDebugMode) {
            Log.d(TAG, msg);
        }
    }

    public static void e(String msg) {
        if (sIsDebugMode) {
            Log.e(TAG, msg);
        }
    }

    public static void i(String msg) {
        if (sIsDebugMode) {
            Log.i(TAG, msg);
        }
    }

    public static void v(String msg) {
        if (sIsDebugMode) {
            Log.v(TAG, msg);
        }
    }
}
