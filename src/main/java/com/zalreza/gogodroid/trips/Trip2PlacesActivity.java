/*
 * Hosts the places screen for one trip: newIntent stores the trip id as a long under "id", and
 * onCreate hands all of the intent's extras to the fragment as its arguments.
 */
package com.zalreza.gogodroid.trips;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zalreza.utilities.app.GogoActivity;

/**
 * Hosts Trip2PlacesFragment for the trip in the long extra "id".
 */
public class Trip2PlacesActivity extends GogoActivity {

    public static Intent newIntent(Context context, long tripId) {
        Intent intent = new Intent(context, Trip2PlacesActivity.class);
        intent.putExtra("id", tripId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            Fragment fragment = Fragment.instantiate(this, Trip2PlacesFragment.class.getName(), getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "TRIP2PLACES").commit();
        }
    }
}
