package com.zalreza.utilities;

import android.content.Context;

import com.zalreza.gogodroid.GogoDroidApplication;

/**
 * Keeps the background place-visit tracking ("placer") in step with the user's state: it may run
 * only while a user is signed in. The state is kept in the "placer_enabled" preference.
 */
public class PlacerHelper {
	private static final String PREF_PLACER_ENABLED = "placer_enabled";

	public static void updatePlacerStatus(Context context) {
		GogoDroidApplication app = (GogoDroidApplication) context.getApplicationContext();
		app.setBooleanPreference(PREF_PLACER_ENABLED, GogoUtils.isLoggedIn());
	}
}
