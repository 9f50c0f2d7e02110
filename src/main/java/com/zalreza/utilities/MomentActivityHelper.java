package com.zalreza.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zalreza.gogodroid.FeedAdapter;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.MomentActivity;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * Opens the moment screen on a feed answer: the answer is loaded into the feed adapter, which
 * the screen finds in the application's tempRefs under the key passed in the intent.
 */
public class MomentActivityHelper {

	/**
	 * tempRefs holds only a weak reference, so the adapter handed over last is kept alive here.
	 */
	private static FeedAdapter sLastAdapter = null;

	public static void startMomentActivityFromPostcard(Context context, FeedAdapter adapter, JSONObject feedJson, String source) {
		Intent intent = createMomentIntent(context, adapter, feedJson, source);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * Same as startMomentActivityFromPostcard, from outside any screen (a notification).
	 */
	public static void startMomentActivityFromPostcardNotification(FeedAdapter adapter, JSONObject feedJson, String source) {
		startMomentActivityFromPostcard(GogoDroidApplication.getApp(), adapter, feedJson, source);
	}

	private static Intent createMomentIntent(Context context, FeedAdapter adapter, JSONObject feedJson, String source) {
		adapter.setLatestJSON(feedJson);
		adapter.processLatestJSON();
		sLastAdapter = adapter;

		GogoDroidApplication app = GogoDroidApplication.getApp();
		long key = System.nanoTime();
		app.tempRefs.put(key, new WeakReference<FeedAdapter>(adapter));

		Intent intent = new Intent(context, MomentActivity.class);
		intent.putExtra("key", key);
		intent.putExtra("itemPosition", 0.0);
		intent.putExtra("network", adapter.isNetworkFeed);
		intent.putExtra("previous_screen", source);
		return intent;
	}
}
