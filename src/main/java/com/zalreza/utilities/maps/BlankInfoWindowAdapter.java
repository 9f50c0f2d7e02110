package com.zalreza.utilities.maps;

import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Shows an empty info window: the marker can be "open" (selected) without a bubble over it.
 */
public class BlankInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
	private final LayoutInflater mInflater;

	public BlankInfoWindowAdapter(LayoutInflater inflater) {
		mInflater = inflater;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		return new View(mInflater.getContext());
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}
}
