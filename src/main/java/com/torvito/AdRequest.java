/*
 * Fetches one ad on a background thread and hands the AdResult to the response handler on the main
 * thread. The fetch GETs the given URL, parses the JSON body for the ad HTML and tracker link, and
 * then downloads and decodes the icon the body names. A reply other than 200 keeps its status
 * along with the error body or reason phrase. Any exception, including a missing JSON key or a
 * failed connect, yields status -1 with the exception's text.
 */
package com.torvito;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class AdRequest extends AsyncTask<String, Void, AdResult> {
	private static final String TAG = "[TorviTo]AdRequest";
	private final ResponseInterface mResponseHandler;
	private final int mRequestCode;

	public AdRequest(Context context, ResponseInterface responseHandler,
			int requestCode) {
		mResponseHandler = responseHandler;
		mRequestCode = requestCode;
	}

	@Override
	protected AdResult doInBackground(String... urls) {
		// Expects at least one URL and fetches only the first.
		Log.d(TAG, "request " + mRequestCode + ": " + urls[0]);
		AdResult result = new AdResult();
		HttpURLConnection http = null;
		try {
			http = (HttpURLConnection) new URL(urls[0]).openConnection();
			http.setConnectTimeout(10000);
			// The request is sent here, and the connect may take at most 10 s.
			result.status = http.getResponseCode();
			if (result.status != HttpURLConnection.HTTP_OK) {
				InputStream error = http.getErrorStream();
				// The error stream is null when the server sends no body, so the reason phrase is
				// used instead; a 404 with body "no ad for space id 9999 on ..." becomes exactly
				// that message.
				result.message = error != null ? read(error) : http
						.getResponseMessage();
				return result;
			}
			// getString throws JSONException if "ads", "tracker" or "icon" is missing, which the
			// catch turns into status -1.
			JSONObject ad = new JSONObject(read(http.getInputStream()));
			result.mAds = ad.getString("ads");
			result.mTrackerLink = ad.getString("tracker");
			InputStream icon = new URL(ad.getString("icon")).openStream();
			result.mAppIcon = BitmapFactory.decodeStream(icon);
			icon.close();
		} catch (Exception e) {
			// -1 marks a failure with no HTTP status, for example "java.net.ConnectException: ..."
			// when nothing listens on the port.
			result.status = -1;
			result.message = e.toString();
		} finally {
			if (http != null) {
				http.disconnect();
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(AdResult result) {
		// Called for failures too, so the handler must check status before using the ad fields.
		mResponseHandler.onResponse(result);
	}

	public void abort() {
		// cancel(true) interrupts the worker; AsyncTask then calls onCancelled instead of
		// onPostExecute, so the handler is never told.
		cancel(true);
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// Copies 4 KB chunks until read returns -1, then decodes everything at once as UTF-8, so a
		// multibyte character split across two chunks still comes out whole.
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		// Closes the stream it was given; callers must not reuse it.
		in.close();
		return out.toString("UTF-8");
	}
}
