package com.zalreza.gogodroid.domain;

import org.json.JSONObject;

/**
 * One "find" suggestion of the global search: a place (with a non-empty address) or a search term
 * (empty address). Keys: id, type, name, address.
 */
public class CategorySearchData {

	private String id, type, name, address;

	public CategorySearchData(JSONObject json) {
		id = json.optString("id", null);
		type = json.optString("type", null);
		name = json.optString("name", "");
		address = json.optString("address", "");
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}
}
