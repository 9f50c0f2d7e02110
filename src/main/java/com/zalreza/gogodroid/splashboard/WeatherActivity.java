/*
 * Hosts a weather fragment on the content view and picks a dark or light theme and a status bar
 * colour from the current conditions passed as a JSON string in the intent extras. The place name
 * from the extras becomes the action bar title.
 */
package com.zalreza.gogodroid.splashboard;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.zalreza.gogodroid.R;
import com.zalreza.utilities.CompatibilityHelper;
import com.zalreza.utilities.GogoUIUtils;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.app.GogoActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherActivity extends GogoActivity {

    private static final String TAG = "WeatherActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        String placeName = "";

        Bundle extras = this.getIntent().getExtras();

        if (extras != null) {

            String sCurrentConditions = extras.getString("currentConditions");
            placeName = extras.getString("placeName");

            try {
                JSONObject currentConditions = new JSONObject(sCurrentConditions);
                int code = GogoUtils.getJSONInt(currentConditions, "weather_code");

                // Weather codes 5 and 2 select the dark theme and all others the light one. On
                // malformed JSON the error is logged, and the default theme and status bar colour
                // remain.
                if (code == 5 || code == 2) {
                    setTheme(R.style.Weather_Dark);
                } else {
                    setTheme(R.style.Weather_Light);
                }
                CompatibilityHelper.setStatusBarColor(this, getResources().getColor(GogoUIUtils.getWeatherStatusColor( code)));

            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }

        }

        // Called only after setTheme, so the chosen theme is in place when the activity's views
        // are created.
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(placeName);
        }

        // The fragment is added only on first creation; on recreation the fragment manager
        // restores it, so no duplicate is added. Retaining the instance keeps the fragment object
        // across configuration changes.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            WeatherFragment weatherFragment = new WeatherFragment();
            weatherFragment.setRetainInstance(true);
            ft.add(android.R.id.content, weatherFragment, "WEATHER");
            ft.commit();
        }

    }

}
