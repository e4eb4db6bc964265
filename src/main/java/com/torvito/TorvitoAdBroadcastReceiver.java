/*
 * Handles the Play Store INSTALL_REFERRER broadcast at most once, using a flag in its own
 * preferences file. The referrer comes from the "referrer" extra, or from the intent data's path
 * when one is present. It is URL-decoded and saved under "referrer" in RECEIVER_FILE, the same
 * file where TorvitoAdTrackingService keeps its install flag. Afterwards the intent is passed on
 * to every other receiver in the app that declares the same action.
 */
package com.torvito;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class TorvitoAdBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "[TorviTo]TorvitoAdBroadcastReceiver";
	public static final String RECEIVER_FILE = "TorvitoAdFile";
	public static final String RECEIVER_KEY = "referrer";
	public static final String INSTALL_REFERRER_FILE = "TorvitoInstallReferrer";
	public static final String INSTALL_REFERRER_KEY = "install_referrer";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts with any other action are ignored.
		if (!intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
			return;
		}
		SharedPreferences installSettings = context.getSharedPreferences(
				INSTALL_REFERRER_FILE, Context.MODE_PRIVATE);
		boolean isReceived = installSettings.getBoolean(INSTALL_REFERRER_KEY,
				false);
		// The flag is committed before the referrer is read, so any later broadcast returns here
		// even if this one carried no referrer.
		if (isReceived) {
			return;
		} else {
			SharedPreferences.Editor editor = installSettings.edit();
			editor.putBoolean(INSTALL_REFERRER_KEY, true);
			editor.commit();
		}
		String referrer = intent.getStringExtra(RECEIVER_KEY);
		Log.d(TAG, "referrer from getStringExtra: " + referrer);
		if (referrer != null) {
			SharedPreferences settings = context.getSharedPreferences(
					TorvitoAdBroadcastReceiver.RECEIVER_FILE,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			Uri data = intent.getData();
			// The data path is used only when the referrer extra was present, and then it replaces
			// that extra.
			if (data != null) {
				String path = data.getPath();
				if (path != null) {
					referrer = path;
					Log.d(TAG, "referrer from intent.data.path:" + referrer);
				}
			}
			referrer = fixReferrer(referrer);
			// The decoded value is also placed on the intent under RECEIVER_FILE, so the receivers
			// it is forwarded to can read it.
			intent.putExtra(RECEIVER_FILE, referrer);
			editor.putString(RECEIVER_KEY, referrer);
			editor.commit();
		}
		// Forward the broadcast to the app's other install-referrer receivers
		Intent appIntent = new Intent("com.android.vending.INSTALL_REFERRER");
		appIntent.setPackage(context.getApplicationContext().getPackageName());
		List<ResolveInfo> appReceivers = context.getPackageManager()
				.queryBroadcastReceivers(appIntent,
						PackageManager.GET_RESOLVED_FILTER);
		for (ResolveInfo app : appReceivers) {
			try {
				Class<?> cls = Class.forName(app.activityInfo.name);
				// Skipping its own class prevents this receiver from calling itself again. The
				// others are built with their no-argument constructor, and a class that cannot be
				// loaded or built is logged and skipped.
				if (!this.getClass().equals(cls)) {
					BroadcastReceiver br = (BroadcastReceiver) cls
							.newInstance();
					if (br != null) {
						br.onReceive(context, intent);
					}
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	// URL-decodes the referrer while keeping literal '+' characters; a malformed one stays as given
	private String fixReferrer(String referrer) {
		// Example: "a%3Db+c" becomes "a%3Db%2Bc", then decodes to "a=b+c" instead of "a=b c".
		try {
			referrer = URLDecoder.decode(referrer.replace("+", "%2B"), "UTF-8")
					.replace("%2B", "+");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {

			e.printStackTrace();
		}
		return referrer;
	}

}
