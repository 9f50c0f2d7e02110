/*
 * Stand-in for Google Play services maps' Marker (maps renderer, not served from a registry):
 * one pin on a GoogleMap, kept in memory by the map. Changes are reported to the map that owns
 * it, which redraws; at most one marker of a map shows its info window.
 */
package com.google.android.gms.maps.model;

public final class Marker {

	/** The map that owns the marker (the stand-in GoogleMap). */
	public interface Owner {
		void onMarkerChanged(Marker marker);

		void onInfoWindowShown(Marker marker, boolean shown);
	}

	private final String mId;
	private final Owner mOwner;
	private LatLng mPosition;
	private String mTitle;
	private String mSnippet;
	private BitmapDescriptor mIcon;
	private boolean mInfoWindowShown;

	public Marker(String id, MarkerOptions options, Owner owner) {
		if (options.getPosition() == null) {
			throw new IllegalArgumentException("no position in MarkerOptions");
		}
		mId = id;
		mOwner = owner;
		mPosition = options.getPosition();
		mTitle = options.getTitle();
		mSnippet = options.getSnippet();
		mIcon = options.getIcon();
	}

	public String getId() {
		return mId;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public void setSnippet(String snippet) {
		mSnippet = snippet;
		mOwner.onMarkerChanged(this);
	}

	/** Null means the default pin. */
	public BitmapDescriptor getIcon() {
		return mIcon;
	}

	public void setIcon(BitmapDescriptor icon) {
		mIcon = icon;
		mOwner.onMarkerChanged(this);
	}

	public void showInfoWindow() {
		mInfoWindowShown = true;
		mOwner.onInfoWindowShown(this, true);
	}

	public void hideInfoWindow() {
		mInfoWindowShown = false;
		mOwner.onInfoWindowShown(this, false);
	}

	public boolean isInfoWindowShown() {
		return mInfoWindowShown;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Marker && ((Marker) o).mId.equals(mId);
	}

	@Override
	public int hashCode() {
		return mId.hashCode();
	}
}
