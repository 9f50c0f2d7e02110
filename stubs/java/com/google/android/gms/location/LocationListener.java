/*
 * Stand-in for Google Play services' location LocationListener (the device's location service,
 * not served from a registry): receives the fixes LocationClient asks for.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
