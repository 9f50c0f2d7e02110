/*
 * Pages place search results in from the search API and shows them as list or grid rows, keeping
 * each row's trip bookmark in step with the rest of the app. load fetches one page into
 * latestJSON, and processLatestJSON appends its places to items and searchResults. Those two lists
 * must stay index-aligned with each other and with mPlaceIdHashMap. Hotel rows that arrive without
 * a rate start an asynchronous price lookup, which later patches those rows by index. Trip
 * membership lives in mTripPlaceIds, which add and remove taps, setTripInfo and the trip-update
 * broadcast receiver all change. That list is kept in ascending order because isPartOfTrip uses a
 * binary search, and the receiver is bound to the current context, so setContext and the
 * unregister method must be used when the host changes or goes away.
 */
package com.zalreza.gogodroid.exploresearch;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.bumptech.glide.Glide;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.domain.Cuisine;
import com.zalreza.gogodroid.domain.ExploreSearchData;
import com.zalreza.gogodroid.tribes.Tribe;
import com.zalreza.gogodroid.trips.MyTripsSelectActivity;
import com.zalreza.gogodroid.trips.TripPropertiesActivity;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.GogoUIUtils;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.NudgeHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.animation.AnimationMonitor;
import com.zalreza.utilities.ui.GogoBaseAdapter;
import com.zalreza.utilities.ui.ScreenSizeHelper;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExploreSearchAdapter extends GogoBaseAdapter {
    private static final String TAG = "ExploreSearchAdapter";

    private Context context = null;
    /**
     * Rows in display order as JSON, upsell placeholder rows included; getCount and getItem read
     * it, and it stays index-aligned with searchResults.
     */
    private JSONArray items = null;
    /**
     * Parsed form of each row in items, at the same index; getView reads rows from here, so both
     * lists must gain and lose entries together.
     */
    private List<ExploreSearchData> searchResults = new ArrayList<ExploreSearchData>();
    protected AQuery aq = null;
    /**
     * Pre-fetched JSON text for the first page; load uses it instead of a request while page is 1.
     */
    protected String searchResult = null;
    protected Location location = null;
    protected LatLngBounds bounds = null;
    /**
     * Response of the most recent load, consumed by processLatestJSON; null means nothing usable
     * came back or refresh cleared it.
     */
    protected JSONObject latestJSON = null;
    protected boolean mDualPane = false;
    protected boolean mIsCurrentLocation = false;
    protected ExploreSearchInternalData data = null;
    /**
     * Ids of places already in the current trip, kept in ascending order for the binary search in
     * isPartOfTrip; stays null until trip ids are parsed or a trip update arrives.
     */
    protected List<Long> mTripPlaceIds = null;
    public int page = 1;    // pages start at 1
    Resources res = null;
    private List<String> userTribeList = new ArrayList<String>();
    /**
     * Bitmaps handed in through setTempPhotoInfo, keyed by place id, shown in place of a network
     * image load for that place.
     */
    private HashMap<String, Bitmap> mTempPhotos = new HashMap<String, Bitmap>();
    /**
     * Maps hotel place ids to their row index in items and searchResults so late-arriving prices
     * can find their row; it must be rebuilt whenever rows shift.
     */
    private HashMap<String, Integer> mPlaceIdHashMap = new HashMap<String, Integer>();
    /**
     * Place id of an add that went through a trip chooser screen; the next time that row is drawn
     * as part of a trip the bookmark animation plays once and this is cleared.
     */
    String mLastTripPlaceAdded = null;

    /**
     * When true, processLatestJSON inserts an upsell row; removeUpSell turns it off.
     */
    private boolean mAttemptUpSell = true;

    ExploreSearchFragment mFragment;

    /**
     * One-based position of the upsell row: it is inserted once two rows exist, so it lands at
     * index 2.
     */
    private static final int UPSELL_POSITION = 3;

    /**
     * Item type strings, also stored as each row view's tag so getView only recycles a view that
     * was built for the same type.
     */
    public static final String ITEMTYPE_UNKOWN = "UNKNOWN";
    public static final String ITEMTYPE_UPSELL = "UPSELL";
    public static final String ITEMTYPE_PLACE  = "PLACE";


    /**
     * Receiver registered on the current context for trip updates; null while unregistered.
     */
    ExploreSearchAdapterBroadcastReceiver broadcastReceiver = null;
    /**
     * Created on the constructing thread and given to each AnimationMonitor, which is run on a
     * separate thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Applies trip changes sent by other screens to mTripPlaceIds and then redraws the rows.
     */
    private class ExploreSearchAdapterBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Action 1 adds a place and 2 removes one; an intent without an action counts as an
            // add.
            int iAction = intent.getIntExtra("action", 1);
            long l;
            String strPlaceId = intent.getStringExtra("placeid");
            // A missing place id becomes 0, which skips the list change but still redraws.
            if (strPlaceId == null) {
                l = 0;
            } else {
                l = Long.parseLong(strPlaceId);
            }

            if (l != 0) {
                // Creates the list on first use so updates that arrive before any trip ids were
                // parsed are still kept.
                if (mTripPlaceIds == null) {
                    mTripPlaceIds = new ArrayList<Long>();
                }
                // Adds only if the id is absent, then re-sorts for isPartOfTrip and rebroadcasts
                // the whole list.
                if (iAction == 1) {
                    int index = mTripPlaceIds.indexOf(l);
                    if (index < 0) {
                        mTripPlaceIds.add(l);
                        sortBroadcast();
                    }
                }

                // Removing one entry keeps the rest in ascending order, so no re-sort is needed
                // here.
                if (iAction == 2) {
                    int index = mTripPlaceIds.indexOf(l);
                    if (index >= 0) {
                        mTripPlaceIds.remove(index);
                    }
                }
            }

            // Runs for every received intent, even when nothing changed.
            notifyDataSetChanged();
        }
    }

    /**
     * Close button on the upsell row: reports the dismissal to analytics and drops the row for
     * good.
     */
    private View.OnClickListener upsellCloseListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View view) {
            GogoUtils.sendUpsellMixPanelInfo("list page", "global city guide app", "dismissed");
            removeUpSell();
        }

    };


    /**
     * Stores the search inputs, parses the trip place ids, sends one search analytics event unless
     * the search comes from trip creation, picks a fallback location and registers the receiver.
     * context must be an Activity, since the screen-size lookup at the end casts it.
     */
    public ExploreSearchAdapter(Context context, 
                                AQuery aq,
                                Location location,
                                LatLngBounds bounds,
                                ExploreSearchInternalData data,
                                String strSearchResult,
                                boolean bIsCurrentLocation,
                                ExploreSearchFragment exploreSearchFragment)
    {
        this.context = context;
        this.aq = aq;
        this.data = data;
        this.location = location;
        this.bounds = bounds;
        this.searchResult = strSearchResult;
        this.mIsCurrentLocation = bIsCurrentLocation;
        this.res = context.getResources();
        this.mFragment = exploreSearchFragment;

        // Defaults the source so the later equals checks on it never meet null.
        if (this.data.source == null) {
            this.data.source = "explore";
        }

        // Must run before any row is drawn so isPartOfTrip already sees the trip's places.
        prepareTripPlaceIds(data);

        GogoDroidApplication app = GogoDroidApplication.getApp();

        // Analytics
        JSONObject object = new JSONObject();
        // Cached for getPlaceView, which highlights these tribes when the search itself has no
        // tribe filter.
        userTribeList = app.getUserTribes();

        // Searches opened while creating a trip send no search event.
        if (!this.data.source.equals("create")) {
            try {

                object.put("Region ID", this.data.placeId);
                if (data.locationName != null) {
                    object.put("Region name", data.locationName);
                } else {
                    object.put("Region name", "Current Location");
                }
                // A type with no category name is reported as an attraction search.
                String searchType = GogoUtils.GetCategoryStringForId(data.type);

                if (searchType == null) {
                    object.put("Mobile search category", "Attraction");
                } else {
                    object.put("Mobile search category", searchType);
                }

                object.put("Filter by distance", this.data.distance);
                object.put("Filter by price", this.data.averagePrice);

                // Joins the selected hotel classes with commas, skipping "0"; for example
                // ["0","3","4"] gives "3,4", and a list holding only "0" adds no property at all.
                if (data.hotelClass != null && data.hotelClass.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (String item : data.hotelClass) {
                        if (item.equals("0")) {
                            continue;
                        }
                        if (sb.length() > 0) {
                            sb.append(',');
                        }
                        sb.append(item);
                    }
                    if (sb.toString().length() > 0) {
                        object.put("Filter by hotel class", sb.toString());
                    }
                }

                object.put("Filter by user rating min", this.data.averageRating);
                object.put("Filter by cuisine", this.data.cuisineId);

                // Same joining rule as the hotel classes, applied to the tribe ids.
                List<String> tribeList = data.getTribeIdList();
                if (tribeList != null && tribeList.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (String item : tribeList) {
                        if (item.equals("0")) {
                            continue;
                        }
                        if (sb.length() > 0) {
                            sb.append(',');
                        }
                        sb.append(item);
                    }
                    if (sb.toString().length() > 0) {
                        object.put("Filter by tribe", sb.toString());
                    }
                }

                object.put("Sort by", this.data.sortType);
            } catch (JSONException e) {
            }
            // A JSON error keeps whatever properties were put before it, and the event is still
            // sent with them.
            app.mMixpanel.track("Mobile search", object);
        }

        if (app.getBooleanPreference("skip_upsell_screen")) {
            mAttemptUpSell = false;
        } else {
            mAttemptUpSell = false;
        }

        // Without a given location, trip-creation searches and searches with no region id fall
        // back to the app's current location; other searches keep null and rely on bounds or the
        // search data.
        if (this.location == null) {
            if (this.data.source.equals("create") || this.data.placeId == null) {
                this.location = app.mCurrentLocation;
            }
        }

        // Registered on the constructing context; unregisterExploreSearchAdapterReceiver has to be
        // called on that same context before the adapter is dropped.
        registerExploreSearchAdapterReceiver();

        // Square target size for image loads, taken as the larger screen side, so a 1080 by 1920
        // screen gives 1920.
        mDownloadSize = Math.max(ScreenSizeHelper.getScreenHeight((Activity) context), ScreenSizeHelper.getScreenWidth((Activity) context));
    }

    /*
     * Set a new context and re-register the broadcast receiver on it
     */
    public void setContext(Context newContext) {
        // Unregisters from the old context first; registering on the new one alone would leave the
        // old registration in place.
        unregisterExploreSearchAdapterReceiver();
        this.context = newContext;
        // Rebuilt so later requests run against the new context.
        this.aq = new AQuery(this.context);
        registerExploreSearchAdapterReceiver();
    }

    public void setDualPaneMode(boolean dualPane) {
        mDualPane = dualPane;
    }

    /**
     * Fetches one page of results into latestJSON and reports whether another page may follow. It
     * only requests when there is a location, bounds, a search string or a source other than
     * "create"; otherwise latestJSON keeps its previous value.
     */
    @Override
    protected boolean load() {
        if (location != null || bounds != null || !StringUtils.isNullOrBlank(data.searchString) || !data.getSource().equals("create")) {
            // The first page comes from the search text handed to the constructor, with no network
            // call.
            if (searchResult != null && page == 1) {
                latestJSON = GogoUtils.createJSONObject(searchResult);
            } else {
                int i = 0;
                int iStatus = 202;

                // retry while the server answers 202 (accepted, results not ready yet)
                for (i = 0; (i < 10) && (iStatus == 202) ; i++) {
                    // Each attempt builds a fresh callback and reads its result right after the
                    // request call; at most 10 attempts are made, stopping at the first status
                    // other than 202.
                    AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
                    cb.type(JSONObject.class);

                    // Map bounds take priority over a location when both are set.
                    if (bounds != null) {
                        ZalrezaAPI.getInstance().metaSearchList(aq, null, bounds, data, page, cb, false);
                    } else {
                        ZalrezaAPI.getInstance().metaSearchList(aq, location, null, data, page, cb, false);
                    }
                    latestJSON = cb.getResult();
                    iStatus = ZalrezaAPI.getStatus(latestJSON);
                }
            }
        }

        // More pages are assumed only when this page held more than 10 places: 11 gives true,
        // exactly 10 gives false, and a missing response gives false.
        boolean canLoadMore = true;

        if (latestJSON == null) {
            canLoadMore = false;
        } else {
            JSONArray places = ZalrezaAPI.getResults(latestJSON);
            canLoadMore = places != null && places.length() > 10;
        }

        return canLoadMore;
    }

    /**
     * Appends the places in latestJSON as rows, inserts the upsell row when due, starts a price
     * lookup for hotels without a rate, and advances page. With latestJSON null nothing happens,
     * so page only moves after a response.
     */
    @Override
    public void processLatestJSON() {
        if (latestJSON != null) {
            System.gc();
            Runtime.getRuntime().gc();

            //create JSON objects to add to the adapter
            JSONArray places = ZalrezaAPI.getResults(latestJSON);

            // First page after construction or refresh: starts a new row list and forgets old
            // hotel positions.
            if (items == null) {
                items = new JSONArray();
                mPlaceIdHashMap.clear();
            }

            ArrayList<String> hotelIds = new ArrayList<String>();

            // process the places and then add it to items
            for (int i = 0; places != null && i < places.length(); i++) {
                // An entry that is not an object stays null and adds no place row.
                JSONObject jsonPlace = null;
                try {
                    jsonPlace = places.getJSONObject(i);
                } catch (JSONException e) {
                }

                // Placed in both lists just before the place that would become the third row, so
                // indexes stay aligned; once three rows exist this check can't match again.
                if (mAttemptUpSell && items.length() == ExploreSearchAdapter.UPSELL_POSITION-1) {
                    ExploreSearchData exploreSearchData = new ExploreSearchData();
                    searchResults.add(exploreSearchData);
                    JSONObject object = new JSONObject();
                    GogoUtils.putJSONString(object, "explore_itemtype", ExploreSearchAdapter.ITEMTYPE_UPSELL);
                    items.put(object);
                }

                if (jsonPlace != null) {
                    ExploreSearchData exploreSearchData = new ExploreSearchData(jsonPlace);
                    searchResults.add(exploreSearchData);
                    // Marks the row JSON with its type.
                    GogoUtils.putJSONString(jsonPlace, "explore_itemtype", ExploreSearchAdapter.ITEMTYPE_PLACE);
                    items.put(jsonPlace);

                    // See if it's a hotel
                    if (exploreSearchData.getPlaceType().equals("Hotel")) {
                        int iIndex = items.length()-1;
                        mPlaceIdHashMap.put(exploreSearchData.getPlaceId(), iIndex);

                        // A rate already present in the search result is used directly; 0 or a
                        // missing rate queues the hotel for the price request.
                        int iLowestPrice = GogoUtils.getJSONInt(jsonPlace, "lowest_rate", 0);
                        if (iLowestPrice == 0) {
                            hotelIds.add(exploreSearchData.getPlaceId());
                        } else {
                            exploreSearchData.setLowestPrice(iLowestPrice);
                        }
                    }
                }
            }

            // Prices are requested only when both check-in and check-out dates are set; the
            // fragment shows a loading state until HotelPricesAjaxCallback stops it.
            if (hotelIds.size() > 0 && this.data != null
                    && !StringUtils.isNullOrBlank(this.data.hotelCheckin) && !StringUtils.isNullOrBlank(this.data.hotelCheckout)) {
                ZalrezaAPI.getInstance().metaSearchHotelPrices(this.aq,
                        this.data.hotelCheckin,
                        this.data.hotelCheckout,
                        hotelIds,
                        1, true,
                        new HotelPricesAjaxCallback(hotelIds));

                mFragment.startHotelPriceLoader();
            }
            // Advances even when the response held no places.
            page++;
        }
    }

    /**
     * Receives hotel prices for a batch of ids and writes the first top rate of each back into its
     * row, asking again while the server reports the prices as not ready.
     */
    private class HotelPricesAjaxCallback extends AjaxCallback<JSONObject> {
        List<String> mHotelIds = null;
        /**
         * Counts retries across calls, since this same callback instance is passed to every retry.
         */
        int iNumRetries = 0;

        public HotelPricesAjaxCallback(List<String> hotelIds) {
            this.mHotelIds = hotelIds;
        }

        @Override
        public void callback(String url, JSONObject object, AjaxStatus status) {
            // Any non-200 HTTP result stops the loader and leaves the rows as they were.
            if (status.getCode() == 200) {
                int iStatus = ZalrezaAPI.getStatus(object);
                if (iStatus == 202) {
                    // Status 202 repeats the request with the same ids, up to 10 more times; after
                    // that the loader stops and the rows keep no price.
                    if (iNumRetries < 10) {
                        ZalrezaAPI.getInstance().metaSearchHotelPrices(aq,
                                data.hotelCheckin,
                                data.hotelCheckout,
                                mHotelIds,
                                1, false,
                                this);
                        iNumRetries++;
                    } else {
                        mFragment.stopHotelPriceLoader();
                    }
                } else {
                    mFragment.stopHotelPriceLoader();
                    // Any other status is treated as final: the loader stops before the results
                    // are applied.
                    JSONArray hotelPrices = ZalrezaAPI.getResults(object);
                    if (hotelPrices != null) {
                        int iNumHotelPrices = hotelPrices.length();
                        for (int i = 0; i < iNumHotelPrices; i++) {
                            JSONObject jsonHotelPrice = GogoUtils.getJSONObject(hotelPrices, i);
                            if (jsonHotelPrice != null) {
                                String strHotelId = GogoUtils.getJSONString(jsonHotelPrice, "hotel_id");
                                JSONArray jsonTopRates = GogoUtils.getJSONArray(jsonHotelPrice, "top_rates");
                                // Only the first entry of top_rates is read; the 0 passed as
                                // default becomes the price when the rate is absent.
                                JSONObject jsonFirstTopRate = GogoUtils.getJSONObject(jsonTopRates, 0);
                                int iLowestPrice = GogoUtils.getJSONInt(jsonFirstTopRate, "nightly_rate", 0);
                                String strProxyBookingUrlPartial = GogoUtils.getJSONString(jsonFirstTopRate, "proxy_booking_url");

                                // A blank partial URL stores null; otherwise the partial's first
                                // character is dropped before it is appended to the web path, so
                                // "/b" becomes the web path followed by "b".
                                String strProxyBookingUrl = StringUtils.isNullOrBlank(strProxyBookingUrlPartial) ? null
                                        : ZalrezaAPI.getWebPath() + strProxyBookingUrlPartial.substring(1);

                                // Hotels missing from mPlaceIdHashMap, for example after refresh
                                // cleared it, are skipped.
                                Integer iPosition = mPlaceIdHashMap.get(strHotelId);
                                if (iPosition != null) {
                                    // Updates both the parsed row and the row JSON at the same
                                    // index, keeping the two lists in step.
                                    ExploreSearchData exploreSearchData = searchResults.get(iPosition);
                                    exploreSearchData.setLowestPrice(iLowestPrice);

                                    JSONObject jsonItem = ExploreSearchAdapter.this.getItem(iPosition);
                                    if (jsonItem != null) {
                                        GogoUtils.putJSONInt(jsonItem, "lowest_rate", iLowestPrice);
                                        GogoUtils.putJSONString(jsonItem, "proxy_booking_url", strProxyBookingUrl);
                                    }
                                }
                            }
                        }
                        // Redraws only when the response carried a results array.
                        ExploreSearchAdapter.this.notifyDataSetChanged();
                    }
                }
            } else {
                mFragment.stopHotelPriceLoader();
            }
        }
    }

    /**
     * Resets paging and empties every row structure so the next load starts again at page 1; trip
     * ids and temp photos are kept.
     */
    @Override
    public void refresh() {
        page = 1;
        latestJSON = null;
        items = null;
        mPlaceIdHashMap.clear();
        searchResults.clear();

        notifyDataSetInvalidated();
    }

    /**
     * Builds the row for a position, reusing convertView only when its tag names the same item
     * type. Otherwise it inflates the place layout for place rows and the upsell layout for every
     * other type, then fills the row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = null;
        ExploreSearchData exploreSearchData = searchResults.get(position);
        String strItemType = exploreSearchData.getItemType();

        String strViewType = ExploreSearchAdapter.ITEMTYPE_UNKOWN;

        if (convertView != null) {
            try {
                // A tag that is not a String leaves the type unknown, which prevents reuse.
                strViewType = (String) convertView.getTag();
            } catch (Exception e) {}
        }

        boolean bCanRecycle = false;
        if (strItemType.equals(strViewType)) {
            bCanRecycle = true;
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView != null && bCanRecycle) {
            rowView = convertView;
        } else {
            if (strItemType.equals(ExploreSearchAdapter.ITEMTYPE_PLACE)) {
                rowView = inflater.inflate(R.layout.search_rowlayout, parent, false);
            } else {
                rowView = inflater.inflate(R.layout.universal_app_upsell, parent, false);
            }
        }

        // The tag must always be set so the next reuse check can compare types.
        rowView.setTag(strItemType);

        if (strItemType.equals(ExploreSearchAdapter.ITEMTYPE_UPSELL)) {
            rowView = getUpSellView(rowView);
        } else {
            rowView = getPlaceView(rowView, exploreSearchData);
        }

        return rowView;
    }

    /**
     * Only the close button is wired; the upsell layout needs no other data.
     */
    public View getUpSellView(View rowView) {
        ImageButton btnClose = (ImageButton) rowView.findViewById(R.id.universal_app_upsell_close_btn);
        btnClose.setOnClickListener(upsellCloseListener);
        return rowView;
    }

    /**
     * Side length in pixels for image loads, set once in the constructor.
     */
    private final int mDownloadSize;

    /**
     * Fills a place row from its parsed data and hides each section that has nothing to show. Most
     * sections set visibility in both directions because a recycled row may still carry the
     * previous place's state.
     */
    public View getPlaceView(View rowView, ExploreSearchData exploreSearchData) {

        String placeName = exploreSearchData.getPlaceName();
        final String placeId = exploreSearchData.getPlaceId();
        final String placeType = exploreSearchData.getPlaceType();
        final String travelUnit = exploreSearchData.getTravelUnit();
        double avgUserRatings = exploreSearchData.getAvgUserRating();

        double lat = exploreSearchData.getAddress().getLatitude();
        double lng = exploreSearchData.getAddress().getLongitude();

        final int reviewCount = exploreSearchData.getReviewCount();

        final int iUserPriceRange = exploreSearchData.getUserPriceRange();
        Boolean bOpenNow = exploreSearchData.isOpenNow();
        String strOpenNowStatus = exploreSearchData.getOpenStatusString(context);

        final GogoUIUtils.ThemeColors.ThemeColor theme = GogoUIUtils.ThemeColors.get(placeType);

        // Get other information for the search item
        String hotelPrice = null;
        String hotelClass = null;
        String cuisine = null;
        String category = null;

        // At most one of these four becomes non-null, chosen by place type; they later drive the
        // price section and the type label.
        switch (exploreSearchData.getPlaceType()) {
            case "Hotel":
                // Becomes "0" when no rate is known yet, which the price section treats as hidden.
                hotelPrice = String.valueOf(exploreSearchData.getLowestPrice());
                hotelClass = String.valueOf(exploreSearchData.getHotelClass());
                break;
            case "Restaurant":
                List<Cuisine> cuisineList = exploreSearchData.getCuisineList();
                if (cuisineList != null && cuisineList.size() > 0) {
                    cuisine = cuisineList.get(0).toString();
                }
                break;
            case "Attraction":
                List<CategoryItem> categoryList = exploreSearchData.getCategoryList();
                if (categoryList != null && categoryList.size() > 0) {
                    category = categoryList.get(0).toString();
                }
                break;
            default:
                break;
        }

        ImageView imgView = (ImageView) rowView.findViewById(R.id.search_rowlayout_place_image);

        // A bitmap from setTempPhotoInfo is shown directly; otherwise Glide loads the place image
        // at a square size of mDownloadSize and shows the theme placeholder on error.
        Bitmap bmTempPhoto = mTempPhotos.get(placeId);
        if (bmTempPhoto != null) {
            imgView.setImageBitmap(bmTempPhoto);
        } else {
            String imgUrl = exploreSearchData.getPlaceMedia().getTopicUrl();
            Glide.with(context)
                    .load(imgUrl)
                    .crossFade()
                    .override(mDownloadSize, mDownloadSize)
                    .fitCenter()
                    .error(GogoUIUtils.getAttrId(R.attr.placeholder, context))
                    .into(imgView);
        }

        TextView placeNameView = (TextView) rowView.findViewById(R.id.search_rowlayout_place_name);
        placeNameView.setText(placeName);

        TextView placeTypeView = (TextView) rowView.findViewById(R.id.search_rowlayout_place_type);
        if (placeType != null) {
            String strPlaceTypeText = getPlaceTypeText(exploreSearchData);
            placeTypeView.setText(strPlaceTypeText);
        }

        RelativeLayout ratingsWrapper = (RelativeLayout) rowView.findViewById(R.id.search_rowlayout_place_ratings_wrapper);
        RatingBar ratingsView = (RatingBar) rowView.findViewById(R.id.search_rowlayout_place_ratings);

        ratingsView.setProgressDrawable(theme.getRatingBar());
        ratingsView.setRating((float)avgUserRatings);
        ratingsView.setIsIndicator(true);

        // Ratings
        if (avgUserRatings == 0.00) {
            // A rating of exactly 0 is treated as unrated and hides the stars together with their
            // wrapper.
            ratingsWrapper.setVisibility(View.GONE);
            ratingsView.setVisibility(View.GONE);
        } else {
            ratingsWrapper.setVisibility(View.VISIBLE);
            ratingsView.setVisibility(View.VISIBLE);
        }

        // Price Range
        TextView tvPriceRange = (TextView) rowView.findViewById(R.id.search_rowlayout_price_range);
        // The price indicator is dimmed from index iUserPriceRange to its end, so the first
        // iUserPriceRange characters stay full color; with a four-character indicator and a range
        // of 2, the last two are dimmed. A range of 0 or less hides the view.
        if (iUserPriceRange > 0) {
            String strPriceRange = context.getString(R.string.price_indicator);

            Resources resources = context.getResources();
            int iWhite50 = resources.getColor(R.color.white_50);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(iWhite50);

            SpannableString spannablePriceRange = new SpannableString(strPriceRange);
            spannablePriceRange.setSpan(colorSpan, iUserPriceRange, strPriceRange.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvPriceRange.setText(spannablePriceRange);
            tvPriceRange.setVisibility(View.VISIBLE);
        } else {
            tvPriceRange.setVisibility(View.GONE);
        }

        // The bullet between distance and open status is shown here and hidden below when either
        // side is missing.
        TextView tvDistanceOpenBullet = (TextView) rowView.findViewById(R.id.search_rowlayout_distance_open_bullet);
        tvDistanceOpenBullet.setVisibility(View.VISIBLE);

        // Distance
        TextView distanceView = (TextView) rowView.findViewById(R.id.search_rowlayout_distance);

        // Distance appears only for searches around the current location, measured from the
        // adapter's location or, failing that, the app's current one.
        if (!mIsCurrentLocation) {
            distanceView.setVisibility(View.GONE);
            tvDistanceOpenBullet.setVisibility(View.GONE);

        } else {
            Location itemLocation = new Location("zalreza");
            itemLocation.setLatitude(lat);
            itemLocation.setLongitude(lng);

            Location distanceLocation = this.location;
            if (distanceLocation == null) {
                GogoDroidApplication app = GogoDroidApplication.getApp();
                distanceLocation = app.mCurrentLocation;
            }
            // With no location at all, the distance view keeps whatever visibility it already had.
            if (distanceLocation != null) {
                String strDistance = StringUtils.getDistanceString(distanceLocation, itemLocation);
                distanceView.setVisibility(View.VISIBLE);
                distanceView.setText(strDistance);
            }
        }

        TextView tvOpenNow = (TextView) rowView.findViewById(R.id.search_rowlayout_open);

        // A blank status hides the text and the bullet; a place known to be closed gets dimmed
        // white, while open or unknown stays full white.
        if (!StringUtils.isNullOrBlank(strOpenNowStatus)) {
            tvOpenNow.setVisibility(View.VISIBLE);
            tvOpenNow.setText(strOpenNowStatus);

            int iTextColor = this.context.getResources().getColor(R.color.default_white);
            if (bOpenNow != null && !bOpenNow) {
                iTextColor = this.context.getResources().getColor(R.color.white_50);
            }
            tvOpenNow.setTextColor(iTextColor);
        } else {
            tvOpenNow.setVisibility(View.GONE);
            tvDistanceOpenBullet.setVisibility(View.GONE);
        }

        TextView reviewsView = (TextView) rowView.findViewById(R.id.search_rowlayout_place_total_reviews);
        // The plural resource picks the wording for the count, so 1 and 12 reviews can read
        // differently.
        if (reviewCount > 0) {
            reviewsView.setVisibility(View.VISIBLE);
            reviewsView.setText(String.format(res.getQuantityString(R.plurals.reviews_search, reviewCount), reviewCount));
        } else {
            reviewsView.setVisibility(View.GONE);
        }

        int placeColorResId;
        placeColorResId = theme.placeColor;

        // The row's theme color and bordered button style are applied first; matching tribes are
        // switched to the solid style below.
        if (exploreSearchData.getTribeList().size() > 0) {
            int placeColor = context.getResources().getColor(placeColorResId);

            LinearLayout tribeLinearLayout = (LinearLayout) rowView.findViewById(R.id.search_rowlayout_tribe_wrapper);				// outer layout that wraps both the friends indicator as well as the tribe bubbles
            tribeLinearLayout.setVisibility(View.VISIBLE);
            TextView tribe1 = (TextView) rowView.findViewById(R.id.search_rowlayout_tribe1);
            tribe1.setTextColor(placeColor);
            tribe1.setBackgroundResource(theme.borderedButton);
            // All three chips start hidden, and only the first two are ever filled below.
            tribe1.setVisibility(View.GONE);

            TextView tribe2 = (TextView) rowView.findViewById(R.id.search_rowlayout_tribe2);
            tribe2.setTextColor(placeColor);
            tribe2.setBackgroundResource(theme.borderedButton);
            tribe2.setVisibility(View.GONE);

            TextView tribe3 = (TextView) rowView.findViewById(R.id.search_rowlayout_tribe3);
            tribe3.setTextColor(placeColor);
            tribe3.setBackgroundResource(theme.borderedButton);
            tribe3.setVisibility(View.GONE);

            List<String> tribeListToCheck = null;
            int iNumPlaceTribes = 0;
            ArrayList<String> arrayListToDisplay = null;

            List<Tribe> placeTribeList = exploreSearchData.getTribeList();
            if (placeTribeList != null) {
                iNumPlaceTribes = placeTribeList.size();
            }

            // Tribes to highlight come from the search's tribe filter names, or from the user's
            // own tribes when no filter is set.
            if (iNumPlaceTribes > 0) {
                if (data.tribeNameList != null && data.tribeNameList.size() > 0) {
                    tribeListToCheck = data.tribeNameList;
                } else {
                    if (userTribeList != null && userTribeList.size() > 0) {
                        tribeListToCheck = userTribeList;
                    }
                }

                arrayListToDisplay = new ArrayList<String>();
                for (Tribe tribe : placeTribeList) {
                    arrayListToDisplay.add(tribe.getShortName());
                }

                int foundTribes = 0;

                // Moves up to two matching tribes to the front, in the order of the check list.
                // For place tribes [A, B, C] and check list [C, A], C goes to index 0 giving [C,
                // A, B], then A is removed and reinserted at index 1, leaving [C, A, B].
                if (tribeListToCheck != null) {
                    for (String tribeName : tribeListToCheck) {
                        if (arrayListToDisplay.contains(tribeName)) {
                            arrayListToDisplay.remove(tribeName);
                            arrayListToDisplay.add(foundTribes, tribeName);
                            foundTribes++;
                            if (foundTribes == 2) { // Only handle up to two tribes
                                break;
                            }
                        }
                    }
                }

                // A displayed tribe that is in the check list gets the solid button and white
                // text; the others keep the bordered style.
                String strTribeName = arrayListToDisplay.get(0); // first tribe
                tribe1.setVisibility(View.VISIBLE);
                tribe1.setText(strTribeName);
                if (tribeListToCheck != null && tribeListToCheck.contains(strTribeName)) {
                    tribe1.setTextColor(Color.WHITE);
                    tribe1.setBackgroundResource(theme.solidButton);
                }

                // The second chip is filled only when the place has more than one tribe.
                if (iNumPlaceTribes > 1) {
                    strTribeName = arrayListToDisplay.get(1); // second tribe
                    tribe2.setVisibility(View.VISIBLE);
                    tribe2.setText(strTribeName);
                    if (tribeListToCheck != null && tribeListToCheck.contains(strTribeName)) {
                        tribe2.setTextColor(Color.WHITE);
                        tribe2.setBackgroundResource(theme.solidButton);
                    }
                }
            }
        } else {
            // A recycled row may still show the previous place's tribes.
            rowView.findViewById(R.id.search_rowlayout_tribe1).setVisibility(View.GONE);
            rowView.findViewById(R.id.search_rowlayout_tribe2).setVisibility(View.GONE);
            rowView.findViewById(R.id.search_rowlayout_tribe3).setVisibility(View.GONE);
        }

        TextView tvUserCount = (TextView) rowView.findViewById(R.id.search_rowlayout_user_thumb_count);
        ImageView ivFriendsIndicator = (ImageView) rowView.findViewById(R.id.search_rowlayout_friends_indicator);
        int visitedUsersCount = exploreSearchData.getNumberOfVisitedUsers();
        // A layout with a friends indicator icon shows it instead of the count text; a layout
        // without one shows the count, such as "3 x".
        if (visitedUsersCount > 0) {
            if (ivFriendsIndicator != null) {
                ivFriendsIndicator.setVisibility(View.VISIBLE);
                tvUserCount.setVisibility(View.GONE);
            } else {
                tvUserCount.setVisibility(View.VISIBLE);
                tvUserCount.setText(String.format("%d x", visitedUsersCount));
            }
        } else {
            tvUserCount.setVisibility(View.GONE);
            if (ivFriendsIndicator != null) {
                ivFriendsIndicator.setVisibility(View.GONE);
            }
        }

        View viewTribesFriendsWrapper = rowView.findViewById(R.id.search_rowlayout_tribe_wrapper);
        // The wrapper shows when the place has visitors or tribes.
        if (visitedUsersCount > 0 || exploreSearchData.getTribeList().size() > 0) {
            viewTribesFriendsWrapper.setVisibility(View.VISIBLE);
        } else {
            viewTribesFriendsWrapper.setVisibility(View.GONE);
        }

        View viewHotelPrice = rowView.findViewById(R.id.search_rowlayout_price_wrapper);
        // hotelPrice is null for non-hotels and "0" for hotels without a rate, and both hide the
        // price section.
        if (!StringUtils.isNullOrBlank(hotelPrice) && Double.parseDouble(hotelPrice) > 0) { // Only show if it's greater than 0
            viewHotelPrice.setVisibility(View.VISIBLE);
            TextView tv = (TextView) rowView.findViewById(R.id.search_rowlayout_price);
            tv.setText(res.getString(R.string.hotel_price, hotelPrice));
        } else {
            viewHotelPrice.setVisibility(View.GONE);
        }

        // In dual pane mode the type wrapper is hidden; otherwise a hotel class other than "0"
        // shows it together with the star label.
        LinearLayout llPlaceTypeWrapper = (LinearLayout) rowView.findViewById(R.id.search_rowlayout_place_type_wrapper);

        // Put the Hotel Stars Image
        if (mDualPane) {
            if (llPlaceTypeWrapper != null) {
                llPlaceTypeWrapper.setVisibility(View.GONE);
            }
        } else {
            if (!StringUtils.isNullOrBlank(hotelClass) && !hotelClass.equals("0")) {
                if (llPlaceTypeWrapper != null) {
                    llPlaceTypeWrapper.setVisibility(View.VISIBLE);
                }
                View viewStarIndicator = rowView.findViewById(R.id.search_rowlayout_place_type_label);
                viewStarIndicator.setVisibility(View.VISIBLE);
            } else {
                // Restaurants with a cuisine and attractions with a category hide the star label
                // and show the type text instead.
                if (!StringUtils.isNullOrBlank(cuisine)) {
                    View viewStarIndicator = rowView.findViewById(R.id.search_rowlayout_place_type_label);
                    viewStarIndicator.setVisibility(View.GONE);
                    placeTypeView.setVisibility(View.VISIBLE);
                } else {
                    if (!StringUtils.isNullOrBlank(category)) {
                        View viewStarIndicator = rowView.findViewById(R.id.search_rowlayout_place_type_label);
                        viewStarIndicator.setVisibility(View.GONE);
                        placeTypeView.setVisibility(View.VISIBLE);
                    } else {
                        View viewStarIndicator = rowView.findViewById(R.id.search_rowlayout_place_type_label);
                        viewStarIndicator.setVisibility(View.GONE);
                    }
                }
            }
        }

        // With more than one column, each section hidden above gets its placeholder set to
        // INVISIBLE, which keeps its space, so the row keeps the layout of neighbours that show
        // that section. The price placeholder is used for hotels only.
        int iNumColumns = context.getResources().getInteger(R.integer.search_list_columns);
        if (iNumColumns > 1) {
            View viewHotelPriceHolder = rowView.findViewById(R.id.search_rowlayout_price_wrapper_placeholder);
            View viewRatingPlaceHolder = rowView.findViewById(R.id.search_rowlayout_place_ratings_wrapper_placeholder);
            View viewTribesPlaceholder = rowView.findViewById(R.id.search_rowlayout_tribes_friends_wrapper_placeholder);

            viewHotelPriceHolder.setVisibility(View.GONE);
            viewRatingPlaceHolder.setVisibility(View.GONE);
            viewTribesPlaceholder.setVisibility(View.GONE);

            if (placeType.equals("Hotel")) {
                if (viewHotelPrice.getVisibility() == View.GONE) {
                    viewHotelPriceHolder.setVisibility(View.INVISIBLE);
                }
            }

            if (ratingsWrapper.getVisibility() == View.GONE) {
                viewRatingPlaceHolder.setVisibility(View.INVISIBLE);
            }

            if (viewTribesFriendsWrapper.getVisibility() == View.GONE) {
                viewTribesPlaceholder.setVisibility(View.INVISIBLE);
            }

        }

        // Trip buttons are set up only outside dual pane mode.
        if (!mDualPane) {
            final ImageButton addToTripButton = (ImageButton) rowView.findViewById(R.id.search_rowlayout_add_to_trip);
            final ImageButton removeFromTripButton = (ImageButton) rowView.findViewById(R.id.search_rowlayout_remove_trip);

            addToTripButton.setImageDrawable(ContextCompat.getDrawable(context, theme.bookmark));
            removeFromTripButton.setImageDrawable(ContextCompat.getDrawable(context, theme.checkmark));

            // A place in the trip shows the check mark, unless it was just added through a chooser
            // screen: then the add button plays its animation once and the flag is cleared so
            // later redraws don't replay it.
            if (isPartOfTrip(placeId)) {
                if (mLastTripPlaceAdded != null && mLastTripPlaceAdded.equals(placeId)) {
                    addToTripButton.setVisibility(View.VISIBLE);
                    removeFromTripButton.setVisibility(View.GONE);

                    mLastTripPlaceAdded = null;

                    addToTripButton.setImageDrawable(ContextCompat.getDrawable(context, theme.bookmarkAnimation));
                    AnimationDrawable bookmarkDrawable = (AnimationDrawable) addToTripButton.getDrawable();
                    bookmarkDrawable.start();

                    AnimationMonitor animationMonitor = new AnimationMonitor(bookmarkDrawable, addToTripButton, removeFromTripButton, mHandler);
                    Thread animationMonitorThread = new Thread(animationMonitor);
                    animationMonitorThread.start();
                } else {
                    addToTripButton.setVisibility(View.GONE);
                    removeFromTripButton.setVisibility(View.VISIBLE);
                }
            } else {
                addToTripButton.setVisibility(View.VISIBLE);
                removeFromTripButton.setVisibility(View.GONE);
            }

            addToTripButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Signed-out users get a sign-in prompt instead of an add.
                    boolean loggedIn = false;
                    loggedIn = GogoUtils.isLoggedIn();
                    if (loggedIn) {
                        JSONObject object = new JSONObject();
                        GogoUtils.putJSONString(object, "Item type", placeType.toLowerCase());
                        GogoUtils.putJSONInt(object, "Review count", reviewCount);
                        GogoUtils.putJSONString(object, "Item ID", placeId);
                        GogoUtils.putJSONString(object, "Added from", "list page");
                        MixPanelHelper.sendMixpanelEvent("Mobile add tapped", object);

                        // With a trip already chosen, the animation starts before the request is
                        // sent; a failure reverts it through operationFailed.
                        if (data.tripId != null) {
                            addToTripButton.setImageDrawable(ContextCompat.getDrawable(context, theme.bookmarkAnimation));
                            AnimationDrawable bookmarkDrawable = (AnimationDrawable) addToTripButton.getDrawable();
                            bookmarkDrawable.start();

                            final AnimationMonitor animationMonitor = new AnimationMonitor(bookmarkDrawable, addToTripButton, removeFromTripButton, mHandler);
                            Thread animationMonitorThread = new Thread(animationMonitor);
                            animationMonitorThread.start();

                            ZalrezaAPI.getInstance().addPlaceToTrip(context, data.tripId, placeId, placeType, new AjaxCallback<JSONObject>() {
                                @Override
                                public void callback(String url, JSONObject object, AjaxStatus status) {
                                    // Only an error whose code is not 500 is handled as a failure;
                                    // every other response takes the success path.
                                    if (status.getError() != null && status.getCode() != 500) {
                                        animationMonitor.operationFailed();

                                        Toast.makeText(context, context.getString(R.string.add_place_problems), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(context, context.getString(R.string.trip_place_success), Toast.LENGTH_SHORT).show();

                                        // Adds the id, re-sorts for isPartOfTrip and rebroadcasts
                                        // the list, then tells trip screens about the add with
                                        // action 1.
                                        mTripPlaceIds.add(Long.parseLong(placeId));
                                        sortBroadcast();
                                        Intent intentTrip = new Intent("com.zalreza.gogodroid.trips.updateplacelist");
                                        intentTrip.putExtra("action", 1);
                                        intentTrip.putExtra("placeid", placeId);
                                        intentTrip.putExtra("placetype", placeType);
                                        context.sendBroadcast(intentTrip);

                                        GogoDroidApplication app = GogoDroidApplication.getApp();
                                        // A trip that becomes active here starts with its whole list, so the
                                        // active_trip_update that follows doesn't shrink mTripPlaceIds to this place.
                                        app.addPlaceToActiveTrip(Long.parseLong(data.tripId), Long.parseLong(placeId), mTripPlaceIds);

                                        // Analytics
                                        JSONObject jsonProperties = new JSONObject();

                                        GogoUtils.putJSONString(jsonProperties, "Item type", placeType.toLowerCase());
                                        GogoUtils.putJSONInt(jsonProperties, "Review count", reviewCount);
                                        GogoUtils.putJSONString(jsonProperties, "Item ID", placeId);
                                        GogoUtils.putJSONString(jsonProperties, "Added from", "list page");

                                        MixPanelHelper.sendMixpanelEvent("Mobile add success", jsonProperties);

                                        // context must be a FragmentActivity at this point.
                                        FragmentActivity activity = (FragmentActivity) (context);
                                        NudgeHelper.nudgeRatingAfterBookmark(activity);
                                    }
                                    super.callback(url, object, status);
                                }
                            });
                        } else {
                            // No trip chosen yet: remembers the place so its row animates once it
                            // is drawn as part of a trip, then opens trip selection when the user
                            // has trips, or trip creation in select mode when they have none.
                            mLastTripPlaceAdded = placeId;

                            GogoDroidApplication app = GogoDroidApplication.getApp();
                            int iNumTrips = GogoUtils.getJSONInt(app.userInfo, "trips_count", 0);
                            if (iNumTrips > 0) {
                                Intent intent = new Intent(context, MyTripsSelectActivity.class);
                                intent.putExtra("placeType", placeType);
                                intent.putExtra("placeId", placeId);
                                intent.putExtra("placeTravelUnit", travelUnit);
                                context.startActivity(intent);
                            } else {
                                Intent intent = new Intent(context, TripPropertiesActivity.class);
                                intent.putExtra("placeType", placeType);
                                intent.putExtra("placeId", placeId);
                                intent.putExtra("selectMode", true);
                                intent.putExtra("createTrip", true);
                                intent.putExtra("placeTravelUnit", travelUnit);
                                context.startActivity(intent);
                            }
                        }
                    } else {
                        String strMessage = context.getString(R.string.upsell_message_trips);
                        AccountHelper.logInUpsellWithMessage(context, strMessage);
                    }
                }
            });

            removeFromTripButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The reverse animation plays before the request; operationFailed reverts it
                    // if removal fails.
                    removeFromTripButton.setImageDrawable(ContextCompat.getDrawable(context, theme.bookmarkReverseAnimation));
                    AnimationDrawable checkmarkDrawable = (AnimationDrawable) removeFromTripButton.getDrawable();
                    checkmarkDrawable.start();

                    final AnimationMonitor animationMonitor = new AnimationMonitor(checkmarkDrawable, removeFromTripButton, addToTripButton, mHandler);
                    Thread animationMonitorThread = new Thread(animationMonitor);
                    animationMonitorThread.start();

                    ZalrezaAPI.getInstance().removePlaceFromTrip(context, data.tripId, placeId, new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject object, AjaxStatus status) {
                            // Errors with code 500 or 404 are handled like success, so the place
                            // still leaves the local list.
                            if (status.getError() != null && status.getCode() != 500 && status.getCode() != 404) {
                                animationMonitor.operationFailed();

                                Toast.makeText(context, context.getString(R.string.cannot_remove_place), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, context.getString(R.string.place_remove_success_trip), Toast.LENGTH_SHORT).show();

                                // Passing a Long makes List.remove match by value rather than by
                                // index.
                                mTripPlaceIds.remove(Long.valueOf(Long.parseLong(placeId)));

                                sortBroadcast();

                                Intent intentTrip = new Intent("com.zalreza.gogodroid.trips.updateplacelist");
                                // Action 2 tells listeners to drop the place.
                                intentTrip.putExtra("action", 2);
                                intentTrip.putExtra("placeid", placeId);
                                context.sendBroadcast(intentTrip);

                                GogoDroidApplication app = GogoDroidApplication.getApp();
                                app.removePlaceFromActiveTrip(Long.parseLong(data.tripId), Long.parseLong(placeId));
                            }
                            super.callback(url, object, status);
                        }
                    });
                }
            });

        } // end if (!mDualPane)

        return rowView;
    }

    /**
     * Replaces the trip id and its JSON array of place ids, reparses the list and redraws so every
     * bookmark matches the new trip.
     */
    public void setTripInfo(String strTripId, String strTripPlaceIds) {
        data.tripId = strTripId;
        data.mTripPlaceIds = strTripPlaceIds;

        prepareTripPlaceIds(data);

        notifyDataSetChanged();
    }

    /**
     * Binary search in natural order, which depends on mTripPlaceIds being sorted; a null list
     * means no place is in a trip. The id has to parse as a long.
     */
    public boolean isPartOfTrip(String strPlaceId) {
        boolean isInArray = false;
        if (mTripPlaceIds != null) {
            if (Collections.binarySearch(mTripPlaceIds, Long.parseLong(strPlaceId), null) >= 0) {
                isInArray = true;
            } else {
                isInArray = false;
            }
        }
        return isInArray;
    }

    public JSONArray getItems() {
        return items;
    }

    @Override
    public int getCount() {
        // The count includes the upsell row when one is present.
        return items != null ? items.length() : 0;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    /**
     * Returns the row JSON, or null when the entry is not an object; items must already exist.
     */
    @Override
    public JSONObject getItem(int i) {
        JSONObject object = null;
        try {
            object = items.getJSONObject(i);
        } catch (JSONException e) {
        }

        return object;
    }

    @Override
    public long getItemId(int i) {
        // Row ids are simply positions.
        return i;
    }

    /**
     * Returns the live list, so callers see later changes to it.
     */
    public List<Long> getTripPlaceIds() {
        return this.mTripPlaceIds;
    }

    /**
     * Parses the JSON array text into a sorted list, for example "[9,3,5]" into [3, 5, 9].
     * Unparseable text sets the list to null, while missing data or missing text keeps the current
     * list.
     */
    private void prepareTripPlaceIds(ExploreSearchInternalData data) {
        if (data != null &&
                data.mTripPlaceIds != null) {
            try {
                JSONArray arr = new JSONArray(data.mTripPlaceIds);
                mTripPlaceIds = new ArrayList<Long>();
                int length = arr.length();
                for (int i = 0; i < length; i++) {
                    mTripPlaceIds.add(arr.getLong(i));
                }
                Collections.sort(mTripPlaceIds);
            }catch (JSONException e) {
                mTripPlaceIds = null;
            }
        }
    }

    private void broadcastTripPlaceIdChange() {
        // Sends the ids as JSON text, for example [3, 5] as "[3,5]", and stores the same text back
        // in data so a later reparse yields the current list.
        Intent intent = new Intent("com.zalreza.gogodroid.explorecategorieslistactivity.updateTripIds");

        JSONArray array = new JSONArray();

        int size = mTripPlaceIds.size();

        for (int i = 0; i < size; i++) {
            array.put(mTripPlaceIds.get(i));
        }

        intent.putExtra("tripPlaceIds", array.toString());
        data.mTripPlaceIds = array.toString();

        context.sendBroadcast(intent);
    }

    /**
     * Builds the type line: attractions list category names and restaurants list cuisine names
     * joined by ", ", such as "Museum, Park", falling back to the type's string when the list is
     * empty. Hotels show their class rounded, and other types return null.
     */
    private String getPlaceTypeText(ExploreSearchData exploreSearchData) {
        String placeTypeText = null;
        String pType = exploreSearchData.getPlaceType();

        if (pType.equals("Attraction")) {
            placeTypeText = res.getString(R.string.attraction);
            List<CategoryItem> categories = exploreSearchData.getCategoryList();
            if (categories != null && categories.size() > 0) {
                int counter = 0;
                placeTypeText = "";
                for (CategoryItem item : categories) {
                    if (++counter > 1) {
                        placeTypeText += ", " +  item.getCategoryName();
                    } else {
                        placeTypeText += item.getCategoryName();
                    }
                }
            }
        }

        if (pType.equals("Hotel")) {

            String hotelClass = String.valueOf(exploreSearchData.getHotelClass());
            // A class that is null or 0 gives an empty string; otherwise "3.5" rounds to "4".
            if (hotelClass == null || hotelClass.equals("null") || hotelClass.equals("0")) {
                placeTypeText = "";
            } else {
                placeTypeText = String.valueOf(Math.round(Float.parseFloat(hotelClass)));
            }
        }

        if (pType.equals("Restaurant")) {
            placeTypeText = res.getString(R.string.restaurant);
            List<Cuisine> cuisines = exploreSearchData.getCuisineList();
            if (cuisines != null && cuisines.size() > 0) {
                int counter = 0;
                placeTypeText = "";
                for (Cuisine item : cuisines) {
                    if (++counter > 1) {
                        placeTypeText += ", " +  item.getName();
                    } else {
                        placeTypeText += item.getName();
                    }
                }
            }
        }
        return placeTypeText;
    }

    /**
     * Sorting comes before the broadcast so listeners and data receive ascending ids.
     */
    private void sortBroadcast() {
        Collections.sort(mTripPlaceIds);
        broadcastTripPlaceIdChange();
    }

    /**
     * Each call creates and registers a new receiver and overwrites the previous reference, which
     * is why setContext unregisters first.
     */
    public void registerExploreSearchAdapterReceiver() {
        IntentFilter intentFilter = new IntentFilter("com.zalreza.gogodroid.trips.updatetrip");
        broadcastReceiver = new ExploreSearchAdapterBroadcastReceiver();
        context.registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * A second call does nothing, since the reference is cleared after unregistering.
     */
    public void unregisterExploreSearchAdapterReceiver() {
        if (broadcastReceiver != null) {
            context.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    /**
     * Drops the upsell row only if it sits at its fixed index 2. It also stores the dismissal in
     * preferences, stops further inserts, rebuilds items without that index and reindexes hotel
     * positions, because every later row moves up by one.
     */
    public void removeUpSell() {
        boolean bRemove = false;
        if (searchResults.size() >= ExploreSearchAdapter.UPSELL_POSITION) {
            ExploreSearchData exploreSearchData = searchResults.get(ExploreSearchAdapter.UPSELL_POSITION-1);
            if (exploreSearchData.getItemType().equals(ExploreSearchAdapter.ITEMTYPE_UPSELL)) {
                bRemove = true;
            }
        }
        if (bRemove) {
            GogoDroidApplication.getApp().setBooleanPreference("skip_upsell_screen", true);
            mAttemptUpSell = false;
            searchResults.remove(ExploreSearchAdapter.UPSELL_POSITION-1);
            JSONArray newItems = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                if (i != ExploreSearchAdapter.UPSELL_POSITION - 1) {
                    try {
                        newItems.put(items.get(i));
                    } catch (JSONException e) {
                        Log.d(TAG, e.toString());
                    }
                }
            }
            items = newItems;
            rebuildHashMap();
            notifyDataSetChanged();
        }
    }

    /**
     * Maps each remaining row's place id to its new index, so a hotel at index 5 before the upsell
     * was removed now maps to 4.
     */
    private void rebuildHashMap() {
        mPlaceIdHashMap.clear();
        if (searchResults != null) {
            int iNumItems = searchResults.size();
            for (int i = 0; i < iNumItems; i++) {
                ExploreSearchData exploreSearchData = searchResults.get(i);
                String strPlaceId = exploreSearchData.getPlaceId();
                mPlaceIdHashMap.put(strPlaceId, i);
            }
        }
    }

    /**
     * Later getPlaceView calls for this place show this bitmap instead of loading the image.
     */
    public void setTempPhotoInfo(String strPlaceId, Bitmap bmTempPhoto) {
        mTempPhotos.put(strPlaceId, bmTempPhoto);
    }

    /**
     * Returns null when no bitmap was stored for the place.
     */
    public Bitmap getTempBitmap(String strPlaceId) {
        return mTempPhotos.get(strPlaceId);
    }
}
