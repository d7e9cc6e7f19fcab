/*
 * Drives the Unity bridge from a Robolectric activity through start, fetch, availability check and
 * show. Results are read from the messages the UnityPlayer stub keeps; fetchAd names the game
 * object and method that receive the result, so READY arrives as AdManager.OnAdFetched(READY).
 */
package com.dalnonix.appszoomsdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.unity3d.player.UnityPlayer;

public class UnityBridgeTest extends SdkTestBase {

	@Test
	public void aUnityGameStartsFetchesChecksAndShowsAnAd() throws Exception {
		DalnoNixUnityBridge game = Robolectric.buildActivity(DalnoNixUnityBridge.class).setup().get();
		DalnoNixUnityBridge.start(game);
		awaitEvent("app_open");

		DalnoNixUnityBridge.fetchAd(game, "", "AdManager", "OnAdFetched");
		await("READY sent to the game", new Callable<Boolean>() {
			public Boolean call() {
				return UnityPlayer.sentMessages.contains("AdManager.OnAdFetched(READY)");
			}
		});
		assertTrue(DalnoNixUnityBridge.isAdAvailable(game, ""));
		// Only the empty tag was fetched, so tag "level" has no ad.
		assertFalse(DalnoNixUnityBridge.isAdAvailable(game, "level"));

		DalnoNixUnityBridge.showAd(game, "");
		// Showing with the empty tag starts an activity with no tag extra.
		assertNull(awaitStarted(game).getStringExtra("tag"));
	}
}
