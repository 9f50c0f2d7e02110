package com.zalreza.gogodroid;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Search parameters passed between screens as a serializable intent extra ("searchData"), so every
 * field type must stay serializable. The string filters start null; distance starts as "auto".
 */
public class ExploreSearchInternalData implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	String distance = "auto";
	double type = 0.0;
	String locationName = null;
	
	String placeId = null;
	String placeType = null;
	
	String sortType = null;
	
	String cuisineName = null;
	String cuisineId = null;
	
	String source = null;
	String findId = null;
	String findType = null;
	
	String averageRating = null;
	
	ArrayList<String> hotelClass = null;
	String hotelCheckin = null;
	String hotelCheckout = null;
	String averagePrice = null;
	String maxHotelValue = null;
	String minHotelValue = null;
	
	String tripId = null;
	String searchString = null;
	String mTripPlaceIds = null;

    /**
     * The tribe lists start empty rather than null, and toString leaves them out, along with
     * hotelClass.
     */
    List<String> tribeIdList = new ArrayList<String>();
    List<String> tribeNameList = new ArrayList<String>();


    public ExploreSearchInternalData()
	{
	}

    @Override
    public String toString() {
        // The %n after type puts a line break in the middle of the output.
        return String.format("ExploreSearchInternalData ----> searchString: %s, distance: %s, type: %f%n, locationName: %s, placeId: %s, placeType: %s, sortType: %s, cuisineName: %s, cuisineId: %s, source: %s," +
                " findId: %s, findType: %s, averageRating: %s, hotelChecking: %s, hotelCheckout: %s, averagePrice: %s, maxHotelValue: %s, minHotelValue: %s, tripId: %s, mTripPlaceIds: %s",
                searchString, distance, type, locationName, placeId, placeType, sortType, cuisineName, cuisineId, source, findId, findType, averageRating, hotelCheckin, hotelCheckout,
                averagePrice, maxHotelValue, minHotelValue, tripId, mTripPlaceIds);
    }
}
