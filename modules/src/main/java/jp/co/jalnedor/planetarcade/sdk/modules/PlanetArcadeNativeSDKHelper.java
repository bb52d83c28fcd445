/*
 * Talks to the network directly to validate the app and send scores. The constructor reads
 * deep-link query parameters from the launching intent into the shared QueryDeepLink singleton.
 * validateRemote then checks permissions, loads a cached cookie and starts an asynchronous
 * advertising-ID lookup. It gathers the device identifier and the manifest app id and key, and
 * posts them with the signing-key hash for validation. A successful validation stores the
 * game-play token in AppSettings and sets the instance flag that score submission checks before
 * sending scores with that token, and server status codes on failed submissions are mapped to
 * RemoteResult values for the caller's callback.
 */
package jp.co.jalnedor.planetarcade.sdk.modules;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EmptyStackException;

import jp.co.jalnedor.planetarcade.sdk.OnScoreCallback;
import jp.co.jalnedor.planetarcade.sdk.OnValidateCallback;
import jp.co.jalnedor.planetarcade.sdk.model.SubmitScore;
import jp.co.jalnedor.planetarcade.sdk.model.Validate;

class PlanetArcadeNativeSDKHelper implements ISDKHelper {

    /**
     * Static, so the debug flag is shared by every instance of this helper; setDebugMode also
     * forwards it to the SDK logger.
     */
    private static boolean mDebugMode = false;

    private Activity mActivity;

    /**
     * Written only inside the validation network callbacks; it is false until a validation
     * succeeds and goes back to false on any later validation failure, which makes
     * submitScoreBasic reject scores with TOKEN_INVALID.
     */
    private boolean isValidateSuccess;

    public PlanetArcadeNativeSDKHelper(Activity activity) {
        mActivity = activity;

        // Runs at construction so the web id from the launching intent is already in QueryDeepLink
        // when validateRemote checks it; without a VIEW intent carrying data the web id is left as
        // it was, and if it is empty validation fails with VALIDATE_FAI.
        parseDeepLink();
    }

    @Override
    public void validateRemote(final OnValidateCallback onValidateCallback) {

        // All three permissions must be granted; otherwise the callback gets MISSING_PERMISSION
        // and no network call is made.
        if (!isGrantedPermission()) {
            onValidateCallback.onFailure(RemoteResult.MISSING_PERMISSION.getValue(), RemoteResult.MISSING_PERMISSION.getMessage());
            return;
        }

        /* キャッシュにCookieがない場合は旧バージョンの保存先から取得 */
        if (!KeyHashUtils.getCookieFromCache(mActivity)) {
            // The older storage location is consulted only when getCookieFromCache returns false.
            KeyHashUtils.getCookieFromCacheOldVersion();
        }

        /* 広告IDの取得*/
        getAdvertisingId();

        // The advertising-ID lookup started just above runs asynchronously, so AppSettings.AD_ID
        // may still be empty when it is passed to validate below; getImei falls back to ANDROID_ID
        // or an empty string when no device id is available.
        AppSettings.APP_IMEI = getImei(mActivity);
        AppSettings.APP_ID = getAppId(mActivity);
        AppSettings.APP_KEY = getAppKey(mActivity);

        QueryDeepLink queryDeepLink = QueryDeepLink.getInstance();

        // Any empty value among the deep-link web id, device id, app id and app key ends
        // validation with VALIDATE_FAI before the server is contacted; TextUtils.isEmpty treats
        // both null and "" as empty, covering either result of getMetaData.
        if (TextUtils.isEmpty(queryDeepLink.getWebId())
                || TextUtils.isEmpty(AppSettings.APP_IMEI)
                || TextUtils.isEmpty(AppSettings.APP_ID)
                || TextUtils.isEmpty(AppSettings.APP_KEY)) {
            onValidateCallback.onFailure(RemoteResult.VALIDATE_FAI.getValue(), RemoteResult.VALIDATE_FAI.getMessage());
            return;
        }

        // getHashKey returns null when the signature lookup fails, and that value is passed on as
        // is.
        NetworkUtil.validate(getHashKey(mActivity),
                AppSettings.APP_IMEI,
                AppSettings.APP_ID,
                AppSettings.APP_KEY,
                queryDeepLink.getWebId(),
                AppSettings.AD_ID,
                new NetworkUtil.NetworkCallback() {

                    @Override
                    public void onSuccess(String responseData) {
                        PlanetArcadeSDKLog.i("response: " + responseData);

                        Validate validate = new Validate(responseData);

                        // A missing meta block, or one not marked successful, counts as failure;
                        // when meta exists its message is reported instead of the generic
                        // VALIDATE_FAI text.
                        if (validate.getValidateMeta() == null || !validate.getValidateMeta().isSuccess()) {
                            isValidateSuccess = false;
                            String message = validate.getValidateMeta() != null
                                    ? validate.getValidateMeta().getMessage()
                                    : RemoteResult.VALIDATE_FAI.getMessage();
                            onValidateCallback.onFailure(RemoteResult.VALIDATE_FAI.getValue(), message);

                            return ;
                        }

                        /* 保持しているCookieとレスポンスのCookieが異なる場合はエラーとする */
                        if (!TextUtils.isEmpty(AppSettings.COOKIE)
                                && !AppSettings.COOKIE.equals(validate.getValidateData().getCookies())) {
                            // If a cookie is already held and differs from the one returned,
                            // validation fails even though the server reported success; with no
                            // held cookie, any returned cookie is accepted and saved.
                            isValidateSuccess = false;
                            onValidateCallback.onFailure(RemoteResult.VALIDATE_FAI.getValue(), RemoteResult.VALIDATE_FAI.getMessage());
                        } else {
                            isValidateSuccess = true;

                            // This token is what submitScoreBasic sends with every score.
                            AppSettings.GAME_PLAY_TOKEN = validate.getValidateData().getGamePlayToken();

                            /* バリデート更新用Cookieを保持 */
                            KeyHashUtils.saveCookie(mActivity, validate.getValidateData().getCookies());

                            onValidateCallback.onSuccess();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // Transport errors also clear the flag, so a previously validated helper
                        // stops accepting scores until a validation succeeds again.
                        isValidateSuccess = false;
                        onValidateCallback.onFailure(RemoteResult.CONNECT_ERROR.getValue(), RemoteResult.CONNECT_ERROR.getMessage());
                    }
                });
    }

    /**
     * permissionの許可状態をチェック
     * @return
     */
    private boolean isGrantedPermission() {
        // Each permission is checked against the activity and compared with PERMISSION_GRANTED.
        int phoneStatePermission = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_PHONE_STATE);
        int readStoragePermission = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeStoragePermission = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (phoneStatePermission == PackageManager.PERMISSION_GRANTED
                && readStoragePermission == PackageManager.PERMISSION_GRANTED
                && writeStoragePermission == PackageManager.PERMISSION_GRANTED) {
           return true;
        }

        return false;
    }

