/*
 * Shows a list of place search results, fed by an endless adapter built from an
 * ExploreSearchInternalData that is read from the host activity's intent extras or returned by the
 * filter, double-search or map screens. createAdapter is the hub: onCreateView calls it on first
 * display, onActivityResult calls it again with returned search data, and each call rebuilds the
 * adapter, the optional header banner and the filter summary line. Tapping a row goes through
 * processItem, which opens the place page (as a fragment in the second pane on tablets, as an
 * activity otherwise) or, in choose-location mode, hands the place on to the review or customize
 * screen. The fragment is retained across configuration changes, so the adapter and search data
 * survive rotation and onCreateView reattaches the existing adapter instead of starting a new
 * query.
 */
package com.zalreza.gogodroid;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.topic2.Topic2Activity;
import com.zalreza.gogodroid.topic2.Topic2Fragment;
import com.zalreza.gogodroid.tribes.Tribe;
import com.zalreza.utilities.FbUpsellHelper;
import com.zalreza.utilities.GogoAdapterListener;
import com.zalreza.utilities.GogoUIUtils;
import com.zalreza.utilities.MixPanelHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements GogoAdapterListener so the adapter can call onDataReady once results arrive;
 * createAdapter registers this fragment through setListener on every adapter it builds.
 */
public class ExploreSearchFragment extends Fragment implements GogoAdapterListener {
    public static final String      FRAGMENT_TAG = "EXPLORESEARCH";
    private static final String     TAG          = "ExploreSearchFragment";
    /**
     * Sentinel for iCurrentSelectedItem meaning no row is selected; createAdapter resets to it so
     * a new result set starts unselected and onDataReady may auto-select its first row.
     */
    private static final int		INVALID_ITEM = -1;

    private ListView	 			lvSearch 					= null;
    private FrameLayout        		flFilterButton 				= null;
    private FrameLayout        		flSortButton 				= null;
    private FrameLayout        		flMapButton 				= null;
    private View					vFilterWrapper 				= null;
    private View					vNoConnection				= null;
    private View					vEmtpy						= null;
    private TextView				tvFilter					= null;
    private View                    vAddAPlace                  = null;
    private TextView                tvAddAPlace                 = null;
    private View                    vFacebookBanner             = null;

    private Activity				mActivity 					= null;
    private AQuery					mAQ 						= null;

    // Passed in through the intent...
    private String 					strPlaceName 				= "";
    /**
     * Zero doubles as "not supplied": displayMap forwards the place only when its name is
     * non-empty and both coordinates are non-zero, so a place lying exactly on the equator or
     * prime meridian is not forwarded.
     */
    private float  					fPlaceLat 					= 0;
    private float  					fPlaceLng 					= 0;

    /**
     * Set from the intent in onCreate; it changes the title and subtitle, hides the map menu item,
     * stops the tablet auto-selection in onDataReady and is one of the conditions for
     * choose-location mode.
     */
    private boolean					bMomentSearch				= false;
    /**
     * Set only in createAdapter, when a moment search starts with no location id and no location
     * extra; it routes taps to the review or customize flow instead of the place page and hides
     * the sort and filter bar.
     */
    private boolean                 bChooseLoc                  = false;
    /**
     * Location read from the photo's EXIF data or returned by a child screen; when present it is
     * passed to the double-search, add-place and did-you-mean screens.
     */
    private Location                locPhoto                    = null;
    /**
     * Category code from the "type" extra; sendMixpanelScreenView maps 5001, 5002 and 5003 to
     * restaurant, hotel and attraction list names. It is reset to 0 after a double search returns.
     */
    private double 					dSearchType					= 0;
    private boolean					bDualPane					= false;
    /**
     * Last tapped or auto-selected row, used by onResume to scroll back and by onDataReady to
     * decide whether to auto-select. Tap positions come from the ListView and count header rows,
     * while onDataReady stores an adapter index.
     */
    private int						iCurrentSelectedItem		= INVALID_ITEM;
    /**
     * Set in onDestroy so a late onDataReady from the adapter starts no fragment transactions
     * after destruction.
     */
    private boolean					bDestroyed					= false;

    /**
     * Current search criteria, handed to the filter, sort, map and double-search screens; replaced
     * each time createAdapter rebuilds the list.
     */
    private  ExploreSearchInternalData mSearchData				= null;
    /**
     * Title fallback from the "searchName" extra, read only when createAdapter builds fresh search
     * data from the intent.
     */
    private  String					mSearchName					= null;

    private  ExploreSearchEndlessAdapter	esAdapter 				= null;

    /**
     * Tribes chosen in the filter screen, kept between its launches: serialised to a JSON array
     * string for the filter intent and parsed back from its result.
     */
    private List<Tribe> filterTribeList = new ArrayList<Tribe>();
    /**
     * Orientation at the last screen-view report; 0 means nothing reported yet. Lets a resume
     * caused only by rotation go unreported.
     */
    private int mMPOrientation														= 0;
    private String strLocationName = null;
    private String strLocationId = null;

