/*
 * Shows three FeedFragment tabs (global, local trending and network) in a pager that
 * createTabbedAdapter builds, with the local tab using the region and place name read from the
 * arguments or set later through the setters. A broadcast receiver is registered on attach for the
 * review-update action and unregistered on detach; each broadcast calls refreshIfEmpty on all
 * three feeds. The refresh menu item refreshes all three feeds, while activity results go only to
 * the local tab. Each view creation stores the current time in seconds as the "feed_timestamp"
 * preference.
 */
package com.zalreza.gogodroid.feed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.utilities.app.GogoTabbedFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.app.TabFragmentPagerAdapter;

import java.util.GregorianCalendar;

/**
 * Tabbed fragment showing the global, local and network feeds
 */
public class TabbedFeedFragment extends GogoTabbedFragment {
  public static final String FRAGMENT_TAG = "TABBED_FEED";
  private static final String TAG = "TabbedFeedFragment";

  public static final int TAB_GLOBAL = 0;
  public static final int TAB_LOCAL = 1;
  public static final int TAB_NETWORK = 2;

  private static final String REGION = "region";
  private static final String PLACE = "place";

  /**
   * Assigned only in createTabbedAdapter; the menu handler and the receiver call into them
   * directly.
   */
  private FeedFragment ffGlobal = null;
  private FeedFragment ffLocal = null;
  private FeedFragment ffNetwork = null;

  private String mRegionId = null;
  private String mPlaceName = null;

  private UpdateReviewReceiver updateReviewReceiver = null;

  public static Intent newIntent(Context context, int tabId, String regionId, String placeName) {
    Intent intent = new SimpleFragmentActivity.IntentBuilder(context, TabbedFeedFragment.class)
            .setTitle(context.getString(R.string.activity_feed))
            .create();
    // REGION and PLACE are the same keys that parseInitialArgs reads back with getString.
    intent.putExtra("initialTab", tabId);
    intent.putExtra(REGION, regionId);
    intent.putExtra(PLACE, placeName);
    return intent;
  }

  public static TabbedFeedFragment newInstance() {
    // The embedded variant carries no region or place, so both fields stay null unless the setters
    // supply them.
    Bundle args = createFragmentBundle(0);
    args.putBoolean("embedded", true);

    TabbedFeedFragment frag = new TabbedFeedFragment();
    frag.setArguments(args);

    return frag;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRetainInstance(true);
  }

  @Override
  protected void parseInitialArgs() {
    super.parseInitialArgs();

    Bundle bundle = getArguments();
    mRegionId = bundle.getString(REGION);
    mPlaceName = bundle.getString(PLACE);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    Log.d(TAG, "onCreateView");

    setHasOptionsMenu(true);

    View rootView = inflater.inflate(R.layout.tabbed_fragment_white, container, false);

    // Milliseconds are divided down to whole seconds, so 1,700,000,000,999 ms is stored as
    // 1,700,000,000.
    long currentTime = new GregorianCalendar().getTimeInMillis() / 1000;
    GogoDroidApplication.getApp()
            .setLongPreference("feed_timestamp", currentTime);

    return rootView;
  }

  @Override
  public void onAttach(Context context) {
    // Register the broadcast receiver
    IntentFilter intentFilterReview = new IntentFilter("com.zalreza.gogodroid.update_review");
    // A new receiver is made on each attach; onDetach nulls the field so the same one is never
    // unregistered twice.
    updateReviewReceiver = new UpdateReviewReceiver();
    context.registerReceiver(updateReviewReceiver, intentFilterReview);

    super.onAttach(context);
  }

  @Override
  public void onDetach() {
    if (updateReviewReceiver != null) {
      Activity activity = getActivity();

      activity.unregisterReceiver(updateReviewReceiver);
      updateReviewReceiver = null;
    }
    super.onDetach();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.feed_menu, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.feed_menu_refresh) {
      // All three feeds refresh whichever tab is showing, and the item still reaches super for its
      // return value.
      ffGlobal.refreshAdapter();
      ffLocal.refreshAdapter();
      ffNetwork.refreshAdapter();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The null check covers results that arrive before the pager adapter has created the local
    // feed.
    if (ffLocal != null) {
      ffLocal.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  protected TabFragmentPagerAdapter createTabbedAdapter(FragmentManager fm) {
    String strGlobalTitle = this.getResources().getString(
            R.string.global_tab_title);
    String strLocalTitle = this.getResources().getString(
            R.string.local_tab_title);
    String strNetworkTitle = this.getResources().getString(
            R.string.friends_tab_title);
    // The tabs are added in the order that TAB_GLOBAL, TAB_LOCAL and TAB_NETWORK number them, 0 to
    // 2.
    ffGlobal = FeedFragment.newInstance(
            3, false, strGlobalTitle);
    // The local feed takes the region and place name held at this moment; later region changes
    // reach it through setRegionId.
    ffLocal = FeedFragment.newTrendingInstance(strLocalTitle, mPlaceName, mRegionId);
    ffNetwork = FeedFragment.newInstance(
            4, true, strNetworkTitle);
    TabFragmentPagerAdapter adapterFeed = new TabFragmentPagerAdapter(fm);
    adapterFeed.addTabFragment(ffGlobal);
    adapterFeed.addTabFragment(ffLocal);
    adapterFeed.addTabFragment(ffNetwork);

    return adapterFeed;
  }

  public void setInitialTab(int currentTab) {
    // Writes the inherited initial tab, which is meant to be one of the TAB_ constants.
    mInitialTab = currentTab;
  }

  public void setRegionId(String strRegionId) {
    // The local feed refreshes only on a real change, compared null-safely: with "r1" held,
    // passing "r1" does nothing, while passing null clears the region and refreshes with null.
    // Before the local feed exists, the value is only stored for createTabbedAdapter.
    boolean bChanged = false;

    if (strRegionId != null) {
      if (!strRegionId.equals(mRegionId)) {
        mRegionId = strRegionId;
        bChanged = true;
      }
    } else {
      if (mRegionId != null) {
        mRegionId = null;
        bChanged = true;
      }
    }

    if (ffLocal != null) {
      if (bChanged) {
        ffLocal.setRegionAndRefresh(strRegionId);
      }
    }
  }

  public void setPlaceName(String strPlaceName) {
    // Only stores the name, so it reaches the local feed only if set before createTabbedAdapter
    // runs.
    mPlaceName = strPlaceName;
  }

  /**
   * Refreshes empty feeds when a review update is broadcast
   */
  private class UpdateReviewReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent data) {
      ffGlobal.refreshIfEmpty();
      ffLocal.refreshIfEmpty();
      ffNetwork.refreshIfEmpty();
    }
  }
}
