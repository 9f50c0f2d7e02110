/*
 * Stand-in for Google Play services maps' UiSettings (maps renderer, not served from a
 * registry): which controls and gestures the map offers. The stand-in map view pans on a drag
 * only while scroll gestures are on; it draws no zoom buttons.
 */
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean mZoomControlsEnabled = true;
	private boolean mScrollGesturesEnabled = true;
	private boolean mZoomGesturesEnabled = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControlsEnabled = enabled;
	}

	public boolean isZoomControlsEnabled() {
		return mZoomControlsEnabled;
	}

	public void setAllGesturesEnabled(boolean enabled) {
		mScrollGesturesEnabled = enabled;
		mZoomGesturesEnabled = enabled;
	}

	public boolean isScrollGesturesEnabled() {
		return mScrollGesturesEnabled;
	}

	public boolean isZoomGesturesEnabled() {
		return mZoomGesturesEnabled;
	}
}