    AdapterView.OnItemClickListener searchItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Connectivity is checked first so no place page or store listing opens while offline.
            if( NetworkConnectivity.sharedNetworkConnectivity().isConnected() == false ) {
                GogoUtils.showNetworkFailureMessage(mActivity,null);
            } else {
                if( esAdapter != null ) {
                    iCurrentSelectedItem = position;
                    // getItemAtPosition is used because the click position counts the header
                    // banner, if one was added, while the adapter's own indexes do not.
                    JSONObject item = (JSONObject) lvSearch.getItemAtPosition(position);
                    // Rows without explore_itemtype count as PLACE. An UPSELL row is removed from
                    // the adapter before the store listing opens, so it is not shown again in this
                    // list.
                    if( GogoUtils.getJSONString(item, "explore_itemtype", "PLACE").equals("UPSELL")) {
                        GogoUtils.sendUpsellMixPanelInfo("list page", "global city guide app", "tapped");
                        esAdapter.removeUpSell();
                        doUpSell();
                    }else {
                        processItem(item);
                    }
                }
            }
        }

    };

    View.OnClickListener filterButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            if( NetworkConnectivity.sharedNetworkConnectivity().isConnected() == false ) {
                GogoUtils.showNetworkFailureMessage(mActivity,null);
            } else {
                Intent filterIntent = new Intent(mActivity, ExploreSearchFilterActivity.class);
                // The filter screen gets the current search data and, if any tribes are selected,
                // the tribe list as a JSON string; its result comes back under request code 4012
                // and rebuilds the list.
                filterIntent.putExtra("searchData", mSearchData);
                filterIntent.putExtra("type", dSearchType);
                if(filterTribeList.size()>0) {
                    String filterTribeListString = obtainTribeList();
                    filterIntent.putExtra("filter_tribe_list", filterTribeListString);
                }
                startActivityForResult(filterIntent, 4012);
            }
        }
    };

    View.OnClickListener sortButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            if( NetworkConnectivity.sharedNetworkConnectivity().isConnected() == false ) {
                GogoUtils.showNetworkFailureMessage(mActivity,null);
            } else {
                ExploreSearchSortDialogFragment newFragment = new ExploreSearchSortDialogFragment();
                // The sort dialog gets a direct reference to this fragment and to the shared
                // search data object rather than returning a result intent.
                newFragment.parent     = ExploreSearchFragment.this;
                newFragment.searchData = mSearchData;
                newFragment.show(getSupportFragmentManager());
            }
        }
    };

    View.OnClickListener mapButtonListener = new View.OnClickListener() {
        public void onClick(View v) {

            if( NetworkConnectivity.sharedNetworkConnectivity().isConnected() == false ) {
                GogoUtils.showNetworkFailureMessage(mActivity,null);
            } else {
                // Nothing happens while the adapter or its items are not ready; a list with no
                // rows shows a toast instead of opening an empty map.
                if( esAdapter != null && esAdapter.getItems() != null ) {

                    if( esAdapter.isEmpty() != true ) {
                        displayMap();
                    } else {
                        Toast toast = Toast.makeText(mActivity, getString(R.string.no_places_to_display), Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = getSupportActivity();

        Intent intent = mActivity.getIntent();

        // Check if this is for a moment search
        if( intent.hasExtra("momentSearch")) {
            // Read once here; because the fragment is retained, onCreate does not run again on
            // rotation and the flag keeps its value.
            bMomentSearch = intent.getBooleanExtra("momentSearch", false);
        }

        // Retain this fragment across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Fetched again on each view creation because a retained fragment outlives the activity it
        // was first attached to.
        mActivity = getSupportActivity();

        mAQ = new AQuery(mActivity);

        Intent intent = mActivity.getIntent();

        Bundle extras = intent.getExtras();

        if( extras != null ) {
            // Intent extras are read on every view creation, before the views exist, so the title
            // and subtitle below can use them.
            dSearchType = extras.getDouble("type", 0);
            strLocationName = extras.getString("locationName");
            strLocationId = extras.getString("locationId");
        }

        strPlaceName = intent.getStringExtra("placeName");
        fPlaceLat    = intent.getFloatExtra("placeLat", 0);
        fPlaceLng    = intent.getFloatExtra("placeLng", 0);

        View rootView = inflater.inflate(R.layout.search, container, false);

        lvSearch 			= (ListView) rootView.findViewById(R.id.explore_search_listview);
        flFilterButton 		= (FrameLayout) rootView.findViewById(R.id.search_filter_button);
        flSortButton 		= (FrameLayout) rootView.findViewById(R.id.search_sort_button);
        flMapButton	 		= (FrameLayout) rootView.findViewById(R.id.search_map_button);
        vFilterWrapper 		= rootView.findViewById(R.id.search_sort_filter_wrapper);
        vNoConnection		= rootView.findViewById(R.id.explore_search_no_connection);
        vEmtpy				= rootView.findViewById(R.id.search_empty);
        tvFilter 			= (TextView) rootView.findViewById(R.id.search_filter_textview);
        vAddAPlace          = rootView.findViewById(R.id.search_add_a_place);
        tvAddAPlace         = (TextView) rootView.findViewById(R.id.add_place_item_text);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lvSearch.setOnItemClickListener(searchItemClickListener);

        // The empty view appears only when the adapter reports no rows.
        lvSearch.setEmptyView(vEmtpy);

        flFilterButton.setOnClickListener(filterButtonListener);
        flSortButton.setOnClickListener(sortButtonListener);
        flMapButton.setOnClickListener(mapButtonListener);

        // Offline on display: the list, empty view and filter bar are hidden and only the
        // no-connection view is shown. No adapter is created here, so the list stays empty until a
        // later createAdapter call.
        if( NetworkConnectivity.sharedNetworkConnectivity().isConnected() == false ) {
            lvSearch.setVisibility(View.GONE);
            vEmtpy.setVisibility(View.GONE);
            vFilterWrapper.setVisibility(View.GONE);
            vNoConnection.setVisibility(View.VISIBLE);
        } else {
            // A null adapter means nothing has been loaded yet; mSearchData is passed and, when
            // still null, createAdapter falls back to the intent extras. Otherwise the retained
            // adapter gets the new activity and is reattached, keeping the rows it already loaded.
            if( esAdapter == null ) {
                vNoConnection.setVisibility(View.GONE);
                createAdapter(mSearchData);
            } else {
                esAdapter.setContext(mActivity);
                lvSearch.setAdapter(esAdapter);
            }
        }

        // Titles are set after createAdapter so they reflect the search data and mode it just set
        // up.
        setActionbarTitle();
        setActionbarSubTitle();

        // Side margins for the list when choosing a location
        if( bChooseLoc ) {
            // bChooseLoc is only set inside createAdapter, so this sees the value from the call
            // above or from an earlier run of the retained fragment.
            FrameLayout flListWrapper = (FrameLayout) rootView.findViewById(R.id.explore_search_wrapper);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.tablet_margin) , 0 , getResources().getDimensionPixelSize(R.dimen.tablet_margin), 0);
            flListWrapper.setLayoutParams(layoutParams);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Is second column there, we assume tablet mode when it's found
        RelativeLayout rlTopicHolder = (RelativeLayout) getActivity().findViewById(R.id.explore_search_topic_frag);

        // The second pane exists only in the tablet layout. Without it the map button is hidden,
        // since the phone menu offers a map item instead, and the list keeps its default choice
        // mode.
        if( rlTopicHolder == null ) {
            bDualPane = false;
            flMapButton.setVisibility(View.GONE);
        } else {
            bDualPane = true;
            lvSearch.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // In choose-location mode the place pane stays hidden even on tablets, because taps go
            // to the review or customize flow.
            if( bChooseLoc ) {
                rlTopicHolder.setVisibility(View.GONE);
            } else {
                rlTopicHolder.setVisibility(View.VISIBLE);
            }
        }

        // onCreateView runs before this and may already have built or reattached the adapter, so
        // the pane mode is passed to it here.
        if( esAdapter != null ) {
            esAdapter.setDualPaneMode(bDualPane);
        }

        setHasOptionsMenu(true);

    }

    @Override
    public void onResume() {
        super.onResume();

        sendMixpanelScreenView();

        // Restore the position of the selected item
        if( iCurrentSelectedItem != INVALID_ITEM ) {
            lvSearch.setSelection(iCurrentSelectedItem);
        }
    }

    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
        mActivity = getSupportActivity();
        // Add search options item, always
        com.actionbarsherlock.view.MenuItem search = menu.add(7000, 7001, 0, null);

        // Item id 7001, added just above in group 7000, opens the double search in
        // onOptionsItemSelected.
        search.setIcon(GogoUIUtils.getAttrId(R.attr.ab_search_ic, mActivity));
        search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        search.setTitle(R.string.title_activity_search_explore);

        // The map item, id 7002, is added only on phones outside moment search; on tablets the map
        // button in the filter bar does the same job.
        if( bMomentSearch != true && bDualPane == false) {
            com.actionbarsherlock.view.MenuItem mapSearch = menu.add(7000, 7002, 0, null);
            mapSearch.setIcon(GogoUIUtils.getAttrId(R.attr.ab_map_ic, mActivity));
            mapSearch.setTitle(R.string.map);
            mapSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean bReturn = true;
        // The up button closes the host activity rather than navigating within it.
        if( item.getItemId() == android.R.id.home) { // Home
            mActivity.finish();
        } else if( item.getItemId() == 7001) {
            if( NetworkConnectivity.sharedNetworkConnectivity().isConnected() == false ) {
                GogoUtils.showNetworkFailureMessage(mActivity,null);
            } else {
                Intent doubleSearch = new Intent(mActivity, ExploreDoubleSearchActivity.class);

                doubleSearch.putExtra("chooseLocation", this.bChooseLoc);
                doubleSearch.putExtra("type", dSearchType);

                // mSearchData.type is set to 0 while the intent is built and sent, then restored,
                // so the double search screen receives the data with type 0 and this list keeps
                // its own type. The restore comes after startActivityForResult because the
                // Serializable extra refers to this same object until the intent is sent.
                double dSaveSearchType = 0;
                if( mSearchData != null ) {
                    dSaveSearchType = mSearchData.type;
                    mSearchData.type = 0;
                }

                doubleSearch.putExtra("searchData", mSearchData);

                Bundle extras = mActivity.getIntent().getExtras();

                // Coordinates are forwarded only when both the lat and lng extras exist.
                if( extras != null && extras.containsKey("lat") && extras.containsKey("lng")) {
                    doubleSearch.putExtra("lat", extras.getDouble("lat"));
                    doubleSearch.putExtra("lng", extras.getDouble("lng"));
                }

                if( locPhoto != null ) {
                    doubleSearch.putExtra("photoLocation", locPhoto);
                }

                startActivityForResult(doubleSearch, 4013);

                if( mSearchData != null ) {
                    mSearchData.type = dSaveSearchType;
                }
            }
        } else {
            // Any other item, including a 7002 tap on an empty or unready list, falls through to
            // the superclass; a non-empty list opens the map and returns true at once.
            if( item.getItemId() == 7002 && esAdapter != null && esAdapter.getItems() != null ) {

                if( esAdapter.isEmpty() != true ) {
                    displayMap();
                    return bReturn;
                }
                Toast toast = Toast.makeText(mActivity, getString(R.string.no_places_to_display), Toast.LENGTH_LONG);
                toast.show();
            }
            bReturn = super.onOptionsItemSelected(item);
        }

        return bReturn;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 4012 is the filter screen and 4013 the double search, both launched above; each returns
        // new search data and rebuilds the list.
        if( requestCode == 4013 || requestCode == 4012 ) {
            if( resultCode == Activity.RESULT_OK && data != null ) {
                ExploreSearchInternalData returnedSearchData = (ExploreSearchInternalData) data.getSerializableExtra("searchData");
                if( data.hasExtra("photoLocation") ) {
                    locPhoto = (Location) data.getParcelableExtra("photoLocation");
                }

                // to handle filter of tribe from ExploreSearchFilterActivity
                if(data.hasExtra("filter_tribe_list")){
                    // The list is cleared before parsing, so malformed JSON leaves only the tribes
                    // parsed before the error, possibly none.
                    filterTribeList.clear();
                    String reviewTribeListString = data.getExtras().getString("filter_tribe_list");
                    try {
                        JSONArray reviewTribeJsonArray = new JSONArray(reviewTribeListString);

                        for(int i = 0 ; i < reviewTribeJsonArray.length(); i++){
                            Tribe tribe = new Tribe(reviewTribeJsonArray.getJSONObject(i));
                            filterTribeList.add(tribe);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG,e.toString());
                    }
                }

                // Only a double search in choose-location mode can pick a place directly; a
                // "place_real" result is wrapped as JSON with id, type and name and goes through
                // processItem, the same path as a tapped row.
                if( requestCode == 4013 && bChooseLoc ) {
                    boolean realPlace = data.getBooleanExtra("place_real", false);

                    if (realPlace) {
                        String strPlaceID = data.getStringExtra("place_id");
                        String strPlaceType = data.getStringExtra("place_type");
                        String strPlaceName = data.getStringExtra("place_name");

                        // Construct JSON and drive to edit moment page!!
                        try {
                            JSONObject jsonPlace = new JSONObject();
                            jsonPlace.put("id", strPlaceID);
                            jsonPlace.put("type", strPlaceType);
                            jsonPlace.put("name", strPlaceName);

                            processItem(jsonPlace);

                        } catch (JSONException jsone) {
                            Log.e(TAG, jsone.toString());
                        }
                    }
                }

                // The list is rebuilt even after processItem; when no search data came back,
                // createAdapter rebuilds it from the intent extras.
                createAdapter(returnedSearchData);

                // After a double search the location id and name used for analytics and the map
                // come from the returned data, and the category type is cleared.
                if( requestCode == 4013 ) {
                    if( returnedSearchData != null ) {
                        strLocationId     = returnedSearchData.placeId;
                        strLocationName   = returnedSearchData.locationName;
                    }

                    dSearchType  			= 0;
                }
            }
        } else if( requestCode == 4007 ) {
            // Back from the customize page, we are done here
            if( resultCode == Activity.RESULT_OK ) {
                // The customize screen was opened by processItem in choose-location mode; an OK
                // result closes this screen too.
                mActivity.finish();
            }

        } else if( requestCode == 4000 || requestCode == 4001 ) {
            // Add-place (4000) and did-you-mean (4001) return the chosen place as a JSON string
            // under "item", which goes through processItem; unparsable JSON is ignored.
            if( resultCode == Activity.RESULT_OK ) {
                try {
                    Bundle extras = data.getExtras();
                    JSONObject item = new JSONObject(extras.getString("item"));
                    processItem(item);

                } catch (JSONException jsone) {
                    // DO NOTHING FOR NOW
                }
            }

        } else if( requestCode == 4002 ) {

            if( resultCode == Activity.RESULT_OK ) {
                Bundle extras = data.getExtras();

                // The map reports whether the user refreshed its area. If so its location is
                // written into the host intent's "location" extra, which createAdapter reads, and
                // the place id is cleared so the new search runs around that point under the map's
                // location name.
                boolean bRefreshed = extras.getBoolean("mapRefreshed", false );

                if( bRefreshed ) {
                    Location mapLocation    = (Location) extras.get("mapLocation");
                    String strMapLocationName = extras.getString("mapLocationName");
                    Intent originalIntent   = mActivity.getIntent();
                    originalIntent.putExtra("location", mapLocation);
                    mSearchData.placeId = null;
                    mSearchData.locationName = strMapLocationName;
                    createAdapter(mSearchData);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDetach() {
        // The adapter's receiver is unregistered when the fragment leaves its activity, before the
        // superclass detaches it.
        if( esAdapter != null )
            esAdapter.unregisterExploreSearchAdapterReceiver();
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        bDestroyed = true;
        super.onDestroy();
    }

    public void displayMap() {
        Intent mapSearch = new Intent(mActivity, ExploreSearchMapActivity.class);
        mapSearch.putExtra("allowRefresh", true);
        mapSearch.putExtra("searchData", mSearchData);
        // The map gets the loaded result rows as well as the search data, so it can show what is
        // listed; its result arrives under request code 4002.
        mapSearch.putExtra("search", esAdapter.getItems());
        mapSearch.putExtra("type", dSearchType);
        mapSearch.putExtra("mixpanel_placeid", strLocationId);
        mapSearch.putExtra("mixpanel_placename", strLocationName);

        if( strPlaceName != null && strPlaceName.length() > 0 && fPlaceLat != 0 && this.fPlaceLng != 0 ) {
            mapSearch.putExtra("placeName", strPlaceName);
            mapSearch.putExtra("placeLat", fPlaceLat);
            mapSearch.putExtra("placeLng", fPlaceLng);
        }

        startActivityForResult(mapSearch, 4002);
    }

    public void sendMixpanelScreenView() {

        boolean bSend = true;
        int iNewOrientation = getResources().getConfiguration().orientation;

        // A resume whose orientation differs from the last recorded one counts as a rotation and
        // is not reported; the first resume, with mMPOrientation still 0, is. Example: report in
        // portrait, rotate to landscape and it is skipped and landscape recorded; the next resume
        // in landscape is reported.
        if( this.mMPOrientation != 0 && iNewOrientation != this.mMPOrientation ) {
            bSend = false;
        }

        mMPOrientation = iNewOrientation;

        String strScreenType = null;

        if( bMomentSearch ) {
            strScreenType = "create choose location";
        } else {
            // Category codes pick the screen name; any other type, including 0, reports the
            // generic search list page.
            if( dSearchType == 5001.0 )  {
                strScreenType = "restaurant list page";
            } else if( dSearchType == 5002.0 ) {
                strScreenType = "hotel list page";
            } else if( dSearchType == 5003.0 ) {
                strScreenType = "attraction list page";
            } else {
                strScreenType = "search list page";
            }
        }

        String strSendLocationId = this.strLocationId;

        // A null location id is reported as "current location", matching the subtitle shown when
        // no location name is known.
        if( strLocationId == null ) {
            strSendLocationId = "current location";
        }

        if( bSend ) {
            MixPanelHelper.sendScreenView(strScreenType, "list page", false, strSendLocationId, strLocationName, null, 0,0);
        }
    }

    private void processItem( JSONObject item ) {

        if( item != null ) {
            // Choose-location mode hands the place on instead of opening its page.
            if( bChooseLoc ) {
                // Intent data holds the photo uri, if any
                Intent intent = mActivity.getIntent();
                Uri photoUri = null;
                if( intent != null ) {
                    photoUri = intent.getData();
                }

                // Without a photo uri the place JSON goes to the review writer and this screen
                // closes; with one it goes to the customize screen with the uri attached, and this
                // screen closes only when that returns OK under 4007.
                if( photoUri == null ) {
                    String strLocationInfo = item.toString();
                    Intent intentReview = new Intent(mActivity, WriteReview2Activity.class);
                    intentReview.putExtra("locationinfo", strLocationInfo);
                    startActivity(intentReview);
                    mActivity.finish();
                } else {

                    Intent customize = new Intent(mActivity, CustomizeActivity.class);

                    customize.putExtra("location", item.toString());
                    customize.setData(photoUri);

                    startActivityForResult(customize, 4007);
                }
            } else {

                String strPlaceId 		= GogoUtils.getJSONString(item, "id");
                String strPlaceType 	= GogoUtils.getJSONString(item, "type");
                String strHotelPrice = GogoUtils.getJSONString(item, "nightly_rate_usd", null);
                String strHotelCheckin = null;
                String strHotelCheckout = null;
                long lTripId 			= 0;
                boolean bTripRemove 	= false;

                // Trip and hotel details come only from the search data; the trip id is parsed as
                // a long, so a non-numeric id throws NumberFormatException.
                if( mSearchData != null ) {
                    bTripRemove = esAdapter.isPartOfTrip(strPlaceId);
                    strHotelCheckin = mSearchData.hotelCheckin;
                    strHotelCheckout = mSearchData.hotelCheckout;
                    if( !StringUtils.isNullOrBlank(mSearchData.tripId) ) {
                        lTripId = Long.parseLong(mSearchData.tripId);
                    }
                }

                // On tablets the place page replaces whatever is in the second pane under the tag
                // TOPIC, which onDataReady uses to remove it; on phones it opens as its own
                // activity with the same values as extras.
                if( bDualPane ) {
                    Topic2Fragment topicFragment = new Topic2Fragment();
                    topicFragment.setPlaceInfo(strPlaceId, strPlaceType);
                    topicFragment.setHotelInfo(strHotelCheckin, strHotelCheckout, strHotelPrice);
                    topicFragment.setTripInfo(lTripId, bTripRemove);

                    FragmentTransaction ft = getFragmentManager().beginTransaction();

                    ft.replace(R.id.explore_search_topic_frag, topicFragment, "TOPIC");
                    ft.commit();

                } else {
                    Intent intent = new Intent(mActivity, Topic2Activity.class);
                    intent.putExtra("placeId", strPlaceId);
                    intent.putExtra("placeType", strPlaceType);
                    intent.putExtra("hotelCheckin", strHotelCheckin);
                    intent.putExtra("hotelCheckout", strHotelCheckout);
                    intent.putExtra("hotelPrice", strHotelPrice);
                    intent.putExtra("tripId", lTripId);
                    intent.putExtra("tripRemove", bTripRemove);

                    startActivity(intent);
                }
            }
        }
    }

    public void createAdapter(ExploreSearchInternalData esSearchData ) {


        // Resetting the selection lets onDataReady select the first row of the new result set.
        iCurrentSelectedItem = INVALID_ITEM;
        Bundle extras = null;
        Location location = null;
        Intent intent = mActivity.getIntent();
        if( intent != null ) {
            extras = intent.getExtras();
            if( extras != null ) {
                // The "location" extra may hold a Location written by the map result; null means
                // the search is not centred on a given point.
                location = (Location) extras.get("location");
            }
        }

        ExploreSearchInternalData esNewSearchData = esSearchData;

        // Only a null argument builds fresh search data from the intent extras; data passed in is
        // used as is.
        if( esNewSearchData == null )     {
            esNewSearchData = new ExploreSearchInternalData();

            if( extras != null ) {
                mSearchName					= extras.getString("searchName");
                esNewSearchData.searchString	= extras.getString("searchTerm");
                esNewSearchData.sortType		= extras.getString("sort");
                esNewSearchData.type			= extras.getDouble("type");
                esNewSearchData.placeId		= extras.getString("locationId");
                esNewSearchData.placeType		= extras.getString("placeType");
                esNewSearchData.findId			= extras.getString("findId");
                esNewSearchData.findType		= extras.getString("findType");
                esNewSearchData.source       	= extras.getString("source");
                esNewSearchData.locationName	= extras.getString("locationName");
                esNewSearchData.tripId			= extras.getString("trip_id");
                esNewSearchData.mTripPlaceIds = extras.getString("trip_place_ids");

                // Create moment choose location add a place search
                if( esNewSearchData.placeId == null && location == null && bMomentSearch ) {
                    bChooseLoc = true;
                    vFilterWrapper.setVisibility(View.GONE);
                    esNewSearchData.source = "create";
                    Uri photoUri = intent.getData();

                    // Any failure reading the image path or its EXIF data is swallowed, leaving
                    // location null so the search runs without a centre point.
                    try {
                        String strPath = GogoUtils.getImagePath(mActivity, photoUri);
                        if( strPath != null ) {
                            ExifInterface exif = new ExifInterface(strPath);

                            float[] latLng = new float[2];
                            if( exif.getLatLong(latLng)) {
                                double exifLatitude   = latLng[0];
                                double exifLongitude  = latLng[1];

                                location = new Location("BOKEH");
                                location.setLatitude(exifLatitude);
                                location.setLongitude(exifLongitude);
                                locPhoto = location;
                            }
                        }
                    } catch (Exception e) {}
                } else {
                    // Outside choose-location mode the add-a-place row is hidden.
                    vAddAPlace.setVisibility(View.GONE);
                }
            }
        }

        mSearchData = esNewSearchData;

        // In choose-location mode a non-blank search term shows an add row; tapping it runs a
        // nearby-places lookup when the app knows a current location, otherwise it goes straight
        // to the add-place screen under 4000.
        if( bChooseLoc && vAddAPlace != null && tvAddAPlace != null ) {
            if( StringUtils.isNullOrBlank(mSearchData.searchString) != true ) {
                tvAddAPlace.setText(getString(R.string.add_to_zalreza, mSearchData.searchString));
                vAddAPlace.setVisibility(View.VISIBLE);
                vAddAPlace.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        GogoDroidApplication app = GogoDroidApplication.getApp();
                        if( app.mCurrentLocation != null ) {
                            GogoUtils.googleNearbyPlacesNew(mAQ, mActivity, mSearchData.searchString, 1.0, nearbyPlacesCallback);
                        } else {
                            Intent addPlaceIntent = new Intent(mActivity, AddPlaceActivity.class);
                            addPlaceIntent.putExtra("searchTerm", mSearchData.searchString);
                            if( locPhoto != null ) {
                                addPlaceIntent.putExtra("photoLocation", locPhoto);
                            }
                            startActivityForResult(addPlaceIntent, 4000);
                        }
                    }
                });

            } else {
                vAddAPlace.setVisibility(View.GONE);
            }
        }

        if( lvSearch != null ) {
            // The old adapter is detached so the list holds no adapter while the header banner is
            // added, then gets the new one.
            if( lvSearch.getAdapter() != null ) {
                lvSearch.setAdapter(null);
            }

            GogoDroidApplication app = GogoDroidApplication.getApp();

            boolean bDismiss = false;

            // The banner is added only when the account is not connected to Facebook, the dismiss
            // preference is not "yes", the user is logged in and the list has no header yet, so
            // repeated rebuilds do not stack banners.
            if( app.getStringPreference("Dismiss fb banner") != null && app.getStringPreference("Dismiss fb banner").equals("yes")) {
                bDismiss = true;
            }

            // Add the banner
            if( GogoUtils.isFacebookConnected(mActivity) == false &&
                    bDismiss == false &&
                    lvSearch.getHeaderViewsCount() == 0 &&
                    GogoUtils.isLoggedIn() ) {

                vFacebookBanner = FbUpsellHelper.createBanner(mActivity, app);

                lvSearch.addHeaderView(vFacebookBanner);
            }

            vNoConnection.setVisibility(View.GONE);
            lvSearch.setVisibility(View.VISIBLE);
            // Each call builds a new adapter, which starts a new query; registering this fragment
            // as listener makes it receive onDataReady.
            esAdapter = new ExploreSearchEndlessAdapter(mActivity, mAQ, location, mSearchData, bChooseLoc);

            esAdapter.setListener(this);
            lvSearch.setAdapter(esAdapter);
        }

        // No filter summary in choose-location mode, where the filter bar is hidden.
        if( !bChooseLoc ) {
            displayFilters();
        }
    }

    // In dual pane mode show the first result, or clear the topic pane when there are no results
    @Override
    public void onDataReady() {

        // Runs only on tablets, outside moment search, and while the fragment is not destroyed.
        if( !bDestroyed && bDualPane && !bMomentSearch ) {


            if( esAdapter.getCount() > 0 ) {

                // Auto-selects only when nothing is selected, so an earlier tap is kept. The
                // checked row is offset by the header count because setItemChecked takes list
                // positions while getItem takes adapter indexes.
                if( iCurrentSelectedItem == INVALID_ITEM ) {
                    // If nothing is selected, select the first item
                    int iNumHeaders = lvSearch.getHeaderViewsCount();
                    iCurrentSelectedItem = 0;
                    lvSearch.setItemChecked(iCurrentSelectedItem + iNumHeaders, true);
                    JSONObject item = (JSONObject) esAdapter.getItem(iCurrentSelectedItem);
                    processItem(item);
                }

            } else {
                // With no results, any place page left in the second pane is found by its TOPIC
                // tag and removed.
                iCurrentSelectedItem = INVALID_ITEM;
                FragmentManager fm = getFragmentManager();

                Topic2Fragment topicFragment = (Topic2Fragment) fm.findFragmentByTag("TOPIC");
                if( topicFragment != null ) {
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.remove(topicFragment);
                    ft.commit();
                }

            }
        }
    }

    /**
     * Title priority: the choose-location label for moment searches, then the search term, then
     * the searchName extra, then a category label for types 5001 to 5004; if none applies the
     * title is set to null.
     */
    private void setActionbarTitle() {

        String typeStr = null;

        if( bMomentSearch ) {
            typeStr = getString(R.string.choose_location);
        } else {
            if( mSearchData != null && mSearchData.searchString != null ) {
                typeStr = mSearchData.searchString;
            } else if( mSearchName != null ) {
                typeStr = mSearchName;
            } else if( mSearchData != null && mSearchData.type == 5001.0 )
                typeStr = getString(R.string.explore_restaurants);
            else if( mSearchData != null && mSearchData.type == 5003.0 ) {
                typeStr = getString(R.string.explore_things);
            } else if( mSearchData != null && mSearchData.type == 5002.0) {
                typeStr = getString(R.string.explore_hotels);
            } else if( mSearchData != null && mSearchData.type == 5004.0) {
                typeStr = getString(R.string.cities);
            }

        }

        getSupportActionBar().setTitle(typeStr);
    }

    private void setActionbarSubTitle() {
        String strSubTitle = null;

        // Subtitle priority: the search data's location name, then the place name from the intent,
        // then none for moment searches, else a "near current location" text.
        if( mSearchData != null && mSearchData.locationName != null ) {
            strSubTitle = getString(R.string.near_place, mSearchData.locationName);
        } else if( strPlaceName != null ) {
            strSubTitle = getString(R.string.near_place, strPlaceName);
        } else if( bMomentSearch ) {
            strSubTitle = null;
        } else {
            strSubTitle = getString(R.string.near_place, getString(R.string.current_location));
        }

        getSupportActionBar().setSubtitle(strSubTitle);
    }

    /**
     * Builds one summary line such as "Sort: Best, Filter: ...". Example: a hotel search sorted by
     * price, averagePrice "1,3", distance "5" and the km preference unset gives "Sort: Price,
     * Filter: Under $100, $150-$250, " followed by the in_mi text for 5.
     */
    private void displayFilters() {
        if( mSearchData != null && tvFilter != null ) {
            List<String> filterArrayList  = new ArrayList<String>();
            StringBuilder displayStringBuilder = new StringBuilder();
            StringBuilder sortString           = new StringBuilder();

            sortString.append("Sort: ");
            // Null or "best_match" shows Best; an unknown sort type leaves just "Sort: ".
            if( mSearchData.sortType != null && !mSearchData.sortType.equals("best_match")) {
                if( mSearchData.sortType.equals("my_network")) {
                    sortString.append("My Network");
                } else if( mSearchData.sortType.equals("ratings")) {
                    sortString.append("Highest Rated");
                } else if( mSearchData.sortType.equals("distance") ) {
                    sortString.append("Distance");
                } else if( mSearchData.sortType.equals("nightly_rate_usd")) {
                    sortString.append("Price");
                }
            } else {
                sortString.append("Best");
            }

            displayStringBuilder.append(sortString);

            if( mSearchData.type == 5002.0 ) {

                if( StringUtils.isNullOrBlank(mSearchData.hotelCheckin) != true &&
                        StringUtils.isNullOrBlank(mSearchData.hotelCheckout) != true ) {
                    // build date, for example, Feb 1 - Feb 3
                    Calendar checkin = GregorianCalendar.getInstance();
                    // Checkin and checkout are seconds since the epoch, scaled to milliseconds and
                    // shown as month and day in the device's default locale and time zone.
                    checkin.setTimeInMillis(Long.parseLong(mSearchData.hotelCheckin)*1000);
                    Calendar checkout = GregorianCalendar.getInstance();
                    checkout.setTimeInMillis(Long.parseLong(mSearchData.hotelCheckout)*1000);

                    SimpleDateFormat sdf = new SimpleDateFormat("MMM d");
                    filterArrayList.add(sdf.format(checkin.getTime()) + " - " + sdf.format(checkout.getTime()));
                }

                if( StringUtils.isNullOrBlank(mSearchData.averagePrice) != true ) {
                    // averagePrice is a comma-separated list of bucket codes 1 to 5; other codes
                    // add nothing and a non-numeric code throws NumberFormatException.
                    String[] averagePrice = mSearchData.averagePrice.split(",");
                    for (int i = 0; i < averagePrice.length; i++) {
                        int priceRange = Integer.parseInt(averagePrice[i]);

                        switch(priceRange) {
                            case 1:
                                filterArrayList.add("Under $100");
                                break;
                            case 2:
                                filterArrayList.add("$100-$150");
                                break;
                            case 3:
                                filterArrayList.add("$150-$250");
                                break;
                            case 4:
                                filterArrayList.add("$250-$400");
                                break;
                            case 5:
                                filterArrayList.add("Above $400");
                                break;
                        }
                    }
                }

                if( mSearchData.hotelClass != null && mSearchData.hotelClass.size() > 0 ) {
                    for( int i = 0; i < mSearchData.hotelClass.size(); i++ ) {
                        // Class "0" is skipped; code 2 stands for 1-2 stars, and codes outside 2
                        // to 5 add nothing.
                        if( !mSearchData.hotelClass.get(i).equals("0") ){
                            int star = Integer.parseInt(mSearchData.hotelClass.get(i));
                            switch(star) {
                                case 2:
                                    filterArrayList.add("1-2 Stars");
                                    break;
                                case 3:
                                    filterArrayList.add("3 Stars");
                                    break;
                                case 4:
                                    filterArrayList.add("4 Stars");
                                    break;
                                case 5:
                                    filterArrayList.add("5 Stars");
                                    break;
                            }
                        }
                    }
                }
            } else if( mSearchData.type == 5001.0) {
                if( mSearchData.cuisineId != null ) {
                    filterArrayList.add(getString(StringUtils.cuisineResource(mSearchData.cuisineId)));
                }
            }

            if( mSearchData.averageRating != null ) {
                // The rating is rounded to the nearest whole number, so "3.5" shows "User Rating
                // 4"; results outside 1 to 5 add nothing.
                int averageRating = Math.round(Float.parseFloat(mSearchData.averageRating));

                switch(averageRating) {
                    case 1:
                        filterArrayList.add("User Rating 1");
                        break;
                    case 2:
                        filterArrayList.add("User Rating 2");
                        break;
                    case 3:
                        filterArrayList.add("User Rating 3");
                        break;
                    case 4:
                        filterArrayList.add("User Rating 4");
                        break;
                    case 5:
                        filterArrayList.add("User Rating 5");
                        break;
                }
            }

            // Distance is held in miles. When the km preference is set and not "false", the four
            // known values map to rounded km labels (0.5 to 1, 1 to 1.5, 5 to 8, 20 to 32) and any
            // other value passes null to the format string.
            if( StringUtils.isNullOrBlank(mSearchData.distance) != true && !mSearchData.distance.equals("auto")) {
                GogoDroidApplication app = GogoDroidApplication.getApp();
                if( app.getStringPreference("distance_in_km") != null && !app.getStringPreference("distance_in_km").equals("false")) {
                    String km = null;

                    if( mSearchData.distance.equals("0.5") ) {
                        km = "1";
                    } else if( mSearchData.distance.equals("1") ) {
                        km = "1.5";
                    } else if( mSearchData.distance.equals("5") ) {
                        km = "8";
                    } else if( mSearchData.distance.equals("20") ) {
                        km = "32";
                    }

                    filterArrayList.add(getString(R.string.in_km, km));
                } else {
                    filterArrayList.add(getString(R.string.in_mi, mSearchData.distance));
                }
            } else {
                // only show auto if the sort type is not distance
                if( mSearchData.sortType == null || !mSearchData.sortType.equals("distance")) {
                    filterArrayList.add("Auto Distance");
                }
            }

            // Tribe names from the search data are appended after every other filter label.
            if( mSearchData.tribeNameList.size() > 0 ) {
                for( String s : mSearchData.tribeNameList ) {
                    filterArrayList.add(s);
                }
            }

            if( filterArrayList.size() > 0 ) {
                displayStringBuilder.append(", Filter: ");

                StringBuilder filterStringBuilder = new StringBuilder();

                // sep starts empty so labels are joined with ", " and no leading separator.
                String sep = "";
                for (String s: filterArrayList) {
                    filterStringBuilder.append(sep).append(s);
                    sep = ", ";
                }

                displayStringBuilder.append(filterStringBuilder);
            }

            tvFilter.setVisibility(View.VISIBLE);
            tvFilter.setText(displayStringBuilder.toString());
        }
    }

    /**
     * Serialises filterTribeList into the JSON array string that onActivityResult parses back into
     * Tribe objects.
     */
    private String obtainTribeList() {
        JSONArray tribeJsonArray = new JSONArray();
        for (Tribe t : filterTribeList) {
            JSONObject tribeJson = t.toJson();
            tribeJsonArray.put(tribeJson);
        }
        return tribeJsonArray.toString();
    }

    // Upsell code

    private void doUpSell() {
        // The skip preference is saved before the store is opened, so it holds even when no store
        // app exists and only the toast is shown.
        GogoDroidApplication.getApp().setBooleanPreference("skip_upsell_screen", true);

        Uri uri = Uri.parse("market://details?id=com.zalreza.gogodroid");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // The store listing opens in its own task, separate from this screen's back stack.
        goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mActivity, getString(R.string.couldnt_find_google_play), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives the nearby-places reply started from the add row. A non-empty "results" array opens
     * did-you-mean under 4001 with the raw reply; no reply, an empty array or a JSON error, such
     * as a missing "results" key, falls through to the add-place screen under 4000.
     */
    private AjaxCallback<JSONObject> nearbyPlacesCallback = new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject object, AjaxStatus status) {
            boolean bGoingToDYM = false;
            if( object != null ) {
                try {
                    JSONArray jsonPlaces = object.getJSONArray("results");

                    if( jsonPlaces.length() != 0 ) {
                        Intent dymIntent = new Intent(mActivity, DidYouMeanActivity.class);
                        dymIntent.putExtra("searchTerm", mSearchData.searchString);
                        if( locPhoto != null ) {
                            dymIntent.putExtra("photoLocation", locPhoto);
                        }
                        dymIntent.putExtra("googleResponse", object.toString());
                        startActivityForResult(dymIntent, 4001);
                        bGoingToDYM = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Reached whenever did-you-mean was not opened, so the user can always go on to add
            // the place by hand.
            if( !bGoingToDYM ) {
                Intent addPlaceIntent = new Intent(mActivity, AddPlaceActivity.class);
                addPlaceIntent.putExtra("searchTerm", mSearchData.searchString);
                if( locPhoto != null ) {
                    addPlaceIntent.putExtra("photoLocation", locPhoto);
                }
                startActivityForResult(addPlaceIntent, 4000);
            }
        }
    };
}