    @Override
    public void submitScore(String clientId, int mainScore, int subScore, final OnScoreCallback callback) {
        // Plain submissions use entry level 0.
        submitScoreBasic(clientId, mainScore, subScore, 0, callback);
    }

    @Override
    public void submitScoreWithLevel(String clientId, int mainScore, int subScore, int entryLevel, final OnScoreCallback callback) {
        submitScoreBasic(clientId, mainScore, subScore, entryLevel, callback);
    }

    /**
     * スコア送信の共通処理
     * @param clientId
     * @param mainScore
     * @param subScore
     * @param entryLevel
     * @param callback
     */
    private void submitScoreBasic(String clientId, int mainScore, int subScore, int entryLevel, final OnScoreCallback callback) {
        // Scores are sent only after validateRemote has succeeded on this instance.
        if (!isValidated()) {
            callback.onFailure(RemoteResult.TOKEN_INVALID.getValue(), RemoteResult.TOKEN_INVALID.getMessage());
            return;
        }

        NetworkUtil.submitScore(AppSettings.GAME_PLAY_TOKEN,
                clientId,
                mainScore,
                subScore,
                entryLevel,
                "",
                new NetworkUtil.NetworkCallback() {

            @Override
            public void onSuccess(String responseData) {
                PlanetArcadeSDKLog.i("response: " + responseData);

                SubmitScore submitScore = new SubmitScore(responseData);

                // Without meta the status code defaults to 0, which getErrorFromResponseData maps
                // to CONNECT_ERROR; for example, meta with status 705 and isSuccess false reports
                // MAIN_SCORE_EMPTY with the server's message.
                if (submitScore.getValidateMeta() == null || !submitScore.getValidateMeta().isSuccess()) {
                    RemoteResult error = getErrorFromResponseData(submitScore.getValidateMeta() != null
                            ? submitScore.getValidateMeta().getStatusCode() : 0);
                    String message = submitScore.getValidateMeta() != null
                            ? submitScore.getValidateMeta().getMessage()
                            : error.getMessage();
                    callback.onFailure(error.getValue(), message);

                    return ;
                }

                // By this point meta is non-null and successful, as checked above.
                if (submitScore.getValidateMeta().isSuccess()) {
                    callback.onSuccess();
                } else {
                    RemoteResult error = getErrorFromResponseData(submitScore.getValidateMeta().getStatusCode());

                    callback.onFailure(error.getValue(), submitScore.getValidateMeta().getMessage());
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // Every transport failure is reported as CONNECT_ERROR, whatever the throwable.
                callback.onFailure(RemoteResult.CONNECT_ERROR.getValue(), RemoteResult.CONNECT_ERROR.getMessage());
            }
        });
    }


    @Override
    public void parseDeepLink() {
        // Only an ACTION_VIEW intent with a data URI is read; a query parameter missing from the
        // URI is stored as null, replacing any earlier value.
        Intent intent = mActivity.getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            QueryDeepLink queryDeepLink = QueryDeepLink.getInstance();

            String webId = data.getQueryParameter("wid");
            queryDeepLink.setWebId(webId);

            String packageName = data.getQueryParameter("package_name");
            queryDeepLink.setPackageName(packageName);

            String userId = data.getQueryParameter("uid");
            queryDeepLink.setUserId(userId);
        }
    }

