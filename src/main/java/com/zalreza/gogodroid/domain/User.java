/*
 * Holds a user profile read from JSON in the constructor, plus a list of tribes that starts empty
 * and is filled only through addTribe, which the Review constructor calls for each "user_tribes"
 * entry. The key constants mirror some of the literals the constructor reads; several, such as the
 * follower, hometown and full name keys, are not read here.
 */
package com.zalreza.gogodroid.domain;

import com.zalreza.gogodroid.tribes.Tribe;
import com.zalreza.utilities.GogoUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class User {
    private String id;
    private String displayName;
    private String pictureLargeUrl;
    private String pictureMediumUrl;
    private int numberOfFollowing;
    private int numberOfPostcards = 0;
    private int numberOfReviews = 0;
    private boolean pro;

    /**
     * Returned as is by getTribeList, so callers share and can change this same list.
     */
    private List<Tribe> tribeList = new ArrayList<Tribe>();

    public static final String DISPLAY_NAME = "display_name";
    public static final String LARGE_IMAGE = "picture_large";
    public static final String FOLLOWING = "following_count";
    public static final String FOLLOWERS = "followers_count";
    public static final String POSTCARDS = "postcards_count";
    public static final String REVIEWS = "reviews_count";
    public static final String IS_PRO = "is_pro";
    public static final String HOMETOWN_ID = "hometown_id";
    public static final String HOMETOWN_NAME = "hometown_name";
    public static final String FULL_NAME = "full_name";

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPictureLargeUrl() {
        return pictureLargeUrl;
    }

    public String getPictureMediumUrl() {
        return pictureMediumUrl;
    }

    public int getNumberOfFollowing() {
        return numberOfFollowing;
    }

    public int getNumberOfPostcards() {
        return numberOfPostcards;
    }

    public int getNumberOfReviews() {
        return numberOfReviews;
    }

    public boolean isPro() {
        return pro;
    }

    public User(JSONObject user) {
        this.id= GogoUtils.getJSONString(user,"id");
        this.displayName = GogoUtils.getJSONString(user, "display_name");
        this.pictureLargeUrl = GogoUtils.getJSONString(user, "picture_large");
        this.pictureMediumUrl = GogoUtils.getJSONString(user, "picture_medium");
        // The 0 initializers of the counts are overwritten with whatever the helper returns for
        // each key.
        this.numberOfPostcards = GogoUtils.getJSONInt(user,"postcards_count");
        this.numberOfFollowing = GogoUtils.getJSONInt(user,"following_count");
        this.numberOfReviews = GogoUtils.getJSONInt(user,"reviews_count");
        // Passes false as the default argument for the "is_pro" flag.
        this.pro = GogoUtils.getJSONBool(user,"is_pro", false);
    }

    /**
     * Nothing checks for null or duplicates, so the same tribe added twice appears twice.
     */
    public void addTribe(Tribe tribe) {
        tribeList.add(tribe);
    }

    public List<Tribe> getTribeList() {
        return tribeList;
    }
}
