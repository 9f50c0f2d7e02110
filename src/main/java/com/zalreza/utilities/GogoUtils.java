package com.zalreza.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The app's helpers (com.zalreza.gogodroid.GogoUtils) under the utilities name, with the members
 * that the newer screens add. Like the originals they are null-tolerant.
 */
public class GogoUtils extends com.zalreza.gogodroid.GogoUtils {
	/** Broadcast telling open lists and maps that a place joined (action 1) or left (2) a trip. */
	public static final String INTENT_UPDATE_TRIP = "com.zalreza.gogodroid.trips.updatetrip";

	/**
	 * The place-type code of a category name, ignoring case: Restaurant 5001, Hotel 5002,
	 * Attraction 5003, City 5004, Trip 5005, Region 5006; anything else (or null) 0.
	 */
	public static int getCategoryIdForString(String category) {
		if (category == null) {
			return 0;
		}
		if (category.equalsIgnoreCase("Restaurant")) {
			return 5001;
		} else if (category.equalsIgnoreCase("Hotel")) {
			return 5002;
		} else if (category.equalsIgnoreCase("Attraction")) {
			return 5003;
		} else if (category.equalsIgnoreCase("City")) {
			return 5004;
		} else if (category.equalsIgnoreCase("Trip")) {
			return 5005;
		} else if (category.equalsIgnoreCase("Region")) {
			return 5006;
		}
		return 0;
	}

	/**
	 * The category name of a place-type code (the inverse of getCategoryIdForString), or null for
	 * an unknown code.
	 */
	public static String GetCategoryStringForId(double type) {
		switch ((int) type) {
			case 5001:
				return "Restaurant";
			case 5002:
				return "Hotel";
			case 5003:
				return "Attraction";
			case 5004:
				return "City";
			case 5005:
				return "Trip";
			case 5006:
				return "Region";
			default:
				return null;
		}
	}

	/**
	 * A copy of a serializable object through serialization, or null when it cannot be copied.
	 */
	public static Object deepCopy(Object object) {
		if (!(object instanceof Serializable)) {
			return null;
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(object);
			oos.close();
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
			return ois.readObject();
		} catch (IOException e) {
			return null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * The app's package name, which is also its store id.
	 */
	public static String getAppId() {
		return GogoDroidApplication.getApp().getPackageName();
	}

	public static String getSoftwareVersion() {
		return getSoftwareVersion(GogoDroidApplication.getApp());
	}

	/**
	 * The current time in seconds since the epoch.
	 */
	public static String getCurrentTimestamp() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	public static Uri getNotificationSound() {
		return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	}

	/**
	 * Moves the calendar back to midnight of its day.
	 */
	public static void normalizeDate(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	public static void putJSONDouble(JSONObject obj, String name, double value) {
		if (obj == null) {
			return;
		}
		try {
			obj.put(name, value);
		} catch (JSONException e) {
			// NaN or infinity: nothing stored
		}
	}

	public static void putJSONObject(JSONObject obj, String name, JSONObject value) {
		if (obj == null) {
			return;
		}
		try {
			obj.put(name, value);
		} catch (JSONException e) {
			// a null name: nothing stored
		}
	}

	public static boolean isCurrentUser(String userId) {
		return userId != null && isCurrentUser(GogoDroidApplication.getApp(), userId);
	}

	/**
	 * Loads the picture at the Uri, turned upright and scaled down to about the given size; 0 x 0
	 * means full size. When the picture does not fit in memory, null, unless alwaysLoad, in which
	 * case a copy of at most 1024 x 1024 is loaded instead.
	 */
	public static Bitmap loadBitmapWithSize(Context ctx, Uri uri, int width, int height, boolean alwaysLoad) {
		int w = (width == 0 && height == 0) ? Integer.MAX_VALUE : width;
		int h = (width == 0 && height == 0) ? Integer.MAX_VALUE : height;
		try {
			return loadBitmapWithSize(ctx, uri, w, h);
		} catch (OutOfMemoryError e) {
			return alwaysLoad ? loadBitmapWithSize(ctx, uri, 1024, 1024) : null;
		}
	}

	/**
	 * Tracks a hotel booking tap; the dates are seconds since the epoch (null when not set).
	 */
	public static void sendBookNowMixPanelInfo(Activity activity, Bundle data, String checkin, String checkout) {
		GregorianCalendar checkinDate = toCalendar(checkin);
		GregorianCalendar checkoutDate = toCalendar(checkout);
		if (checkinDate == null) {
			checkinDate = new GregorianCalendar();
		}
		if (checkoutDate == null) {
			checkoutDate = (GregorianCalendar) checkinDate.clone();
		}
		sendBookNowMixPanelInfo((Context) activity, data, checkinDate, checkoutDate);
	}

	private static GregorianCalendar toCalendar(String epochSeconds) {
		if (epochSeconds == null) {
			return null;
		}
		try {
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTimeInMillis(Long.parseLong(epochSeconds.trim()) * 1000L);
			return cal;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Tells open lists and maps that the place was added to (action 1) or removed from (action 2)
	 * the trip.
	 */
	public static void sendTripBroadcast(Context context, int action, String placeId, String placeType, long tripId) {
		Intent intent = new Intent(INTENT_UPDATE_TRIP);
		intent.putExtra("action", action);
		intent.putExtra("placeid", placeId);
		intent.putExtra("placetype", placeType);
		intent.putExtra("tripid", tripId);
		context.sendBroadcast(intent);
	}

	/**
	 * Shows the "something went wrong on our side" dialog; the listener hears when it goes away.
	 */
	public static void showGenericServerErrorMessage(Activity ctx, DialogInterface.OnDismissListener onDismiss) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(R.string.generic_server_problem)
				.setTitle(R.string.error);
		builder.setPositiveButton(R.string.ok, null);
		AlertDialog dialog = builder.create();
		if (onDismiss != null) {
			dialog.setOnDismissListener(onDismiss);
		}
		dialog.show();
	}
}
