/*
 * Common contract for the facade and its two backend helpers. Callers can validate, submit scores,
 * read deep-link data and compute the signing-certificate hash without knowing which backend
 * handles them.
 */
package jp.co.jalnedor.planetarcade.sdk.modules;

import android.content.Context;

import jp.co.jalnedor.planetarcade.sdk.OnScoreCallback;
import jp.co.jalnedor.planetarcade.sdk.OnValidateCallback;

public interface ISDKHelper {
	public void validateRemote(OnValidateCallback listener);
	public void submitScore(String clientId, int mainScore, int subScore, OnScoreCallback listener);
	public void submitScoreWithLevel(String clientId, int mainScore, int subScore, int levelpk, OnScoreCallback listener);
	public void parseDeepLink();
	public String getHashKey(Context context);
	public boolean isValidated();
	public void setDebugMode(boolean isDebug);
	public void destroy();
	public boolean isDebugMode();
}
