package com.zalreza.utilities.maps;

import android.content.Context;
import android.location.Location;

import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes into each place of a list its distance from the user (the "distance" string, in the
 * user's unit), from the place's address lat/lng.
 */
public class DistanceHelper {

	/**
	 * Returns the same array. Without a current location, or for a place without coordinates,
	 * nothing is written.
	 */
	public static JSONArray calculateDistance(Context context, JSONArray places, Location current) {
		if (places == null || current == null) {
			return places;
		}
		for (int i = 0; i < places.length(); i++) {
			JSONObject place = places.optJSONObject(i);
			JSONObject address = GogoUtils.getJSONObject(place, "address");
			if (address == null || !address.has("lat") || !address.has("lng")) {
				continue;
			}
			Location placeLocation = new Location("zalreza");
			placeLocation.setLatitude(GogoUtils.getJSONDouble(address, "lat"));
			placeLocation.setLongitude(GogoUtils.getJSONDouble(address, "lng"));
			GogoUtils.putJSONString(place, "distance", StringUtils.getDistanceString(current, placeLocation));
		}
		return places;
	}
}
