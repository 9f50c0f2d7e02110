/*
 * Shows one leaderboard as a list, filled from the JSON answer of ZalrezaAPI.getLeaderboard.
 * onCreate reads the fixed board, user and region from the arguments and makes the AQuery.
 * onCreateView builds the list, the empty text and the duration buttons and then starts the first
 * load, so load can rely on those views. The duration is the one value that changes later, and a
 * change reloads the list. Tapping a row opens that user's profile.
 */
package com.zalreza.gogodroid.leaderboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.JsonSyntaxException;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.GsonManager;
import com.zalreza.gogodroid.models.ItemWrappers;
import com.zalreza.gogodroid.models.leaderboard.LeaderboardItem;
import com.zalreza.gogodroid.profile.ProfileFragment;
import com.zalreza.utilities.app.GogoTabFragment;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * One leaderboard tab: the ranked users of the global (0), region (1) or friends (2) board for
 * this month (duration 1) or all time (0). The two duration buttons switch every tab of the host.
 */
public class LeaderboardFragment extends GogoTabFragment {

	/**
	 * Keys of the arguments bundle that newInstance fills and onCreate reads back.
	 */
	private static final String INDEX = "index";
	private static final String DURATION = "duration";
	private static final String USER_ID = "userId";
	private static final String USER_NAME = "userName";
	private static final String REGION_ID = "regionId";
	private static final String REGION_NAME = "regionName";
	private static final String FROM_POKE = "fromPoke";

	private int mIndex;
	/**
	 * 1 means monthly and 0 means all time; load selects the matching button and sends mDuration
	 * == 1 as the monthly flag.
	 */
	private int mDuration;
	private String mUserId;
	private String mRegionId;
	private AQuery mAQ;
	private LeaderboardRowAdapter mAdapter;
	private View mMonthlyButton;
	private View mAllTimeButton;
	private TextView mEmptyText;

	/**
	 * Every value goes into the arguments bundle, on top of the bundle from createBundleWithTitle,
	 * so the values come back when the fragment is recreated.
	 */
	public static LeaderboardFragment newInstance(String title, int index, int duration, String userId, String userName,
			String regionId, String regionName, boolean fromPoke) {
		LeaderboardFragment frag = new LeaderboardFragment();
		Bundle args = createBundleWithTitle(title);
		args.putInt(INDEX, index);
		args.putInt(DURATION, duration);
		args.putString(USER_ID, userId);
		args.putString(USER_NAME, userName);
		args.putString(REGION_ID, regionId);
		args.putString(REGION_NAME, regionName);
		args.putBoolean(FROM_POKE, fromPoke);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		mIndex = args.getInt(INDEX);
		mDuration = args.getInt(DURATION);
		mUserId = args.getString(USER_ID);
		mRegionId = args.getString(REGION_ID);
		// One AQuery serves both the leaderboard request and the row thumbnails.
		mAQ = new AQuery(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.leaderboard_fragment, container, false);
		ListView list = (ListView) view.findViewById(R.id.leaderboard_list);
		mEmptyText = (TextView) view.findViewById(R.id.leaderboard_empty);
		// The empty view shows while the adapter has no rows, so this text shows "loading" during
		// a request and empty_leaderboard after it.
		list.setEmptyView(mEmptyText);
		mAdapter = new LeaderboardRowAdapter();
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The tapped position picks the adapter item, and that row's user id goes into the
				// profile intent.
				startActivity(ProfileFragment.newProfileIntent(getActivity(), mAdapter.getItem(position).getId()));
			}
		});

		mMonthlyButton = view.findViewById(R.id.leaderboard_monthly);
		mAllTimeButton = view.findViewById(R.id.leaderboard_all_time);
		mMonthlyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchDuration(1);
			}
		});
		mAllTimeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchDuration(0);
			}
		});
		// The first load runs here, after the buttons and the empty text exist, because load
		// writes to them.
		load();
		return view;
	}

	private void switchDuration(int duration) {
		Fragment parent = getParentFragment();
		// Inside a LeaderboardTabbedFragment the parent's updateDuration receives the change;
		// without that parent, this tab updates itself.
		if (parent instanceof LeaderboardTabbedFragment) {
			((LeaderboardTabbedFragment) parent).updateDuration(duration);
		} else {
			updateDuration(duration);
		}
	}

	/**
	 * Shows the board for the given duration (1 monthly, 0 all time), reloading it on a change.
	 */
	public void updateDuration(int duration) {
		// A repeated duration does nothing; for example, tapping Monthly while monthly is shown
		// makes no request.
		if (duration == mDuration) return;
		mDuration = duration;
		// mAdapter is set only in onCreateView, so before the view exists only the field changes,
		// and the first load then uses it.
		if (mAdapter != null) load();
	}

	private void load() {
		mMonthlyButton.setSelected(mDuration == 1);
		mAllTimeButton.setSelected(mDuration == 0);
		mEmptyText.setText(R.string.loading);
		ZalrezaAPI.getInstance().getLeaderboard(mAQ, mIndex, mDuration == 1, mUserId, mRegionId, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				// The answer can arrive after the fragment has left its activity; its views are
				// then left alone.
				if (getActivity() == null) return;
				// The text is set and the rows are cleared before the status check, so a failed
				// request shows an empty board instead of the previous duration's rows.
				mEmptyText.setText(R.string.empty_leaderboard);
				mAdapter.clear();
				if (status.getCode() != 200) return;
				// The JSON object is turned back into a string and parsed by the app's Gson into
				// the wrapper. A malformed body, a null result or a null leaderboard all leave the
				// list empty.
				try {
					ItemWrappers.SplashboardLeaderboardItemWrapper wrapper = GsonManager.getGson().fromJson(
							object.toString(), ItemWrappers.SplashboardLeaderboardItemWrapper.class);
					if (wrapper.result != null && wrapper.result.getLeaderboard() != null)
						mAdapter.addAll(wrapper.result.getLeaderboard());
				} catch (JsonSyntaxException e) {
				}
			}
		});
	}

	/**
	 * Each row shows the rank, the display name, the score formatted by leaderboard_points and a
	 * thumbnail.
	 */
	private class LeaderboardRowAdapter extends ArrayAdapter<LeaderboardItem> {
		LeaderboardRowAdapter() {
			// Resource id 0 is passed because getView inflates leaderboard_row itself.
			super(getActivity(), 0, new ArrayList<LeaderboardItem>());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// A recycled row from the list is reused and only its contents are rewritten.
			if (row == null)
				row = LayoutInflater.from(getContext()).inflate(R.layout.leaderboard_row, parent, false);
			LeaderboardItem item = getItem(position);
			((TextView) row.findViewById(R.id.leaderboard_row_rank)).setText(String.valueOf(item.getLeaderboardRank()));
			((TextView) row.findViewById(R.id.leaderboard_row_name)).setText(item.getDisplayName());
			((TextView) row.findViewById(R.id.leaderboard_row_score)).setText(
					getString(R.string.leaderboard_points, item.getRelevanceScore()));
			ImageView image = (ImageView) row.findViewById(R.id.leaderboard_row_image);
			// AQuery loads the thumbnail with memory and file caching on, with no target width,
			// and shows default_avatar as the fallback.
			mAQ.id(image).image(item.getPictureThumb(), true, true, 0, R.drawable.default_avatar);
			return row;
		}
	}
}
