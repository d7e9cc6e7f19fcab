/*
 * Tests DalnoNixInterstitialActivity, built by Robolectric from an intent carrying one ad's JSON.
 * Helpers wait until the creative, the ImageView with id 7777, has a drawable and the server has
 * logged ad_show. The tests then drive the close button, the back key, swipes, load failures and
 * clicks, and check finishing, started intents and the ad_show and ad_close events. Some tests
 * replace the AsyncTask executor to hold back or drop the creative's load.
 */
package com.dalnonix.appszoomsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class InterstitialTest extends SdkTestBase {

	/**
	 * Only an ACTION_UP event is built because the tests call onKeyUp directly.
	 */
	private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);

	/** An interstitial for the ad, once its creative has shown. */
	private DalnoNixInterstitialActivity shown(String adJson) throws Exception {
		// The SDK is started before the interstitial is built.
		DalnoNix.start(app);
		final DalnoNixInterstitialActivity interstitial = interstitial(adJson);
		await("the creative", new Callable<Boolean>() {
			public Boolean call() {
				return creative(interstitial).getDrawable() != null;
			}
		});
		awaitEvent("ad_show");
		return interstitial;
	}

	private static ImageView creative(Activity interstitial) {
		return (ImageView) interstitial.findViewById(7777);
	}

	private static void awaitFinishing(final Activity interstitial) throws Exception {
		await("the interstitial finishing", new Callable<Boolean>() {
			public Boolean call() {
				return interstitial.isFinishing();
			}
		});
	}

	@Test
	public void theInterstitialShowsTheAdsCreativeAndItsCloseButtonTracksAdClose() throws Exception {
		DalnoNix.start(app);
		awaitAd(null);
		Activity activity = appActivity();
		DalnoNix.showAd(activity);
		// Built from the intent that showAd actually started, so it carries what the SDK put in
		// it.
		final Activity interstitial = Robolectric.buildActivity(DalnoNixInterstitialActivity.class, awaitStarted(activity)).setup().get();
		assertEquals("1001", awaitEvent("ad_show").get("impr_id"));
		assertTrue(creative(interstitial).getDrawable() != null);

		((ViewGroup) creative(interstitial).getParent()).getChildAt(1).performClick();
		assertEquals("1001", awaitEvent("ad_close").get("impr_id"));
		assertTrue(interstitial.isFinishing());
	}

	@Test
	public void theBackKeyDoesNothingWhileTheCreativeLoadsThenClosesTheAd() throws Exception {
		DalnoNix.start(app);
		final List<Runnable> held = new ArrayList<Runnable>();
		// AsyncTask work is queued in held instead of run, so the creative stays loading. Back is
		// expected to be consumed, returning true, without finishing.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable task) {
				held.add(task);
			}
		});
		Activity interstitial = interstitial(ad(0));
		assertTrue(interstitial.onKeyUp(KeyEvent.KEYCODE_BACK, BACK));
		assertFalse(interstitial.isFinishing());

		// Running the first held task lets the load finish. After that, back is expected to finish
		// the interstitial and send ad_close.
		held.get(0).run();
		awaitEvent("ad_show");
		assertTrue(interstitial.onKeyUp(KeyEvent.KEYCODE_BACK, BACK));
		assertTrue(interstitial.isFinishing());
		awaitEvent("ad_close");
	}

	@Test
	public void aSwipeAcrossTheCreativeTracksAdCloseAndATapDoesNot() throws Exception {
		Activity interstitial = shown(ad(0));
		View creative = creative(interstitial);
		// Raw x moves from 10 to 300, a 290 px drag right over 300 ms, with y nearly still.
		long now = SystemClock.uptimeMillis();
		creative.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		creative.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 150, 12, 0));
		creative.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_MOVE, 300, 14, 0));
		creative.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 300, 14, 0));
		assertFalse(interstitial.isFinishing());
		// Right after the up, the interstitial is not finishing yet and nothing was started, so
		// the swipe was not taken as a click.
		assertTrue(shadowOf(interstitial).getNextStartedActivity() == null);
		// Advancing the looper clock one second lets the dismiss animation end, after which
		// finishing and ad_close are expected.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(interstitial.isFinishing());
		awaitEvent("ad_close");
	}

	@Test
	public void aCreativeThatCannotBeLoadedOrTakesTenSecondsFinishesTheInterstitial() throws Exception {
		DalnoNix.start(app);
		// An image URL the server cannot serve. The interstitial is expected to finish both times.
		String missing = ad(0).replace("vert.png", "missing.png");
		awaitFinishing(interstitial(missing));

		DalnoNix.useCache = true;
		awaitFinishing(interstitial(missing));

		// This executor drops every task, so the creative never loads.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable task) {
			}
		});
		DalnoNix.useCache = false;
		Activity waiting = interstitial(ad(0));
		// Nine seconds in, the interstitial is still open; it is expected to finish once ten
		// seconds have passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertFalse(waiting.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(waiting.isFinishing());
	}

	/** The intent that a click on the shown ad starts. */
	private Intent clicked(String adJson) throws Exception {
		// Clicks the creative once the ad is shown, then returns whatever that click started.
		Activity interstitial = shown(adJson);
		creative(interstitial).performClick();
		return shadowOf(interstitial).getNextStartedActivity();
	}

	@Test
	public void aClickOpensAMarketOrWebStoreLinkInTheStoreAppOrWithoutItOnTheWeb() throws Exception {
		// A market link is expected to be opened as ACTION_VIEW with the same data.
		Intent store = clicked(ad(0));
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.example.puzzlegame", store.getDataString());
		assertEquals("market://details?id=com.example.racinggame", clicked(ad(1)).getDataString());

		String webStore = "https://play.google.com/store/apps/details?id=com.example.puzzlegame";
		// A browser is registered for the web store URL, and checkActivities makes starting an
		// unresolvable intent fail. With no store app, the web URL is expected instead.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "com.example.browser.Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(webStore)), browser);
		shadowOf(app).checkActivities(true);
		assertEquals(webStore, clicked(ad(0)).getDataString());
	}

	@Test
	public void aClickLoadsAWebLinkWhoseStoreRedirectBecomesAMarketIntent() throws Exception {
		// The click URL is swapped for a web page, which is expected to load in a WebView that is
		// the first child of the content's root.
		Activity interstitial = shown(new JSONObject(ad(1)).put("click_url", "https://www.example.com/racinggame").toString());
		creative(interstitial).performClick();
		ViewGroup root = (ViewGroup) ((ViewGroup) interstitial.findViewById(android.R.id.content)).getChildAt(0);
		WebView webView = (WebView) root.getChildAt(0);
		assertEquals("https://www.example.com/racinggame", shadowOf(webView).getLastLoadedUrl());

		// A store redirect inside the WebView is expected to be intercepted, turned into a market
		// intent that keeps the query, and to finish the interstitial.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://play.google.com/store/apps/details?id=com.example.racinggame&ref=ad"));
		assertEquals("market://details?id=com.example.racinggame&ref=ad", shadowOf(interstitial).getNextStartedActivity().getDataString());
		assertTrue(interstitial.isFinishing());
	}

	@Test
	public void aClickOnAnAction2AdLaunchesTheInstalledApp() throws Exception {
		// Registers a launcher activity for the package that ad(2) targets. The click is expected
		// to start it and finish the interstitial.
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "com.example.chessgame";
		launcher.activityInfo.name = "com.example.chessgame.Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.chessgame"), launcher);
		Activity interstitial = shown(ad(2));
		creative(interstitial).performClick();
		Intent launch = shadowOf(interstitial).getNextStartedActivity();
		assertEquals("com.example.chessgame", launch.getComponent().getPackageName());
		assertTrue(interstitial.isFinishing());
	}
}
