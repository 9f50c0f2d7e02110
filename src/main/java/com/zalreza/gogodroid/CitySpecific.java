/*
 * Compile-time constants for a city setup: zero coordinates, place id "0", an empty place type and
 * the city guide turned off.
 */
package com.zalreza.gogodroid;

public class CitySpecific {
    public static final double LATITUIDE = 0.0;
    public static final double LONGITUDE = 0.0;
    public static final String CITY_NAME = "Universal";
    public static final String PLACE_ID =
            "0";
    public static final String PLACE_TYPE= "";
    public static final boolean CITYGUIDE = false;
}
