package com.zalreza.gogodroid.managers;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.models.leaderboard.LeaderboardItem;

/**
 * The logged-in user.
 */
public class ProfileManager {

	public static boolean isLoggedIn() {
		return ZalrezaAPI.getInstance().isTokenOk();
	}

	/** The current user's data (from the last user info download), or null when not loaded. */
	public static LeaderboardItem getUserItem() {
		GogoDroidApplication app = GogoDroidApplication.getApp();
		if (app.userInfo == null) {
			return null;
		}
		return GsonManager.getGson().fromJson(app.userInfo.toString(), LeaderboardItem.class);
	}
}
