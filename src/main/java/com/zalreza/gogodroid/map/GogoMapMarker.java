package com.zalreza.gogodroid.map;

import com.zalreza.gogodroid.R;

/**
 * Map pins. A marker's snippet holds its place type, prefixed with "list:" when the place is in
 * the user's list, so the pin can be chosen again from the marker alone.
 */
public class GogoMapMarker {

	private static final String LIST_PREFIX = "list:";

	public static String getSnippet(String placeType, boolean isList) {
		return (isList ? LIST_PREFIX : "") + placeType;
	}

	public static boolean isListPin(String snippet) {
		return snippet != null && snippet.startsWith(LIST_PREFIX);
	}

	private static String getType(String snippet) {
		return isListPin(snippet) ? snippet.substring(LIST_PREFIX.length()) : snippet;
	}

	/** The pin of a place type, or of a snippet; list places get the list pin. */
	public static int getMapPin(String snippet) {
		if (isListPin(snippet)) {
			return R.drawable.map_pin_list;
		}
		String type = getType(snippet);
		if ("Restaurant".equalsIgnoreCase(type)) {
			return R.drawable.map_pin_restaurant;
		} else if ("Hotel".equalsIgnoreCase(type)) {
			return R.drawable.map_pin_hotel;
		} else if ("Attraction".equalsIgnoreCase(type)) {
			return R.drawable.map_pin_attraction;
		}
		return R.drawable.map_pin_default;
	}

	public static int getSelectedPinForType(String snippet) {
		if (isListPin(snippet)) {
			return R.drawable.map_pin_list_selected;
		}
		String type = getType(snippet);
		if ("Restaurant".equalsIgnoreCase(type)) {
			return R.drawable.map_pin_restaurant_selected;
		} else if ("Hotel".equalsIgnoreCase(type)) {
			return R.drawable.map_pin_hotel_selected;
		} else if ("Attraction".equalsIgnoreCase(type)) {
			return R.drawable.map_pin_attraction_selected;
		}
		return R.drawable.map_pin_default_selected;
	}

	/** The star pin marking the place a topic map is about. */
	public static int getStarMapPin(String placeType) {
		if ("Restaurant".equalsIgnoreCase(placeType)) {
			return R.drawable.map_star_restaurant;
		} else if ("Hotel".equalsIgnoreCase(placeType)) {
			return R.drawable.map_star_hotel;
		} else if ("Attraction".equalsIgnoreCase(placeType)) {
			return R.drawable.map_star_attraction;
		}
		return R.drawable.map_star_default;
	}
}
