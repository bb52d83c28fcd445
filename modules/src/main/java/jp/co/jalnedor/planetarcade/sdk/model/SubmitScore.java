package jp.co.jalnedor.planetarcade.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The score server's answer to submit_score; its meta is null when the answer is not JSON.
 */
public class SubmitScore {
    private ValidateMeta mValidateMeta;

    public SubmitScore(String responseData) {
        try {
            // getJSONObject also throws when "meta" is missing or is not an object, so that answer
            // leaves the meta null too.
            mValidateMeta = new ValidateMeta(new JSONObject(responseData).getJSONObject("meta"));
        } catch (JSONException e) {
            mValidateMeta = null;
        }
    }

    public ValidateMeta getValidateMeta() {
        return mValidateMeta;
    }
}
