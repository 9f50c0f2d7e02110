/*
 * Lists the current user's trips in a grid backed by an endless adapter, which is replaced with a
 * new one on every refresh. refresh() chooses between the grid and the no-connection stub from the
 * current connectivity, then installs a fresh adapter and empty view. The menu offers a refresh
 * and trip creation through the properties screen. Subclasses can supply a different adapter by
 * overriding createAdapter.
 */
package com.zalreza.gogodroid.trips;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.GridView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.zalreza.gogodroid.NetworkConnectivity;
import com.zalreza.gogodroid.R;
import com.zalreza.utilities.GogoFragmentActivity;

import org.holoeverywhere.widget.LinearLayout;

import roboguice.inject.InjectView;

public class MyTripsActivity extends GogoFragmentActivity {
	
	public static final int MENU_GROUP = 1000;
    /**
     * ADD_ITEM shares its value with MENU_GROUP, which is allowed because group ids and item ids
     * are separate spaces.
     */
    public static final int ADD_ITEM = 1000;
    public static final int REFRESH_ITEM = 1001;

    @InjectView(R.id.trips_grid)
    protected GridView mGridView;
    @InjectView(R.id.my_trips_empty_wrapper)
    protected LinearLayout mTripsEmpty;
    @InjectView(R.id.trips_no_connection)
    protected ViewStub mNoConnection;

    private AQuery aq = null;

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(MENU_GROUP, REFRESH_ITEM, 0, null);
        item.setIcon(R.drawable.refresh_ic);
        item.setTitle(R.string.refresh);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        item = menu.add(MENU_GROUP, ADD_ITEM, 0, null);
        item.setIcon(R.drawable.topic_plus_ic);
        item.setTitle(R.string.create_trip_menu_item);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        if (item.getItemId() == ADD_ITEM) {

            Intent intent = new Intent(this.getApplicationContext(),
                    TripPropertiesActivity.class);
            // Started without a result; the reload in onResume picks up the new trip on return.
            intent.putExtra("createTrip", true);

            startActivity(intent);

            handled = true;
        } else if (item.getItemId() == REFRESH_ITEM) {
            refresh();

            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.trips);
        aq = new AQuery(this);
        // Loads only when the grid view was injected.
        if (mGridView != null) {
            refresh();
        }
    }

    protected void onResume() {
        // onCreate refreshes as well, so a fresh start builds the adapter twice.
        refresh();
        super.onResume();
    }

    private void refresh() {

        if (NetworkConnectivity.sharedNetworkConnectivity().isConnected()) {
            mGridView.setVisibility(View.VISIBLE);
            mNoConnection.setVisibility(View.GONE);
        } else {
            mGridView.setVisibility(View.GONE);
            mNoConnection.setVisibility(View.VISIBLE);
        }

        // A new adapter is installed even when offline; connectivity only decides which view is
        // visible.
        MyTripsEndlessAdapter myTripsEndlessAdapter = createAdapter(aq);

        mGridView.setAdapter(myTripsEndlessAdapter);
        mGridView.setEmptyView(mTripsEmpty);
    }

    protected MyTripsEndlessAdapter createAdapter(final AQuery aq) {
        return new MyTripsEndlessAdapter(this, aq, false);
    }
}
