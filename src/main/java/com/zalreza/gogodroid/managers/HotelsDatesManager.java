package com.zalreza.gogodroid.managers;

import java.util.Calendar;
import java.util.GregorianCalendar;

import android.util.Pair;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.utilities.GogoUtils;

/**
 * The hotel dates the user chose for a location (check-in and check-out as epoch-second strings),
 * kept in the preferences.
 */
public class HotelsDatesManager {

	private static final String PREF_CHECKIN = "hotel_checkin_";
	private static final String PREF_CHECKOUT = "hotel_checkout_";

	/** The dates chosen for the location; both null when none were chosen. */
	public static Pair<String, String> getDatesByLocation(String location) {
		GogoDroidApplication app = GogoDroidApplication.getApp();
		return new Pair<String, String>(app.getStringPreference(PREF_CHECKIN + location),
				app.getStringPreference(PREF_CHECKOUT + location));
	}

	public static void setHotelDates(String location, String checkin, String checkout) {
		GogoDroidApplication app = GogoDroidApplication.getApp();
		app.setStringPreference(PREF_CHECKIN + location, checkin);
		app.setStringPreference(PREF_CHECKOUT + location, checkout);
	}

	/** Check-in 21 days from today's midnight, check-out the day after. */
	public static Pair<String, String> buildDefaultHotelDatesPair() {
		GregorianCalendar checkin = new GregorianCalendar();
		GogoUtils.normalizeDate(checkin);
		checkin.add(Calendar.DATE, 21);
		GregorianCalendar checkout = (GregorianCalendar) checkin.clone();
		checkout.add(Calendar.DATE, 1);
		return new Pair<String, String>(String.valueOf(checkin.getTimeInMillis() / 1000),
				String.valueOf(checkout.getTimeInMillis() / 1000));
	}
}
