/*
 * Shows two autocomplete fields, "find" for a place or topic and "near" for a region, and either
 * hands the search state back to the caller or opens a topic screen. Each non-blank edit in a
 * field sends a search request through ZalrezaAPI, and its callback rebuilds that field's data
 * list (findList or nearList) and sets a fresh adapter. Picking a region sets selectedRegion and
 * mPlaceId, and mPlaceId scopes later "find" requests. Picking a find suggestion returns it in
 * choose-location mode, or otherwise opens Topic2Activity when it has an address. Done copies the
 * typed text and any picked region into searchData and returns it with RESULT_OK, while Discard
 * only finishes.
 */
package com.zalreza.gogodroid;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.domain.CategorySearchData;
import com.zalreza.gogodroid.domain.RegionSearchData;
import com.zalreza.gogodroid.exploresearch.ExploreSearchInternalData;
import com.zalreza.gogodroid.topic2.Topic2Activity;
import com.zalreza.utilities.GogoActivity;
import com.zalreza.utilities.GogoUIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.holoeverywhere.widget.AutoCompleteTextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class ExploreDoubleSearchActivity extends GogoActivity {

	// Use android-query module
	AQuery aq = null;
	protected String data = null;
	// The "find" suggestion results
	protected List<CategorySearchData> findList = null;

	@InjectView(R.id.search_find_autoComplete)
	AutoCompleteTextView findTextView;

	/**
	 * Replaced by a new adapter on every "find" response rather than updated in place.
	 */
	protected SimpleAdapter aAdapter = null;
	// The suggestion array for "near"
	protected List<String> suggestNear = null;
	/**
	 * Parallel to suggestNear: entry i is the region whose "long_name" is suggestNear entry i,
	 * which lets the item click map a shown string back to its region.
	 */
	protected List<RegionSearchData> nearList = null;
	protected ArrayAdapter<String> nearAdapter = null;
	@InjectView(R.id.search_near_wrapper)
	LinearLayout nearTextViewWrapper;
	@InjectView(R.id.search_near_autoComplete)
	AutoCompleteTextView nearTextView;

	// Choose location instead of filling search
	protected boolean chooseLoc = false;
	
	/**
	 * Search state that comes in through the intent and goes back in the result; it is never null
	 * once onCreate has run.
	 */
	protected ExploreSearchInternalData searchData = null;

	JSONObject position = null;
	/**
	 * Stays null until a "near" suggestion is clicked; while null, returnQueryForSearch leaves
	 * searchData's place fields as they came in.
	 */
	private RegionSearchData selectedRegion;

	/**
	 * Passed through unchanged into the result intent when the caller supplied one.
	 */
	private Location photoLocation = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be applied before super.onCreate and setContentView so the views inflate
		// with it; "type" is read as a double and cast to int for the theme lookup.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			double searchType = extras.getDouble("type");
			setTheme(GogoUIUtils.getSearchCategoryTheme((int) searchType));
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.double_search);

		// Bound to this activity and passed to every autocomplete request below.
		aq = new AQuery(this);

		// use gzip for the responses
		AjaxCallback.setGZip(true);

		// Created before the listeners are attached, so the callbacks and item clicks never meet a
		// null list.
		findList = new ArrayList<CategorySearchData>();
		suggestNear = new ArrayList<String>();
		nearList = new ArrayList<RegionSearchData>();

		if (extras != null) {
			// getBoolean gives false when the key is absent, so the normal two-field mode is the
			// default.
			chooseLoc = extras.getBoolean("chooseLocation");

			// current search state
			// A caller may leave "searchData" out (the explore tab does); Done then returns a new one.
			searchData = extras.containsKey("searchData") ? (ExploreSearchInternalData) extras.getSerializable("searchData")
					: new ExploreSearchInternalData();
			// mPlaceId scopes every "find" request until a region is picked.
			mPlaceId = searchData.placeId;

			if (getIntent().hasExtra("photoLocation")) {
				photoLocation = (Location) getIntent().getParcelableExtra("photoLocation");
			}
		}

		// enabled up button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// create hint for 'find'
		String hint = new StringRandomizer(getResources().getStringArray(R.array.search_hint)).getString();
		findTextView.setHint(hint);

		if (chooseLoc) {
			// Set choose mode, hide "near" field and change hint for "find"
			findViewById(R.id.search_near_wrapper).setVisibility(View.GONE);
			// Replaces the random "find" hint set just above.
			findTextView.setHint(getString(R.string.type_name_place));
		}

		// Create the hint for "near"
		String nearHint = new StringRandomizer(getResources().getStringArray(R.array.search_region_hint)).getString();
		nearTextView.setHint(nearHint);
		
		// Reached only when there were no extras at all, since the extras branch always assigns
		// searchData.
		if (searchData == null) {
			searchData = new ExploreSearchInternalData();
		}
		
		// Check if the current search string isn't null
		if (searchData.searchString != null) {
			findTextView.setText(searchData.searchString);
		}
		// Without a stored location name the "near" field shows a current-location hint instead of
		// text.
		if (searchData.locationName != null) {
			nearTextView.setText(searchData.locationName);
		} else {
			nearTextView.setHint(R.string.explore_current_location);
		}

		findTextView.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String text = s.toString();

				// Blank text sends no request, so the last suggestions stay in the adapter.
				if (!StringUtils.isNullOrBlank(text)) {

					// Make call to autocomplete api
					ZalrezaAPI.getInstance().searchGlobal(aq, "list_page", text, mPlaceId, 0.0, 0.0,
							new AjaxCallback<JSONObject>() {
								public void callback(String url, JSONObject object, AjaxStatus status) {
									// Result array for adapter
	                                List<Map<String, String>> suggestMap = new ArrayList<Map<String, String>>();
	                                try {
	                                	// findList is rebuilt in step with suggestMap, so each row's
	                                	// "index" entry points at its findList entry, which the item
	                                	// click relies on. Both entries are appended only after parsing
	                                	// succeeds, so a JSONException keeps them aligned.
	                                	findList.clear();
	                                	// Get the results JSON array
	                                	JSONArray results = object == null ? new JSONArray() : object.getJSONArray("results");
	                                	// A null response object, such as from a failed request,
	                                	// is treated as an empty result array, so the suggestions
	                                	// are cleared rather than left stale.
	                                	Log.d("ExploreDoubleSearchActivity", results.toString());
	                                	
	                                	for(int i=0;i<results.length();i++) {
	                                		// Create a search-data to save the information
	                                		CategorySearchData findData = new CategorySearchData(results.getJSONObject(i));
	                                		// Save suggest name and address into adapter-map
	                                		Map<String, String> suggest = new HashMap<String, String>();
	                                		String suggestName = findData.getName();
	                                		String suggestAddress = findData.getAddress();
	                                		suggest.put("name", suggestName);
	                                		suggest.put("address",suggestAddress);
	                                		// SimpleAdapter rows hold strings, so the position is
	                                		// stored as text; for three results the rows carry
	                                		// "0", "1" and "2", matching findList positions 0 to
	                                		// 2.
	                                		suggest.put("index", String.valueOf(i));
	                                		suggestMap.add(suggest);
	                                		
	                                		// Added to list 
	                                		findList.add(findData);
	                                	}	
	                                } catch (JSONException e) {
	                                	Log.e("ExploreDoubleSearchActivity", e.toString());
	                                }
									// Change the adapter
									aAdapter = new SimpleAdapter(
											getApplicationContext(),
											suggestMap,
											R.layout.city_search_rowlayout,
											new String[] { "name", "address"},
											new int[] { R.id.city_search_rowlayout_place_name,
													R.id.city_search_rowlayout_address});
									// Only "name" and "address" are bound to views; "index" stays
									// in the row map for the click handler.
									findTextView.setAdapter(aAdapter);
									aAdapter.notifyDataSetChanged();
								}
							});
				}

			}
		});

		nearTextView.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String text = s.toString();
				// As with "find", blank text sends no request and keeps the previous suggestions.
				if (!StringUtils.isNullOrBlank(text)) {
					// Make call to autocomplete api
					ZalrezaAPI.getInstance().searchForCity(aq, text,
							new AjaxCallback<JSONObject>() {
								public void callback(String url, JSONObject object, AjaxStatus status) {

	                                try {
	                                	// Both lists are cleared before parsing, so if reading
	                                	// "results" fails they stay empty and the new adapter
	                                	// shows nothing.
	                                	suggestNear.clear();
	                                	nearList.clear();
	                                	// Get the results JSON array
	                                	JSONArray results = object == null ? new JSONArray() : object.getJSONArray("results");
	                                	Log.d("ExploreDoubleSearchActivity", results.toString());
	                                	
	                                	for(int i=0;i<results.length();i++) {
	                                		// Save the region name and its data
	                                		String SuggestKey = results.getJSONObject(i).getString("long_name");
	                                		suggestNear.add(SuggestKey);
	                                		
	                                		
	                                		nearList.add(new RegionSearchData(results.getJSONObject(i)));
	                                	}	
	                                } catch (JSONException e) {
	                                	e.printStackTrace();
	                                }
	                                
	                                // The adapter is built over suggestNear, so its positions line
	                                // up with nearList as long as neither list changes between
	                                // responses.
	                                nearAdapter = new ArrayAdapter<String>(getApplicationContext(), 
	                                		R.layout.city_search_small_rowlayout, R.id.city_search_rowlayout_place_name, suggestNear);
	                                
	                                nearTextView.setAdapter(nearAdapter);
	                                nearAdapter.notifyDataSetChanged();
								}
							});
				}
			}
		});

		// On select a suggestion
		nearTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				// indexOf returns the first match, so two regions sharing the same long_name both
				// resolve to the first one.
				selectedRegion = nearList.get(suggestNear.indexOf((String) l.getItemAtPosition(position)));
				// From here on, "find" requests are scoped to the picked region instead of the
				// incoming searchData.placeId.
				mPlaceId = selectedRegion.getId();

			}
		});

		// On select a suggestion
		findTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				// Get from the SimpleAdapter
				@SuppressWarnings("unchecked")
				Map<String, String> itemMap = (Map<String, String>) findTextView.getAdapter().getItem(position);
				
				// The row's stored index points into findList, which is valid only while findList
				// matches the adapter set by the last response.
				CategorySearchData csdItem = (CategorySearchData) findList.get(Integer.parseInt(itemMap.get("index")));
				// Set the autocomplete text in the search edit
				findTextView.setText(itemMap.get("name").toString());
				
				// If the address is empty, it is from the search function 
				// and not a real place.
				boolean realPlace = (csdItem.getAddress().equals("") ? false : true);

				if (chooseLoc) {
					// Choose-location mode returns on any pick, but place extras are added only
					// when the suggestion has an address.
					returnQueryForSearch(null, csdItem, realPlace);
				} else if (realPlace) {
					startTopicActivity(csdItem);
				}

			}
		});

		GogoUIUtils.doneDiscardActionBar(this, new GogoUIUtils.DoneDiscardAbCallback() {
			
			@Override
			public void onDone(View v) {
				// Done passes no suggestion, so its result never carries the place extras.
				returnQueryForSearch(v, null, false);
			}
			
			@Override
			public void onDiscard(View v) {
				finish();
			}

		});
		
		((TextView)findViewById(R.id.done_tv)).setText(R.string.title_activity_search_explore);
	}


	/**
	 * Opens the topic screen for the picked place by its id and type, then finishes so Back skips
	 * this search screen.
	 */
	private void startTopicActivity(CategorySearchData csdItem) {
		// Start the activity
		Intent intent = new Intent(ExploreDoubleSearchActivity.this, Topic2Activity.class);
		intent.putExtra("placeId", csdItem.getId());
		intent.putExtra("placeType", csdItem.getType());
		startActivity(intent);
		// close this activity			
		finish();
	}
	

	/**
	 * Enter moves focus from "find" to "near" and, on "near", hides the soft keyboard; both cases
	 * report the key as handled, and other keys go to the default handling.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean toReturn = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_ENTER:
			if (findTextView.hasFocus()) {
				nearTextView.requestFocus();
			} else if (nearTextView.hasFocus()) {
				InputMethodManager inputManager= (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(nearTextView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			} else {
				toReturn = super.onKeyUp(keyCode,event);
			}
			break;
		default:
			toReturn = super.onKeyUp(keyCode,event);
			break;
		}
		return toReturn;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Starts as searchData.placeId when extras exist and is replaced by the id of any region
	 * picked later.
	 */
	protected String mPlaceId = null;

	/**
	 * Builds the RESULT_OK intent: searchString is always taken from the "find" text, and placeId,
	 * placeType and locationName are overwritten only when a region was picked.
	 */
	public void returnQueryForSearch(View v, CategorySearchData csdItem, boolean realPlace) {
		searchData.searchString = findTextView.getText().toString();
		if (selectedRegion != null) {
			searchData.placeId = selectedRegion.getId();
			searchData.placeType = selectedRegion.getType();
			searchData.locationName = selectedRegion.getLongName();
		}
		
		Intent resultData = new Intent();
		resultData.putExtra("searchData", searchData);
		
		// pass the photo location back
		if (photoLocation != null) {
			resultData.putExtra("photoLocation", photoLocation);
		}
		
		// place chosen from the suggestions
		if (realPlace) {
			// realPlace is true only from the item click, which always passes a non-null csdItem,
			// so the reads below have a suggestion to work from.
			resultData.putExtra("place_real", true);
			resultData.putExtra("place_id", csdItem.getId());
			resultData.putExtra("place_type", csdItem.getType());
			resultData.putExtra("place_name", csdItem.getName());
		}
		
		setResult(RESULT_OK, resultData);
		finish();
	}
}
