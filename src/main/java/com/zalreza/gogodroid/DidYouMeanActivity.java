/*
 * Shows place suggestions parsed from a response string handed over by the parent screen, then
 * always leads on to AddPlaceActivity. Tapping a row that has a "reference" first fetches place
 * details asynchronously and opens the add-place screen from the callback. A row without one opens
 * it directly with the row's own JSON. The Skip menu item opens it with no place at all. When
 * AddPlaceActivity returns RESULT_OK, this screen passes that result data to its own caller and
 * finishes.
 */
package com.zalreza.gogodroid;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.utilities.GogoFragmentActivity;

import org.holoeverywhere.widget.ListView;
import org.json.JSONObject;

public class DidYouMeanActivity extends GogoFragmentActivity {
	/**
	 * Group and item ids for the Skip action bar item; onOptionsItemSelected matches SKIP_BUTTON
	 * to recognise it.
	 */
	private static final int MENU_GROUP = 1000;
	private static final int SKIP_BUTTON = 1001;

	// data from parent activity
	private String mSearchTerm = null;
	private Location mPhotoLocation = null;
	private String mGoogleResposne = null;

	/**
	 * Built from the response string in onCreate; the click listener reads rows back from it by
	 * list position.
	 */
	private DidYouMeanAdapter mAdapter = null;
	private ListView list = null;
	/**
	 * Runs the place-details request; it is created in onCreate, before any row click can reach
	 * the listener.
	 */
	AQuery mAQ = null;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.didyoumean);

		list = (ListView) findViewById(R.id.didyoumean_listview);
		list.setOnItemClickListener(placeClickListener);

		// Extras are read without a null check, so this screen must be started with "searchTerm",
		// "photoLocation" and "googleResponse" extras.
		Bundle extras = getIntent().getExtras();
		mSearchTerm = extras.getString("searchTerm");
		mPhotoLocation = (Location) extras.getParcelable("photoLocation");
		mGoogleResposne = extras.getString("googleResponse");
		mAdapter = new DidYouMeanAdapter(this, mGoogleResposne);
		list.setAdapter(mAdapter);
		mAQ = new AQuery(this);
	}

	AdapterView.OnItemClickListener placeClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View clicked,
				int position, long id) {
			JSONObject jsonPlace = mAdapter.getItem(position);
			String strReference = GogoUtils.getJSONString(jsonPlace,
					"reference");
			// if a place is selected, we try to find GooglePlaceDetails for the
			// selected place
			if (strReference != null) {
				// Asynchronous: nothing else happens here, and the add-place screen is started
				// later from placeDetailsCallback.
				GogoUtils.googlePlaceDetails(mAQ, strReference,
						placeDetailsCallback);
			} else {
				// Go straight to add-place page
				Intent activity2 = new Intent(DidYouMeanActivity.this,
						AddPlaceActivity.class);
				activity2.putExtra("searchTerm", mSearchTerm);
				if (mPhotoLocation != null) {
					activity2.putExtra("photoLocation", mPhotoLocation);
				}
				// The suggestion row itself is forwarded as a string, since no details were
				// fetched for it.
				activity2.putExtra("googlePlace", jsonPlace.toString());
				startActivityForResult(activity2, GogoGlobals.ADDAPLACE_REQUEST);
			}
		}
	};

	/**
	 * If the request fails (json null) or the response has no "result" object, the add-place
	 * screen still opens, just without a "googlePlace" extra.
	 */
	private AjaxCallback<JSONObject> placeDetailsCallback = new AjaxCallback<JSONObject>() {
		public void callback(String url, JSONObject json, AjaxStatus status) {
			Intent activity2 = new Intent(DidYouMeanActivity.this,
					AddPlaceActivity.class);
			activity2.putExtra("searchTerm", mSearchTerm);
			if (mPhotoLocation != null) {
				activity2.putExtra("photoLocation", mPhotoLocation);
			}
			// add Google place details if found in the response
			if (json != null) {
				JSONObject jsonPlace = GogoUtils.getJSONObject(json, "result");
				if (jsonPlace != null) {
					activity2.putExtra("googlePlace", jsonPlace.toString());
				}
			}
			startActivityForResult(activity2, GogoGlobals.ADDAPLACE_REQUEST);
		}
	};

	/**
	 * Any other request code or result, such as a cancel, leaves this screen open so another
	 * suggestion can be picked.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == GogoGlobals.ADDAPLACE_REQUEST && resultCode == RESULT_OK) {
			// The add-place result is handed back unchanged, so the parent receives it as if this
			// screen had produced it.
			setResult(RESULT_OK, data);
			finish();
		}
	}

	/**
	 * Add Skip button to continue to Add Place
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(MENU_GROUP, SKIP_BUTTON, 0, R.string.skip).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Skip sends only the search term and optional location, with no "googlePlace" extra.
		case SKIP_BUTTON:
			Intent activity2 = new Intent(DidYouMeanActivity.this,
					AddPlaceActivity.class);
			activity2.putExtra("searchTerm", mSearchTerm);
			if (mPhotoLocation != null) {
				activity2.putExtra("photoLocation", mPhotoLocation);
			}
			startActivityForResult(activity2, GogoGlobals.ADDAPLACE_REQUEST);
			handled = true;
			break;
		}

		// Items this screen does not own, such as home, fall through to the superclass.
		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}
}
