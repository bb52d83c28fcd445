/*
 * Validates and sends scores through a bound service in a separately installed base app instead of
 * calling the network. validateRemote binds the service on first use, and onServiceConnected
 * stores the interface and calls validateRemote again. That second call sends the manifest app id
 * and key, the signing-key hash and the package name, and keeps the returned salt. Scores go
 * through the service with the same credentials plus the salt; when no service is bound, the score
 * is parked in tmpScoreObject and a reconnect starts, after which the validation result either
 * replays the parked score or fails its callback. The isStarted and isReconnect flags coordinate
 * these steps, and destroy disconnects and unbinds.
 */
package jp.co.jalnedor.planetarcade.sdk.modules;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EmptyStackException;

import jp.co.jalnedor.planetarcade.data.remote.IRemoteScoreCallback;
import jp.co.jalnedor.planetarcade.data.remote.IRemoteService;
import jp.co.jalnedor.planetarcade.data.remote.IRemoteValidateCallBack;
import jp.co.jalnedor.planetarcade.sdk.OnScoreCallback;
import jp.co.jalnedor.planetarcade.sdk.OnValidateCallback;
import jp.co.jalnedor.planetarcade.sdk.model.ScoreObject;

class PlanetArcadeRemoteSDKHelper implements ISDKHelper {

    private static final String TAG = "PARemoteSDKHelper";

    /**
     * Base package name of the host app; getPackageNameOriginal tries it with each suffix before
     * falling back to the bare name.
     */
    private static final String ORIGINAL_PACKAGENAME = "net.planetarcade";
    private static final String SERVICE_CLASS = "jp.co.jalnedor.planetarcade.data.remote.PlanetArcadeService";

    // Validate error result code
    public static final int FAILURE_APP_ID_KEY_NOT_EXIST = 1;
    public static final int FAILURE_KEY_HASH_INVALID = 2;
    public static final int FAILURE_KEY_HASH_INCORRECT = 3;
    public static final int FAILURE_PACKAGE_NAME_INVALID = 4;
    public static final int FAILURE_PACKAGE_NAME_NOT_INSTALL = 5;
    /**
     * Used by this class for a failed bind or a RemoteException; other codes arriving through
     * service callbacks are passed to callers as received.
     */
    public static final int FAILURE_CONNECT_ERROR = 6;
    public static final int FAILURE_VALIDATE_FAI = 7;
    public static final int FAILURE_TOKEN_INVALID = 8;
    public static final int FAILURE_TOKEN_EXPIRED = 9;
    public static final int FAILURE_CLIENT_ID_EMPTY = 10;
    public static final int FAILURE_MAIN_SCORE_EMPTY = 11;
    public static final int FAILURE_USER_NOT_FOUND = 12;
    public static final int FAILURE_BASE_APP_NOT_FOUND = 13;
    public static final int FAILURE_MISSING_PERMISSION = 14;

    private Context mContext;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; validateRemote and
     * submitScoreBasic both branch on it.
     */
    private IRemoteService mRemoteService;

    /**
     * Salt returned by a successful remote validation; isValidated requires it to be non-empty,
     * and it is sent with every score and with disconnect.
     */
    private String mSalt;
    private String mAppId;
    private String mAppKey;

    /**
     * True from the start of a bind attempt until that attempt fails or destroy unbinds;
     * connectService will not start another bind while it is set.
     */
    private boolean isStarted;
    /**
     * Set by reConnectService so the next validation result goes to the parked score instead of
     * the validate callback; cleared once the parked score has been handled.
     */
    private boolean isReconnect;

    /**
     * Last callback given to validateRemote; connectService reports bind failures to it, and the
     * service callbacks read it when they fire.
     */
    private OnValidateCallback onValidateCallback;
    /**
     * Score saved by submitScoreBasic when no service is bound, replayed or failed once the
     * reconnect validation finishes.
     */
    private ScoreObject tmpScoreObject;

    private static boolean mDebugMode = false;

    public PlanetArcadeRemoteSDKHelper(Context context) {
        mContext = context;

        // Meta-data is read once here; a missing key leaves null or an empty string, which is
        // still sent to the service.
        mAppId = getMetaData(context, "app_id");
        mAppKey = getMetaData(context, "app_key");
    }

    @Override
    public boolean isValidated() {
        // Needs both a bound service and a non-empty salt; a disconnect clears the service but
        // keeps the salt.
        if (mRemoteService != null && !TextUtils.isEmpty(mSalt)) {
            return true;
        }
        return false;
    }

    @Override
    public void parseDeepLink() {
        // Remote SDK no deep link support
    }

