/*
 * Shows one paged photo feed in a list and adapts the list's empty-state text, icon and analytics
 * name to the feed type passed in the fragment arguments. Arguments are read once in onCreate,
 * while the host activity's intent extras are read on each view creation and supply the place
 * name, user name and region id. Each view creation builds a new list, a new endless adapter and a
 * new network listener. The listener is added in onStart and removed in onStop and onDestroy, so
 * the list is hidden while the device is offline. The refresh menu item reloads the adapter.
 */
package com.zalreza.gogodroid;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.zalreza.utilities.MixPanelHelper;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.ListView;

public class FeedFragment extends Fragment {
    /**
     * Feed type codes read from the "feedType" argument. They pick the empty-state texts and the
     * analytics screen name, and FEEDTYPE_USERPROFILE has no case of its own in onCreateView, so
     * it takes the default branch there.
     */
    public static final int FEEDTYPE_TRENDING = 0;
    public static final int FEEDTYPE_MYPROFILE = 1;
    public static final int FEEDTYPE_USERPROFILE = 2;
    public static final int FEEDTYPE_GLOBALTRENDING = 3;

    public static final String FRAGMENT_TAG = "FEED";

    protected AQuery aq = null;
    protected FeedEndlessAdapter adapter = null;
    protected View inflatedView = null;
    protected ListView listView = null;

    // Used for NetworkMonitor
    NetworkMonitorListener feedMonitorListener = null;

    /**
     * Stays at trending (0) when the fragment has no arguments.
     */
    private int mFeedType = 0;
    private Bundle mArguments = null;
    /**
     * Orientation recorded by the last sendMixpanelScreenView call; ORIENTATION_UNDEFINED means no
     * call has happened yet.
     */
    private int mMPOrientation = Configuration.ORIENTATION_UNDEFINED;
    private View facebookBanner = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        aq = new AQuery(getActivity());

        // A retained fragment keeps its fields, including mMPOrientation, across a configuration
        // change, and onCreate does not run again then; onCreateView still runs again and builds a
        // new adapter.
        setRetainInstance(true);

        mArguments = this.getArguments();
        // getInt gives 0 when the key is absent, so a bundle without "feedType" also means
        // trending.
        if (mArguments != null)
            setFeedType(mArguments.getInt("feedType"));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        inflatedView = inflater.inflate(R.layout.feed, null);

        // Built again on every view creation, so it always refers to the current listView;
        // connection checks in progress leave the visibility as it is.
        feedMonitorListener = new NetworkMonitorListener() {
            @Override
            public void connectionLost() {
                listView.setVisibility(View.GONE);
            }

            @Override
            public void connectionEstablished() {
                listView.setVisibility(View.VISIBLE);
            }

            @Override
            public void connectionCheckInProgress() {
            }
        };

        // Initiate listview which will hold the adapter
        listView = (ListView) inflatedView.findViewById(R.id.feed_listview);
        // These extras come from the host activity's intent, not from the fragment arguments, and
        // may be null.
        Bundle extras = getActivity().getIntent().getExtras();

        // Set empty title for each type

        listView.setEmptyView(inflatedView.findViewById(R.id.feed_empty));

        TextView tvTitle = (TextView) inflatedView.findViewById(R.id.empty_feed_title);
        TextView tvDescription = (TextView) inflatedView.findViewById(R.id.empty_feed_description);

        String placeName = null;
        String userName = null;

        if (extras != null) {
            placeName = extras.getString("placeName");
            userName = extras.getString("userName");
        }

        switch (mFeedType) {
            case FEEDTYPE_TRENDING: {
                // Without a place name the title keeps the text from the layout.
                if (placeName != null)
                    tvTitle.setText(getString(R.string.empty_trending_title, placeName));
                tvDescription.setText(getString(R.string.empty_my_profile_feed_description));
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.empty_trending_ic), null, null);
                break;
            }
            case FEEDTYPE_MYPROFILE:
                tvTitle.setText(getString(R.string.empty_my_profile_feed_title));
                tvDescription.setText(getString(R.string.empty_my_profile_feed_description));
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.empty_profile_feed), null, null);
                break;
            // Global trending leaves the empty view exactly as the layout defines it.
            case FEEDTYPE_GLOBALTRENDING:
                break;
            default:
                // Reached for FEEDTYPE_USERPROFILE and for any unknown code; a missing user name
                // is formatted as an empty string.
                tvTitle.setText(getString(R.string.empty_user_feed_title, ((userName == null) ? "" : userName)));
                tvDescription.setText(getString(R.string.empty_user_feed_description));
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.empty_profile_feed), null, null);
                break;
        }

        // The user id and the network flag come from the arguments; without arguments they are
        // null and false.
        adapter = new FeedEndlessAdapter(getActivity(), aq, mArguments != null ? mArguments.getString("userId") : null, mArguments != null && mArguments.getBoolean("network"));
        final String s = extras != null ? extras.getString("regionId") : null;
        adapter.setRegionId(s);

        listView.setAdapter(adapter);
        return inflatedView;
    }

    @Override
    public void onStart() {
        super.onStart();
        adapter.restartAppending();
        
        // Start observing the network status
        NetworkConnectivity.sharedNetworkConnectivity().addNetworkMonitorListener(feedMonitorListener);

        // Initially set state correctly
        if (!NetworkConnectivity.sharedNetworkConnectivity().isConnected())
            feedMonitorListener.connectionLost();
        else
            feedMonitorListener.connectionEstablished();
    }


    @Override
    public void onResume() {
        super.onResume();
        sendMixpanelScreenView();
    }

    @Override
    public void onStop() {
        // Paired with the add in onStart, so each start registers the listener once and each stop
        // removes it again.
        NetworkConnectivity.sharedNetworkConnectivity().removeNetworkMonitorListener(feedMonitorListener);
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.feed_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.feed_menu_refresh) {
            adapter.refresh();
        }

        // The refresh item is still passed on to the superclass after the adapter reloads.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // remove listener before we destroy fragment
        NetworkConnectivity.sharedNetworkConnectivity().removeNetworkMonitorListener(feedMonitorListener);
        super.onDestroy();
    }

    /**
     * Skips the event when the orientation has changed since the last call, so a resume caused by
     * rotation is not counted. For example, a first resume in portrait sends and stores portrait;
     * after rotating, the resume in landscape does not send and stores landscape; a later resume
     * in landscape sends again.
     */
    public void sendMixpanelScreenView() {
        boolean bSend = true;
        int iNewOrientation = getResources().getConfiguration().orientation;
        if ((mMPOrientation != Configuration.ORIENTATION_UNDEFINED) && (iNewOrientation != mMPOrientation))
            bSend = false;
        mMPOrientation = iNewOrientation;
        if (bSend) {
            String strFeedType = "";
            switch (mFeedType) {
                case FEEDTYPE_TRENDING: {
                    strFeedType = "region photos feed";
                    break;
                }
                case FEEDTYPE_MYPROFILE:
                case FEEDTYPE_USERPROFILE:
                    strFeedType = "profile feed";
                    break;
                case FEEDTYPE_GLOBALTRENDING:
                    strFeedType = "global photos feed";
                    break;
                default:
                    break;
            }
            // An unrecognized feed type is sent with an empty screen name.
            MixPanelHelper.sendScreenView(strFeedType, null, false, null, null, null, 0, 0);
        }
    }

    private void setFeedType(int type) {
        mFeedType = type;
    }

    public FeedEndlessAdapter getAdapter() {
        return adapter;
    }

}
