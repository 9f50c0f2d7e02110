/*
 * Hosts a SuccessFragment inside the generic fragment container layout.
 */
package com.zalreza.gogodroid.writereview;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zalreza.gogodroid.R;
import com.zalreza.utilities.GogoFragmentActivity;

public class SuccessActivity extends GogoFragmentActivity {

	public static final String TAG = "SuccessActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_fragment);

		// The fragment is added only on first creation. After recreation the FragmentManager
		// restores it, so adding it again would stack a second copy under the "SUCCESS" tag.
		if (savedInstanceState == null) {
			SuccessFragment fragment = new SuccessFragment();
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.fragmentContainer, fragment, "SUCCESS");
			fragmentTransaction.commit();
		}
	}
}
