package com.dalnonix.appszoomsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/* 
 * 
 * this class contains actions performed when the SDK receives referrer ID
 * 
 */

public class DalnoNixReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String rawReferrer = intent.getStringExtra("referrer");
		// A missing referrer extra is stored as "direct".
		if (null == rawReferrer) {
			prefs.edit().putString("DalnoNixInstallReferrer", "direct")
					.commit();
			DalnoNix.Log("New direct install", 1);
			return;
		}

		String referrer;
		try {
			// The extra arrives URL-encoded, e.g. "utm_source%3Dx" decodes to "utm_source=x".
			referrer = URLDecoder.decode(rawReferrer, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			referrer = "error/malformed";
		} catch (IllegalArgumentException e) {
			referrer = "error/malformed";
		}

		prefs.edit().putString("DalnoNixInstallReferrer", referrer).commit();

		DalnoNix.Log("New install, referrer: " + referrer, 1);
		
		// The referrer is stored either way, but it is only checked once appKey is set.
		if (DalnoNix.appKey != null) {
		
			DalnoNix.checkReferrer(context);
		
		}
	}

}
