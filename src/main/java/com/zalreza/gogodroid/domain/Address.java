package com.zalreza.gogodroid.domain;

import org.json.JSONObject;

/**
 * Address of a place in a search result: coordinates "lat"/"lng" and the street text "address".
 * Missing keys leave 0 or an empty string.
 */
public class Address {

    private String address;
    private double latitude, longitude;

    public Address(JSONObject addressJson) {
        address = addressJson.optString("address", "");
        latitude = addressJson.optDouble("lat", 0);
        longitude = addressJson.optDouble("lng", 0);
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
