/*
 * Shows a fixed list of explore categories and opens ExploreSearchActivity for the row the user
 * taps. When a trip is set, it also opens that activity for text typed into a search box.
 * Location, trip and coordinate extras read in onCreate are copied into every search launch. The
 * trip place ids are kept current by a broadcast receiver that is registered for the life of the
 * activity. Both launches use request code 4014, and when the search returns a different trip id,
 * this activity passes that id back to its own caller and finishes.
 */
package com.zalreza.gogodroid.exploresearch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalreza.gogodroid.R;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.app.GogoActivity;

import java.util.ArrayList;
import java.util.List;

public class ExploreCategoriesListActivity extends GogoActivity implements
		AdapterView.OnItemClickListener {
	protected AQuery aq = null;
	/**
	 * Rows in display order. onItemClick indexes this list by the clicked position, so it must
	 * match the adapter built from it in onCreate.
	 */
	List<CategoryItem> values = new ArrayList<CategoryItem>();
	protected Location location = null;
	protected String locationId = null;
	protected String locationType = null;
	protected String locationName = null;
	protected String tripId = null;
	protected String mTripPlaceIds = null;
	/**
	 * These stay 0 unless the launching intent carries both lat and lng, and they are forwarded
	 * unchanged to each search launch.
	 */
	protected double latitude = 0;
	protected double longitude = 0;

	/**
	 * A row that has a categoryId stores one of these as its categoryType, and it is sent to the
	 * search as the findType extra.
	 */
	public static final String CATEGORY = "Category";
	public static final String CUISINE = "Cuisine";

	/**
	 * Ids sent as findId. categoryTypeForId maps each of them to a numeric search type.
	 */
	public static final String COFFEE = "10000000000117";
	public static final String BAR = "5000000000000000007";
	public static final String CHILDREN = "5000000000000000018";
	public static final String ENTERTAINMENT = "5000000000000000021";
	public static final String OUTDOOR = "5000000000000000012";
	public static final String SHOPPING = "5000000000000000008";
	public static final String MUSEUMS = "5000000000000000006";
	public static final String TOURS = "5000000000000000009";
	public static final String SPA = "5000000000000000010";

	/**
	 * The action the receiver listens for. The new ids arrive in the TRIP_PLACE_IDS_EXTRA_INTENT
	 * string extra.
	 */
	public static final String UPDATE_TRIP_PLACE_IDS = "com.zalreza.gogodroid.explorecategorieslistactivity.updateTripIds";

	public static final String TRIP_PLACE_IDS_EXTRA_INTENT = "tripPlaceIds";

    private EditText searchText;

	private ExploreCategoriesBroadcastReceiver broadcastReceiver = null;

	protected void onCreate(Bundle savedInstanceState) {

		if (this.getIntent().getExtras() != null) {
			Bundle extras = getIntent().getExtras();
			location = (Location) extras.get("location");
			locationId = extras.getString("locationId");
			locationType = extras.getString("locationType");
			locationName = extras.getString("locationName");
			tripId = extras.getString("trip_id");
			mTripPlaceIds = getIntent().getStringExtra("trip_place_ids");

			// Both keys are required. With only one present, neither coordinate is read.
			if (extras.containsKey("lat") && extras.containsKey("lng")) {
				latitude = extras.getDouble("lat");
				longitude = extras.getDouble("lng");
			}

		}

		// The theme has to be applied before super.onCreate and setContentView inflate the views,
		// which is why the extras are read first.
		if (tripId != null) {
			setTheme(R.style.Trips);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_list);

		final ListView listview = (ListView) findViewById(R.id.category_listview);

		searchText = (EditText) findViewById(R.id.category_list_search);
		View searchWrapper = findViewById(R.id.category_list_search_wrapper);

		aq = new AQuery(this);

        // The free-text search box is offered only inside a trip. Otherwise its wrapper is removed
        // from the layout.
        if (tripId == null) {
			searchWrapper.setVisibility(View.GONE);
        } else {
            searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // A null event comes from a soft-keyboard action, and a hardware Enter sent as
                    // an editor action carries FLAG_EDITOR_ACTION. Returning true in every case
                    // consumes the action even when no search starts.
                    if (event == null || (event.getFlags() & KeyEvent.FLAG_EDITOR_ACTION) != 0) {
                        Intent intent = new Intent(ExploreCategoriesListActivity.this,
                                ExploreSearchActivity.class);

                        intent.putExtra("location", location);
                        intent.putExtra("locationId", locationId);
                        intent.putExtra("locationName", locationName);
                        intent.putExtra("placeType", locationType);
                        intent.putExtra("source", "explore");
                        intent.putExtra("trip_id", tripId);

                        intent.putExtra("lat", latitude);
                        intent.putExtra("lng", longitude);

                        intent.putExtra("trip_place_ids", mTripPlaceIds);

                        // The typed text serves as both the title and the query of the search.
                        intent.putExtra("searchName",
                                GogoUtils.getTextFromWidget(searchText));
                        intent.putExtra("searchTerm", GogoUtils.getTextFromWidget(searchText));

                        // Uses the same request code as onItemClick, so onActivityResult handles
                        // both.
                        startActivityForResult(intent, 4014);
                    }
                    return true;
                }
            });
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Assemble the category view
		addCategory(R.drawable.cat_things, getString(R.string.explore_things),
				null, String.valueOf(5003));
		addCategory(R.drawable.cat_restaurant,
				getString(R.string.explore_restaurants), null,
				String.valueOf(5001));
		addCategory(R.drawable.cat_hotel, getString(R.string.explore_hotels),
				null, String.valueOf(5002));

		addCategory(R.drawable.cat_coffee, getString(R.string.explore_coffee),
				COFFEE, CUISINE);
		addCategory(R.drawable.cat_bar, getString(R.string.explore_bars), BAR,
				CATEGORY);
		addCategory(R.drawable.cat_children,
				getString(R.string.explore_children), CHILDREN, CATEGORY);
		addCategory(R.drawable.cat_ent, getString(R.string.explore_ent),
				ENTERTAINMENT, CATEGORY);
		addCategory(R.drawable.cat_outdoor,
				getString(R.string.explore_outdoors), OUTDOOR, CATEGORY);
		addCategory(R.drawable.cat_shopping,
				getString(R.string.explore_shopping), SHOPPING, CATEGORY);

		addCategory(R.drawable.cat_museum,
				getString(R.string.explore_museums), MUSEUMS, CATEGORY);
		addCategory(R.drawable.cat_tours, getString(R.string.explore_tours),
				TOURS, CATEGORY);
		addCategory(R.drawable.cat_spa, getString(R.string.explore_spa), SPA,
				CATEGORY);

		CategoriesArrayAdapter adapter = new CategoriesArrayAdapter(this,
				values);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);

		// Registered here and removed in onDestroy. The pair must stay matched, because
		// unregistering a receiver that was never registered throws.
		IntentFilter intentFilter = new IntentFilter(UPDATE_TRIP_PLACE_IDS);
		broadcastReceiver = new ExploreCategoriesBroadcastReceiver();
		this.registerReceiver(broadcastReceiver, intentFilter);

	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Items were entered in the desired order
		CategoryItem item = (CategoryItem) values.get(position);
		String findId = null;
		String findType = null;
		int type;

		// The first three rows have no categoryId and keep their numeric type as a string, which
		// is parsed here. For example, the restaurants row gives type 5001 and leaves findId and
		// findType null. Other rows send their id and type: the bars row gives findId BAR,
		// findType "Category" and, from categoryTypeForId, type 5003.
		if (item.categoryId == null) {
			type = Integer.valueOf(item.categoryType);
		} else {
			findId = item.categoryId;
			findType = item.categoryType;
			type = categoryTypeForId(item.categoryId);
		}

		Intent intent = new Intent(this, ExploreSearchActivity.class);
		intent.putExtra("location", location);
		intent.putExtra("locationId", locationId);
		intent.putExtra("locationName", locationName);
		intent.putExtra("placeType", locationType);
		intent.putExtra("findId", findId);
		intent.putExtra("findType", findType);
		intent.putExtra("source", "explore");
		intent.putExtra("trip_id", tripId);
		intent.putExtra("lat", latitude);
		intent.putExtra("lng", longitude);
		intent.putExtra("trip_place_ids", mTripPlaceIds);


		intent.putExtra("type", type);
		intent.putExtra("searchName", item.categoryName);

		startActivityForResult(intent, 4014);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 4014 is handled. A RESULT_OK whose trip_id is non-null and differs from the
		// current one is returned to this activity's caller with that trip_id, and the activity
		// closes. A result with no extras returns without reaching super, and any other result
		// falls through to super.
		switch (requestCode) {
		case (4014):
			if (resultCode == RESULT_OK && data != null) {
				Bundle bundle = data.getExtras();
				if (bundle == null) {
					return;
				}
				String newTripId = bundle.getString("trip_id");
				if (newTripId != null && !newTripId.equals(tripId)) {
					Intent intent = new Intent();
					intent.putExtra("trip_id", newTripId);
					setResult(RESULT_OK, intent);
					this.finish();
					return;
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void addCategory(int image, String name, String id, String type) {
		CategoryItem item = new CategoryItem(image, name, id, type);
		values.add(item);
	}

	// Maps a category id to the search type used for it
	private int categoryTypeForId(String categoryId) {
		// Ids in neither group leave the type at 0. COFFEE is the only id mapped to 5001, and the
		// eight CATEGORY ids all map to 5003.
		int theType = 0;
		if (categoryId.equals(COFFEE)) {
			theType = 5001;
		} else if (categoryId.equals(BAR)
				|| categoryId.equals(CHILDREN)
				|| categoryId.equals(ENTERTAINMENT)
				|| categoryId.equals(OUTDOOR) || categoryId.equals(SHOPPING)
				|| categoryId.equals(MUSEUMS) || categoryId.equals(TOURS)
				|| categoryId.equals(SPA)) {
			theType = 5003;
		}
		return theType;
	}

	/**
	 * Keeps mTripPlaceIds current while the activity lives, so later search launches forward the
	 * latest value. A broadcast without the extra leaves the value unchanged.
	 */
	private class ExploreCategoriesBroadcastReceiver extends
			BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String tripPlaceIdsJSONArray = intent
					.getStringExtra(TRIP_PLACE_IDS_EXTRA_INTENT);
			if (tripPlaceIdsJSONArray != null) {
				mTripPlaceIds = tripPlaceIdsJSONArray;
			}
		}
	}

}
