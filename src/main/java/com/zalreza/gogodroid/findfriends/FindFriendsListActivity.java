/*
 * Shows suggested people as a paged follow list. onCreate sets up the empty state with an invite
 * button, wraps a SuggestedFriendsAdapter in an endless adapter and registers a receiver for
 * follow changes. The receiver forwards each broadcast's user id and state to the adapter, so
 * changes made on other screens show in these rows. It is registered in onCreate and unregistered
 * in onDestroy.
 */
package com.zalreza.gogodroid.findfriends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.zalreza.gogodroid.FriendsAdapter;
import com.zalreza.gogodroid.GogoUtils;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.ZalrezaAPI;
import com.zalreza.gogodroid.invitefriends.InviteFriendsHelper;
import com.zalreza.gogodroid.invitefriends.InviteFriendsMasMachoFragment;
import com.zalreza.utilities.GogoBaseEndlessAdapter;
import com.zalreza.utilities.GogoListActivity;
import com.zalreza.utilities.MixPanelHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * People the user may know and does not follow yet, with follow buttons. Follow changes made on
 * other screens arrive through the UPDATE_FOLLOW_STATUS broadcast.
 */
public class FindFriendsListActivity extends GogoListActivity {

	public static final String UPDATE_FOLLOW_STATUS = "com.zalreza.gogodroid.findfriends.findfriendslistactivity.updatefollowstatus";

	private SuggestedFriendsAdapter mAdapter;
	/**
	 * Extras: "userid" names the user and "state" gives the new follow status, read as false when
	 * absent.
	 */
	private final BroadcastReceiver mFollowReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mAdapter.setFollowStatus(intent.getStringExtra("userid"), intent.getBooleanExtra("state", false));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friends_list);
		getSupportActionBar().setTitle(R.string.find_friends);

		findViewById(R.id.empty_friends_description).setVisibility(View.GONE);
		((android.widget.TextView) findViewById(R.id.empty_friends_title)).setText(R.string.empty_find_friends);
		findViewById(R.id.empty_friends_invite_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InviteFriendsHelper.inviteFriends(FindFriendsListActivity.this, InviteFriendsMasMachoFragment.INVITE_MODE_OTHER, "following invite");
			}
		});

		// The adapter is assigned before the receiver is registered, so onReceive never meets a
		// null mAdapter.
		mAdapter = new SuggestedFriendsAdapter(this);
		setListAdapter(new GogoBaseEndlessAdapter(mAdapter) {});
		registerReceiver(mFollowReceiver, new IntentFilter(UPDATE_FOLLOW_STATUS));
		// Sent only on a fresh start, so a recreation after rotation sends no second screen view.
		if (savedInstanceState == null)
			MixPanelHelper.sendScreenView("find friends", null, false, null, null, null, 0, 0);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mFollowReceiver);
		super.onDestroy();
	}

	/**
	 * The follow list rows, paged from the backend's suggestions instead of a follow list.
	 */
	private static class SuggestedFriendsAdapter extends FriendsAdapter {
		private final Context mContext;

		SuggestedFriendsAdapter(Context context) {
			super(context, new AQuery(context), null, false);
			mContext = context;
		}

		/**
		 * Fetches one page of suggestions for the inherited page number and reads the answer from
		 * the callback after the call returns, keeping it in latestJSON. It reports true only when
		 * the "result" array is present and holds at least one entry.
		 */
		@Override
		protected boolean load() {
			AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
			cb.type(JSONObject.class);
			ZalrezaAPI.getInstance().getSuggestedFriends(new AQuery(mContext), page, cb);
			latestJSON = cb.getResult();
			JSONArray result = GogoUtils.getJSONArray(latestJSON, "result");
			return result != null && result.length() != 0;
		}
	}
}
