/*
 * A read-only model of one review: Gson fills the private fields from snake_case keys, so
 * created_at becomes createdAt, and the getters return them, with the author nested as a
 * LeaderboardItem.
 */
package com.zalreza.gogodroid.models;

import com.zalreza.gogodroid.models.leaderboard.LeaderboardItem;

/**
 * A review as the backend sends it (filled by GsonManager's Gson).
 */
public class ReviewItem {
    private String id;
    private float rating;
    private String description;
    private String createdAt;
    private LeaderboardItem user;

    public String getId() {
        return id;
    }

    public float getRating() {
        return rating;
    }

    public String getDescription() {
        return description;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public LeaderboardItem getUser() {
        return user;
    }
}
