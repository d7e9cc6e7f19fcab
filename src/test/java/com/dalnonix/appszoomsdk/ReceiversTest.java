/*
 * Tests the SDK's broadcast receivers for package install and uninstall and for the install
 * referrer. Referrer broadcasts go through sendBroadcast with the main looper idled, while package
 * broadcasts are handed straight to the matching manifest receivers. Results are read from server
 * events and from the DalnoNixInstallReferrer key in the default SharedPreferences.
 */
package com.dalnonix.appszoomsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

public class ReceiversTest extends SdkTestBase {

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		// Idling runs the receiver's delivery on the main looper before the test asserts anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Robolectric registers manifest receivers by action alone, so a package broadcast, which
	 * carries data, matches none: it is handed to the manifest's receiver as the system would.
	 */
	private void deliverToManifestReceiver(Intent intent) {
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers())
			if (wrapper.intentFilter.hasAction(intent.getAction()))
				wrapper.broadcastReceiver.onReceive(app, intent);
	}

	@Test
	public void packageAddedAndRemovedTrackInstallAndUninstallButAnUpdateNothing() throws Exception {
		// EXTRA_REPLACING marks an update. The final count of one app_install shows that only the
		// new package was tracked.
		deliverToManifestReceiver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.updated")).putExtra(Intent.EXTRA_REPLACING, true));
		deliverToManifestReceiver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.newgame")));
		assertEquals("com.example.newgame", awaitEvent("app_install").get("pkg"));
		deliverToManifestReceiver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.oldgame")));
		assertEquals("com.example.oldgame", awaitEvent("app_uninstall").get("pkg"));
		assertEquals(1, count("app_install"));
	}

	@Test
	public void aReferrerIsTrackedDecodedAtOnceWhenStarted() throws Exception {
		DalnoNix.start(app);
		// The referrer arrives URL-encoded, and the event is expected to carry it decoded, with =
		// and & restored.
		broadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dnews%26utm_medium%3Dmail"));
		assertEquals("utm_source=news&utm_medium=mail", awaitEvent("app_referrer").get("referrer"));
	}

	@Test
	public void aMalformedOrMissingReferrerIsStoredAsSuchAndTrackedAtTheNextStart() throws Exception {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
		// A cut-off escape is expected to be stored as error/malformed; a broadcast with no
		// referrer extra then overwrites it with direct.
		broadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3"));
		assertEquals("error/malformed", preferences.getString("DalnoNixInstallReferrer", null));

		broadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
		assertEquals("direct", preferences.getString("DalnoNixInstallReferrer", null));

		// Start is expected to send only the last stored value as app_referrer and then remove the
		// key.
		DalnoNix.start(app);
		assertEquals("direct", awaitEvent("app_referrer").get("referrer"));
		assertNull(preferences.getString("DalnoNixInstallReferrer", null));
	}
}
