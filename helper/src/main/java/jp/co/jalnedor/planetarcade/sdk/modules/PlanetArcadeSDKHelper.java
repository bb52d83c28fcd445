/*
 * Public facade that picks one backend at construction and forwards every call to it unchanged.
 * With browser support the native helper handles deep links only. Otherwise the remote helper
 * binds to the base app to validate and submit scores.
 */
package jp.co.jalnedor.planetarcade.sdk.modules;

import android.app.Activity;
import android.content.Context;

import jp.co.jalnedor.planetarcade.sdk.OnScoreCallback;
import jp.co.jalnedor.planetarcade.sdk.OnValidateCallback;

public final class PlanetArcadeSDKHelper implements ISDKHelper {
	
	private ISDKHelper mSDKHelper;

	/**
	 * The choice is fixed for the object's life, and the remote backend keeps the Activity as the
	 * Context it binds the service from.
	 */
	public PlanetArcadeSDKHelper(Activity activity, boolean isBrowserSupported) {
        if(isBrowserSupported)
            mSDKHelper = new PlanetArcadeNativeSDKHelper(activity);
        else  mSDKHelper = new PlanetArcadeRemoteSDKHelper(activity);
	}
	
    @Override
    public void validateRemote(OnValidateCallback listener) {
        mSDKHelper.validateRemote(listener);
    }

    @Override
    public void submitScore(String clientId, int mainScore, int subScore,
            OnScoreCallback listener) {
        mSDKHelper.submitScore(clientId, mainScore, subScore, listener);
	}

    @Override
    public void submitScoreWithLevel(String clientId, int mainScore,
            int subScore, int levelpk, OnScoreCallback listener) {
        mSDKHelper.submitScoreWithLevel(clientId, mainScore, subScore, levelpk, listener);
        
    }
    
    @Override
    public void parseDeepLink() {
        mSDKHelper.parseDeepLink();
    	
    }
	
    @Override
    public String getHashKey(Context context) {
        return mSDKHelper.getHashKey(context);
    }

    @Override
    public boolean isValidated() {
        return mSDKHelper.isValidated();
    }

    @Override
    public void setDebugMode(boolean isDebug) {
        mSDKHelper.setDebugMode(isDebug);
    }

    @Override
    public void destroy() {
        // For the remote backend this disconnects and unbinds the service bound during validation.
        mSDKHelper.destroy();
    }

    @Override
    public boolean isDebugMode() {
        return mSDKHelper.isDebugMode();
    }

}
