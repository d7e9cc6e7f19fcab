/*
 * Holds the open UDID in a static field that starts out null; isInitialized reports whether it has
 * been set, and getOpenUDID returns it as it is.
 */
package com.dalnonix.appszoomsdk;

/*
 * The device's open UDID. Nothing in the SDK sets it, so it is never initialised and
 * DalnoNix.getOpenUDID answers "ERROR".
 */
class AZOpenUDID {

	private static String mOpenUDID;

	static boolean isInitialized() {
		return mOpenUDID != null;
	}

	static String getOpenUDID() {
		return mOpenUDID;
	}
}
