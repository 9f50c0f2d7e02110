/*
 * Shows a grid of explore search results that ExploreSearchEndlessAdapter loads, with sort, filter
 * and map controls, and an action bar whose title, subtitle and colour follow the current search.
 * onCreate reads the trip and location inputs and asks for a new location reading when the last
 * one is missing or stale. onCreateView wires the views and builds the adapter through
 * createAdapter. The filter, map and global search screens report back through onActivityResult,
 * which updates mSearchData and dSearchType, rebuilds the adapter and refreshes the action bar.
 * Tapping a row opens the place either in a side pane or in a new activity, and the instance is
 * retained across configuration changes so the adapter and search state survive.
 */
package com.zalreza.gogodroid.exploresearch;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.GogoGlobals;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.globalsearch.GlobalSearchFragment;
import com.zalreza.gogodroid.managers.HotelsDatesManager;
import com.zalreza.gogodroid.map.GogoMapActivity;
import com.zalreza.gogodroid.topic2.Topic2Activity;
import com.zalreza.gogodroid.topic2.Topic2Fragment;
import com.zalreza.gogodroid.tribes.Tribe;
import com.zalreza.utilities.CompatibilityHelper;
import com.zalreza.utilities.GogoUIUtils;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.network.NetworkConnectivity;
import com.zalreza.utilities.ui.GogoAdapterListener;
import com.google.android.gms.maps.model.LatLngBounds;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the adapter's callbacks through GogoAdapterListener. It implements LocationListener
 * only so that a location request can be stopped as soon as the first reading arrives; the reading
 * itself is not kept here.
 */
