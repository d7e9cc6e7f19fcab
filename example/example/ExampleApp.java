/*
 * The example start: an app's activity that integrates the SDK as an app does, run under
 * Robolectric (the host here) against the ad server stand-in, which it starts and points the
 * JVM's proxy settings at. It prints the events the stand-in received and the interstitial that
 * was started with the ad. Run it with:  mvn -q test -Dtest=ExampleApp
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import com.dalnonix.appszoomsdk.DalnoNix;
import com.dalnonix.appszoomsdk.DalnoNixInterstitialActivity;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

	/** What an integrating app does in its launch activity. */
	public static class ExampleActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(new TextView(this));
			DalnoNix.start(this);
			DalnoNix.fetchAd(null, new DalnoNix.OnAdFetchedListener() {
				@Override
				public void onAdFetched() {
					DalnoNix.showAd(ExampleActivity.this);
				}
			});
		}
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		AdServer server = new AdServer(0);

		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		Intent interstitial = null;
		for (int i = 0; i < 100 && interstitial == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			interstitial = shadowOf(activity).getNextStartedActivity();
		}
		if (interstitial == null)
			throw new AssertionError("no interstitial was started");
		System.out.println("started " + interstitial.getComponent().getShortClassName() + " with the ad " + interstitial.getStringExtra("jsonObject"));

		Robolectric.buildActivity(DalnoNixInterstitialActivity.class, interstitial).setup();
		for (int i = 0; i < 100 && !received(server, "ad_show"); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("events the ad server received:");
		for (Map<String, String> event : server.events)
			System.out.println("  " + event.get("event") + " " + event);
		server.stop();
	}

	private static boolean received(AdServer server, String event) {
		for (Map<String, String> query : server.events)
			if (event.equals(query.get("event")))
				return true;
		return false;
	}
}
