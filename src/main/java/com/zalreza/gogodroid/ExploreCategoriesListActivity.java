/*
 * Shows a fixed list of twelve explore categories, and opens ExploreSearchActivity either when a
 * category is tapped or when search text is submitted. The search box is shown only in trip mode,
 * that is, when a "trip_id" extra is present. Each launch forwards the location, trip and
 * coordinate extras received at start. A category is either a numeric type (no id, with the type
 * kept as a string) or an id paired with a type name. A broadcast receiver, registered in onCreate
 * and unregistered in onDestroy, replaces mTripPlaceIds so that later launches carry the latest
 * trip place ids.
 */
package com.zalreza.gogodroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalreza.utilities.GogoFragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.ListView;

import roboguice.inject.InjectView;

public class ExploreCategoriesListActivity extends GogoFragmentActivity
		implements AdapterView.OnItemClickListener {

	/**
	 * Key the broadcast's extra is read under; intents to the search screen use the separate key
	 * "trip_place_ids".
	 */
	public static final String TRIP_PLACE_IDS_EXTRA_INTENT = "tripPlaceIds";
	/**
	 * Action string the receiver's IntentFilter matches.
	 */
	public static final String UPDATE_TRIP_PLACE_IDS = "com.zalreza.gogodroid.explorecategorieslistactivity.updateTripIds";

	@InjectView(R.id.category_listview)
	ListView					listView;

	protected AQuery			aq				= null;

	/**
	 * Rows in display order; onItemClick indexes this list by the clicked position, so its order
	 * must match the adapter's.
	 */
	List<CategoryItem>			values			= new ArrayList<CategoryItem>();
	protected Location			location		= null;
	protected String			locationId		= null;
	protected String			locationType	= null;
	protected String			locationName	= null;
	protected String			tripId			= null;
	protected String			mTripPlaceIds	= null;

	/**
	 * Both stay 0 unless the "lat" and "lng" extras are both supplied; they are forwarded on every
	 * launch either way.
	 */
	protected double			latitude		= 0;
	protected double			longitude		= 0;

	// Search trip
	@InjectView(R.id.category_list_search)
	EditText		searchText;

	@InjectView(R.id.category_list_search_wrapper)
	View 			searchWrapper;

	private BroadcastReceiver	broadcastReceiver	= null;

	protected void onCreate(Bundle savedInstanceState) {

		// Extras are read before super.onCreate so the trip theme can be applied first, since
		// setTheme must come before views are created to take effect.
		if (getIntent().getExtras() != null) {
			Bundle extras = getIntent().getExtras();
			location = (Location) extras.get("location");
			locationId = extras.getString("locationId");
			locationType = extras.getString("locationType");
			locationName = extras.getString("locationName");
			tripId = extras.getString("trip_id");
			mTripPlaceIds = getIntent().getStringExtra("trip_place_ids");
			if (extras.containsKey("lat") && extras.containsKey("lng")) {
				latitude = extras.getDouble("lat");
				longitude = extras.getDouble("lng");
			}
		}
		if (tripId != null) {
			setTheme(R.style.Trips);
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_list);
		aq = new AQuery(this);

		if (tripId == null) {
			searchWrapper.setVisibility(View.GONE);
		}
		else {
			searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
					// Fires when no key event is passed, or when the event has the action value
					// tested here; returning true consumes the editor action in every case.
					if (event == null || event.getAction() == 16) {

						Intent intent = new Intent(ExploreCategoriesListActivity.this, ExploreSearchActivity.class);
						intent.putExtra("location",	location);
						intent.putExtra("locationId", locationId);
						intent.putExtra("locationName",	locationName);
						intent.putExtra("placeType", locationType);
						// Search launches are tagged "create", while category taps send "explore".
						intent.putExtra("source", "create");
						intent.putExtra("trip_id", tripId);
						intent.putExtra("lat", latitude);
						intent.putExtra("lng", longitude);
						intent.putExtra("trip_place_ids", mTripPlaceIds);
						intent.putExtra("searchName", GogoUtils.getTextFromWidget(searchText));
						// The same typed text goes out as both searchName and searchTerm.
						intent.putExtra("searchTerm", GogoUtils.getTextFromWidget(searchText));

						ExploreCategoriesListActivity.this.startActivity(intent);
					}
					return true;
				}
			});
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		

		// Numeric types are stored as strings with a null id; onItemClick parses "5003.0" back to
		// 5003.0 and sends it as the "type" extra.
		addCategory(R.drawable.cat_things, getString(R.string.explore_things),
				null, String.valueOf(5003.0));
		addCategory(R.drawable.cat_restaurant,
				getString(R.string.explore_restaurants), null,
				String.valueOf(5001.0));
		addCategory(R.drawable.cat_hotel, getString(R.string.explore_hotels),
				null, String.valueOf(5002.0));
		// Categories from here on carry an id plus a type name ("Cuisine" or "Category"), sent as
		// findId and findType.
		addCategory(R.drawable.cat_coffee,
				getString(R.string.explore_coffee), "10000000000117", "Cuisine");
		addCategory(R.drawable.cat_bar, getString(R.string.explore_bars),
				"5000000000000000007", "Category");
		addCategory(R.drawable.cat_children,
				getString(R.string.explore_children), "5000000000000000018",
				"Category");
		addCategory(R.drawable.cat_ent, getString(R.string.explore_ent),
				"5000000000000000021", "Category");
		addCategory(R.drawable.cat_outdoor,
				getString(R.string.explore_outdoors), "5000000000000000012",
				"Category");
		addCategory(R.drawable.cat_shopping,
				getString(R.string.explore_shopping), "5000000000000000008",
				"Category");
		addCategory(R.drawable.cat_museum,
				getString(R.string.explore_museums), "5000000000000000006",
				"Category");
		addCategory(R.drawable.cat_tours, getString(R.string.explore_tours),
				"5000000000000000009", "Category");
		addCategory(R.drawable.cat_spa, getString(R.string.explore_spa),
				"5000000000000000010", "Category");

		// Things,Restaurants,Hotels,Coffee,Bars,Children,Entertainment,Outdoors,Shopping,Museums,Tours,Spa

		CategoriesArrayAdapter adapter = new CategoriesArrayAdapter(this,
				values);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		final IntentFilter intentFilter = new IntentFilter(UPDATE_TRIP_PLACE_IDS);
		broadcastReceiver = new ExploreCategoriesBroadcastReceiver();
		// Each registration here is paired with the unregister call in onDestroy.
		registerReceiver(broadcastReceiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}
	
	/**
	 * categoryType holds a number as text when id is null, and a type name otherwise; onItemClick
	 * relies on that pairing.
	 */
	private void addCategory(int image, String name, String id, String type) {
		CategoryItem item = new CategoryItem();
		item.categoryName = name;
		item.imageName = image;
		item.categoryId = id;
		item.categoryType = type;
		values.add(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		CategoryItem item = values.get(position);
		double type = 0;
		String findId = null;
		String findType = null;
		String source = "explore";
		// Example: the hotels row has id null, so type becomes 5002.0 and findId and findType stay
		// null; the bars row sets findId and findType, and type stays 0.
		if (item.categoryId == null) {
			type = Double.valueOf(item.categoryType);
		} else {
			findId = item.categoryId;
			findType = item.categoryType;
		}

		Intent intent = new Intent(this, ExploreSearchActivity.class);
		intent.putExtra("location", location);
		intent.putExtra("locationId", locationId);
		intent.putExtra("locationName", locationName);
		intent.putExtra("placeType", locationType);
		intent.putExtra("findId", findId);
		intent.putExtra("findType", findType);
		intent.putExtra("source", source);
		intent.putExtra("trip_id", tripId);
		intent.putExtra("lat", latitude);
		intent.putExtra("lng", longitude);
		intent.putExtra("trip_place_ids", mTripPlaceIds);
		// Type is 0 only for id-bearing rows, so they get no "type" extra, while null findId and
		// findType are still put for numeric rows.
		if (type != 0) {
			intent.putExtra("type", type);
		}
		intent.putExtra("searchName", item.categoryName);

		startActivity(intent);
	}

	private class ExploreCategoriesBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts without the extra are ignored, and the previous value is kept.
			String tripPlaceIdsJSONArray = intent.getStringExtra(TRIP_PLACE_IDS_EXTRA_INTENT);
			if (tripPlaceIdsJSONArray != null) {
				// Only launches made after this point carry the new ids.
				mTripPlaceIds = tripPlaceIdsJSONArray;
			}
		}
	}
}
