/*
 * Receives a score submission's outcome: success, or an error code and message.
 */
package jp.co.jalnedor.planetarcade.sdk;

public interface OnScoreCallback {
	public void onSuccess();
	public void onFailure(int errorCode, String errorMessage);
}
