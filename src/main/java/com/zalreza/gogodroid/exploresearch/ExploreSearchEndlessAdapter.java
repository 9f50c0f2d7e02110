/*
 * Adds endless-list behaviour from GogoBaseEndlessAdapter around an ExploreSearchAdapter built in
 * the constructor from the search parameters. Each public method fetches the wrapped adapter,
 * casts it back to ExploreSearchAdapter and delegates to it. As a result, trip info, temporary
 * photos, dual-pane mode and receiver cleanup all live in the inner adapter, and callers reach
 * that state only through these pass-throughs.
 */
package com.zalreza.gogodroid.exploresearch;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;

import com.androidquery.AQuery;
import com.zalreza.utilities.ui.GogoBaseEndlessAdapter;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONObject;

class ExploreSearchEndlessAdapter extends GogoBaseEndlessAdapter {
	/* package */ ExploreSearchEndlessAdapter(Context context, AQuery aq,
			Location location, LatLngBounds bounds,
			ExploreSearchInternalData internalData, String searchTerm,
			boolean bIsCurrentLocation, ExploreSearchFragment exploreSearchFragment) {
		super(new ExploreSearchAdapter(context, aq, location, bounds,
				internalData, searchTerm, bIsCurrentLocation, exploreSearchFragment));
	}

	/**
	 * Returns null when the wrapped adapter has no items yet, and otherwise the string form of the
	 * item collection.
	 */
	public String getItems() {
		ExploreSearchAdapter adapter = (ExploreSearchAdapter) getWrappedAdapter();
		return adapter.getItems() == null ? null : adapter.getItems().toString();
	}
	/**
	 * Reads the bounds given to the constructor straight from the wrapped adapter's field.
	 */
	public LatLngBounds getBounds() {
		ExploreSearchAdapter adapter = (ExploreSearchAdapter) getWrappedAdapter();
		return adapter.bounds;
	}
	
	/**
	 * Null while no items are loaded. Otherwise the position goes straight to the wrapped adapter,
	 * with no range check here.
	 */
	public JSONObject getJSONItem(int pos) {
		ExploreSearchAdapter adapter = (ExploreSearchAdapter) getWrappedAdapter();

		return adapter.getItems() == null ? null : adapter.getItem(pos);
	}
	
	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}
	
	public void setContext(Context context) {
		ExploreSearchAdapter adapter = (ExploreSearchAdapter) getWrappedAdapter();
		adapter.setContext(context);
	}	
	
	public void setDualPaneMode(boolean dualPane) {
		ExploreSearchAdapter adapter = (ExploreSearchAdapter) getWrappedAdapter();
		adapter.setDualPaneMode(dualPane);
	}
	
	public void removeUpSell() {
		ExploreSearchAdapter adapter = (ExploreSearchAdapter) getWrappedAdapter();
		adapter.removeUpSell();
	}

	public void setTripInfo(String strTripId, String strTripPlaceIds) {
		ExploreSearchAdapter adapter = (ExploreSearchAdapter) getWrappedAdapter();
		adapter.setTripInfo(strTripId, strTripPlaceIds);
	}

	public boolean isPartOfTrip(String strPlaceId) {
		ExploreSearchAdapter adapter = (ExploreSearchAdapter) getWrappedAdapter();
		return adapter.isPartOfTrip(strPlaceId);
	}

	/**
	 * Receiver cleanup in the wrapped adapter happens only when this is called, and nothing in
	 * this class calls it.
	 */
	public void unregisterExploreSearchAdapterReceiver() {
		ExploreSearchAdapter adapter = (ExploreSearchAdapter) getWrappedAdapter();
		adapter.unregisterExploreSearchAdapterReceiver();
	}

	public void setTempPhotoInfo(String strPlaceId, Bitmap bmTempPhoto) {
		ExploreSearchAdapter adapter = (ExploreSearchAdapter) getWrappedAdapter();
		adapter.setTempPhotoInfo(strPlaceId, bmTempPhoto);
	}

	public Bitmap getTempBitmap(String strPlaceId) {
		ExploreSearchAdapter adapter = (ExploreSearchAdapter) getWrappedAdapter();
		return adapter.getTempBitmap(strPlaceId);
	}
}
