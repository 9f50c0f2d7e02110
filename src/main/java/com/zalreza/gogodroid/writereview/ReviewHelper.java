package com.zalreza.gogodroid.writereview;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.zalreza.gogodroid.GogoGlobals;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.exploresearch.ExploreSearchActivity;
import com.zalreza.gogodroid.permissions.PostcardPermissionFragment;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.app.TranslucentFragmentActivity;

/**
 * Starts the review and postcard flows from screens that have no place yet. A logged-out user
 * gets the login upsell for request 4011 (and the postcard flow the storage permission screen
 * for 101); the calling fragment restarts the flow on RESULT_OK. Otherwise the search screen
 * opens, where the user picks the place to review or to send a postcard of.
 */
public class ReviewHelper {

	public static void startReview(Fragment fragment, String strCreateFrom) {
		if (!GogoUtils.isLoggedIn()) {
			AccountHelper.logInUpsellExWithMessage(fragment, GogoGlobals.GENERIC_SIGNIN_REQUEST, fragment.getString(R.string.upsell_message_review));
			return;
		}
		MixPanelHelper.sendCreateMobileEvent("review", strCreateFrom);
		fragment.startActivity(new Intent(fragment.getActivity(), ExploreSearchActivity.class));
	}

	public static void startPostcard(Fragment fragment, String strCreateFrom) {
		Activity activity = fragment.getActivity();
		if (!GogoUtils.isLoggedIn()) {
			AccountHelper.logInUpsellExWithMessage(fragment, GogoGlobals.GENERIC_SIGNIN_REQUEST, fragment.getString(R.string.upsell_message_photo));
		} else if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			MixPanelHelper.sendMobileOnboarding("photo permission pop");
			Intent intent = new SimpleFragmentActivity.IntentBuilder(activity, TranslucentFragmentActivity.class, PostcardPermissionFragment.class).create();
			fragment.startActivityForResult(intent, 101);
		} else {
			MixPanelHelper.sendCreateMobileEvent("postcard", strCreateFrom);
			fragment.startActivity(new Intent(activity, ExploreSearchActivity.class));
		}
	}
}
