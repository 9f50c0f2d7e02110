package com.zalreza.gogodroid.domain;

import org.json.JSONObject;

/**
 * One entry of a restaurant's "cuisines" list ({id, name}); it prints as its name.
 */
public class Cuisine {

    private String id, name;

    public Cuisine(JSONObject cuisineJson) {
        id = cuisineJson.optString("id", null);
        name = cuisineJson.optString("name", "");
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
