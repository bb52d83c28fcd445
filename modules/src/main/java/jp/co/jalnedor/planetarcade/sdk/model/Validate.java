package jp.co.jalnedor.planetarcade.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The score server's answer to validate: its meta, and beside it the player's cookie and the game
 * play token. Both parts are null when the answer is not JSON.
 */
public class Validate {
    private ValidateMeta mValidateMeta;
    private ValidateData mValidateData;

    public Validate(String responseData) {
        try {
            JSONObject json = new JSONObject(responseData);
            // A missing "meta" throws as well and leaves both parts null. Cookies and token are
            // optional, and optString gives an empty string when either is absent.
            mValidateMeta = new ValidateMeta(json.getJSONObject("meta"));
            mValidateData = new ValidateData(json.optString("cookies"), json.optString("game_play_token"));
        } catch (JSONException e) {
            mValidateMeta = null;
            mValidateData = null;
        }
    }

    public ValidateMeta getValidateMeta() {
        return mValidateMeta;
    }

    public ValidateData getValidateData() {
        return mValidateData;
    }

    /**
     * Built only after the meta has parsed, so a non-null meta always comes with non-null data.
     */
    public static class ValidateData {
        private final String mCookies;
        private final String mGamePlayToken;

        ValidateData(String cookies, String gamePlayToken) {
            mCookies = cookies;
            mGamePlayToken = gamePlayToken;
        }

        public String getCookies() {
            return mCookies;
        }

        public String getGamePlayToken() {
            return mGamePlayToken;
        }
    }
}
