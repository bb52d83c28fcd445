/*
 * Backend chosen when browser support is requested. It reads deep-link parameters from the
 * launching Activity's intent into the QueryDeepLink singleton and computes the app's
 * signing-certificate hash. Validation and score submission do nothing here, and isValidated
 * always returns false. It holds no connection, so destroy has nothing to release.
 */
package jp.co.jalnedor.planetarcade.sdk.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EmptyStackException;

import jp.co.jalnedor.planetarcade.sdk.OnScoreCallback;
import jp.co.jalnedor.planetarcade.sdk.OnValidateCallback;

class PlanetArcadeNativeSDKHelper implements ISDKHelper {

	private Activity mActivity; 
	/**
	 * Static, so the flag is shared by all instances of this class and outlives the instance that
	 * set it.
	 */
	private static boolean mDebugMode = false;
	
	public PlanetArcadeNativeSDKHelper(Activity activity) {
		mActivity = activity;
	}

    @Override
    public void validateRemote(OnValidateCallback listener) {
	    //do nothing
    }

    @Override
    public void submitScore(String clientId, int mainScore, int subScore,
            OnScoreCallback listener) {
        // do nothing

    }

    @Override
    public void submitScoreWithLevel(String clientId, int mainScore,
            int subScore, int levelpk, OnScoreCallback listener) {
        // do nothing
    }

    @Override
    public void parseDeepLink() {
		// Only a VIEW intent that carries a data URI is parsed; any other launch leaves
		// QueryDeepLink untouched, and a missing query parameter is passed on as null.
		Intent intent= mActivity.getIntent();
		String action = intent.getAction();
		Uri uri = intent.getData();
		if (Intent.ACTION_VIEW.equals(action) && uri != null) {
			QueryDeepLink deepLink = QueryDeepLink.getInstance();
			String webid = uri.getQueryParameter("wid");
			deepLink.setWebId(webid);
			
			String packageName = uri.getQueryParameter("package_name");
			deepLink.setPackageName(packageName);
			
			String uid = uri.getQueryParameter("uid");
			deepLink.setUserId(uid);
		}
    }

    @Override
    public boolean isValidated() {
        return false;
    }

    @Override
    public void setDebugMode(boolean isDebug) {
        PlanetArcadeNativeSDKHelper.mDebugMode = isDebug;
    }

    @Override
    public void destroy() {
    }

    @Override
    public String getHashKey(Context context) {
        // Takes the SHA-1 of the first signing certificate and Base64-encodes it, trimming the
        // trailing newline that Base64.DEFAULT adds. On a lookup or digest failure the exception
        // is printed and null is returned.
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
    public boolean isDebugMode() {
        return mDebugMode;
    }
}
