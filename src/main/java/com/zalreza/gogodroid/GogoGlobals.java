/*
 * Holds app-wide constants, grouped by number range: place kinds at 5001–5006 (as doubles),
 * request codes at 4000–4013 and 9000, trip results at 6000–6001, menu ids at 7000–7004, and a
 * notification id at 8000. It also holds location update settings, dotted action names with their
 * short extra keys, weather codes 1–11 and expertise levels 1–6.
 */
package com.zalreza.gogodroid;

public class GogoGlobals {

	/**
	 * Typed double, not int, so comparisons with these use floating point.
	 */
	public static final double RESTAURANTS = 5001;
	public static final double HOTELS = 5002;
	public static final double ATTRACTIONS = 5003;
	public static final double CITIES = 5004;
	public static final double TRIPS = 5005;
	public static final double REGIONS = 5006;
	
	
	/**
	 * Two small codes, distinct from each other, with no dotted name.
	 */
	public static final int INTENT_ACTION_ADD = 1;
	public static final int INTENT_ACTION_REMOVE = 2;
	
	/**
	 * Request codes must stay distinct from each other, since equal values could not be told apart
	 * when matched.
	 */
	public final static int MAP_REQUEST = 4002;
	public final static int TRIP_PROPERTIES_REQUEST = 4003;
	public final static int FRIENDS_SEARCH_REQUEST = 4004;
	public final static int WRITE_REVIEW_REQUEST = 4005;
	public final static int CHOOSE_IMAGE_REQUEST = 4006;
	public final static int CUSTOMIZE_REQUEST = 4007;
	public final static int CHOOSE_LOC_REQUEST = 4008;
	public final static int GLOBAL_SEARCH_REQUEST = 4009;
	public final static int EMAIL_SIGNIN_REQUEST = 4010;
	public final static int GENERIC_SIGNIN_REQUEST = 4011;
	public final static int SEARCH_FILTERS_REQUEST = 4012;
	public final static int DOUBLE_SEARCH_REQUEST = 4013;
	
	public final static int TRIP_DELETED = 6000;
	public final static int TRIP_UPDATED = 6001;
	
	/**
	 * Sits just below MAP_REQUEST, making 4000–4013 one contiguous block.
	 */
	public final static int ADDAPLACE_REQUEST = 4000;
	public final static int DIDYOUMEAN_REQUEST = 4001;
	
	public final static int GOOGLE_PLUS_REQUEST = 9000;
	
	public final static int MENU_GROUP = 7000;
	public final static int MENU_SEARCH = 7001;
	public final static int MENU_MAP = 7002;
	public final static int MENU_SHARE = 7003;
	public final static int MENU_PLUS = 7004;
	
	public final static int NOTIFICATION_LOCAL_REMINDER = 8000; 
	
	/**
	 * The products work out to 5000 here and in LOCATION_UPDATE_FASTEST, and 300000 in the BIG
	 * interval, which is sixty times larger; the BIG displacement is a thousand times
	 * LOCATION_DISPLACEMENT.
	 */
	public final static int LOCATION_UPDATE_INTERVAL = 5 * 1000;
	public final static int LOCATION_UPDATE_FASTEST = 5 * 1000;
	public final static int LOCATION_DISPLACEMENT = 5;	
	public final static int LOCATION_DISPLACEMENT_BIG = 5000;	
	public final static int LOCATION_UPDATE_INTERVAL_BIG = 5 * 60 * 1000;
	
	public static final String INTENT_UPDATE_PLACE_LIST = "com.zalreza.gogodroid.trips.updateplacelist";
	public static final String INTENT_UPDATE_PLACE_LIST_EX = "com.zalreza.gogodroid.trips.updateplacelistex";
	/**
	 * Short key strings, unlike the full dotted names around them.
	 */
	public static final String INTENT_UPDATE_PLACE_LIST_PLACE_ID = "placeid";
	public static final String INTENT_UPDATE_PLACE_LIST_PLACE_TYPE = "placetype";
	public static final String INTENT_UPDATE_PLACE_LIST_ACTION = "action";
	public static final String INTENT_UPDATE_TRIP_LIST = "com.zalreza.gogodroid.trips.updatetriplist";
	public static final String INTENT_TRIBES_UPDATE = "com.zalreza.gogodroid.tribes.update";
	public static final String INTENT_WEATHER_SETTINGS_UPDATE = "com.zalreza.gogodroid.account.weather";
	
	/**
	 * Weather codes run contiguously from 1 to 11 with no gaps.
	 */
	public static final int WEATHER_SUNNY = 1;
	public static final int WEATHER_PARTLY_CLOUDY = 2;
	public static final int WEATHER_CLOUDY = 3;
	public static final int WEATHER_RAIN = 4;
	public static final int WEATHER_SNOW = 5;
	public static final int WEATHER_SLEET = 6;
	public static final int WEATHER_THUNDERSTORMS = 7;
	public static final int WEATHER_HAIL = 8;
	public static final int WEATHER_TORRENTIAL_RAIN = 9;
	public static final int WEATHER_CLEAR = 10;
	public static final int WEATHER_PARTLY_NIGHT = 11;
	
	/**
	 * Levels run 1 to 6 in order, so a higher number means a higher level.
	 */
	public static final int EXPERTISE_TOURIST = 1;
	public static final int EXPERTISE_SCOUT = 2;
	public static final int EXPERTISE_EXPLORER = 3;
	public static final int EXPERTISE_CONNOISSEUR = 4;
	public static final int EXPERTISE_EXPERT = 5;
	public static final int EXPERTISE_GURU = 6;
	
	/**
	 * Kept equal to EXPERTISE_GURU by hand, so adding a level means raising this too.
	 */
	public static final int EXPERTISE_HIGHEST_LEVEL = 6; 
	/**
	 * The only non-final field here, so any code can reassign it at runtime.
	 */
	public static String BROWSER_APP_GOOGLE_API_KEY = "YOUR_GOOGLE_API_KEY";
}
