/*
 * Fetches ad images by URL and hands them to an ImageView on the main thread. DisplayImage queues
 * the work on a pool of two background threads. There, getBitmap looks for a file named after the
 * URL in the cache folder, downloads it when absent, and decodes it. The result is posted back
 * through a Handler on the main looper, and exactly one of the two callbacks runs for each
 * DisplayImage call.
 */
package com.dalnonix.appszoomsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * Loads ad creatives through a file cache in the app's external cache folder.
 */
class AZImageLoader {

	public interface ImageLoaderCallbacks {
		void onLoaded();
		void onImageError(String url);
	}

	private final File mCacheDir;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Two threads, so at most two downloads run at once and further requests wait in the queue.
	 */
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);

	AZImageLoader(Context context) {
		File cacheDir = context.getExternalCacheDir();
		// getExternalCacheDir returns null when external storage is unavailable, hence the
		// fallback to the internal cache.
		mCacheDir = cacheDir != null ? cacheDir : context.getCacheDir();
	}

	/**
	 * Takes the image from the cache, else downloads it there, on a background thread; then, on the
	 * main thread, sets it on the view (when there is one) and calls onLoaded, or calls
	 * onImageError when the image cannot be had.
	 */
	void DisplayImage(final String url, final ImageView view, final ImageLoaderCallbacks callbacks) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = getBitmap(url);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (bitmap == null) {
							callbacks.onImageError(url);
						} else {
							if (view != null)
								view.setImageBitmap(bitmap);
							callbacks.onLoaded();
						}
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url) {
		// The file name depends only on the URL, so any later call for the same URL finds the file
		// and skips the network.
		File file = new File(mCacheDir, "az_" + Integer.toHexString(url.hashCode()));
		if (!file.exists()) {
			File download = null;
			try {
				// Downloaded to a file of its own and renamed, so a parallel load never reads half
				// an image.
				download = File.createTempFile("az_", null, mCacheDir);
				InputStream in = new URL(url).openStream();
				OutputStream out = new FileOutputStream(download);
				byte[] buffer = new byte[4096];
				for (int read; (read = in.read(buffer)) != -1; )
					out.write(buffer, 0, read);
				out.close();
				in.close();
				download.renameTo(file);
			} catch (IOException e) {
				// On any I/O failure the partial temporary file is removed and null is returned,
				// which DisplayImage turns into onImageError on the main thread.
				DalnoNix.LogException(e);
				if (download != null)
					download.delete();
				return null;
			}
		}
		// decodeFile returns null for a file that is not a decodable image, and that also ends in
		// onImageError.
		return BitmapFactory.decodeFile(file.getPath());
	}
}