    /**
     * Connect android service.
     */
    private void connectService() {

        // Prevents a second bindService call while one is pending or bound.
        if (isStarted) {
            PlanetArcadeSDKLog.d("RemoteService not yet started");
            return ;
        }

        isStarted = true;

        // The base app must have a launch intent under one of the candidate package names;
        // otherwise the flag is reset so a later call can retry, and the validate callback gets
        // FAILURE_BASE_APP_NOT_FOUND.
        boolean isInstallBaseApp = packageNameExits(mContext, getPackageNameOriginal(mContext));
        if (!isInstallBaseApp) {

            isStarted = false;

            if (onValidateCallback != null) {
                onValidateCallback.onFailure(FAILURE_BASE_APP_NOT_FOUND, "PlantArcade not install.");
            }

            return ;
        }


        // Explicit intent naming the service class in the detected base package; BIND_AUTO_CREATE
        // creates the service if it is not running, and a false return from bindService resets the
        // flag and reports FAILURE_CONNECT_ERROR.
        Intent intentService = new Intent(IRemoteService.class.getName());
        intentService.setClassName(getPackageNameOriginal(mContext), SERVICE_CLASS);
        if (!mContext.bindService(intentService, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            isStarted = false;

            if (onValidateCallback != null) {
                onValidateCallback.onFailure(FAILURE_CONNECT_ERROR, "RemoteService not connect.");
            }

            return ;
        }

        // After a successful bind request, the result arrives later in
        // mServiceConnection.onServiceConnected.
        PlanetArcadeSDKLog.d("RemoteService start connecting....");
    }

    /**
     * 再接続
     */
    private void reConnectService() {
        // Clearing isStarted lets connectService bind again even while an earlier bind is still
        // marked as started.
        isStarted = false;
        isReconnect = true;

        PlanetArcadeSDKLog.d("RemoteService reconnect....");
        connectService();
    }

    @Override
    public void validateRemote(OnValidateCallback pOnValidateCallback) {
        // Replaces any previous callback; onServiceConnected passes null while reconnecting, which
        // clears the stored callback.
        onValidateCallback = pOnValidateCallback;

        // With no service this only starts binding; validation itself runs when onServiceConnected
        // calls back into this method.
        if (mRemoteService == null) {
            PlanetArcadeSDKLog.d("RemoteService not connect.");
            connectService();
        } else {
            try {
                PlanetArcadeSDKLog.d("RemoteService validating...");
                mRemoteService.validate(mAppId,
                        mAppKey,
                        getHashKey(mContext),
                        mContext.getPackageName(),
                        new IRemoteValidateCallBack.Stub() {
                            @Override
                            public void onSuccess(String salt)
                                    throws RemoteException {
                                PlanetArcadeSDKLog.d("IRemoteValidateCallBack onSuccess");
                                // Storing the salt is what makes isValidated return true.
                                mSalt = salt;
                                // During a reconnect the result belongs to the parked score, not
                                // to the validate callback.
                                if (onValidateCallback != null && !isReconnect) {
                                    onValidateCallback.onSuccess();
                                }

                                // Replays the parked score once the reconnect validates; the flag
                                // is cleared first so the replay takes the normal submission path.
                                if (isReconnect && tmpScoreObject != null) {
                                    isReconnect = false;
                                    submitScoreBasic(tmpScoreObject.getClientId()
                                            , tmpScoreObject.getMainScore()
                                            , tmpScoreObject.getSubScore()
                                            , tmpScoreObject.getEntryLevel()
                                            , tmpScoreObject.getScoreCallback());
                                }
                            }

                            @Override
                            public void onFailure(int errorCode, String errorMessage)
                                    throws RemoteException {
                                PlanetArcadeSDKLog.d("IRemoteValidateCallBack onFailure errorCode -> " + errorCode + " errorMessage " + errorMessage);
                                if (onValidateCallback != null && !isReconnect) {
                                    onValidateCallback.onFailure(errorCode, errorMessage);
                                }

                                // On failure the parked score's own callback receives the
                                // validation error code and message.
                                if (isReconnect && tmpScoreObject != null) {
                                    isReconnect = false;
                                    if (tmpScoreObject.getScoreCallback() != null) {
                                        tmpScoreObject.getScoreCallback().onFailure(errorCode, errorMessage);
                                    }
                                }
                            }
                        });
            } catch (RemoteException e) {
                PlanetArcadeSDKLog.e(e.getMessage());
                // A failed remote call is reported as FAILURE_CONNECT_ERROR with the exception
                // message.
                if (onValidateCallback != null) {
                    onValidateCallback.onFailure(FAILURE_CONNECT_ERROR, e.getMessage());
                }
            }
        }
    }

    @Override
    public void submitScore(String clientId, int mainScore, int subScore, OnScoreCallback callback) {
        // Plain submissions use entry level 0.
        submitScoreBasic(clientId, mainScore, subScore, 0, callback);
    }

    @Override
    public void submitScoreWithLevel(String clientId, int mainScore, int subScore, int entryLevel, OnScoreCallback callback) {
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

        // With a bound service the score is sent together with the credentials and the current
        // salt, and the service's result is passed straight to the callback.
        if (mRemoteService != null) {
            PlanetArcadeSDKLog.d("submitScoreBasic clientId " + clientId);
            try {
                mRemoteService.submitScore(mAppId,
                        mAppKey,
                        getHashKey(mContext),
                        mContext.getPackageName(),
                        mSalt,
                        clientId,
                        mainScore,
                        subScore,
                        entryLevel, new IRemoteScoreCallback.Stub() {

                    @Override
                    public void onSuccess() throws RemoteException {
                        PlanetArcadeSDKLog.d("IRemoteScoreCallback onSuccess");
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage)
                            throws RemoteException {
                        PlanetArcadeSDKLog.d("IRemoteScoreCallback onFailure errorCode -> " + errorCode + " errorMessage " + errorMessage);
                        if (callback != null) {
                            callback.onFailure(errorCode, errorMessage);
                        }
                    }
                });
            } catch (RemoteException e) {
                e.printStackTrace();
                PlanetArcadeSDKLog.e(e.getMessage());
                if (callback != null) {
                    callback.onFailure(FAILURE_CONNECT_ERROR, e.getMessage());
                }
            }
        } else {
            // Without a service the score is parked, replacing any earlier parked score, and a new
            // bind starts; the callback then fires from the validation that follows the reconnect.
            tmpScoreObject = new ScoreObject(clientId, mainScore, subScore, entryLevel, callback);
            reConnectService();
        }
    }

    /**
     * SDKServiceのServiceConnection
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping the interface makes the next submission take the reconnect path; isStarted
            // stays true.
            mRemoteService = null;
            PlanetArcadeSDKLog.d("RemoteService Binding - Service disconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Converts the binder to the service interface and runs validation; during a reconnect
            // null is passed, so only the parked score hears the outcome.
            mRemoteService = IRemoteService.Stub.asInterface(service);
            PlanetArcadeSDKLog.d("RemoteService Binding is done - Service connected");
            validateRemote(isReconnect ? null : onValidateCallback);
        }
    };

    @Override
    public String getHashKey(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            // SHA-1 of the first signing certificate of this app's own package, Base64-encoded and
            // trimmed of the newline Base64.DEFAULT appends; null on any caught failure.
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
        return null;
    }

    @Override
    public void setDebugMode(boolean debugMode) {
        // Stored in a static field shared by every instance of this class; it is not forwarded to
        // the logger here.
        mDebugMode = debugMode;
    }

    @Override
    public boolean isDebugMode() {
        return mDebugMode;
    }

    /**
     * Read the meta-data from manifest specified by a data field
     *
     * @param data The data field from which to obtain the value
     * @return the obtained value
     */
    private String getMetaData(Context context, String data) {
        String value = "";

        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // Bundle.getString returns null for an absent key; a missing meta-data bundle throws a
            // NullPointerException, caught below, which leaves the empty string.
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
     * 本体App（Remote利用）のパッケージ名取得.
     *
     * @param context
     * @return
     */
    private String getPackageNameOriginal(Context context) {

        // Suffixes are tried in this order and the first installed package wins; for example, if
        // both base+".prod" and base+".sandbox" are installed, ".prod" is used. With none
        // installed, the bare base name is returned even if it is not installed either.
        String[] listDebug = new String[]{".dev", ".dev.sandbox", ".prod", ".prod.sandbox",".stag",".stag.sandbox", ".sandbox"};

        String packageName;

        for (String subId : listDebug) {
            packageName = ORIGINAL_PACKAGENAME + subId;
            if (packageNameExits(context, packageName)) {
                return packageName;
            }

        }

        return ORIGINAL_PACKAGENAME;
    }

    /**
     * check packageName if exist.
     *
     * @param context
     * @param packageName
     * @return
     */
    private static boolean packageNameExits(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        // A package counts as present only if it has a launch intent, so an installed package
        // without a launcher activity returns false.
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);

        if (launchIntent == null) {
            return false;
        }
        return true;
    }

    @Override
    public void destroy() {
        Log.d(TAG, "RemoteService destroy");

        // Ends the session on the service with the current salt before unbinding; a
        // RemoteException is only printed.
        if (mRemoteService != null) {
            try {
                mRemoteService.disconnect(mSalt);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // Unbinds only when a bind was started, then clears the flag so a later validateRemote can
        // bind again.
        if (isStarted) {
            mContext.unbindService(mServiceConnection);
            isStarted = false;
        }
    }

}
