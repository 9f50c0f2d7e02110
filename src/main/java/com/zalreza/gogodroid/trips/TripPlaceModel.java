/*
 * Reads the fields of one trip place straight from its JSON each time a getter is called, without
 * caching anything. The display type falls back to the type, and the added-by user and the
 * recommendations are built from their nested JSON when asked for.
 */
package com.zalreza.gogodroid.trips;

import com.zalreza.gogodroid.UserModel;
import com.zalreza.utilities.GogoUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A place of a trip: {id (the place's id), type, name, display_type, lat, lng, thumb, added_by
 * (user), recommendations[]}.
 */
public class TripPlaceModel {

    private final JSONObject mPlace;

    public TripPlaceModel(JSONObject place) {
        // The JSON is kept as given and read lazily, so a missing key shows up only when its
        // getter is called.
        mPlace = place;
    }

    public long getId() {
        return GogoUtils.getJSONLong(mPlace, "id");
    }

    public String getType() {
        return GogoUtils.getJSONString(mPlace, "type");
    }

    public String getName() {
        return GogoUtils.getJSONString(mPlace, "name");
    }

    /** The section the place is listed under; its type when the server gives none. */
    public String getDisplayType() {
        String displayType = GogoUtils.getJSONString(mPlace, "display_type");
        // An empty display_type is treated the same as a missing one.
        if (displayType == null || displayType.length() == 0)
            displayType = getType();
        // The result is never null. For example, with no display_type and no type it is "", so
        // callers can group places by it safely.
        return displayType != null ? displayType : "";
    }

    public double getLat() {
        return GogoUtils.getJSONDouble(mPlace, "lat");
    }

    public double getLng() {
        return GogoUtils.getJSONDouble(mPlace, "lng");
    }

    public String getThumbURL() {
        return GogoUtils.getJSONString(mPlace, "thumb");
    }

    public UserModel getAddedBy() {
        JSONObject user = GogoUtils.getJSONObject(mPlace, "added_by");
        // The result is null when the place has no added_by object.
        return user != null ? UserModel.parseRawUser(user) : null;
    }

    public ArrayList<RecommendationModel> getRecommendations() {
        JSONArray recommendations = GogoUtils.getJSONArray(mPlace, "recommendations");
        // The result is null when the array is absent, but an empty list when the array is present
        // with no entries.
        if (recommendations == null)
            return null;
        // Every call builds a new list of new RecommendationModel objects from the JSON.
        ArrayList<RecommendationModel> list = new ArrayList<RecommendationModel>();
        for (int i = 0; i < recommendations.length(); i++) {
            list.add(new RecommendationModel(recommendations.optJSONObject(i)));
        }
        return list;
    }
}
