/*
 * Hosts a GogoMapFragment and builds the Intents that launch it. The static factories chain down
 * to newMapInstance, which sets MapType (0 topic, 1 search, 2 trips) and the "type" extra, and
 * each layer adds its own extras on top. onCreate reads those extras before super.onCreate to
 * choose a theme. On first creation it then adds the fragment under the tag "GogoMapFragment".
 * onOptionsItemSelected and onBackPressed look the fragment up by that tag and call setResults
 * before leaving.
 */
package com.zalreza.gogodroid.map;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.zalreza.gogodroid.exploresearch.ExploreSearchInternalData;
import com.zalreza.gogodroid.minitopic.SlidingUpPanelLayout;
import com.zalreza.utilities.GogoUIUtils;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.app.GogoActivity;
import com.google.android.gms.maps.model.LatLngBounds;

public class GogoMapActivity extends GogoActivity {

    /**
     * Adds a topicSearchCategory to a topic map; onCreate prefers this category over topicType
     * when theming.
     */
    public static Intent newNearbyTopicMapInstance(Context context, double lat, double lng, String id,
                                                   String strType, String strName, int iCategory) {
        Intent mapIntent = newTopicMapInstance(context, lat, lng, id, strType, strName);
        mapIntent.putExtra("topicSearchCategory", iCategory);
        return mapIntent;
    }

    public static Intent newTopicMapInstance(Context context, double lat, double lng, String id,
                                             String strType, String strName) {
        // MapType 0 with type 0; the topic's name, position, id and type travel in their own
        // extras.
        Intent mapIntent = newMapInstance(context, 0, 0);
        mapIntent.putExtra("topicName", strName);
        mapIntent.putExtra("topicLat", lat);
        mapIntent.putExtra("topicLng", lng);
        mapIntent.putExtra("topicId", id);
        mapIntent.putExtra("topicType", strType);

        return mapIntent;
    }

    public static Intent newTripsMapInstance(Context context, long lTripdId,
                                             String activeTripItemsJson) {
        // For MapType 2, onCreate falls through to the "type" branch, so the theme comes from
        // category 5005.
        Intent mapIntent = newMapInstance(context, 2, 5005);
        mapIntent.putExtra("tripId", lTripdId);
        mapIntent.putExtra("tripItems", activeTripItemsJson);

        return mapIntent;
    }

    /**
     * Extends the bounds overload with a POI id, the search text, an optional place and an
     * optional trip id.
     */
    public static Intent newSearchMapInstance(Context context, int iSearchType, int iPoiId,
                                              String search, ExploreSearchInternalData searchData, String searchName, String mixpanelLocationId, String mixpanelLocationName, String splashboardLocation, boolean isCurrentLocation, String placeName, double lat, double lng, String tripId, LatLngBounds bounds) {
        Intent mapIntent = newSearchMapInstance(context, iSearchType, bounds, searchData, searchName, mixpanelLocationId,
                mixpanelLocationName, splashboardLocation, isCurrentLocation);
        mapIntent.putExtra("poiId", iPoiId);
        mapIntent.putExtra("search", search);
        // The place is stored only when its name is not blank and both coordinates are nonzero.
        // For example, a place at latitude 0.0 is left out even when it has a name.
        if (!StringUtils.isNullOrBlank(placeName) && lat != 0.0 && lng != 0.0) {
            mapIntent.putExtra("topicName", placeName);
            mapIntent.putExtra("topicLat", lat);
            mapIntent.putExtra("topicLng", lng);
        }
        // A tripId here turns this MapType 1 intent into a trip-themed map in onCreate (category
        // 5005). Long.valueOf throws NumberFormatException on a non-numeric string.
        if (tripId != null) {
            mapIntent.putExtra("tripId", Long.valueOf(tripId));
        }
        return mapIntent;
    }

    public static Intent newSearchMapInstance(Context context, int iSearchType, LatLngBounds bounds, ExploreSearchInternalData searchData, String searchName, String mixpanelLocationId, String mixpanelLocationName, String splashboardLocation, boolean isCurrentLocation) {
        Intent mapIntent = newSearchMapInstance(context, iSearchType, searchData, searchName, mixpanelLocationId,
                mixpanelLocationName, splashboardLocation, isCurrentLocation);
        // LatLngBounds is Parcelable, so it can go straight into the extras.
        mapIntent.putExtra("mapBounds", bounds);
        return mapIntent;
    }

