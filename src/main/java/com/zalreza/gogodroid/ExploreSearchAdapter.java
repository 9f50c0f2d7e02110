/*
 * Backs a list of nearby places returned by the Zalreza search API, turning each page of JSON
 * results into rows that show the name, type, rating, distance, tribes, price and add or remove
 * trip buttons. Each page is fetched with load() into latestJSON, then processLatestJSON() appends
 * its places to two parallel lists: the items JSONArray, which drives getCount and getItem, and
 * searchResults, which getView binds from. An optional upsell row can sit at index 2, and
 * removeUpSell takes it out of both lists. When a trip is attached, the sorted mTripPlaceIds list
 * decides which trip button each row shows. It changes on the add and remove callbacks and on
 * INTENT_UPDATE_TRIP broadcasts, and every change passed through sortBroadcast is sent out again
 * and copied into data.
 */
package com.zalreza.gogodroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.domain.Cuisine;
import com.zalreza.gogodroid.domain.ExploreSearchData;
import com.zalreza.gogodroid.tribes.Tribe;
import com.zalreza.utilities.GogoBaseAdapter;
import com.zalreza.utilities.GogoUIUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.google.android.gms.maps.model.LatLngBounds;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorInflater;
import com.nineoldandroids.animation.AnimatorSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExploreSearchAdapter extends GogoBaseAdapter {
    /**
     * One-based place of the upsell row, so it sits at index UPSELL_POSITION - 1 = 2 in both items
     * and searchResults.
     */
    private static final int UPSELL_POSITION = 3;
    private Context      context             = null;
    /**
     * Raw place JSON in display order. getCount and getItem read it, and it must stay
     * index-aligned with searchResults, which getView reads.
     */
    private JSONArray    items               = null;
    /**
     * Parsed form of each entry in items, at the same index. An upsell entry is a
     * default-constructed ExploreSearchData.
     */
    private List<ExploreSearchData> searchResults = new ArrayList<>();
    protected AQuery       aq                  = null;
    protected Location     location            = null;
    protected LatLngBounds bounds              = null;
    /**
     * Response of the most recent load(), kept until processLatestJSON() consumes it. refresh()
     * sets it back to null.
     */
    protected JSONObject   latestJSON          = null;
    protected boolean      chooseLoc           = false;
    protected boolean mDualPane = false;

    protected ExploreSearchInternalData data   = null;

    /**
     * Place IDs already in the trip. The list is kept in ascending order because isPartOfTrip uses
     * a binary search. It stays null when there is no trip data or it failed to parse.
     */
    protected List<Long> mTripPlaceIds = null;
    private static final String TAG = "ExploreSearchAdapter";

    /**
     * Next results page to request. It starts at 1, goes up once for each processed response, and
     * refresh() resets it.
     */
    public int page = 1;

    Resources res                              = null;

    /**
     * Short names of the signed-in user's tribes, used to highlight matching tribe tags when no
     * tribe filter is selected.
     */
    private List<String> userTribeList = new ArrayList<String>();

    /**
     * When true, processLatestJSON inserts an upsell row once two items are present. removeUpSell
     * clears it.
     */
    private boolean mAttemptUpSell = true;

    public static final int INTENT_ACTION_ADD = 1;
    public static final int INTENT_ACTION_REMOVE = 2;

    /**
     * Action of the broadcast the inner receiver listens for. Its extras are an int under
     * INTENT_UPDATE_TRIP_ACTION (INTENT_ACTION_ADD or INTENT_ACTION_REMOVE) and a place ID string
     * under INTENT_UPDATE_TRIP_PLACEID.
     */
    public static final String INTENT_UPDATE_TRIP = "com.zalreza.gogodroid.exploresearchadapter.updatetrip";
    public static final String INTENT_UPDATE_TRIP_PLACEID = "placeid";
    public static final String INTENT_UPDATE_TRIP_ACTION = "action";

    public static final String ITEMTYPE_PLACE = "PLACE";
    public static final String ITEMTYPE_UNKOWN = "UNKNOWN";
    public static final String ITEMTYPE_UPSELL = "UPSELL";

    /**
     * Stores the search inputs, loads the trip place IDs and the user's tribes, reports the search
     * to Mixpanel unless the source is "create", picks a fallback location, and registers the
     * trip-update receiver when a trip is set.
     */
    public ExploreSearchAdapter(Context context, AQuery aq, Location location, ExploreSearchInternalData data, boolean chooseLoc) {
        this.context = context;
        this.aq = aq;
        this.data = data;
        this.location = location;
        this.chooseLoc = chooseLoc;
        res = context.getResources();

        // A null source is treated as "explore". Later checks call data.source.equals, which would
        // fail on null.
        if (this.data.source == null) {
            this.data.source = "explore";
        }

        // Parses data.mTripPlaceIds into the sorted list before any row is bound.
        prepareTripPlaceIds(data);

        GogoDroidApplication app = (GogoDroidApplication)context.getApplicationContext();

        // Prepare the user's tribes so that we know which ones to highlight
        JSONObject mixpanelData = new JSONObject();
        // Collects each tribe's "short_name" from the stored user profile. A tribe entry that
        // fails to parse is logged and skipped, so the rest are still collected.
        JSONObject me = app.userInfo;
        if(me != null) {
            JSONArray myTribes = GogoUtils.getJSONArray(me, "tribes");
            if(myTribes != null) {
                int tribeCount = myTribes.length();
                for(int i=0; i<tribeCount; i++) {
                    try {
                        JSONObject tribe = myTribes.getJSONObject(i);
                        if(tribe != null) {
                            String tribeShortName = GogoUtils.getJSONString(tribe, "short_name");
                            userTribeList.add(tribeShortName);
                        }
                    }
                    catch(JSONException e) {
                        Log.d("ExploreSearchAdapter",e.toString());
                    }
                }
            }
        }

        // Searches started from "create" are not reported. All other sources send one "Mobile
        // search" event with the region, category and filters.
        if (!this.data.source.equals("create")) {
            try {
                mixpanelData.put("Region ID", this.data.placeId);
                if (data.locationName != null) {
                    mixpanelData.put("Region name", data.locationName);
                } else {
                    mixpanelData.put("Region name", "Current Location");
                }
                // Maps the numeric search type to a category label: 5001.0 gives Restaurant,
                // 5002.0 gives Hotel, and 5003.0 or any other value gives Attraction.
                if (data.type == 5001.0) {
                    mixpanelData.put("Mobile search category", "Restaurant");
                } else if (data.type == 5003.0) {
                    mixpanelData.put("Mobile search category", "Attraction");
                } else if (data.type == 5002.0) {
                    mixpanelData.put("Mobile search category", "Hotel");
                } else {
                    mixpanelData.put("Mobile search category", "Attraction");
                }
                mixpanelData.put("Filter by distance", this.data.distance);
                mixpanelData.put("Filter by price", this.data.averagePrice);
                // Joins the hotel classes with commas and leaves out "0". For example
                // ["0","3","4"] becomes "3,4". If every entry is "0" the key is not added at all.
                if (data.hotelClass != null && data.hotelClass.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (String hotel : data.hotelClass) {
                        if(!hotel.equals("0")) {
                            if (sb.length() > 0) {
                                sb.append(',');
                            }
                            sb.append(hotel);
                        }
                    }
                    if(!sb.toString().equals(""))
                        mixpanelData.put("Filter by hotel class", sb.toString());
                }
                mixpanelData.put("Filter by user rating min", this.data.averageRating);
                mixpanelData.put("Filter by cuisine", this.data.cuisineId);
                // Same joining rule as the hotel classes: "0" tribe IDs are dropped, and the key
                // is added only when at least one ID remains.
                if (data.tribeIdList != null && data.tribeIdList.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (String tribe : data.tribeIdList) {
                        if(!tribe.equals("0")) {
                            if (sb.length() > 0) {
                                sb.append(',');
                            }
                            sb.append(tribe);
                        }
                    }
                    if(!sb.toString().equals("")) {
                        mixpanelData.put("Filter by tribe", sb.toString());
                    }
                }
                mixpanelData.put("Sort by", this.data.sortType);
            } catch (JSONException e2) {
            }

            app.mMixpanel.track("Mobile search", mixpanelData);
        }
        app.getBooleanPreference("skip_upsell_screen");
        mAttemptUpSell = true;
        mAttemptUpSell = false;

        // Without a given location, the app's current location is used when the search comes from
        // "create" or has no region placeId. Otherwise location stays null, and rows hide their
        // distance.
        if(this.location == null) {
            if(this.data.source.equals("create") || this.data.placeId == null) {
                this.location = app.mCurrentLocation;
            }
        }

        // Registers only when data.tripId is non-null. See registerExploreSearchAdapterReceiver.
        registerExploreSearchAdapterReceiver();
    }

    /**
     * The receiver is unregistered from the old context before the swap, because
     * unregisterReceiver must be called on the context it was registered with. AQuery is rebuilt
     * so image loads use the new context.
     */
    public void setContext(Context newContext) {
        unregisterExploreSearchAdapterReceiver();
        this.context = newContext;
        this.aq = new AQuery(context);
        registerExploreSearchAdapterReceiver();
    }

    /**
     * In dual-pane mode, rows hide the place-type wrapper and the trip buttons.
     */
    public void setDualPaneMode(boolean dualPaneMode) {
        mDualPane = dualPaneMode;
    }

    @Override
    protected boolean load() {
        boolean ret = false;
        AjaxCallback<JSONObject> cb = new AjaxCallback<>();
        cb.type(JSONObject.class);
        ZalrezaAPI.getInstance().searchNearby(aq, location, bounds, data, page, cb, false);
        // Reads the response from cb straight after searchNearby returns. A null result leaves
        // latestJSON null, and processLatestJSON then does nothing.
        latestJSON = cb.getResult();
        if (latestJSON != null) {
            JSONObject result = GogoUtils.getJSONObject(latestJSON, "result");
            if (result != null) {
                JSONArray places = GogoUtils.getJSONArray(result, "places");
                if (places != null && places.length() != 0) {
                    if (places.length() > 10) {
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }


    @Override
    public void processLatestJSON(){
        if (latestJSON != null) {
            System.gc();
            Runtime.getRuntime().gc();

            JSONObject result = GogoUtils.getJSONObject(latestJSON, "result");
            JSONArray places = GogoUtils.getJSONArray(result, "places");
            // items is null after construction or refresh(), so the first processed page creates
            // it and later pages append to it.
            if (items == null) {
                items = new JSONArray();
            }
            for (int i=0; places != null && i <places.length(); i++) {
                JSONObject place = null;
                try {
                    // A place that fails to parse stays null and is added to neither list, so the
                    // two lists keep the same length.
                    place = (JSONObject)places.getJSONObject(i);
                } catch (JSONException e1) {
                    // something went wrong, just skip
                }

                // Adds the upsell entry to both lists before the third place. With places A, B and
                // C on the first page, the lists end up as A, B, upsell, C. Once items holds more
                // than two entries the check no longer matches, so at most one upsell is added per
                // fill.
                if(mAttemptUpSell && items.length() == 2) {
                    ExploreSearchData placeData = new ExploreSearchData();
                    searchResults.add(placeData);
                    JSONObject upsellJSON = new JSONObject();
                    GogoUtils.putJSONString(upsellJSON, "explore_itemtype", ITEMTYPE_UPSELL);
                    items.put(upsellJSON);
                }

                if(place != null) {
                    ExploreSearchData placeData = new ExploreSearchData(place);
                    searchResults.add(placeData);
                    // Tags each place with ITEMTYPE_PLACE. Because the JSON object stored in items
                    // is the same one, the row type can be read back from the raw item.
                    GogoUtils.putJSONString(place, "explore_itemtype", ITEMTYPE_PLACE);
                    items.put(place);
                }
            }

            page++;
        }
    }

    @Override
    public void refresh() {
        page = 1;
        latestJSON = null;
        items = null;
        searchResults.clear();
        notifyDataSetInvalidated();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ExploreSearchData esd = searchResults.get(position);

        // Figure out if there's anything useful that we can recycle.
        String oldLayoutType = "UNKNOWN";
        String newLayoutType = esd.getItemType();

        boolean layoutMatches = false;

        if(convertView != null) {
            try {
                // A tag that is not a String throws ClassCastException here. The exception is
                // caught, oldLayoutType stays "UNKNOWN", and a new view is inflated.
                oldLayoutType = (String)convertView.getTag();
            }
            catch(Exception e) {

            }
        }

        if(newLayoutType.equals(oldLayoutType)) {
            layoutMatches = true;
        }

        View rowView = null;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Recycle it if the types match, inflate it if they don't
        if(convertView != null && layoutMatches) {
            rowView = convertView;
        }
        else {
            if(newLayoutType.equals(ITEMTYPE_PLACE)) {
                if ( chooseLoc ) {
                    rowView = inflater.inflate(R.layout.search_rowlayout_2, parent, false);
                } else {
                    rowView = inflater.inflate(R.layout.search_rowlayout, parent, false);
                }
            }
            else {
                rowView = inflater.inflate(R.layout.universal_app_upsell, parent, false);
            }
        }

        // Tag the new view type so that we can recycle it the next time around
        rowView.setTag(newLayoutType);

        View retView;
        if(newLayoutType.equals(ITEMTYPE_UPSELL)) {
            retView = getUpSellView(rowView);
        }
        else {
            retView = getPlaceView(rowView, esd);
        }

        return retView;
    }

    /**
     * Records the dismissal in Mixpanel, then removes the upsell row and stores the preference
     * that skips it.
     */
    private View.OnClickListener upsellCloseListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            GogoUtils.sendUpsellMixPanelInfo("list page", "global city guide app", "dismissed");
            removeUpSell();
        }
    };

    /**
     * Binds an upsell row. Its only behavior is the close button.
     */
    public View getUpSellView(View rowView) {
        ImageButton ibClose = (ImageButton)rowView.findViewById(R.id.universal_app_upsell_close_btn);
        ibClose.setOnClickListener(upsellCloseListener);

        return rowView;
    }

    /**
     * Fills a recycled or new place row from placeSearchData. Since rows are reused, every
     * optional part is explicitly set to VISIBLE or GONE and tribe colors are reset, so nothing
     * carries over from the previous place. Trip buttons are wired only when data.tripId is set
     * and the adapter is not in dual pane.
     */
    public View getPlaceView(View rowView, ExploreSearchData placeSearchData) {
        String nameText = placeSearchData.getPlaceName();
        final String placeId = placeSearchData.getPlaceId();
        final String placeType = placeSearchData.getPlaceType();
        String addressText = placeSearchData.getAddress().getAddress();
        double rating = placeSearchData.getAvgUserRating();
        double latitude = placeSearchData.getAddress().getLatitude();
        double longitude = placeSearchData.getAddress().getLongitude();
        String imageUrl;
        String hotelPrice = null;
        String hotelClass = null;
        final int reviewCount = placeSearchData.getReviewCount();

        // Price and class are read only for hotels. For other types they stay null, which hides
        // the price and class sections below.
        if(placeSearchData.getPlaceType().equals("Hotel")) {
            hotelPrice = String.valueOf(placeSearchData.getHotelPrice());
            hotelClass = String.valueOf(placeSearchData.getHotelClass());
        }

        // Location-picker rows use the thumbnail image, and normal rows use the larger topic
        // image.
        if ( chooseLoc ) {
            imageUrl = placeSearchData.getPlaceMedia().getThumbUrl();
        } else {
            imageUrl = placeSearchData.getPlaceMedia().getTopicUrl();
        }

        ImageView img =(ImageView) rowView.findViewById(R.id.search_rowlayout_place_image);
        aq.id(img).image(imageUrl, true, true, 0, GogoUIUtils.getAttrId(R.attr.placeholder, context), null, -2);

        String tribeText;
        String addressType;
        TextView addressTypeText;

        // set the place's name
        TextView txtName = (TextView) rowView.findViewById(R.id.search_rowlayout_place_name);
        txtName.setText(nameText);
        addressTypeText = (TextView) rowView.findViewById(R.id.search_rowlayout_place_type);
        // In location-picker mode this line shows the street address on one line, or is hidden
        // when blank. Otherwise it shows the short type text from getPlaceTypeText.
        if (chooseLoc) {
            addressTypeText.setMaxLines(1);
            if (!StringUtils.isNullOrBlank(addressText)) {
                addressTypeText.setText(addressText);
                addressTypeText.setVisibility(View.VISIBLE);
            } else {
                addressTypeText.setVisibility(View.GONE);
            }
        } else {
            if (placeType != null) {
                addressType = getPlaceTypeText(placeSearchData);
                addressTypeText.setText(addressType);
            }
        }

        RelativeLayout ratingsDiv = (RelativeLayout)rowView.findViewById(R.id.search_rowlayout_place_ratings_wrapper);

        RatingBar ratingsBar = (RatingBar)rowView.findViewById(R.id.search_rowlayout_place_ratings);
        ratingsBar.setRating((float) rating);
        ratingsBar.setIsIndicator(true);

        // A rating of exactly 0 is treated as no rating and hidden, as it is in location-picker
        // mode.
        if (rating == 0 || chooseLoc) {
            ratingsDiv.setVisibility(View.GONE);
            ratingsBar.setVisibility(View.GONE);
        } else {
            ratingsDiv.setVisibility(View.VISIBLE);
            ratingsBar.setVisibility(View.VISIBLE);
        }

        TextView txtDistance = (TextView)rowView.findViewById(R.id.search_rowlayout_distance);
        if (location == null) {
            if ( chooseLoc ) {
                rowView.findViewById(R.id.search_rowlayout_distance_label).setVisibility(View.GONE);
            }
            txtDistance.setVisibility(View.GONE);
        } else {
            if ( chooseLoc ) {
                rowView.findViewById(R.id.search_rowlayout_distance_label).setVisibility(View.VISIBLE);
            }
            txtDistance.setVisibility(View.VISIBLE);


            // Builds a Location at the place's coordinates so distanceTo can return the
            // straight-line distance in meters from the search location.
            Location itemLoc = new Location("zalreza");
            itemLoc.setLatitude(latitude);
            itemLoc.setLongitude(longitude);
            double dist = (double)location.distanceTo(itemLoc);

            // Okay, Meters it is...
            String useKMString = ((GogoDroidApplication)context.getApplicationContext()).getStringPreference("distance_in_km");
            // Kilometers are used unless the "distance_in_km" preference is missing or exactly
            // "false". Under 0.1 km shows whole meters (50 m gives "50 m"), over 99 km shows the
            // far_away string, and anything between shows one decimal (1500 m gives "1.5 km").
            if(useKMString != null && !useKMString.equals("false")) {
                dist = dist / 1000.0;

                if (dist < 0.1) {
                    // Use meters
                    tribeText = String.format("%.0f m", dist*1000.0);
                } else if (dist > 99) {
                    tribeText = res.getString(R.string.far_away);
                } else {
                    // Use KM
                    tribeText = String.format("%.1f km", dist);
                }
            }

            // Miles it is...
            else {
                // Converts meters to miles. For example 1500 m gives 0.93 mi, shown as "0.9 mi".
                // Under 0.1 mi it shows whole feet (100 m gives 0.0621 mi, then about 328 ft), and
                // over 99 mi it shows far_away.
                dist = dist * 0.000621371;

                if (dist < 0.1) {
                    // Use feet
                    tribeText = String.format("%.0f ft", dist*5280.0);
                } else if (dist > 99) {
                    tribeText = res.getString(R.string.far_away);
                } else {
                    tribeText = String.format("%.1f mi", dist);
                }

            }

            txtDistance.setText(tribeText);

        }

        TextView totalReviewsTextView = (TextView) rowView.findViewById(R.id.search_rowlayout_place_total_reviews);
        if (reviewCount > 0 && !chooseLoc) {
            totalReviewsTextView.setVisibility(View.VISIBLE);
            // getQuantityString picks the plural form for reviewCount, and String.format then puts
            // the number into it.
            totalReviewsTextView.setText(String.format(res.getQuantityString(R.plurals.reviews_search, reviewCount), reviewCount));
        } else {
            totalReviewsTextView.setVisibility(View.GONE);
        }

        // tribes
        if (placeSearchData.getTribeList().size() > 0 && !chooseLoc) {
            LinearLayout tribesDiv = (LinearLayout)rowView.findViewById(R.id.search_rowlayout_tribe_wrapper);
            tribesDiv.setVisibility(View.VISIBLE);


            // Each of the three tags is reset to the theme text color and tag background and
            // hidden, so a recycled row keeps no highlight or text from its last place.
            TextView tribeTV1 = (TextView)rowView.findViewById(R.id.search_rowlayout_tribe1);
            tribeTV1.setTextColor(context.getResources().getColor(GogoUIUtils.getAttrId(R.attr.theme_color,context)));
            tribeTV1.setBackgroundResource(GogoUIUtils.getAttrId(R.attr.tag_bg,context));
            tribeTV1.setVisibility(View.GONE);


            TextView tribeTV2= (TextView)rowView.findViewById(R.id.search_rowlayout_tribe2);
            tribeTV2.setTextColor(context.getResources().getColor(GogoUIUtils.getAttrId(R.attr.theme_color,context)));
            tribeTV2.setBackgroundResource(GogoUIUtils.getAttrId(R.attr.tag_bg,context));
            tribeTV2.setVisibility(View.GONE);

            TextView tribeTV3 = (TextView)rowView.findViewById(R.id.search_rowlayout_tribe3);
            tribeTV3.setTextColor(context.getResources().getColor(GogoUIUtils.getAttrId(R.attr.theme_color,context)));
            tribeTV3.setBackgroundResource(GogoUIUtils.getAttrId(R.attr.tag_bg,context));
            tribeTV3.setVisibility(View.GONE);

            int placeTribeCount = 0;
            List<Tribe> placeTribeList = placeSearchData.getTribeList();
            if(placeTribeList != null) {
                placeTribeCount = placeTribeList.size();
            }

            // Setup the tribe filters things
            if(placeTribeCount > 0) {

                // Tags are highlighted against the names chosen in the tribe filter when there are
                // any, otherwise against the user's own tribes. With neither, tribeCheckList stays
                // null and nothing is highlighted.
                List<String> tribeCheckList = null;
                // Have some tribes been selected?
                if(data.tribeNameList != null && data.tribeNameList.size() > 0) {
                    tribeCheckList = data.tribeNameList;
                }

                // No tribes selected, highlight any tribes associated with the current user
                else if(userTribeList != null && userTribeList.size() > 0) {
                    tribeCheckList = userTribeList;
                }

                // Only the first two tribes get a tag. The third tag view was hidden above and is
                // not filled here.
                if (placeTribeCount >= 1){
                    Tribe tribe0 = placeSearchData.getTribeList().get(0);
                    String tribe0Short = tribe0.getShortName();
                    tribeTV1.setVisibility(View.VISIBLE);
                    tribeTV1.setText(tribe0Short);

                    // Highlight as needed
                    if(tribeCheckList != null && tribeCheckList.contains(tribe0Short)) {
                        tribeTV1.setTextColor(Color.WHITE);
                        tribeTV1.setBackgroundResource(GogoUIUtils.getAttrId(R.attr.solid_button_bg,context));
                    }

                }


                if (placeSearchData.getTribeList().size()>=2){
                    Tribe tribe1 = placeSearchData.getTribeList().get(1);
                    String tribe1Short = tribe1.getShortName();

                    tribeTV2.setVisibility(View.VISIBLE);
                    tribeTV2.setText(tribe1Short);

                    // Highlight as needed
                    if(tribeCheckList != null && tribeCheckList.contains(tribe1Short)) {
                        tribeTV2.setTextColor(Color.WHITE);
                        tribeTV2.setBackgroundResource(GogoUIUtils.getAttrId(R.attr.solid_button_bg,context));
                    }
                }
            }
        } else {
            View tribesDiv = rowView.findViewById(R.id.search_rowlayout_tribe_wrapper);
            if (tribesDiv != null) {
                tribesDiv.setVisibility(View.GONE);
            }
        }

        TextView tvUserCount = (TextView) rowView.findViewById(R.id.search_rowlayout_user_thumb_count);
        ImageView ivFriendsIndicator = (ImageView) rowView.findViewById(R.id.search_rowlayout_friends_indicator);

        int visitedUserCount = placeSearchData.getNumberOfVisitedUsers();
        // Layouts with a friends indicator show that icon instead of the count. Layouts without it
        // show the count as text, for example 3 gives "3 x".
        if (visitedUserCount > 0 && !chooseLoc) {
            if(ivFriendsIndicator != null) {
                ivFriendsIndicator.setVisibility(View.VISIBLE);
                tvUserCount.setVisibility(View.GONE);
            }
            else {
                tvUserCount.setVisibility(View.VISIBLE);
                tvUserCount.setText(Integer.toString(visitedUserCount) + " x");
            }
        } else {
            tvUserCount.setVisibility(View.GONE);
            if(ivFriendsIndicator != null) {
                ivFriendsIndicator.setVisibility(View.GONE);
            }
        }

        // Outside location-picker mode, the shared tribes and friends wrapper is hidden when the
        // place has neither visited users nor tribes, and shown otherwise. In location-picker mode
        // it is left as the layout inflated it.
        if ((visitedUserCount <= 0) && (placeSearchData.getTribeList().size()<=0) && !chooseLoc){
            View friendTribeWrapper = (View)rowView.findViewById(R.id.search_rowlayout_tribes_friends_wrapper);
            friendTribeWrapper.setVisibility(View.GONE);
        } else if((visitedUserCount > 0 || (placeSearchData.getTribeList().size()>0)) && !chooseLoc) {
            View friendTribeWrapper = (View)rowView.findViewById(R.id.search_rowlayout_tribes_friends_wrapper);
            friendTribeWrapper.setVisibility(View.VISIBLE);
        }

        // The price row shows only for hotels outside location-picker mode whose price parses to
        // more than 0. The formatted string comes from the hotel_price resource with the raw price
        // value.
        if (!StringUtils.isNullOrBlank(hotelPrice) && !chooseLoc && Double.parseDouble(hotelPrice) > 0) {
            rowView.findViewById(R.id.search_rowlayout_price_wrapper).setVisibility(View.VISIBLE);
            TextView tv = (TextView)rowView.findViewById(R.id.search_rowlayout_price);
            tv.setText(res.getString(R.string.hotel_price, hotelPrice));
        } else {
            rowView.findViewById(R.id.search_rowlayout_price_wrapper).setVisibility(View.GONE);
        }

        LinearLayout llPlaceTypeWrapper = (LinearLayout)rowView.findViewById(R.id.search_rowlayout_place_type_wrapper);
        // Dual pane always hides the type wrapper. Otherwise a hotel class other than "0" shows
        // the wrapper and its label. Any other case hides the label, and hides the wrapper too
        // outside location-picker mode.
        if (mDualPane) {
            if (llPlaceTypeWrapper != null) {
                llPlaceTypeWrapper.setVisibility(View.GONE);
            }
        } else if (!StringUtils.isNullOrBlank(hotelClass) && !chooseLoc && !hotelClass.equals("0")) {
            if (llPlaceTypeWrapper != null) {
                llPlaceTypeWrapper.setVisibility(View.VISIBLE);
            }
            rowView.findViewById(R.id.search_rowlayout_place_type_label).setVisibility(View.VISIBLE);
        } else {
            if (!chooseLoc) {
                if (llPlaceTypeWrapper != null) {
                    llPlaceTypeWrapper.setVisibility(View.GONE);
                }
            }
            rowView.findViewById(R.id.search_rowlayout_place_type_label).setVisibility(View.GONE);
        }


        if (data.tripId != null && !mDualPane) {
            ImageButton ibAddToTrip = (ImageButton)rowView.findViewById(R.id.search_rowlayout_add_to_trip);
            final ImageButton ibRemoveFromTrip = (ImageButton)rowView.findViewById(R.id.search_rowlayout_remove_trip);

            // The row starts with whichever button fits the current trip state: remove if the
            // place is already in mTripPlaceIds, add if not.
            boolean partOfTrip = isPartOfTrip(placeId);
            if(partOfTrip) {
                ibAddToTrip.setVisibility(View.GONE);
                ibRemoveFromTrip.setVisibility(View.VISIBLE);
            }
            else {
                ibAddToTrip.setVisibility(View.VISIBLE);
                ibRemoveFromTrip.setVisibility(View.GONE);
            }

            // A final copy of the add button so the nested callbacks can toggle it. The remove
            // listener also uses it to show the add button again.
            final ImageButton addToTripButton = ibAddToTrip;
            ibAddToTrip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONObject properties = new JSONObject();
                    GogoUtils.putJSONString(properties, "Item type", placeType.toLowerCase());
                    GogoUtils.putJSONInt(properties, "Review count", reviewCount);
                    GogoUtils.putJSONString(properties, "Item ID", placeId);
                    GogoUtils.putJSONString(properties, "Added from", "list page");
                    MixPanelHelper.sendMixpanelEvent("Mobile add tapped", properties);
                    ZalrezaAPI.getInstance().addPlaceToTrip(context,
                            data.tripId,
                            placeId,
                            placeType,
                            new AjaxCallback<JSONObject>() {
                                @Override
                                public void callback(String url, JSONObject json, com.androidquery.callback.AjaxStatus status) {
                                    if(status.getError() == null) {
                                        // Do an animation and hide the add button
                                        AnimatorSet flip = (AnimatorSet) AnimatorInflater.loadAnimator(context,
                                                R.animator.add_ic_animator);
                                        flip.setTarget(addToTripButton);
                                        flip.start();

                                        flip.addListener(new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                // Swaps to the remove button once the flip ends, and
                                                // sets the rotation back to 0 before the add button
                                                // is shown again.
                                                addToTripButton.setVisibility(View.GONE);
                                                ibRemoveFromTrip.setVisibility(View.VISIBLE);
                                                addToTripButton.setRotation(0);
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animation) {

                                            }
                                        });

                                        // The list may be null when the adapter was built without
                                        // trip IDs, so it is created on the first successful add.
                                        if (mTripPlaceIds == null) {
                                            mTripPlaceIds = new ArrayList<Long>();
                                        }
                                        mTripPlaceIds.add(Long.parseLong(placeId));


                                        // Re-sorts so isPartOfTrip's binary search stays valid,
                                        // then broadcasts the new ID list and copies it into data.
                                        sortBroadcast();

                                        // Tells the trip screens about the added place. The extras
                                        // are the action code, place ID and place type.
                                        Intent intent = new Intent("com.zalreza.gogodroid.trips.updateplacelist");
                                        intent.putExtra("action", INTENT_ACTION_ADD);
                                        intent.putExtra("placeid", placeId);
                                        intent.putExtra("placetype", placeType);
                                        context.sendBroadcast(intent);

                                        JSONObject properties = new JSONObject();
                                        GogoUtils.putJSONString(properties, "Item type", placeType.toLowerCase());
                                        GogoUtils.putJSONInt(properties, "Review count", reviewCount);
                                        GogoUtils.putJSONString(properties, "Item ID", placeId);
                                        GogoUtils.putJSONString(properties, "Added from", "list page");
                                        MixPanelHelper.sendMixpanelEvent("Mobile add success", properties);
                                    }
                                    else {
                                        Toast.makeText(context, context.getString(R.string.add_place_problems), Toast.LENGTH_LONG).show();
                                    }
                                    // Passes the result on to AjaxCallback's own handling after
                                    // the row has been updated.
                                    super.callback(url, json, status);
                                }
                            });
                }
            });

            ibRemoveFromTrip.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ZalrezaAPI.getInstance().removePlaceFromTrip(context,
                            data.tripId,
                            placeId,
                            new AjaxCallback<JSONObject>() {
                                @Override
                                public void callback(String url, JSONObject json, com.androidquery.callback.AjaxStatus status) {
                                    if(status.getError() == null) {
                                        // Do an animation and hide the remove button
                                        AnimatorSet flip = (AnimatorSet) AnimatorInflater.loadAnimator(context,
                                                R.animator.add_ic_reverse_animator);
                                        flip.setTarget(ibRemoveFromTrip);
                                        flip.start();

                                        flip.addListener(new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                ibRemoveFromTrip.setVisibility(View.GONE);
                                                addToTripButton.setVisibility(View.VISIBLE);
                                                // Swaps back to the add button and sets the remove
                                                // button's rotation to 45 before it is next shown.
                                                ibRemoveFromTrip.setRotation(45);
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {

                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animation) {

                                            }
                                        });

                                        // The value is boxed to Long so that List.remove(Object)
                                        // removes this ID. Passing a plain long would not pick the
                                        // remove(int index) overload, so the boxing is what makes
                                        // the ID match.
                                        mTripPlaceIds.remove(Long.valueOf(Long.parseLong(placeId)));

                                        sortBroadcast();


                                        Intent intent = new Intent("com.zalreza.gogodroid.trips.updateplacelist");
                                        intent.putExtra("action", INTENT_ACTION_REMOVE);
                                        intent.putExtra("placeid", placeId);
                                        context.sendBroadcast(intent);
                                    }
                                    else {
                                        Toast.makeText(context, context.getString(R.string.cannot_remove_place), Toast.LENGTH_LONG).show();
                                    }
                                    super.callback(url, json, status);
                                }
                            });
                }
            });
        }

        return rowView;
    }

    /**
     * Figures out if the item represented by the passed-in placeId is part of the trip associated
     * with this ExploreSearchAdapter or not. It is worth noting that the trip is not a parameter,
     * it's a member variable.  Therefore if you need to use this method for more than one trip,
     * you'll need more than one ExploreSearchAdapter.
     *
     * @param placeId - The ID of the item in question
     * @return - Whether the place in question is part of the trip associated with this ExploreSearchAdapter
     */
    public boolean isPartOfTrip(String placeId) {
        boolean ret = false;

        if(mTripPlaceIds != null) {
            int index = Collections.binarySearch(mTripPlaceIds, Long.parseLong(placeId), null);
            ret = index >= 0;
        }

        return ret;
    }


    public JSONArray getItems() {
        return items;
    }

    public void setItems(JSONArray items) {
        this.items = items;
    }

    public int getCount() {
        // The count comes from items, and getView indexes searchResults with the same position, so
        // the two lists must have equal length.
        return (items != null) ? items.length() : 0;
    }

    public boolean isEmpty() {
        return getCount()==0;
    }

    public JSONObject getItem(int position) {
        // A position that does not hold a JSON object yields null instead of an exception.
        JSONObject ret = null;
        try {
            ret = items.getJSONObject(position);
        } catch (JSONException e) {

        }
        return ret;
    }

    public long getItemId(int position) {
        return position;
    }

    public List<Long> getTripPlaceIds() {
        return mTripPlaceIds;
    }

    /**
     * Expects data.mTripPlaceIds to be a JSON array string of numbers. For example "[42,7]"
     * becomes the sorted list [7, 42]. If parsing fails the list is set back to null, as if no
     * trip IDs were given.
     */
    private void prepareTripPlaceIds(ExploreSearchInternalData data) {
        if (data != null && data.mTripPlaceIds != null) {
            try {
                JSONArray arr = new JSONArray(data.mTripPlaceIds);
                mTripPlaceIds = new ArrayList<Long>();
                int size = arr.length();

                for (int i = 0; i < size; i++) {
                    mTripPlaceIds.add(arr.getLong(i));
                }

                Collections.sort(mTripPlaceIds);
            } catch (JSONException e) {
                mTripPlaceIds = null;
            }
        }
    }

    /**
     * Sends the whole ID list as a JSON array string, for example [7, 42] as "[7,42]". It also
     * stores that string in data.mTripPlaceIds, so a later prepareTripPlaceIds rebuilds the same
     * list.
     */
    private void broadcastTripPlaceIdChange() {
        Intent intent = new Intent("com.zalreza.gogodroid.explorecategorieslistactivity.updateTripIds");
        JSONArray arr = new JSONArray();
        int size = mTripPlaceIds.size();


        for (int i = 0; i < size; i++) {
            arr.put(mTripPlaceIds.get(i));
        }

        intent.putExtra("tripPlaceIds", arr.toString());
        // also keep the bundle data in sync with the current trip place ids
        data.mTripPlaceIds = arr.toString();
        context.sendBroadcast(intent);
    }

    /**
     * Builds the short type line. Attractions show their first category name or the generic label.
     * Restaurants show their first cuisine or the generic label. Hotels show the class rounded to
     * a whole number, for example "3.5" gives "4", or an empty string when the class is "0" or
     * "null". Any other type returns null.
     */
    private String getPlaceTypeText(ExploreSearchData placeSearchData) {
        String shortInfo = null;
        String pType = placeSearchData.getPlaceType();

        if (pType.equals("Attraction")) {
            shortInfo = res.getString(R.string.attraction);
            List<CategoryItem> categoryList = placeSearchData.getCategoryList();
            if ( categoryList.size()>0 ){
                CategoryItem item = categoryList.get(0);
                shortInfo = item.getCategoryName();
            }
        }
        if (pType.equals("Hotel")) {
            shortInfo = res.getString(R.string.hotel);
            String hClass = String.valueOf(placeSearchData.getHotelClass());
            if (hClass == null || hClass.equals("null") || hClass.equals("0")) {
                shortInfo = "";
            } else {
                shortInfo = String.valueOf(Math.round(Float.parseFloat(hClass)));
            }
        }
        if (pType.equals("Restaurant")) {
            shortInfo = res.getString(R.string.restaurant);
            List<Cuisine> clist = placeSearchData.getCuisineList();
            if (clist.size()>0){
                Cuisine cuisine = clist.get(0);
                shortInfo = cuisine.getName();
            }
        }
        return shortInfo;
    }

    /**
     * Every change that should reach other screens goes through here, so the order needed for
     * binary search is restored before the list is broadcast.
     */
    private void sortBroadcast() {
        Collections.sort(mTripPlaceIds);
        broadcastTripPlaceIdChange();
    }

    ExploreSearchAdapterBroadcastReceiver broadcastReceiver = null;

    /**
     * Listens only when a trip is attached, because only then do rows show trip buttons. Calling
     * it twice without unregistering replaces the field, so only the last receiver can be
     * unregistered.
     */
    public void registerExploreSearchAdapterReceiver() {
        if(data.tripId != null) {
            IntentFilter tripFilter = new IntentFilter(INTENT_UPDATE_TRIP);
            broadcastReceiver = new ExploreSearchAdapterBroadcastReceiver();
            context.registerReceiver(broadcastReceiver, tripFilter);
        }
    }

    /**
     * Safe to call repeatedly. The field is cleared after the first call, so later calls do
     * nothing.
     */
    public void unregisterExploreSearchAdapterReceiver() {
        if(broadcastReceiver != null) {
            context.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    /**
     * Keeps mTripPlaceIds in step with trip changes announced through INTENT_UPDATE_TRIP. A place
     * ID of 0 is ignored.
     */
    private class ExploreSearchAdapterBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            // A missing action extra is treated as INTENT_ACTION_ADD.
            int iAction = (int)intent.getIntExtra(INTENT_UPDATE_TRIP_ACTION, INTENT_ACTION_ADD);
            String strPlaceId = (String)intent.getStringExtra(INTENT_UPDATE_TRIP_PLACEID);
            long lPlaceId = Long.parseLong(strPlaceId);
            int iFoundLoc = -1;

            if(lPlaceId != 0) {

                // Add or Remove as appropriate
                if(iAction == INTENT_ACTION_ADD) {
                    //	Need to add it if we don't already have it
                    iFoundLoc = mTripPlaceIds.indexOf(lPlaceId);
                    // Adds only IDs not yet in the list, which avoids duplicates. The add is then
                    // sorted and rebroadcast. Removals skip that step, because taking out an
                    // element keeps the list sorted.
                    if(iFoundLoc < 0) {
                        mTripPlaceIds.add(lPlaceId);
                        sortBroadcast();
                    }
                }
                if(iAction == INTENT_ACTION_REMOVE) {
                    //	Need to remove it if we have it
                    iFoundLoc = mTripPlaceIds.indexOf(lPlaceId);
                    if(iFoundLoc >= 0) {
                        // iFoundLoc is an int, so this removes by position, the index that indexOf
                        // just found.
                        mTripPlaceIds.remove(iFoundLoc);
                    }
                }
            }
        }
    }

    /**
     * Removes a single "upsell" at the third item in the list.  So far just call remove when we click the close
     * gumbo, that should do the trick.
     */
    public void removeUpSell() {
        // Quick check to be sure
        boolean upSell = false;
        // Acts only if the entry at index 2 of searchResults really is the upsell, so a second
        // call, or a list without an upsell, changes nothing.
        if (searchResults.size() >= UPSELL_POSITION) {
            ExploreSearchData esd = searchResults.get(UPSELL_POSITION - 1);
            String itemType = esd.getItemType();
            if(itemType.equals(ITEMTYPE_UPSELL)) {
                upSell = true;
            }
        }

        // Yup, can remove it
        if(upSell) {
            // Make sure that the "user" knows to stop showing me this
            ((GogoDroidApplication)GogoDroidApplication.getApp()).setBooleanPreference("skip_upsell_screen", true);

            // Stops further upsell inserts while this adapter keeps loading pages.
            mAttemptUpSell = false;

            // Remove the old views
            searchResults.remove(UPSELL_POSITION -1);

            // Build a new data feed without the upsell item
            JSONArray newData = new JSONArray();

            // The upsell is dropped by copying every other entry into a new array. For example
            // items A, B, upsell, C becomes A, B, C, matching the removal from searchResults just
            // above.
            JSONArray dataFeed = items;

            // Remap all the elements from the main list into a new data feed
            for(int i=0; i<dataFeed.length(); i++) {
                if(i != UPSELL_POSITION - 1) {
                    try {
                        newData.put(dataFeed.get(i));
                    }
                    catch(JSONException e) {
                        Log.d(TAG, e.toString());
                    }
                }
            }

            // Make our new data feed our main data feed
            items = newData;


            // Redraws the list with the shorter items, so both lists now have the same length
            // again.
            notifyDataSetChanged();
        }
    }
}