public class ExploreSearchFragment extends Fragment implements
		GogoAdapterListener, LocationListener {
	private static final String TAG = "ExploreSearchFragment";
	/**
	 * Intent extra key for the trip id. It is read from the host activity's intent, sent back by
	 * setResults, and exchanged with the map activity in both directions.
	 */
	public static final String TRIP_ID = "trip_id";
	/**
	 * Intent extra key for the trip's place ids, held as a JSON array string such as the one
	 * setActiveTrip builds.
	 */
	public static final String TRIP_PLACE_IDS = "trip_place_ids";

	public static final String FRAGMENT_TAG = "EXPLORESEARCH";

	/**
	 * Sentinel for iCurrentSelectedItem meaning no grid row is selected. onDataReady auto-selects
	 * the first row only while this value is set.
	 */
	private static final int INVALID_ITEM = -1;
	private LocationManager mLocationManager;
	private GridView lvSearch = null;
	private FrameLayout flMapButton = null;
	private View vFilterWrapper = null;
	private View vNoConnection = null;
	private TextView tvFilter = null;
	private TextView mapButtonView = null;
	private TextView sortButtonView = null;
	private TextView filterButtonView = null;
	private View vHotelPriceLoader = null;
	private View vHotelPartnerWrapper = null;
	private TextView tvHotelPartnerCurrent = null;
	private TextView tvHotelPartnerNext = null;

	private FragmentActivity mActivity = null;
	private AQuery mAQ = null;

	private String strPlaceName = "";
	private float fPlaceLat = 0;
	private float fPlaceLng = 0;
	private boolean mIsCurrentLocation = false;
	private Location locPhoto = null;

	/**
	 * Search type code. It is compared against 5001, 5002, 5003 and 5004 below to choose titles,
	 * analytics screen names and which filters are shown.
	 */
	private int dSearchType = 0;
	/**
	 * Set in onActivityCreated according to whether the host layout contains the topic container.
	 */
	private boolean bDualPane = false;
	private int iCurrentSelectedItem = INVALID_ITEM;
	/**
	 * Set in onDestroy so that onDataReady, which the adapter may call after loading finishes,
	 * does nothing once the fragment is destroyed.
	 */
	private boolean bDestroyed = false;
	/**
	 * Id of the place last opened in Topic2Activity. onResume uses it once together with the
	 * application's postcard bitmap and then clears it.
	 */
	private String strCurrentPlaceId = null;
	private boolean bNested = false;
	/**
	 * Index into saHotelPartners that nextHotelPartner advances, wrapping back to zero at the end
	 * of the array.
	 */
	private int iCurrentPartner = 0;
	private String[] saHotelPartners = null;
	/**
	 * True only when the intent carried a trip id. In that case setResults returns the trip id,
	 * the map result may switch trips, and the action bar uses colour code 5005.
	 */
	private boolean bListMode = false;

	/**
	 * Location name from the launching intent. setActionbarSubTitle writes "in" instead of "near"
	 * when the search location equals it.
	 */
	private String strSplashboardLocation = null;
	private ExploreSearchInternalData mSearchData = null;
	private String mSearchName = null;
	/**
	 * Map bounds returned by the map activity. They are given to new adapters, and they let the
	 * map open even when the list is empty.
	 */
	private LatLngBounds mBounds = null;
	/**
	 * Preloaded results JSON that seeds only the next adapter built; createAdapter clears it right
	 * after.
	 */
	private String mSearchResults = null;
	private ExploreSearchEndlessAdapter esAdapter = null;
	private List<Tribe> filterTribeList = new ArrayList<Tribe>();
	/**
	 * Last orientation seen by sendMixpanelScreenView. It starts at 0, which is
	 * Configuration.ORIENTATION_UNDEFINED, so the first call always sends.
	 */
	private int mMPOrientation = 0;
	private String strLocationName = null;
	private String strLocationId = null;
	private String mTripId = null;
	private String mTripPlaceIds = null;
	private UpdateActiveTripReceiver updateActiveTripReceiver = null;
	private String mLocationProvider = LocationManager.GPS_PROVIDER;

	/**
	 * Handler bound to the looper of the thread that creates the fragment. It drives the hotel
	 * partner rotation.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Rotates the partner names shown while hotel prices load. Each run moves to the next name,
	 * puts it in the lower label, slides the wrapper up over 500 ms, and reposts itself every 2000
	 * ms until stopHotelPriceLoader or onDetach removes it. For example, with three partners and
	 * the index at 2, the index becomes 3, reaches the length, and wraps to 0.
	 */
	private Runnable nextHotelPartner = new Runnable() {
		@Override
		public void run() {
			// Reads the array that onCreateView loads, so the rotation relies on the view having
			// been created.
			int iNumPartners = saHotelPartners.length;

			iCurrentPartner++;
			if ( iCurrentPartner >= iNumPartners ) {
				iCurrentPartner = 0;
			}

			String strNextPartner = saHotelPartners[iCurrentPartner];
			tvHotelPartnerNext.setText(strNextPartner);

			// A negative offset equal to the current label's height slides the wrapper up by
			// exactly one label.
			int iTranslateY = 0 - tvHotelPartnerCurrent.getHeight();
			ViewPropertyAnimator vpaTranslateUp = vHotelPartnerWrapper.animate();
			vpaTranslateUp.translationY(iTranslateY);
			vpaTranslateUp.setDuration(500);
			vpaTranslateUp.setListener(listenerHotelPartner);
			vpaTranslateUp.start();

			mHandler.postDelayed(nextHotelPartner, 2000);
		}
	};

	/**
	 * When the slide ends, the wrapper snaps back to offset 0 and the upper label takes the new
	 * name, so each cycle starts from the same position.
	 */
	private AnimatorListenerAdapter listenerHotelPartner = new AnimatorListenerAdapter() {
		@Override
		public void onAnimationEnd(Animator animation) {
			vHotelPartnerWrapper.setTranslationY(0);
			String strCurrentPartner = saHotelPartners[iCurrentPartner];
			tvHotelPartnerCurrent.setText(strCurrentPartner);
		}
	};

	/**
	 * The nested flag read in onCreate stops the fragment from adding an options menu and from
	 * setting up the action bar. Supplying any argument bundle also skips the intent-based
	 * location and preloaded results in onCreate.
	 */
	public static ExploreSearchFragment newInstance(String strSource,
			boolean bNested) {
		ExploreSearchFragment frag = new ExploreSearchFragment();

		Bundle args = new Bundle();
		args.putString("source", strSource);
		args.putBoolean("nested", bNested);
		frag.setArguments(args);

		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLocationManager = (LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE);
		// Uses GPS when the device lists that provider, otherwise falls back to the network
		// provider.
		mLocationProvider = mLocationManager.getAllProviders().contains(
				LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
				: LocationManager.NETWORK_PROVIDER;

		Location location = getLastLocation();
		// Requests updates only when there is no last reading or it is more than 60000 ms old; for
		// example, a reading 90 s old triggers a request. With zero minimum time and distance, the
		// first reading arrives as soon as possible, and onLocationChanged then stops the updates.
		if (location == null
				|| Calendar.getInstance().getTimeInMillis() - location.getTime() > 60000) {
			try {
				mLocationManager.requestLocationUpdates(mLocationProvider, 0, 0,
						this);
			} catch (SecurityException ex) {
				// No location permission; updates are skipped.
			}
		}

		mActivity = getActivity();

		// Grab arguments from intent
		Intent intent = mActivity.getIntent();

		// With an argument bundle only the nested flag is read; otherwise the
		// location and preloaded results come from the activity's intent.
		Bundle args = getArguments();
		if (args != null) {
			bNested = args.getBoolean("nested", false);
		} else {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				mIsCurrentLocation = extras.getBoolean("isCurrentLocation",
						false);
				strSplashboardLocation = extras.getString("locationName");
				mSearchResults = extras.getString("preloadedResults");
			}
		}

		// Capture and override with intent data if it exists...
		mTripId = intent.getStringExtra(TRIP_ID);
		mTripPlaceIds = intent.getStringExtra(TRIP_PLACE_IDS);
		// A trip id passed in the intent puts the fragment in list mode, and the non-zero value
		// stops the active trip from replacing it.
		long lTripId = 0;
		if (mTripId != null) {
			lTripId = Long.parseLong(mTripId);
			bListMode = true;
		}

		// If no trip was passed in, use the active trip if there is one.
		if (lTripId == 0) {
			setActiveTrip();
		}

		// The retained instance keeps esAdapter, mSearchData and the other fields across
		// configuration changes, so onCreateView can reuse the adapter instead of reloading.
		setRetainInstance(true);
		if (!bNested) {
			setHasOptionsMenu(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Runs on every view creation. The intent extras below are read again each time, so the
		// type is refreshed from the intent before mSearchData overrides it.
		mActivity = getActivity();
		mAQ = new AQuery(mActivity);

		Intent intent = mActivity.getIntent();

		Bundle extras = intent.getExtras();
		if (extras != null) {
			dSearchType = extras.getInt("type", 0);
			strLocationName = extras.getString("locationName");
			strLocationId = extras.getString("locationId");
		}

		strPlaceName = intent.getStringExtra("placeName");
		fPlaceLat = intent.getFloatExtra("placeLat", 0);
		fPlaceLng = intent.getFloatExtra("placeLng", 0);

		// Once a search has been built, its type takes priority over the intent's type, for
		// example after the map or the filters changed it.
		if (mSearchData != null) {
			dSearchType = mSearchData.getType();
		}

		View rootView = inflater.inflate(R.layout.search, container, false);

		lvSearch = (GridView) rootView
				.findViewById(R.id.explore_search_listview);
		FrameLayout flFilterButton = (FrameLayout) rootView
				.findViewById(R.id.search_filter_button);
		FrameLayout flSortButton = (FrameLayout) rootView
				.findViewById(R.id.search_sort_button);
		flMapButton = (FrameLayout) rootView
				.findViewById(R.id.search_map_button);
		vFilterWrapper = rootView
				.findViewById(R.id.search_sort_filter_wrapper);
		vNoConnection = rootView
				.findViewById(R.id.explore_search_no_connection);
		View vEmpty = rootView.findViewById(R.id.search_empty);
		tvFilter = (TextView) rootView.findViewById(R.id.search_filter_textview);
		mapButtonView = (TextView) rootView.findViewById(R.id.search_map_view);
		sortButtonView = (TextView) rootView.findViewById(R.id.search_sort_view);
		filterButtonView = (TextView) rootView
				.findViewById(R.id.search_filter_view);
		vHotelPriceLoader = rootView
				.findViewById(R.id.search_price_loader_wrapper);
		vHotelPartnerWrapper = rootView
				.findViewById(R.id.search_price_loader_partner_wrapper);
		tvHotelPartnerCurrent = (TextView) rootView
				.findViewById(R.id.search_price_loader_partner_current);
		tvHotelPartnerNext = (TextView) rootView
				.findViewById(R.id.search_price_loader_partner_next);
		// Loaded here because the partner rotation reads this array.
		saHotelPartners = getResources()
				.getStringArray(R.array.hotel_partners);

		((AppCompatActivity) mActivity).getSupportActionBar()
				.setDisplayHomeAsUpEnabled(true);

		lvSearch.setOnItemClickListener(searchItemClickListener);
		// The GridView shows this view whenever the adapter has no items.
		lvSearch.setEmptyView(vEmpty);

		flFilterButton.setOnClickListener(filterButtonListener);
		flSortButton.setOnClickListener(sortButtonListener);
		flMapButton.setOnClickListener(mapButtonListener);

		// The fragment counts as offline only when both the shared connectivity tracker and
		// ConnectivityManager report no connection. In that case only the no-connection view is
		// shown and no adapter is built.
		if (!NetworkConnectivity.sharedNetworkConnectivity().isConnected()
				&& !isInternetConnected()) {
			lvSearch.setVisibility(View.GONE);
			vEmpty.setVisibility(View.GONE);
			vFilterWrapper.setVisibility(View.GONE);
			vNoConnection.setVisibility(View.VISIBLE);
		} else {
			// On first creation with a connection, createAdapter builds the search. When
			// mSearchData is null it falls back to the saved search and then to the intent extras.
			if (esAdapter == null) {
				vNoConnection.setVisibility(View.GONE);

				createAdapter(mSearchData);
			} else {
				// Retained adapter: reuse it with the new context.
				esAdapter.setContext(mActivity);
				lvSearch.setAdapter(esAdapter);
				// Writes the current sort and filter summary into the newly inflated TextView.
				displayFilters();
			}
		}

		// A nested fragment leaves the action bar and the bottom button icons untouched.
		if (!bNested) {
			setActionbarTitle();
			setActionbarSubTitle();
			setActionBarColor();
			updateBottomButtons();
		}

		return rootView;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Stops updates after the first non-null reading. The adapter takes its location from
		// elsewhere, through the application or getLastLocation.
		if (location != null) {
			try {
				mLocationManager.removeUpdates(this);
			} catch (SecurityException ex) {
				// No location permission; nothing to remove.
			}
		}
	}

	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {
	}

	@Override
	public void onProviderEnabled(String s) {
	}

	@Override
	public void onProviderDisabled(String s) {
	}

	/**
	 * Always reports RESULT_OK. The result intent carries the trip id only in list mode and is
	 * empty otherwise.
	 */
	public void setResults() {
		Intent i = new Intent();

		if (bListMode) {
			i.putExtra(TRIP_ID, mTripId);
		}

		getActivity().setResult(Activity.RESULT_OK, i);
	}

	/**
	 * Picks the map, sort and filter icons from the theme for dSearchType. It is called again
	 * after every change to dSearchType so the icons match the search.
	 */
	private void updateBottomButtons() {
		GogoUIUtils.ThemeColors.ThemeColor theme = GogoUIUtils.ThemeColors
				.get(this.dSearchType);
		mapButtonView.setCompoundDrawablesWithIntrinsicBounds(theme.mapIcon, 0,
				0, 0);
		sortButtonView.setCompoundDrawablesWithIntrinsicBounds(
				theme.sortSelector, 0, 0, 0);
		filterButtonView.setCompoundDrawablesWithIntrinsicBounds(
				theme.filterSelector, 0, 0, 0);
	}

	/**
	 * Returns false when the fragment is detached or there is no active network. A network that is
	 * still connecting counts as connected.
	 */
	private boolean isInternetConnected() {
		boolean status = false;
		Activity activity = getActivity();

		if (activity != null) {
			ConnectivityManager cm = (ConnectivityManager) activity
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if (activeNetwork != null) {
				status = activeNetwork.isConnectedOrConnecting();
			}
		}

		return status;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The topic container exists only in layouts that show topics beside the list.
		RelativeLayout rlTopicHolder = (RelativeLayout) getActivity()
				.findViewById(R.id.explore_search_topic_frag);

		if (rlTopicHolder == null) {
			bDualPane = false;
			// In single pane the bottom map button is hidden; the action bar map item, which
			// onCreateOptionsMenu adds only when not in dual pane, takes its place.
			flMapButton.setVisibility(View.GONE);
		} else {
			bDualPane = true;
			// Single choice mode keeps the selected row checked while its topic shows in the side
			// pane.
			lvSearch.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
			rlTopicHolder.setVisibility(View.VISIBLE);
		}

		// A retained adapter gets the mode here; createAdapter sets it on new adapters.
		if (esAdapter != null) {
			esAdapter.setDualPaneMode(bDualPane);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Called on every resume, but the method skips sending when the orientation changed since
		// the last call.
		sendMixpanelScreenView();

		if (iCurrentSelectedItem != INVALID_ITEM) {

		}

		GogoDroidApplication app = GogoDroidApplication.getApp();
		// After returning from Topic2Activity, whatever bitmap the application then holds for the
		// opened place is passed to the adapter. Both values are cleared so they are used only
		// once.
		if (strCurrentPlaceId != null && app.mPostcardForExploreSearch != null) {
			setTempPhotoInfo(strCurrentPlaceId, app.mPostcardForExploreSearch);
		}

		strCurrentPlaceId = null;
		app.mPostcardForExploreSearch = null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		mActivity = getActivity();

		// The search item is always shown. The map item is added only in single pane, where the
		// bottom map button is hidden.
		MenuItem search = menu.add(GogoGlobals.MENU_GROUP,
				GogoGlobals.MENU_SEARCH, Menu.NONE, null);
		search.setIcon(GogoUIUtils.getAttrId(R.attr.ab_search_ic, mActivity));
		search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		search.setTitle(R.string.title_activity_search_explore);

		if (!bDualPane) {
			MenuItem mapSearch = menu.add(GogoGlobals.MENU_GROUP,
					GogoGlobals.MENU_MAP, Menu.NONE, null);
			mapSearch
					.setIcon(GogoUIUtils.getAttrId(R.attr.ab_map_ic, mActivity));
			mapSearch.setTitle(R.string.map);
			mapSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bProcessed = true;

		if (item.getItemId() == android.R.id.home) {
			mActivity.finish();
		} else if (item.getItemId() == GogoGlobals.MENU_SEARCH) {
			if (!NetworkConnectivity.sharedNetworkConnectivity()
					.isConnected()) {
				GogoUtils.showNetworkFailureMessage(mActivity, null);
			} else {
				Intent searchIntent = GlobalSearchFragment
						.getSearchIntent(mActivity, 5, mIsCurrentLocation, strLocationId, null);
				startActivityForResult(searchIntent, GogoGlobals.GLOBAL_SEARCH_REQUEST);
			}
		} else if ((item.getItemId() == GogoGlobals.MENU_MAP)
				&& (esAdapter != null)) {
			if (esAdapter.getItems() == null) {
				bProcessed = super.onOptionsItemSelected(item);
				return bProcessed;
			} else {
				if (esAdapter.isEmpty() && mBounds == null) {
					Toast toast = Toast.makeText(mActivity,
							getString(R.string.no_places_to_display),
							Toast.LENGTH_LONG);
					toast.show();

					bProcessed = super.onOptionsItemSelected(item);
					return bProcessed;
				}

				displayMap();
			}
		} else {
			bProcessed = super.onOptionsItemSelected(item);
		}

		return bProcessed;
	}

	@Override
	public void onActivityResult(final int requestcode, final int resultcode,
			final Intent data) {
		// Only RESULT_OK results are handled; any other result code goes straight to the
		// superclass.
		if (resultcode == Activity.RESULT_OK) {
			switch (requestcode) {
			case GogoGlobals.MAP_REQUEST: {
					Bundle extras = data.getExtras();

					// In list mode, a map result naming a different trip switches to it. bListMode
					// is set only when mTripId came from the intent, so mTripId is non-null here.
					if ( bListMode ) {
						String tripId = extras.getString(TRIP_ID);
						if ( tripId != null && !mTripId.equals(tripId) ) {
							mTripId = tripId;
							mTripPlaceIds = extras.getString(TRIP_PLACE_IDS);
							esAdapter.setTripInfo(mTripId, mTripPlaceIds);
						}
					}

					boolean bMapRefreshed = extras.getBoolean("mapRefreshed", false);
					// Nothing below runs unless the map reports a refresh; a refresh replaces the
					// bounds, the preloaded places and the search data.
					if (bMapRefreshed) {
						mBounds = (LatLngBounds) extras.get("mapBounds");
						Location mapLocation = (Location) extras.get("mapLocation");
						String strMapLocationName = extras.getString("mapLocationName");
						mSearchResults = extras.getString("searchPlaces");

						Intent newIntent = mActivity.getIntent();
						// Stored in the activity's intent because createAdapter reads the
						// "location" extra first. The map's location therefore also seeds later
						// rebuilds.
						newIntent.putExtra("location", mapLocation);
						int dReturnedSearchType = extras.getInt("type");

						mSearchData = (ExploreSearchInternalData) data.getSerializableExtra("searchData");
						mSearchData.locationName = strMapLocationName;

						updateTribes();

						// Switching type on the map drops the search text, search name, cuisine
						// and find filters, because they belong to the previous type.
						if (dSearchType != dReturnedSearchType) {
							mSearchData.searchString = "";
							mSearchName = null;
							dSearchType = dReturnedSearchType;
							mSearchData.setCuisineId(null);
							mSearchData.setFindId(null);
							mSearchData.setFindType(null);
						}

						setActionbarTitle();
						setActionbarSubTitle();
						setActionBarColor();
						updateBottomButtons();

						createAdapter(mSearchData);
					}

					break;
				}

				// A filters result with data parses the returned tribe list. The list is cleared
				// first, so a result without tribes clears the tribe filter. The search data and
				// tribes are saved per type, and the adapter is rebuilt. A result without data
				// finishes the host activity.
				case GogoGlobals.SEARCH_FILTERS_REQUEST:
					if ( data != null ) {
						ExploreSearchInternalData returnedSearchData = (ExploreSearchInternalData) data
								.getSerializableExtra("searchData");

						GogoDroidApplication app = GogoDroidApplication.getApp();
						String reviewTribeListString = null;
						filterTribeList.clear();
						if ( data.hasExtra("filter_tribe_list") ) {
							Bundle intentData = data.getExtras();
							reviewTribeListString = intentData.getString("filter_tribe_list");
							try {
								JSONArray reviewTribeJsonArray = new JSONArray(reviewTribeListString);
								for ( int i = 0; i < reviewTribeJsonArray.length(); i++ ) {
									Tribe tribe = new Tribe(reviewTribeJsonArray.getJSONObject(i));
									filterTribeList.add(tribe);
								}
							} catch (JSONException ex) {
								Log.e(TAG, ex.toString());
							}
						}

						app.saveSearch(dSearchType, returnedSearchData, reviewTribeListString);
						if ( data.hasExtra("photoLocation") ) {
							// Used by createAdapter as the search location whenever the intent has
							// no "location" extra.
							locPhoto = data.getParcelableExtra("photoLocation");
						}
						createAdapter(returnedSearchData);

						setActionbarTitle();
						setActionbarSubTitle();
						setActionBarColor();
						updateBottomButtons();
					} else {
						mActivity.finish();
					}

					break;

				case 4007:
					mActivity.finish();
					break;
				case GogoGlobals.GLOBAL_SEARCH_REQUEST:
					// A cuisine id switches to a restaurant search (5001) and a category id to an
					// attraction search (5003) with find type "Category". Each works on a deep
					// copy of the current search data, so mSearchData changes only when
					// createAdapter replaces it. If neither id is present, only the action bar is
					// refreshed.
					if (data != null) {
						Bundle extras = data.getExtras();
						if (extras != null) {
							String strCuisineId = extras.getString("cuisineId");
							String strCategoryId = extras.getString("categoryId");

							if (!StringUtils.isNullOrBlank(strCuisineId)) { // Restaurant
								ExploreSearchInternalData newSearchData = (ExploreSearchInternalData) GogoUtils.deepCopy(mSearchData);
								dSearchType = 5001;
								mSearchName = null;
								newSearchData.setType(dSearchType);
								newSearchData.setCuisineId(strCuisineId);
								newSearchData.setFindId(null);
								newSearchData.setFindType(null);

								createAdapter(newSearchData);
							} else if (!StringUtils
									.isNullOrBlank(strCategoryId)) { // Attraction
								ExploreSearchInternalData newSearchData = (ExploreSearchInternalData) GogoUtils.deepCopy(mSearchData);
								dSearchType = 5003;
								mSearchName = extras.getString("categoryName");
								newSearchData.setType(dSearchType);
								newSearchData.setCuisineId(null);
								newSearchData.setFindType("Category");
								newSearchData.setFindId(strCategoryId);

								createAdapter(newSearchData);
							}

							setActionbarTitle();
							setActionbarSubTitle();
							setActionBarColor();
							updateBottomButtons();
						}
					}
			}
		}

		super.onActivityResult(requestcode, resultcode, data);
	}

	@Override
	public void onAttach(Context context) {
		// Registers on the attaching context for active trip broadcasts, which call setActiveTrip.
		// The receiver is unregistered from the activity in onDetach.
		IntentFilter intentFilter = new IntentFilter(
				"com.zalreza.gogodroid.active_trip_update");
		updateActiveTripReceiver = new UpdateActiveTripReceiver();
		context.registerReceiver(updateActiveTripReceiver, intentFilter);

		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		if (updateActiveTripReceiver != null) {
			Activity activity = getActivity();

			// A failed unregister is logged at debug level and leaves the field set.
			try {
				activity.unregisterReceiver(this.updateActiveTripReceiver);
				updateActiveTripReceiver = null;
			} catch ( Exception ex ) {
				Log.d(TAG, ex.toString());
			}
		}

		if (esAdapter != null) {
			// The adapter's own receiver is released too. Removing the partner runnable stops it
			// from touching views after detach.
			esAdapter.unregisterExploreSearchAdapterReceiver();
		}

		mHandler.removeCallbacks(nextHotelPartner);

		super.onDetach();
	}

	@Override
	public void onDestroy() {
		bDestroyed = true;

		try {
			// Also stops the location request when no reading ever arrived.
			mLocationManager.removeUpdates(this);
		} catch (SecurityException ex) {
			// No location permission; nothing to remove.
		}

		super.onDestroy();
	}

	/**
	 * Callers check that esAdapter exists before calling. The map starts at the first row that is
	 * mostly visible. If the top child shows less than its height divided by 3.62, the next
	 * position is used. For example, a child 362 px tall with 90 px visible has a threshold of
	 * 100, so the position is advanced by one.
	 */
	public void displayMap() {
		int firstVisiblePosition = lvSearch.getFirstVisiblePosition();

		if (!esAdapter.isEmpty()) {
			View child = lvSearch.getChildAt(0);

			Rect r = new Rect(0, 0, child.getWidth(), child.getHeight());
			double height = child.getHeight() * 1.0d;
			// Clips r to the part of the child that the grid actually shows, so r.height() is the
			// visible height.
			lvSearch.getChildVisibleRect(child, r, null);

			double minimumVisibleHeight = height / 3.62d;

			if (Math.abs(r.height()) < minimumVisibleHeight) {
				firstVisiblePosition += 1;
			}
		}

		Intent i = null;

		// With results, the map receives the items, the adapter's bounds and the trip id (list
		// mode only). Without results, it receives only the bounds stored from an earlier map
		// result.
		if (!esAdapter.isEmpty()) {
			i = GogoMapActivity.newSearchMapInstance(mActivity, dSearchType,
					firstVisiblePosition, esAdapter.getItems(), mSearchData,
					mSearchName, strLocationId, strLocationName,
					strSplashboardLocation, mIsCurrentLocation,
					strPlaceName, fPlaceLat, fPlaceLng,
					bListMode ? mTripId : null, esAdapter.getBounds());
		} else {
			i = GogoMapActivity.newSearchMapInstance(mActivity, dSearchType,
					mBounds, mSearchData, mSearchName, strLocationId,
					strLocationName, strSplashboardLocation,
					mIsCurrentLocation);
		}

		startActivityForResult(i, GogoGlobals.MAP_REQUEST);
	}

	/**
	 * Skips the event when the orientation differs from the previous call, so a resume caused by
	 * rotation is not counted. For example, a portrait resume sends, the landscape resume right
	 * after rotating does not, and a later landscape resume sends. A null location id is reported
	 * as "current location".
	 */
	public void sendMixpanelScreenView() {
		boolean bSend = true;
		int iNewOrientation = getResources().getConfiguration().orientation;

		if (mMPOrientation != Configuration.ORIENTATION_UNDEFINED) {
			if ( iNewOrientation != mMPOrientation ) {
				bSend = false;
			}
		}

		mMPOrientation = iNewOrientation;

		String strScreenType = "search list page";
		if (dSearchType == 5001) {
			strScreenType = "restaurant list page";
		} else if (dSearchType == 5002) {
			strScreenType = "hotel list page";
		} else if (dSearchType == 5003) {
			strScreenType = "attraction list page";
		}

		String strSendLocationId = strLocationId;
		if (strSendLocationId == null) {
			strSendLocationId = "current location";
		}

		if (bSend == true) {
			MixPanelHelper.sendScreenView(strScreenType, "list page", false,
					strSendLocationId, strLocationName, null, 0, 0);
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void processItem(JSONObject item, View itemView) {
		if (item != null) {
			String strPlaceId = GogoUtils.getJSONString(item, "id");
			String strPlaceType = GogoUtils.getJSONString(item, "type");
			String strHotelCheckin = null;
			String strHotelCheckout = null;
			String strHotelPrice = GogoUtils.getJSONString(item,
					"lowest_rate", null);
			String strBookingUrl = GogoUtils.getJSONString(item,
					"proxy_booking_url");

			long lTripId = 0;
			boolean bTripRemove = false;

			if (mSearchData != null) {
				// The adapter's trip membership check becomes the trip flag that the topic
				// receives through setTripInfo or newTripIntent.
				bTripRemove = esAdapter.isPartOfTrip(strPlaceId);
				strHotelCheckin = mSearchData.hotelCheckin;
				strHotelCheckout = mSearchData.hotelCheckout;

				// A blank trip id leaves lTripId at 0.
				if (!StringUtils.isNullOrBlank(mSearchData.tripId)) {
					lTripId = Long.parseLong(mSearchData.tripId);
				}
			}

			String strTribeFilter = null;
			if (mSearchData != null && mSearchData.tribeIdList != null && mSearchData.tribeIdList.size() > 0) {
				String strTemp = mSearchData.tribeIdList.toString();
				// Strips the brackets from the list's string form; for example, [3, 7] becomes "3,
				// 7".
				strTribeFilter = strTemp.substring(1, strTemp.length() - 1);
			}

			if (bDualPane) {
				Topic2Fragment topicFragment = new Topic2Fragment();
				topicFragment.setPlaceInfo(strPlaceId, strPlaceType);
				topicFragment.setHotelInfo(strHotelCheckin, strHotelCheckout,
						strHotelPrice, strBookingUrl);
				topicFragment.setTripInfo(lTripId, bTripRemove);
				topicFragment.setTribeFilter(strTribeFilter);

				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				// Uses the "TOPIC" tag that onDataReady looks up to remove the pane when the
				// results are empty.
				ft.replace(R.id.explore_search_topic_frag, topicFragment,
						"TOPIC");
				ft.commit();
			} else {
				GogoDroidApplication app = GogoDroidApplication.getApp();

				// Go to topic
				Intent intent = Topic2Activity.newTripIntent(mActivity,
						strPlaceId, strPlaceType, lTripId, bTripRemove);
				intent.putExtra("hotelCheckin", strHotelCheckin);
				intent.putExtra("hotelCheckout", strHotelCheckout);
				intent.putExtra("hotelPrice", strHotelPrice);
				intent.putExtra("hotelBookingUrl", strBookingUrl);
				intent.putExtra("tribe_filter", strTribeFilter);

				// If itemView is null, simply start activity without shared
				// element transition
				if (itemView == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					startActivity(intent);
				} else {
					ImageView ivPlace = (ImageView) itemView
							.findViewById(R.id.search_rowlayout_place_image);
					View vShield = itemView
							.findViewById(R.id.search_rowlayout_shield_25);
					LinearLayout llPriceDistanceOpen = (LinearLayout) itemView
							.findViewById(R.id.search_rowlayout_price_distance_open);

					Window window = mActivity.getWindow();
					View decor = window.getDecorView();
					View statusBar = decor
							.findViewById(android.R.id.statusBarBackground);
					View navBar = decor
							.findViewById(android.R.id.navigationBarBackground);
					View actionBar = decor.findViewById(R.id.action_bar_container);

					JSONObject jsonMedia = GogoUtils.getJSONObject(item, "media");
					String strTopicUrl = GogoUtils.getJSONString(jsonMedia,
							"topic");
					intent.putExtra("transitionImageUrl", strTopicUrl);
					// Parks the row's temporary bitmap in the application. onResume hands the
					// value held there back to the adapter for strCurrentPlaceId.
					app.mPostcardForExploreSearch = esAdapter
							.getTempBitmap(strPlaceId);

					Pair<View, String> pairPlaceImage = new Pair<>(ivPlace,
							"place_image_transition");
					Pair<View, String> pairShield = new Pair<>(vShield,
							"shield_transition");
					Pair<View, String> pairPriceDistanceOpen = new Pair<>(
							llPriceDistanceOpen, "price_distance_open_transition");
					Pair<View, String> pairStatusBar = new Pair<>(statusBar,
							"android:status:background");
					Pair<View, String> pairNavBar = new Pair<>(navBar,
							"android:navigation:background");
					Pair<View, String> pairActionBar = new Pair<>(actionBar,
							"action_bar_transition");
					Pair<View, String> pairFilterText = new Pair<>(
							tvFilter, "filter_text_transition");
					Pair<View, String> pairFilterWrapper = new Pair<>(
							vFilterWrapper, "filter_wrapper_transition");

					String strSearchPreload = item.toString();
					// The full row JSON goes along so the topic screen has the place data from the
					// start.
					intent.putExtra("search_preload", strSearchPreload);

					// The status and navigation bar pairs are only included when the decor view
					// has those backgrounds (a window that draws no system bars has neither).
					List<Pair<View, String>> pairs = new ArrayList<>(Arrays.asList(pairPlaceImage,
							pairShield, pairPriceDistanceOpen, pairStatusBar, pairNavBar,
							pairActionBar, pairFilterText, pairFilterWrapper));
					for (Iterator<Pair<View, String>> it = pairs.iterator(); it.hasNext();) {
						if (it.next().first == null) {
							it.remove();
						}
					}
					@SuppressWarnings("unchecked")
					ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(
							mActivity, pairs.toArray(new Pair[pairs.size()]));
					mActivity.startActivity(intent, options.toBundle());
				}

				// Remembered only in single pane, for onResume after the topic activity returns.
				strCurrentPlaceId = strPlaceId;
			}
		}
	}

	/**
	 * Chooses the search data in this order: the argument, then the saved search for dSearchType
	 * (reloading its tribes), then a new object built from the intent extras with hotel dates
	 * looked up by location name. Without a view, only mSearchData is updated.
	 */
	public void createAdapter(ExploreSearchInternalData esSearchData) {
		Location location = null;
		// Resetting the selection lets onDataReady select the first row of the new results in dual
		// pane.
		iCurrentSelectedItem = INVALID_ITEM;
		Bundle extras = null;

		Intent intent = mActivity.getIntent();
		GogoDroidApplication app = GogoDroidApplication.getApp();

		if (intent != null) {
			extras = intent.getExtras();
			if (extras != null) {
				location = (Location) extras.get("location");
			}
		}

		ExploreSearchInternalData esNewSearchData = esSearchData;
		if (esNewSearchData == null) {
			esNewSearchData = app.getSavedSearch(dSearchType);
			updateTribes();
		}

		if (esNewSearchData == null) {
			// Without intent extras the new search data stays at its defaults.
			esNewSearchData = new ExploreSearchInternalData();

			if (extras != null) {
				mSearchName = extras.getString("searchName");
				esNewSearchData.searchString = extras.getString("searchTerm");
				esNewSearchData.sortType = extras.getString("sort");
				esNewSearchData.type = extras.getInt("type");
				esNewSearchData.placeId = extras.getString("locationId");
				esNewSearchData.placeType = extras.getString("placeType");
				esNewSearchData.findId = extras.getString("findId");
				esNewSearchData.findType = extras.getString("findType");
				esNewSearchData.source = extras.getString("source");
				esNewSearchData.locationName = extras.getString("locationName");
				esNewSearchData.tripId = mTripId;
				esNewSearchData.mTripPlaceIds = mTripPlaceIds;

				Pair<String, String> datesPair = HotelsDatesManager
						.getDatesByLocation(esNewSearchData.locationName);
				esNewSearchData.hotelCheckin = datesPair.first;
				esNewSearchData.hotelCheckout = datesPair.second;
			}
		}

		mSearchData = esNewSearchData;

		if (lvSearch != null) {
			if (lvSearch.getAdapter() != null) {
				// Detaches the old adapter before its receiver is released and a new one is set.
				lvSearch.setAdapter(null);
			}

			vNoConnection.setVisibility(View.GONE);
			lvSearch.setVisibility(View.VISIBLE);

			if (esAdapter != null) {
				esAdapter.unregisterExploreSearchAdapterReceiver();
			}

			// Location priority: the intent's "location" extra, then the filter page's photo
			// location, then the application's current location, then the last known reading,
			// which may still be null.
			if (location == null) {
				if (locPhoto != null) {
					location = locPhoto;
				} else {
					location = app.mCurrentLocation;

					if (location == null) {
						location = getLastLocation();
					}
				}
			}

			esAdapter = new ExploreSearchEndlessAdapter(
					mActivity,
					mAQ,
					location,
					mBounds,
					mSearchData,
					mSearchResults,
					mIsCurrentLocation,
					this);
			esAdapter.setDualPaneMode(bDualPane);

			// Preloaded results seed only this adapter; later rebuilds query afresh.
			mSearchResults = null;

			esAdapter.setListener(this);
			lvSearch.setAdapter(esAdapter);
		}

		displayFilters();
	}

	@SuppressWarnings({"MissingPermission"})
	private Location getLastLocation() {
		Location location = null;
		try {
			location = mLocationManager.getLastKnownLocation(mLocationProvider);
		} catch (SecurityException ex) {
			// No location permission; returns null.
		}

		return location;
	}

	/**
	 * Reloads the saved tribe filter for the current search type into
	 * filterTribeList.
	 */
	private void updateTribes() {
		GogoDroidApplication app = GogoDroidApplication.getApp();

		filterTribeList.clear();
		// The saved filter is keyed by the current dSearchType, so the type must be set before
		// calling.
		String reviewTribeListString = app.getSavedTribesFilter(dSearchType);
		if (!StringUtils.isNullOrBlank(reviewTribeListString)) {
			try {
				JSONArray reviewTribeJsonArray = new JSONArray(
						reviewTribeListString);
				for (int i = 0; i < reviewTribeJsonArray.length(); i++) {
					Tribe tribe = new Tribe(reviewTribeJsonArray.getJSONObject(i));
					filterTribeList.add(tribe);
				}
			} catch (JSONException ex) {
				Log.e(TAG, ex.toString());
			}
		}
	}

	@Override
	public void onDataReady() {
		if (bDestroyed == false && bDualPane == true) {
			if (esAdapter.getCount() > 0) {
				if (iCurrentSelectedItem == INVALID_ITEM) {
					iCurrentSelectedItem = 0;
					lvSearch.setItemChecked(iCurrentSelectedItem, true);
					JSONObject item = (JSONObject) esAdapter
							.getItem(iCurrentSelectedItem);
					processItem(item, null);
				}
			} else {
				iCurrentSelectedItem = INVALID_ITEM;
				FragmentManager fm = getFragmentManager();
				Topic2Fragment topicFragment = (Topic2Fragment) fm
						.findFragmentByTag("TOPIC");

				if (topicFragment != null) {
					FragmentTransaction ft = fm.beginTransaction();
					ft.remove(topicFragment);
					ft.commit();
				}
			}
		}
	}

	@Override
	public void noMoreData() {
	}

	@Override
	public void onAPIError() {
	}

	/**
	 * Title priority: the search text, then the search name, then a label for type 5001, 5003,
	 * 5002 or 5004. For example, a hotel search (5002) with no text and no name gets the hotels
	 * label. With none of these, the title is cleared to null.
	 */
	private void setActionbarTitle() {
		String typeStr = null;

		if (mSearchData != null
				&& !StringUtils.isNullOrBlank(mSearchData.searchString)) {
			typeStr = mSearchData.searchString;
		} else if (mSearchName != null) {
			typeStr = mSearchName;
		} else if ((mSearchData != null) && mSearchData.type == 5001) {
			typeStr = getString(R.string.explore_restaurants);
		} else if ((mSearchData != null) && mSearchData.type == 5003) {
			typeStr = getString(R.string.explore_things);
		} else if ((mSearchData != null) && mSearchData.type == 5002) {
			typeStr = getString(R.string.explore_hotels);
		} else if ((mSearchData != null) && mSearchData.type == 5004) {
			typeStr = getString(R.string.cities);
		}

		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(typeStr);
	}

	private void setActionbarSubTitle() {
		String strSubTitle = null;

		// Writes "in X" when the search is not at the current location and X equals the launching
		// location name, otherwise "near X". Without a location name it falls back to the intent's
		// place name, then to the current location label.
		if ((mSearchData != null) && (mSearchData.locationName != null)) {
			if (!mIsCurrentLocation
					&& mSearchData.locationName
					.equals(strSplashboardLocation)) {
				strSubTitle = getString(R.string.in_place,
						mSearchData.locationName);
			} else {
				strSubTitle = getString(R.string.near_place,
						mSearchData.locationName);
			}
		} else if (strPlaceName != null) {
			strSubTitle = getString(R.string.near_place, strPlaceName);
		} else {
			strSubTitle = getString(R.string.near_place,
					getString(R.string.current_location));
		}

		((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(
				strSubTitle);
	}

	private void setActionBarColor() {
		if ( mSearchData != null ) {
			int i = 0;

			// List mode uses colour code 5005 for every search type. With no search data, the
			// colours are left unchanged.
			if ( bListMode ) {
				i = 5005;
			} else {
				i = mSearchData.type;
			}

			((AppCompatActivity) getActivity())
					.getSupportActionBar()
					.setBackgroundDrawable(
							ContextCompat.getDrawable(getActivity(),
									GogoUIUtils.getColorIdForPlaceType(i)));

			CompatibilityHelper
					.setStatusBarColor(
							getActivity(),
							getResources().getColor(
									GogoUIUtils
											.getStatusColorIdForPlaceType(i)));
		}
	}

	/**
	 * Builds "sorted by" plus the sort label, then, when there are any filters, "filtered by" plus
	 * the filter labels joined with ", ". A null sort shows popular near me, and an unknown sort
	 * value adds nothing after the prefix. The method does nothing until both the search data and
	 * the view exist.
	 */
	private void displayFilters() {
		if ((mSearchData != null) && (tvFilter != null)) {
			List<String> filterArrayList = new ArrayList<String>();
			StringBuilder displayStringBuilder = new StringBuilder();

			StringBuilder sortString = new StringBuilder();
			Resources res = getResources();
			sortString.append(res.getString(R.string.sorted_by));

			if ((mSearchData.sortType == null)
					|| mSearchData.sortType
					.equals("popular_near_me_sort")) {
				sortString.append(res.getString(R.string.popular_near_me));
			} else if (mSearchData.sortType.equals("user_tribes_sort")) {
				sortString.append(res.getString(R.string.my_tribes));
			} else if (mSearchData.sortType
					.equals("relevance_score_sort")) {
				sortString.append(res.getString(R.string.popular_overall));
			} else if (mSearchData.sortType
					.equals("user_avg_rating_sort")) {
				sortString.append(res.getString(R.string.highest_rated));
			} else if (mSearchData.sortType.equals("distance_sort")) {
				sortString.append(res.getString(R.string.distance));
			} else if (mSearchData.sortType.equals("price_sort")) {
				sortString.append(res.getString(R.string.price));
			}

			displayStringBuilder.append(sortString);

			// A blank or "auto" distance adds no label.
			if (!StringUtils.isNullOrBlank(mSearchData.distance)
					&& !mSearchData.distance.equals("auto")) {
				GogoDroidApplication app = GogoDroidApplication.getApp();

				// Any stored preference value other than "false" selects kilometres.
				if (app.getStringPreference("distance_in_km") != null
						&& !app.getStringPreference("distance_in_km").equals(
						"false")) {
					// Convert miles to km
					String km = null;

					// Covers only the four mile options, 0.5, 1, 5 and 20, each mapped to a
					// rounded kilometre value.
					switch (mSearchData.distance) {
						case "0.5":
							km = "1";
							break;
						case "1":
							km = "1.5";
							break;
						case "5":
							km = "8";
							break;
						case "20":
							km = "32";
							break;
					}

					filterArrayList.add(getString(R.string.in_km, km));
				} else {
					filterArrayList.add(getString(R.string.in_mi,
							mSearchData.distance));
				}
			}

			if (mSearchData.averageRating != null) {
				// Rounds to the nearest star; for example, "3.5" becomes 4 and shows "4+". A value
				// of 5 shows "5" without a plus, and results outside 1 to 5 add no label.
				int averageRating = Math.round(Float
						.parseFloat(mSearchData.averageRating));

				switch (averageRating) {
					case 1:
						filterArrayList.add(res.getString(
								R.string.num_stars, "1+"));
						break;
					case 2:
						filterArrayList.add(res.getString(
								R.string.num_stars, "2+"));
						break;
					case 3:
						filterArrayList.add(res.getString(
								R.string.num_stars, "3+"));
						break;
					case 4:
						filterArrayList.add(res.getString(
								R.string.num_stars, "4+"));
						break;
					case 5:
						filterArrayList.add(res.getString(
								R.string.num_stars, "5"));
						break;
				}
			}

			if (mSearchData.tribeNameList.size() > 0) {
				for (String s : mSearchData.tribeNameList) {
					filterArrayList.add(s);
				}
			}

			if (mSearchData.type == 5002) {
				if (!StringUtils.isNullOrBlank(mSearchData.hotelCheckin)
						&& !StringUtils
						.isNullOrBlank(mSearchData.hotelCheckout)) {
					Calendar checkin = GregorianCalendar.getInstance();
					// Check-in and check-out are stored as seconds since the epoch and are
					// multiplied by 1000 for milliseconds. They are formatted as an abbreviated
					// month and day in the default locale.
					checkin.setTimeInMillis(Long.parseLong(mSearchData.hotelCheckin) * 1000);
					Calendar checkout = GregorianCalendar.getInstance();
					checkout.setTimeInMillis(Long.parseLong(mSearchData.hotelCheckout) * 1000);

					SimpleDateFormat sdf = new SimpleDateFormat("MMM d");

					filterArrayList.add(sdf.format(checkin.getTime()) + " - " + sdf.format(checkout.getTime()));
				}

				if (!StringUtils.isNullOrBlank(mSearchData.averagePrice)) {
					// A comma-separated list of price bucket codes 1 to 5, each shown as its own
					// range label; for example, "1,3" adds two labels. Unknown codes add nothing.
					String[] averagePrice = mSearchData.averagePrice.split(",");

					for (String averagePrice1 : averagePrice) {
						switch (Integer.parseInt(averagePrice1)) {
							case 1:
								filterArrayList.add(res
										.getString(R.string.price_under_100));
								break;
							case 2:
								filterArrayList.add(res
										.getString(R.string.price_100_150));
								break;
							case 3:
								filterArrayList.add(res
										.getString(R.string.price_150_250));
								break;
							case 4:
								filterArrayList.add(res
										.getString(R.string.price_250_400));
								break;
							case 5:
								filterArrayList.add(res
										.getString(R.string.price_above_400));
								break;
						}
					}
				}

				if ((mSearchData.hotelClass != null)
						&& (mSearchData.hotelClass.size() > 0)) {

					for (int i = 0; i < mSearchData.hotelClass.size(); i++) {
						// Class "0" is skipped. Classes 5, 4 and 3 show their own number, class 2
						// shows "1-2", and other values add nothing.
						if (!mSearchData.hotelClass.get(i).equals("0")) {
							switch (Integer.parseInt(mSearchData.hotelClass
									.get(i))) {
								case 5:
									filterArrayList.add(res.getString(
											R.string.num_stars_hotel, "5"));
									break;
								case 4:
									filterArrayList.add(res.getString(
											R.string.num_stars_hotel, "4"));
									break;
								case 3:
									filterArrayList.add(res.getString(
											R.string.num_stars_hotel, "3"));
									break;
								case 2:
									filterArrayList.add(res.getString(
											R.string.num_stars_hotel, "1-2"));
									break;
							}
						}
					}
				}
			} else if (mSearchData.type == 5001) {
				if (mSearchData.cuisineId != null) {
					filterArrayList.add(getString(StringUtils
							.cuisineResource(mSearchData.cuisineId)));
				}
			}

			if (filterArrayList.size() > 0) {
				displayStringBuilder.append(
						res.getString(R.string.filtered_by));

				StringBuilder sb = new StringBuilder();
				// The separator starts empty so that only the items after the first are preceded
				// by ", ".
				String sep = "";

				for (String s : filterArrayList) {
					sb.append(sep).append(s);
					sep = ", ";
				}

				displayStringBuilder.append(sb);
			}

			tvFilter.setVisibility(View.VISIBLE);
			tvFilter.setText(displayStringBuilder.toString());
		}
	}

	/**
	 * Converts the current tribe filter list to a JSON string for passing to
	 * the filter page.
	 */
	private String obtainTribeList() {
		// An empty list gives "[]", but the filter button sends this string only when the list is
		// non-empty.
		JSONArray tribeJsonArray = new JSONArray();
		for (Tribe t : filterTribeList) {
			JSONObject tribeJson = t.toJson();
			tribeJsonArray.put(tribeJson);
		}
		return tribeJsonArray.toString();
	}

	private void doUpSell() {
		// The preference is set before opening the store, so it is stored even when no store app
		// can handle the link.
		GogoDroidApplication.getApp().setBooleanPreference("skip_upsell_screen",
				true);

		// Opens the app's listing through the Google Play market URI. When no activity handles it,
		// a toast is shown instead.
		Uri uri = Uri.parse("market://details?id=com.zalreza.gogodroid");
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(mActivity, getString(R.string.couldnt_find_google_play), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Does nothing without an adapter. notifyDataSetChanged redraws the rows so the bitmap
	 * appears.
	 */
	public void setTempPhotoInfo(String strPlaceId, Bitmap bmTempPhoto) {
		if (esAdapter != null) {
			esAdapter.setTempPhotoInfo(strPlaceId, bmTempPhoto);
			esAdapter.notifyDataSetChanged();
		}
	}

	private AdapterView.OnItemClickListener searchItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			// Offline taps only show the failure message and leave the selection unchanged.
			if (!NetworkConnectivity.sharedNetworkConnectivity()
					.isConnected()) {
				GogoUtils.showNetworkFailureMessage(mActivity, null);
			} else {
				if (esAdapter != null) {
					iCurrentSelectedItem = position;

					JSONObject item = (JSONObject) lvSearch.getItemAtPosition(position);
					// Rows without an item type are treated as places.
					String strPlaceItemType = GogoUtils.getJSONString(item, "explore_itemtype", "PLACE");

					// An upsell row is removed from the list before the store link opens. Every
					// other row goes to processItem with the tapped view for the transition.
					if (strPlaceItemType.equals("UPSELL")) {
						GogoUtils.sendUpsellMixPanelInfo("list page", "global city guide app", "tapped");

						esAdapter.removeUpSell();
						doUpSell();
					} else {
						processItem(item, view);
					}
				}
			}
		}
	};

	private View.OnClickListener filterButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!NetworkConnectivity.sharedNetworkConnectivity()
					.isConnected()) {
				GogoUtils.showNetworkFailureMessage(mActivity, null);
			} else {
				// Sends the current search, the type, the current-location flag and the tribe list
				// (only when non-empty). The filter page's answer is handled by the
				// SEARCH_FILTERS_REQUEST branch of onActivityResult.
				Intent filterIntent = new Intent(mActivity, ExploreSearchFilterActivity.class);
				filterIntent.putExtra("searchData", mSearchData);
				filterIntent.putExtra("type", dSearchType);
				filterIntent.putExtra("current_location_flag", mIsCurrentLocation);

				if (filterTribeList.size() > 0) {
					String filterTribeListString = obtainTribeList();
					filterIntent.putExtra("filter_tribe_list", filterTribeListString);
				}

				startActivityForResult(filterIntent, GogoGlobals.SEARCH_FILTERS_REQUEST);
			}
		}
	};

	private View.OnClickListener sortButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!NetworkConnectivity.sharedNetworkConnectivity()
					.isConnected()) {
				GogoUtils.showNetworkFailureMessage(mActivity, null);
			} else {
				ExploreSearchSortDialogFragment newFragment = new ExploreSearchSortDialogFragment();
				// The dialog gets direct references to this fragment and to the current search
				// data instead of arguments.
				newFragment.parent = ExploreSearchFragment.this;
				newFragment.searchData = mSearchData;
				newFragment.show(getFragmentManager(),
						"ExploreSearchSortDialogFragment");
			}
		}
	};

	private View.OnClickListener mapButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!NetworkConnectivity.sharedNetworkConnectivity()
					.isConnected()) {
				GogoUtils.showNetworkFailureMessage(mActivity, null);
			} else {
				// Uses the same checks as the map menu item but simply returns when the map cannot
				// open.
				if ((esAdapter == null) || (esAdapter.getItems() == null)) {
					return;
				} else {
					if (esAdapter.isEmpty() && mBounds == null) {
						Toast toast = Toast.makeText(mActivity, getString(R.string.no_places_to_display), Toast.LENGTH_LONG);
						toast.show();
						return;
					}

					displayMap();
				}
			}
		}
	};

	/**
	 * An active trip id of 0 means there is no active trip, and mTripId stays as it was. Otherwise
	 * the place ids become a JSON array of strings; for example, ids 12 and 40 become ["12","40"].
	 * Any existing adapter is updated, and bListMode is left unchanged.
	 */
	public void setActiveTrip() {
		GogoDroidApplication app = GogoDroidApplication.getApp();

		if (app.mActiveTripId != 0) {
			mTripId = String.valueOf(app.mActiveTripId);

			int iNumPlaces = app.mActiveTripPlaceIds.size();

			JSONArray jsonPlaceIds = new JSONArray();

			for (int i = 0; i < iNumPlaces; i++) {
				long lTripPlaceId = app.mActiveTripPlaceIds.get(i);
				String strTripPlaceId = String.valueOf(lTripPlaceId);
				jsonPlaceIds.put(strTripPlaceId);
			}

			mTripPlaceIds = jsonPlaceIds.toString();
			if (esAdapter != null) {
				esAdapter.setTripInfo(mTripId, mTripPlaceIds);
			}
		}
	}

	public void startHotelPriceLoader() {
		// Slides the loader to offset 0 over 500 ms, then starts the partner rotation after 2000
		// ms.
		ViewPropertyAnimator vpaTranslateDown = vHotelPriceLoader.animate();
		vpaTranslateDown.translationY(0);
		vpaTranslateDown.setDuration(500);
		vpaTranslateDown.start();

		mHandler.postDelayed(nextHotelPartner, 2000);
	}

	public void stopHotelPriceLoader() {
		// Stops the rotation first, then slides the loader up by its own height so it moves out of
		// view.
		mHandler.removeCallbacks(nextHotelPartner);

		int iTranslateY = 0 - vHotelPriceLoader.getHeight();
		ViewPropertyAnimator vpaTranslateUp = vHotelPriceLoader.animate();
		vpaTranslateUp.translationY(iTranslateY);
		vpaTranslateUp.setDuration(500);
		vpaTranslateUp.start();
	}

	/**
	 * Runs setActiveTrip for each active trip broadcast while the fragment is attached.
	 */
	private class UpdateActiveTripReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			setActiveTrip();
		}
	}
}
