/*
 * Wraps one trip's JSON and reads its fields on demand, except the places array, which is turned
 * into TripPlaceModel objects once in the constructor. The static methods send trip requests
 * through ZalrezaAPI and report the result to a Callback. getTripForCurrentUser uses the
 * list-and-status overload, while deleteTrip and addPlaceToTrip use the status-only overload. Each
 * getter for the primary place reads from the nested "place" object.
 */
package com.zalreza.gogodroid.trips;

import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.utilities.GogoUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One trip as the server sends it ({id, name, start_date, end_date, place{id, name, type, lat,
 * lng}, media{thumb}, owner, editors[], places[]}), plus the trip calls. Callbacks run on the UI
 * thread with AQuery's status.
 */
public class TripModel {

    /**
     * Both overloads do nothing by default, so a caller overrides only the one that its request
     * calls.
     */
    public static abstract class Callback {
        public void callback(List<TripModel> models, AjaxStatus status) {
        }

        public void callback(AjaxStatus status) {
        }
    }

    /**
     * The JSON passed in is kept as it is, and getRawTripJSON hands out this same object.
     */
    private final JSONObject mTrip;
    private final List<TripPlaceModel> mTripPlaces = new ArrayList<TripPlaceModel>();

    public TripModel(JSONObject trip) {
        mTrip = trip;
        // A missing places array counts as zero places, so the list is empty rather than null.
        JSONArray places = GogoUtils.getJSONArray(trip, "places");
        int count = places != null ? places.length() : 0;
        for (int i = 0; i < count; i++) {
            mTripPlaces.add(new TripPlaceModel(places.optJSONObject(i)));
        }
    }

    /** The list holds the trip; it is empty when the server gave none. */
    public static void getTripForCurrentUser(Context context, long tripId, boolean bUnused, final Callback cb) {
        // The trip id goes to the API as decimal text, for example 42 becomes "42".
        ZalrezaAPI.getInstance().getTrip(new AQuery(context), String.valueOf(tripId), new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                List<TripModel> models = new ArrayList<TripModel>();
                // The trip is read from the "trip" key inside the API result.
                JSONObject trip = GogoUtils.getJSONObject(ZalrezaAPI.getResult(json), "trip");
                // A status other than 200, or a reply without a trip, also gives an empty list.
                // The callback still runs in either case, so callers tell a failure apart by
                // checking the status.
                if (status.getCode() == 200 && trip != null) {
                    models.add(new TripModel(trip));
                }
                cb.callback(models, status);
            }
        });
    }

    public static void deleteTrip(Context context, long tripId, final Callback cb) {
        ZalrezaAPI.getInstance().deleteTrip(new AQuery(context), String.valueOf(tripId), new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                cb.callback(status);
            }
        });
    }

    public static void addPlaceToTrip(Context context, long tripId, long placeId, String placeType, final Callback cb) {
        // Unlike the other calls, this one passes the Context to the API instead of an AQuery.
        ZalrezaAPI.getInstance().addPlaceToTrip(context, String.valueOf(tripId), String.valueOf(placeId), placeType,
                new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject json, AjaxStatus status) {
                        cb.callback(status);
                    }
                });
    }

    public JSONObject getRawTripJSON() {
        return mTrip;
    }

    public String getName() {
        return GogoUtils.getJSONString(mTrip, "name");
    }

    public JSONArray getEditors() {
        return GogoUtils.getJSONArray(mTrip, "editors");
    }

    public JSONObject getOwner() {
        return GogoUtils.getJSONObject(mTrip, "owner");
    }

    public List<TripPlaceModel> getTripPlaceModels() {
        // This returns the list built in the constructor, so any change made through it alters
        // this model.
        return mTripPlaces;
    }

    public String getPrimaryPlaceName() {
        // The name is read from the nested "place" object rather than the trip's own "name".
        return GogoUtils.getJSONString(GogoUtils.getJSONObject(mTrip, "place"), "name");
    }

    public String getPrimaryPlaceType() {
        return GogoUtils.getJSONString(GogoUtils.getJSONObject(mTrip, "place"), "type");
    }

    public long getPrimaryPlaceId() {
        // The place id is read as a long from "place", whereas TripItemInfoActivity takes the trip
        // id as text.
        return GogoUtils.getJSONLong(GogoUtils.getJSONObject(mTrip, "place"), "id");
    }

    public double getLatitude() {
        return GogoUtils.getJSONDouble(GogoUtils.getJSONObject(mTrip, "place"), "lat");
    }

    public double getLongitude() {
        return GogoUtils.getJSONDouble(GogoUtils.getJSONObject(mTrip, "place"), "lng");
    }

    public String getMediaThumbURL() {
        return GogoUtils.getJSONString(GogoUtils.getJSONObject(mTrip, "media"), "thumb");
    }

    /** "Mar 5, 2015 - Mar 8, 2015", the start alone without an end, null without dates. */
    public String getStartEndDate() {
        String start = GogoUtils.getJSONString(mTrip, "start_date");
        // An empty start date, or the literal text "null", counts as no date.
        if (start == null || start.length() == 0 || start.equals("null"))
            return null;
        // The medium date style follows the device locale, so the month names and order vary by
        // locale.
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        // Joda parses the server's ISO date text before it is converted to a java.util.Date for
        // DateFormat.
        String text = format.format(DateTime.parse(start).toDate());
        String end = GogoUtils.getJSONString(mTrip, "end_date");
        // The end date is added only when present, following the same empty and "null" rules as
        // the start date.
        if (end != null && end.length() > 0 && !end.equals("null"))
            text += " - " + format.format(DateTime.parse(end).toDate());
        return text;
    }
}
