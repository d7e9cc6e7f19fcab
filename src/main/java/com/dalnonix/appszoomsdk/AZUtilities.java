/*
 * Loads a bitmap from the app's assets by name. An IOException from opening or reading yields
 * null, and a stream that opens but cannot be decoded also gives decodeStream's null.
 */
package com.dalnonix.appszoomsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

class AZUtilities {

	/** The decoded asset, or null when the app has no such asset. */
	static Bitmap getBitmapFromAsset(Context mContext, String name) {
		try {
			InputStream in = mContext.getAssets().open(name);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (IOException e) {
			return null;
		}
	}
}
