package com.zalreza.gogodroid.explore;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.TouchDelegate;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.ExploreDoubleSearchActivity;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.GogoUtils;
import com.zalreza.gogodroid.ZalrezaAPI;
import com.zalreza.gogodroid.InstantAutoComplete;
import com.zalreza.gogodroid.NetworkConnectivity;
import com.zalreza.gogodroid.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.ArrayAdapter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * Search box with city autocomplete. The chosen destination is saved to preferences as JSON and
 * shown through a child ExploreFragment.
 */
public class DestinationsTabFragment extends DestinationsFragment {

	private ExploreFragment mExploreFragment = null;
	public static final String LOGTAG = "DestinationsTabFragment";
	public static final String DESTINATIONS_PREFERENCE_STORE = "com.zalreza.gogodroid.explore.mDestinationStore";

	@InjectView(R.id.search_box_autocomplete)
	public InstantAutoComplete autoCompleteView;


	public boolean citySelectedFromDropDown = false;

	/**
	 * Set up search box and clear button.
	 *
	 * @param view
	 */
	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);

		setHasOptionsMenu(true);

		// clear search button
		final ImageButton clearButtonView = (ImageButton) getView()
				.findViewById(R.id.search_box_clear_text);
		// suggest and items are filled together. suggest has an extra "current location" entry at
		// index 0, so suggest[i] maps to items[i - 1]. The dropdown shows a filtered list, so a
		// dropdown position is first turned back into its suggest index.
		final List<String> suggest = new ArrayList<String>();
		final List<JSONObject> items = new ArrayList<JSONObject>();

		// auto complete box
		AdapterView.OnItemClickListener autocompleteClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int pos, long longVal) {
				updateExploreDestination(items, suggest.indexOf((String) adapterView.getItemAtPosition(pos)));
			}
		};

		TextWatcher autocompleteTextWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Every text change, including programmatic setText calls, starts a city search.
				// The latest response to arrive rebuilds both lists.
				retrieveCitiesToExplore(s, clearButtonView, suggest, items);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};

		autoCompleteView.setOnItemClickListener(autocompleteClickListener);
		autoCompleteView.addTextChangedListener(autocompleteTextWatcher);

		autoCompleteView
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							// clearn the text box everytime the focus happen.
							autoCompleteView.setText("");
						} else {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									autoCompleteView.getWindowToken(), 0);

						}
					}
				});

		// clear button
		clearButtonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				autoCompleteView.setText("");
				// trigger showing the dropdown.
				if (autoCompleteView.requestFocus()) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(autoCompleteView,
							InputMethodManager.SHOW_IMPLICIT);
				}
			}
		});

		final View parent = (View) clearButtonView.getParent();
		parent.post(new Runnable() {
			// Post in the parent's message queue to make sure the parent
			// lays out its children before we call getHitRect()
			public void run() {
				Rect r = new Rect();
				clearButtonView.getHitRect(r);
				// This grows the clear button's tap area by 10 px on each side, so a 24x24 hit
				// rect becomes 44x44. The values are pixels, not dp.
				r.top -= 10;
				r.bottom += 10;
				r.right += 10;
				r.left -= 10;
				parent.setTouchDelegate(new TouchDelegate(r, clearButtonView));
			}
		});

	}

	@Override
	public void onStart() {
		super.onStart();
		setHasOptionsMenu(true);

		// read destinations from preference store
		String storedDestinationsData = ((GogoDroidApplication) getSupportActivity()
				.getApplication())
				.getStringPreference(DESTINATIONS_PREFERENCE_STORE);

		DestinationsData destinationsData;
		// With nothing stored, such as on first launch, the default is the current location (last
		// argument true).
		if (storedDestinationsData != null) {
			Gson gson = new Gson();
			destinationsData = gson.fromJson(storedDestinationsData,
					DestinationsData.class);
		} else {
			destinationsData = new DestinationsData(null, null, null, true);
		}
		// onSearchResult writes the data back to preferences, so the stored value is always the
		// last one shown.
		onSearchResult(destinationsData);
	}
	/**
	 * Update the explore fragment view when the user search for a destination
	 * via the auto complete control.
	 */
	@Override
	protected void onSearchResult(DestinationsData destinationsData) {
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();

		Gson gson = new Gson();

		// store destination data
		GogoDroidApplication gogoDroidApplication = (GogoDroidApplication) getSupportActivity()
				.getApplication();
		gogoDroidApplication.setStringPreference(
				DESTINATIONS_PREFERENCE_STORE, gson.toJson(destinationsData));

		// Each call, such as a restart, a new search or the first call after a rotation (when the
		// child manager has restored the old one), replaces the child fragment, so the container
		// holds only one ExploreFragment.
		if (mExploreFragment == null) {
			mExploreFragment = new ExploreFragment();
			mExploreFragment.setDestinationsData(destinationsData);
			fragmentTransaction.replace(R.id.top_destinations_fragment, mExploreFragment);

		} else {
			mExploreFragment = null;
			mExploreFragment = new ExploreFragment();
			mExploreFragment.setDestinationsData(destinationsData);
			fragmentTransaction.replace(R.id.top_destinations_fragment,
					mExploreFragment);
		}
		fragmentTransaction.commit();

		// update search view
		String s;
		if (destinationsData.isCurrentLocation()) {
			s = getString(R.string.explore_current_location);
		} else {
			s = destinationsData.getPlaceName();
		}
		// This setText also triggers a city search through the text watcher. getPlaceName() may be
		// null for data read from preferences.
		autoCompleteView.setText(s);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.explore_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;

		// The home button signs the user out by removing the stored tokens.
		if (item.getItemId() == android.R.id.home) {
			// User pressed the logo, removes all access token and returns the
			// user to the Main Activity
			ZalrezaAPI.getInstance().removeTokens(getSupportActivity());
		} else if (item.getItemId() == R.id.explore_menu_search) {
			if (NetworkConnectivity.sharedNetworkConnectivity().isConnected()) {
				final Intent intent = new Intent(getActivity(),
						ExploreDoubleSearchActivity.class);
				//pass in parameters for choose location drop dowm.
				intent.putExtra("chooseLocation", false);
				intent.putExtra("mainTabSearch", true);
				startActivity(intent);
			} else {
				GogoUtils.showNetworkFailureMessage(getActivity(), null);
				// When offline, the error is shown and the return value is left to the superclass.
				retVal = super.onOptionsItemSelected(item);
			}
		} else {
			retVal = super.onOptionsItemSelected(item);
		}

		return retVal;
	}

	private void updateExploreDestination(List<JSONObject> items, int pos) {
		DestinationsData destinationsData = null;
		// Position 0 is always the prepended "current location" entry.
		if (pos == 0) {
			destinationsData = new DestinationsData(null, null, null, true);
		} else {
			// This skips the prepended entry. For example, pos 3 reads items[2].
			pos--;
			try {
				JSONObject item = items.get(pos);
				destinationsData = new DestinationsData(item.getString("id"),
						item.getString("type"), item.getString("name"));
				destinationsData.setLongitude(item.getDouble("lng"));
				destinationsData.setLatitude(item.getDouble("lat"));
				Log.d(LOGTAG, destinationsData.toString());
				citySelectedFromDropDown = true;
			} catch (JSONException e) {
				// If id, type or name is missing, destinationsData stays null and the selection is
				// ignored.
				Log.e(LOGTAG, e.toString());
			}

		}
		if (destinationsData != null) {
			// release control's focus along with dismissing
			// keyboard.
			autoCompleteView.clearFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(autoCompleteView.getWindowToken(), 0);

			onSearchResult(destinationsData);
		}
	}

	private void retrieveCitiesToExplore(CharSequence s,
			final ImageButton clearButtonView, final List<String> suggest,
			final List<JSONObject> items) {
		// The clear button is visible only while there is text.
		if (s.length() == 0) {
			clearButtonView.setVisibility(View.GONE);
		} else {
			clearButtonView.setVisibility(View.VISIBLE);
		}

		ZalrezaAPI.getInstance().searchForCity(new AQuery(getActivity()),
				s.toString(), new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						// A reply that comes once the fragment has left its activity has no list to fill.
						if (!isAdded()) {
							return;
						}
						try {
							// The lists are rebuilt from scratch and always start with "current
							// location", even when the request failed or "results" is missing or malformed.
							suggest.clear();
							items.clear();
							suggest.add(getString(R.string.explore_current_location));
							JSONArray results = object == null ? new JSONArray() : object.getJSONArray("results");
							for (int i = 0; i < results.length(); i++) {
								String SuggestKey = results.getJSONObject(i)
										.getString("long_name");
								suggest.add(SuggestKey);
								items.add(results.getJSONObject(i));
							}
						} catch (JSONException e) {
							Log.e(LOGTAG, e.toString());
						}
						// A new adapter is set on each response, so the dropdown shows only the
						// latest results.
						ArrayAdapter aAdapter = new ArrayAdapter<String>(
								getActivity(),
								R.layout.city_search_small_rowlayout,
								R.id.city_search_rowlayout_place_name, suggest);
						autoCompleteView.setAdapter(aAdapter);
						aAdapter.notifyDataSetChanged();
					}
				});
	}

}
