/*
 * Reports an app install once to a tracking endpoint. onStartCommand reads extra data, a cookie
 * and a debug flag from the intent, picks the URL, and waits for AdUtils to load device info
 * before calling onInstall. onInstall stops early if TRACK_KEY is already set in the referrer
 * preferences file. Otherwise it POSTs the device parameters joined with the extra data on an
 * AsyncTask, records a 200 response and reports through the static Listener. The service stops
 * itself with its latest start id when the task ends.
 */
package com.torvito;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.torvito.info.AdUtils;
import com.torvito.info.DeviceInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class TorvitoAdTrackingService extends Service {
	public static interface Listener {
		public void onTorvitoError(String message);

		public void onTorvitoComplete(String message);

	}

	private boolean mIsDebug;

	private String mExtraData;
	private String mCookie;
	/**
	 * This is static, so one listener serves every instance. Its callbacks are made from
	 * doInBackground, on a worker thread.
	 */
	private static Listener mListener;
	private static final String TAG = "Torvito";
	private static final String TRACK_KEY = "TORVITO_INSTALLED";
	/**
	 * stopSelf(mStartId) stops the service only if no newer start has arrived since this id.
	 */
	private int mStartId;
	private static final boolean IS_TEST = false;
	private static final String TRACK_URL = "http://www.ads.example/track_install/?os=android";
	/**
	 * Static, and rewritten on every start according to the debug extra.
	 */
	private static String mTrackUrl = TRACK_URL;
	private StringBuilder logger;

	/**
	 * Appends one line to the log file, creating the file first if it is missing. It is called
	 * only in debug mode, with the query being sent.
	 */
	public void appendLog(String text) {
		File logFile = new File("sdcard/log.file");
		if (!logFile.exists()) {
			try {
				logFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// BufferedWriter for performance, true to set append to file flag
		try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile,
				true))) {
			buf.append(text);
			buf.newLine();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mStartId = startId;

		mExtraData = intent.getStringExtra("moolocker_data");
		// The cookie is sent as-is in the Cookie header and may be null if the extra is absent.
		mCookie = intent.getStringExtra("moolocker_cookie");
		mIsDebug = intent.getBooleanExtra("moolocker_debug", false);
		if (mIsDebug){
			mTrackUrl = "http://www.testhub.example/sdk/?act=track_install&os=android";
		} else {
			mTrackUrl = TRACK_URL;
		}
		AdUtils utils = new AdUtils() {

			@Override
			public void onload() {
				onInstall();
			}
		};
		utils.request(this);
		// If the process is killed before stopSelf, the same intent is delivered again. The
		// TRACK_KEY check keeps a completed report from being sent twice.
		return Service.START_REDELIVER_INTENT;
	}

	private void onInstall() {
		SharedPreferences sharedPref = getSharedPreferences(
				TorvitoAdBroadcastReceiver.RECEIVER_FILE, MODE_PRIVATE);
		boolean alreadyTrack = sharedPref.getBoolean(TRACK_KEY, false);
		// A previous successful report stops the service without contacting the server.
		if (alreadyTrack) {
			if (mListener != null) {
				mListener.onTorvitoError("Before that already successfully get referral.");
			}
			close();
			return;
		}

		AsyncTask<String, String, String> async = new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... args) {
				HttpURLConnection http = null;
				try {
					URL url = new URL(mTrackUrl);
					http = (HttpURLConnection) url.openConnection();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
						http.setUseCaches(false);
					}
					http.setRequestProperty("Cookie", mCookie);
					http.setConnectTimeout(10000);
					http.setDoOutput(true);
					http.setRequestMethod("POST");
					OutputStream os = http.getOutputStream();
					BufferedWriter writer = new BufferedWriter(
							new OutputStreamWriter(os, "UTF-8"));

					DeviceInfo info = AdUtils.getDeviceInfo();
					int paramCount = 0;
					StringBuilder sb = new StringBuilder();
					String[] params = info.toArray("track");
					if (params != null) {
						for (String param : params) {
							// Joins the parameters with "&" and no leading separator. For example,
							// params {"a=1","b=2"} with extra data "x=3" give "a=1&b=2&x=3". With
							// no params, the query starts with "&".
							if (paramCount++ > 0) {
								sb.append("&");
							}
							sb.append(param);
						}
					}

					String query = sb.toString() + "&" + mExtraData;
					Log.d(TAG, "isDebug:" + mIsDebug);
					if (mIsDebug) {
						Log.d(TAG, "url:" + mTrackUrl);
						Log.d(TAG, sb.toString());
						appendLog(query);
					}
					writer.write(query);
					writer.flush();
					writer.close();
					os.close();
					// The body has been written and the stream closed before the response code is
					// read.
					http.connect();

					// Only HTTP 200 sets TRACK_KEY. Any other response leaves it false, so the
					// next start tries again.
					if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putBoolean(TRACK_KEY, true);
						editor.commit();
						if (mListener != null) {
							mListener.onTorvitoComplete("Referral success");
						}
					} else {
						if (mListener != null) {
							mListener.onTorvitoError("Connection problem:"
									+ http.getResponseCode());
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					if (mListener != null) {
						mListener.onTorvitoError(ex.getMessage());
					}
				} finally {
					if (http != null) {
						http.disconnect();
					}
				}
				return null;
			}

			@Override
			public void onPostExecute(String s) {
				// Runs whether the request succeeded, failed or threw, so the service always stops
				// after one attempt.
				close();
			}
		};
		async.execute();

	}

	public static void setServiceListener(Listener listener) {
		mListener = listener;
	}

	public void close() {
		stopSelf(mStartId);
	}

}
