package com.zalreza.gogodroid.friendslist;

import android.app.Activity;
import android.content.Intent;

import com.zalreza.gogodroid.LikersActivity;

/**
 * The people tied to an item (those who liked a review or postcard), with follow buttons.
 */
public class FriendsListActivity extends LikersActivity {

	public static void startActivityWithItem(String itemId, String itemType, Activity activity) {
		Intent intent = new Intent(activity, FriendsListActivity.class);
		intent.putExtra("itemId", itemId);
		intent.putExtra("itemType", itemType);
		activity.startActivity(intent);
	}
}
