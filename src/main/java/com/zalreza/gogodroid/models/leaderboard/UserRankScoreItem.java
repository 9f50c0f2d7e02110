package com.zalreza.gogodroid.models.leaderboard;

/**
 * The current user's place on a leaderboard; rank -1 means not ranked yet.
 */
public class UserRankScoreItem {
    private String userId;
    private int rank;

    public String getUserId() {
        return userId;
    }

    public int getRank() {
        return rank;
    }
}
