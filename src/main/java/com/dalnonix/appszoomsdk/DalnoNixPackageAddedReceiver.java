package com.dalnonix.appszoomsdk;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DalnoNixPackageAddedReceiver extends BroadcastReceiver {
	
	private static Context mContext;

	@Override
	public void onReceive(Context ctx, Intent intent) {
		
		// Kept in a static field so the background task can reach it; every new broadcast replaces
		// it.
		mContext = ctx;
		PackageChangeAsyncTask asyncPackageChange = new PackageChangeAsyncTask(intent);
		asyncPackageChange.execute();
		
	}
	
	private class PackageChangeAsyncTask extends AsyncTask<Void, Void, Void> {
		private Intent mIntent;
		
		public PackageChangeAsyncTask(Intent mIntent) {
			this.mIntent = mIntent;
		}
		
	    @SuppressLint("SimpleDateFormat")
		@Override
	    protected Void doInBackground(Void... params) {
	    	
			String receiverData = mIntent.getData().toString();
			// Drops everything up to the first colon, so "package:com.example.app" becomes
			// "com.example.app".
			String pkg = receiverData.replaceAll("^.*?:", "");
			
			// Broadcasts flagged EXTRA_REPLACING come from updates, so updates are not counted as
			// an install or uninstall.
			if((mIntent.getAction().compareToIgnoreCase(Intent.ACTION_PACKAGE_ADDED) == 0)
					&& (!mIntent.getBooleanExtra(Intent.EXTRA_REPLACING, false))) {				
					try {
						DalnoNix.startFromReceiver(mContext);
						DalnoNix.trackEvent(mContext, null, "app_install", new JSONObject().put("pkg", pkg));
					
					DalnoNix.Log("New app installed: " + pkg, 1);		
				} catch (JSONException j) {
					DalnoNix.LogException(j);
				}
			}
			
			// Same check as above, for the removal event.
			if((mIntent.getAction().compareToIgnoreCase(Intent.ACTION_PACKAGE_REMOVED) == 0)
					&& (!mIntent.getBooleanExtra(Intent.EXTRA_REPLACING, false))) {				
					try {
						DalnoNix.startFromReceiver(mContext);
						DalnoNix.trackEvent(mContext, null, "app_uninstall", new JSONObject().put("pkg", pkg));
					
					DalnoNix.Log("New app uninstalled: " + pkg, 1);		
				} catch (JSONException j) {
					DalnoNix.LogException(j);
				}
			}
	    	
	    	return null;
	    }
	}

}
