/*
 * Shows the feed fragment in the generic container, set up for feed type 0 with no user and
 * network set to false.
 */
package com.zalreza.gogodroid;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zalreza.utilities.GogoFragmentActivity;

public class RecentActivity extends GogoFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_fragment);

		// Only on first creation; after recreation the FragmentManager restores the fragment, so
		// adding it again would stack a second copy.
		if (savedInstanceState == null) {

			FragmentManager fragmentManager = this.getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();

			Bundle b = new Bundle();

			b.putBoolean("network", false);
			b.putString("userId", null);
			b.putInt("feedType", 0);
			
			FeedFragment new_feedFragment = new FeedFragment();
			// Retained so it survives configuration changes along with its state.
			new_feedFragment.setRetainInstance(true);
			new_feedFragment.setArguments(b);
			ft.add(R.id.fragmentContainer, new_feedFragment, "FEED");

			ft.commit();

		}	}

}
