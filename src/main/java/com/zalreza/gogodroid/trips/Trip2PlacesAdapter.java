/*
 * Binds a fixed list of trip places to rows showing name, type and thumbnail, and opens
 * Topic2Activity for a tapped place with the trip attached. The list is held by reference, so
 * changes made by the caller show after the next refresh.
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
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.topic2.Topic2Activity;

import java.util.List;

/**
 * The places of one trip, one row each; a tap opens the place page with the trip attached.
 */
public class Trip2PlacesAdapter extends BaseAdapter {

    private final List<TripPlaceModel> mPlaces;
    private final Context mContext;
    /**
     * Kept as a string and parsed with Long.parseLong on every tap, so it must be a decimal
     * number; Trip2PlacesFragment passes String.valueOf of a long.
     */
    private final String mTripId;
    private final AQuery mAQ;

    public Trip2PlacesAdapter(List<TripPlaceModel> places, Context context, String tripId) {
        mPlaces = places;
        mContext = context;
        mTripId = tripId;
        mAQ = new AQuery(context);
    }

    @Override
    public int getCount() {
        return mPlaces.size();
    }

    @Override
    public TripPlaceModel getItem(int position) {
        return mPlaces.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the place id rather than the position.
        return mPlaces.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null)
            row = LayoutInflater.from(mContext).inflate(R.layout.trip2_place_row, parent, false);
        // Final so the listener opens the place bound at this bind; a recycled row gets a new
        // listener each time.
        final TripPlaceModel place = getItem(position);
        ((TextView) row.findViewById(R.id.trip2_place_name)).setText(place.getName());
        ((TextView) row.findViewById(R.id.trip2_place_type)).setText(place.getDisplayType());
        mAQ.id((ImageView) row.findViewById(R.id.trip2_place_image))
                .image(place.getThumbURL(), true, true, 0, R.drawable.empty_photo, null, AQuery.FADE_IN_NETWORK);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = Topic2Activity.newTripIntent(mContext, Long.toString(place.getId()), place.getType(),
                        Long.parseLong(mTripId), true);
                mContext.startActivity(intent);
            }
        });
        return row;
    }
}
