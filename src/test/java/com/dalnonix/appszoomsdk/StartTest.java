/*
 * Robolectric tests of DalnoNix.start, checked through the events the local server from
 * SdkTestBase records and the events the SDK saves while it cannot send them. A test that starts
 * twice calls resetSdk before the second start when it expects that start to send again; the first
 * test shows that without it a second start sends no further app_open.
 */
package com.dalnonix.appszoomsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class StartTest extends SdkTestBase {

	@Test
	public void startTracksAppOpenAndFetchesAnAdOnceOnly() throws Exception {
		DalnoNix.start(app);
		Map<String, String> appOpen = awaitEvent("app_open");
		assertEquals(APP_KEY, appOpen.get("app_key"));
		assertEquals("30", appOpen.get("sdk_v"));
		awaitAd(null);

		// A second start in the same run must not send app_open again; the half-second sleep gives
		// any duplicate time to reach the server before counting.
		DalnoNix.start(app);
		Thread.sleep(500);
		assertEquals(1, count("app_open"));
	}

	@Test
	public void startWithAKeyOnThisPackageStartsWithTheSettingsKeyAndOnTheNamedPackageWithTheGivenKey() throws Exception {
		DalnoNix.start(app, "a-key-from-the-app-code");
		assertEquals(APP_KEY, awaitEvent("app_open").get("app_key"));

		resetSdk();
		server.events.clear();
		// The wrapper reports another package name, and for that package the key passed to start
		// is the one sent, unlike the first start, where the settings key was sent.
		DalnoNix.start(new ContextWrapper(app) {
			@Override
			public String getPackageName() {
				return "com.androidzoom.hellosdk";
			}
		}, "fedcba9876543210");
		assertEquals("fedcba9876543210", awaitEvent("app_open").get("app_key"));
		awaitAd(null);
	}

	@Test
	public void eventsSavedOfflineAreSentAndRemovedOnTheNextStart() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the real network can be restored before the second start.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// A disconnected mobile network makes start save app_open instead of sending it.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		DalnoNix.start(app);
		List<String> saved = savedEvents();
		assertEquals(1, saved.size());
		assertTrue(saved.get(0).contains("event=app_open"));

		shadowOf(connectivity).setActiveNetworkInfo(network);
		resetSdk();
		DalnoNix.start(app);
		await("the saved app_open sent and removed", new Callable<Boolean>() {
			public Boolean call() {
				// Two: the app_open saved by the first start, plus the new one from this start.
				return count("app_open") == 2 && savedEvents().isEmpty();
			}
		});
	}

	@Test
	public void anEventTheServerCannotBeReachedForIsSaved() throws Exception {
		// With the server stopped every request fails, so app_open is saved and no ad is fetched.
		server.stop();
		server = null;
		DalnoNix.start(app);
		await("app_open saved", new Callable<Boolean>() {
			public Boolean call() {
				List<String> saved = savedEvents();
				return saved.size() == 1 && saved.get(0).contains("event=app_open");
			}
		});
		assertFalse(DalnoNix.isAdAvailable());
	}
}
