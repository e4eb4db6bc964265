/*
 * Robolectric tests of install tracking: the receiver that keeps the install referrer, and the
 * tracking service that posts it to the server. Each test points HTTP at a local AdServer through
 * the proxy properties and runs AsyncTasks inline. One shared list records both the service's
 * listener calls and what another INSTALL_REFERRER receiver hears, so each test can compare the
 * exact order of events. The tests pin the referrer handling: the referrer is kept percent-decoded
 * with '+' left as '+', handed on undecoded, and encoded again when posted.
 */
package com.torvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class InstallTrackingTest {
	private static final String INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
	/**
	 * Static because Android creates OtherReceiver itself, so the receiver cannot reach the test
	 * instance; setUp clears it, since it outlives each test.
	 */
	private static final List<String> sHeard = new ArrayList<String>();
	private final Application mApp = RuntimeEnvironment.getApplication();
	private AdServer mServer;

	// another INSTALL_REFERRER receiver of the host app
	public static class OtherReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			sHeard.add("other " + intent.getStringExtra("referrer"));
		}
	}

	@Before
	public void setUp() throws Exception {
		sHeard.clear();
		// Port 0 lets the OS pick a free port.
		mServer = useServer(new AdServer(0));
		// Background work now runs at once in the calling thread, while results still go through
		// the main looper, which idle() drains.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		TorvitoAdTrackingService.setServiceListener(new TorvitoAdTrackingService.Listener() {
			public void onTorvitoError(String message) {
				sHeard.add("error");
			}

			public void onTorvitoComplete(String message) {
				sHeard.add("complete");
			}
		});
		// Declares OtherReceiver to the package manager with an INSTALL_REFERRER filter, as
		// another receiver of the host app would be.
		ComponentName other = new ComponentName(mApp, OtherReceiver.class);
		shadowOf(mApp.getPackageManager()).addReceiverIfNotPresent(other);
		shadowOf(mApp.getPackageManager()).addIntentFilterForReceiver(other,
				new IntentFilter(INSTALL_REFERRER));
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private static AdServer useServer(AdServer server) {
		// HttpURLConnection reads these properties, so every plain http URL, whatever its host,
		// goes to the local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		return server;
	}

	private void broadcast(String action, String referrer) {
		mApp.sendBroadcast(new Intent(action).putExtra("referrer", referrer));
		// Broadcast receivers run on the main looper, so idle() delivers the broadcast before the
		// test checks its results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String keptReferrer() {
		return mApp.getSharedPreferences(TorvitoAdBroadcastReceiver.RECEIVER_FILE,
				Context.MODE_PRIVATE).getString(TorvitoAdBroadcastReceiver.RECEIVER_KEY, null);
	}

	private TorvitoAdTrackingService startTracking() {
		// Starts the service with flags 0 and startId 1. The data and cookie extras are expected
		// to show up in the posted form and in the Cookie header.
		TorvitoAdTrackingService service = Robolectric.buildService(TorvitoAdTrackingService.class,
				new Intent().putExtra("moolocker_data", "campaign=7")
						.putExtra("moolocker_cookie", "session=abc")).create().startCommand(0, 1).get();
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	@Test
	public void receiverKeepsTheFirstReferrerAndHandsItOn() {
		// An intent with another action is passed straight to the receiver and must leave nothing
		// stored and nothing handed on.
		new TorvitoAdBroadcastReceiver().onReceive(mApp,
				new Intent(Intent.ACTION_PACKAGE_ADDED).putExtra("referrer", "x"));
		assertEquals(null, keptReferrer());
		assertEquals(List.of(), sHeard);

		broadcast(INSTALL_REFERRER, "utm_source%3Dads%26utm_term%3Da+b");
		// The test expects '%3D' and '%26' decoded to '=' and '&', while '+' stays '+' rather than
		// becoming a space.
		assertEquals("utm_source=ads&utm_term=a+b", keptReferrer());
		assertEquals(List.of("other utm_source%3Dads%26utm_term%3Da+b"), sHeard);

		broadcast(INSTALL_REFERRER, "utm_source%3Dother");
		// A second referrer must neither replace the first nor reach the other receiver, so the
		// list keeps one entry.
		assertEquals("utm_source=ads&utm_term=a+b", keptReferrer());
		assertEquals(1, sHeard.size());
	}

	@Test
	public void receiverKeepsAMalformedReferrerAsGiven() {
		// "%2" is an incomplete escape; the test expects it stored unchanged rather than dropped.
		broadcast(INSTALL_REFERRER, "utm_term%2");
		assertEquals("utm_term%2", keptReferrer());
		assertEquals(List.of("other utm_term%2"), sHeard);
	}

	@Test
	public void trackingPostsTheReferrerOnce() {
		broadcast(INSTALL_REFERRER, "utm_source%3Dads%26utm_term%3Da+b");
		// Clears the other receiver's entry, so only the service's callbacks are compared.
		sHeard.clear();
		startTracking();
		assertEquals(List.of("complete"), sHeard);
		assertEquals(1, mServer.mTracked.size());
		String post = mServer.mTracked.get(0);
		assertTrue(post, post.startsWith("Cookie: session=abc\n"));
		assertTrue(post, post.contains("package=" + mApp.getPackageName() + "&model="));
		// The kept "a+b" comes back as "a%2Bb", and the campaign data follows the referrer.
		assertTrue(post, post.contains("&referrer=utm_source%3Dads%26utm_term%3Da%2Bb&campaign=7"));

		// A second start after success is expected to stop itself, report an error and post
		// nothing more.
		assertTrue(shadowOf(startTracking()).isStoppedBySelf());
		assertEquals(List.of("complete", "error"), sHeard);
		assertEquals(1, mServer.mTracked.size());
	}

	@Test
	public void failureIsNotRemembered() throws Exception {
		// With no server listening, the connect fails and the service reports an error.
		mServer.stop();
		startTracking();
		assertEquals(List.of("error"), sHeard);

		// The new server gets a new port, so the proxy must be pointed at it again; the retry is
		// expected to post, because the failure was not recorded as done.
		mServer = useServer(new AdServer(0));
		startTracking();
		assertEquals(List.of("error", "complete"), sHeard);
		assertEquals(1, mServer.mTracked.size());
	}
}
