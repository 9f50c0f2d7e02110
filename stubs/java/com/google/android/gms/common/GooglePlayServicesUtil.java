/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (a device service, not served from a
 * registry). The stand-in services (location, maps, plus, gcm) are always on board.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
