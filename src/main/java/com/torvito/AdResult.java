/*
 * Result of one AdRequest: the HTTP status or -1, a failure message, and the ad fields parsed from
 * a 200 reply.
 */
package com.torvito;

import android.graphics.Bitmap;

class AdResult {
	public int status;
	public String message;
	String mAds;
	Bitmap mAppIcon;
	String mTrackerLink;

	public String getAds() {
		return mAds;
	}

	public Bitmap getAppIcon() {
		return mAppIcon;
	}

	public String getTrackerLink() {
		return mTrackerLink;
	}
}