    @Override
    public String getHashKey(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            // Hashes the first signing certificate of this app's own package with SHA-1 and
            // Base64-encodes the digest; the trim removes the trailing newline that Base64.DEFAULT
            // adds.
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            PackageInfo pInfo = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);

            md.update(pInfo.signatures[0].toByteArray());

            // Generate hash
            byte[] digest = md.digest();
            return Base64.encodeToString(digest, Base64.DEFAULT).trim();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (EmptyStackException e) {
            e.printStackTrace();
        }
        // Any of the caught failures yields null instead of a hash.
        return null;
    }

    @Override
    public boolean isValidated() {
        return isValidateSuccess;
    }

    @Override
    public void setDebugMode(boolean debugMode) {
        // Static field, so this changes the mode for every instance as well as the shared logger.
        mDebugMode = debugMode;
        PlanetArcadeSDKLog.setDebugMode(mDebugMode);
    }

    @Override
    public boolean isDebugMode() {
        return mDebugMode;
    }

    @Override
    public void destroy() {

    }

    public String getAppKey(Context context) {
        return getMetaData(context, "app_key");
    }

    public String getAppId(Context context) {
        return getMetaData(context, "app_id");
    }

    /**
     * Reads a string from the application's manifest meta-data; returns null when the key is
     * absent or not a string, and the initial empty string when the lookup throws, including when
     * the app has no meta-data bundle.
     */
    private String getMetaData(Context context, String data) {
        String value = "";

        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            value = bundle.getString(data);
        } catch (PackageManager.NameNotFoundException e) {
            PlanetArcadeSDKLog.e("Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            PlanetArcadeSDKLog.e("Failed to load meta-data, NullPointer: " + e.getMessage());
        } catch (Exception e) {
            PlanetArcadeSDKLog.e(e.getMessage());
        }

        return value;
    }

    /**
     * Returns the telephony device id, falls back to Settings.Secure.ANDROID_ID when that is null
     * or a SecurityException is thrown, and then to an empty string; any other exception returns
     * whatever value had been assigned by then.
     */
    private String getImei(Context context) {
        String imei = "";

        try {
            TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                imei = telMgr.getDeviceId();
            } catch (SecurityException e) {
                imei = null;
                PlanetArcadeSDKLog.e(e.getMessage());
            }

            if (imei == null) {
                imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }

            if (imei == null) {
                imei = "";
            }
        } catch (Exception e) {
            PlanetArcadeSDKLog.e(e.getMessage());
        }

        return imei;
    }

    /**
     * 広告ID取得
     */
    private void getAdvertisingId() {
        // Starts a lookup only when no id is stored yet; the result reaches AppSettings.AD_ID
        // later on the main thread, so callers cannot rely on it being set when this returns.
        if (TextUtils.isEmpty(AppSettings.AD_ID)) {
            new GetAdvertisingId().execute();
        }
    }

    /**
     * スコア送信API 結果データのステータスコードからエラーを取得
     * @param statusCode
     * @return
     */
    private RemoteResult getErrorFromResponseData(int statusCode) {
        // Maps score-submission status codes: 500 gives TOKEN_EXPIRED, 705 and 707 give
        // MAIN_SCORE_EMPTY, and every other code, including the 0 used when meta is missing, gives
        // CONNECT_ERROR.
        RemoteResult error = null;

        switch (statusCode) {
            case 500:
                error = RemoteResult.TOKEN_EXPIRED;
                break;
            case 705:
            case 707:
                error = RemoteResult.MAIN_SCORE_EMPTY;
                break;
            default:
                error = RemoteResult.CONNECT_ERROR;
                break;
        }

        return error;
    }

    /**
     * Fetches the advertising id off the main thread and writes it to AppSettings.AD_ID in
     * onPostExecute; any exception returns null, so AD_ID becomes null and the next validateRemote
     * starts another lookup.
     */
    class GetAdvertisingId extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mActivity);
                return adInfo.getId();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String adId) {
            AppSettings.AD_ID = adId;
        }
    }
}
