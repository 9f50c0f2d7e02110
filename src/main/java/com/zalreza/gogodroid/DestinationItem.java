/*
 * Plain holder for one destination's place id, name, type and resource ids.
 */
package com.zalreza.gogodroid;

public class DestinationItem {
	public String placeId;
	public String placeName;
	
	public String placeType;
	public int imageRes;
	public int stringRes;
}
