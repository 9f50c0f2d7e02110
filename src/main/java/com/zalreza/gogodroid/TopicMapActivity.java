package com.zalreza.gogodroid;

import android.app.Activity;
import android.os.Bundle;

import com.zalreza.gogodroid.map.GogoMapActivity;

/**
 * Map of one place (extras lat, lng as floats, placeType and placeId): hands on to the topic map
 * of GogoMapActivity and closes.
 */
public class TopicMapActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			startActivity(GogoMapActivity.newTopicMapInstance(this, extras.getFloat("lat"), extras.getFloat("lng"),
					extras.getString("placeId"), extras.getString("placeType"), null));
		}
		finish();
	}
}
