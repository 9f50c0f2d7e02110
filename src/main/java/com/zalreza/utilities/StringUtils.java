package com.zalreza.utilities;

import android.content.Context;
import android.location.Location;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;

import java.util.Locale;

/**
 * The app's string helpers (com.zalreza.gogodroid.StringUtils) under the utilities name, with the
 * members that the newer screens add.
 */
public class StringUtils extends com.zalreza.gogodroid.StringUtils {

	/**
	 * Equal strings, where two nulls are equal too.
	 */
	public static boolean stringsEqual(String a, String b) {
		return (a == null) ? (b == null) : a.equals(b);
	}

	/**
	 * The first word of a full name ("Ann Lee" gives "Ann"); null stays null.
	 */
	public static String getFirstName(String fullName) {
		if (fullName == null) {
			return null;
		}
		String trimmed = fullName.trim();
		int space = trimmed.indexOf(' ');
		return (space > 0) ? trimmed.substring(0, space) : trimmed;
	}

	/**
	 * The English possessive ending for the name in the device's language.
	 */
	public static String possessive(String name) {
		return possessive(name, GogoDroidApplication.getApp().getString(R.string.locale));
	}

	/**
	 * The ordinal ending of a rank: 1 "st", 2 "nd", 3 "rd", 11 to 13 "th", 21 "st" ...
	 */
	public static String getSuffixForRank(Context context, int rank) {
		int lastTwo = Math.abs(rank) % 100;
		int last = lastTwo % 10;
		if (lastTwo >= 11 && lastTwo <= 13) {
			return context.getString(R.string.rank_suffix_th);
		}
		switch (last) {
			case 1:
				return context.getString(R.string.rank_suffix_st);
			case 2:
				return context.getString(R.string.rank_suffix_nd);
			case 3:
				return context.getString(R.string.rank_suffix_rd);
			default:
				return context.getString(R.string.rank_suffix_th);
		}
	}

	/**
	 * The distance between two places in the unit the user chose (the "distance_in_km"
	 * preference; miles when unset): metres or feet when very near, "far away" past 99 units.
	 */
	public static String getDistanceString(Location from, Location to) {
		GogoDroidApplication app = GogoDroidApplication.getApp();
		double dist = from.distanceTo(to);
		String useKm = app.getStringPreference("distance_in_km");
		if (useKm != null && !useKm.equals("false")) {
			dist = dist / 1000.0;
			if (dist < 0.1) {
				return String.format(Locale.US, "%.0f m", dist * 1000.0);
			} else if (dist > 99) {
				return app.getString(R.string.far_away);
			}
			return String.format(Locale.US, "%.1f km", dist);
		}
		dist = dist * 0.000621371;
		if (dist < 0.1) {
			return String.format(Locale.US, "%.0f ft", dist * 5280.0);
		} else if (dist > 99) {
			return app.getString(R.string.far_away);
		}
		return String.format(Locale.US, "%.1f mi", dist);
	}
}
