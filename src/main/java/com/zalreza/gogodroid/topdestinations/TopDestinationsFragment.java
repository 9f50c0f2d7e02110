/*
 * Hosts the top-destinations list in a retained fragment, backed by TopDestinationsAdapter. Its
 * RecyclerView uses a two-column grid in tablet landscape and a single column otherwise.
 * setListener and setLocation may be called before or after onCreate. Before it, the values are
 * kept in fields and handed to the adapter once onCreate builds it; after it, they go straight to
 * the adapter. Screen views are reported to Mixpanel under the name "top destinations".
 */
package com.zalreza.gogodroid.topdestinations;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalreza.gogodroid.R;
import com.zalreza.utilities.DisplayHelper;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.app.GogoFragment;

public class TopDestinationsFragment extends GogoFragment {
    public static final String FRAGMENT_TAG = "TOP_DESTINATIONS";
    private RecyclerView mRecyclerView;
    private TopDestinationsAdapter mAdapter = null;
    private TopDestinationsAdapter.TopDestinationListener mListener = null;
    private Location mCurrentLocation = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is created once here and survives view recreation along with the retained
        // instance, so a fetched current-location row is kept.
        setRetainInstance(true);
        mAdapter = new TopDestinationsAdapter(this);
        // Replays a location or listener that arrived before the adapter existed.
        if (mCurrentLocation != null) {
            mAdapter.setCurrentLocation(mCurrentLocation);
        }
        if (mListener != null) {
            mAdapter.setListener(mListener);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.recycler_view_fragment, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycleView);
        DisplayHelper displayHelper = new DisplayHelper(getContext());
        RecyclerView.LayoutManager layoutManager;
        // Tablet landscape gets two columns of rows; every other configuration gets a single
        // vertical list.
        if (displayHelper.isTabletLandscape()) {
            layoutManager = new GridLayoutManager(getContext(), 2);
        } else {
            layoutManager = new LinearLayoutManager(getContext());
        }

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setBackgroundResource(R.color.default_black);
        // Declares that adapter changes do not alter the RecyclerView's own size.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapter);

        return rootView;
    }

    public void sendMixpanelScreenView()
    {
        MixPanelHelper.sendScreenView("top destinations", null, false, null,
                null, null, 0,
                0);
    }

    @Override
    protected void onNewScreenView() {
        sendMixpanelScreenView();
    }

    public void setListener(TopDestinationsAdapter.TopDestinationListener listener) {
        mListener = listener;
        if (mAdapter != null) {
            mAdapter.setListener(mListener);
        }
    }

    public void setLocation(Location location) {
        mCurrentLocation = location;
        // A null location is stored but not sent on; the adapter also ignores a location equal to
        // the last one it requested.
        if (mAdapter != null && mCurrentLocation != null) {
            mAdapter.setCurrentLocation(mCurrentLocation);
        }
    }
}
