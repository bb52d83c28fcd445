package jp.co.jalnedor.planetarcade.sdk.modules;

/**
 * What the native helper gathers for validation and keeps for score submission.
 */
class AppSettings {
    /**
     * Shared by every helper in the process. Each value is null until something sets it.
     */
    static String APP_IMEI;
    static String APP_ID;
    static String APP_KEY;
    static String AD_ID;
    static String COOKIE;
    static String GAME_PLAY_TOKEN;
}
