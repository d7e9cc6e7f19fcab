package com.dalnonix.appszoomsdk;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class DalnoNixUnityBridge extends UnityPlayerActivity {
	/**
	 * The DalnoNix call is posted to the activity's UI thread, so this returns before it runs.
	 */
	public static void start(final UnityPlayerActivity mActivity) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				DalnoNix.start(mActivity);
			}
		});
	}
	
	public static void fetchAd(final UnityPlayerActivity mActivity, final String tag) {
	    // With empty names, no listener is registered and Unity gets no callback.
	    fetchAd(mActivity, tag, "", "");
	}
	
	public static void fetchAd(final UnityPlayerActivity mActivity, final String tag,
	        final String gameObject, final String methodName) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {

			    DalnoNix.OnAdFetchedListener onAdFetchedListener = null;
			    
			    // Both names must be non-empty, otherwise the listener stays null.
			    if (!gameObject.isEmpty() && !methodName.isEmpty()) {

			        onAdFetchedListener = new DalnoNix.OnAdFetchedListener() {
			            public void onAdFetched() {
			                // report back to Unity the fetched status
			                DalnoNixUnityBridge.callbackToUnityMethod(gameObject, methodName);
			            }
			        };
			    }
			    
				DalnoNix.fetchAd(tag, onAdFetchedListener);
			}
		});
	}	
	
	public static void showAd(final UnityPlayerActivity mActivity, final String tag) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				// An empty tag selects the untagged overload. The tag must not be null.
				if (!tag.isEmpty()) {
					DalnoNix.showAd(mActivity, tag);
				}
				else {
					DalnoNix.showAd(mActivity);
				}
			}
		});
	}	
	
	/**
	 * Unlike the other methods, this runs on the caller's thread.
	 */
	public static boolean isAdAvailable(final UnityPlayerActivity mActivity, final String tag) {
		boolean adAvailability = false;
		if (!tag.isEmpty()) {
			adAvailability = DalnoNix.isAdAvailable(tag);
		}
		else {
			adAvailability = DalnoNix.isAdAvailable();
		}
		return adAvailability;
	}
	
	private static void callbackToUnityMethod(String gameObject, String methodName) {
	    // Unity receives the literal string "READY" as the method argument.
	    UnityPlayer.UnitySendMessage(gameObject, methodName, "READY");
	}
}
