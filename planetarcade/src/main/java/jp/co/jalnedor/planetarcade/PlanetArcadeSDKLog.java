/*
 * Thin wrapper over android.util.Log that writes only while PlanetArcadeSDK debug mode is on. The
 * one-argument forms use a fixed tag.
 */
package jp.co.jalnedor.planetarcade;

import android.util.Log;

public class PlanetArcadeSDKLog
{
    private static final String TAG = "PlanetArcadeSDK";

    public static void d(String msg)
    {
        d(PlanetArcadeSDKLog.TAG, msg);
    }

    public static void e(String msg)
    {
        e(PlanetArcadeSDKLog.TAG, msg);
    }

    public static void i(String msg)
    {
        i(PlanetArcadeSDKLog.TAG, msg);
    }

    /**
     * The debug flag is read on every call, so setDebugMode takes effect on the next log line.
     */
    public static void d(String tag, String msg)
    {
        if (PlanetArcadeSDK.isDebugMode())
        {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg)
    {
        if (PlanetArcadeSDK.isDebugMode())
        {
            Log.e(tag, msg);
        }
    }

    public static void i(String tag, String msg)
    {
        if (PlanetArcadeSDK.isDebugMode())
        {
            Log.i(tag, msg);
        }
    }


}
