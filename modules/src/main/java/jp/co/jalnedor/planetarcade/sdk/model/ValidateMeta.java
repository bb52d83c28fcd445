/*
 * Reads status_code and message from a server answer's meta object. A missing or non-numeric
 * status becomes 0, and a missing message becomes "". isSuccess compares the stored status with
 * SUCCESS's code.
 */
package jp.co.jalnedor.planetarcade.sdk.model;

import org.json.JSONObject;

import jp.co.jalnedor.planetarcade.PlanetArcadeSDKConfig;

/**
 * The "meta" of a score-server answer: its status code and message.
 */
public class ValidateMeta {
    private final int mStatusCode;
    private final String mMessage;

    ValidateMeta(JSONObject meta) {
        mStatusCode = meta.optInt("status_code");
        mMessage = meta.optString("message");
    }

    public boolean isSuccess() {
        return mStatusCode == PlanetArcadeSDKConfig.ServerResponseCode.SUCCESS.getCode();
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
