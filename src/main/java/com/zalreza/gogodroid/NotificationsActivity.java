/*
 * Shows the notifications parsed from the "notifications" intent extra, read from its
 * result.notifications array, and opens the matching screen when one is tapped. While reading the
 * array, onCreate calls clearNotifications once, with the first entry's id. A tap dispatches on
 * the entry's "type". A Postcard entry fetches that postcard's feed and opens it from
 * PostcardCallback; User, Trip, TripPlace and Vote entries start their activities using ids from
 * the entry. Each of these branches finishes this activity, and other types do nothing.
 */
package com.zalreza.gogodroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.topic2.Topic2Activity;
import com.zalreza.gogodroid.trips.MyTripActivity;
import com.zalreza.utilities.GogoListActivity;
import com.zalreza.utilities.MomentActivityHelper;

import java.util.ArrayList;

import org.holoeverywhere.widget.ListView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists notifications from the JSON string in the "notifications" extra. It reads the
 * result.notifications array.
 */
public class NotificationsActivity extends GogoListActivity {
	/**
	 * Created only in PostcardCallback and handed to MomentActivityHelper when a postcard is
	 * opened.
	 */
	FeedAdapter fakeAdapter;
	AQuery aq = null;
	
	@Override
	protected void onCreate(Bundle bdl) {
		super.onCreate(bdl);
		setContentView(R.layout.notifications);
		
		aq = new AQuery(this);

		Intent i = getIntent();
		ArrayList<JSONObject> notifications = null;
		JSONObject result = null;

		// On a JSONException, entries added before the failure are kept; if the failure comes
		// before the list exists, an empty list is shown.
		try {
			JSONObject json = new JSONObject(i.getStringExtra("notifications"));
			result= GogoUtils.getJSONObject(json, "result");
			JSONArray ar = GogoUtils.getJSONArray(result, "notifications");
			notifications = new ArrayList<JSONObject>();
			for (int c = 0; c < ar.length(); c++) {
				// Only the id of the first notification is sent to clear notifications
				if (c == 0) {
					// A non-empty array triggers exactly one clear call; an empty array triggers
					// none.
					ZalrezaAPI.getInstance().clearNotifications(this, GogoUtils.getJSONString(ar.getJSONObject(c), "id"));
				}
				notifications.add(ar.getJSONObject(c));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if (notifications == null) {
				notifications = new ArrayList<JSONObject>();
			}
		}

		NotificationsAdapter notificationsAdapter = new NotificationsAdapter(
				this, notifications);
		setListAdapter(notificationsAdapter);
	}

	/**
	 * Only an HTTP 200 opens the postcard and finishes; any other status leaves this list on
	 * screen.
	 */
	private class PostcardCallback extends AjaxCallback<JSONObject> {
		@Override
		public void callback(String url, JSONObject json, AjaxStatus status) {
			if (status.getCode() == 200) {
				fakeAdapter = new FeedAdapter(NotificationsActivity.this, null, null, true);
				MomentActivityHelper.startMomentActivityFromPostcard(NotificationsActivity.this, fakeAdapter, json, "in-app notification");
			
				finish();
			}
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Items are the JSONObjects collected in onCreate.
		JSONObject noteObj = (JSONObject)getListAdapter().getItem(position);
		String itemId = GogoUtils.getJSONString(noteObj, "item_id");
		String type = GogoUtils.getJSONString(noteObj, "type");
		
		// Types are matched by exact string; unmatched types ignore the tap.
		if (type.equals("Postcard")) {
			AjaxCallback<JSONObject> cb = new PostcardCallback();
			ZalrezaAPI.getInstance().getIndividualPostcardFeed(aq, itemId, cb);
		} else if (type.equals("User")) {
			Intent userActivity = new Intent(this, UserActivity.class);
			userActivity.putExtra("userId", itemId);
			startActivity(userActivity);
			finish();
		} else if (type.equals("Trip")) {
			Intent tripActivity = new Intent(this, MyTripActivity.class);
			// Trip takes its id from "item_id" parsed as a long, while TripPlace uses "trip_id"
			// instead.
			tripActivity.putExtra("id", Long.parseLong(itemId));
			startActivity(tripActivity);
			finish();
		} else if (type.equals("TripPlace")) {
			Intent tripActivity = new Intent(this, MyTripActivity.class);
			tripActivity.putExtra("id", Long.parseLong(GogoUtils.getJSONString(noteObj, "trip_id")));
			startActivity(tripActivity);
			finish();			
		} else if (type.equals("Vote")) {
			// Vote opens the place screen from "place_id" and "place_type".
			Intent t2Activity = new Intent(this, Topic2Activity.class);
			String placeId = GogoUtils.getJSONString(noteObj, "place_id");
			String placeType = GogoUtils.getJSONString(noteObj, "place_type");
			
			t2Activity.putExtra("placeId", placeId);
			t2Activity.putExtra("placeType", placeType);
			
			startActivity(t2Activity);
			finish();
		}
	}					
}
