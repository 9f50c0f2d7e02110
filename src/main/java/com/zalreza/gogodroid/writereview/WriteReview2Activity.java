/*
 * Creates the review fragment once and, when Back is pressed, asks the fragment whether the review
 * has changed before leaving. The dialog's discard button clears the fragment's postcard state and
 * finishes the activity. Cancel keeps the user on the screen.
 */
package com.zalreza.gogodroid.writereview;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;

import com.zalreza.gogodroid.R;
import com.zalreza.utilities.app.GogoActivity;

/**
 * Hosts one WriteReview2Fragment under its tag; the fragment reads this activity's intent itself.
 * Leaving with unsaved changes asks first.
 */
public class WriteReview2Activity extends GogoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_fragment);

		// On recreation the FragmentManager restores the retained fragment itself.
		if (savedInstanceState == null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// The tag added here is the one that onBackPressed looks up to find the fragment.
			fragmentTransaction.add(R.id.fragmentContainer, new WriteReview2Fragment(), WriteReview2Fragment.FRAGMENT_TAG);
			fragmentTransaction.commit();
		}
	}

	@Override
	public void onBackPressed() {
		WriteReview2Fragment fragment = (WriteReview2Fragment) getSupportFragmentManager().findFragmentByTag(WriteReview2Fragment.FRAGMENT_TAG);
		// Without the fragment, or with no changes, Back falls through to the default behaviour.
		if (fragment != null && fragment.reviewChanged()) {
			new AlertDialog.Builder(this)
					.setMessage(R.string.discard_review_message)
					.setPositiveButton(R.string.discard, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The static postcard state is cleared before finish, so the next
							// review does not start with the discarded one.
							WriteReview2Fragment.clearPostcard();
							finish();
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.show();
		} else {
			super.onBackPressed();
		}
	}
}
