/*
 * Shared setup and helpers for the SDK tests. The AdServer and the ads.json text are static: they
 * are created at the first @Before and reused, while the ad list and recorded events are reset
 * before every test. The SDK's statics appKey, useCache and the private singleton mDalnoNix are
 * reset by reflection, so each test begins with the SDK unstarted. Helpers poll by idling the
 * Robolectric main looper, read the server's event log, and build app and interstitial activities.
 */
package com.dalnonix.appszoomsdk;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adserver.AdServer;

/*
 * Starts the ad server stand-in (which the SDK's https requests reach) once, and resets the SDK's
 * static state before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

	static final String APP_KEY = "0123456789abcdef";

	static AdServer server;
	static String ads;
	Application app;

	@Before
	public void resetSdkAndServer() throws Exception {
		// server is also null after a test has stopped it and cleared it, which builds a fresh
		// server here.
		if (server == null) {
			server = new AdServer(0);
			// The path is relative to the working directory, so the tests must run from the
			// project root.
			ads = new String(Files.readAllBytes(Paths.get("stubs/adserver/ads.json")), "UTF-8");
		}
		server.setAds(ads);
		// Clearing the events means count and awaitEvent see only this test's events.
		server.events.clear();
		resetSdk();
		app = RuntimeEnvironment.getApplication();
	}

	static void resetSdk() throws Exception {
		DalnoNix.appKey = null;
		DalnoNix.useCache = true;
		// Reflection is needed because mDalnoNix is private. Nulling it makes the next start build
		// a new instance.
		Field instance = DalnoNix.class.getDeclaredField("mDalnoNix");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	static void await(String what, Callable<Boolean> condition) throws Exception {
		// 200 rounds of 50 ms make about ten seconds. The condition is checked after each idle, so
		// one that already holds returns without sleeping.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	static Map<String, String> awaitEvent(final String event) throws Exception {
		await(event + " at the ad server", new Callable<Boolean>() {
			public Boolean call() {
				return count(event) > 0;
			}
		});
		// Returns the first matching query in server.events order.
		for (Map<String, String> query : server.events)
			if (event.equals(query.get("event")))
				return query;
		return null;
	}

	static int count(String event) {
		int count = 0;
		for (Map<String, String> query : server.events)
			if (event.equals(query.get("event")))
				count++;
		return count;
	}

	static void awaitAd(final String tag) throws Exception {
		await("an ad for " + tag, new Callable<Boolean>() {
			public Boolean call() {
				return tag == null ? DalnoNix.isAdAvailable() : DalnoNix.isAdAvailable(tag);
			}
		});
	}

	static Intent awaitStarted(final Activity activity) throws Exception {
		final Intent[] started = new Intent[1];
		await("an activity started", new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity removes the intent it returns, so the intent is kept in a
				// one-element array that the anonymous class can write to.
				started[0] = shadowOf(activity).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}

	static Activity appActivity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** The ad at index in the stand-in's ads.json, as the interstitial gets it. */
	static String ad(int index) throws Exception {
		// The object is re-serialised, so key order may differ from the file.
		return new JSONArray(ads).getJSONObject(index).toString();
	}

	static DalnoNixInterstitialActivity interstitial(String adJson) {
		// The intent carries only the jsonObject extra, with no tag.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DalnoNixInterstitialActivity.class).putExtra("jsonObject", adJson);
		return Robolectric.buildActivity(DalnoNixInterstitialActivity.class, intent).setup().get();
	}

	/** The ad that showAd(activity, tag) hands to the interstitial. */
	static JSONObject shownAd(String tag) throws Exception {
		Activity activity = appActivity();
		// Starting a show uses up the tag's ad, so callers must expect a refetch afterwards.
		DalnoNix.showAd(activity, tag);
		Intent intent = awaitStarted(activity);
		assertNotNull(intent.getStringExtra("jsonObject"));
		return new JSONObject(intent.getStringExtra("jsonObject"));
	}

	void install(String... packageNames) {
		for (String packageName : packageNames) {
			PackageInfo info = new PackageInfo();
			info.packageName = packageName;
			// Registers the package with the shadow package manager, so the SDK sees it as
			// installed.
			shadowOf(app.getPackageManager()).installPackage(info);
		}
	}

	List<String> savedEvents() {
		AZEventDBAdapter adapter = new AZEventDBAdapter(app);
		// Read-only access is enough here, since the adapter is only queried.
		adapter.openRead();
		List<String> events = adapter.getAllEvents();
		adapter.close();
		return events;
	}
}
