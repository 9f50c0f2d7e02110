/*
 * Hosts a retained GuidesFragment under the tag "GUIDES" and tags the screen as "guides overview".
 */
package com.zalreza.gogodroid;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zalreza.utilities.GogoActivity;

public class GuidesActivity extends GogoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mixPanelScreenId = "guides overview";
		
		setContentView(R.layout.generic_fragment);

		// Adds the fragment only on a fresh start; after recreation the restored instance already
		// fills the container.
		if (savedInstanceState == null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			GuidesFragment guidesFragment = new GuidesFragment();
			guidesFragment.setRetainInstance(true);
			ft.add(R.id.fragmentContainer, guidesFragment, "GUIDES");
			ft.commit();

		}
	}

}
