/*
 * Pages the user's trips through a ViewPager, one page per element of a JSON array, each showing
 * the trip name, a fuzzy update time and a place count. Tapping a page opens that trip's places
 * screen by id. setJSON and setContext must be called before the pager queries the adapter.
 */
package com.zalreza.gogodroid.splashboard;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.trips.Trip2PlacesActivity;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.ui.TextViewPlus;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashboardTripsAdapter extends PagerAdapter {

    private Context mContext;
    private JSONArray mTrips;

    public void setJSON(JSONArray trips) {
        mTrips = trips;
    }

    public void setContext(Context context) {
        mContext = context;
    }


    @Override
    public int getCount() {
        // Throws if setJSON was not called first.
        return mTrips.length();
    }

    public Object instantiateItem(ViewGroup collection, int position) {

        String strTripName = "";
        String strTripUpdate = "";
        String strTripPlaceCount = "";
        String strTripId = "";

        JSONObject jsonTripTopLevel = GogoUtils.getJSONObject(mTrips, position);
        // A missing entry leaves the strings empty and the id at "0".
        if (jsonTripTopLevel != null) {

            JSONObject jsonTrip = GogoUtils.getJSONObject(jsonTripTopLevel, "trip");
            strTripName = GogoUtils.getJSONString(jsonTrip, "name", "");
            strTripUpdate = GogoUtils.getJSONString(jsonTrip, "updated_at", "");
            strTripPlaceCount = GogoUtils.getJSONString(jsonTrip, "places_count", "");
            // Defaulting the id to "0" keeps the tag parseable as a long when the page is clicked.
            strTripId = GogoUtils.getJSONString(jsonTrip, "id", "0");

        }

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewTrip = inflater.inflate(R.layout.splashboard_trips, collection, false);

        TextView tvTripName = (TextView) viewTrip.findViewById(R.id.splashboard_trips_name);
        TextView tvTripUpdateDate = (TextView) viewTrip.findViewById(R.id.splashboard_trips_updated_at);
        TextViewPlus tvpTripPlaceCount = (TextViewPlus) viewTrip.findViewById(R.id.splashboard_trips_count);

        tvTripName.setText(strTripName);
        tvTripUpdateDate.setText(GogoUtils.returnFuzzyTimeStamp(mContext, strTripUpdate));
        tvpTripPlaceCount.setText(strTripPlaceCount);

        // The id is stored as a String tag and parsed to a long in the click listener.
        viewTrip.setTag(strTripId);
        viewTrip.setOnClickListener(tripClickListener);

        collection.addView(viewTrip, 0);

        return viewTrip;

    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object o) {
        View view = (View) o;
        collection.removeView(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    private View.OnClickListener tripClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String strTripId = (String) v.getTag();
            // Long.parseLong throws NumberFormatException if the stored id is not a whole number.
            long lTripId = Long.parseLong(strTripId);
            Intent intent =
                    Trip2PlacesActivity.newIntent(mContext, lTripId);
            mContext.startActivity(intent);
        }

    };


}
