/*
 * Fetches text and JSON over HTTP for the SDK. getJSONArrayfromURL builds on getStringfromUrl. Any
 * failure, whether network, status or parse, is logged and turned into null, so callers only need
 * a null check. The Context parameters are not read here.
 */
package com.dalnonix.appszoomsdk;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;

class AZNetworkAccess {

	/**
	 * Used for both connecting and reading, so a stalled server ends each phase after at most 15
	 * seconds.
	 */
	private static final int TIMEOUT = 15000;

	/**
	 * Returns the body of a GET to url, or null when the request fails or answers other than 2xx.
	 */
	static String getStringfromUrl(String url, Context mContext) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			int code = connection.getResponseCode();
			// For example, 204 is accepted and yields an empty string, while 304 or 404 yields
			// null.
			if (code < 200 || code > 299) {
				DalnoNix.Log("Error: server answered " + code + " to " + url, 3);
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int read; (read = in.read(buffer)) != -1; )
				body.write(buffer, 0, read);
			in.close();
			// The body is decoded as UTF-8 whatever charset the response declares.
			return body.toString("UTF-8");
		} catch (IOException e) {
			DalnoNix.LogException(e);
			return null;
		} finally {
			// Disconnecting in finally runs on every path, including the early return for a bad
			// status.
			if (connection != null)
				connection.disconnect();
		}
	}

	static JSONArray getJSONArrayfromURL(String url, Context mContext) {
		String body = getStringfromUrl(url, mContext);
		if (body == null)
			return null;
		try {
			return new JSONArray(body);
		} catch (JSONException j) {
			DalnoNix.LogException(j);
			return null;
		}
	}
}
