/*
 * Lists the outcomes of remote SDK calls, each pairing a fixed numeric code with a readable
 * message.
 */
package jp.co.jalnedor.planetarcade.sdk.modules;

enum RemoteResult {
    SUCCESS_RESPONSE(0, "Response success"),
    APP_ID_KEY_NOT_EXIST(1, "APP ID or App key is empty"),
    KEY_HASH_INVALID(2, "Key hash is empty"),
    KEY_HASH_INCORRECT(3, "Key hash is incorrect"),
    PACKAGE_NAME_INVALID(4, "Package name is empty"),
    /**
     * The message begins with a space and names no subject, so it reads correctly only after text
     * such as a package name is put in front of it.
     */
    PACKAGE_NAME_NOT_INSTALL(5, " is not install"),
    CONNECT_ERROR(6, "Connect error"),
    VALIDATE_FAI(7, "There are authentication problems, please check again app_id, app_key, package name and keystore build in app"),
    TOKEN_INVALID(8, "Token is invalid"),
    TOKEN_EXPIRED(9, "Token is Expired"),
    CLIENT_ID_EMPTY(10, "Client id is empty"),
    MAIN_SCORE_EMPTY(11, "Main score is empty"),
    USER_NOT_FOUND(12, "User not found. Please create user via PlanetArcade app"),
    USER_FAKE(13, "You are fake user"),
    MISSING_PERMISSION(14, "Permission is missing");

    /**
     * Codes run 0 to 14 in declaration order, but getValue returns this field rather than
     * ordinal(), so reordering the constants leaves their codes unchanged.
     */
    private final int mValue;
    private final String mMessage;

    RemoteResult(int newValue, String newMessage) {
        mValue = newValue;
        mMessage = newMessage;
    }

    public int getValue() {
        return mValue;
    }

    public String getMessage() {
        return mMessage;
    }
}
