/*
 * Adapts the current user's trips, a JSON array, to grid rows. The constructor sends one request;
 * only a 200 reply that has a "trips" array inside the result replaces mTrips and refreshes the
 * grid, so before that reply and after a failure the grid stays empty. Each array entry wraps the
 * trip object under "trip", which getItem unwraps for binding and for the row id. The click
 * handler either calls the hosting MyTripsSelectActivity or starts MyTripActivity with the trip
 * id.
 */
package com.zalreza.gogodroid.trips;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.utilities.GogoUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The current user's trips for the trips grid, loaded when created. A tap opens the trip, or in
 * select mode hands it to MyTripsSelectActivity.
 */
public class MyTripsEndlessAdapter extends BaseAdapter {

    private final Context mContext;
    private final AQuery mAQ;
    private final boolean mSelectMode;
    /**
     * Starts as an empty array so getCount returns 0 before the reply arrives.
     */
    private JSONArray mTrips = new JSONArray();

    public MyTripsEndlessAdapter(Context context, AQuery aq, boolean bSelectMode) {
        mContext = context;
        mAQ = aq;
        mSelectMode = bSelectMode;
        ZalrezaAPI.getInstance().getAllTripsForCurrentUser(aq, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                // The array is read before the status is checked, but it is used only on a 200
                // reply.
                JSONArray trips = GogoUtils.getJSONArray(ZalrezaAPI.getResult(json), "trips");
                if (status.getCode() == 200 && trips != null) {
                    mTrips = trips;
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public int getCount() {
        return mTrips.length();
    }

    @Override
    public Object getItem(int position) {
        // Each entry has the shape {"trip": {...}}, and only the inner object is returned.
        return GogoUtils.getJSONObject(GogoUtils.getJSONObject(mTrips, position), "trip");
    }

    @Override
    public long getItemId(int position) {
        // The row id is the trip's own "id" field, not its position, and it is what the click
        // handler sends on.
        return GogoUtils.getJSONLong((JSONObject) getItem(position), "id");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null)
            row = LayoutInflater.from(mContext).inflate(R.layout.my_trips_row, parent, false);
        JSONObject trip = (JSONObject) getItem(position);
        // The listener captures this final copy, and each bind sets a new listener, so a recycled
        // row never opens the trip it showed before.
        final long tripId = getItemId(position);

        ((TextView) row.findViewById(R.id.my_trips_row_name)).setText(GogoUtils.getJSONString(trip, "name"));
        // Defaults to 0 when the count is missing; getQuantityString uses iPlaces both to choose
        // the plural form and as the format argument, so 1 gives the singular text.
        int iPlaces = GogoUtils.getJSONInt(trip, "places_count", 0);
        ((TextView) row.findViewById(R.id.my_trips_row_count)).setText(
                mContext.getResources().getQuantityString(R.plurals.trip_places_count, iPlaces, iPlaces));
        String strThumb = GogoUtils.getJSONString(GogoUtils.getJSONObject(trip, "media"), "thumb");
        ImageView image = (ImageView) row.findViewById(R.id.my_trips_row_image);
        mAQ.id(image).image(strThumb, true, true, 0, R.drawable.empty_photo, null, AQuery.FADE_IN_NETWORK);

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In select mode, mContext must be a MyTripsSelectActivity for the cast, which
                // holds because that activity creates the adapter with itself.
                if (mSelectMode) {
                    ((MyTripsSelectActivity) mContext).tripSelected(tripId);
                } else {
                    Intent intent = new Intent(mContext, MyTripActivity.class);
                    intent.putExtra("id", tripId);
                    mContext.startActivity(intent);
                }
            }
        });
        return row;
    }
}
