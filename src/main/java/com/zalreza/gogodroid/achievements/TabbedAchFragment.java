/*
 * Builds the achievements screen for a user. The static factory packs the screen title, style,
 * starting tab and user and region data into an intent. createTabbedAdapter then builds three tabs
 * from the user and region fields kept by the superclass. Tabs appear in the order they are added:
 * expertise, then the regional board, then the friends board.
 */
package com.zalreza.gogodroid.achievements;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;

import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.leaderboard.LeaderboardFragment;
import com.zalreza.utilities.app.TabFragmentPagerAdapter;
import com.zalreza.utilities.app.TranslucentTabbedFragment;

/**
 * A user's achievements: the expertise level (tab 0), this month's board of the region (tab 1)
 * and of the user's friends (tab 2).
 */
public class TabbedAchFragment extends TranslucentTabbedFragment {

	public static Intent createTabbedAchIntent(Context context, int styleRes, int initialTab, String userId,
			String userName, String regionId, String regionName) {
		return newIntent(TabbedAchFragment.class, context, R.string.title_activity_achievements, styleRes,
				initialTab, userId, userName, regionId, regionName);
	}

	@Override
	protected TabFragmentPagerAdapter createTabbedAdapter(FragmentManager fm) {
		TabFragmentPagerAdapter adapter = new TabFragmentPagerAdapter(fm);
		adapter.addTabFragment(AchExpertiseFragment.newInstance(getString(R.string.expertise_tab_title), mUserId));
		// The two leaderboard tabs get identical user and region data. They differ only in their
		// title and in the second argument (1 here, 2 below).
		adapter.addTabFragment(LeaderboardFragment.newInstance(getString(R.string.local_tab_title), 1, 1,
				mUserId, mUserName, mRegionId, mRegionName, false));
		adapter.addTabFragment(LeaderboardFragment.newInstance(getString(R.string.friends_tab_title), 2, 1,
				mUserId, mUserName, mRegionId, mRegionName, false));
		return adapter;
	}
}
