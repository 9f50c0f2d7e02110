/*
 * Stand-in for Google Play services maps' CameraUpdate (maps renderer, not served from a
 * registry): a camera move that GoogleMap.moveCamera/animateCamera applies to the current
 * camera and view size. Made by CameraUpdateFactory.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

	interface Step {
		CameraPosition apply(CameraPosition current, int width, int height, float density);
	}

	private final Step mStep;

	CameraUpdate(Step step) {
		mStep = step;
	}

	CameraPosition apply(CameraPosition current, int width, int height, float density) {
		return mStep.apply(current, width, height, density);
	}
}
