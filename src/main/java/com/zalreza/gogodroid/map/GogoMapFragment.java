/*
 * Shows places as map pins beneath a sliding panel of place cards for the topic, search or list
 * map the host intent names. updateMapData merges intent search and list arrays into mMapData,
 * whose index i is both pager page i and one pin that buildMap draws and keys by place id. Paging
 * selects and recentres the matching pin; tapping a pin pages to it. On refreshable maps a settled
 * camera runs refreshMap's bounds search, whose callback drops stale answers and calls updateMap
 * to rebuild data, pins and adapter. Two trip callbacks fill the toolbar spinner and release a
 * deferred bookmark toggle.
 */
package com.zalreza.gogodroid.map;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.GogoGlobals;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.exploresearch.ExploreSearchInternalData;
import com.zalreza.gogodroid.minitopic.MinitopicAdapter;
import com.zalreza.gogodroid.minitopic.MinitopicFragment;
import com.zalreza.gogodroid.minitopic.MinitopicScrollView;
import com.zalreza.gogodroid.minitopic.SlidingUpPanelLayout;
import com.zalreza.gogodroid.trips.Trip2PlacesAdapter;
import com.zalreza.gogodroid.trips.Trip2PlacesFragment;
import com.zalreza.gogodroid.trips.TripModel;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.CompatibilityHelper;
import com.zalreza.utilities.DisplayHelper;
import com.zalreza.utilities.GogoUIUtils;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.maps.BlankInfoWindowAdapter;
import com.zalreza.utilities.maps.DistanceHelper;
import com.zalreza.utilities.maps.MapStateListener;
import com.zalreza.utilities.maps.PinAnimator;
import com.zalreza.utilities.maps.TouchableMapFragment;
import com.zalreza.utilities.ui.GogoViewPager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retained across configuration changes (see onCreate), so the data fields outlive the views that
 * onCreateView rebuilds. The host must be an AppCompatActivity whose intent carries the map
 * extras, since onCreateView casts it and onCreate and onNewScreenView read its intent.
 */
public class GogoMapFragment extends GogoFragment {
    public static final String FRAGMENT_TAG = "GogoMapFragment";

    // Types of maps
    public static final int TOPIC_MAP = 0;
    /**
     * mMapType holds one of these three values. mMiniTopicMapType starts equal to it but becomes
     * LIST_MAP for a search map opened with a trip id, which changes what the pager pages show and
     * what setResults returns.
     */
    public static final int SEARCH_MAP = 1;
    public static final int LIST_MAP = 2;

    // Data passed in from the topic
    public static final String TOPIC_NAME = "topicName";
    /**
     * Extra keys that onCreate reads from the host activity's intent; TOPIC_TYPE and
     * TOPIC_SEARCH_CATEGORY are read only for TOPIC_MAP.
     */
    public static final String TOPIC_ID = "topicId";
    public static final String TOPIC_TYPE = "topicType";
    public static final String TOPIC_LAT = "topicLat";
    public static final String TOPIC_LNG = "topicLng";
    public static final String TOPIC_SEARCH_CATEGORY = "topicSearchCategory";
    public static final String TRIP_ID = "tripId";
    /**
     * SEARCH_ITEMS and TRIP_ITEMS carry JSON array text that extractListItems parses; a TRIP_ID of
     * 0 means no trip was passed.
     */
    public static final String TRIP_ITEMS = "tripItems";

    /**
     * Read with getInt and used as an index into mMapData and the pager, not as a place id.
     */
    public static final String POI_ID = "poiId";

    // Data returned to Explore
    public static final String SEARCH_RESULT = "searchPlaces";
    /**
     * Keys that setResults writes into the result intent for the calling screen.
     */
    public static final String SEARCH_ITEMS = "search";
    public static final String MAP_BOUNDS = "mapBounds";
    public static final String MAP_LOCATION_NAME = "mapLocationName";
    public static final String MAP_REFRESHED = "mapRefreshed";

    // Data coming from Explore splashboard
    public static final String SEARCH_NAME = "searchName";
    /**
     * SPLASHBOARD_LOCATION is compared with the current location name in getCategoryString to
     * choose the 'in' wording over 'near'; a true IS_CURRENT_LOCATION makes the 'near' wording
     * win.
     */
    public static final String SPLASHBOARD_LOCATION = "splashboardLocation";
    public static final String IS_CURRENT_LOCATION = "isCurrentLocation";

    // Map type information
    public static final String MAP_TYPE = "MapType";

    // Constants for mixpanel tracking
    public static final String PLACE_ID = "mixpanel_placeid";
    /**
     * Analytics keys that onNewScreenView reads from the intent extras.
     */
    public static final String PLACE_NAME = "mixpanel_placename";

    // Constants for navigation items
    private static final int MENU_GROUP = 1000;

    /**
     * Item ids inside MENU_GROUP; DIRECTIONS is added only on topic maps.
     */
    private static final int MENU_ITEM_REFRESH = 1001;
    private static final int DIRECTIONS = 1002;

    /**
     * Sentinel for mSelectedTripIndex meaning that no spinner row has been matched to a trip yet.
     */
    private static final int NO_INDEX = -1;

    private static final String TAG = "GogoMapFragment";

    /**
     * NORMAL_ZOOM is centerPin's fallback zoom, the zoom for a single place-id result and for a
     * topic map with a category; TOPIC_ZOOM is used for a topic map without one.
     */
    private static final float NORMAL_ZOOM = 17.0f;
    private static final float TOPIC_ZOOM = 18.0f;

    /**
     * Anchor fractions for the sliding panel used by restoreSlidingPanelState; TapGestureListener
     * passes the same values as literals.
     */
    private static final float ANCHOR_POINT = 0.7f;
    private static final float ANCHOR_POINT_TABLET_LANDSCAPE = 1.0f;

    private static final int TRANSLATE_Y_DURATION = 400;
    /**
     * Tag used to find an existing map fragment, so a rebuilt view reuses it instead of adding a
     * second map.
     */
    private static final String MAP_TAG = "TouchableMapFragment";

    // Member variables

    // Local data members
    private GogoDroidApplication mApp = null;

    /**
     * Set in each onCreateView from DisplayHelper. Landscape tablets get the interstitial panel
     * holder and a horizontal pin offset; all other layouts get a vertical offset.
     */
    private boolean mIsTabletLandscapeMode = false;
    private boolean mIsTabletPortraitMode = false;

    // Map view
    private GoogleMap mMap = null;

    /**
     * Merged data behind both the pins and the pager: element i is pager page i. Rebuilt by
     * updateMapData from mSearchMapData and mListData, and annotated with distances, marker ids
     * and itemPosition as it is used.
     */
    private JSONArray mMapData = null;

    /**
     * Search places; starts empty in onCreate and is replaced by each accepted metasearch
     * response.
     */
    private JSONArray mSearchMapData = null;

    /**
     * Places of the selected trip; null until passed in or loaded through the spinner, and
     * appended to when a trip-add broadcast arrives.
     */
    private JSONArray mListData = null;

    /**
     * Spinner rows built by parseTrips; stays null while logged out or when the server returns no
     * trips.
     */
    private ArrayList<TripItem> mAllTrips = null;

    /**
     * Id of the first trip from the local-trips lookup, or 0 when the lookup failed or found none;
     * reset at the start of each callback.
     */
    private long mLocalTrip = 0;
    /**
     * Raw last accepted metasearch response, returned by setResults once the map has been
     * refreshed.
     */
    private JSONObject mSearchResults = null;

    /**
     * AQuery instance bound to the application context and passed to every API request made here.
     */
    private AQuery aq = null;
    /**
     * Position of the selected trip in mAllTrips, or NO_INDEX; tripsListCallback resets it to -1
     * before parseTrips rescans.
     */
    private int mSelectedTripIndex = NO_INDEX;

    /**
     * Search parameters from the intent, or created by refreshMap when absent; mutated before each
     * bounds search and handed to each new minitopic adapter.
     */
    private ExploreSearchInternalData mSearchData = null;

    // Default is to disallow refresh
    private boolean bAllowRefresh = false;
    /**
     * Set by refreshMap once it has bounds to search. On a search map it implies mLastPosition is
     * non-null, which setResults relies on when it reads the centre.
     */
    private boolean bRefreshed = false;
    /**
     * Category id from the radio buttons (5001, 5002 and 5003 as mapped in mRadioListener) or 0
     * for none; sent as the search type.
     */
    private int mCategoryType = 0;
    private ActionBar mActionBar = null;
    /**
     * True while the trip's places are overlaid on the map; mirrors the bookmark button's selected
     * state.
     */
    private boolean mBookmarkSelected = false;
    /**
     * Both flags are cleared when a logged-in trips load starts and raised when each callback
     * answers, or at once when logged out; a bookmark toggle waits for both.
     */
    private boolean mAlTripsLoaded = false;
    private boolean mLocalTripsLoaded = false;
    /**
     * A bookmark toggle waiting for both trip loads; also set for a search map opened with a trip
     * id, so that trip is shown once the trips arrive.
     */
    private boolean mPendingBookmark = false;
    private Spinner mListSpinner = null;
    private ArrayAdapter<TripItem> mSpinnerArrayAdapter = null;

    /**
     * Bounds of the last issued search, or the bounds passed in; used to skip repeat searches, as
     * camera bounds in buildMap and as the returned map area.
     */
    private LatLngBounds mLastPosition = null;

    // The selected marker
    private Marker mSelectedMarker = null;

    // The receiver for the localized broadcast
    private TripUpdatedBroadcastReceiver mMapBroadcastReceiver = null;

    // The receiver for the localized broadcast
    private TripsListUpdatedBroadcastReceiver mTripsListUpdatedBroadcastReceiver = null;

    // The receiver for the localized broadcast
    private ActiveTripUpdateBroadcastReceiver mActiveTripUpdateBroadcastReceiver = null;

    // ViewPager that floats on top of the Map
    private GogoViewPager mViewPager = null;

    private RadioGroup mCategories;
    /**
     * Device location from the application, used for page distances and as centerPin's fallback
     * target.
     */
    private Location mLocation;
    /**
     * Place id to marker for the pins drawn by the latest buildMap; cleared at the start of each
     * build.
     */
    private HashMap<String, Marker> mMarkersHashMap = new HashMap<String, Marker>();
    /**
     * Stays -1 until onCreate reads MAP_TYPE; with no extras it keeps that value.
     */
    private int mMapType = -1;

    private String mTopicName = "";
    private String mTopicType = "";
    private String mTopicId = "";
    private double mTopicLat = 0.0;
    private double mTopicLng = 0.0;
    /**
     * Trip whose places are listed. 0 means none: onCreate then takes the application's active
     * trip, and getLocalTrips looks for one near the map only while it is still 0.
     */
    private long mTripId = 0;
    private MinitopicAdapter mMinitopicAdapter;
    /**
     * Map type handed to MinitopicAdapter; may differ from mMapType as described at the type
     * constants.
     */
    private int mMiniTopicMapType = -1;
    /**
     * Pager page to show first, from POI_ID.
     */
    private int mPoiPosition = 0;
    /**
     * Id of the place at mPoiPosition; the first buildMap selects its pin.
     */
    private String mPoiPlaceId = "";
    /**
     * True until the first buildMap finishes, which then selects mPoiPlaceId's pin and clears it.
     */
    private boolean mFirstTimeLoaded = true;
    /**
     * Raised when the category or trip overlay changes. refreshMap then skips its same-centre
     * check, buildMap drops the selection and centerPin skips its camera move; updateMap clears it
     * after reselecting.
     */
    private boolean mTypeChanged = false;
    /**
     * One-shot flag consumed by centerCurrentPin, so the next panel collapse after a data update
     * does not move the camera.
     */
    private boolean mPreventCenter = false;
    /**
     * From IS_CURRENT_LOCATION; when true, titles use the 'near' wording.
     */
    private boolean mIsCurrentLocation = false;
    /**
     * Location name the search started from; see getCategoryString.
     */
    private String mOriginalLocation = "";
    private Button mButtonBookNow = null;
    private Button mButtonReserve = null;

    private View mViewHotelPriceWrapper = null;
    /**
     * Snapshot of mTypeChanged in tablet landscape, taken before updateMap resets it and passed to
     * the current page's bottom bar setup.
     */
    private boolean mTabletLandScapeTypeChangedFlag = false;

    /**
     * Bottom action bar handed to the current MinitopicFragment whenever the panel state or page
     * changes.
     */
    private FrameLayout mMinitopicBottomActionBarWrapper = null;

    /**
     * Category before the last radio change, restored when a response arrives for a map area that
     * no longer matches.
     */
    private int mOldCategoryType;
    private TouchableMapFragment mMapFrag;
    /**
     * Animates pin icons between the selected and normal sizes; updateMap cancels its animations
     * before clearing the map.
     */
    private PinAnimator mPinAnimator;
    private TextView mRefreshText;
    /**
     * Detects single taps on the pager, which toggle the sliding panel.
     */
    private GestureDetector mTapGestureListener;
    private SlidingUpPanelLayout mSlidingUpPanelLayout;
    /**
     * Created only when refresh is allowed; its settle callback drives refreshMap.
     */
    private MapStateListener mMapListener;
    private ImageView mBookmarkButton;
    private MenuItem mRefreshItem;
    private RelativeLayout mRefreshMessage;
    private LinearLayout mInterstitialHolder;
    private Animation mRotation;

    private String mSearchName;
    /**
     * Last known panel state; saved across rotation and used to restore the bottom action bar.
     */
    private SlidingUpPanelLayout.PanelState mPanelState = null;

    /**
     * Bundle from the last onCreateView, non-null only after a recreation; onResume restores the
     * panel only in that case.
     */
    private Bundle mSavedInstanceState = null;