    /**
     * Common base for search maps: MapType 1 with the caller's search type, which onCreate uses
     * for the theme unless a positive tripId is present.
     */
    private static Intent newSearchMapInstance(Context context, int iSearchType, ExploreSearchInternalData searchData, String searchName, String mixpanelLocationId, String mixpanelLocationName, String splashboardLocation, boolean isCurrentLocation) {
        Intent mapIntent = newMapInstance(context, 1, iSearchType);
        mapIntent.putExtra("searchData", searchData);
        mapIntent.putExtra("searchName", searchName);
        mapIntent.putExtra("mixpanel_placeid", mixpanelLocationId);
        mapIntent.putExtra("mixpanel_placename", mixpanelLocationName);
        mapIntent.putExtra("splashboardLocation", splashboardLocation);
        mapIntent.putExtra("isCurrentLocation", isCurrentLocation);
        return mapIntent;
    }

    /**
     * Root of every factory. MapType selects the theming branch in onCreate, and "type" carries
     * the search category that branch reads.
     */
    private static Intent newMapInstance(Context context, int iMapType, int iSearchType) {
        Intent mapIntent = new Intent(context, GogoMapActivity.class);
        mapIntent.putExtra("MapType", iMapType);

        // TODO: Remove the type and set the appropriate key for each use
        mapIntent.putExtra("type", iSearchType);

        return mapIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup the correct theme for this activity based on the data passed in the intent
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            int iThemeResourceId;

            // Depending on the type of map activity we need to set a specific theme to be
            // passed along to the fragment
            int iMapType = extras.getInt("MapType");
            if (iMapType == 0) {
                // These are the subtopics map related to a single topic
                if (extras.containsKey("topicSearchCategory")) {
                    // Only intents from newNearbyTopicMapInstance carry topicSearchCategory.
                    int iSearchCategory = extras.getInt("topicSearchCategory");
                    iThemeResourceId = GogoUIUtils.getSearchCategoryTheme(iSearchCategory);
                } else {
                    // There's no topic search category so it's simply a subtopic
                    iThemeResourceId = GogoUIUtils.getCategoryTheme(extras.getString("topicType"));
                }
            } else {
                // This is search / explore (no topic) map type
                // TODO: refactor internals of the map fragment to just pass the theme resource id!
                long lTripId = extras.getLong("tripId");
                // getLong returns 0 when tripId is absent. For example, a search intent built with
                // tripId "42" has MapType 1 and tripId 42, so the theme comes from 5005 whatever
                // "type" holds.
                if (iMapType == 1 && lTripId > 0) {
                    // It's a trip if it has an ID and it's an explore type of search
                    iThemeResourceId = GogoUIUtils.getSearchCategoryTheme(5005);
                } else {
                    // Covers MapType 1 without a trip, and MapType 2, whose "type" is already
                    // 5005.
                    int iSearchCategory = extras.getInt("type");
                    iThemeResourceId = GogoUIUtils.getSearchCategoryTheme(iSearchCategory);
                }
            }

            // Apply the determined theme
            setTheme(iThemeResourceId);
        }

        // setTheme has already run by this point, so the chosen theme is in effect for any views
        // created from here on.
        super.onCreate(savedInstanceState);

        // A restored activity gets its fragment back from the FragmentManager; adding another here
        // would create a duplicate under the same tag.
        if (savedInstanceState == null) {
            // Create the map fragment
            GogoMapFragment f = new GogoMapFragment();

            // Add the fragment to the content view
            FragmentManager fm = getSupportFragmentManager();

            FragmentTransaction ft = fm.beginTransaction();
            // The tag is how onOptionsItemSelected and onBackPressed find this fragment again.
            ft.add(android.R.id.content, f, "GogoMapFragment");
            ft.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Assumes the fragment added in onCreate is attached under this tag.
        GogoMapFragment mapFragment = (GogoMapFragment) getSupportFragmentManager().findFragmentByTag("GogoMapFragment");

        // Up navigation calls setResults first, then lets the base class handle the item.
        if (item.getItemId() == android.R.id.home) {
            mapFragment.setResults();
        }

        return super.onOptionsItemSelected(item);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        GogoMapFragment mapFragment = (GogoMapFragment) getSupportFragmentManager().findFragmentByTag("GogoMapFragment");
        SlidingUpPanelLayout slidingUpPanelLayout = mapFragment.getSlidingUpPanelLayout();

        // Check if we have to close sliding up panel first
        if (slidingUpPanelLayout != null && (slidingUpPanelLayout.isPanelExpanded() || slidingUpPanelLayout.isPanelAnchored())) {
            // The press is consumed here, so a second Back press is needed to leave the map.
            slidingUpPanelLayout.collapsePanel();

            return;
        }

        // setResults runs before super.onBackPressed, so it happens before the activity finishes.
        mapFragment.setResults();
        super.onBackPressed();
    }
}
