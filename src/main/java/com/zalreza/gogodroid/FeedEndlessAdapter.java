/*
 * Wraps a FeedAdapter in the endless-list base adapter, building it from the same arguments and
 * passing the region id through.
 */
package com.zalreza.gogodroid;

import android.content.Context;

import com.androidquery.AQuery;
import com.zalreza.utilities.GogoBaseEndlessAdapter;

/**
 * @Description Feed Endless List adapter
 * 
 */
class FeedEndlessAdapter extends GogoBaseEndlessAdapter {

	FeedEndlessAdapter(Context context, AQuery aq,String userId,boolean myIsNetworkFeed) {
		super(new FeedAdapter(context, aq,userId,myIsNetworkFeed));
	}
	
	public void setRegionId(String regionId){
		FeedAdapter feed = (FeedAdapter)getWrappedAdapter();
		feed.setRegionId(regionId);
	}

}
