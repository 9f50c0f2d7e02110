/*
 * Shows an explore screen of four image tiles (restaurants, hotels, things to do, more categories)
 * and turns taps into launches of the search or category-list activities. Each launch carries
 * either the device's current location or the chosen place's id, type and name. The place comes
 * from setDestinationsData, which must be called before the view is created for remote pictures
 * and the read-more button to appear. Without it the default drawables stay and searches use the
 * current location. Once the view exists, one ZalrezaAPI request fetches place information, and
 * its callback swaps in per-category pictures at the resolution chosen in onCreate. onDestroyView
 * releases the tile drawables.
 */
package com.zalreza.gogodroid.explore;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.GogoGlobals;
import com.zalreza.gogodroid.GogoUtils;
import com.zalreza.gogodroid.ZalrezaAPI;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.exploresearch.ExploreCategoriesListActivity;
import com.zalreza.gogodroid.exploresearch.ExploreSearchActivity;
import com.zalreza.gogodroid.topic2.Topic2Activity;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Button;
import org.json.JSONException;
import org.json.JSONObject;

public class ExploreFragment extends Fragment {
    public final static String LOGTAG = "ExploreFragment";

    protected ProgressDialog dialog = null;

    /**
     * Bound to the host activity; used both to send the place request and to load images into
     * views by id.
     */
    protected AQuery aq = null;
    /**
     * Holds the application's current location as read at the moment of the last tap, not at
     * creation time.
     */
    protected Location location = null;
    protected View inflatedView = null;
    private ImageView restaurantView = null;
    private ImageView hotelView = null;
    private ImageView attractionView = null;
    private ImageView otherView = null;
    /**
     * When null, or when it marks the current location, every launch sends the device location
     * instead of place ids.
     */
    public DestinationsData mDestinationsData = null;

    /**
     * Replaced in onCreate from app config; selects the "ipad" or "medium" media key in the image
     * callback.
     */
    boolean shouldDisplayHighRes = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here so it exists before onViewCreated fires the place request.
        aq = new AQuery(getActivity());

        // Check Config on whether to use high or low res images.
        GogoDroidApplication app = (GogoDroidApplication) this.getSupportActivity().getApplicationContext();
        shouldDisplayHighRes = app.shouldDisplayHighRes();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflatedView = inflater.inflate(R.layout.explore, null);

        // Kept as fields so onDestroyView can release their drawables;
        // getImagesFromCityInformation looks them up again from getView().
        restaurantView = (ImageView) inflatedView.findViewById(R.id.imageView_restaurantBackground);
        hotelView = (ImageView) inflatedView.findViewById(R.id.imageView_hotelsBackground);
        attractionView = (ImageView) inflatedView.findViewById(R.id.imageView_thingsBackground);
        otherView = (ImageView) inflatedView.findViewById(R.id.imageView_moreBackground);

        // First set default backgrounds
        restaurantView.setImageResource(R.drawable.exp_restaurant_img);
        hotelView.setImageResource(R.drawable.exp_hotels_img);
        attractionView.setImageResource(R.drawable.exp_things_img);
        otherView.setImageResource(R.drawable.exp_cat_img);

