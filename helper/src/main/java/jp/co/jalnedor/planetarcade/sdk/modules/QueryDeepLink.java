package jp.co.jalnedor.planetarcade.sdk.modules;

/**
 * The parameters of the deep link that opened the game, kept once for the whole process.
 */
class QueryDeepLink {
    private static QueryDeepLink sInstance;

    private String mWebId;
    private String mPackageName;
    private String mUserId;

    /**
     * Synchronized so that threads asking at the same moment share one instance. Its fields stay
     * null until parseDeepLink finds a VIEW intent.
     */
    public static synchronized QueryDeepLink getInstance() {
        if (sInstance == null) {
            sInstance = new QueryDeepLink();
        }
        return sInstance;
    }

    public String getWebId() {
        return mWebId;
    }

    public void setWebId(String webId) {
        mWebId = webId;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }
}
