/*
 * Runs a static ad and event-tracking SDK around one lazily created singleton that holds the
 * application context, the current untagged ad and a map of ads keyed by tag. start reads flags
 * from the app's resources, logs an app_open event, fetches an untagged ad on a background thread
 * and resends events stored in a local database. fetchAd asks the server for a JSON array and
 * keeps the first ad whose package is not installed or whose action is 2. It then notifies either
 * the caller's listener or a one-shot internal listener set by showAd. showAd launches
 * DalnoNixInterstitialActivity with the ad as a JSON string and then fetches a replacement, while
 * failed event requests are stored and replayed later one second apart.
 */
package com.dalnonix.appszoomsdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DalnoNix {

	/**
	 * Static and shared by every call; null means no key, and each network path checks it first.
	 * Filled from the az_appkey string resource or, for one fixed package, from start(Context,
	 * String).
	 */
	static String appKey;
	/**
	 * True right after a manual key is set, so the next start(Context) treats the key as new and
	 * runs its startup work; start clears it at once.
	 */
	private static boolean appKeySetManually;
	/**
	 * Cleared by start when WRITE_EXTERNAL_STORAGE is missing and tracking-only mode is off;
	 * fetchAd preloads images only while both this and preloadImages are true.
	 */
	static boolean useCache = true;

	private static DalnoNix mDalnoNix;
	Context mContext;
    /**
     * Color resource id used as the interstitial background; 0 means none.
     */
    private int backgroundResourceId = 0;
    
    /**
     * One-shot listener installed by showAd when no untagged ad is ready; fetch threads and image
     * loader callbacks call it, and it resets itself to null after showing.
     */
    private OnAdFetchedToShowListener mCallbacks;
    private static boolean preloadImages;
    private static AZImageLoader imageLoader;

	private static final int AZSDKv = 30;

    /**
     * jsonObject holds the untagged ad and taggedJSONObjects maps each tag to its ad; both are
     * written on fetch threads and read on the caller's thread.
     */
    private JSONObject jsonObject, taggedJSONObjects;

	/**
	 * enabledLog gates Log and LogException; enableTesting switches request URLs to the sandbox
	 * path.
	 */
	private static boolean enabledLog, enableTesting;
	@SuppressLint("SimpleDateFormat") private static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	
	DalnoNix(){}
	
	/**
	 * Creates the singleton without a context, so members that read mContext need start or
	 * startFromReceiver to have run first.
	 */
	static DalnoNix getInstance(){
		if (mDalnoNix == null)
			mDalnoNix = new DalnoNix();
		return mDalnoNix;
	}

	private interface OnAdFetchedToShowListener {
		void onFetchedFinished();
	}

	/**
	 * Interface definition for a callback to be invoked when the Ad has been fetched.
	 */
	public interface OnAdFetchedListener {

	    /**
	     * Called when the fetch Ad is finished.
	     * It should be implemented from you.
	     * 
	     * @see #fetchAd() 
	     */
	    void onAdFetched();
	} 
	
	private void setContext(Context context){
		// Only the application context is kept, so the static singleton never holds on to an
		// Activity.
		mContext = context.getApplicationContext();
	}


	public static void start(Context context){
		if (mDalnoNix == null)
			mDalnoNix = new DalnoNix();
		mDalnoNix.setContext(context);
		mDalnoNix.setDebuggerOutput(context);

    	Log("SDK Version: " + AZSDKv, 1);

		// already_appKey is true only when a key was loaded by an earlier start and was not set
		// manually; then the startup block below is skipped and its else branch logs the
		// not-defined message. Example: first call, appKey null, so false and startup runs; second
		// call, key present, so true and nothing is fetched again.
		boolean already_appKey = true;
    	if (appKey == null || appKey.isEmpty() || appKeySetManually) already_appKey = false;
		appKeySetManually = false;
		// These read the az_test and az_preload_images flags; setAppKey keeps any non-empty key
		// already set, such as a manual one.
		mDalnoNix.setTesting(context);
        mDalnoNix.setPreloadImages(context);
		mDalnoNix.setAppKey(context);
		// With az_onlytracking true, no ad is fetched and missing storage permission does not turn
		// off the cache.
		boolean onlyTracking = mDalnoNix.isTrackingOnly(context);
		
		// The cache is settled and the image loader made before the ad fetch below can use them.
		if(!checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) && !onlyTracking) {
			Log("Error: WRITE_EXTERNAL_STORAGE permission denied, unable to use cache", 3);
			useCache = false;
		}
		// A new loader replaces any previous one on every start.
		imageLoader = new AZImageLoader(context);

		if (appKey != null && !already_appKey) {

			// Sends any install referrer saved in preferences before the app_open event.
			checkReferrer(context);

			trackEvent(context, null, "app_open", null);
			
			if (!onlyTracking)
				mDalnoNix.fetchAd();
			
			// Replays events that earlier failed to send.
			mDalnoNix.trackSavedEvents(context);

		} else
			Log("Error: appKey not defined!", 3);
		
		if(!checkPermission(context, Manifest.permission.INTERNET))
			Log("Error: INTERNET permission denied", 3);
	}

	/**
	 * Only for one fixed package name does this replace the key and drop stored ads; any other
	 * package gets a warning and the key argument is ignored. Both paths end in start(context),
	 * where appKeySetManually makes the new key's startup run.
	 */
	public static void start(Context context, String mAppKey){
        if (context.getPackageName().equals("com.androidzoom.hellosdk")){
            if (mDalnoNix == null)
                mDalnoNix = new DalnoNix();
            mDalnoNix.setAppKeyManually(mAppKey);
            mDalnoNix.taggedJSONObjects = null;
            mDalnoNix.jsonObject = null;
        } else {
            Log("Warning: method not available for your package. Calling \"start(context)\".", 2);
        }
		start(context);
	}
	
	/**
	 * Returns the text ERROR while AZOpenUDID is not initialized.
	 */
	static String getOpenUDID(){
		if (AZOpenUDID.isInitialized())
			return AZOpenUDID.getOpenUDID();
		else
			return "ERROR";
	}
	
	/**
	 * Lighter startup: sets context, debug flag and key, sends a pending referrer and saved
	 * events, but reads no test or preload flags, logs no app_open and fetches no ad.
	 */
	static void startFromReceiver(Context context){
		if (mDalnoNix == null)
			mDalnoNix = new DalnoNix();
		mDalnoNix.setContext(context);
		mDalnoNix.setDebuggerOutput(context);
		mDalnoNix.setAppKey(context);
		
		if (appKey != null){
			checkReferrer(context);
			
			mDalnoNix.trackSavedEvents(context);
		}else
			Log("Error: appKey not defined!", 3);
		
		if(!checkPermission(context, Manifest.permission.INTERNET))
			Log("Error: INTERNET permission denied", 3);
		
	}
	
	/**
	 * getIdentifier returns 0 for an unknown color name, which here also means no background; null
	 * resets to 0. Needs mContext set by start first.
	 */
	static public void setAdBackground(String resColorName){
		try {
			if (resColorName != null)
				getInstance().backgroundResourceId = getInstance().mContext.getResources().getIdentifier(resColorName, "color", getInstance().mContext.getPackageName());
			else
				getInstance().backgroundResourceId = 0;
		} catch (Resources.NotFoundException e) {
			getInstance().backgroundResourceId = 0;
			Log("Warn: wrong resource", 2);
		}
	}
	
	static int getAdBackground(){
		return getInstance().backgroundResourceId;
	}
	
	void fetchAd(){
		fetchAd(null, null);
	}

	public static void fetchAd(final String tag) {
		fetchAd(tag, null);
    }

    /**
     * Needs a key and a connection; each call starts its own thread, so the listener runs on that
     * thread rather than the UI thread.
     */
    public static void fetchAd(final String tag, final OnAdFetchedListener callbacks) {

		if (appKey != null){
			if (isOnline(getInstance().mContext)){

				Thread fetchAd = new Thread(){
					@Override
					public void run(){
						String urlParams = getInstance().prepareAdData(tag);
						// A null array means the request failed and is handled in the final else
						// branch.
						JSONArray jsonArray = AZNetworkAccess.getJSONArrayfromURL(urlParams, getInstance().mContext);
						if (jsonArray != null) {
							boolean adToShow = false;
							int jsonLength = jsonArray.length();
							for(int i=0; i<jsonLength; i++){
								try {
									// An ad is chosen when its pkg is not installed, or whenever
									// its action equals 2; the first match wins and the loop
									// stops. Example: for [installed A, uninstalled B], A is
									// skipped and B is stored.
									if (!getInstance().isPackageExisted(jsonArray.getJSONObject(i).getString("pkg"))
											|| (jsonArray.getJSONObject(i).has("action") && jsonArray.getJSONObject(i).getInt("action") == 2)){

										if (tag == null) {
											getInstance().jsonObject = jsonArray.getJSONObject(i);

											// With preloading on, the caller's listener fires at
											// once while the internal show listener waits for the
											// image callbacks; without it, the caller's listener
											// takes precedence and the internal one runs only when
											// no caller listener was given.
											if (useCache && preloadImages) {
                                                preloadImages(jsonArray.getJSONObject(i), tag, callbacks);
												if (callbacks != null)
													callbacks.onAdFetched();
                                            } else {
												if (callbacks != null)
													callbacks.onAdFetched();
												else if (getInstance().mCallbacks != null)
													getInstance().mCallbacks.onFetchedFinished();
											}
										} else {
											// The map is created on the first tagged ad and keeps
											// one ad per tag, replacing older ones.
											if (getInstance().taggedJSONObjects == null)
												getInstance().taggedJSONObjects = new JSONObject();
											getInstance().taggedJSONObjects.put(tag, jsonArray.getJSONObject(i));

                                            if (useCache && preloadImages) {
                                                preloadImages(jsonArray.getJSONObject(i), tag, callbacks);
												if (callbacks != null)
													callbacks.onAdFetched();
                                            } else {
												if (callbacks != null)
													callbacks.onAdFetched();
												else if (getInstance().mCallbacks != null)
													getInstance().mCallbacks.onFetchedFinished();
											}
										}
										adToShow = true;
										break;
									}
								} catch (JSONException j){ LogException(j);	}
							}
                            try {
                                // When every listed ad is already installed, an all_ads_installed
                                // event is sent for the first ad and a pending showAd is released;
                                // that showAd finds no ad and starts another fetch.
                                if (!adToShow && jsonLength > 0) {
                                    trackEvent(getInstance().mContext, tag, "all_ads_installed", jsonArray.getJSONObject(0));
                                    if (getInstance().mCallbacks != null)
                                        getInstance().mCallbacks.onFetchedFinished();
								}

								// The caller is notified even when no ad was chosen, so
								// isAdAvailable tells whether one exists.
								if (!adToShow && callbacks != null)
									callbacks.onAdFetched();

							} catch (JSONException j) { LogException(j);	}

						} else {
							// A failed request clears the untagged ad; a tagged ad was already
							// removed before the thread started.
							getInstance().jsonObject = null;
							if (getInstance().mCallbacks != null)
                                getInstance().mCallbacks.onFetchedFinished();
                        }
				    }
				};

				// The previous ad for this tag is dropped before the request starts, so
				// isAdAvailable reports false and showAd refetches until the new ad arrives.
				if (tag == null)
					getInstance().jsonObject = null;
				else if (getInstance().taggedJSONObjects != null && getInstance().taggedJSONObjects.has(tag))
					getInstance().taggedJSONObjects.remove(tag);

				fetchAd.start();
				
			}else
				Log("Error: no internet connection!", 3);
		}else{
			Log("Error: appKey not defined!", 3);
			if (mDalnoNix == null)
				Log.e("AZ - SDK", "Error: DalnoNix SDK not initialized");
		}
	}
	
	public static boolean isAdAvailable() {
		return isAdAvailable(null);
	}

	/**
	 * A null tag checks the untagged ad; any other tag is looked up in the map, which is false
	 * before any tagged fetch.
	 */
	public static boolean isAdAvailable(String tag) {
		if (mDalnoNix == null)
			Log.e("AZ - SDK", "Error: DalnoNix SDK not initialized");
		if (tag == null)
			return getInstance().jsonObject != null;
		if (getInstance().taggedJSONObjects != null)
			return getInstance().taggedJSONObjects.has(tag);
		return false;
	}
	
	/**
	 * When no untagged ad is stored this starts no fetch; it only installs a one-shot listener
	 * that shows the ad once a fetch finishes, replacing any listener already waiting.
	 */
	public static void showAd(final Activity activity) {
		
		if (mDalnoNix == null)
			Log.e("AZ - SDK", "Error: DalnoNix SDK not initialized");
		
		if (appKey != null){
	    	if (getInstance().jsonObject == null) {
				getInstance().mCallbacks = new OnAdFetchedToShowListener(){
					@Override
					public void onFetchedFinished(){
						showAd(activity, null);
						getInstance().mCallbacks = null;
					}
				};
			} else {
	    		showAd(activity, null);
			}
		} else
			Log("Error: appKey not defined!", 3);
	}


	/**
	 * When the requested ad is missing this starts a fetch and returns without showing, so the
	 * caller has to call again later.
	 */
	public static void showAd(final Activity activity, final String tag) {

		/* safety checks */
		if (mDalnoNix == null)
			Log.e("AZ - SDK", "Error: DalnoNix SDK not initialized");
        if (tag == null && getInstance().jsonObject == null) {
            Log("No ad available", 1);
            fetchAd(null, null);
            return;
        }
        else if (tag != null && getInstance().taggedJSONObjects == null) {
            Log("Warn: no ad for "+tag+" tag", 2);
            fetchAd(tag, null);
            return;
        }
        else if (tag != null && !getInstance().taggedJSONObjects.has(tag)){
            Log("Warn: no ad for "+tag+" tag", 2);
            fetchAd(tag, null);
            return;
        }

		if (appKey != null){

            // For close/exit tags the interstitial is started right away, without posting to the root view.
            if (tag != null && (tag.toLowerCase().contains("close") || tag.toLowerCase().contains("exit"))) {
                showAdRun(activity, tag);
            } else {

                // Other tags are posted to the root view's queue so the launch runs on the UI
                // thread, which also covers calls arriving from fetch threads.
                activity.getWindow().getDecorView().getRootView().post(new Starter(activity, tag));
            }
		} else
			Log("Error: appKey not defined!", 3);
	}

    /**
     * Carries the activity and tag until the posted launch runs.
     */
    private static class Starter implements Runnable{          //private call only here
        private Activity activity;
        private String tag;

        public Starter(Activity activity, String tag){
            this.activity = activity;
            this.tag = tag;
        }
        @Override
        public void run() {
            showAdRun(activity, tag);
        }
    }

    /**
     * Finishing activities are skipped. After a launch attempt that did not return early,
     * fetchAd(tag) requests the next ad, which also removes the one just shown from storage.
     */
    private static void showAdRun(final Activity activity, String tag) {
        if (activity != null && !activity.isFinishing()){
            try {
                if (isOnline(activity)) {
                    try {
                        Intent mIntent = new Intent(activity, DalnoNixInterstitialActivity.class);
                        // SINGLE_TOP reuses an interstitial already at the top of the task instead
                        // of stacking a second one.
                        mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // A null tag uses the untagged ad, otherwise the map entry; with neither,
                        // it returns without fetching.
                        if (tag == null && getInstance().jsonObject != null) {
                            mIntent.putExtra("jsonObject", getInstance().jsonObject.toString());
                        } else if (getInstance().taggedJSONObjects != null && getInstance().taggedJSONObjects.has(tag)) {
                            mIntent.putExtra("jsonObject", getInstance().taggedJSONObjects.getJSONObject(tag).toString());
                        } else
                            return;
                        mIntent.putExtra("tag", tag);
                        activity.startActivity(mIntent);
                        // Zero resources remove the opening animation.
                        activity.overridePendingTransition(0, 0);
                        Log("Showing Ad", 1);
                    } catch (JSONException e) {
                        LogException(e);
                    }
                    fetchAd(tag);
                } else
                    Log("Error: no internet connection!", 3);
            } catch (ActivityNotFoundException anfe) {
                Log("Error showing interstitial, have you declared the interstitial activity in your AndroidManifest.xml?", 3);
            }
        }
    }
	
	/**
	 * The URL, with its timestamp, is built before the connection check, so a stored event keeps
	 * the time it happened when replayed. A null response or being offline stores the whole URL
	 * for a later retry.
	 */
	static void trackEvent(Context mContext, String tag, String event, JSONObject jsonObject){
		
		if (appKey != null){

			final String urlParams = prepareData(tag, event, jsonObject);
			if (isOnline(mContext)){

				Thread eventTracking = new Thread(){
					@Override
					public void run(){
						
						String response = AZNetworkAccess.getStringfromUrl(urlParams, mContext);
						// if the request failed, save the event and retry later on
						if (response == null)	saveEvent(mContext, urlParams);

					}};

				eventTracking.start();

			} else {
				saveEvent(mContext, urlParams);
				Log("Error: no internet connection!", 3);
			}
		} else
			Log("Error: appKey not defined!", 3);
		
	}
	
	
	/**
	 * Stores the complete event URL as one row; a SQLite error is only logged and the event is
	 * then dropped.
	 */
	private static void saveEvent(Context mContext, String theObject){
		try {
			AZEventDBAdapter eventDBAdapter = new AZEventDBAdapter(mContext);
			eventDBAdapter.open();
			eventDBAdapter.createEvent(theObject);
			eventDBAdapter.close();
		} catch (SQLiteException s) { LogException(s); }
		
	}
	
	/**
	 * Runs only when online; a database read error is logged and nothing is sent.
	 */
	private void trackSavedEvents(Context mContext){
		
		if (isOnline(mContext)){
			
			List<String> eventsList = null;

			try {
				AZEventDBAdapter eventDBAdapter = new AZEventDBAdapter(mContext);
				eventDBAdapter.openRead();
				eventsList = eventDBAdapter.getAllEvents();			
				eventDBAdapter.close();
			} catch (SQLException s) { LogException(s);	}
			
			if (eventsList != null)
				trackEventsList(mContext, eventsList);
			
		}
		
	}
	
	/**
	 * One thread replays URLs in list order and deletes a row only after a non-null response, so
	 * failures stay for the next start. It waits one second after each request, so three events
	 * take at least about three seconds.
	 */
	private static void trackEventsList(final Context mContext, final List<String> eventsList){
		final int eventsCount = eventsList.size();

		if (eventsCount > 0){
			
			Thread eventTracking = new Thread(){
				@Override
				public void run(){
					
					for(int i=0; i < eventsCount; i++){
						
						String response = AZNetworkAccess.getStringfromUrl(eventsList.get(i), mContext);
						
						if (response != null){
							AZEventDBAdapter eventDBAdapter = new AZEventDBAdapter(mContext);
							eventDBAdapter.open();
							eventDBAdapter.removeEvent(eventsList.get(i));
							eventDBAdapter.close();
						}
						
						try {
							synchronized (this) {
								wait(1000);
							}
						} catch (InterruptedException ex) {
							LogException(ex);
						}
					}
				
				}
			};
			
			eventTracking.start();
			
		}
	}

	/**
	 * Builds an event GET URL: sandbox or live path, then app_key, sdk_v, optional tag, event and
	 * event_ts. From jsonObject only one of impr_id, pkg or referrer is added, in that order of
	 * priority; a JSONException yields the empty string.
	 */
	private static String prepareData(String tag, String event, JSONObject jsonObject) {

		String url = "https://www.adserver.example/";
		if (isTesting())
			url = url+"sdk_sandbox/";
		else
			url = url+"sdk/";
		url = url+"eventTracking";

		String urlParams = "";
		
		try {

			// build the event tracking URL
			
			Uri.Builder uri = Uri.parse(url).buildUpon();
			uri.appendQueryParameter( "app_key", appKey);
			uri.appendQueryParameter( "sdk_v", AZSDKv +"");
			if (tag != null) uri.appendQueryParameter( "tag", tag);

			uri.appendQueryParameter( "event", event);
			// Milliseconds divided by 1000 and cast to int give whole seconds; for example 5999 ms
			// becomes 5.
			uri.appendQueryParameter( "event_ts", (int)(System.currentTimeMillis()/1000)+"");
			
			if (jsonObject != null){
				if (jsonObject.has("impr_id"))
					uri.appendQueryParameter( "impr_id", jsonObject.getString("impr_id"));
				else if (jsonObject.has("pkg"))
					uri.appendQueryParameter( "pkg", jsonObject.getString("pkg"));
				else if (jsonObject.has("referrer"))
					uri.appendQueryParameter("referrer", jsonObject.getString("referrer"));
			}

			urlParams = uri.build().toString();
			
		} catch (JSONException j) { LogException(j); }
		
		return urlParams;
	}
	
	
	
	/**
	 * Adds the app package, optional tag, default display size in pixels as WIDTHxHEIGHT (such as
	 * 1080x1920), manufacturer and model; istablet and iswifi appear only when true.
	 */
	private String prepareAdData(String tag) {

		String url = "https://www.adserver.example/";
		if (isTesting())
			url = url+"sdk_sandbox/";
		else
			url = url+"sdk/";

		url = url+"fetchAd";

		Uri.Builder uri = Uri.parse(url).buildUpon();
		uri.appendQueryParameter( "app_key", appKey);
		uri.appendQueryParameter( "sdk_v", AZSDKv +"");
		uri.appendQueryParameter( "app_pkg", mContext.getPackageName());
		
		if (tag != null) uri.appendQueryParameter("tag", tag);
		
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
        int height = display.getHeight();
        uri.appendQueryParameter( "screen", width+"x"+height);
        uri.appendQueryParameter( "manufact", Build.MANUFACTURER);
        uri.appendQueryParameter( "model", Build.MODEL);
        
        if (isTablet()) uri.appendQueryParameter( "istablet", "1");
        if (isWifiConn(mContext)) uri.appendQueryParameter( "iswifi", "1");

		return uri.build().toString();
	}

	static AZImageLoader getImageLoader() {
		return imageLoader;
	}

	/**
	 * Keeps any non-empty key. Otherwise reads az_appkey; a missing resource gives id 0, and
	 * getString then throws NotFoundException, which is caught. Keys shorter than 16 characters
	 * are rejected and reset to null.
	 */
	private void setAppKey(Context mContext){

        if (appKey != null && !appKey.isEmpty())
            return;

		try {
			appKey = mContext.getResources().getString(mContext.getResources().getIdentifier("az_appkey", "string", mContext.getPackageName()));
			if (appKey.length() < 16){
				Log("Error: Wrong appKey!", 3);
				appKey = null;
			}
		} catch (NullPointerException n) {
			Log("Error: appKey not defined!", 3);
		} catch (Resources.NotFoundException nf) {
			Log("Error: appKey not defined!", 3);
		}

	}

    private void setAppKeyManually(String mAppKey){
        appKey = mAppKey;
        appKeySetManually = true;
    }
	
	/**
	 * A missing az_debug resource turns logging off.
	 */
	private void setDebuggerOutput(Context mContext){
		try {
			enabledLog = mContext.getResources().getBoolean(mContext.getResources().getIdentifier("az_debug", "bool", mContext.getPackageName()));
		} catch (NullPointerException n) {
			enabledLog = false;
		} catch (Resources.NotFoundException n) {
			enabledLog = false;
		}
	}
	/**
	 * A missing az_onlytracking resource means full ad mode.
	 */
	private boolean isTrackingOnly(Context mContext){
		try {
			return mContext.getResources().getBoolean(mContext.getResources().getIdentifier("az_onlytracking", "bool", mContext.getPackageName()));
		} catch (NullPointerException n) { return false;
		} catch (Resources.NotFoundException n) {
			return false; }
	}

    /**
     * A missing az_test resource selects the live path.
     */
    private void setTesting(Context mContext){
        try {
            enableTesting = mContext.getResources().getBoolean(mContext.getResources().getIdentifier("az_test", "bool", mContext.getPackageName()));
        } catch (NullPointerException n) {
            enableTesting = false;
        } catch (Resources.NotFoundException n) {
            enableTesting = false;
        }
    }

    /**
     * Unlike the other flags, a missing resource turns preloading on.
     */
    private void setPreloadImages(Context mContext){
        try {
            preloadImages = mContext.getResources().getBoolean(mContext.getResources().getIdentifier("az_preload_images", "bool", mContext.getPackageName()));
        } catch (NullPointerException n) {
            preloadImages = true;
        } catch (Resources.NotFoundException n) {
            preloadImages = true;            }
    }

    /**
     * Loads the vertical and horizontal images, each read from its url field. A finished load of
     * either one calls the internal show listener. A vertical load error is ignored, while a
     * horizontal error calls it only if the failed URL matches the image for the current
     * orientation. A loader not yet created by start ends in the caught NullPointerException.
     */
    private static void preloadImages(final JSONObject jsonObject, String tag, OnAdFetchedListener callbacks) {
        try {
            if (jsonObject.has("img_vert")) {
                getImageLoader().DisplayImage(
                        jsonObject.getJSONObject("img_vert").getString("url"),
                        null,
                        new AZImageLoader.ImageLoaderCallbacks(){
                            @Override
                            public void onLoaded() {
                                if (getInstance().mCallbacks != null)
                                    getInstance().mCallbacks.onFetchedFinished();
                            }

                            @Override
                            public void onImageError(String url) {    }
                        }
                );
            }
            if (jsonObject.has("img_hori")){
                getImageLoader().DisplayImage(
                        jsonObject.getJSONObject("img_hori").getString("url"),
                        null,
                        new AZImageLoader.ImageLoaderCallbacks(){
                            @Override
                            public void onLoaded() {
                                if (getInstance().mCallbacks != null)
                                    getInstance().mCallbacks.onFetchedFinished();
                            }

                            @Override
                            public void onImageError(String url) {
                                try {
                                    int mOrientation = getInstance().mContext.getResources().getConfiguration().orientation;
                                    if (mOrientation == Configuration.ORIENTATION_LANDSCAPE && jsonObject.getJSONObject("img_hori").getString("url").equals(url)) {
                                        if (getInstance().mCallbacks != null)
                                            getInstance().mCallbacks.onFetchedFinished();
                                    } else if (mOrientation == Configuration.ORIENTATION_PORTRAIT && jsonObject.getJSONObject("img_vert").getString("url").equals(url)) {
                                        if (getInstance().mCallbacks != null)
                                            getInstance().mCallbacks.onFetchedFinished();
                                    }
                                } catch (JSONException j) { LogException(j); }
                            }
                        }
                );
            }
        } catch (JSONException j) { LogException(j);
        } catch (NullPointerException n) { LogException(n); }
    }
	
	static boolean isTesting(){
		return enableTesting;
	}
	
	private static boolean checkPermission(Context mContext, final String permission){
		// checkCallingOrSelfPermission also counts permissions of the calling process.
		int res = mContext.checkCallingOrSelfPermission(permission);
		if(res == PackageManager.PERMISSION_GRANTED) 
			return true;
		else
			return false;
	}
	
	/**
	 * Levels 0 to 3 map to verbose, debug, warning and error; other levels, and every level while
	 * logging is off, print nothing.
	 */
	static void Log(String message, int logLevel){
		if (enabledLog){
			if (logLevel == 0)
		    	Log.v("AZ - SDK", message);
		    else if (logLevel == 1)
		    	Log.d("AZ - SDK", message);
		    else if (logLevel == 2)
		    	Log.w("AZ - SDK", message);
		    else if (logLevel == 3)
		    	Log.e("AZ - SDK", message);
		}
	}

	static void LogException(Exception message){
		if (enabledLog)
			message.printStackTrace();
	}

    /**
     * Scans the full installed-application list for an exact package-name match.
     */
    private boolean isPackageExisted(String targetPackage){
        PackageManager pm = mContext.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(targetPackage)) return true;
        }
        return false;
    }
    
	/**
	 * A referrer saved under DalnoNixInstallReferrer is sent as app_referrer and then removed with
	 * commit, so each saved value is tracked once; trackEvent stores it when offline.
	 */
	static void checkReferrer(Context mContext){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		if(sharedPreferences.getString("DalnoNixInstallReferrer", null)!=null){
			try {
				trackEvent(mContext, null, "app_referrer", new JSONObject().put("referrer", sharedPreferences.getString("DalnoNixInstallReferrer", "")));					
			} catch (JSONException e) { LogException(e); }
			Log("Tracking referrer", 1);
			sharedPreferences.edit().remove("DalnoNixInstallReferrer").commit();
		}
	}

    /**
     * Connected or connecting counts as online. Without ACCESS_NETWORK_STATE the SecurityException
     * is treated as online, so requests are still tried.
     */
    private static boolean isOnline(Context mContext) {
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting())
                return true;
            return false;
        } catch (SecurityException s) {
            Log("Error: ACCESS_NETWORK_STATE permission denied", 3);
            return true;
        }
    }
    
    /**
     * On SecurityException this also returns true, so iswifi=1 is sent.
     */
    private static boolean isWifiConn(Context mContext){
    	try {
    		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    	NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    	return networkInfo != null && networkInfo.isConnected();
		} catch (SecurityException s) {
			Log("Error: ACCESS_NETWORK_STATE permission denied", 3);
			return true;
		}
    	
    }

    /**
     * Large and xlarge screen layouts count as tablets; a missing context gives false.
     */
    static boolean isTablet(){
    	try {
    		return (getInstance().mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		} catch (NullPointerException n) {
			LogException(n);
		}
        return false;
    }
    
    static boolean classExists(String className){
		try {
			Class.forName(className);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Builds an app view map to probe the analytics library: 3 when that works, 2 when its classes
	 * cannot be loaded, 0 on any other exception.
	 */
	static int packageVersion(Tracker mTracker){

		try {
			MapBuilder.createAppView().set("&cd", "Interstitial from ").build();
			return 3;
		} catch (NoClassDefFoundError m) {
			return 2;
		} catch (Exception e) {
			return 0;
		}
	}
	
}
