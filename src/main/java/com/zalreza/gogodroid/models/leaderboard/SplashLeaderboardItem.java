/*
 * Groups one leaderboard list with the viewer's rank and score, a travel unit, and type and period
 * strings. Only the travel unit has a setter; the other fields are only read through getters.
 */
package com.zalreza.gogodroid.models.leaderboard;

import java.util.List;

public class SplashLeaderboardItem {
    /**
     * Expected values for leaderboardType and leaderboardPeriod; nothing here checks the fields
     * against them, so callers must compare the strings themselves.
     */
    public static final String LEADERBOARD_TYPE_LOCAL = "local";
    public static final String LEADERBOARD_TYPE_GLOBAL = "global";
    public static final String LEADERBOARD_PERIOD_MONTHLY = "monthly";
    public static final String LEADERBOARD_PERIOD_ALL_TIME = "all_time";

    private TravelUnitItem travelUnit;
    private List<LeaderboardItem> leaderboard;
    private UserRankScoreItem userRankScore;
    private String leaderboardType;
    private String leaderboardPeriod;


    public void setTravelUnit(final TravelUnitItem item) {
        travelUnit = item;
    }

    public TravelUnitItem getTravelUnit() {
        return travelUnit;
    }

    public UserRankScoreItem getUserRankScore() {
        return userRankScore;
    }

    public String getLeaderboardType() {
        return leaderboardType;
    }

    public String getLeaderboardPeriod() {
        return leaderboardPeriod;
    }

    public List<LeaderboardItem> getLeaderboard() {
        return leaderboard;
    }
}
