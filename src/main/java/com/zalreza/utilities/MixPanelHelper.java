/*
 * Builds analytics events as JSON property maps and tracks them through the Mixpanel instance held
 * by the application object. Each public sender gives send an event name and alternating
 * name/value pairs. Nulls are dropped, so callers may pass null for unknown fields.
 */
package com.zalreza.utilities;

import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.util.Log;

import com.zalreza.gogodroid.GogoDroidApplication;

/**
 * The app's analytics events, sent through the application's Mixpanel instance.
 */
public class MixPanelHelper {

	private static final String TAG = "MixPanelHelper";

	public static void sendMixpanelEvent(String event, JSONObject properties) {
		GogoDroidApplication.getApp().mMixpanel.track(event, properties);
	}

	/** Sends event with the given property names and values (null values are left out). */
	private static void send(String event, Object... keysAndValues) {
		JSONObject properties = new JSONObject();
		try {
			// Steps by two, and the bound i + 1 < length ignores an unpaired last name: five
			// arguments give pairs at indexes 0 and 2, and index 4 is skipped.
			for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
				if (keysAndValues[i + 1] != null) {
					// Boxed ints and booleans are stored as JSON numbers and booleans; a
					// JSONException, such as for a null name, ends the loop early, but the pairs
					// already added are still sent.
					properties.put((String) keysAndValues[i], keysAndValues[i + 1]);
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
		sendMixpanelEvent(event, properties);
	}

	public static void sendScreenView(String screenType, String source, boolean ownedByMe, String regionId,
			String regionName, String placeId, int reviewsCount, int peopleCount) {
		// The counts are ints and are always included, so a caller without them, like GogoActivity
		// passing 0 and 0, reports zeros rather than omitting the fields.
		send("Mobile screen view", "Screen type", screenType, "Source", source, "Owned by me", ownedByMe,
				"Region ID", regionId, "Region Name", regionName, "Place ID", placeId, "Reviews count",
				reviewsCount, "People count", peopleCount);
	}

	public static void sendMixpanelAction(String event, String action) {
		send(event, "Action", action);
	}

	public static void sendMixpanelAction(String event, String action, String regionId, String regionName) {
		send(event, "Action", action, "Region ID", regionId, "Region Name", regionName);
	}

	public static void sendCreateMobileEvent(String createType, String source) {
		send("Mobile create", "Mobile create type", createType, "Source", source);
	}

	public static void sendCreateMobileSuccessEvent(String createType, boolean firstTime, int descriptionLength) {
		send("Mobile create success", "Mobile create type", createType, "First time", firstTime,
				"Description length", descriptionLength);
	}

	public static void sendMobileOnboarding(String step) {
		send("Mobile onboarding", "Step", step);
	}

	public static void sendReviewHelpfulVote() {
		send("Mobile review helpful vote");
	}

	public static void sendActiveUser(Context context, String source) {
		send("Mobile active user", "Source", source);
	}

	public static void sendTripCreatedEvent(String regionId, String regionName, GregorianCalendar startDate,
			GregorianCalendar endDate) {
		// Only whether both dates are set is reported, never the dates themselves.
		send("Mobile trip created", "Region ID", regionId, "Region Name", regionName, "Has dates",
				startDate != null && endDate != null);
	}
}
