/*
 * Backend that talks to a separately installed base app over Binder. The first validateRemote
 * binds to the base app's service, and onServiceConnected then calls validateRemote again. That
 * second call sends the manifest's app id and app key, the certificate hash and the package name,
 * and keeps the salt that comes back. Score submissions send that salt as the token, and destroy
 * passes it to disconnect before unbinding. Failures on this side reach the listeners as the
 * FAILURE_ codes declared here, while error codes from the service are forwarded unchanged.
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

class PlanetArcadeRemoteSDKHelper implements ISDKHelper {

	private final static String TAG = "PlanetArcadeRemoteSDKHelper";
	private final static String ORIGINAL_PACKAGENAME = "net.planetarcade";
	private final static String SERVICE_CLASS = "jp.co.jalnedor.planetarcade.data.remote.PlanetArcadeService";

    //Error
    public static final int FAILURE_APP_ID_KEY_NOT_EXIST = 1;
    /**
     * Of these codes, this class itself reports only FAILURE_CONNECT_ERROR and
     * FAILURE_BASE_APP_NOT_FOUND.
     */
    public static final int FAILURE_KEY_HASH_INVALID = 2;
    public static final int FAILURE_KEY_HASH_INCORRECT = 3; //Key Hash is incorrect.
    public static final int FAILURE_PACKAGE_NAME_INVALID = 4;
    public static final int FAILURE_PACKAGE_NAME_NOT_INSTALL = 5;
    public final static int FAILURE_CONNECT_ERROR = 6;
    public static final int FAILURE_VALIDATE_FAI = 7;
    public static final int FAILURE_TOKEN_INVALID = 8;
    public static final int FAILURE_TOKEN_EXPIRED = 9;
    public static final int FAILURE_CLIENT_ID_EMPTY = 10;
    public static final int FAILURE_MAIN_SCORE_EMPTY = 11;
    public static final int FAILURE_USER_NOT_FOUND = 12;
    public static final int FAILURE_BASE_APP_NOT_FOUND = 13;

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; each remote call checks it
	 * for null first.
	 */
	private IRemoteService mRemoteService;
	private String mAppId;
	private String mAppKey;
	/**
	 * Salt from a successful validation, null until then; it is sent as the score token and to
	 * disconnect.
	 */
	private String mSalt;
	private Context mContext;
	/**
	 * Listener of the latest validateRemote call. It is kept in a field because the bind completes
	 * later, and onServiceConnected hands it to the validation it starts.
	 */
	private OnValidateCallback onValidateCallback;
	private boolean isStarted;

	private PlanetArcadeSDKLog mPlanetArcadeSDKLog;
	/**
	 * Read once, when the constructor builds mPlanetArcadeSDKLog. A later setDebugMode therefore
	 * changes isDebugMode at once but only affects logging in helpers constructed afterwards.
	 */
	private static boolean mDebugMode = false;
	
	public PlanetArcadeRemoteSDKHelper(Context context) {
        // Built before the meta-data reads below, because getMetaData logs its failures through
        // it.
        mPlanetArcadeSDKLog = new PlanetArcadeSDKLog(mDebugMode);
		this.mContext = context;
		this.mAppId = getMetaData(mContext, "app_id");
		this.mAppKey = getMetaData(mContext, "app_key");
	}


    @Override
    public boolean isValidated() {
        // Validated means bound and holding a non-empty salt; a service disconnect makes this
        // false even though the salt is kept.
        return mRemoteService!= null && !TextUtils.isEmpty(mSalt);
    }

    /**
     * isStarted stops a second bind while one is pending; it is reset when no base app is found,
     * when the bind is refused, or on destroy.
     */
    private void connectService(){

		if(isStarted)
		{
			mPlanetArcadeSDKLog.d("RemoteService not yet started");
		}
        else{
            isStarted = true;
			// A launchable variant of the base app must be installed. If none is, the listener
			// gets FAILURE_BASE_APP_NOT_FOUND and no bind is tried.
			boolean isInstallBaseApp = packageNameExits(mContext, getPackageNameOriginal(mContext));
            if(isInstallBaseApp){
                // The intent names the service class inside whichever base-app package
                // getPackageNameOriginal picks, with the interface name as its action.
                Intent intentService = new Intent(IRemoteService.class.getName());
                intentService.setClassName(getPackageNameOriginal(mContext), SERVICE_CLASS);
                // True means the bind is pending, and validation goes on in onServiceConnected
                // rather than here.
                if (mContext.bindService(intentService, mServiceConnection, Context.BIND_AUTO_CREATE)) {
                    mPlanetArcadeSDKLog.d("RemoteService start connecting....");
                } else {
                    isStarted = false;
                    if(onValidateCallback != null) onValidateCallback.onFailure(FAILURE_CONNECT_ERROR, "RemoteService not connect.");
                }
            }else
            {
                isStarted = false;
                if(onValidateCallback != null) onValidateCallback.onFailure(FAILURE_BASE_APP_NOT_FOUND, "PlantArcade not install.");
            }
		}
    }
	
    @Override
    public void validateRemote(OnValidateCallback validateCallback) {
	    this.onValidateCallback = validateCallback;
		// With no service yet, this only starts the bind; the same call runs again from
		// onServiceConnected once the binder arrives.
		if(mRemoteService == null)
		{
			mPlanetArcadeSDKLog.d("RemoteService not connect.");
			connectService();
		}
		else
		{
			try {
				mPlanetArcadeSDKLog.d("RemoteService validating...");
                // One-way call: it returns at once, and the stub below brings the result back,
                // with onSuccess storing the salt before notifying the listener.
                mRemoteService.validate(mAppId, mAppKey, getHashKey(mContext), mContext.getPackageName(),
						new IRemoteValidateCallBack.Stub() {
                            @Override
                            public void onSuccess(String salt) throws RemoteException {
								mPlanetArcadeSDKLog.d("IRemoteValidateCallBack onSuccess");
								mSalt  = salt;
								if(onValidateCallback != null) onValidateCallback.onSuccess();
							}

							@Override
							public void onFailure(int errorCode, String errorMessage) throws RemoteException {
								mPlanetArcadeSDKLog.d("IRemoteValidateCallBack onFailure errorCode -> "+ errorCode + " errorMessage " 
										+ errorMessage);
								if(onValidateCallback != null) onValidateCallback.onFailure(errorCode, errorMessage);
							}
						});
			} catch (RemoteException e) {
				// A RemoteException from sending is reported to the listener as
				// FAILURE_CONNECT_ERROR.
				mPlanetArcadeSDKLog.e(e.getMessage());
				if(onValidateCallback != null) onValidateCallback.onFailure(FAILURE_CONNECT_ERROR, e.getMessage());
			}
		}
    }

    @Override
    public void submitScore(String clientId, int mainScore, int subScore,
            OnScoreCallback listener) {
        // A plain submission sends level 0.
        submitScoreBasic(clientId, mainScore, subScore, 0, listener);
    }

    @Override
    public void submitScoreWithLevel(String clientId, int mainScore,
                                     int subScore, int levelpk, OnScoreCallback listener) {
        submitScoreBasic(clientId, mainScore, subScore, levelpk, listener);

    }

    /**
     * Fails at once with FAILURE_CONNECT_ERROR when the service is not bound, and does not try to
     * bind. Otherwise it sends a one-way submit whose result arrives through the stub. mSalt is
     * sent as it stands, so before a successful validation the token is null.
     */
    private void submitScoreBasic(String clientId, int mainScore, int subScore, int levelpk, final OnScoreCallback callback) {
        mPlanetArcadeSDKLog.d("submitScoreBasic clientId "+ clientId);
        // Not bound to the service yet
        if (mRemoteService == null) {
            mPlanetArcadeSDKLog.e("RemoteService not connect.");
            if(callback != null) callback.onFailure(FAILURE_CONNECT_ERROR, "RemoteService not connect.");
            return;
        }
        try {
            mRemoteService.submitScore(mAppId, mAppKey, getHashKey(mContext), mContext.getPackageName(), mSalt, clientId, mainScore,
                    subScore, levelpk, new IRemoteScoreCallback.Stub() {
                @Override
                public void onSuccess() throws RemoteException {
                    mPlanetArcadeSDKLog.d("IRemoteScoreCallback onSuccess");
                    if(callback != null) callback.onSuccess();  
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) throws RemoteException {
                    mPlanetArcadeSDKLog.d("IRemoteScoreCallback onFailure errorCode -> "+ errorCode + " errorMessage " +
                            errorMessage);
                    if(callback != null) callback.onFailure(errorCode, errorMessage);
                }

            });
        } catch (RemoteException e) {
            e.printStackTrace();
            mPlanetArcadeSDKLog.e(e.getMessage());
            if(callback != null) callback.onFailure(FAILURE_CONNECT_ERROR, e.getMessage());
        }
	}
	
	/**
	 * A connection stores the interface and immediately runs validation with the stored listener.
	 * A disconnect only drops the reference and leaves isStarted and mSalt as they were.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mRemoteService = null;
			mPlanetArcadeSDKLog.d("RemoteService Binding - Service disconnected");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mRemoteService = IRemoteService.Stub.asInterface(service);
			mPlanetArcadeSDKLog.d("RemoteService Binding is done - Service connected");
			validateRemote(onValidateCallback);
		}
	};

    @Override
    public String getHashKey(Context context) {
        String keyHash = null;
        try {
            String packageName = context.getPackageName();
            PackageManager pManager = context.getPackageManager();
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            PackageInfo pInfo = pManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            md.update(pInfo.signatures[0].toByteArray());
            keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (EmptyStackException e) {
            e.printStackTrace();
        }
        return keyHash;
    }

    @Override
    public void setDebugMode(boolean isDebug) {
        PlanetArcadeRemoteSDKHelper.mDebugMode = isDebug;
	}

    @Override
    public boolean isDebugMode() {
        return mDebugMode;
    }

	@Override
	public void parseDeepLink() {
	}

	/**
	 * Reads a string from the app's manifest meta-data. With no meta-data bundle the
	 * NullPointerException is logged and the initial value is returned, and a missing key gives
	 * null.
	 */
	private String getMetaData(Context ctx, String key) {
		String value = "";
		try {
			ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(
					ctx.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			value = bundle.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
            mPlanetArcadeSDKLog.e("Failed to load meta-data, NameNotFound: " + e.getMessage());
		} catch (NullPointerException e) {
            mPlanetArcadeSDKLog.e("Failed to load meta-data, NullPointer: " + e.getMessage());
		}
		catch (Exception e) {
            mPlanetArcadeSDKLog.e(e.getMessage());
        }
		return value;
	}
	
    /**
     * Tries the suffixed base-app packages in list order and returns the first launchable one, so
     * with both a .dev and a .prod build installed the .dev one wins. If none matches it returns
     * the unsuffixed name, which connectService then checks again.
     */
    private String getPackageNameOriginal(Context context) {
		String[] listDebug = {".dev", ".dev.sandbox", ".prod", ".prod.sandbox", ".stag", ".stag.sandbox", ".sandbox"};
		for(String subId : listDebug){
			String packageName = ORIGINAL_PACKAGENAME + subId;
			if(packageNameExits(context, packageName)) {
				return packageName;
			}
		}
        return ORIGINAL_PACKAGENAME;
    }

	/**
	 * A package counts as present only when it has a launcher intent, so an installed package
	 * without a launcher activity reads as absent.
	 */
	private static boolean packageNameExits(Context context, String packageName){
		PackageManager pm = context.getPackageManager();
		Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
		return launchIntent != null;
	}
    /**
     * Disconnects from a bound service, and unbinds whenever a bind was made, also while it is
     * still pending or after the service disconnected.
     */
    @Override
    public void destroy() {
        Log.d(TAG, "RemoteService destroy");
        if (mRemoteService != null) {
            try {
                // Sends the current salt, which is null if validation never succeeded; a failure
                // is printed and unbinding still goes ahead.
                mRemoteService.disconnect(mSalt);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (isStarted) {
            mContext.unbindService(mServiceConnection);
			isStarted = false;
        }
    }

}
