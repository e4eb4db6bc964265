/*
 * Contract for an ad that loads, reports to a listener, shows, stops loading or runs in test mode.
 */
package com.torvito;

public interface Ad {
	public boolean isReady();

	public void loadAd();

	public void setAdListener(AdListener adListener);

	public void stopLoading();

	public void show();

	public void setTesting(boolean test);
}
