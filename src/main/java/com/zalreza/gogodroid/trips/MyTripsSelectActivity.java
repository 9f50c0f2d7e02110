/*
 * Reuses the trips grid in select mode, and when a trip is tapped adds the place named by the
 * launching intent to it. A 200 or 500 reply shows a success toast, broadcasts the change, records
 * the place in the application's active trip and closes; any other code shows an error toast and
 * leaves the grid open for another choice.
 */
package com.zalreza.gogodroid.trips;

import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.utilities.GogoUtils;

/**
 * The trips grid for picking the trip that a place (extras placeId, placeType) goes into.
 */
public class MyTripsSelectActivity extends MyTripsActivity {

    @Override
    protected MyTripsEndlessAdapter createAdapter(final AQuery aq) {
        // Passing true routes row taps to tripSelected instead of opening the trip.
        return new MyTripsEndlessAdapter(this, aq, true);
    }

    void tripSelected(final long tripId) {
        final String placeId = getIntent().getStringExtra("placeId");
        final String placeType = getIntent().getStringExtra("placeType");
        // The placeId extra must be a decimal number string; Long.parseLong throws on null or on
        // other text before any request is sent.
        TripModel.addPlaceToTrip(this, tripId, Long.parseLong(placeId), placeType, new TripModel.Callback() {
            @Override
            public void callback(AjaxStatus status) {
                // 500 means the place is already in the trip.
                if (status.getCode() == 200 || status.getCode() == 500) {
                    Toast.makeText(MyTripsSelectActivity.this, R.string.trip_place_success, Toast.LENGTH_SHORT).show();
                    GogoUtils.sendTripBroadcast(MyTripsSelectActivity.this, 1, placeId, placeType, tripId);
                    GogoDroidApplication.getApp().addPlaceToActiveTrip(tripId, Long.parseLong(placeId));
                    finish();
                } else {
                    Toast.makeText(MyTripsSelectActivity.this, R.string.add_place_problems, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
