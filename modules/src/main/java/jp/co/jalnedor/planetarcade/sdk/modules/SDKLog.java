/*
 * Public pass-through to the package-private logger, so outside code shares its tag and debug
 * switch but cannot toggle it.
 */
package jp.co.jalnedor.planetarcade.sdk.modules;

public class SDKLog {
    public static void d(String msg) {
        PlanetArcadeSDKLog.d(msg);
    }

    public static void e(String msg) {
        PlanetArcadeSDKLog.e(msg);
    }

    public static void i(String msg) {
        PlanetArcadeSDKLog.i(msg);
    }

    public static void v(String msg) {
        PlanetArcadeSDKLog.v(msg);
    }
}