    /**
     * Reloads the trips list when the 'gogotoken' preference changes, as after a login.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mOnLoginListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("gogotoken"))
                loadTripsList();
        }
    };

    /**
     * Maps the checked radio button to a category id and starts a new bounds search.
     */
    private RadioGroup.OnCheckedChangeListener mRadioListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int id) {
            // Remembered so checkIfShouldResetCategoryButton can restore it if the answer for the
            // new category turns out stale.
            mOldCategoryType = mCategoryType;

            switch (id) {
                case R.id.stay_button:
                    mCategoryType = 5002;
                    break;
                case R.id.eat_button:
                    mCategoryType = 5001;
                    break;
                case R.id.play_button:
                    mCategoryType = 5003;
                    break;
            }
            // Updated first so the title and colours show the new category while the search runs.
            updateActionBar();

            // Forces refreshMap past its same-centre check; without it, switching category over an
            // unmoved map would send no request.
            mTypeChanged = true;
            refreshMap();
        }
    };

    /**
     * Bookmark button: starts a login when needed, defers until both trip lookups answer, then
     * toggles the trip overlay.
     */
    private View.OnClickListener mBookmarkListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Starts sign-in; onActivityResult clicks the button again when the user returns
            // logged in.
            if (!GogoUtils.isLoggedIn()) {
                GogoDroidApplication app = GogoDroidApplication.getApp();
                app.mLoginInProgress = true;
                app.mLoginFrom = "roadblock";
                app.mLoginSource = "map my list toggle";

                String strMessage = getString(R.string.upsell_message_trips);
                AccountHelper.logInUpsellExWithMessage(GogoMapFragment.this,
                        GogoGlobals.GENERIC_SIGNIN_REQUEST, strMessage);
            } else if (!mLocalTripsLoaded || !mAlTripsLoaded) {
                // performPendingBookmarkToggle replays this click once both trip callbacks have
                // run.
                mPendingBookmark = true;
            } else {
                // Nothing to overlay when neither a spinner trip nor a local trip exists.
                if (mSelectedTripIndex <= NO_INDEX && mLocalTrip <= 0) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.no_list_yet), Toast.LENGTH_LONG).show();
                } else {
                    // With no spinner selection, fall back to the trip found near the map;
                    // setTripForId selects its spinner row, whose listener loads that trip's
                    // places.
                    if (mSelectedTripIndex == NO_INDEX) {
                        selectLocalTrip();
                    }

                    // Flip the button and mirror it in mBookmarkSelected, which updateMapData and
                    // updateActionBar read.
                    boolean isSelected = mBookmarkButton.isSelected();
                    mBookmarkButton.setSelected(!isSelected);
                    mBookmarkSelected = !isSelected ? true : false;

                    // If the selected marker is a list pin and we've turned off
                    // bookmarks, then de-select the marker.
                    if (!mBookmarkSelected && mSelectedMarker != null) {
                        // List pins vanish when the overlay is turned off, so a selection on one
                        // would point at a removed pin.
                        if (GogoMapMarker.isListPin(mSelectedMarker.getSnippet())) {
                            mSelectedMarker = null;
                        }
                    }

                    // Keep the map from re-centering during this update
                    mPreventCenter = true;
                    // updateMap rebuilds mMapData with or without the trip places, then the pins
                    // and pager; updateActionBar swaps the title for the spinner.
                    updateMap();
                    updateActionBar();
                }
            }
        }
    };

    //region "Creation"
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the intent once per retained instance and builds mMapData before onCreateView
        // creates the pager adapter from it.
        super.onCreate(savedInstanceState);
        // Keeps this instance and its data across rotation; only views are recreated, so
        // onCreateView must rebind every view field.
        setRetainInstance(true);
        mApp = GogoDroidApplication.getApp();
        aq = new AQuery(mApp);
        mPinAnimator = new PinAnimator();

        // Extract the intent
        Intent intent = getActivity().getIntent();

        Bundle extras = intent.getExtras();
        // Empty default so topic maps, which never read SEARCH_ITEMS, still merge cleanly in
        // updateMapData.
        mSearchMapData = new JSONArray();

        // Without extras nothing is read and no trips are loaded; mMapType stays -1.
        if (extras != null) {
            // What type of map is it?
            mMapType = extras.getInt(MAP_TYPE);
            mMiniTopicMapType = mMapType;
            // Topic data
            mTopicName = extras.getString(TOPIC_NAME);
            mTopicLat = extras.getDouble(TOPIC_LAT);
            mTopicLng = extras.getDouble(TOPIC_LNG);
            mTopicId = extras.getString(TOPIC_ID);

            // Trip data
            mTripId = extras.getLong(TRIP_ID);
            // 0 means no trip was passed, so the application's active trip is used.
            if (mTripId == 0) {
                mTripId = mApp.mActiveTripId;
            } else {
                if (mMapType == SEARCH_MAP && mTripId > 0) {
                    // If we have a trip ID for search, then we need to get the trips
                    // from the server and assume that the trip is selected, when we
                    // present the form of results to the user.
                    //
                    mPendingBookmark = true;
                    
                    // If this is a my places map, then set the minitopic map
                    // type to LIST.
                    mMiniTopicMapType = LIST_MAP;

                }
            }

            // Allow refresh for topic and search
            bAllowRefresh = mMapType == LIST_MAP ? false : true;
            // Location read once; page distances are computed against it.
            mLocation = mApp.mCurrentLocation;

            // If we're coming from topic, we have some different requirements
            // than the other maps.
            //
            if (mMapType == TOPIC_MAP) {
                // Topic maps keep mSearchData null until refreshMap creates one tagged with the
                // topic's type.
                mTopicType = extras.getString(TOPIC_TYPE);
                if (extras.containsKey(TOPIC_SEARCH_CATEGORY)) {
                    mCategoryType = extras.getInt(TOPIC_SEARCH_CATEGORY);
                }
            } else {
                // Non-topic maps take the category from the plain 'type' extra and their search
                // parameters from 'searchData'.
                mCategoryType = extras.getInt("type");
                mSearchData = (ExploreSearchInternalData) intent.getSerializableExtra("searchData");
                if (mMapType == SEARCH_MAP) {
                    // Explore search / 'Results on the map'
                    mSearchName = extras.getString(SEARCH_NAME);
                    mOriginalLocation = extras.getString(SPLASHBOARD_LOCATION);
                    mIsCurrentLocation = extras.getBoolean(IS_CURRENT_LOCATION);
                }

                // Map types that are not from topic have search and list data
                // (SEARCH_ITEMS and TRIP_ITEMS).
                mSearchMapData = extractListItems(intent, SEARCH_ITEMS);
                // Null when the extra is absent, empty when its text is not a JSON array.
                mListData = extractListItems(intent, TRIP_ITEMS);

                // Merged before POI_ID is read below, because that index refers into mMapData.
                updateMapData();

                // Set the last position in the event that we have a proper map
                // and can use it.
                //
                mLastPosition = (LatLngBounds) extras.get(MAP_BOUNDS);

                // Assign the position of the POI we need to be displaying when
                // we load.
                mPoiPosition = extras.getInt(POI_ID);

                // We assume that the selected POI is to be the active POI.
                // However this will be incorrect if we're coming back from the
                // map and have changed POIs.
                //
                try {
                    // An index past the end of mMapData throws JSONException, caught below, which
                    // leaves mPoiPlaceId empty.
                    JSONObject poiObj = mMapData.getJSONObject(mPoiPosition);
                    JSONObject placeInfo = GogoUtils.getJSONObject(poiObj, "address");
                    mPoiPlaceId = GogoUtils.getJSONString(poiObj, "id");

                    double lat = 0.0;
                    double lng = 0.0;

                    if (placeInfo != null) {
                        lat = placeInfo.getDouble("lat");
                        lng = placeInfo.getDouble("lng");
                    }

                    // Tags the object whose rounded coordinates match with its 'itemPosition'; the
                    // returned object is not used here.
                    pickSelectedPage(lat, lng, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // mMap is still null here, so only the all-trips request starts; prepareMap requests
            // local trips once the map exists.
            loadTripsList();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed for preventing minitopic NPE when device is rotated.
        if (savedInstanceState != null) {
            // Kept for onResume, which restores the panel only when this is non-null.
            mSavedInstanceState = savedInstanceState;
        } else {
            mSavedInstanceState = null;
        }

        // Inflate the view
        View rootView = inflater.inflate(R.layout.embedded_map_fragment, container, false);

        DisplayHelper displayMode = new DisplayHelper(getActivity());

        mIsTabletLandscapeMode = displayMode.isTabletLandscape();
        mIsTabletPortraitMode = displayMode.isTabletPortrait();

        // Phones and portrait tablets use the panel and pager from the main layout.
        if (!mIsTabletLandscapeMode) {
            mSlidingUpPanelLayout = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);

            // Inflate the ViewPager that floats over the map
            mViewPager = (GogoViewPager) rootView.findViewById(R.id.mini_topic_viewpager);
        } else {
            // If running on a tablet (in landscape), we need to use an interstitial view to manage the
            // layout of the sliding panel, so that we can reposition it.
            mInterstitialHolder = (LinearLayout) rootView.findViewById(R.id.mini_topic_tablet_landscape_viewpager_holder);
            // Landscape tablets inflate the panel into a separate layout placed in the holder,
            // whose width getOffsetPosition uses for its horizontal shift.
            View tabletLandscapeView = inflater.inflate(R.layout.embedded_map_fragment_interstitial, container, false);

            mSlidingUpPanelLayout = (SlidingUpPanelLayout) tabletLandscapeView.findViewById(R.id.sliding_layout);

            // Inflate the ViewPager that floats over the map
            mViewPager = (GogoViewPager) tabletLandscapeView.findViewById(R.id.mini_topic_viewpager);

            // Add the tabletLandscapeView to the holder
            mInterstitialHolder.addView(tabletLandscapeView);
        }

        // Merged again, since the overlay state or list data may have changed while the retained
        // instance had no view.
        updateMapData();

        // Now that we've updated the data for the fragment, let's create the
        // adapter for the view pager.

        mMapData = DistanceHelper.calculateDistance(getActivity(), mMapData, mLocation);
        // The adapter pages over the same mMapData indices the pins use, after distances are
        // added.
        mMinitopicAdapter = new MinitopicAdapter(getFragmentManager(),
                mMapData, mViewPager, mTripId, mMiniTopicMapType, mSearchData);

        mViewPager.setAdapter(mMinitopicAdapter);
        // The page limit starts at 2; page selection raises it to 3, a pin click or a rebuild
        // drops it to 1, and a tap on the pager restores 2.
        mViewPager.setOffscreenPageLimit(2);
        // Opens on the POI page passed in.
        mViewPager.setCurrentItem(mPoiPosition);

        mTapGestureListener = new GestureDetector(getActivity(), new TapGestureListener());
        mViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Needed for capturing taps on the sliding panel
                mTapGestureListener.onTouchEvent(event);
                // Returning false lets the pager still handle the swipe after the detector has
                // seen the touch.
                return false;
            }
        });

        // Mappings
        mBookmarkButton = (ImageView) rootView.findViewById(R.id.bookmark_button);
        // Restores the toggle state after rotation.
        mBookmarkButton.setSelected(mBookmarkSelected);

        mCategories = (RadioGroup)
                rootView.findViewById(R.id.category_layout);
        // Category buttons and bookmark work only on topic and search maps; a search map opened
        // with a trip also hides the bookmark.
        if (bAllowRefresh) {
            checkRadioButtonAccordingToCategory();
            mCategories.setOnCheckedChangeListener(mRadioListener);
            mBookmarkButton.setOnClickListener(mBookmarkListener);

            if (mMiniTopicMapType == LIST_MAP) {
                // Hide the bookmark button for my place maps
                mBookmarkButton.setVisibility(View.GONE);
            }
        } else {
            mCategories.setVisibility(View.GONE);
            mBookmarkButton.setVisibility(View.GONE);
        }

        mRefreshText = (TextView) rootView.findViewById(R.id.refresh_text);
        mRefreshMessage = (RelativeLayout) rootView.findViewById(R.id.refresh_message_layout);

        // Assumes the host is an AppCompatActivity with a support action bar.
        mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        View tripsList = inflater.inflate(R.layout.toolbar_spinner, container, false);
        mListSpinner = (Spinner) tripsList.findViewById(R.id.toolbar_spinner);
        android.support.v7.app.ActionBar.LayoutParams layout = new android.support.v7.app.ActionBar.LayoutParams(
                android.support.v7.app.ActionBar.LayoutParams.MATCH_PARENT,
                android.support.v7.app.ActionBar.LayoutParams.MATCH_PARENT);
        // The custom view is the trips spinner; updateActionBar decides whether it or the title
        // shows.
        mActionBar.setCustomView(tripsList, layout);
        // Trips may have arrived before this view existed, since parseTrips skips the adapter
        // while there is no activity.
        if (mAllTrips != null) {
            setSpinnerAdapter();
        }
        updateActionBar();

        // Hides or shows the panel now that data and category are known.
        updateMiniTopicVisibility();

        // Pull in the map fragment.
        FragmentManager fm = getFragmentManager();
        // Reuses a map fragment left in the manager under MAP_TAG, so rotation does not stack
        // maps.
        mMapFrag = (TouchableMapFragment) fm.findFragmentByTag(MAP_TAG);
        if (mMapFrag == null) {
            mMapFrag = TouchableMapFragment.newInstance();
            fm.beginTransaction()
                    .add(R.id.map_container, mMapFrag, MAP_TAG)
                    .commit();
        }

        // Set a callback so that we are informed when the map is ready.

        mMapFrag.setMapReadyListener(new TouchableMapFragment.MapReadyListener() {
            @Override
            public void onMapReady(GoogleMap map) {
                // Map-dependent calls elsewhere test mMap first, so they do nothing before this
                // runs.
                mMap = map;

                // After rotation with the panel open, hands the bottom action bar back to the
                // current page.
                if (mMinitopicAdapter != null) {
                    if (mPanelState == SlidingUpPanelLayout.PanelState.EXPANDED
                            || mPanelState == SlidingUpPanelLayout.PanelState.ANCHORED) {

                        MinitopicFragment minitopicFragment = (MinitopicFragment) mMinitopicAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
                        minitopicFragment.getBottomActionBarFromMapFragment(mMinitopicBottomActionBarWrapper, mPanelState, mTabletLandScapeTypeChangedFlag);
                    }
                }

                if (mMap != null) {
                    mMap.getUiSettings().setZoomControlsEnabled(false);
                    // prepareMap also starts the local-trips lookup, which needs the map's visible
                    // region.
                    prepareMap();

                    // Set up the 'movement completed' listener
                    if (bAllowRefresh) {
                        // Settling after a move triggers a bounds search; moving marks the pager's
                        // pages stale.
                        mMapListener = new MapStateListener(mMap, mMapFrag) {
                            @Override
                            public void onMapTouched() {
                            }

                            @Override
                            public void onMapReleased() {
                            }

                            @Override
                            public void onMapMoved() {
                                // Stale pages are refetched on the next page change or pin tap,
                                // see reviveDeadFragments.
                                mMinitopicAdapter.setAboutToDie(true);
                            }

                            @Override
                            public void onMapUnsettled() {
                            }

                            @Override
                            public void onMapSettled() {
                                // refreshMap compares the new bounds' centre with that of
                                // mLastPosition, so a settle without movement sends no request.
                                refreshMap();
                                if (mSlidingUpPanelLayout != null) {
                                        mSlidingUpPanelLayout.setEnabled(true);
                                }
                            }
                        };
                    }
                }
            }
        });

        setHasOptionsMenu(true);
        setMenuVisibility(true);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Refetch page data marked stale by a map move before the page is shown.
                if (mMinitopicAdapter.aboutToDie()) {
                    mMinitopicAdapter.setAboutToDie(false);
                    reviveDeadFragments();
                }

                // Keep more neighbours attached once the user starts paging.
                if (mViewPager.getOffscreenPageLimit() < 3) {
                    mViewPager.setOffscreenPageLimit(3);
                }

                // With the panel open, the newly selected page takes over the bottom action bar.
                if (mMinitopicAdapter != null) {
                    if (mSlidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                            || mSlidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
                        mPanelState = mSlidingUpPanelLayout.getPanelState();

                        MinitopicFragment minitopicFragment = (MinitopicFragment) mMinitopicAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
                        minitopicFragment.getBottomActionBarFromMapFragment(mMinitopicBottomActionBarWrapper, mSlidingUpPanelLayout.getPanelState(), false);
                    }
                }

                // Moves the camera to the page's place unless the type just changed, and returns
                // its id for pin selection.
                String placeId = centerPin(position);

                // Pages whose place has no pin, such as one skipped for zero coordinates, select
                // nothing.
                if (mMarkersHashMap != null && mMarkersHashMap.containsKey(placeId)) {
                    selectMarker(mMarkersHashMap.get(placeId));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Keeps pager touch interception, page scrolling, the bottom bar and camera centring in
        // step with the panel.
        if (mSlidingUpPanelLayout != null) {
            mSlidingUpPanelLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelSlide(View view, float v) {
                    // If the map data is empty hide the panel
                    if (mMapData == null || mMapData.length() < 1)
                        mSlidingUpPanelLayout.hidePanel();
                }

                @Override
                public void onPanelCollapsed(View view) {
                    // Collapsed: the pager intercepts touches so horizontal swipes page; in the
                    // open states touches go to the page content.
                    if (mViewPager != null)
                        mViewPager.setShouldIntercept(true);

                    if (mViewPager != null && mViewPager.getChildCount() > 0) {
                        if (mMinitopicAdapter != null) {
                            mPanelState = SlidingUpPanelLayout.PanelState.COLLAPSED;
                            MinitopicFragment minitopicFragment = (MinitopicFragment) mMinitopicAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());

                            minitopicFragment.getBottomActionBarFromMapFragment(mMinitopicBottomActionBarWrapper, SlidingUpPanelLayout.PanelState.COLLAPSED, false);

                            // A collapsed page must not scroll its content.
                            MinitopicScrollView scrollView = minitopicFragment.getMinitopicScrollView();
                            if (scrollView != null)
                                scrollView.setScrollable(false);
                        }

                        // Recentres on the current page's pin unless a data update just set
                        // mPreventCenter.
                        centerCurrentPin();
                    }
                }

                @Override
                public void onPanelExpanded(View view) {
                    if (mViewPager != null)
                        mViewPager.setShouldIntercept(false);

                    if (mViewPager != null && mViewPager.getChildCount() > 0) {
                        if (mMinitopicAdapter != null) {
                            mPanelState = SlidingUpPanelLayout.PanelState.EXPANDED;
                            MinitopicFragment minitopicFragment = (MinitopicFragment) mMinitopicAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());

                            // Expanded: show the bottom bar and let the page scroll; analytics
                            // records a mini topic view.
                            mMinitopicBottomActionBarWrapper.setVisibility(View.VISIBLE);
                            minitopicFragment.getBottomActionBarFromMapFragment(mMinitopicBottomActionBarWrapper, SlidingUpPanelLayout.PanelState.EXPANDED, false);

                            MinitopicScrollView scrollView = minitopicFragment.getMinitopicScrollView();
                            if (scrollView != null)
                                scrollView.setScrollable(true);
                        }
                    }

                    sendMobileScreenView();
                }

                @Override
                public void onPanelAnchored(View view) {
                    if (mViewPager != null)
                        mViewPager.setShouldIntercept(false);

                    if (mViewPager != null && mViewPager.getChildCount() > 0) {
                        if (mMinitopicAdapter != null) {
                            mPanelState = SlidingUpPanelLayout.PanelState.ANCHORED;

                            MinitopicFragment minitopicFragment = (MinitopicFragment) mMinitopicAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
                            mMinitopicBottomActionBarWrapper.setVisibility(View.VISIBLE);
                            minitopicFragment.getBottomActionBarFromMapFragment(mMinitopicBottomActionBarWrapper, SlidingUpPanelLayout.PanelState.ANCHORED, false);

                            MinitopicScrollView scrollView = minitopicFragment.getMinitopicScrollView();
                            if (scrollView != null)
                                scrollView.setScrollable(false);
                        }
                    }

                    // Cleared first so anchoring always recentres, even right after a data update.
                    mPreventCenter = false;
                    centerCurrentPin();

                    sendMobileScreenView();
                }

                @Override
                public void onPanelHidden(View view) {
                    mPanelState = SlidingUpPanelLayout.PanelState.HIDDEN;
                }
            });
        }

        /*
        If it is a search and there are no search results or it comes from topic page with searchcategory
         then show the no data banner
         */
        if ((mMapType == SEARCH_MAP || (mMapType == TOPIC_MAP && mCategoryType != 0 && !mFirstTimeLoaded)) && (mSearchMapData == null || mSearchMapData.length() < 1)) {
            // Banner for an empty search map, or for a topic map with a category on a rebuilt
            // view, since mFirstTimeLoaded is false only after a first buildMap.
            displayNoPinsBanner();
            if (mRefreshMessage != null) {
                // Slides the message into view, as startRefreshAnimation does.
                ViewPropertyAnimator animator = mRefreshMessage.animate();
                animator.setDuration(200);
                animator.translationY(0);
                animator.start();
            }
        }

        // Looked up after the listeners are installed; they read it only when their events fire.
        mMinitopicBottomActionBarWrapper = (FrameLayout) rootView.findViewById(R.id.minitopic_bottom_actionbar_wrapper);

        mButtonBookNow = (Button) mMinitopicBottomActionBarWrapper.findViewById(R.id.minitopic_bottom_book_button);
        mButtonReserve = (Button) mMinitopicBottomActionBarWrapper.findViewById(R.id.minitopic_bottom_reserve_now_button);

        mViewHotelPriceWrapper = mMinitopicBottomActionBarWrapper.findViewById(R.id.minitopic_bottom_hotel_price_wrapper);

        return rootView;
    }

    @Override
    public void onResume() {
        // mMap is set by the ready callback; when it exists, as after rotation of the retained
        // instance, pins are redrawn with zoom allowed and the panel restored.
        if (mMap != null) {
            mMap.clear();
            buildMap(false);

            if (mSavedInstanceState != null) {
                restoreSlidingPanelState();
            }
        }

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by restoreSlidingPanelState through mSavedInstanceState.
        outState.putSerializable("mPanelState", mPanelState);
    }

    //endregion

    //region "Override methods"
    @Override
    public void onAttach(Context context) {
        // Register for broadcasts
        IntentFilter intentFilter = new IntentFilter("com.zalreza.gogodroid.trips.updatetrip");
        // Receivers are registered on the attach-time context and removed in onDetach through the
        // activity.
        mMapBroadcastReceiver = new TripUpdatedBroadcastReceiver();
        context.registerReceiver(mMapBroadcastReceiver, intentFilter);

        IntentFilter tripFilter = new IntentFilter("com.zalreza.gogodroid.trips.updatetriplist");
        mTripsListUpdatedBroadcastReceiver = new TripsListUpdatedBroadcastReceiver();
        context.registerReceiver(mTripsListUpdatedBroadcastReceiver, tripFilter);

        IntentFilter intentFilterUpdateTrip = new IntentFilter("com.zalreza.gogodroid.active_trip_update");
        mActiveTripUpdateBroadcastReceiver = new ActiveTripUpdateBroadcastReceiver();
        context.registerReceiver(mActiveTripUpdateBroadcastReceiver, intentFilterUpdateTrip);

        // Hook up to the preferences
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Watches for a login so the trips list reloads.
        sp.registerOnSharedPreferenceChangeListener(mOnLoginListener);

        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Unregister for broadcasts
        if (mMapBroadcastReceiver != null) {
            // A failing unregister is logged, not thrown, so detaching continues with the next
            // receiver.
            try {
                getActivity().unregisterReceiver(mMapBroadcastReceiver);
                mMapBroadcastReceiver = null;
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
        }

        if (mTripsListUpdatedBroadcastReceiver != null) {
            try {
                getActivity().unregisterReceiver(mTripsListUpdatedBroadcastReceiver);
                mTripsListUpdatedBroadcastReceiver = null;
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
        }

        if (mActiveTripUpdateBroadcastReceiver != null) {
            try {
                getActivity().unregisterReceiver(mActiveTripUpdateBroadcastReceiver);
                mActiveTripUpdateBroadcastReceiver = null;
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
        }

        // Unhook from the preferences
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sp.unregisterOnSharedPreferenceChangeListener(mOnLoginListener);

        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Spinner item for refresh, hidden until startRefreshAnimation shows it rotating.
        mRefreshItem = menu.add(MENU_GROUP, MENU_ITEM_REFRESH, 0, null);
        mRefreshItem.setActionView(R.layout.actionbar_refresh);
        mRefreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mRefreshItem.setVisible(false);
        mRotation = AnimationUtils.loadAnimation(getActivity(), R.anim.ab_menuitem_rotation);

        // Directions appear only on topic maps, and only when some activity can handle a maps URI.
        if (mMapType == TOPIC_MAP && GogoUtils.isIntentUriAvailable(getActivity(), "http://maps.google.com/maps")) {
            MenuItem directionsItem = menu.add(MENU_GROUP, DIRECTIONS, 0, "Directions");
            directionsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == DIRECTIONS) {
            try {
                // The destination is the topic's coordinates.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?daddr=" + mTopicLat + "," + mTopicLng));
                // Pinned to the maps app; when it is missing, ActivityNotFoundException leads to
                // the toast below.
                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                String strMapError = getString(R.string.map_directions_error);
                Toast toast = Toast.makeText(getActivity(), strMapError, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Back from the sign-in started by the bookmark listener.
        if (requestCode == GogoGlobals.GENERIC_SIGNIN_REQUEST) {
            // If they've already logged in, they will not need to press the
            // button twice.
            //
            if (GogoUtils.isLoggedIn()) {
                // Re-runs the bookmark listener, now on its logged-in path; it defers if the trips
                // are still loading.
                mBookmarkButton.performClick();
            }
        }
    }

    @Override
    protected void onNewScreenView() {
        // Reports the screen type and ids for analytics, using the host intent's extras.
        Bundle extras = getActivity().getIntent().getExtras();

        String strScreenType = "list page map";

        if (mMapType == TOPIC_MAP) {
            strScreenType = "topic page map";
            String strPlaceId = null;

            if (extras != null) {
                strPlaceId = extras.getString(GogoMapFragment.TOPIC_ID);
            }

            MixPanelHelper.sendScreenView(strScreenType, null, false, null, null, strPlaceId, 0, 0);
        } else {
            String strTripId = null;
            String strPlaceId = null;
            String strPlaceName = null;

            if (extras != null) {
                // A trip id marks a non-topic map as a trip places map.
                if (mTripId != 0) {
                    strScreenType = "my places map";
                    strTripId = String.valueOf(mTripId);
                }

                strPlaceId = extras.getString(PLACE_ID);
                strPlaceName = extras.getString(PLACE_NAME);

                // If we gave a placeName, but no placeId, assume we've got the
                // current location. Otherwise, assume it is correct.
                //
                if (strPlaceName != null && strPlaceId == null) {
                    // A name without an id is taken to be the current location.
                    strPlaceId = "current location";
                }
            }

            MixPanelHelper.sendScreenView(strScreenType, null, false, strPlaceId, strPlaceName, strTripId, 0, 0);
        }
    }
    //endregion

    //region Getters and setters
    public SlidingUpPanelLayout getSlidingUpPanelLayout() {
        return mSlidingUpPanelLayout;
    }
    //endregion

    public void setResults() {
        // If it's a topic map, we have no data to set
        if (mMapType != TOPIC_MAP) {
            // The data to return to explore.

            Intent i = new Intent();
            // Builds the result for a non-topic host; a list map returns only the trip id.
            if (mMapType == LIST_MAP) {
                // Pinmap just needs to know which trip we're modifying
                i.putExtra(TRIP_ID, mTripId);
            } else if (mMapType == SEARCH_MAP) {
                // Search maps report whether a bounds search ran, which decides whether the area
                // extras below are added.
                i.putExtra(MAP_REFRESHED, bRefreshed);

                // Assuming my places map, then return the JSON array of ids
                if (mMiniTopicMapType == LIST_MAP) {
                    // A search map opened with a trip returns the trip's place ids; nothing when
                    // no list data was loaded.
                    JSONArray tripIds = getTripPinIds();
                    if (tripIds != null) {
                        i.putExtra("trip_id", Long.toString(mTripId));
                        i.putExtra("trip_place_ids", tripIds.toString());
                    }
                }

                // bRefreshed implies mLastPosition is set here, because refreshMap either returns
                // early with it non-null or assigns it.
                if (bRefreshed) {
                    // Also pass in the map location etc here

                    i.putExtra(MAP_BOUNDS, mLastPosition);

                    // The centre of the last searched bounds becomes a Location and is
                    // reverse-geocoded for a name; a null name is left out.
                    LatLng llMapCenter = mLastPosition.getCenter();
                    Location locMapCenter = new Location("MAPLOCATION");
                    locMapCenter.setLatitude(llMapCenter.latitude);
                    locMapCenter.setLongitude(llMapCenter.longitude);
                    i.putExtra("mapLocation", locMapCenter);
                    String strLocationName = getNameFromLocation(llMapCenter.latitude, llMapCenter.longitude);
                    if (strLocationName != null) {
                        i.putExtra(MAP_LOCATION_NAME, strLocationName);
                    }
                    i.putExtra("searchData", mSearchData);

                    // Only return the search results if they've been
                    // refreshed.
                    if (mSearchResults != null) {
                        // Null until a metasearch response is accepted.
                        i.putExtra(SEARCH_RESULT, mSearchResults.toString());
                    }

                    // Return the current category type
                    i.putExtra("type", mCategoryType);
                }
            }

            // The host sees RESULT_OK with whichever extras applied.
            getActivity().setResult(Activity.RESULT_OK, i);
        }
    }

    // For use on orientation changes
    private void restoreSlidingPanelState() {
        // Phones restore each state as it was; tablets restore an open panel as anchored, at full
        // height in landscape and at 0.7 in portrait, and landscape does not restore a collapsed
        // panel.
        mPanelState = (SlidingUpPanelLayout.PanelState) mSavedInstanceState.getSerializable("mPanelState");

        if (mIsTabletLandscapeMode) {
            if (mPanelState == SlidingUpPanelLayout.PanelState.ANCHORED || mPanelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                mSlidingUpPanelLayout.setAnchorPoint(ANCHOR_POINT_TABLET_LANDSCAPE);
                mSlidingUpPanelLayout.anchorPanel();
            }
        } else {
            if (mIsTabletPortraitMode) {
                if (mPanelState == SlidingUpPanelLayout.PanelState.ANCHORED || mPanelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    mSlidingUpPanelLayout.setAnchorPoint(ANCHOR_POINT);
                    mSlidingUpPanelLayout.anchorPanel();
                } else if (mPanelState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    mSlidingUpPanelLayout.collapsePanel();
                }
            } else {
                if (mPanelState == SlidingUpPanelLayout.PanelState.ANCHORED) {
                    mSlidingUpPanelLayout.setAnchorPoint(ANCHOR_POINT);
                    mSlidingUpPanelLayout.anchorPanel();
                } else if (mPanelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    mSlidingUpPanelLayout.expandPanel();
                } else if (mPanelState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    mSlidingUpPanelLayout.collapsePanel();
                }
            }
        }

        // Syncs pager interception and page scrolling with the restored state: an anchored page
        // scrolls only in tablet landscape, an expanded page scrolls on any device.
        if (mSlidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED && !mIsTabletLandscapeMode) {
            if (mViewPager != null)
                mViewPager.setShouldIntercept(false);

            if (mViewPager != null && mViewPager.getChildCount() > 0) {
                if (mMinitopicAdapter != null) {
                    mPanelState = SlidingUpPanelLayout.PanelState.ANCHORED;

                    MinitopicFragment minitopicFragment = (MinitopicFragment) mMinitopicAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
                    MinitopicScrollView scrollView = minitopicFragment.getMinitopicScrollView();
                    if (scrollView != null)
                        scrollView.setScrollable(false);
                }
            }
        } else {
            // Tablet landscape anchors at full height and lets the anchored page scroll.
            if (mSlidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED && mIsTabletLandscapeMode) {
                if (mViewPager != null)
                    mViewPager.setShouldIntercept(false);

                if (mViewPager != null && mViewPager.getChildCount() > 0) {
                    if (mMinitopicAdapter != null) {
                        mPanelState = SlidingUpPanelLayout.PanelState.ANCHORED;

                        MinitopicFragment minitopicFragment = (MinitopicFragment) mMinitopicAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
                        MinitopicScrollView scrollView = minitopicFragment.getMinitopicScrollView();
                        if (scrollView != null)
                            scrollView.setScrollable(true);
                    }
                }
            } else if (mSlidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                if (mViewPager != null)
                    mViewPager.setShouldIntercept(false);

                if (mViewPager != null && mViewPager.getChildCount() > 0) {
                    if (mMinitopicAdapter != null) {
                        mPanelState = SlidingUpPanelLayout.PanelState.EXPANDED;
                        MinitopicFragment minitopicFragment = (MinitopicFragment) mMinitopicAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
                        MinitopicScrollView scrollView = minitopicFragment.getMinitopicScrollView();
                        if (scrollView != null)
                            scrollView.setScrollable(true);
                    }
                }
            }
        }
    }

    /**
     * Returns null when the extra is absent and an empty array when its text does not parse.
     */
    private JSONArray extractListItems(Intent intent, String name) {
        String arr = intent.getStringExtra(name);
        JSONArray result = null;
        if (arr != null) {
            try {
                result = new JSONArray(arr);
            } catch (JSONException e) {
                result = new JSONArray();
            }
        }
        return result;
    }

    /**
     * Consumes mPreventCenter: each setting suppresses exactly one centring.
     */
    private void centerCurrentPin() {
        // When the ViewPager moved
        if (mPreventCenter) {
            mPreventCenter = false;
        } else {
            centerPin(mViewPager.getCurrentItem());
        }
    }

    /**
     * Returns the page's place id, or null when the position is out of range, and unless the type
     * changed animates to an offset of its coordinates at the current zoom.
     */
    private String centerPin(int position) {

        String placeId = null;
        try {
            placeId = GogoUtils.getJSONString(mMapData.getJSONObject(position), "id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!mTypeChanged) {
            JSONObject placeInfo = null;
            try {
                placeInfo = GogoUtils.getJSONObject(mMapData.getJSONObject(position), "address");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            float lat = 0;
            float lng = 0;

            // A lat or lng that cannot be read falls back to the device location.
            if (placeInfo != null) {
                try {
                    lat = (float) placeInfo.getDouble("lat");
                    lng = (float) placeInfo.getDouble("lng");
                } catch (Exception e) {
                    // If there is some problem with these values, fall back
                    // to the current location.

                    lat = (float) mLocation.getLatitude();
                    lng = (float) mLocation.getLongitude();
                }
            }

            LatLng newPosition = getOffsetPosition(lat, lng);

            // Keeps the user's zoom; NORMAL_ZOOM only applies before the map is ready, when no
            // move happens anyway.
            float currentZoomLevel = NORMAL_ZOOM;
            if (mMap != null) {
                currentZoomLevel = mMap.getCameraPosition().zoom;
            }

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(newPosition).zoom(currentZoomLevel).build();

            if (mMap != null) {
                // One-second animation with no completion callback.
                mMap.animateCamera(
                        CameraUpdateFactory.newCameraPosition(cameraPosition),
                        1000, null);
            }
        }

        return placeId;
    }

    /**
     * Returns the point the camera should centre on so the pin lands in the part of the map the
     * panel leaves open; unchanged before the map is ready.
     */
    private LatLng getOffsetPosition(float lat, float lng) {
        // Get the position we need to move to
        LatLng currentPosition = new LatLng(lat, lng);

        // If the map is valid, get the projection
        if (mMap != null) {
            // Get the projection so that we can find the new position
            Projection projection = mMap.getProjection();

            // Assign the new location
            Point screenLocation = projection.toScreenLocation(currentPosition);

            // Example: a holder 600 px wide gives an offset of 300, so a pin at screen x 500 maps
            // to x 800 and, centred there, sits 300 px left of centre. getWidth() / 2 is integer
            // division, so 601 also gives 300.
            if (mIsTabletLandscapeMode) {
                // Shift the map center over by half the width of the panel holder
                float offset = (mInterstitialHolder.getWidth() / 2);

                // The compound assignment narrows the float sum back to int, dropping fractions.
                screenLocation.x += offset;
            } else {
                // This moves our screen location up to the middle of the region in which
                // the view pager can be placed.

                // Get the top of the view pager
                float fY = mViewPager.getY();

                // Get the available height for the pager
                int iSlidingHeight = mSlidingUpPanelLayout.getHeight();

                // Get the current parallax offset
                int iParalaxOffset = mSlidingUpPanelLayout.getCurrentParalaxOffset();

                // Get the panel height
                int iPanelHeight = mSlidingUpPanelLayout.getPanelHeight();

                // Find out how much we can shift y by, then move y by this amount
                float fOffset = (iSlidingHeight - iPanelHeight - fY) / 2.0F;
                // Example: sliding height 1000, panel height 200 and pager top 600 give (1000 -
                // 200 - 600) / 2 = 100; a parallax offset of -50 leaves 50, so a pin at screen y
                // 400 maps to 450 and ends up 50 px above centre.
                fOffset += (float) iParalaxOffset;

                screenLocation.y += fOffset;
            }

            // Store the new position that we've computed
            currentPosition = projection.fromScreenLocation(screenLocation);
        }

        return currentPosition;
    }

    //endregion

    // region Methods

    private void sendMobileScreenView() {
        // Send minitopic tracking
        JSONObject properties = new JSONObject();
        // JSONObject.put only throws for a null key or a non-finite number, neither possible here,
        // so the catch is empty.
        try {
            properties.put("Screen type", "mini topic");
        } catch (JSONException e) {
        }

        // Sent whenever the panel expands or anchors.
        mApp.mMixpanel.track("Mobile screen view", properties);
    }

    /**
     * Restarts both trip lookups when logged in; each callback raises its flag and may replay a
     * pending bookmark.
     */
    private void loadTripsList() {
        if (GogoUtils.isLoggedIn()) {
            // Both lookups run (again, after a login), so a toggle waits for their answers.
            mAlTripsLoaded = false;
            mLocalTripsLoaded = false;
            // Fills the spinner through tripsListCallback.
            ZalrezaAPI.getInstance().getAllTripsForCurrentUser(aq, tripsListCallback);

            // Look up the local trips so that the list defaults to the
            // trip near the current map position.
            //
            if (mMap != null) {
                // Local trips need the visible map centre; with no map yet, prepareMap requests
                // them later, so mLocalTripsLoaded stays false until then.
                getLocalTrips();
            }
        } else {
            // Logged out, nothing loads, so both flags are raised at once.
            mAlTripsLoaded = true;
            mLocalTripsLoaded = true;
        }
    }

    /**
     * Shows the panel only when there is data and a reason to page: a category, the trip overlay,
     * or a search map. Example: a topic map with category 0 and no overlay hides it; a search map
     * with three places shows it.
     */
    private void updateMiniTopicVisibility() {
        if (mSlidingUpPanelLayout != null) {
            // If we're not in a topic page with search category
            // Or we're not in a search map and not in bookmarked view
            if (!((mCategoryType != 0 || mBookmarkSelected) || mMapType == SEARCH_MAP) ||
                    mMapData == null || mMapData.length() <= 0) {
                mSlidingUpPanelLayout.hidePanel();
                mViewPager.setVisibility(View.INVISIBLE);
                if (mInterstitialHolder != null)
                    mInterstitialHolder.setVisibility(View.INVISIBLE);
            } else {
                mSlidingUpPanelLayout.showPanel();
                mViewPager.setVisibility(View.VISIBLE);
                if (mInterstitialHolder != null)
                    mInterstitialHolder.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Rebuilds the spinner over mAllTrips, restores the selected row and loads a trip's places
     * when the chosen row differs from mTripId or no list data exists yet.
     */
    private void setSpinnerAdapter() {
        mSpinnerArrayAdapter = new ArrayAdapter<TripItem>(
                getActivity(),
                R.layout.toolbar_spinner_item, android.R.id.text1, mAllTrips);
        mSpinnerArrayAdapter.setDropDownViewResource(R.layout.toolbar_spinner_dropdown_item);
        mListSpinner.setAdapter(mSpinnerArrayAdapter);
        if (mSelectedTripIndex > NO_INDEX) {
            mListSpinner.setSelection(mSelectedTripIndex);
        }
        mListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                TripItem trip = mSpinnerArrayAdapter.getItem(i);
                // Also true for the first selection while list data is missing, so the initial row
                // loads its places.
                if (mTripId != trip.getId() || mListData == null) {
                    mTripId = trip.getId();
                    // With tripLoading set, the refresh text names the spinner's selected trip.
                    startRefreshAnimation(true);
                    TripModel.getTripForCurrentUser(getActivity(), mTripId, false, new TripModel.Callback() {
                        @Override
                        public void callback(List<TripModel> tripModels, AjaxStatus status) {
                            stopRefreshAnimation();

                            // On a network error only the animation stops; the old list data
                            // stays.
                            if (!status.getMessage().equals("network error")) {
                                // Places of the first returned model become list JSON through the
                                // trip places adapter and fragment helper.
                                Trip2PlacesAdapter listAdapter = new Trip2PlacesAdapter(
                                        tripModels.get(0).
                                                getTripPlaceModels(),
                                        getActivity(), Long.toString(mTripId));
                                mListData = Trip2PlacesFragment.getTripPlaceData(listAdapter);

                                mListData = DistanceHelper.calculateDistance(getActivity(), mListData, mLocation);

                                // A selected list pin belonged to the previous trip; mTypeChanged
                                // makes updateMap select the current page's pin instead.
                                if (mSelectedMarker != null) {
                                    if (GogoMapMarker.isListPin(mSelectedMarker.getSnippet())) {
                                        mSelectedMarker = null;
                                        mTypeChanged = true;
                                    }
                                }

                                // Keep the map from re-centering during this update
                                mPreventCenter = true;
                                // mPreventCenter above keeps the next panel collapse from
                                // recentring.
                                updateMap();
                            }

                        }
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    // Rebuilds the map data from the search data and the list data
    private void updateMapData() {
        // Search places come first, then list places. Example: search [A, B, C], list [B, D],
        // overlay on, topic C gives [A, B, D], with B taken from the list; the topic's own place
        // is never added.
        try {
            mMapData = new JSONArray();
            HashSet<String> listPlaces = new HashSet<String>();

            if (mBookmarkSelected && mListData != null) {
                for (int i = 0; i < mListData.length(); i++) {
                    String placeId = GogoUtils.getJSONString(mListData.getJSONObject(i), "id");
                    listPlaces.add(placeId);
                }
            }

            // Add the search data
            if (mSearchMapData != null) {
                for (int i = 0; i < mSearchMapData.length(); i++) {
                    JSONObject placeInfo = mSearchMapData.getJSONObject(i);
                    String placeId = GogoUtils.getJSONString(placeInfo, "id");
                    // Marks each search object in place as not a trip place; a trip-add broadcast
                    // later sets it true.
                    GogoUtils.putJSONBool(placeInfo, "isTrip", false);
                    if (!listPlaces.contains(placeId) && !StringUtils.stringsEqual(mTopicId, placeId)) {
                        mMapData.put(placeInfo);
                    }
                }
            }

            // Add the list data
            if ((mBookmarkSelected || mMapType == LIST_MAP) && mListData != null) {
                // List places join when the overlay is on or on a list map, skipping the topic's
                // own place.
                for (int i = 0; i < mListData.length(); i++) {
                    JSONObject placeInfo = mListData.getJSONObject(i);
                    String placeId = GogoUtils.getJSONString(placeInfo, "id");

                    if (!StringUtils.stringsEqual(mTopicId, placeId))
                        mMapData.put(placeInfo);
                }
            }
        } catch (JSONException e) {
            // A parse error stops the merge, leaving mMapData with the items added so far.
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Hides the rotating menu item and slides the message up by its own height.
     */
    private void stopRefreshAnimation() {
        if (mRefreshItem != null) {
            mRefreshItem.getActionView().clearAnimation();
            mRefreshItem.setVisible(false);
        }

        if (mRefreshMessage != null) {
            ViewPropertyAnimator animator = mRefreshMessage.animate();
            animator.setDuration(400);
            animator.translationY(mRefreshMessage.getHeight() * -1);
            animator.start();
        }
    }

    /**
     * Shows the rotating item and slides the message in, with text for a trip load or for the
     * current category.
     */
    private void startRefreshAnimation(boolean tripLoading) {
        if (mRefreshItem != null) {
            mRefreshItem.setVisible(true);
            mRefreshItem.getActionView().startAnimation(mRotation);
        }

        if (mRefreshMessage != null) {
            updateRefreshText(tripLoading);

            ViewPropertyAnimator animator = mRefreshMessage.animate();
            animator.setDuration(200);
            animator.translationY(0);
            animator.start();
        }
    }

    // Method for refreshing the map's pins
    private void refreshMap() {
        // If we have no search data, create some
        if (mSearchData == null) {
            // Topic maps search with a source of 'topic' and the topic's place type.
            mSearchData = new ExploreSearchInternalData();
            mSearchData.setSource("topic");
            mSearchData.setPlaceType(mTopicType);
        }

        // Set the search term. To avoid having a search term without a
        // category id, clear the search string if we're just flipping categories.
        if (!StringUtils.isNullOrBlank(mSearchData.getSearchString()) && mCategoryType > 0) {
            mSearchData.setSearchString("");
        }

        // Update the category
        mSearchData.setType(mCategoryType);

        if (mMiniTopicMapType == LIST_MAP && mCategoryType > 0) {
            // When the category changes, clear the trip find type and id.
            // These fields are mutually exclusive.
            mSearchData.setFindType(null);
            mSearchData.setFindId(null);
        }

        // Retrieve the saved search so that we don't lose 'placeType'
        // and related
        //
        ExploreSearchInternalData savedSearch = mApp.getSavedSearch(mCategoryType);
        // Saved filters for this category are applied, otherwise the filters are reset.
        if (savedSearch != null) {
            mSearchData.applySearchFilterData(savedSearch);

            // In the case of the savedSearch containing the filter information
            // from a prior search, set the distance to auto so that the bounds
            // are honored.
            mSearchData.setDistance("auto");
        } else {
            mSearchData.resetSearchFilterData();
        }

        // Get the current search bounds and use it to drive the refresh
        LatLngBounds restrictedBounds = getCurrentSearchBounds();
        // Distance is 'auto' in both branches, so the bounds decide the area.
        mSearchData.setDistance("auto");

        // Null bounds mean the map is not ready, so nothing happens and bRefreshed keeps its
        // value.
        if (restrictedBounds != null) {
            // We have at least refreshed something
            bRefreshed = true;

            // A topic map without a category has nothing to search for
            if (mMapType == TOPIC_MAP && mCategoryType == 0) {
                // bRefreshed is already true here even though no request is sent.
                return;
            }

            // Search by bounds rather than by place
            mSearchData.setPlaceId(null);

            //region Will not refresh unless something has changed

            if (mLastPosition != null && !mTypeChanged) {
                // Only an exactly equal centre counts as unchanged.
                double currentLong = mLastPosition.getCenter().longitude;
                double currentLat = mLastPosition.getCenter().latitude;

                // Exit now if nothing has changed to avoid bothering the server
                // needlessly.
                //
                if (currentLat == restrictedBounds.getCenter().latitude && currentLong == restrictedBounds.getCenter().longitude) {
                    return;
                }
            }
            //endregion

            if (mTypeChanged && !mBookmarkButton.isSelected()) {
                // A category change without the overlay drops the selection; with the overlay on,
                // it may still be a list pin.
                mSelectedMarker = null;
            }

            startRefreshAnimation(false);

            // Update the lat/lng bounds
            mLastPosition = restrictedBounds;
            // Page 1 of a search for these bounds; the callback keeps the bounds to repeat the
            // request while the server answers 202.
            ZalrezaAPI.getInstance().metaSearchList(aq, null, restrictedBounds, mSearchData, 1, new MetasearchAjaxCallback(restrictedBounds), true);
        }
    }

    /**
     * Ids of the trip's places in list order; null when no list data exists, and an unreadable
     * entry is skipped.
     */
    private JSONArray getTripPinIds() {
        JSONArray jsonPlaceIds;

        // If mListData is NULL, then we will return NULL.
        //
        if (mListData == null) {
            jsonPlaceIds = null;
        } else {
            jsonPlaceIds = new JSONArray();

            // For all of the elements in the trip place array
            for (int i = 0; i < mListData.length(); i++) {
                try {
                    // Get the current place and extract the place id.
                    //
                    String strTripPlaceId = GogoUtils.getJSONString(mListData.getJSONObject(i), "id");
                    jsonPlaceIds.put(strTripPlaceId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        return jsonPlaceIds;
    }

    // Method for getting a name for the location associated to the map.
    private String getNameFromLocation(double latitude, double longitude) {
        // US-locale reverse geocoding asking for one result.
        Geocoder geo = new Geocoder(getActivity(), Locale.US);
        String locality = null;
        List<Address> results = null;

        // Try to go from the latitude/longitude to a human readable name
        try {
            results = geo.getFromLocation(latitude, longitude, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null when geocoding fails or finds nothing; otherwise locality, then sub-locality, then
        // sub-admin area, then a default string.
        if (results != null && results.size() > 0) {
            Address address = results.get(0);

            locality = address.getLocality();
            if (locality == null) {
                locality = address.getSubLocality();
            }
            if (locality == null) {
                locality = address.getSubAdminArea();
            }

            if (locality == null) {
                // This location could not be found, so use the default name
                locality = getResources().getString(R.string.explore_map_location);
            }
        }
        return locality;
    }

    /**
     * Asks each attached page (the current one and its offscreen neighbours) to refetch its data.
     */
    private void reviveDeadFragments() {
        // Example: current page 5 with limit 2 starts at page 3; with five attached children,
        // pages 3 to 7 are refetched, stopping earlier at the adapter's count.
        int iNumChildren = mViewPager.getChildCount();
        int iFirst = Math.max(0, mViewPager.getCurrentItem() - mViewPager.getOffscreenPageLimit());

        for (int i = 0; i < iNumChildren && iFirst + i < mMinitopicAdapter.getCount(); i++) {
            MinitopicFragment minitopicFragment = (MinitopicFragment) mMinitopicAdapter.instantiateItem(mViewPager, iFirst + i);
            minitopicFragment.refetchData();
        }
    }

    /**
     * Bounds whose latitude span exceeds DEGREE_THRESHOLD are replaced by a box around the same
     * centre whose half-spans are half the threshold, with latitude divided and longitude
     * multiplied by the map's width-to-height ratio.
     */
    private LatLngBounds limitSearch(LatLngBounds inputBounds) {
        LatLngBounds outputBounds = null;

        // Define our degree threshold
        double DEGREE_THRESHOLD = 1.44927;

        // If the latitude span of the bounds is within the threshold, then we
        // can skip the computations.
        //
        if (Math.abs(inputBounds.southwest.latitude - inputBounds.northeast.latitude) <= DEGREE_THRESHOLD) {
            outputBounds = inputBounds;
        } else {
            // Calculate the lat-long change by which we need to alter the
            // current search bounds.
            //
            double degreesFormCenter = DEGREE_THRESHOLD / 2d;

            // Get the center of the map
            //
            LatLng centerMap = inputBounds.getCenter();

            // Compute the distance between the different corners of the map to
            // get a relative width and height
            float[] results = new float[1];

            // Find the width of the map
            Location.distanceBetween(inputBounds.northeast.latitude, inputBounds.southwest.longitude, inputBounds.northeast.latitude, inputBounds.northeast.longitude, results);
            // Width along the north edge and height along the west edge, both in metres, measured
            // from the north-west corner.
            float mapWidth = results[0];

            // Find the height of the map
            Location.distanceBetween(inputBounds.northeast.latitude, inputBounds.southwest.longitude, inputBounds.southwest.latitude, inputBounds.southwest.longitude, results);
            float mapHeight = results[0];

            // Scale the longitude span by the width/height ratio and the
            // latitude span by its inverse.
            //
            double factor = mapWidth / mapHeight;
            // Example: a 3-degree span exceeds the threshold; width 20000 m and height 10000 m
            // give factor 2, so the longitude half-span is 2 × 0.724635 = 1.44927 and the latitude
            // half-span 0.5 × 0.724635 ≈ 0.36232.
            double inverseFactor = 1d / factor;

            // Define the new southwest latitude and longitude
            double sw_lat = centerMap.latitude - inverseFactor * degreesFormCenter;
            double sw_lng = centerMap.longitude - factor * degreesFormCenter;

            // Define the new northeast latitude and longitude
            double ne_lat = centerMap.latitude + inverseFactor * degreesFormCenter;
            double ne_lng = centerMap.longitude + factor * degreesFormCenter;

            // Make a bounds object from these values
            LatLng llSouthWest = new LatLng(sw_lat, sw_lng);
            LatLng llNorthEast = new LatLng(ne_lat, ne_lng);

            outputBounds = new LatLngBounds(llSouthWest, llNorthEast);
        }

        return outputBounds;
    }

    // Map setup and marker handling

    private void prepareMap() {
        // Disable the zoom buttons
        mMap.getUiSettings().setZoomControlsEnabled(false);

        // Set invisible info windows
        mMap.setInfoWindowAdapter(new BlankInfoWindowAdapter(getActivity()
                .getLayoutInflater()));

        // Listener for when people click markers
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            // A pin tap pages the pager to the data item at the same rounded coordinates;
            // onPageSelected then selects and centres that pin.
            @Override
            public boolean onMarkerClick(Marker marker) {
                // If we have a map listener, consume the click
                // and clear the 'settled' lock so that this will
                // be considered part of the same action and not
                // queue another refresh.
                if (mMapListener != null) {
                    mMapListener.resetSettle();
                    if (mSlidingUpPanelLayout != null) {
                        mSlidingUpPanelLayout.setEnabled(true);
                    }
                }

                // Refetch stale pages before jumping to one.
                if (mMinitopicAdapter.aboutToDie()) {
                    mMinitopicAdapter.setAboutToDie(false);
                    reviveDeadFragments();
                }

                JSONObject jsonObject = null;

                // Get the position of the marker
                double latitude = 0.0;
                double longitude = 0.0;

                if (marker != null) {
                    latitude = marker.getPosition().latitude;
                    longitude = marker.getPosition().longitude;
                }
                // The first item whose coordinates match wins, so two places at one spot always
                // open the first.
                for (int i = 0; i < mMapData.length(); i++) {
                    JSONObject placeInfo = null;

                    // Try to get the current object
                    try {
                        jsonObject = mMapData.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Try to grab the address information from the object
                    try {
                        placeInfo = GogoUtils.getJSONObject(jsonObject, "address");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    double lat = 0;
                    double lng = 0;

                    if (placeInfo != null) {
                        try {
                            lat = placeInfo.getDouble("lat");
                            lng = placeInfo.getDouble("lng");
                        } catch (Exception e) {
                        }
                    }

                    // Round the position of our marker and the one we're
                    // inspecting now to 6 decimal places before comparing.

                    BigDecimal bdLat = new BigDecimal(latitude);
                    // Rounding to six places lets tiny differences between marker and data
                    // coordinates compare equal; 12.3456789 and 12.34567912 both become 12.345679.
                    bdLat = bdLat.setScale(6, BigDecimal.ROUND_HALF_UP);

                    BigDecimal bdLng = new BigDecimal(longitude);
                    bdLng = bdLng.setScale(6, BigDecimal.ROUND_HALF_UP);

                    BigDecimal bdLatCandidate = new BigDecimal(lat);
                    bdLatCandidate = bdLatCandidate.setScale(6, BigDecimal.ROUND_HALF_UP);

                    BigDecimal bdLngCandidate = new BigDecimal(lng);
                    bdLngCandidate = bdLngCandidate.setScale(6, BigDecimal.ROUND_HALF_UP);

                    // If the latitude/longitude that we're inspecting correspond to our marker,
                    // show that page and stop the loop
                    if (bdLat.compareTo(bdLatCandidate) == 0 && bdLng.compareTo(bdLngCandidate) == 0) {
                        // No smooth scroll; the resulting page selection runs onPageSelected.
                        mViewPager.setCurrentItem(i, false);
                        break;
                    }
                }

                // Only the current page's direct neighbours stay attached after a jump.
                mViewPager.setOffscreenPageLimit(1);

                // Consuming the click skips the map's default marker handling.
                return true;
            }
        });

        mMap.setMyLocationEnabled(true);
        // Local trips are requested now that the visible region can be read.
        getLocalTrips();
    }

    /**
     * Selects a pin: one matching the current selection just gets its selected icon; otherwise the
     * previous pin animates back to normal and this one to selected. Ignored when detached.
     */
    private void selectMarker(final Marker marker) {
        if (!isAdded()) {
            Log.d(TAG, "Detached from activity, so stopping update.");
        } else if (matchesCurrentMarker(marker)) {
            marker.setIcon(BitmapDescriptorFactory.fromResource(GogoMapMarker.getSelectedPinForType(marker.getSnippet())));
            marker.showInfoWindow();
        } else {
            // Assume that the normal state has no size
            int normalWidth = 0;
            int normalHeight = 0;

            // Get the current activity
            Activity activity = getActivity();

            // Get the selected pin and its bitmap
            Drawable selectedDrawable = ContextCompat.getDrawable(activity, GogoMapMarker.getSelectedPinForType(marker.getSnippet()));
            // Assumes the pin drawables are bitmap drawables.
            Bitmap selectedBitmap = ((BitmapDrawable) selectedDrawable.getCurrent()).getBitmap();

            if (mSelectedMarker != null) {
                // Use the previous marker if possible
                Drawable normalDrawable = ContextCompat.getDrawable(activity, GogoMapMarker.getMapPin(mSelectedMarker.getSnippet()));
                Bitmap normalBitmap = ((BitmapDrawable) normalDrawable.getCurrent()).getBitmap();

                // The old pin is animated with the selected bitmap's size, the new one with the
                // old pin's normal size, or 0 by 0 when nothing was selected.
                normalWidth = normalBitmap.getWidth();
                normalHeight = normalBitmap.getHeight();

                // Animate the inverse condition:
                // Selected --> Not Selected
                mPinAnimator.animatePin(mSelectedMarker, normalBitmap, selectedBitmap.getWidth(), selectedBitmap.getHeight());
                mSelectedMarker = null;
            }

            // Use the specific data for this marker, since whoever had it before
            // was unselected.
            mPinAnimator.animatePin(marker, selectedBitmap, normalWidth, normalHeight);
            mSelectedMarker = marker;
        }
    }

    /**
     * Finds the item at the marker's position, or at the given coordinates when marker is null,
     * tags it with its index as 'itemPosition' and returns it; without a match it returns the last
     * item examined, or null for empty data.
     */
    private JSONObject pickSelectedPage(double latitude, double longitude, Marker marker) {
        JSONObject jsonObject = null;
        if (marker != null) {
            latitude = marker.getPosition().latitude;
            longitude = marker.getPosition().longitude;
        }
        for (int i = 0; i < mMapData.length(); i++) {
            JSONObject placeInfo = null;

            try {
                jsonObject = mMapData.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                placeInfo = GogoUtils.getJSONObject(jsonObject, "address");
            } catch (Exception e) {
                e.printStackTrace();
            }

            double lat = 0;
            double lng = 0;
            if (placeInfo != null) {
                try {
                    lat = placeInfo.getDouble("lat");
                    lng = placeInfo.getDouble("lng");
                } catch (Exception e) {
                }
            }

            BigDecimal bdLat = new BigDecimal(latitude);
            bdLat = bdLat.setScale(6, BigDecimal.ROUND_HALF_UP);
            BigDecimal bdLng = new BigDecimal(longitude);
            bdLng = bdLng.setScale(6, BigDecimal.ROUND_HALF_UP);
            BigDecimal bdLatCandidate = new BigDecimal(lat);
            bdLatCandidate = bdLatCandidate.setScale(6, BigDecimal.ROUND_HALF_UP);
            BigDecimal bdLngCandidate = new BigDecimal(lng);
            bdLngCandidate = bdLngCandidate.setScale(6, BigDecimal.ROUND_HALF_UP);

            if (bdLat.compareTo(bdLatCandidate) == 0 && bdLng.compareTo(bdLngCandidate) == 0) {
                GogoUtils.putJSONInt(jsonObject, "itemPosition", i);
                break;
            }
        }

        return jsonObject;
    }

    /**
     * Redraws every pin from mMapData on a cleared map, restores the selection and, unless
     * preventZoom, fits the camera to the pins or the last bounds.
     */
    private void buildMap(boolean preventZoom) {

        final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        Boolean added = false;
        boolean markerSelected = false;

        // Clean map
        mMarkersHashMap.clear();

        int mapDataLength = mMapData.length();

        for (int i = 0; i < mapDataLength; i++) {
            JSONObject obj = null;
            try {
                obj = mMapData.getJSONObject(i);
            } catch (JSONException e1) {
            }
            if (obj != null) {
                JSONObject address = GogoUtils.getJSONObject(obj, "address");
                String placeId = GogoUtils.getJSONString(obj, "id");
                double lat = GogoUtils.getJSONDouble(address, "lat");
                double lng = GogoUtils.getJSONDouble(address, "lng");

                boolean bRemoved = GogoUtils.getJSONBool(obj, "removed", false);

                // Places with latitude or longitude 0, or flagged removed, get no pin yet keep
                // their pager page.
                if (lat != 0 && lng != 0 && !bRemoved) {
                    String placeType = GogoUtils.getJSONString(obj, "type");
                    String name = GogoUtils.getJSONString(obj, "name");
                    boolean isTrip = GogoUtils.getJSONBool(obj, "isTrip", false);

                    LatLng position = new LatLng(lat, lng);
                    MarkerOptions markerOptions = getMarkerOption(position, name, placeType, isTrip);
                    Marker marker = mMap.addMarker(markerOptions);

                    if (mMarkersHashMap != null)
                        mMarkersHashMap.put(placeId, marker);

                    try {
                        // The marker id is written back onto the data object.
                        obj.put("marker_id", marker.getId());
                    } catch (Exception e) {

                    }
                    boundsBuilder.include(position);

                    added = true;

                    // Matched by title and position, since clearing the map made new marker
                    // objects.
                    if (matchesCurrentMarker(marker)) {
                        mSelectedMarker = marker;
                        markerSelected = true;
                    }
                }
            }
        }

        // If there are topic data, add them in.
        if (mTopicName != null) {
            // The topic's star pin uses the topic coordinates but is kept out of mMarkersHashMap
            // and the bounds.
            LatLng position = new LatLng(mTopicLat, mTopicLng);

            MarkerOptions markerOptions = new MarkerOptions()
                    .position(position).icon(
                            BitmapDescriptorFactory
                                    .fromResource(GogoMapMarker.getStarMapPin(mTopicType)));
            mMap.addMarker(markerOptions);

        }

        // If we've changed type, set selected marker to null. The type only changes when the category
        // is changed or the bookmark button is clicked. Also if map is reloaded without any
        // selected marker set the selected marker to null so that first location on the list is selected
        if (mTypeChanged || !markerSelected) {
            // Dropping a selection that found no new pin avoids reselecting a stale marker.
            mSelectedMarker = null;
        }

        // Re-select the selected marker, if any.
        //
        if (mSelectedMarker != null) {
            selectMarker(mSelectedMarker);
        }

        // If a pin was added -- OR -- this is the first time the map is loading and it is coming from
        // a search map then move the camera to show all the markers
        if (!preventZoom && (added || (mFirstTimeLoaded && mMapType == SEARCH_MAP))) {
            LatLngBounds bounds;

            // Previous search bounds take precedence over the pins' own extent.
            if (mLastPosition == null) {
                bounds = boundsBuilder.build();
            } else {
                bounds = mLastPosition;
            }

            // If there is only one result, zoom in on it
            if (mapDataLength == 1 && mSearchData != null && !StringUtils.isNullOrBlank(mSearchData.getPlaceId())) {
                // A lone result found by place id is shown at NORMAL_ZOOM on the bounds'
                // north-east corner, which is the pin itself when the bounds came from the
                // builder.
                mMap.moveCamera(CameraUpdateFactory.newLatLng(bounds.northeast));
                CameraPosition cameraPosition = new CameraPosition.Builder().target(bounds.northeast).zoom(NORMAL_ZOOM).build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            } else { // else move the camera to show all the markers
                // Jumps to the bounds' corner first; the next camera change fits the bounds with
                // 150 px padding on list maps or 50 otherwise, retries with no padding on
                // IllegalStateException, then unhooks itself.
                mMap.moveCamera(CameraUpdateFactory.newLatLng(bounds.northeast));

                final LatLngBounds bounds1 = bounds;
                mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition arg0) {
                        if (mMap != null) {
                            // Move camera.
                            try {
                                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds1, (mMapType == LIST_MAP) ? 150 : 50));
                            } catch (IllegalStateException padding) {
                                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds1, 0));
                            }

                            // Remove listener to prevent position reset on camera move.
                            mMap.setOnCameraChangeListener(null);
                        }
                    }
                });

            }

            // If no pins added and there is no searchData and it is not after the user has bookmarked
        } else if (mMapType == TOPIC_MAP && mSearchData == null && !mBookmarkSelected) {

            // Try to center if no markers added
            LatLng position = new LatLng(mTopicLat, mTopicLng);
            // A topic map with no pins centres on the topic; with a category, the first camera
            // change starts a search and forces it past the same-centre check.
            mMap.moveCamera(CameraUpdateFactory.newLatLng(position));

            // If it is minitopic and there is search category, ZOOM will be 17
            float f = mCategoryType > 0 ? NORMAL_ZOOM : TOPIC_ZOOM;

            CameraPosition cameraPosition = new CameraPosition.Builder().target(position).zoom(f).build();
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            // If there is a searchCategory then refresh the map
            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition arg0) {
                    if (mMap != null) {
                        if (mCategoryType > 0) {
                            updateActionBar();
                            mTypeChanged = true;
                            refreshMap();
                        }

                        mMap.setOnCameraChangeListener(null);
                    }
                }
            });
        }

        // If we're loading for the first time, and we have a non-null hash map for marker
        // locations, try and select the one where we ought to be.
        if (mFirstTimeLoaded && mMarkersHashMap != null) {
            // First build only: select the pin for the POI page passed in.
            mFirstTimeLoaded = false;
            if (mMarkersHashMap.containsKey(mPoiPlaceId)) {
                selectMarker(mMarkersHashMap.get(mPoiPlaceId));
            }
        }
    }

    //endregion

    private void getLocalTrips() {
        // Logged out, nothing happens and the local flag keeps the value loadTripsList gave it.
        if (GogoUtils.isLoggedIn()) {
            // Set default trips
            if (mTripId == 0) {
                // Searches near the visible map centre, then the POI's coordinates, then a
                // topic's; a known trip id skips the request.
                double lat = 0;
                double lng = 0;

                VisibleRegion visibleRegion = getVisibleRegion();

                if (visibleRegion != null) {
                    LatLngBounds mapBounds = visibleRegion.latLngBounds;
                    LatLng llMapCenter = mapBounds.getCenter();
                    lat = llMapCenter.latitude;
                    lng = llMapCenter.longitude;
                }

                // A centre of exactly 0, 0 is treated as no visible region.
                if (lat == 0 && lng == 0) {
                    JSONObject poiObj = GogoUtils.getJSONObject(mMapData, mPoiPosition);

                    if (poiObj != null) {
                        JSONObject placeInfo = GogoUtils.getJSONObject(poiObj, "address");
                        if (placeInfo != null) {
                            lat = GogoUtils.getJSONDouble(placeInfo, "lat");
                            lng = GogoUtils.getJSONDouble(placeInfo, "lng");
                        }
                    } else if (mMapType == TOPIC_MAP) {

                        lat = mTopicLat;
                        lng = mTopicLng;
                    }
                }

                ZalrezaAPI.getInstance().getLocalTrips(aq, lat, lng, localTripsCallback);
            } else {
                // With a trip already chosen the lookup is skipped but counts as done, which may
                // replay a pending toggle.
                mLocalTripsLoaded = true;
                performPendingBookmarkToggle();
            }
        }
    }

    /**
     * Compares title and position, not identity, so pins redrawn after a clear still match the old
     * selection; false when nothing is selected.
     */
    private boolean matchesCurrentMarker(final Marker marker) {
        return mSelectedMarker != null
                && marker.getTitle().equals(mSelectedMarker.getTitle())
                && marker.getPosition().equals(mSelectedMarker.getPosition());
    }

    // Creates a MarkerOptions for the passed in Marker title, position and type
    private MarkerOptions getMarkerOption(LatLng position, String title, String placeType, boolean isList) {
        // The snippet encodes place type and whether the place is on the trip; GogoMapMarker picks
        // icons from it.
        String snippet = GogoMapMarker.getSnippet(placeType, isList);
        return getMarkerOption(position, title, snippet);
    }

    // Creates a MarkerOptions for the passed in Marker title, position and snippet
    private MarkerOptions getMarkerOption(LatLng position, String title, String snippet) {
        MarkerOptions markerOptions = new MarkerOptions();

        // Position
        markerOptions.position(position);

        // Title
        markerOptions.title(title);

        // The snippet encodes the marker state and marker type.
        //
        markerOptions.snippet(snippet);

        // Marker icon
        markerOptions.icon(BitmapDescriptorFactory
                .fromResource(GogoMapMarker.getMapPin(snippet)));

        return markerOptions;
    }

    /**
     * Sets the title, bar colour and status-bar colour from the category, and shows the trip
     * spinner instead of the title on the overlay or a list map.
     */
    private void updateActionBar() {
        int placeType = mCategoryType;
        String titleString = "";

        // If we're viewing bookmarks or coming from a my places map, then we
        // want to override the category.
        //
        if (mBookmarkSelected || mMapType == LIST_MAP || mPendingBookmark) {
            // Overlay, list map or a pending toggle use category 5005 for the colours.
            placeType = 5005;
        }

        // A topic map without a category or overlay shows the topic's name and its type's colours.
        if (mTopicName != null && !mBookmarkSelected && mCategoryType == 0) {
            placeType = GogoUtils.getCategoryIdForString(mTopicType);
            titleString = mTopicName;
        } else {
            if (mMapType != LIST_MAP) {
                titleString = getCategoryString(placeType);
            }
        }

        Drawable themeBackground = ContextCompat.getDrawable(getActivity(),
                GogoUIUtils.getColorIdForPlaceType(placeType));
        mActionBar.setBackgroundDrawable(themeBackground);

        CompatibilityHelper.setStatusBarColor(getActivity(), getResources().getColor(GogoUIUtils.getStatusColorIdForPlaceType(placeType)));

        mActionBar.setTitle(titleString);

        // When viewing bookmarks or a my places map, show the trips spinner
        // instead of the title.
        //
        mActionBar.setDisplayShowTitleEnabled(!(mBookmarkSelected || mMapType == LIST_MAP));
        mActionBar.setDisplayShowCustomEnabled(mBookmarkSelected || mMapType == LIST_MAP);
    }

    /**
     * Builds the title from the eat, stay and play strings with categoryType, the topic name or a
     * location name; empty for list maps or when nothing applies.
     */
    public String getCategoryString(int categoryType) {
        String s = "";
        boolean isOriginalLocation = false;

        // For a list map, return an empty string
        if (mMapType != LIST_MAP) {
            boolean isTopic;
            if (mTopicName != null) {
                isTopic = true;
            } else {
                isTopic = false;
            }

            String strLocationName = "";
            if (mSearchData != null) {
                strLocationName = mSearchData.getLocationName();
            }

            String currentLocation = null;

            // If it is not a topic map, then find out the address of the current location
            if (!isTopic) {
                // Non-topic maps name the visible centre by reverse geocoding, replacing the
                // search's location name when one is found.
                currentLocation = getTitleForCurrentLocation();
            }

            if (currentLocation != null) {
                strLocationName = currentLocation;
            }


            // If this is a search map which was initiated from the
            // splashboard, check whether mOriginalLocation equals strLocationName.
            // If it is equal, then we know it is the first search and we will use 'in' as the prefix of strLocationName
            if (mMapType == SEARCH_MAP) {
                // Still at the starting location means the first search, which gets the 'in'
                // wording unless it was the device location; for example, a search started in
                // Paris and still over Paris.
                if (mOriginalLocation != null && mOriginalLocation.equals(strLocationName)) {
                    isOriginalLocation = true;
                }
            }

            // Eat
            if (categoryType == 5001) {
                if (isTopic) {
                    s = String.format(getString(R.string.eat_near), mTopicName);
                } else {
                    if (!mIsCurrentLocation && isOriginalLocation) {
                        s = String.format(getString(R.string.eat_in), strLocationName);
                    } else {
                        s = String.format(getString(R.string.eat_near), strLocationName);
                    }
                }
            } else if (categoryType == 5002) {
                // Stay
                if (isTopic) {
                    s = String.format(getString(R.string.stay_near), mTopicName);
                } else {
                    if (!mIsCurrentLocation && isOriginalLocation) {
                        s = String.format(getString(R.string.stay_in), strLocationName);
                    } else {
                        s = String.format(getString(R.string.stay_near), strLocationName);
                    }
                }
            } else if (categoryType == 5003) {
                // Play
                if ((mSearchData != null && mSearchData.getFindId() != null) && !StringUtils.isNullOrBlank(mSearchName)) {
                    // Play searches with a find id and a search name are titled by that name with
                    // 'in' or 'near'.
                    if (!mIsCurrentLocation && isOriginalLocation) {
                        s = mSearchName + " " + getString(R.string.in_place, strLocationName);
                    } else {
                        s = mSearchName + " " + getString(R.string.near_place, strLocationName);
                    }
                } else {
                    if (isTopic) {
                        s = String.format(getString(R.string.play_near), mTopicName);
                    } else {
                        if (!mIsCurrentLocation && isOriginalLocation) {
                            s = String.format(getString(R.string.play_in), strLocationName);
                        } else {
                            s = String.format(getString(R.string.play_near), strLocationName);
                        }
                    }
                }
            } else if (mSearchData != null && !StringUtils.isNullOrBlank(mSearchData.getSearchString())) {
                // With no known category, a free-text search string is titled next, and after it a
                // search name.
                s = mSearchData.getSearchString() + " " + getString(R.string.near_place, strLocationName);
            } else if (!StringUtils.isNullOrBlank(mSearchName)) {
                if (!mIsCurrentLocation && isOriginalLocation) {
                    s = mSearchName + " " + getString(R.string.in_place, strLocationName);
                } else {
                    s = mSearchName + " " + getString(R.string.near_place, strLocationName);
                }
            }
        }
        return s;
    }

    private void displayNoPinsBanner() {
        mRefreshText.setText(R.string.map_no_data_banner_message);
    }

    /**
     * Chooses refresh text: the selected trip's name for trip loads and list maps, else the
     * category's text. Skipped when detached, since getString needs an attached fragment.
     */
    private void updateRefreshText(boolean tripLoading) {

        if (!isAdded()) {
            Log.d(TAG, "Detached from activity, so stopping update.");
        } else {
            String text;

            if ((tripLoading) || (mMapType == LIST_MAP)) {
                // Requires the spinner to have a selected item.
                text = getString(R.string.loading_trip, mListSpinner.getSelectedItem().toString());
            } else if (mCategoryType == 5001) {
                text = getString(R.string.refresh_search_eat);
            } else if (mCategoryType == 5002) {
                text = getString(R.string.refresh_search_stay);
            } else if (mCategoryType == 5003) {
                text = getString(R.string.refresh_search_play);
            } else {
                text = getString(R.string.refresh_search_generic);
            }

            mRefreshText.setText(text);
        }
    }

    // Sets the actionbar's title and if necessary, also looks up the local trips.
    //
    private void updateTitleForCurrentLocation() {
        // If we're not in bookmarked trips or in "my places" view
        if (!mBookmarkSelected && mMapType != LIST_MAP) {
            // Only a changed title is set, and with no trip selected a title change also looks for
            // a local trip near the new area.
            String newTitle = getCategoryString(mCategoryType);
            String oldTitle = mActionBar.getTitle().toString();

            if (!oldTitle.equals(newTitle)) {
                mActionBar.setTitle(getCategoryString(mCategoryType));

                // If mSelectedTripIndex is not defined, lookup the trips.
                if (mSelectedTripIndex == NO_INDEX) {
                    getLocalTrips();
                }
            }
        }
    }

    /**
     * Null before the map is ready.
     */
    private String getTitleForCurrentLocation() {
        VisibleRegion visibleRegion = getVisibleRegion();
        String s;

        if (visibleRegion == null) {
            s = null;
        } else {
            LatLngBounds mapBounds = visibleRegion.latLngBounds;
            LatLng llMapCenter = mapBounds.getCenter();
            s = getNameFromLocation(llMapCenter.latitude, llMapCenter.longitude);
        }
        return s;
    }

    /**
     * Rebuilds data, then, once pin animations are cancelled, redraws the pins, reselects the
     * current page's pin and replaces the pager adapter.
     */
    private void updateMap() {
        updateMapData();

        if (mMap != null) {

            // The work below runs in the callback after cancellation, and animations are
            // re-enabled only after the redraw.
            mPinAnimator.cancelAnimations(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) {
                        Log.d(TAG, "Detached from activity, so stopping update.");
                    } else {
                        mMap.clear();
                        // preventZoom is true for topic and search maps, so updates keep their
                        // camera; only a list map refits.
                        buildMap(mMapType != LIST_MAP);
                        mPinAnimator.enableAnimations();

                        // Remember whether the type changed in tablet landscape mode,
                        // since mTypeChanged is reset below.
                        mTabletLandScapeTypeChangedFlag = mIsTabletLandscapeMode && mTypeChanged;

                        if (mMarkersHashMap != null) {
                            // When the type changed or no marker is selected,
                            // select the marker for the current page

                            if (mTypeChanged || mSelectedMarker == null) {
                                // Reset here, after buildMap and the snapshot above have read it.
                                mTypeChanged = false;

                                int currentPosition = mViewPager.getCurrentItem();

                                if (mMapData != null && mMapData.length() > 0) {
                                    // Selects the pin of the page the pager is on, if it has one.
                                    String currentId = GogoUtils.getJSONString(GogoUtils.getJSONObject(mMapData, currentPosition), "id");

                                    if (mMarkersHashMap != null && mMarkersHashMap.containsKey(currentId)) {
                                        selectMarker(mMarkersHashMap.get(currentId));
                                    }
                                }
                            }
                        }

                        if (mMapData != null) {
                            mViewPager.setOffscreenPageLimit(1);
                            // A fresh adapter over the new mMapData keeps page indices aligned
                            // with the pins.
                            mMinitopicAdapter = new MinitopicAdapter(getFragmentManager(),
                                    mMapData, mViewPager, mTripId, mMiniTopicMapType, mSearchData);

                            mViewPager.setAdapter(mMinitopicAdapter);

                            // With attached pages, the current page takes the bottom bar;
                            // otherwise its reserve button, price and book button are hidden.
                            if (mMinitopicAdapter != null && mSlidingUpPanelLayout != null
                                    && mViewPager != null && mViewPager.getChildCount() > 0) {
                                MinitopicFragment minitopicFragment = (MinitopicFragment) mMinitopicAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
                                minitopicFragment.getBottomActionBarFromMapFragment(mMinitopicBottomActionBarWrapper, mSlidingUpPanelLayout.getPanelState(), mTabletLandScapeTypeChangedFlag);
                            } else {
                                if (mMinitopicBottomActionBarWrapper != null) {
                                    if (mButtonReserve != null) {
                                        mButtonReserve.setVisibility(View.GONE);
                                    }

                                    if (mViewHotelPriceWrapper != null && mButtonBookNow != null) {
                                        mViewHotelPriceWrapper.setVisibility(View.GONE);
                                        mButtonBookNow.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }

                        updateMiniTopicVisibility();
                    }
                }
            });
        }
    }

    //region "Helpers"
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * A tap on the pager toggles the panel: collapsed opens anchored, at full height in tablet
         * landscape and 0.7 otherwise; any other state collapses.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            if (mViewPager.getOffscreenPageLimit() < 2)
                mViewPager.setOffscreenPageLimit(2);

            if (mSlidingUpPanelLayout != null) {
                if (mIsTabletLandscapeMode) {

                    if (mSlidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                        mSlidingUpPanelLayout.setAnchorPoint(1.0f);
                        mSlidingUpPanelLayout.anchorPanel();
                    } else {
                        mSlidingUpPanelLayout.collapsePanel();
                    }
                } else {
                    if (mSlidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                        mSlidingUpPanelLayout.setAnchorPoint(0.7f);
                        mSlidingUpPanelLayout.anchorPanel();

                    } else {
                        mSlidingUpPanelLayout.setAnchorPoint(1.0f);
                        mSlidingUpPanelLayout.collapsePanel();
                    }
                }
            }

            return super.onSingleTapUp(e);
        }
    }

    /**
     * Handles a bounds search answer: mismatched or stale answers are dropped, 202 repeats the
     * request, anything else replaces the search data and rebuilds the map.
     */
    private class MetasearchAjaxCallback extends AjaxCallback<JSONObject> {
        /**
         * Bounds of the original request, reused for repeats.
         */
        LatLngBounds mBounds;

        public MetasearchAjaxCallback(LatLngBounds bounds) {
            mBounds = bounds;
        }

        @Override
        public void callback(String url, JSONObject object, AjaxStatus status) {
            // Ignored once detached, since the rebuild needs the activity.
            if (!isAdded()) {
                // Do nothing.
            } else if (status.getCode() == 200) {
                // Get the URI that we just used to search
                URI uri = createURIFromURL(url);

                // Create a list of the parameters that went into this call.
                List<NameValuePair> params = URLEncodedUtils.parse(uri, "UTF-8");

                // Create a dictionary for the params
                HashMap<String, String> paramHashMap = createParamHashMap(params);

                // Bounds come from the request URL's corner parameters; null when any is missing
                // or not a number.
                LatLngBounds llbResponseBounds = getLatLngBounds(paramHashMap);

                // Answers for a category other than the current one are ignored.
                String strType = paramHashMap.get("poi_type");
                int iResponseType = GogoUtils.getCategoryIdForString(strType);

                // If the type of the response matches the current button that we've clicked, we
                // possibly have valid data to insert in.
                //
                if (mCategoryType == iResponseType) {
                    // A response whose bounds differ from the current search bounds belongs to an
                    // older map area.
                    LatLngBounds llbCurrent = getCurrentSearchBounds();

                    // If the map has moved since this search was issued, the
                    // response is stale.
                    //
                    if (llbResponseBounds != null && llbCurrent != null && !llbCurrent.equals(llbResponseBounds)) {
                        // Reset the category button
                        checkIfShouldResetCategoryButton();
                    } else if (ZalrezaAPI.getStatus(object) == 202) {
                        // The results are not ready yet, so search again
                        ZalrezaAPI.getInstance().metaSearchList(aq, null, mBounds, mSearchData, 1, this, true);
                    } else {
                        // Stop the refresh
                        stopRefreshAnimation();

                        // Store results for returning to Explore
                        mSearchResults = object;

                        // Update mSearchData so that it matches the search area
                        JSONArray newSearchData = ZalrezaAPI.getResults(object);

                        // An empty result shows the no-data banner, which stays until the next
                        // refresh hides it.
                        if (newSearchData.length() == 0) {
                            displayNoPinsBanner();
                            if (mRefreshMessage != null) {
                                ViewPropertyAnimator animator = mRefreshMessage.animate();
                                animator.setDuration(200);
                                animator.translationY(0);
                                animator.start();
                            }
                        }

                        mSearchMapData = newSearchData;

                        // When the selected pin lies in the searched area, its data item goes
                        // first, followed by the other results without it, so it stays on page 0.
                        if (mSelectedMarker != null && llbResponseBounds != null
                                && llbResponseBounds.contains(mSelectedMarker.getPosition())
                                && mSearchMapData.length() > 0) {
                            JSONObject jsonObject = null;
                            if (mSelectedMarker != null && !mTypeChanged) {
                                jsonObject = pickSelectedPage(0, 0, mSelectedMarker);
                            }

                            JSONArray mapData = new JSONArray();

                            if (jsonObject != null && !mTypeChanged) {
                                mapData.put(jsonObject);

                                mMarkersHashMap.put(GogoUtils.getJSONString(jsonObject, "id"), mSelectedMarker);

                                for (int i = 0; i < mSearchMapData.length(); i++) {
                                    try {
                                        if (!GogoUtils.getJSONString(jsonObject, "id").equals(GogoUtils.getJSONString(mSearchMapData.getJSONObject(i), "id"))) {
                                            mapData.put(mSearchMapData.getJSONObject(i));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // Only replaced when the reorder produced something; after a type
                            // change the results stay as returned.
                            if (mapData.length() >= 1) {
                                mSearchMapData = mapData;
                            }
                        } else {
                            // A selection outside the searched area is dropped.
                            mSelectedMarker = null;
                        }

                        // add distance to search results
                        mSearchMapData = DistanceHelper.calculateDistance(getActivity(), mSearchMapData, mLocation);

                        // Keeps the next panel collapse from recentring after the rebuild.
                        mPreventCenter = true;

                        updateMap();

                        // Update the ActionBar if necessary after the map moves
                        updateTitleForCurrentLocation();

                        // The accepted category becomes the one to fall back to.
                        mOldCategoryType = mCategoryType;
                    }
                }
            } else {
                // A failed request only stops the animation.
                stopRefreshAnimation();
            }
        }
    }

    /**
     * Updates a place's data and pin when a trip add (action 1, also the default) or removal
     * (action 2) is broadcast for it.
     */
    private class TripUpdatedBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Which action did the user perform?
            int iAction = intent.getIntExtra("action", 1);
            //Which place received the action?
            String strPlaceId = intent.getStringExtra("placeid");

            if (strPlaceId != null) {
                JSONObject jsonObject = jsonObjectForId(strPlaceId);
                if (jsonObject != null) {
                    String placeType = GogoUtils.getJSONString(jsonObject, "type");

                    // Falls back to the selected marker when the place has no pin of its own.
                    Marker marker = mSelectedMarker;
                    String snippet = "";

                    if (mMarkersHashMap != null) {
                        if (mMarkersHashMap.containsKey(strPlaceId)) {
                            marker = mMarkersHashMap.get(strPlaceId);
                        }
                    }

                    if (marker != null) {
                        // Added: mark as trip place, clear removed, switch to the list-pin snippet
                        // and append to the list data.
                        if (iAction == 1) {
                            GogoUtils.putJSONBool(jsonObject, "removed", false);
                            GogoUtils.putJSONBool(jsonObject, "isTrip", true);
                            snippet = GogoMapMarker.getSnippet(placeType, true);
                            marker.setSnippet(snippet);

                            // Add the item to the list data.
                            //
                            if (mListData != null) {
                                mListData.put(jsonObject);
                            }
                        }

                        // The place was removed from the trip
                        if (iAction == 2) {
                            // Removed: flagged so the next buildMap skips its pin; the list data
                            // keeps its entry.
                            GogoUtils.putJSONBool(jsonObject, "removed", true);
                            GogoUtils.putJSONBool(jsonObject, "isTrip", false);
                            snippet = GogoMapMarker.getSnippet(placeType, false);
                            marker.setSnippet(snippet);
                        }

                        // The icon follows the new snippet, with the selected look while the info
                        // window is open.
                        if (marker.isInfoWindowShown()) {
                            marker.setIcon(BitmapDescriptorFactory.fromResource(GogoMapMarker.getSelectedPinForType(snippet)));
                            marker.showInfoWindow();
                        } else {
                            marker.setIcon(BitmapDescriptorFactory.fromResource(GogoMapMarker.getMapPin(snippet)));
                        }
                    }
                }
            }
        }
    }

    /**
     * Reloads the trips when the trips list changes elsewhere.
     */
    private class TripsListUpdatedBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadTripsList();
        }
    }

    private class ActiveTripUpdateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Follows the application's active trip, selecting its spinner row, and passes it to
            // the pager adapter.
            if (mTripId != mApp.mActiveTripId) {
                mTripId = mApp.mActiveTripId;
                setTripForId(mTripId);
            }

            mMinitopicAdapter.setTripInfo(mTripId);
        }
    }

    /**
     * Spinner row; toString supplies the trip name the ArrayAdapter shows.
     */
    private class TripItem {
        private String mName;
        private long mId;

        public TripItem(String name, long id) {
            mName = name;
            mId = id;
        }

        public long getId() {
            return mId;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    /**
     * All-trips answer: fills the spinner and marks the load done whatever the status, so a
     * pending toggle is not held back by a failure.
     */
    private AjaxCallback<JSONObject> tripsListCallback = new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject object, AjaxStatus status) {
            if (status.getCode() == 200) {
                JSONObject result = ZalrezaAPI.getResult(object);
                JSONArray tripsArray = null;
                if (result != null)
                    tripsArray = GogoUtils.getJSONArray(result, "trips");

                if (tripsArray != null) {
                    // parseTrips sets the index again if mTripId is among the returned trips.
                    mSelectedTripIndex = -1;

                    parseTrips(tripsArray);
                }
            }
            mAlTripsLoaded = true;

            performPendingBookmarkToggle();
        }
    };

    /**
     * Local-trips answer: mLocalTrip becomes the first trip's id, selected when no trip was set,
     * and the load counts as done whatever the status.
     */
    private AjaxCallback<JSONObject> localTripsCallback = new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject object, AjaxStatus status) {

            mLocalTrip = 0;

            if (status.getCode() == 200) {
                JSONObject result = ZalrezaAPI.getResult(object);
                if (result != null) {
                    JSONArray tripsArray = GogoUtils.getJSONArray(result, "trips");

                    if (tripsArray != null && tripsArray.length() > 0) {
                        JSONObject jsonTripTopLevel = GogoUtils.getJSONObject(tripsArray, 0);

                        if (jsonTripTopLevel != null) {
                            // A missing id defaults to "0", leaving mLocalTrip at 0.
                            String tripId = GogoUtils.getJSONString(GogoUtils.getJSONObject(jsonTripTopLevel, "trip"), "id", "0");
                            mLocalTrip = Long.parseLong(tripId);

                            // Only select the local trip if no trip was
                            // defined from the outside.
                            if (mTripId == 0 && mLocalTrip > 0) {
                                selectLocalTrip();
                            }
                        }
                    }
                } else {
                    Log.w(TAG, "localTripsCallback problem");
                }

            }

            mLocalTripsLoaded = true;

            performPendingBookmarkToggle();
        }
    };

    /**
     * Null when the URL is malformed.
     */
    private URI createURIFromURL(String url) {
        URI uri = null;

        try {
            uri = new URI(url);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }

        return uri;
    }

    /**
     * A repeated parameter name keeps its last value.
     */
    private HashMap<String, String> createParamHashMap(List<NameValuePair> params) {
        int iNumParams = params.size();
        HashMap<String, String> paramHashMap = new HashMap<>();

        for (int i = 0; i < iNumParams; i++) {
            NameValuePair param = params.get(i);
            paramHashMap.put(param.getName(), param.getValue());
        }

        return paramHashMap;
    }

    /**
     * Null unless all four corner parameters parse as numbers.
     */
    private LatLngBounds getLatLngBounds(HashMap<String, String> hmParams) {
        LatLngBounds llbReturn = null;

        try {
            String strSWLat = hmParams.get("sw_lat");
            String strSWLng = hmParams.get("sw_lng");
            String strNELat = hmParams.get("ne_lat");
            String strNELng = hmParams.get("ne_lng");

            double dSWLat = Double.valueOf(strSWLat);
            double dSWLng = Double.valueOf(strSWLng);
            double dNELat = Double.valueOf(strNELat);
            double dNELng = Double.valueOf(strNELng);

            LatLng llSW = new LatLng(dSWLat, dSWLng);
            LatLng llNE = new LatLng(dNELat, dNELng);

            llbReturn = new LatLngBounds(llSW, llNE);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }

        return llbReturn;
    }

    /**
     * Search bounds from the region's lower-left corner and the upper-right corner moved down to
     * the panel's parallax offset, passed through limitSearch; null before the map is ready.
     * Example: an offset of -120 puts the top edge at screen y 120.
     */
    private LatLngBounds getCurrentSearchBounds() {
        LatLngBounds llbReturn = null;

        if (mMap != null) {
            Projection projection = mMap.getProjection();
            VisibleRegion visibleRegion = projection.getVisibleRegion();

            if (visibleRegion != null) {
                // Determine the yoffset of the map
                int iParallaxOffset = Math.abs(mSlidingUpPanelLayout.getCurrentParalaxOffset());

                // Determine where we are on the screen
                Point pMapUpperRight = projection.toScreenLocation(visibleRegion.farRight);

                // Make another point with the y value of the parallaxOffset
                Point pVisUpperRight = new Point(pMapUpperRight.x, iParallaxOffset);

                // Get the lat and lng of that point
                LatLng llVisUpperRight = projection.fromScreenLocation(pVisUpperRight);

                // Build the visible bounds
                LatLngBounds visibleBounds = LatLngBounds.builder()
                        .include(visibleRegion.nearLeft)
                        .include(llVisUpperRight).build();

                llbReturn = limitSearch(visibleBounds);
            }
        }

        return llbReturn;
    }
    //endregion

    private VisibleRegion getVisibleRegion() {
        VisibleRegion visibleRegion = null;

        if (mMap != null) {
            Projection projection = mMap.getProjection();
            visibleRegion = projection.getVisibleRegion();
        }

        return visibleRegion;
    }

    // Performs a bookmark toggle that was requested before the trips were loaded
    private void performPendingBookmarkToggle() {
        // Replays a deferred bookmark click only once both trip loads are done and an activity
        // exists.
        if (mAlTripsLoaded && mLocalTripsLoaded && getActivity() != null) {
            if (mPendingBookmark) {
                mPendingBookmark = false;
                mBookmarkButton.performClick();
            }
        }
    }

    // If the search is discarded, change the category back to what it originally was
    private void checkIfShouldResetCategoryButton() {
        // Restores the previous category and its radio button; the radio listener then fires and
        // searches again.
        if (mOldCategoryType != mCategoryType) {
            mCategoryType = mOldCategoryType;
            checkRadioButtonAccordingToCategory();
        }
    }

    /**
     * Category 0, or any other id, checks nothing.
     */
    private void checkRadioButtonAccordingToCategory() {
        if (mCategoryType == 5001) {
            mCategories.check(R.id.eat_button);
        } else if (mCategoryType == 5002) {
            mCategories.check(R.id.stay_button);
        } else if (mCategoryType == 5003) {
            mCategories.check(R.id.play_button);
        }
    }

    /**
     * An empty trips array leaves the previous mAllTrips and spinner untouched.
     */
    private void parseTrips(JSONArray tripsArray) {
        int newTripsCount = tripsArray.length();

        if (newTripsCount != 0) {
            mAllTrips = new ArrayList<TripItem>();

            for (int i = 0; i < newTripsCount; i++) {
                try {
                    JSONObject rawTrip = GogoUtils.getJSONObject(tripsArray.getJSONObject(i), "trip");

                    if (rawTrip != null) {
                        long tripId = GogoUtils.getJSONLong(rawTrip, "id");

                        if (tripId == mTripId) {
                            // The index is taken before the add, so it is this trip's row.
                            mSelectedTripIndex = mAllTrips.size();
                        }

                        String tripName = GogoUtils.getJSONString(rawTrip, "name", "");

                        TripItem item = new TripItem(tripName, tripId);
                        mAllTrips.add(item);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Without an activity, onCreateView sets the adapter once the view is rebuilt.
            if (getActivity() != null) {
                setSpinnerAdapter();
            }

        }

    }

    private void selectLocalTrip() {
        setTripForId(mLocalTrip);
    }

    /**
     * Selects the spinner row for tripId; with duplicates the last match wins, and no match
     * changes nothing.
     */
    private void setTripForId(long tripId) {
        if (mAllTrips != null) {
            for (int i = 0; i < mAllTrips.size(); i++) {
                TripItem item = mAllTrips.get(i);
                if (item.getId() == tripId) {
                    mSelectedTripIndex = i;
                    mListSpinner.setSelection(mSelectedTripIndex);
                }
            }
        }
    }

    // Method for returning the JSONObject holding data for the item
    // with strPlaceId, or NULL in the case that this doesn't exist in
    // mMapData.
    //
    private JSONObject jsonObjectForId(String strPlaceId) {
        // Linear search of mMapData by place id; null when the id is null or absent.
        JSONObject jsonObject;

        // If strPlaceId is null, there is nothing to look up.
        //
        if (strPlaceId == null) {
            jsonObject = null;
        } else {
            // Extract lengths and temporary id
            int length = mMapData.length();
            String strTempId;

            // Define null
            jsonObject = null;

            // Look for the item with the matching id
            //
            for (int i = 0; i < length; i++) {
                try {
                    jsonObject = mMapData.getJSONObject(i);
                    strTempId = GogoUtils.getJSONString(jsonObject, "id");

                    if (strPlaceId.equals(strTempId)) {
                        return jsonObject;
                    }
                } catch (JSONException e) {
                    Log.d(TAG, e.toString());
                }
            }

            jsonObject = null;
        }

        return jsonObject;
    }
}
