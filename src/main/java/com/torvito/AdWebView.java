/*
 * WebView that shows an ad's HTML and turns the page's navigations into listener calls. A link
 * starting with CLOSE_URL means close, any other link means click, and a finished page means
 * loaded. init must run before the HTML loads, so that JavaScript and the client are in place.
 */
package com.torvito;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class AdWebView extends WebView {
	// the ad's HTML marks its close link with this URL
	static final String CLOSE_URL = "torvito://close";
	private AdsHandleInterface mListener;

	public AdWebView(Context context) {
		super(context);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void init() {
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// With no listener, returning false lets the WebView follow the link itself.
				if (mListener == null) {
					return false;
				}
				return url.startsWith(CLOSE_URL) ? mListener.onClose()
						: mListener.onClick();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (mListener != null) {
					mListener.onLoad();
				}
			}
		});
	}

	public void setListener(AdsHandleInterface listener) {
		mListener = listener;
	}

	public void setHtml(String html) {
		// A null base URL makes the page load under about:blank.
		loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
	}

	public void enableTouch() {
		setFocusable(true);
		setFocusableInTouchMode(true);
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				// Takes focus on the first press if the view lacks it; returning false leaves the
				// touch to the WebView's own handling.
				if (ev.getAction() == MotionEvent.ACTION_DOWN && !v.hasFocus()) {
					v.requestFocus();
				}
				return false;
			}
		});
	}
}
