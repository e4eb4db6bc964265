/*
 * Robolectric tests that drive PopUpAdService from start to finish against a local AdServer. They
 * find the overlay windows through the shadow WindowManager and drive the ad with touch events and
 * direct WebViewClient calls. AsyncTasks run inline, and the AdListener logs every callback in
 * mHeard, so the tests can check the exact order of callbacks. Space ids 1001 and 1002 have ads on
 * the server; 9999 has none.
 */
package com.torvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class PopUpAdServiceTest {
	private final List<String> mHeard = new ArrayList<String>();
	private AdServer mServer;
	private ServiceController<PopUpAdService> mController;
	private PopUpAdView mAdView;
	private AdWebView mWebView;

	@Before
	public void setUp() throws Exception {
		// A fresh server on a free port for each test; the proxy properties route the SDK's http
		// URLs to it.
		mServer = new AdServer(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(mServer.getPort()));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Set before any start, because the service hands this static listener to each view it
		// builds.
		PopUpAdService.setAdListener(new AdListener() {
			public void onReceiveAd(Ad ad) {
				mHeard.add("receive");
			}

			public void onFailedToReceiveAd(Ad ad, AdErrorCode errorCode) {
				mHeard.add("failed " + errorCode.status + " " + errorCode.message);
			}

			public void onPresentScreen(Ad ad) {
				mHeard.add("present");
			}

			public void onDismissScreen(Ad ad) {
				mHeard.add("dismiss");
			}

			public void onLeaveApplication(Ad ad) {
				mHeard.add("leave");
			}
		});
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * The shadow lists attached views in the order they were added, which the expand test relies
	 * on.
	 */
	private List<View> windows() {
		Context app = RuntimeEnvironment.getApplication();
		return ((ShadowWindowManagerImpl) shadowOf((WindowManager) app
				.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	/**
	 * Depth-first search that returns the view itself if it matches, otherwise the first match
	 * among its descendants, or null if there is none.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		// The instanceof check ends the loop at once for leaf views, so the cast is never reached
		// for them.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	// starts the service as Android does; the stand-in answers, the page "finishes"
	private void start(String spaceId, boolean testing) {
		mController = Robolectric.buildService(PopUpAdService.class, new Intent()
				.putExtra(PopUpAdService.EXTRA_SPACE_ID, spaceId)
				.putExtra(PopUpAdService.EXTRA_TESTING, testing)).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Right after a start, only the collapsed ad window is attached; the expanded view is not
		// added yet.
		assertEquals(1, windows().size());
		mAdView = (PopUpAdView) windows().get(0);
		// The WebView lives inside the expanded view, which exists even while it is not attached.
		mWebView = find(mAdView.getExtendedView(), AdWebView.class);
		// Failed starts leave the ad INVISIBLE and skip this call, so their logged callbacks stay
		// exactly as the request left them.
		if (mAdView.getVisibility() == View.VISIBLE) {
			client().onPageFinished(mWebView, "about:blank");
		}
	}

	private WebViewClient client() {
		return shadowOf(mWebView).getWebViewClient();
	}

	private void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// obtain takes down time, event time, action, x, y and meta state. With the window at 0,0
		// the raw coordinates equal x and y, which the drag arithmetic reads.
		mAdView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private void tap() {
		touch(MotionEvent.ACTION_DOWN, 30, 30);
		// Press and release at the same point move nothing, so the service treats this as a click
		// and performs it.
		touch(MotionEvent.ACTION_UP, 30, 30);
	}

	@Test
	public void showsTheAdOfTheSpace() {
		start("1001", false);
		assertEquals(View.VISIBLE, mAdView.getVisibility());
		// The icon is the server's PNG for the space, decoded into the ImageView.
		assertNotNull(find(mAdView, ImageView.class).getDrawable());
		assertTrue(shadowOf(mWebView).getLastLoadDataWithBaseURL().data.contains("Sky Tiles"));
		// Present is expected to come before receive.
		assertEquals(List.of("present", "receive"), mHeard);
		assertTrue(mAdView.isReady());
	}

	@Test
	public void tapExpandsAndShrinksDragSnapsToAnEdge() {
		start("1002", false);
		tap();
		assertTrue(mAdView.isExpand());
		// Expanding adds the full-screen window after the ad's own window.
		assertEquals(List.of(mAdView, mAdView.getExtendedView()), windows());
		// Clicking the expanded view collapses it, which removes its window.
		mAdView.getExtendedView().performClick();
		assertEquals(List.of(mAdView), windows());

		touch(MotionEvent.ACTION_DOWN, 10, 10);
		touch(MotionEvent.ACTION_MOVE, 170, 200);
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) mAdView.getLayoutParams();
		// 160 = 170 - 10, added to a start x of 0.
		assertEquals(160, params.x);
		touch(MotionEvent.ACTION_UP, 170, 200);
		// Robolectric's screen is 320px wide: right edge = 320 - 68 (shrunk ad) - 10 - 3
		assertEquals(239, params.x);
		// The snap changes x only; y stays at 10 + 190 - 10 = 190.
		assertEquals(190, params.y);
		assertEquals(List.of(mAdView), windows());

		tap();
		// The close link must stop the service without opening an activity, and must report
		// dismiss.
		client().shouldOverrideUrlLoading(mWebView, AdWebView.CLOSE_URL);
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(PopUpAdService.class.getName(), shadowOf(app).getNextStoppedService()
				.getComponent().getClassName());
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		assertTrue(mHeard.contains("dismiss"));
	}

	@Test
	public void linkOpensTheTrackerAndCloses() {
		start("1001", false);
		tap();
		// Any other link opens the space's tracker link, not the clicked URL, then stops the
		// service. The callbacks are expected as leave followed by dismiss.
		client().shouldOverrideUrlLoading(mWebView, "http://www.ads.example/anything");
		Application app = RuntimeEnvironment.getApplication();
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.ads.example/click/?sid=1001", browser.getDataString());
		assertNotNull(shadowOf(app).getNextStoppedService());
		assertEquals(List.of("present", "receive", "leave", "dismiss"), mHeard);
		// Destroying the service must remove every overlay window.
		mController.destroy();
		assertEquals(0, windows().size());
	}

	@Test
	public void failsWithoutAnAdOrAServer() {
		start("9999", true);
		assertEquals(View.INVISIBLE, mAdView.getVisibility());
		assertEquals(List.of("failed 404 no ad for space id 9999 on www.testhub.example"), mHeard);

		// Destroying first removes the old window, which the one-window check in start needs.
		mController.destroy();
		mHeard.clear();
		mServer.stop();
		start("1001", false);
		assertEquals(View.INVISIBLE, mAdView.getVisibility());
		// With the server stopped, AdRequest's catch yields status -1 and the exception's text.
		assertTrue(mHeard.toString(), mHeard.get(0).startsWith("failed -1 java.net.ConnectException"));
	}
}
