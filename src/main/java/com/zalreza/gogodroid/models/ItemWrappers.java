/*
 * Nests a holder whose public result field carries one splash leaderboard payload.
 */
package com.zalreza.gogodroid.models;

import com.zalreza.gogodroid.models.leaderboard.SplashLeaderboardItem;

public class ItemWrappers {
    public static class SplashboardLeaderboardItemWrapper {
        public SplashLeaderboardItem result;
    }
}
