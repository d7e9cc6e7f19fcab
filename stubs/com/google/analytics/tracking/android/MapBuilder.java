/*
 * Stand-in for Google Analytics v3's MapBuilder (that SDK was only a download, not served by a
 * registry): builds the map of hit parameters, with the members DalnoNix calls.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

	private final Map<String, String> mMap = new HashMap<String, String>();

	public static MapBuilder createAppView() {
		return new MapBuilder().set("&t", "appview");
	}

	public MapBuilder set(String paramName, String paramValue) {
		mMap.put(paramName, paramValue);
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(mMap);
	}
}
