/*
 * Gathers device facts into one static DeviceInfo shared by every instance, then calls the
 * subclass's onload. request must run before getDeviceInfo is used, because until then its fields
 * are null and isDeviceInfoReady is false. Each call overwrites the same object, so readers always
 * see the values from the latest call.
 */
package com.torvito.info;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.torvito.TorvitoAdBroadcastReceiver;

import java.util.Locale;

public abstract class AdUtils {
	private static final DeviceInfo mDeviceInfo = new DeviceInfo();
	private static boolean mDeviceInfoReady = false;

	public abstract void onload();

	public void request(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		mDeviceInfo.mPackageName = context.getPackageName();
		mDeviceInfo.mModel = Build.MODEL;
		mDeviceInfo.mOsVersion = Build.VERSION.RELEASE;
		mDeviceInfo.mLanguage = Locale.getDefault().getLanguage();
		// Width by height in pixels for the current orientation, for example "1080x1920".
		mDeviceInfo.mScreen = dm.widthPixels + "x" + dm.heightPixels;
		// The referrer comes from the store shared with TorvitoAdBroadcastReceiver, and is "" when
		// nothing was kept.
		mDeviceInfo.mReferrer = context.getSharedPreferences(
				TorvitoAdBroadcastReceiver.RECEIVER_FILE, Context.MODE_PRIVATE)
				.getString(TorvitoAdBroadcastReceiver.RECEIVER_KEY, "");
		// The flag is set before onload, so the callback already sees the info as ready.
		mDeviceInfoReady = true;
		onload();
	}

	public static DeviceInfo getDeviceInfo() {
		return mDeviceInfo;
	}

	public static boolean isDeviceInfoReady() {
		return mDeviceInfoReady;
	}
}
