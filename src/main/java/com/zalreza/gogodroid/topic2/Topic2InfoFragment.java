/*
 * Renders the "place" object of the topic JSON held in mTopicInformation as an info tab. The tab
 * shows address, phone, hours, type and subtype, up to six tribe score circles, thumbnails of
 * network users who have been there, an HTML description, and buttons for nearby restaurants,
 * hotels and attractions. onCreateView first checks whether the parent fragment's view already
 * carries the header widgets. If it does, address, phone, hours and type are bound from the
 * parent's view and this layout's copy is hidden; otherwise they come from this layout.
 * displayContents then fills or hides each section and caches place type, name, id and coordinates
 * in fields that the nearby-search listeners read later.
 */
package com.zalreza.gogodroid.topic2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalreza.gogodroid.BeenHereActivity;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.GogoUtils;
import com.zalreza.gogodroid.NetworkConnectivity;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.StringUtils;
import com.zalreza.gogodroid.TopicMapActivity;
import com.zalreza.utilities.GogoUIUtils;
import com.zalreza.utilities.HistoCircle;
import com.zalreza.utilities.MixPanelHelper;
import com.nineoldandroids.animation.ObjectAnimator;

import org.holoeverywhere.app.Activity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Topic2InfoFragment extends Topic2TabFragment {
    private final static String TAG = "Topic2InfoFragment";
    /**
     * Caps how many top_tribes entries become score circles; later entries in the array are
     * dropped.
     */
    private final static int MAX_TRIBE_SCORES_TO_DISPLAY = 6;
    /**
     * btnMap through tvPlaceSubtype may point into the parent fragment's view instead of this
     * fragment's own layout, depending on the check in onCreateView.
     */
    ImageButton btnMap;
    ImageButton btnPhone;

    ImageButton ibPlusButton;
    ImageButton ibRestaurants;
    ImageButton ibAttractions;
    ImageButton ibHotels;

    LinearLayout llTop;
    LinearLayout llHours;
    LinearLayout llAddress;
    LinearLayout llPhone;
    LinearLayout llPlaceType;
    LinearLayout llTribeBeenHereWrapper;
    LinearLayout llTribeScoreSection;
    LinearLayout llBeenHereSection;
    LinearLayout llDescriptionSection;
    LinearLayout llTribeScoreList;

    LinearLayout llBeenHereImageHolder;

    TextView tvAddress;
    TextView tvPhone;
    TextView tvHours;
    TextView tvPlaceType;
    TextView tvPlaceSubtype;
    TextView tvBeenHereHeader;
    TextView tvDescription;

    RelativeLayout rlNearbyWrapper;

    boolean mFullDescriptionShowing = true;
    boolean mEnableExpandCollapse = false;

    /**
     * Created in onCreate and used by displayBeenHere to load user thumbnails into image views.
     */
    AQuery aq = null;
    /**
     * Filled by displayContents from the place's address object, then passed to the nearby
     * searches.
     */
    float lat = 0, lng = 0;
    /**
     * Cached by displayContents; placeType may be replaced by the localized region string, so
     * every listener that reads this field sends that rewritten value.
     */
    String placeType = "", placeId = "", placeName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GogoDroidApplication app = GogoDroidApplication.getApp();
        // Built from the application object, so it does not depend on the hosting activity or on
        // this fragment's view.
        aq = new AQuery(app);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        boolean bParentHasDetailView = false;
        View parentRootView = null;

        // The parent counts as hosting the header only when its view contains the add button; a
        // missing parent, parent view or button leaves the flag false.
        Topic2Fragment topic2Fragment = (Topic2Fragment) getParentFragment();
        if (topic2Fragment != null) {
            parentRootView = topic2Fragment.getView();
            if (parentRootView != null) {
                // ibPlusButton is assigned only here and serves as the marker for the parent
                // layout.
                this.ibPlusButton = (ImageButton) parentRootView
                        .findViewById(R.id.topic2_add_button);
                if (this.ibPlusButton != null)
                    bParentHasDetailView = true;
            }
        }
        View rootView = inflater.inflate(R.layout.topic2_info_fragment,
                container, false);
        // The parent already shows these details, so this layout's own copy is hidden to avoid
        // showing them twice.
        if (bParentHasDetailView) {
            // If the parent Fragment hosts the title information, make sure we
            // hide
            // it in this view
            RelativeLayout rlDetailsWrapper = (RelativeLayout) rootView
                    .findViewById(R.id.topic2_details_wrapper);
            if (rlDetailsWrapper != null)
                rlDetailsWrapper.setVisibility(View.GONE);
        }

        if (bParentHasDetailView) {
            // These widgets live in the parent's view, so the text set later by displayContents
            // appears in the parent's header.
            llAddress = (LinearLayout) parentRootView
                    .findViewById(R.id.topic2_address_wrapper);
            tvAddress = (TextView) parentRootView
                    .findViewById(R.id.topic2_address);
            btnMap = (ImageButton) parentRootView
                    .findViewById(R.id.topic2_map_button);

            llPhone = (LinearLayout) parentRootView
                    .findViewById(R.id.topic2_phone_wrapper);
            tvPhone = (TextView) parentRootView
                    .findViewById(R.id.topic2_phone);
            btnPhone = (ImageButton) parentRootView
                    .findViewById(R.id.topic2_phone_button);

            llHours = (LinearLayout) parentRootView
                    .findViewById(R.id.topic2_hours_wrapper);
            tvHours = (TextView) parentRootView
                    .findViewById(R.id.topic2_hours);

            llPlaceType = (LinearLayout) parentRootView
                    .findViewById(R.id.topic2_place_type_wrapper);
            tvPlaceType = (TextView) parentRootView
                    .findViewById(R.id.topic2_place_type);
            tvPlaceSubtype = (TextView) parentRootView
                    .findViewById(R.id.topic2_place_subtype);
        }
        else {
            llAddress = (LinearLayout) rootView
                    .findViewById(R.id.topic2_address_wrapper);
            tvAddress = (TextView) rootView
                    .findViewById(R.id.topic2_address);
            btnMap = (ImageButton) rootView
                    .findViewById(R.id.topic2_map_button);

            llPhone = (LinearLayout) rootView
                    .findViewById(R.id.topic2_phone_wrapper);
            tvPhone = (TextView) rootView
                    .findViewById(R.id.topic2_phone);
            btnPhone = (ImageButton) rootView
                    .findViewById(R.id.topic2_phone_button);

            llHours = (LinearLayout) rootView
                    .findViewById(R.id.topic2_hours_wrapper);
            tvHours = (TextView) rootView
                    .findViewById(R.id.topic2_hours);

            llPlaceType = (LinearLayout) rootView
                    .findViewById(R.id.topic2_place_type_wrapper);
            tvPlaceType = (TextView) rootView
                    .findViewById(R.id.topic2_place_type);
            tvPlaceSubtype = (TextView) rootView
                    .findViewById(R.id.topic2_place_subtype);
        }
        // The sections from here on always come from this fragment's own layout, whichever header
        // source was chosen.
        llTop = (LinearLayout) rootView
                .findViewById(R.id.info_layout);
        llTribeBeenHereWrapper = (LinearLayout) rootView
                .findViewById(R.id.topic2_tribe_beenhere_wrapper);
        llTribeScoreSection = (LinearLayout) rootView
                .findViewById(R.id.topic2_tribescore_section);
        llTribeScoreList = (LinearLayout) rootView
                .findViewById(R.id.tribe_score_list);
        llBeenHereSection = (LinearLayout) rootView
                .findViewById(R.id.topic2_beenhere_section);
        tvBeenHereHeader = (TextView) rootView
                .findViewById(R.id.topic2_beenhere_header);
        llBeenHereImageHolder = (LinearLayout) rootView
                .findViewById(R.id.topic2_beenherer_image_holder);
        llDescriptionSection = (LinearLayout) rootView
                .findViewById(R.id.topic2_description_section);
        tvDescription = (TextView) rootView
                .findViewById(R.id.topic2_description_text);

        rlNearbyWrapper = (RelativeLayout) rootView
                .findViewById(R.id.topic2_nearby_wrapper);
        this.ibAttractions = (ImageButton) rootView
                .findViewById(R.id.topic2_attractions_button);
        this.ibRestaurants = (ImageButton) rootView
                .findViewById(R.id.topic2_restaurant_button);
        this.ibHotels = (ImageButton) rootView
                .findViewById(R.id.topic2_hotel_button);

        // These calls need the map and phone buttons to exist in whichever view was chosen above;
        // without them they throw.
        btnMap.setOnClickListener(mapClickListener);
        btnPhone.setOnClickListener(phoneClickListener);
        llBeenHereImageHolder.setOnClickListener(beenHereClickListener);

        // Keeps the info layout at least mRequestedHeight tall, even when most sections end up
        // hidden.
        llTop.setMinimumHeight(mRequestedHeight);

        // Runs only after every view field is bound, because it writes into all of them.
        displayContents();
        // Clearing the resize flag after the first fill means later calls to displayTribeScores
        // animate their circles unless the flag is set again.
        setResizeFlag(false);

        return rootView;
    }

    @Override
    public void displayContents() {
        // With no topic data the whole layout is hidden and nothing else is touched, so the cached
        // place fields keep any earlier values.
        if (mTopicInformation == null)
            llTop.setVisibility(View.GONE);
        else {
            llTop.setVisibility(View.VISIBLE);
            JSONObject placeInfo = GogoUtils.getJSONObject(mTopicInformation,
                    "place");
            String strHours = GogoUtils.getJSONString(placeInfo, "hours");
            String strPhone = GogoUtils.getJSONString(placeInfo, "phone");
            String description = GogoUtils.getJSONString(placeInfo, "description");
            JSONArray jsonTopTribes = GogoUtils
                    .getJSONArray(placeInfo, "top_tribes");
            JSONArray jsonBeenHereUsers = GogoUtils.getJSONArray(placeInfo,
                    "visited_network_users");

            // Cached for the click listeners, which read these fields instead of parsing the JSON
            // again.
            this.placeType = GogoUtils.getJSONString(placeInfo, "type");
            this.placeName = GogoUtils.getJSONString(placeInfo, "name");
            this.placeId = GogoUtils.getJSONString(placeInfo, "id");

            // Regional types collapse to the localized region string. For example, "City" becomes
            // that string, and getTopicTypeInfo's fallback branch then shows it as the subtype.
            if (placeType.equals("Region") || placeType.equals("City")
                    || placeType.equals("Country") || placeType.equals("State")
                    || placeType.equals("Continent")
                    || placeType.equals("Neighborhood")
                    || placeType.equals("ProvinceArea1")
                    || placeType.equals("ProvinceArea2")
                    || placeType.equals("ProvinceArea3")
                    || placeType.equals("State")
                    || placeType.equals("SubNationalRegion")
                    || placeType.equals("SubcontinentRegion"))
                placeType = getString(R.string.region);

            JSONObject addressObj = null;
            // The exception is swallowed so a place without an address still renders; addressObj
            // then stays null and is handed to the GogoUtils getters as is.
            try {
                addressObj = placeInfo.getJSONObject("address");
            } catch (JSONException e) {
            }
            String strAddress = GogoUtils.getJSONString(addressObj, "address");
            this.lat = (float) GogoUtils.getJSONDouble(addressObj, "lat");
            this.lng = (float) GogoUtils.getJSONDouble(addressObj, "lng");

            TopicTypeInfo ttInfo = getTopicTypeInfo();

            // The literal "null" is checked as well as a real null, so a JSON null that arrives as
            // text also hides the row.
            if (strAddress == null || strAddress.equals("null")
                    || strAddress.equals(""))
                llAddress.setVisibility(View.GONE);
            else {
                llAddress.setVisibility(View.VISIBLE);
                tvAddress.setText(strAddress);
            }
            // Only null or "null" hides the phone row; an empty string still shows it.
            if (strPhone == null || strPhone.equals("null"))
                llPhone.setVisibility(View.GONE);
            else {
                llPhone.setVisibility(View.VISIBLE);
                tvPhone.setText(strPhone);
            }
            // Hours are also hidden when the text is blank according to StringUtils.isNullOrBlank.
            if (strHours == null || strHours.equals("null")
                    || StringUtils.isNullOrBlank(strHours))
                llHours.setVisibility(View.GONE);
            else {
                llHours.setVisibility(View.VISIBLE);
                tvHours.setText(strHours);
            }

            // ttInfo was computed after the region rewrite, so regional places show the region
            // string here.
            tvPlaceType.setText(ttInfo.strType);
            tvPlaceSubtype.setText(ttInfo.strSubType);

            // Both calls must run before the wrapper check below, because that check reads the
            // visibility these calls set.
            displayTribeScores(jsonTopTribes);
            displayBeenHere(jsonBeenHereUsers);

            // The wrapper may be absent from the layout; when present, it is hidden only when both
            // the tribe and been-here sections are gone.
            if (llTribeBeenHereWrapper != null) {
                if (llTribeScoreSection.getVisibility() == View.GONE &&
                            llBeenHereSection.getVisibility() == View.GONE) {
                    llTribeBeenHereWrapper.setVisibility(View.GONE);
                }
                else {
                    llTribeBeenHereWrapper.setVisibility(View.VISIBLE);
                }
            }

            if (description == null || description.equals(""))
                llDescriptionSection.setVisibility(View.GONE);
            else {
                llDescriptionSection.setVisibility(View.VISIBLE);
                // The description is parsed as HTML, so its markup is rendered rather than shown
                // as raw tags.
                tvDescription.setText(Html.fromHtml(description));
            }
            // Reattaches the nearby listeners on every display; they read the fields cached above.
            displayNearby();
        }
    }

    /**
     * Clears the list first, so repeated calls replace rows instead of appending them. Each entry
     * becomes an inflated tribe_score row holding a HistoCircle drawable and the tribe's short
     * name.
     */
    private void displayTribeScores(JSONArray jsonTopTribes) {
        if (jsonTopTribes == null || jsonTopTribes.length() == 0)
            llTribeScoreSection.setVisibility(View.GONE);
        else {
            llTribeScoreSection.setVisibility(View.VISIBLE);
            Topic2Fragment topic2Fragment = (Topic2Fragment)getParentFragment();
            // The inflater comes from the parent fragment's activity, so the parent must be a
            // Topic2Fragment attached to an activity.
            Activity activity = topic2Fragment.getSupportActivity();
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            llTribeScoreList.removeAllViews();
            int numTopTribes = jsonTopTribes.length();
            for (int i = 0; i < numTopTribes; i++) {
                // For example, with 9 tribes only indexes 0 through 5 produce rows.
                if (i >= MAX_TRIBE_SCORES_TO_DISPLAY)
                    break;
                boolean bError = false;
                String strTribeName = "";
                int iScaledPercentage = 0;
                // An entry that cannot be read as a JSON object is logged and skipped; the
                // remaining entries still render.
                try {
                    JSONObject jsonTopTribe = jsonTopTribes.getJSONObject(i);
                    strTribeName = GogoUtils.getJSONString(jsonTopTribe,
                            "short_name");
                    iScaledPercentage = GogoUtils.getJSONInt(jsonTopTribe,
                            "scaled_percentage");
                } catch (JSONException e) {
                    bError = true;
                    Log.d(TAG, e.toString());
                }
                if (!bError) {
                    LinearLayout llTribeScore = (LinearLayout) inflater
                            .inflate(R.layout.tribe_score, null);
                    ImageView ivHisto = (ImageView) llTribeScore
                            .findViewById(R.id.tribe_score_image);
                    TextView tvLabel = (TextView) llTribeScore
                            .findViewById(R.id.tribe_score_label);

                    // The circle color depends only on the place's raw type, so every row in one
                    // call gets the same color.
                    JSONObject placeInfo = GogoUtils.getJSONObject(
                            mTopicInformation, "place");
                    String type = GogoUtils.getJSONString(placeInfo, "type");
                    int iCirlcleColor = GogoUIUtils.getColorForPlaceType(getActivity(), type);

                    HistoCircle histo = new HistoCircle(displayMetrics);
                    histo.setForegroundColor(iCirlcleColor);
                    histo.setTextColor(Color.argb(255, 106, 118, 130));
                    ivHisto.setImageDrawable(histo);
                    tvLabel.setText(strTribeName);
                    llTribeScoreList.addView(llTribeScore);
                    // ObjectAnimator drives the "percent" property by name, from 0 up to the score
                    // over 500 ms with deceleration; this relies on HistoCircle's setPercent
                    // setter matching that name.
                    if (!mResizeFlag) {
                        ObjectAnimator a = ObjectAnimator.ofInt(histo,
                                "percent", 0, iScaledPercentage);
                        a.setDuration(500);
                        a.setInterpolator(new DecelerateInterpolator());
                        a.start();
                    }
                    else {
                        // While resizing, the value is set directly so a redraw does not replay
                        // the animation.
                        histo.setPercent(iScaledPercentage);
                    }
                }
            }
        }
    }

    /**
     * Unlike the tribe scores, every user in the array gets a thumbnail; the header count equals
     * the array length.
     */
    private void displayBeenHere(JSONArray jsonBeenHereUsers) {
        if (jsonBeenHereUsers == null || jsonBeenHereUsers.length() == 0)
            llBeenHereSection.setVisibility(View.GONE);
        else {
            llBeenHereSection.setVisibility(View.VISIBLE);
            int iBeenHereUsers = jsonBeenHereUsers.length();
            // The plural form is chosen by count. For example, 3 users select the matching
            // quantity string and %d becomes 3; fromHtml().toString() then strips the markup so
            // the header shows plain text.
            String strFormatString = getResources().getQuantityString(
                    R.plurals.in_network_been_here, iBeenHereUsers);
            String strHeaderHTML = String.format(strFormatString,
                    iBeenHereUsers);
            String strHeader = Html.fromHtml(strHeaderHTML).toString();
            tvBeenHereHeader.setText(strHeader);
            Topic2Fragment topic2Fragment = (Topic2Fragment) getParentFragment();
            LayoutInflater inflater = (LayoutInflater) topic2Fragment.getSupportActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Cleared first, so repeated calls do not duplicate the thumbnails.
            llBeenHereImageHolder.removeAllViews();
            for (int i = 0; i < iBeenHereUsers; i++) {
                boolean bError = false;
                String strThumb = null;
                try {
                    JSONObject jsonBeenHereUser = jsonBeenHereUsers
                            .getJSONObject(i);
                    strThumb = GogoUtils.getJSONString(jsonBeenHereUser,
                            "picture_thumb");
                } catch (JSONException e) {
                    bError = true;
                    Log.d(TAG, e.toString());
                }
                if (!bError) {
                    LinearLayout llBeenHereUser = (LinearLayout) inflater
                            .inflate(R.layout.been_here_image, null);
                    ImageView ivBeenHere = (ImageView) llBeenHereUser
                            .findViewById(R.id.been_here_user);
                    llBeenHereImageHolder.addView(llBeenHereUser);

                    // AQuery loads the thumbnail asynchronously with memory and file caching on
                    // and no target width. It falls back to default_avatar and fades the image in.
                    aq.id(ivBeenHere).image(strThumb, true, true, 0,
                            R.drawable.default_avatar, null, AQuery.FADE_IN);
                }
            }
        }
    }

    /**
     * Pairs the label shown in tvPlaceType (strType) with the value shown in tvPlaceSubtype
     * (strSubType).
     */
    private class TopicTypeInfo {
        String strType = null;
        String strSubType = null;
    }

    /**
     * Chooses a label resource and subtype text from the cached placeType, so displayContents must
     * set placeType first. Restaurants use the first cuisine's localized name when cuisines exist.
     * Hotels round hotel_class, for example "3.5" to 4, into the star string. Attractions use the
     * first category's name, and any other type shows placeType itself.
     */
    private TopicTypeInfo getTopicTypeInfo() {
        TopicTypeInfo ttInfo = new TopicTypeInfo();
        int topicTypeResourceId = R.string.place_type;
        JSONObject placeInfo = GogoUtils.getJSONObject(mTopicInformation,
                "place");
        try {
            if (placeType.equals("Restaurant")) {
                ttInfo.strSubType = getString(R.string.restaurant);
                JSONArray cuisine = GogoUtils.getJSONArray(placeInfo, "cuisines");
                if (cuisine.length() > 0) {
                    topicTypeResourceId = R.string.cuisine;
                    ttInfo.strSubType = getString(StringUtils.cuisineResource(cuisine.getJSONObject(0).get("id")
                            .toString()));
                }
            }
            else if (placeType.equals("Hotel")) {
                topicTypeResourceId = R.string.place_type;
                String hotelClass = GogoUtils.getJSONString(placeInfo, "hotel_class");
                if(hotelClass == null || hotelClass.equals("null")) {
                    ttInfo.strSubType = getString(R.string.hotel);
                }
                else {
                    try {
                        // A value that Float cannot parse falls back to the plain hotel text and
                        // keeps the place_type label.
                        ttInfo.strSubType = getString(R.string.hotel_star, Math.round(Float.parseFloat(hotelClass)));
                        topicTypeResourceId = R.string.hotel_class;
                    } catch (NumberFormatException e) {
                        ttInfo.strSubType = getString(R.string.hotel);
                    }
                }
            }
            else if (placeType.equals("Attraction")) {
                ttInfo.strSubType = GogoUtils.getJSONArray(placeInfo,
                        "categories").getJSONObject(0).get("name").toString();
                // The label is set only after the category lookup succeeds. An empty categories
                // array throws, which leaves the subtype null and the label as place_type.
                topicTypeResourceId = R.string.attraction_type;
            }
            else {
                ttInfo.strSubType = placeType;
            }
        } catch (JSONException e) {
        }
        ttInfo.strType = getString(topicTypeResourceId);
        return ttInfo;
    }

    /**
     * Only attaches listeners; each one launches a search with its own request code and the cached
     * place fields.
     */
    private void displayNearby() {

        this.ibHotels.setOnClickListener(this.hotelsClickListener);

        this.ibRestaurants.setOnClickListener(this.restaurantsClickListener);

        this.ibAttractions.setOnClickListener(this.attractionsClickListener);

    }

    /**
     * Reads id, type and coordinates from mTopicInformation, not from the cached fields, so the
     * map receives the raw type even for regional places.
     */
    private OnClickListener mapClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            JSONObject placeInfo = GogoUtils.getJSONObject(mTopicInformation,
                    "place");
            String placeId = GogoUtils.getJSONString(placeInfo, "id");
            String placeType = GogoUtils.getJSONString(placeInfo, "type");
            // The coordinates stay 0 if the address or lat is missing; if only lng is missing, lat
            // is kept and lng stays 0.
            float lat = 0, lng = 0;
            try {
                JSONObject addressObj = placeInfo.getJSONObject("address");
                lat = (float) addressObj.getDouble("lat");
                lng = (float) addressObj.getDouble("lng");
            } catch (JSONException e) {
            }
            // The parent's activity supplies the Intent context, so the parent must be a
            // Topic2Fragment attached to an activity.
            Topic2Fragment topic2Fragment = (Topic2Fragment) getParentFragment();
            Activity activity = topic2Fragment.getSupportActivity();
            // Start the TopicMapActivity activity
            Intent i = new Intent(activity, TopicMapActivity.class);
            i.putExtra("lat", lat);
            i.putExtra("lng", lng);
            i.putExtra("placeId", placeId);
            i.putExtra("placeType", placeType);
            startActivity(i);

        }
    };

    /**
     * Opens the dialer through a chooser and records a "Mobile call" event; the event is sent even
     * when starting the chooser throws.
     */
    private OnClickListener phoneClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            JSONObject placeInfo = GogoUtils.getJSONObject(mTopicInformation,
                    "place");
            String strPhone = GogoUtils.getJSONString(placeInfo, "phone");
            // The number is read again from the JSON and prefixed with "tel:" to form the dial
            // URI.
            Intent callIntent = new Intent("android.intent.action.DIAL");
            callIntent.setData(Uri.parse("tel:" + strPhone));
            try {
                startActivity(Intent.createChooser(callIntent, null));
            } catch (IllegalStateException e) {
                Log.d(TAG, e.toString());
            }

            JSONObject jsonProperties = new JSONObject();
            // Uses the cached placeType, which may be the localized region string, lower-cased.
            GogoUtils.putJSONString(jsonProperties, "place type", placeType.toLowerCase());
            MixPanelHelper.sendMixpanelEvent("Mobile call", jsonProperties);
        }
    };

    private OnClickListener beenHereClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Topic2Fragment topic2Fragment = (Topic2Fragment) getParentFragment();
            Activity activity = topic2Fragment.getSupportActivity();
            // Without a connection, the failure message is shown and nothing is started.
            if (!NetworkConnectivity.sharedNetworkConnectivity().isConnected()) {
                GogoUtils.showNetworkFailureMessage(activity, null);
            }
            else {
                // Like the map listener, this sends the raw place type rather than the cached one.
                JSONObject placeInfo = GogoUtils.getJSONObject(mTopicInformation, "place");
                String placeId = GogoUtils.getJSONString(placeInfo, "id");
                String placeType = GogoUtils.getJSONString(placeInfo, "type");

                // Start the BeenHereActivity activity
                Intent i = new Intent(activity, BeenHereActivity.class);
                i.putExtra("placeId", placeId);
                i.putExtra("placeType", placeType);
                startActivity(i);
            }
        }
    };

    private OnClickListener restaurantsClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Topic2Fragment topic2Fragment = (Topic2Fragment) getParentFragment();
            Activity activity = topic2Fragment.getSupportActivity();

            if (!NetworkConnectivity.sharedNetworkConnectivity().isConnected()) {
                GogoUtils.showNetworkFailureMessage(activity, null);
            }
            else {
                // Request code 5001 goes with the restaurants button; the place fields come from
                // the last displayContents call.
                GogoUtils.startSearch(activity, 5001, Topic2InfoFragment.this.placeType, null,
                        Topic2InfoFragment.this.placeId, "topic", "topic",
                        Topic2InfoFragment.this.placeName, Topic2InfoFragment.this.lat,
                        Topic2InfoFragment.this.lng);
            }
        }
    };

    private OnClickListener attractionsClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Topic2Fragment topic2Fragment = (Topic2Fragment) getParentFragment();
            Activity activity = topic2Fragment.getSupportActivity();

            if (!NetworkConnectivity.sharedNetworkConnectivity().isConnected()) {
                GogoUtils.showNetworkFailureMessage(activity, null);
            }
            else {
                // Same call as for restaurants, but with request code 5003 for the attractions
                // button.
                GogoUtils.startSearch(activity, 5003, Topic2InfoFragment.this.placeType, null,
                        Topic2InfoFragment.this.placeId, "topic", "topic",
                        Topic2InfoFragment.this.placeName, Topic2InfoFragment.this.lat,
                        Topic2InfoFragment.this.lng);
            }
        }
    };

    private OnClickListener hotelsClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Topic2Fragment topic2Fragment = (Topic2Fragment) getParentFragment();
            Activity activity = topic2Fragment.getSupportActivity();
            if (!NetworkConnectivity.sharedNetworkConnectivity().isConnected()) {
                GogoUtils.showNetworkFailureMessage(activity, null);
            }
            else {
                // Same call as for restaurants, but with request code 5002 for the hotels button.
                GogoUtils.startSearch(activity, 5002, Topic2InfoFragment.this.placeType, null,
                        Topic2InfoFragment.this.placeId, "topic", "topic",
                        Topic2InfoFragment.this.placeName, Topic2InfoFragment.this.lat,
                        Topic2InfoFragment.this.lng);
            }
        }
    };



}
