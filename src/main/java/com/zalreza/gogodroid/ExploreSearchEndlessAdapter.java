/*
 * Wraps an ExploreSearchAdapter in GogoBaseEndlessAdapter and forwards most calls to it by casting
 * getWrappedAdapter back to that type. onDataReady runs the base handling first and then notifies
 * the optional listener set with setListener.
 */
package com.zalreza.gogodroid;

import android.content.Context;
import android.location.Location;

import com.androidquery.AQuery;
import com.zalreza.utilities.GogoAdapterListener;
import com.zalreza.utilities.GogoBaseEndlessAdapter;

class ExploreSearchEndlessAdapter extends GogoBaseEndlessAdapter {
	
	/**
	 * Stays null until setListener is called, and while it is null no notification is sent.
	 */
	GogoAdapterListener mAdapterListener = null;
	ExploreSearchEndlessAdapter(Context context, 
			AQuery aq, 
			Location location,
			ExploreSearchInternalData searchData,  
			boolean choose_location) {
        // All constructor arguments go straight to the wrapped adapter; this class keeps none of
        // them itself.
        super(new ExploreSearchAdapter(context, aq, location, searchData, choose_location));
    }
	
	@Override
	public void onDataReady() {
		super.onDataReady();
		if (mAdapterListener != null) {
			mAdapterListener.onDataReady();
		}
	}
	
	
	public String getItems() {
		 
		ExploreSearchAdapter wrapped = (ExploreSearchAdapter) getWrappedAdapter();
		// Returns the text form of the wrapped adapter's items, or null when it has none.
		return (wrapped.getItems() == null) ? null : wrapped.getItems().toString();
	}
	
	/*****************Set of reuse function from ExploreSearchAdapter**************************/
	public boolean isEmpty() {
		// Emptiness is judged by this wrapper's own count, not by the wrapped adapter's count.
		return (getCount() == 0);
	}
	
	public void setContext(Context context) {
		ExploreSearchAdapter wrapped = (ExploreSearchAdapter) getWrappedAdapter();
		wrapped.setContext(context);
	}

	public void setDualPaneMode(boolean bDualPaneMode) {
		ExploreSearchAdapter wrapped = (ExploreSearchAdapter) getWrappedAdapter();
		wrapped.setDualPaneMode(bDualPaneMode);	
	}

	public void removeUpSell() {
		ExploreSearchAdapter wrapped = (ExploreSearchAdapter) getWrappedAdapter();
		wrapped.removeUpSell();
	}
	
	public  boolean isPartOfTrip(String strPlaceId){
    	ExploreSearchAdapter wrapped = (ExploreSearchAdapter) getWrappedAdapter();
    	return wrapped.isPartOfTrip(strPlaceId);
    }
	
	public void unregisterExploreSearchAdapterReceiver() {
		ExploreSearchAdapter wrapped = (ExploreSearchAdapter) getWrappedAdapter();
		wrapped.unregisterExploreSearchAdapterReceiver();
	}
	
	public void setListener(GogoAdapterListener listener) {
		// Replaces any earlier listener, and passing null turns notifications off.
		mAdapterListener = listener;
	}
}
