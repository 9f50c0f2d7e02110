/*
 * Every onResume shows the progress view and fetches the trip for the current user, so the screen
 * reloads each time it returns to the front. The reply fills the name and primary place and
 * installs a new Trip2PlacesAdapter. The map item turns that adapter's places into a JSON string
 * and passes it with the trip id to the trips map. Until the first reply installs an adapter, the
 * map item falls through to default handling.
 */
package com.zalreza.gogodroid.trips;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.map.GogoMapActivity;
import com.zalreza.utilities.app.GogoFragment;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One trip (argument "id", long): its name, primary place and places; the map item shows them on
 * the trips map.
 */
public class Trip2PlacesFragment extends GogoFragment {

    /**
     * The menu item id that onOptionsItemSelected matches.
     */
    private static final int MAP_ITEM = 1000;

    private ListView mList;
    private TextView mName;
    private TextView mPlace;
    private View mProgress;

    /** The adapter's places with coordinates, as the map takes them: {id, type, name, address{lat, lng}, isTrip}. */
    public static JSONArray getTripPlaceData(Trip2PlacesAdapter adapter) {
        JSONArray data = new JSONArray();
        for (int i = 0; i < adapter.getCount(); i++) {
            TripPlaceModel place = adapter.getItem(i);
            // A place whose lat or lng is exactly 0.0 is left off the map; for example, lat 0.0
            // with lng 10.0 is skipped.
            if (place.getLat() == 0.0 || place.getLng() == 0.0)
                continue;
            try {
                JSONObject address = new JSONObject();
                address.put("lat", place.getLat());
                address.put("lng", place.getLng());
                JSONObject placeData = new JSONObject();
                // The id is stored as a string even though getId returns a long.
                placeData.put("id", Long.toString(place.getId()));
                placeData.put("type", place.getType());
                placeData.put("name", place.getName());
                placeData.put("address", address);
                placeData.put("isTrip", true);
                data.put(placeData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(Menu.NONE, MAP_ITEM, 0, R.string.map).setIcon(R.drawable.ab_map_icon)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No adapter exists until the first reply arrives, so tapping the map item earlier does
        // nothing here.
        if (item.getItemId() == MAP_ITEM && mList.getAdapter() != null) {
            startActivity(GogoMapActivity.newTripsMapInstance(getActivity(), getArguments().getLong("id"),
                    getTripPlaceData((Trip2PlacesAdapter) mList.getAdapter()).toString()));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.trip2_places, container, false);
        mList = (ListView) view.findViewById(R.id.trip2_places_list);
        mName = (TextView) view.findViewById(R.id.trip2_name);
        mPlace = (TextView) view.findViewById(R.id.trip2_place);
        mProgress = view.findViewById(R.id.trip2_progress);
        // The empty view shows while the list has no adapter or no rows, including before the
        // first reply.
        mList.setEmptyView(view.findViewById(R.id.trip2_empty));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        final long tripId = getArguments().getLong("id");
        mProgress.setVisibility(View.VISIBLE);
        TripModel.getTripForCurrentUser(getActivity(), tripId, false, new TripModel.Callback() {
            @Override
            public void callback(List<TripModel> models, AjaxStatus status) {
                // The fragment may have been detached while the request ran; then there is no
                // activity, and the views are left alone.
                if (getActivity() == null)
                    return;
                mProgress.setVisibility(View.GONE);
                // An empty reply hides the progress view but keeps the previous content.
                if (models.size() > 0) {
                    TripModel trip = models.get(0);
                    mName.setText(trip.getName());
                    mPlace.setText(trip.getPrimaryPlaceName());
                    // Each resume replaces the adapter with a new one built from the fresh places.
                    mList.setAdapter(new Trip2PlacesAdapter(trip.getTripPlaceModels(), getActivity(), String.valueOf(tripId)));
                }
            }
        });
    }
}
