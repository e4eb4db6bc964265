/*
 * Callbacks through which an ad reports to the host whether it loaded, and when its screen opens,
 * closes or leaves the app.
 */
package com.torvito;

public interface AdListener {
	public void onReceiveAd(Ad ad);

	public void onFailedToReceiveAd(Ad ad, AdErrorCode errorCode);

	public void onPresentScreen(Ad ad);

	public void onDismissScreen(Ad ad);

	public void onLeaveApplication(Ad ad);
}
