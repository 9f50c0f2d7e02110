/*
 * Hosts the location permission fragment and turns Back into a move to the first-time welcome
 * screen. The launch intent's extras, including skip_pressed, become the fragment's arguments. The
 * same flag is read again on Back and passed on.
 */
package com.zalreza.gogodroid.permissions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zalreza.gogodroid.tribes.FirstTimeUserWelcomeActivity;
import com.zalreza.utilities.app.GogoActivity;

public class LocationPermissionActivity extends GogoActivity {
    public static Intent newIntent(Context context, boolean bSkipPressed) {
        Intent intent = new Intent(context, LocationPermissionActivity.class);

        // This is repeated in the bundle
        intent.putExtra("skip_pressed", bSkipPressed);

        return intent;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null state means the framework is restoring the existing fragment, and adding it
        // again would stack a second copy.
        if(savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            String fragmentName = LocationPermissionFragment.class.getName();
            Fragment locationPermissionFragment = Fragment.instantiate(this, fragmentName,
                    extras);

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(android.R.id.content, locationPermissionFragment,
                    "LOCATION_PERMISSION");

            ft.commit();
        }
    }

    @Override public void onBackPressed() {
        // This is passed in as an extra
        boolean bSkipped = getIntent().getExtras().getBoolean("skip_pressed");

        // TODO -If we come from upsell we shouldn't do the welcome dialogs
        Intent intent = new Intent(this, FirstTimeUserWelcomeActivity.class);
        intent.putExtra("skip_pressed", bSkipped);

        // Back never calls super: it starts the welcome screen and closes this one, and the fade
        // set right after finish applies to that switch.
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
