/*
 * Thin wrapper over android.util.Log under one fixed tag; each method prints only when the flag
 * given at construction is true.
 */
package jp.co.jalnedor.planetarcade.sdk.modules;

import android.util.Log;

class PlanetArcadeSDKLog {
	private static final String TAG = "PlanetArcadeSDK";
	boolean isPrint;
	public PlanetArcadeSDKLog(boolean isPrint) {
		this.isPrint = isPrint;
	}
	
	public void d(String msg) {
		if(isPrint) Log.d(TAG, msg);
	}
	
	public void e(String msg) {
		if(isPrint) Log.e(TAG, msg);
	}
	
	public void i(String msg) {
		if(isPrint) Log.i(TAG, msg);
	}
}
