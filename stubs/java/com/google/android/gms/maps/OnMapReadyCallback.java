/*
 * Stand-in for Google Play services maps' OnMapReadyCallback (maps renderer, not served from a
 * registry): SupportMapFragment.getMapAsync hands the map over through it.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
