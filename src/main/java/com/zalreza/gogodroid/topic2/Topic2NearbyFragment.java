/*
 * Shows four nearby-search buttons for the place described in the topic JSON the parent hands
 * over, and starts a search when one is tapped. onCreateView inflates the layout, applies the
 * requested minimum height and wires the listeners. It then copies the place's type, name, id and
 * coordinates from mTopicInformation into fields that every listener reads later, so
 * setInformation has to be called before the view is created. displayContents runs once those
 * fields are filled and hides the cities button unless the place type is region-like.
 */
package com.zalreza.gogodroid.topic2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalreza.gogodroid.GogoUtils;
import com.zalreza.gogodroid.NetworkConnectivity;
import com.zalreza.gogodroid.R;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.Button;
import org.json.JSONObject;

public class Topic2NearbyFragment extends Topic2TabFragment{
    
    Button btnRestaurants;
    Button btnThingsToDo;
    Button btnHotels;
    Button btnCities;
    
    /**
     * Coordinates start at 0.0 and are replaced in onCreateView by the address's lat and lng,
     * narrowed from double to float.
     */
    float lat = (float) 0.0;
    float lng = (float) 0.0;
    /**
     * Empty until onCreateView reads the place JSON; all four listeners pass these values
     * unchanged to startSearch.
     */
    String placeType = "";
    String placeId = "";
    String placeName = "";
    
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.topic2_nearby_fragment, container, false);
        
        LinearLayout llView = (LinearLayout) rootView.findViewById(R.id.nearby_layout);
        // Uses the height a parent may have set through setRequestedHeight; otherwise the
        // inherited WRAP_CONTENT value is applied.
        llView.setMinimumHeight(mRequestedHeight);
        
        btnRestaurants = (Button) rootView.findViewById(R.id.topic2_nearby_restaurants_btn);
        btnThingsToDo = (Button) rootView.findViewById(R.id.topic2_nearby_things_btn);
        btnHotels = (Button) rootView.findViewById(R.id.topic2_nearby_hotels_btn);
        btnCities = (Button) rootView.findViewById(R.id.topic2_nearby_cities_btn);
        
        btnRestaurants.setOnClickListener(restaurantsClickListener);
        btnThingsToDo.setOnClickListener(thingsToDoClickListener);
        btnHotels.setOnClickListener(hotelsClickListener);
        btnCities.setOnClickListener(citiesClickListener);
        
        // The address object is nested inside "place", so both levels are read from the same
        // placeInfo.
        JSONObject placeInfo = GogoUtils.getJSONObject(mTopicInformation, "place");
        placeType = GogoUtils.getJSONString(placeInfo, "type");
        placeName = GogoUtils.getJSONString(placeInfo, "name");
        placeId = GogoUtils.getJSONString(placeInfo, "id");

        JSONObject jsonAddress = GogoUtils.getJSONObject(placeInfo, "address");
        lat = (float) GogoUtils.getJSONDouble(jsonAddress, "lat");
        lng = (float) GogoUtils.getJSONDouble(jsonAddress, "lng");
        
        // Must run after placeType is assigned above, because the cities button's visibility is
        // decided from it.
        displayContents();

        // Resets the inherited resize flag to false once this tab's view is built.
        setResizeFlag(false);
        return rootView;

    }
    
    /**
     * All four listeners follow the same steps. Each gets the activity through the parent
     * Topic2Fragment, so this fragment must be nested in one or the cast fails. Each shows the
     * network failure message and stops when offline. Otherwise each calls startSearch with the
     * place fields and its own numeric code, here 5001.0.
     */
    private View.OnClickListener restaurantsClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Topic2Fragment topic2Fragment = (Topic2Fragment)getParentFragment();
            Activity activity = topic2Fragment.getSupportActivity();
            if (NetworkConnectivity.sharedNetworkConnectivity().isConnected() == false) {
                GogoUtils.showNetworkFailureMessage(activity, null);
                return;
            }
            GogoUtils.startSearch(activity, 5001.0, placeType, null, placeId,"topic","topic", placeName, lat, lng);
        }
    };    

    /**
     * Same steps as the restaurants listener, passing 5003.0.
     */
    private View.OnClickListener thingsToDoClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Topic2Fragment topic2Fragment = (Topic2Fragment)getParentFragment();
            Activity activity = topic2Fragment.getSupportActivity();
            if (NetworkConnectivity.sharedNetworkConnectivity().isConnected() == false) {
                GogoUtils.showNetworkFailureMessage(activity, null);
                return;
            }
            GogoUtils.startSearch(activity, 5003.0, placeType, null, placeId,"topic","topic", placeName, lat, lng);
        }
    };

    /**
     * Same steps as the restaurants listener, passing 5002.0.
     */
    private View.OnClickListener hotelsClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Topic2Fragment topic2Fragment = (Topic2Fragment)getParentFragment();
            Activity activity = topic2Fragment.getSupportActivity();
            if (NetworkConnectivity.sharedNetworkConnectivity().isConnected() == false) {
                GogoUtils.showNetworkFailureMessage(activity, null);
                return;
            }
            GogoUtils.startSearch(activity, 5002.0, placeType, null, placeId,"topic","topic", placeName, lat, lng);
        }
    };

    /**
     * Same steps as the restaurants listener, passing 5004.0; this button is only visible for
     * region-like places.
     */
    private View.OnClickListener citiesClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Topic2Fragment topic2Fragment = (Topic2Fragment)getParentFragment();
            Activity activity = topic2Fragment.getSupportActivity();
            if (NetworkConnectivity.sharedNetworkConnectivity().isConnected() == false) {
                GogoUtils.showNetworkFailureMessage(activity, null);
                return;
            }
            GogoUtils.startSearch(activity, 5004.0, placeType, null, placeId,"topic","topic", placeName, lat, lng);
        }
    };
    
    
	/**
	 * Maps any listed region-like type onto the localized region string, then compares against
	 * that string. For example, "City" becomes region and the cities button is VISIBLE, while
	 * "Hotel" stays unchanged and the button is GONE.
	 */
	@Override
    public void displayContents() {
    	// If this is a region, show buttons to 4 tabs
        // Other, just _restaurants, _things, _hotels
        String strType = placeType;
        // With a null type the button keeps whatever visibility the layout gave it.
        if (strType != null) {
        	if (placeType.equals("Region") || placeType.equals("City") || placeType.equals("Country") || placeType.equals("State") || placeType.equals("Continent") || placeType.equals("Neighborhood") || placeType.equals("ProvinceArea1") || placeType.equals("ProvinceArea2") || placeType.equals("ProvinceArea3") || placeType.equals("State") || placeType.equals("SubNationalRegion") || placeType.equals("SubcontinentRegion")) {
            	strType = getString(R.string.region);
            }
            if (strType.equals(getString(R.string.region))) {
            	btnCities.setVisibility(View.VISIBLE);
            } else {
            	btnCities.setVisibility(View.GONE);
            }
        }
    }

}
