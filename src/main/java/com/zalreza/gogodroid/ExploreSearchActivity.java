/*
 * Hosts ExploreSearchFragment in the explore_search layout, with a theme taken from the "type"
 * extra and applied before super.onCreate. The fragment is added only on first creation, since
 * after a recreation the fragment manager restores it and adding it again would create a second
 * copy.
 */
package com.zalreza.gogodroid;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.zalreza.utilities.GogoFragmentActivity;
import com.zalreza.utilities.GogoUIUtils;

/**
 * Explore search screen
 */
public class ExploreSearchActivity extends GogoFragmentActivity {

	private static final String TAG = "ExploreSearchActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			double searchType = extras.getDouble("type");
			setTheme(GogoUIUtils.getCategoryTheme(searchType));
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.explore_search);
		
		if (savedInstanceState == null) {
			ExploreSearchFragment fragExploreSearch = new ExploreSearchFragment();
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.explore_search_list_frag, fragExploreSearch, "EXPLORESEARCH");
			ft.commit();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Any exception thrown by the base teardown is logged at debug level and not rethrown.
		try {
			super.onDestroy();
		} catch (Exception e) {
			Log.d(TAG,e.toString());
		}
	}
}
