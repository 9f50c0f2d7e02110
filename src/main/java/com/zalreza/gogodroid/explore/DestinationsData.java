package com.zalreza.gogodroid.explore;

/**
 * The destination the explore tab searches around: a region (id, type, name, coordinates) or the
 * current location. Stored in the preferences as Gson JSON, so it holds plain fields only.
 */
public class DestinationsData {

	private String placeId;
	private String placeType;
	private String placeName;
	private boolean currentLocation;
	private double latitude;
	private double longitude;

	public DestinationsData(String placeId, String placeType, String placeName) {
		this(placeId, placeType, placeName, false);
	}

	public DestinationsData(String placeId, String placeType, String placeName, boolean currentLocation) {
		this.placeId = placeId;
		this.placeType = placeType;
		this.placeName = placeName;
		this.currentLocation = currentLocation;
	}

	public String getPlaceId() {
		return placeId;
	}

	public String getPlaceType() {
		return placeType;
	}

	public String getPlaceName() {
		return placeName;
	}

	public boolean isCurrentLocation() {
		return currentLocation;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		return "DestinationsData{placeId=" + placeId + ", placeType=" + placeType + ", placeName=" + placeName
				+ ", currentLocation=" + currentLocation + ", lat=" + latitude + ", lng=" + longitude + "}";
	}
}
