package com.zalreza.gogodroid.profile;

import android.content.Context;
import android.content.Intent;

import com.zalreza.gogodroid.UserActivity;
import com.zalreza.gogodroid.UserFragment;

/**
 * The profile screen's fragment (UserFragment) under the name the newer screens use, with the
 * intent that opens a user's profile.
 */
public class ProfileFragment extends UserFragment {

	public static Intent newProfileIntent(Context context, String userId) {
		Intent intent = new Intent(context, UserActivity.class);
		intent.putExtra("userId", userId);
		return intent;
	}
}
