/*
 * Builds one feed tab. The factory methods put the feed type, network flag, place name and region
 * id into the arguments, and onCreate copies them into fields. onCreateView then wraps a postcard
 * FeedAdapter in an endless adapter for the list. The instance is retained, so the adapters
 * outlive a view rebuild and are only made again after a detach. The parent screen drives the tab
 * later through refreshAdapter, refreshIfEmpty and setRegionAndRefresh, which refresh only while
 * an adapter exists.
 */
package com.zalreza.gogodroid.feed;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalreza.gogodroid.R;
import com.zalreza.utilities.GogoBaseEndlessAdapter;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.app.GogoTabFragment;

/**
 * One tab of TabbedFeedFragment: a two-postcards-per-row feed. Type 3 is the global feed, type 4
 * the feed of the people the user follows, and the trending instance (type 0) the feed of one
 * region.
 */
public class FeedFragment extends GogoTabFragment {
	public static final int FEEDTYPE_TRENDING = 0;
	public static final int FEEDTYPE_GLOBALTRENDING = 3;
	public static final int FEEDTYPE_NETWORK = 4;

	private static final String FEED_TYPE = "feedType";
	private static final String NETWORK = "network";
	private static final String PLACE_NAME = "placeName";
	private static final String REGION_ID = "regionId";

	/**
	 * Defaults for a fragment made without arguments; onCreate falls back to the global feed the
	 * same way.
	 */
	private int mFeedType = FEEDTYPE_GLOBALTRENDING;
	private boolean mNetwork = false;
	private String mPlaceName = null;
	private String mRegionId = null;
	private FeedAdapter mFeedAdapter = null;
	private GogoBaseEndlessAdapter mAdapter = null;

	public static FeedFragment newInstance(int feedType, boolean network, String title) {
		FeedFragment frag = new FeedFragment();
		Bundle args = createBundleWithTitle(title);
		args.putInt(FEED_TYPE, feedType);
		args.putBoolean(NETWORK, network);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Builds on newInstance, then adds the place name and region id to the same Bundle, so a
	 * trending tab carries all four arguments.
	 */
	public static FeedFragment newTrendingInstance(String title, String placeName, String regionId) {
		FeedFragment frag = newInstance(FEEDTYPE_TRENDING, false, title);
		frag.getArguments().putString(PLACE_NAME, placeName);
		frag.getArguments().putString(REGION_ID, regionId);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining keeps mAdapter and mFeedAdapter across a view rebuild, which is why
		// onCreateView only builds them when mAdapter is null.
		setRetainInstance(true);
		Bundle args = getArguments();
		if (args != null) {
			mFeedType = args.getInt(FEED_TYPE, FEEDTYPE_GLOBALTRENDING);
			mNetwork = args.getBoolean(NETWORK);
			mPlaceName = args.getString(PLACE_NAME);
			mRegionId = args.getString(REGION_ID);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.feed, container, false);
		ListView listView = (ListView) view.findViewById(R.id.feed_listview);
		listView.setEmptyView(view.findViewById(R.id.feed_empty));

		TextView tvTitle = (TextView) view.findViewById(R.id.empty_feed_title);
		TextView tvDescription = (TextView) view.findViewById(R.id.empty_feed_description);
		// The global feed keeps the layout's own empty texts. A trending tab without a place name
		// keeps the layout's title but still gets its description and icon.
		if (mFeedType == FEEDTYPE_TRENDING) {
			if (mPlaceName != null)
				tvTitle.setText(getString(R.string.empty_trending_title, mPlaceName));
			tvDescription.setText(getString(R.string.empty_my_profile_feed_description));
			tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.empty_trending_ic, 0, 0);
		} else if (mFeedType == FEEDTYPE_NETWORK) {
			tvTitle.setText(getString(R.string.empty_network_feed_title));
			tvDescription.setText(getString(R.string.empty_network_feed_description));
		}

		if (mAdapter == null) {
			// The region is set right after creation, so a region stored through
			// setRegionAndRefresh before the view existed still applies.
			mFeedAdapter = new FeedAdapter(holoContext(), new AQuery(getActivity()), null, mNetwork);
			mFeedAdapter.setRegionId(mRegionId);
			mAdapter = new GogoBaseEndlessAdapter(mFeedAdapter) {};
		}
		listView.setAdapter(mAdapter);
		return view;
	}

	/**
	 * The postcard rows inflate through the Holo inflater, which this family's hosts don't hand
	 * out themselves.
	 */
	private Context holoContext() {
		return new ContextWrapper(getActivity()) {
			@Override
			public Object getSystemService(String name) {
				if (Context.LAYOUT_INFLATER_SERVICE.equals(name))
					return org.holoeverywhere.LayoutInflater.from(getBaseContext());
				return super.getSystemService(name);
			}
		};
	}

	@Override
	public void onStart() {
		super.onStart();
		mAdapter.restartAppending();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropping both adapters makes the next onCreateView build fresh ones around the newly
		// attached activity rather than the one just left.
		mAdapter = null;
		mFeedAdapter = null;
	}

	@Override
	protected void onNewScreenView() {
		// The analytics screen name follows the feed type; any type other than 0 or 4 counts as
		// the global feed.
		String screen = mFeedType == FEEDTYPE_TRENDING ? "region photos feed"
				: mFeedType == FEEDTYPE_NETWORK ? "network photos feed" : "global photos feed";
		MixPanelHelper.sendScreenView(screen, null, false, mRegionId, mPlaceName, null, 0, 0);
	}

	public void refreshAdapter() {
		if (mAdapter != null) mAdapter.refresh();
	}

	public void refreshIfEmpty() {
		// Refreshes only when the feed holds no rows, e.g. after an empty first load; a feed that
		// has rows is left alone.
		if (mFeedAdapter != null && mFeedAdapter.getCount() == 0) refreshAdapter();
	}

	public void setRegionAndRefresh(String regionId) {
		// The field is stored even when there is no adapter yet, so the adapter built later in
		// onCreateView picks up this region.
		mRegionId = regionId;
		if (mFeedAdapter != null) mFeedAdapter.setRegionId(regionId);
		refreshAdapter();
	}
}
