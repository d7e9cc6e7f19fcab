/*
 * Tests ad fetching and showing through the static DalnoNix API against the AdServer from
 * SdkTestBase. Each test starts the SDK, drives fetchAd and showAd, then reads the outcome from
 * the intents the app activity starts, from isAdAvailable, or from the events the server logged.
 * Waiting goes through await, which idles the main looper so the SDK's posted callbacks run; fetch
 * blocks until the fetch listener has fired.
 */
package com.dalnonix.appszoomsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;

public class FetchAndShowTest extends SdkTestBase {

	/**
	 * A one-entry ad list whose impr_id 2001 differs from the shared ads, so assertions can tell
	 * which list an ad came from. Its package can be installed to test filtering.
	 */
	private static final String ONE_AD = "[{\"impr_id\": \"2001\", \"pkg\": \"com.example.puzzlegame\", \"click_url\": \"market://details?id=com.example.puzzlegame\","
			+ " \"img_vert\": {\"url\": \"https://www.adserver.example/creatives/vert.png\", \"w\": 300, \"h\": 400}}]";

	private void fetch(String tag) throws Exception {
		// Set by the listener and read by the await condition.
		final AtomicBoolean fetched = new AtomicBoolean();
		DalnoNix.fetchAd(tag, new DalnoNix.OnAdFetchedListener() {
			public void onAdFetched() {
				fetched.set(true);
			}
		});
		await("the listener", new Callable<Boolean>() {
			public Boolean call() {
				return fetched.get();
			}
		});
	}

	@Test
	public void fetchAdKeepsTheFirstAdPerTagAndCallsTheListenerWithOrWithoutWifi() throws Exception {
		DalnoNix.start(app);
		fetch("level_end");
		assertTrue(DalnoNix.isAdAvailable("level_end"));
		assertFalse(DalnoNix.isAdAvailable("menu"));
		// shownAd starts a show for the tag, so this checks that the kept ad is the list's first,
		// 1001.
		assertEquals("1001", shownAd("level_end").getString("impr_id"));

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removes the wifi network info. The next fetch is still expected to produce an ad.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		fetch("no_wifi_device");
		assertTrue(DalnoNix.isAdAvailable("no_wifi_device"));
	}

	@Test
	public void fetchAdSkipsInstalledPackagesUnlessTheAdLaunchesThemAndReportsAllInstalled() throws Exception {
		DalnoNix.start(app);
		// Lets the ad that start produces arrive before the server's list is swapped.
		awaitAd(null);
		// Installs the only package ONE_AD offers. The expected result is no ad for c and an
		// all_ads_installed event carrying that tag and the skipped ad's impr_id.
		install("com.example.puzzlegame");
		server.setAds(ONE_AD);
		fetch("c");
		assertFalse(DalnoNix.isAdAvailable("c"));
		Map<String, String> allInstalled = awaitEvent("all_ads_installed");
		assertEquals("c", allInstalled.get("tag"));
		assertEquals("2001", allInstalled.get("impr_id"));

		server.setAds(ads);
		fetch("a");
		// With the first package still installed, 1002 rather than 1001 is expected.
		assertEquals("1002", shownAd("a").getString("impr_id"));
		install("com.example.racinggame", "com.example.chessgame");
		fetch("b");
		// Even with these two packages installed as well, 1003 is expected for tag b.
		assertEquals("1003", shownAd("b").getString("impr_id"));
	}

	@Test
	public void withTheCacheOnPreloadedImagesStartAWaitingShowAndTheInterstitialUsesThem() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// No active network while start and showAd run, so the show is left waiting. The network
		// is restored before fetch, and the fetched ad is expected to start that waiting show.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		DalnoNix.start(app);
		Activity activity = appActivity();
		DalnoNix.showAd(activity);
		shadowOf(connectivity).setActiveNetworkInfo(network);
		fetch(null);
		String waitingAd = awaitStarted(activity).getStringExtra("jsonObject");
		final File cache = app.getExternalCacheDir();
		await("both images in the cache", new Callable<Boolean>() {
			public Boolean call() {
				// Exactly two files are expected once the images are preloaded into the external
				// cache.
				return cache.list().length == 2;
			}
		});
		// With the server stopped, the creative can only come from the cache. server is set to
		// null so the next @Before builds a new one.
		server.stop();
		try {
			final ImageView creative = (ImageView) interstitial(waitingAd).findViewById(7777);
			await("the creative from the cache", new Callable<Boolean>() {
				public Boolean call() {
					return creative.getDrawable() != null;
				}
			});
		} finally {
			server = null;
		}
	}

	@Test
	public void showAdStartsTheInterstitialWithTheAdAndFetchesTheNext() throws Exception {
		DalnoNix.start(app);
		fetch("pause");
		// Changing the list after the first fetch lets the refetch be told apart: 1001 goes to the
		// interstitial, 2001 is kept afterwards.
		server.setAds(ONE_AD.replace("puzzlegame", "newgame"));
		Activity activity = appActivity();
		DalnoNix.showAd(activity, "pause");
		Intent intent = awaitStarted(activity);
		assertEquals(DalnoNixInterstitialActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("pause", intent.getStringExtra("tag"));
		assertEquals("1001", new JSONObject(intent.getStringExtra("jsonObject")).getString("impr_id"));
		awaitAd("pause");
		assertEquals("2001", shownAd("pause").getString("impr_id"));
	}

	@Test
	public void showAdWithoutAnAdFetchesOrWaitsAndCloseTagsStartAtOnce() throws Exception {
		DalnoNix.start(app);
		Activity activity = appActivity();
		DalnoNix.showAd(activity);
		// An untagged show with no ad yet is expected to start the interstitial once an ad
		// arrives, with no tag extra.
		assertNull(awaitStarted(activity).getStringExtra("tag"));

		DalnoNix.showAd(activity, "menu");
		// For menu nothing may start synchronously; an ad for the tag is awaited instead.
		assertNull(shadowOf(activity).getNextStartedActivity());
		awaitAd("menu");

		fetch("exit_game");
		DalnoNix.showAd(activity, "exit_game");
		// Checked without idling the looper, so exit_game must start synchronously once an ad is
		// fetched.
		assertNotNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void setAdBackgroundColoursTheInterstitialAndNullResetsIt() throws Exception {
		DalnoNix.start(app);
		DalnoNix.setAdBackground("test_ad_background");
		// Each colour is read from a freshly built interstitial.
		assertEquals(0xFF205080, background(interstitial(ad(0))));
		DalnoNix.setAdBackground(null);
		assertEquals(0xFF2A2A32, background(interstitial(ad(0))));
	}

	/**
	 * Reads the colour of the first child of the content view, which this test expects to carry a
	 * ColorDrawable background.
	 */
	private static int background(Activity interstitial) {
		ViewGroup content = (ViewGroup) interstitial.findViewById(android.R.id.content);
		return ((ColorDrawable) content.getChildAt(0).getBackground()).getColor();
	}
}
