package com.zalreza.gogodroid.moment;

import com.zalreza.gogodroid.FeedAdapter;
import com.zalreza.gogodroid.GogoDroidApplication;

import org.json.JSONObject;

/**
 * Opens the moment screen for one postcard feed answer (getIndividualPostcardFeed) when no
 * screen of the app is there to hold the feed adapter.
 */
public class MomentActivityHelper {

	/**
	 * The moment screen finds its adapter through a weak reference, so the last one is held here
	 * until the next push replaces it.
	 */
	private static FeedAdapter sFeedAdapter = null;

	public static void startMomentActivityFromPostcardNotification(JSONObject json, Object unused) {
		sFeedAdapter = new FeedAdapter(GogoDroidApplication.getApp(), null, null, true);
		com.zalreza.utilities.MomentActivityHelper.startMomentActivityFromPostcardNotification(sFeedAdapter, json, null);
	}
}
