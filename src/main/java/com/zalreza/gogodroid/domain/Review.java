/*
 * Builds a review from a JSON object, copying each field only when its key is present, and also
 * carries display state for folding the review text in a list. The constructor parses the author
 * into a User first and then adds the "user_tribes" entries to that User, while "tribes" go into
 * the review's own list. The folding fields and the attached view are never set from JSON; callers
 * fill them through the setters.
 */
package com.zalreza.gogodroid.domain;

import android.util.Log;
import android.view.View;

import com.zalreza.gogodroid.tribes.Tribe;
import com.zalreza.utilities.GogoUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Review {
    private String id;

    private String description;
    public static final String DESCRIPTION = "description";

    /**
     * Stays 0 when the JSON has no "rating" key or parsing stops before reaching it.
     */
    private float rating = 0;
    public static final String RATING = "rating";

    private User user;
    private JSONObject mUserData = null;

    private List<Tribe> tribeList = new ArrayList<Tribe>();

    private int helpfulVotes = 0;
    private boolean markedByUser = false;

    private String updatedAt;
    private String createdAt;

    /**
     * Set by callers through setOriginalSize and setExpandedHeight and read back through
     * getOriginalHeight and getExpandedSize; the method names differ, but each setter and getter
     * pair shares one field.
     */
    private int originalSize = 0;
    private int expandedSize = 0;
    /**
     * Starts true, so a new review counts as folded until setIsFolded(false) is called.
     */
    private boolean isFolded = true;
    private String mTruncatedDescription = "";

    public View mView = null;

    public String getId() {
        return id;
    }

    public float getRating() {
        return rating;
    }

    public String getDescription() {
        return description;
    }

    public User getUser() {
        return user;
    }

    public List<Tribe> getTribeList() {
        return tribeList;
    }

    public int getHelpfulVotes() {
        return helpfulVotes;
    }

    public void setHelpfulVotes(int helpfulVotes) {
        this.helpfulVotes = helpfulVotes;
    }

    public boolean isMarkedByUser() {
        return markedByUser;
    }

    public void setMarkedByUser(boolean markedByUser) {
        this.markedByUser = markedByUser;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public int getExpandedSize() {
        return expandedSize;
    }

    public void setExpandedHeight(int expandedHeight) {
        this.expandedSize = expandedHeight;
    }

    public int getOriginalHeight() {
        return originalSize;
    }

    public void setOriginalSize(int originalHeight) {
        this.originalSize = originalHeight;
    }

    public boolean isFolded() {
        return isFolded;
    }

    public void setIsFolded(boolean isFolded) {
        this.isFolded = isFolded;
    }

    public String getTruncatedDescription() {
        return mTruncatedDescription;
    }

    public void setTruncatedDescription(String truncatedDescription) {
        mTruncatedDescription = truncatedDescription;
    }

    public Review() {

    }
    public Review(JSONObject review) {
        // Read before the try block, so the id is set even when a later field throws.
        this.id = GogoUtils.getJSONString(review,"id");

        try {
            if (review.has("rating"))
                this.rating = (float)GogoUtils.getJSONDouble(review,"rating");

            if (review.has("description"))
                this.description = review.getString("description");

            if (review.has("user"))
                this.user = new User(review.getJSONObject("user"));

            if (review.has("user_data"))
                this.mUserData = GogoUtils.getJSONObject(review,"user_data");

            // Relies on "user" having been parsed just above; without a user, the author tribes
            // are skipped and not kept anywhere else.
            if (review.has("user_tribes") && this.user != null) {
                JSONArray tribes = review.getJSONArray("user_tribes");

                for (int i=0; i<tribes.length(); i++) {
                    Tribe tribe = new Tribe(tribes.getJSONObject(i));
                    this.user.addTribe(tribe);
                }
            }

            if (review.has("tribes")) {
                JSONArray tribes = review.getJSONArray("tribes");

                for (int i=0; i<tribes.length(); i++) {
                    Tribe tribe = new Tribe(tribes.getJSONObject(i));
                    this.tribeList.add(tribe);
                }
            }

            if (review.has("helpful_votes"))
                this.helpfulVotes = review.getInt("helpful_votes");

            if (review.has("marked_by_user"))
                this.markedByUser = review.getBoolean("marked_by_user");

            if (review.has("created_at"))
                this.createdAt = review.getString("created_at");

            if (review.has("updated_at"))
                this.updatedAt = review.getString("updated_at");
        } catch (JSONException e) {
            // A JSONException ends parsing at that key. Fields read earlier stay set and later
            // ones keep their defaults, so a half-filled review is returned rather than an error.
            Log.e("Review", e.toString());
        }

    }

    public JSONObject getUserData() {
        return mUserData;
    }
}
