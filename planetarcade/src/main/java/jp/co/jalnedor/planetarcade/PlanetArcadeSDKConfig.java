package jp.co.jalnedor.planetarcade;

/**
 * Plain settings of the SDK: where the base app leaves its cookie file, the score server's base
 * URL and the status code of its successful answers.
 */
public class PlanetArcadeSDKConfig {
    /** The cookie file's name, looked for in each of PATH_FOLDERS under external storage. */
    public static final String FILE_COOKIE_PATH = "cookie";
    public static final String[] PATH_FOLDERS = {"PlanetArcade"};

    /**
     * Static and mutable: a change applies to every later request in the process.
     */
    private static String sBaseUrl = "https://api.score-hub.example/api/v1/sdk";

    public static String getBaseUrl() {
        return sBaseUrl;
    }

    /** Points the SDK at another score server, such as a local one. */
    public static void setBaseUrl(String baseUrl) {
        // Stored as given, with no check for null or form.
        sBaseUrl = baseUrl;
    }

    public enum ServerResponseCode {
        SUCCESS(200);

        private final int code;

        ServerResponseCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
