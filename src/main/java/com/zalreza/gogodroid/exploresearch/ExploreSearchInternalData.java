/*
 * Holds one explore search's parameters and travels between screens as a serialized intent extra,
 * such as the map screen's "searchData". The sort dialog and the map refresh edit it in place. Its
 * fields are public and also reachable through plain getters and setters. applySearchFilterData
 * copies the filter fields from another instance, and resetSearchFilterData restores their
 * defaults; both leave type, source, place, find, trip and search-string fields untouched.
 */
package com.zalreza.gogodroid.exploresearch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ExploreSearchInternalData implements Serializable {
	
	/**
	 * A fixed id keeps instances compatible when they are serialized into and read back from
	 * intents.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * "auto" is the starting distance, and resetSearchFilterData restores it.
	 */
	public String distance = "auto";
	public int type = 0;
	public String locationName = null;
	
	public String placeId = null;
	public String placeType = null;
	
	/**
	 * The sort dialog writes best_match, my_network, distance, ratings or nightly_rate_usd here;
	 * null means no sort was chosen.
	 */
	public String sortType = null;
	
	public String cuisineName = null;
	public String cuisineId = null;
	
	/**
	 * The sort dialog switches this between "explore" and "explore_hotels" depending on the hotel
	 * filters.
	 */
	public String source = null;
	public String findId = null;
	public String findType = null;
	
	public String averageRating = null;
	
	public ArrayList<String> hotelClass = null;
	public String hotelCheckin = null;
	public String hotelCheckout = null;
	public String averagePrice = null;
	public String maxHotelValue = null;
	public String minHotelValue = null;
	
	public String tripId = null;
	public String searchString = null;
	public String mTripPlaceIds = null;

    /**
     * These lists start empty rather than null, and both filter methods replace them with new
     * lists.
     */
    public List<String> tribeIdList = new ArrayList<String>();
    public List<String> tribeNameList = new ArrayList<String>();


    public ExploreSearchInternalData()
	{
	}

	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public String getSource() { return source; }
	public void setSource(String source) { this.source = source; }
	public String getLocationName() { return locationName; }
	public void setLocationName(String locationName) { this.locationName = locationName; }
	public String getPlaceId() { return placeId; }
	public void setPlaceId(String placeId) { this.placeId = placeId; }
	public void setPlaceType(String placeType) { this.placeType = placeType; }
	public String getFindId() { return findId; }
	public void setFindId(String findId) { this.findId = findId; }
	public void setFindType(String findType) { this.findType = findType; }
	public void setCuisineId(String cuisineId) { this.cuisineId = cuisineId; }
	public String getSearchString() { return searchString; }
	public void setSearchString(String searchString) { this.searchString = searchString; }
	public void setDistance(String distance) { this.distance = distance; }
	public void setHotelCheckin(String hotelCheckin) { this.hotelCheckin = hotelCheckin; }
	public void setHotelCheckout(String hotelCheckout) { this.hotelCheckout = hotelCheckout; }
	public List<String> getTribeIdList() { return tribeIdList; }

	/** Takes over the filter settings (sort, distance, rating, price, class, cuisine, tribes, dates) of a saved search. */
	public void applySearchFilterData(ExploreSearchInternalData saved) {
		sortType = saved.sortType;
		distance = saved.distance;
		averageRating = saved.averageRating;
		averagePrice = saved.averagePrice;
		hotelClass = saved.hotelClass;
		cuisineName = saved.cuisineName;
		cuisineId = saved.cuisineId;
		hotelCheckin = saved.hotelCheckin;
		hotelCheckout = saved.hotelCheckout;
		tribeIdList = new ArrayList<String>(saved.tribeIdList);
		tribeNameList = new ArrayList<String>(saved.tribeNameList);
	}

	/** Puts the filter settings back to their starting values. */
	public void resetSearchFilterData() {
		sortType = null;
		distance = "auto";
		averageRating = null;
		averagePrice = null;
		hotelClass = null;
		cuisineName = null;
		cuisineId = null;
		hotelCheckin = null;
		hotelCheckout = null;
		tribeIdList = new ArrayList<String>();
		tribeNameList = new ArrayList<String>();
	}

    @Override
    public String toString() {
        // Text for logging. The tribe lists are left out, and %n puts a line break after the type.
        return String.format("ExploreSearchInternalData ----> searchString: %s, distance: %s, type: %d%n, locationName: %s, placeId: %s, placeType: %s, sortType: %s, cuisineName: %s, cuisineId: %s, source: %s," +
                " findId: %s, findType: %s, averageRating: %s, hotelChecking: %s, hotelCheckout: %s, averagePrice: %s, maxHotelValue: %s, minHotelValue: %s, tripId: %s, mTripPlaceIds: %s",
                searchString, distance, type, locationName, placeId, placeType, sortType, cuisineName, cuisineId, source, findId, findType, averageRating, hotelCheckin, hotelCheckout,
                averagePrice, maxHotelValue, minHotelValue, tripId, mTripPlaceIds);
    }
}
