/*
 * Hosts a retained GuideFragment in the generic container layout and tags the screen as "guide".
 */
package com.zalreza.gogodroid;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zalreza.utilities.GogoActivity;

public class GuideActivity extends GogoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mixPanelScreenId = "guide";
		
		setContentView(R.layout.generic_fragment);

		// Adds the fragment only on a fresh start; after recreation the FragmentManager already
		// restores it, so adding again would duplicate it.
		if (savedInstanceState == null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			GuideFragment guideFragment = new GuideFragment();
			guideFragment.setRetainInstance(true);
			ft.add(R.id.fragmentContainer, guideFragment,
					GuideFragment.FRAGMENT_TAG);
			ft.commit();

		}
	}

}
