package com.zalreza.gogodroid.domain;

import org.json.JSONObject;

/**
 * One "near" suggestion of the city search: a region with id, type and long_name.
 */
public class RegionSearchData {

	private String id, type, longName;

	public RegionSearchData(JSONObject json) {
		id = json.optString("id", null);
		type = json.optString("type", null);
		longName = json.optString("long_name", "");
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getLongName() {
		return longName;
	}
}
