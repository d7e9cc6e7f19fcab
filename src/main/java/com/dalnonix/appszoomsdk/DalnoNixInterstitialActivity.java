/*
 * Shows a full-screen interstitial ad built from a JSON string passed in the launching Intent,
 * then either follows the ad's click URL or launches an installed app. onCreate parses the JSON
 * and builds the whole view tree in code: a root layout, a hidden zero-size WebView, a loader, and
 * a centered creative with a close button. setInterstitialData then starts a 10-second timeout and
 * loads the creative image, either through the shared image loader with callbacks or through a
 * private AsyncTask. A successful load slides the creative in, cancels the timeout, tracks
 * "ad_show" and clears the loading flag. The loading and animationRunning flags decide whether the
 * close button, swipe dismiss, back key and creative clicks do anything.
 */
package com.dalnonix.appszoomsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import com.dalnonix.appszoomsdk.AZImageLoader.ImageLoaderCallbacks;

public class DalnoNixInterstitialActivity extends Activity {
	
    /**
     * Parsed ad description, set in onCreate; read for image URLs and sizes, the click target, the
     * package name, and as the payload of every tracking event.
     */
    private JSONObject jsonObject;
    /**
     * Passed unchanged to each trackEvent call.
     */
    private String tag;
    private AnimationSet backgroundAnimation;
    private AnimationSet slideInAnimation;
    private AnimationSet loaderAnimation;
    private AnimationSet onClickAnimation;
    private RelativeLayout rootInterstitial;
    private RelativeLayout centerBlock;
    private ImageView creativeView;
    private View loaderImage;
    private RelativeLayout loaderLayout;
    private WebView myWebView;
    /**
     * True while the background fade or the slide-in runs; the back key does nothing while it is
     * set.
     */
    private boolean animationRunning = false;
    /**
     * Starts true and turns false only once the creative is shown; a click sets it true again.
     * While true, the close button, swipe dismiss, back key and further clicks are ignored.
     */
    private boolean loading = true;
    /**
     * 10-second timeout created in setInterstitialData; cancelled when the image loads or fails,
     * and restarted when the creative is clicked.
     */
    private CountDownTimer mCountDownTimer;
    /**
     * A value of 2 launches the app named by "pkg"; any other value, including the default 1 when
     * the key is absent, opens "click_url".
     */
    private int mAction;
    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE); //Removing title Bar
	    
	    String jsonString = getIntent().getStringExtra("jsonObject");
	    tag = getIntent().getStringExtra("tag");

	    try {
	    	if (jsonString != null) {
	    		jsonObject = new JSONObject(jsonString);
	    	} else {
	    		// finish() does not return from this method, so with no extra the has() call below
	    		// runs on a null field and throws NullPointerException, which the second catch
	    		// handles.
	    		finish();
	    	}
	    	
	    	if (jsonObject.has("action")) {
	    		mAction = jsonObject.getInt("action");
			} else {
				mAction = 1;
			}
	    	
	    	// The orientation is read once and drives both the creative's sizing and which image
	    	// key is preferred.
	    	int orientation = getResources().getConfiguration().orientation;
	    	// Must run before setInterstitialData, which uses creativeView, centerBlock,
	    	// loaderLayout and slideInAnimation created here.
	    	setMyContentView(orientation);
	    	
	    	setInterstitialData(orientation);
	    	
		} catch (JSONException e) {
			DalnoNix.Log("Error: JSON error", 3); 
			DalnoNix.LogException(e);
			finishInterstitial();
		} catch (NullPointerException n) {
			DalnoNix.Log("Error: JSON error", 3); 
			DalnoNix.LogException(n);
			finishInterstitial();
		}

	}
	
	private void setMyContentView(int orientation) {
		
		
		rootInterstitial = new RelativeLayout(this);
		rootInterstitial.setBackgroundColor(Color.parseColor("#2a2a32"));
		
		// A nonzero value is treated as a resource ID and replaces the default background colour.
		if (DalnoNix.getAdBackground() != 0) {
			rootInterstitial.setBackgroundResource(DalnoNix.getAdBackground());
		}
		
		LayoutParams rootParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		centerBlock = new RelativeLayout(this);
		centerBlock.setLayoutParams(rootParams);
		
		// Runs before setCloseButton because the close button's alignment rules refer to the ID
		// that setCreativeView gives the creative.
		creativeView = setCreativeView(orientation);
		
		onClickAnimation = prepareOnClickAnimation();
		backgroundAnimation = prepareBackgroundAnimation();

		View closeButton = setCloseButton();
		
		// Also creates loaderImage and loaderAnimation, which Starter uses.
		loaderLayout = setLoaderLayout();
		
		// The WebView has zero size and stays invisible; it only follows the click URL so that
		// redirects can be caught in AZWebViewClient.
		LayoutParams webviewParams = new LayoutParams (0, 0);
		
		myWebView = new WebView(this);
		myWebView.setLayoutParams(webviewParams);
		myWebView.setWebViewClient(new AZWebViewClient());
		myWebView.setVisibility(View.INVISIBLE);
		WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		
		LayoutParams poweredParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		poweredParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		poweredParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		poweredParams.setMargins(0, 0, 0, convertDpToPixel(6));
		
		TextView poweredBy = new TextView(this);
		poweredBy.setLayoutParams(poweredParams);
		poweredBy.setText("Powered by Dalnonix");
		poweredBy.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		poweredBy.setTextColor(Color.parseColor("#9a9aa0"));
		
		// The order of addView sets the z-order, so centerBlock sits above the loader until a
		// click brings the loader to the front.
		centerBlock.addView(creativeView);
		centerBlock.addView(closeButton);
		rootInterstitial.addView(myWebView);
		rootInterstitial.addView(loaderLayout);
		rootInterstitial.addView(poweredBy);
		rootInterstitial.addView(centerBlock);
		setContentView(rootInterstitial, rootParams);
		
		// Posting defers both animations to the message queue, so they start after setContentView
		// has taken effect.
		loaderImage.post(new Starter());
	}
	
	
	/**
	 * Starts the spinner and fades in the whole root; the fade's start listener hides centerBlock
	 * until the slide-in shows it.
	 */
	class Starter implements Runnable {
		public void run() {
			loaderImage.startAnimation(loaderAnimation);
			rootInterstitial.startAnimation(backgroundAnimation);
		}
	}
	
	private void setInterstitialData(int orientation) {
		// Fires onFinish after 10000 ms; the 1000 ms ticks are unused. On timeout it stops any
		// WebView load and closes the ad.
		mCountDownTimer = new CountDownTimer(10000, 1000)  {

		     @Override
		     public void onTick(long millisUntilFinished) {
		     }

		     @Override
		     public void onFinish() {
		    	myWebView.stopLoading();
		    	DalnoNix.Log("Error: Interstitial timeout", 3);
		    	finishInterstitial();
		     }
		  }.start();
		
		try {
			
			// Portrait prefers "img_vert" and falls back to "img_hori"; the landscape branch below
			// uses the reverse order, matching setCreativeView.
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				
				String imageUrl;
				if (jsonObject.has("img_vert")) {
					imageUrl = jsonObject.getJSONObject("img_vert").getString("url");
				} else if (jsonObject.has("img_hori")) {
					imageUrl = jsonObject.getJSONObject("img_hori").getString("url");
				} else {
					imageUrl = null;
				}
				
				// The cache path needs both the flag and a URL. Otherwise DownloadImageTask runs
				// even with a null URL: opening it throws, the task yields null, and onPostExecute
				// closes the ad.
				if (DalnoNix.useCache && imageUrl != null) { //Uses imageLoader cache for loading images.
					DalnoNix.getImageLoader().DisplayImage(imageUrl, creativeView, new ImageLoaderCallbacks() { //Using callbacks on image load and errors. 
						
						@Override
						public void onLoaded() {
							centerBlock.startAnimation(slideInAnimation);
							mCountDownTimer.cancel();
							DalnoNix.trackEvent(DalnoNixInterstitialActivity.this, tag, "ad_show", jsonObject);
							loading = false;
						}

						@Override
						public void onImageError(String url) {
							mCountDownTimer.cancel();
							// Only closes when nothing has been drawn yet, so an error after an
							// image is already shown leaves the ad open.
							if (creativeView.getDrawable() == null) {
								DalnoNix.Log("Error: Creativity error from ImageLoader. Url: " + imageUrl, 3);
								finishInterstitial();
							}
						}
					});
				} else { //Uses AsyncTask to load Image.
					new DownloadImageTask(creativeView).execute(imageUrl);
				}
			} else {
				
				String imageUrl;
				if (jsonObject.has("img_hori")) {
					imageUrl = jsonObject.getJSONObject("img_hori").getString("url");
				} else if (jsonObject.has("img_vert")) {
					imageUrl = jsonObject.getJSONObject("img_vert").getString("url");
				} else {
					imageUrl = null;
				}
				
				if (DalnoNix.useCache && imageUrl != null) { //Uses imageLoader cache for loading images.
					DalnoNix.getImageLoader().DisplayImage(imageUrl, creativeView, new ImageLoaderCallbacks() { //Using callbacks on image load and errors. 
						
						@Override
						public void onLoaded() {
							centerBlock.startAnimation(slideInAnimation);
							mCountDownTimer.cancel();
							DalnoNix.trackEvent(DalnoNixInterstitialActivity.this, tag, "ad_show", jsonObject);
							loading = false;
						}

						@Override
						public void onImageError(String url) {
							mCountDownTimer.cancel();
							if (creativeView.getDrawable() == null) {
								DalnoNix.Log("Error: Creativity error from ImageLoader. Url: " + imageUrl, 3);
								finishInterstitial();
							}
						}
					});
				} else { //Uses AsyncTask to load Image.
					new DownloadImageTask(creativeView).execute(imageUrl);
				}
			}
		} catch (JSONException j) {
			DalnoNix.Log("Error: JSON error", 3);
			DalnoNix.LogException(j);
			finishInterstitial();
		} catch (NullPointerException n) { 
			DalnoNix.Log("Error: NullPointer error", 3);
			DalnoNix.LogException(n);
			finishInterstitial();
		}
		
		creativeView.setOnClickListener(new View.OnClickListener() {
			
			@SuppressLint("NewApi")
			@Override
            public void onClick(View v) {
				// Clicks before the creative has loaded, or while a click is already being
				// handled, are ignored.
				if (!loading) {
					if (mAction != 2) {
						// Setting loading blocks closing and repeat clicks. Restarting the timer
						// closes the ad after 10 s if the URL never leads to a store.
						loading = true;
						mCountDownTimer.start();
						loaderLayout.setVisibility(View.VISIBLE);
						loaderLayout.bringToFront();
						
						centerBlock.startAnimation(onClickAnimation);
						
						try {
							// A web store link opens as a market link: a first load never reaches shouldOverrideUrlLoading.
							String url = jsonObject.getString("click_url").replaceFirst("^https?://play.google.com/store/apps/", "market://");
							if (url.startsWith("market://")) { //Here it verifies if the URL is market or another URL. If is Market, then launches market into Google Play app. If is other stuff, then loads the url.
								openStore(DalnoNixInterstitialActivity.this, url);
							} else {
								// Redirects from this load pass through
								// AZWebViewClient.shouldOverrideUrlLoading, which opens a store
								// link and closes the ad.
								myWebView.loadUrl(url);
							}
						} catch (JSONException e) {
							creativeView.bringToFront();
							DalnoNix.LogException(e);
							DalnoNix.Log("Error: JSON error", 3);
							finishInterstitial();
						}
					} else {
						// Action 2 launches the app by package name. A null launch intent, such as
						// when the package is not installed, skips the launch, and the ad closes
						// either way.
						PackageManager manager = getPackageManager();
		                try {
			                Intent i = manager.getLaunchIntentForPackage(jsonObject.getString("pkg"));
			                if (i != null) {
				                try {
				                	// NEW_TASK starts the app in its own task instead of on top of
				                	// this activity's task.
				                	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				                	startActivity(i);
				                } catch (ActivityNotFoundException ex) {
				                	DalnoNix.Log("Cannot launch app " + jsonObject.getString("pkg"), 1);
				                }
			                }
		                } catch (JSONException e) {
		                	DalnoNix.Log("Cannot launch app", 1);
		                }
		                
		                finishInterstitial();
						
					}
				}
            }
		 });
		
		// Swiping the creative dismisses centerBlock, but only once loading is false.
		creativeView.setOnTouchListener(new AZSwipeDismissTouchListener(centerBlock, null, new AZSwipeDismissTouchListener.DismissCallbacks() {

			@Override
			public boolean canDismiss(Object token) {
				return !loading;
			}

			@Override
			public void onDismiss(View view, Object token) {
				
				// Removes the swiped block and hides the loader before closing, then records the
				// close.
				rootInterstitial.removeView(centerBlock);
				
				loaderLayout.setVisibility(View.INVISIBLE);
				DalnoNix.trackEvent(DalnoNixInterstitialActivity.this, tag, "ad_close", jsonObject);
		        finishInterstitial();	
			}
		}));
	}
	
	@Override
    public void onDestroy() {
           super.onDestroy();
    }
	
	/**
	 * Sizes the creative to the screen while keeping the image's aspect ratio. Portrait fixes the
	 * width to the screen minus margins and derives the height; landscape fixes the height and
	 * derives the width.
	 */
	private ImageView setCreativeView(int orientation) {
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		
		// Landscape sizing uses the height without the status bar, while the slide-in below uses
		// the full display height.
		int heightNoStatusBar = height - getStatusBarHeight(this);
		
		ImageView creativeView = new ImageView(this);
		
		try {
		
			int bannerMargins;
			// Margins are 24 dp on tablets or in landscape, and 20 dp on a phone in portrait.
			if (DalnoNix.isTablet() || orientation != Configuration.ORIENTATION_PORTRAIT) {
				bannerMargins = convertDpToPixel(24);
			} else {
				bannerMargins = convertDpToPixel(20);
			}
			
			RelativeLayout.LayoutParams params;
			
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				
				int heightResult;
				if (jsonObject.has("img_vert")) {
					// Multiplies before dividing to limit integer truncation. Example: width 1080
					// px at 480 dpi gives margins of 60 px; an image 600 wide and 900 high gives
					// 900*(1080-120)/600 = 1440 px of height.
					heightResult = (jsonObject.getJSONObject("img_vert").getInt("h")) * (width - bannerMargins*2) / (jsonObject.getJSONObject("img_vert").getInt("w"));
				} else {
					// When neither image key exists, getJSONObject throws JSONException, and the
					// catch below closes the ad.
					heightResult = (jsonObject.getJSONObject("img_hori").getInt("h")) * (width - bannerMargins*2) / (jsonObject.getJSONObject("img_hori").getInt("w"));
				}
				params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, heightResult);
				
			} else {
				
				int widthResult;
				if (jsonObject.has("img_hori")) {
					// Example: a height of 1080 px minus a 72 px status bar gives 1008; with 72 px
					// margins, an image 1200 wide and 600 high gives 1200*(1008-144)/600 = 1728 px
					// of width.
					widthResult = (jsonObject.getJSONObject("img_hori").getInt("w")) * (heightNoStatusBar - bannerMargins*2) / (jsonObject.getJSONObject("img_hori").getInt("h"));
				} else {
					widthResult = (jsonObject.getJSONObject("img_vert").getInt("w")) * (heightNoStatusBar - bannerMargins*2) / (jsonObject.getJSONObject("img_vert").getInt("h"));
				}
				params = new RelativeLayout.LayoutParams(widthResult, LayoutParams.MATCH_PARENT);
				
			}
			params.setMargins(bannerMargins, bannerMargins, bannerMargins, bannerMargins);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			creativeView.setLayoutParams(params);
			creativeView.setAdjustViewBounds(true);
			creativeView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The close button's ALIGN_TOP and ALIGN_RIGHT rules refer to this ID.
			creativeView.setId(7777);
		
		} catch (JSONException j) {
			DalnoNix.LogException(j);
			DalnoNix.Log("Error: JSON error", 3);
			finishInterstitial();
		}
		
		// Uses the full display height, so the creative starts one screen below its place and
		// slides up.
		slideInAnimation = prepareSlideInAnimation(height);
		
		return creativeView;
	}
	
	private RelativeLayout setLoaderLayout() {
		int loaderSize;
		int loaderBGSize;
		
		// Sizes are in dp. The spinner sits centred in a larger circle: on a phone, (96-56)/2 = 20
		// dp of top margin.
		if (DalnoNix.isTablet()) {
			loaderSize = 80;
	    	loaderBGSize = 124;
		} else {
			loaderSize = 56;
	    	loaderBGSize = 96;
		}
		
		LayoutParams params = new LayoutParams(convertDpToPixel(loaderSize), convertDpToPixel(loaderSize));
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.topMargin = convertDpToPixel((loaderBGSize-loaderSize)/2);
		
		loaderImage = new View(this);
		Bitmap loader = AZUtilities.getBitmapFromAsset(this ,"azloader.png");
		// Without the asset the spinner and circle are left out, so only the "loading" text is
		// shown.
		if(loader != null) {
			loaderImage.setBackgroundDrawable(new BitmapDrawable(this.getResources(), loader));
			loaderImage.setLayoutParams(params);
		}
		
		LayoutParams paramsBG = new LayoutParams(convertDpToPixel(loaderBGSize), convertDpToPixel(loaderBGSize));
		paramsBG.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(Color.parseColor("#35353e"));
		// A radius of 124 dp is at least half of either circle size, so the square view is drawn
		// as a circle.
		drawable.setCornerRadius(convertDpToPixel(124));
		drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		View bgLoaderView = new View(this);
		bgLoaderView.setLayoutParams(paramsBG);
		bgLoaderView.setBackgroundDrawable(drawable);
		// The text below uses this ID in its BELOW rule.
		bgLoaderView.setId(7780);
		
		LayoutParams paramsText = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsText.addRule(RelativeLayout.CENTER_HORIZONTAL);
		paramsText.addRule(RelativeLayout.BELOW, bgLoaderView.getId());
		paramsText.topMargin = convertDpToPixel(4);
		
		TextView loaderText = new TextView(this);
		loaderText.setLayoutParams(paramsText);
		loaderText.setText("loading");
		loaderText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		loaderText.setTypeface(null, Typeface.ITALIC);
		loaderText.setTextColor(Color.parseColor("#9a9aa0"));
		
		LayoutParams loaderParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		loaderParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		RelativeLayout loaderLayout = new RelativeLayout(this);
		loaderLayout.setLayoutParams(loaderParams);
		if(loader != null) {
			loaderLayout.addView(bgLoaderView);
			loaderLayout.addView(loaderImage);
		}
		loaderLayout.addView(loaderText);

		loaderAnimation = prepareLoaderAnimation();
		
		return loaderLayout;
	}
	
	/**
	 * Builds a close control whose centre lies on the creative's top-right corner. Negative
	 * margins of half its size shift it out by 16 dp on phones and 20 dp on tablets.
	 */
	private View setCloseButton() {
		
		int closeButtonSize;
		
		if (!DalnoNix.isTablet()) {
			closeButtonSize = convertDpToPixel(32);
		} else {
			closeButtonSize = convertDpToPixel(40);
		}

		LayoutParams params = new LayoutParams(closeButtonSize, closeButtonSize);
		params.addRule(RelativeLayout.ALIGN_TOP, creativeView.getId());
		params.addRule(RelativeLayout.ALIGN_RIGHT, creativeView.getId());
		params.setMargins(0, -(closeButtonSize/2), -(closeButtonSize/2), 0);
		
		// When the asset is missing, a round "X" text view is used instead, with the same
		// placement and click handling.
		Bitmap closeBitmap = AZUtilities.getBitmapFromAsset(this ,"azclosebutton.png");
		
		if(closeBitmap != null) {
			ImageView closeButton = new ImageView(this);
			closeButton.setImageBitmap(closeBitmap);
			closeButton.setLayoutParams(params);
			closeButton.setAdjustViewBounds(true);
			closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
			closeButton.setOnClickListener(new OnClickListener() {
			
				@Override
				public void onClick(View v) {
					// Closing is ignored until the creative has loaded and while a click is being
					// handled.
					if (!loading) {
						DalnoNix.trackEvent(DalnoNixInterstitialActivity.this, tag, "ad_close", jsonObject);
						finishInterstitial();
					}
				}
			});
			return closeButton;
		} else {
			TextView closeText = new TextView(this);
			closeText.setText("X");
			closeText.setTextColor(Color.WHITE);
			closeText.setTypeface(null, Typeface.BOLD);
			closeText.setGravity(Gravity.CENTER);
			closeText.setLayoutParams(params);
			
			GradientDrawable shape = new GradientDrawable();
			shape.setCornerRadius(100);
			shape.setColor(Color.parseColor("#00BBFB"));
			
			closeText.setBackgroundDrawable(shape);
			closeText.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (!loading) {
						DalnoNix.trackEvent(DalnoNixInterstitialActivity.this, tag, "ad_close", jsonObject);
						finishInterstitial();
					}
				}
			});
			return closeText;
		}
	}
	
	private AnimationSet prepareLoaderAnimation() {
	    AnimationSet animationSet = new AnimationSet(true);
		
		// Rotates 180 degrees counter-clockwise each second about the view's centre and restarts
		// endlessly; with the linear interpolator this reads as a steady spin.
		RotateAnimation animation = new RotateAnimation(0f, -180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(1000);
		animation.setRepeatCount(AnimationSet.INFINITE);
		animation.setRepeatMode(AnimationSet.RESTART);
	    animationSet.addAnimation(animation);
	    animationSet.setInterpolator(new LinearInterpolator());
	    
		return animationSet;
	}
	
	private AnimationSet prepareBackgroundAnimation() {
	    AnimationSet animationSet = new AnimationSet(true);
		
		// A 300 ms fade-in of the root; fillAfter keeps the final opaque state.
		AlphaAnimation animation = new AlphaAnimation(0, 1);
		animation.setDuration(300);
	    animationSet.addAnimation(animation);
	    animationSet.setFillAfter(true);
	    animationSet.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				// Hides the creative block during the fade, so it only appears when the slide-in's
				// start listener makes it visible.
				centerBlock.setVisibility(View.INVISIBLE);
				animationRunning = true;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				animationRunning = false;
			}
		});
		return animationSet;
	}
	
	private AnimationSet prepareSlideInAnimation(int height) {
	    AnimationSet animationSet = new AnimationSet(true);
		
		// Moves from height pixels below to the final position over 500 ms.
		TranslateAnimation animation = new TranslateAnimation( Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, height, Animation.ABSOLUTE, 0 );
		animation.setDuration(500);
	    animationSet.addAnimation(animation);
	    animationSet.setFillAfter(true);
	    animationSet.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				centerBlock.setVisibility(View.VISIBLE);
				animationRunning = true;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The loader is removed from layout only once the creative has fully slid in.
				loaderLayout.setVisibility(View.GONE);
				animationRunning = false;
			}
		});
		return animationSet;
	}
	
	private AnimationSet prepareOnClickAnimation() {
	    AnimationSet animationSet = new AnimationSet(true);
		
		// Dims the creative to 20% opacity on click, and fillAfter keeps it dimmed while the
		// target loads.
		AlphaAnimation animation = new AlphaAnimation(1, 0.2f);
		animation.setDuration(300);
	    animationSet.addAnimation(animation);
	    animationSet.setFillAfter(true);
		return animationSet;
	}
	
	
	private int convertDpToPixel(int dp){
	    Resources resources = getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // Scales by densityDpi/160 and truncates: 24 dp at 480 dpi is 24*3 = 72 px.
	    return (int) (dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    // Back is always consumed, but closes the ad only when no animation is running and the
	    // creative is loaded and not being handled.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	    	if (!animationRunning && !loading) {
	    		DalnoNix.trackEvent(DalnoNixInterstitialActivity.this, tag, "ad_close", jsonObject);
	    		finishInterstitial(); 
	    		return true;
	    	} else {
	    		return true;
	    	}
	    }
	    // Home during an animation or a load stops the WebView and closes the ad; otherwise the
	    // key goes to the default handling.
	    if (keyCode == KeyEvent.KEYCODE_HOME && event.getRepeatCount() == 0 && (animationRunning || loading)) {
	    	myWebView.stopLoading();
    		DalnoNix.trackEvent(DalnoNixInterstitialActivity.this, tag, "ad_close", jsonObject);
    		finishInterstitial();
    	}
	    return super.onKeyUp(keyCode, event);
	}
	
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    ImageView bmImage;

	    public DownloadImageTask(ImageView bmImage) {
	        this.bmImage = bmImage;
	    }

	    /**
	     * Runs off the UI thread and fetches only the first URL. Any exception, including a null
	     * or malformed URL, is logged and yields null.
	     */
	    protected Bitmap doInBackground(String... urls) {
	        String urldisplay = urls[0];
	        Bitmap bitmap = null;
	        try {
	            InputStream in = new URL(urldisplay).openStream();
	            bitmap = BitmapFactory.decodeStream(in);
	            in.close();
	        } catch (Exception e) {
	            DalnoNix.LogException(e);
	        }
	        return bitmap;
	    }

	    /**
	     * Runs on the UI thread. Success mirrors the image loader's onLoaded path; a null result
	     * closes the ad.
	     */
	    protected void onPostExecute(Bitmap result) {
	    	mCountDownTimer.cancel();
	    	if (result != null) {
	    		bmImage.setImageBitmap(result);
	    		centerBlock.startAnimation(slideInAnimation);
	    		DalnoNix.trackEvent(DalnoNixInterstitialActivity.this, tag, "ad_show", jsonObject);
		    	loading = false;
	    	} else {
	    		DalnoNix.Log("Error: Creativity error from AsyncTask.", 3);
	    		finishInterstitial();
	    	}
	    }
	}
	
	private class AZWebViewClient extends WebViewClient {
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        super.onPageStarted(view, url, favicon);
	    }

	    @Override
	    public void onPageFinished(WebView view, String url) {
	        super.onPageFinished(view, url);
	    }

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			DalnoNix.Log("URL: " + url, 1);
			if(url != null && url.startsWith("http://play.google.com/store/apps/")) {
				url = url.replaceFirst("http://play.google.com/store/apps/", "market://");
			}
			if(url != null && url.startsWith("https://play.google.com/store/apps/")) {
				url = url.replaceFirst("https://play.google.com/store/apps/", "market://");
			}
			// Store links are handed to openStore and the ad closes; returning true keeps the
			// WebView from loading them. Any other URL returns false, so the WebView loads it
			// itself.
			if (url != null && url.startsWith("market://")) {
				mCountDownTimer.cancel();
				openStore(view.getContext(), url);
				finishInterstitial();
				return true;
			}
			return false;
		}
	}

	// Opens a market link in the store app, or as a web store page where no store app is installed.
	private static void openStore(Context context, String url) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse(url)));
		} catch (ActivityNotFoundException a) {
			// Retries with the web store address. If that also finds no activity, the exception
			// propagates to the caller.
			url = url.replaceFirst("market://", "https://play.google.com/store/apps/");
			context.startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse(url)));
		}
	}
	
	@Override
    public void onStart() {
        super.onStart();
   	}
	
	@Override
    public void onStop() {
        super.onStop();
   	}
	
	private static int getStatusBarHeight(Activity mActivity)
	{
	    int result = 0;
	    // Looks up the platform's status bar dimension; an ID of 0 means it was not found, and the
	    // height stays 0.
	    int resourceId = mActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
	    if (resourceId > 0) {
	        result = mActivity.getResources().getDimensionPixelSize(resourceId);
	    } 
	    
	    return result;
		  
	}
	private void finishInterstitial() {
		finish();
		// Called right after finish() to suppress the exit transition, so the ad disappears
		// without animation.
		overridePendingTransition(0,0);
	}
}