        RelativeLayout restaurantsButton = (RelativeLayout) inflatedView.findViewById(R.id.explore_image_button_restaurants);
        restaurantsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startSearch(GogoGlobals.RESTAURANTS);
            }
        });

        RelativeLayout hotelsButton = (RelativeLayout) inflatedView.findViewById(R.id.explore_image_button_hotels);
        hotelsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startSearch(GogoGlobals.HOTELS);
            }
        });

        RelativeLayout thingsButton = (RelativeLayout) inflatedView.findViewById(R.id.explore_image_button_things);
        thingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startSearch(GogoGlobals.ATTRACTIONS);
            }
        });

        RelativeLayout moreCategories = (RelativeLayout) inflatedView.findViewById(R.id.explore_image_button_more_categories);
        moreCategories.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The location is read at tap time so the newest fix held by the application is
                // sent.
                GogoDroidApplication app = GogoDroidApplication.getApp();
                location = app.mCurrentLocation;
                Intent more = new Intent(getActivity(), ExploreCategoriesListActivity.class);

                // Check if real entity pass info to search.
                if (
                        mDestinationsData == null || mDestinationsData.isCurrentLocation()) {
                    more.putExtra("location", location);
                } else {
                    // A real place scopes the category list by id, type and name instead of
                    // coordinates.
                    more.putExtra("locationId", mDestinationsData != null ? mDestinationsData.getPlaceId() : null);
                    more.putExtra("locationType", mDestinationsData != null ? mDestinationsData.getPlaceType() : null);
                    more.putExtra("locationName", mDestinationsData != null ? mDestinationsData.getPlaceName() : null);
                }

                startActivity(more);
            }
        });
        // Starts hidden; only updateMoreInfo shows it, and only after the API returns a result.
        inflatedView.findViewById(R.id.explore_button_more).setVisibility(View.GONE);
        return inflatedView;
    }

    @Override
    public void onViewCreated(View view) {
        getImagesFromCityInformation();
    }

    /**
     * Formats the place name into the explore_read_more string and renders it as HTML; tapping
     * opens Topic2Activity with the place id and type. It is called only from the callback after a
     * non-null result, and that request is only sent when mDestinationsData is set.
     */
    private void updateMoreInfo() {
        Button readMoreBtn = (Button) inflatedView.findViewById(R.id.explore_button_more);

        String readMoreTxt = String.format(getString(R.string.explore_read_more), mDestinationsData.getPlaceName());
        readMoreBtn.setText(Html.fromHtml(readMoreTxt));

        readMoreBtn.setVisibility(View.VISIBLE);
        readMoreBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent topic = new Intent(getActivity(), Topic2Activity.class);
                topic.putExtra("placeId", mDestinationsData != null ? mDestinationsData.getPlaceId() : null);
                topic.putExtra("placeType", mDestinationsData != null ? mDestinationsData.getPlaceType() : null);
                startActivity(topic);
            }
        });
    }

    /**
     * A type of -1.0 launches ExploreSearchActivity with no extras at all; any other value is cast
     * to int, so 3.0 is sent as 3.
     */
    private void startSearch(final double type) {
        Log.d(LOGTAG, String.valueOf(mDestinationsData));
        Intent search = new Intent(getActivity(), ExploreSearchActivity.class);
        if (type != -1.0D) {
            search.putExtra("type", (int) type);
            search.putExtra("source", "explore");
            search.putExtra("locationName", mDestinationsData != null ? mDestinationsData.getPlaceName() : null);
            search.putExtra("previous_screen", "explore");

            // The place branch also sends latitude and longitude, and sends the type under
            // "placeType" rather than "locationType".
            if (mDestinationsData == null || mDestinationsData.isCurrentLocation()) {
                GogoDroidApplication app = GogoDroidApplication.getApp();
                location = app.mCurrentLocation;
                search.putExtra("location", location);
            } else {
                search.putExtra("locationId", mDestinationsData.getPlaceId());
                search.putExtra("placeType", mDestinationsData.getPlaceType());
                search.putExtra("lat", mDestinationsData.getLatitude());
                search.putExtra("lng", mDestinationsData.getLongitude());
            }
        }

        startActivity(search);
    }

    /**
     * Returns early without place data, leaving the defaults from onCreateView in place.
     */
    private void getImagesFromCityInformation() {
        if (mDestinationsData == null) return;
        restaurantView = (ImageView) getView().findViewById(R.id.imageView_restaurantBackground);
        hotelView = (ImageView) getView().findViewById(R.id.imageView_hotelsBackground);
        attractionView = (ImageView) getView().findViewById(R.id.imageView_thingsBackground);
        otherView = (ImageView) getView().findViewById(R.id.imageView_moreBackground);
        ZalrezaAPI.getInstance().getInformationFromPlace(aq, mDestinationsData.getPlaceId(), mDestinationsData.getPlaceType(), new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                // A reply that comes after onDestroyView has no tiles to fill.
                if (getView() == null) {
                    return;
                }
                try {
                    JSONObject results = null;
                    // A null reply, such as from a failed request, leaves results null, so no
                    // picture loads and read-more stays hidden.
                    if (json != null) {
                        results = json.getJSONObject("result");
                    }

                    JSONObject restaurant_place = null, hotel_place = null, attraction_place = null;

                    // getJSONObject throws if a key is missing, which skips updateMoreInfo and
                    // every picture load; the empty catch then leaves the default tiles.
                    if (results != null) {
                        restaurant_place = results.getJSONObject("restaurant_place");
                        hotel_place = results.getJSONObject("hotel_place");
                        attraction_place = results.getJSONObject("attraction_place");
                        updateMoreInfo();
                    }

                    // Runs even when results is null, so the more-categories tile always shows its
                    // default image after a reply.
                    otherView.setImageResource(R.drawable.exp_cat_img);
                    String exploreImageType;

                    if (shouldDisplayHighRes) {
                        exploreImageType = "ipad";
                    } else {
                        exploreImageType = "medium";
                    }

                    if (restaurant_place != null) {
                        // A missing has_pictures or media key also throws and abandons the
                        // remaining tiles.
                        if (restaurant_place.getBoolean("has_pictures")) {
                            String restaurantImgUrl = restaurant_place.getJSONObject("media").getString(exploreImageType);
                            // Skips the memory cache, uses the file cache and fades the picture in
                            // over the default drawable.
                            aq.id(R.id.imageView_restaurantBackground).image(restaurantImgUrl, false, true, 0, 0, null, AQuery.FADE_IN);
                        }
                    }

                    if (hotel_place != null) {
                        if (hotel_place.getBoolean("has_pictures")) {
                            String hotelsImgUrl = hotel_place.getJSONObject("media").getString(exploreImageType);
                            aq.id(R.id.imageView_hotelsBackground).image(hotelsImgUrl, false, true, 0, 0, null, AQuery.FADE_IN);
                        }
                    }

                    if (attraction_place != null) {
                        if (attraction_place.getBoolean("has_pictures")) {
                            String thingsToDoImgUrl = attraction_place.getJSONObject("media").getString(exploreImageType);
                            aq.id(R.id.imageView_thingsBackground).image(thingsToDoImgUrl, false, true, 0, 0, null, AQuery.FADE_IN);
                        }
                    }

                } catch (JSONException e) {
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases each tile's image once the view hierarchy is gone; a late callback sees
        // getView() as null and returns before touching them.
        GogoUtils.unbindDrawables(restaurantView);
        GogoUtils.unbindDrawables(hotelView);
        GogoUtils.unbindDrawables(attractionView);
        GogoUtils.unbindDrawables(otherView);

        restaurantView = null;
        hotelView = null;
        attractionView = null;
        otherView = null;
    }

    /**
     * Only affects image loading if called before onViewCreated; later calls change only what
     * subsequent taps send.
     */
    public void setDestinationsData(DestinationsData destinationsData) {
        this.mDestinationsData = destinationsData;
    }
}
