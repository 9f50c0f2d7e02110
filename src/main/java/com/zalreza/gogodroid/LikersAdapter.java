/*
 * Backs a paged list of users who liked an item, one row per user with avatar, name and follow or
 * unfollow buttons. load fetches the current page into latestJSON and reports whether it held
 * results; processLatestJSON then appends them to items and advances page, so the two must run in
 * that order. Follow state per user is cached in followMap, filled by button taps or by a status
 * request made the first time a row for that user is drawn. Each follow button carries its user id
 * as a tag, so late replies only touch a row that still shows that user.
 */
package com.zalreza.gogodroid;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.GogoBaseAdapter;
import com.zalreza.utilities.RoundedImageView;

import java.util.HashMap;
import java.util.Map;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.Button;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LikersAdapter extends GogoBaseAdapter {

	private Context context = null;
	private JSONArray items = null;
	protected AQuery aq = null;
	protected String itemId = null;
	protected String itemType = null;
	/**
	 * Raw response of the latest load(), consumed by processLatestJSON; null when the call gave no
	 * result.
	 */
	protected JSONObject latestJSON = null;
	/**
	 * 1-based page to request next; it advances only when a non-null response is processed.
	 */
	public int page = 1;
	/**
	 * Follow state per user id for the adapter's lifetime, so recycled rows don't refetch; true
	 * means the current user follows that user.
	 */
	Map<String, Boolean> followMap = new HashMap<String, Boolean>();
	Resources res = null;

	public LikersAdapter(Context context, AQuery aq, String itemId,
			String itemType) {
		this.context = context;
		this.aq = aq;
		this.itemId = itemId;
		this.itemType = itemType;
		res = context.getResources();
	}

	@Override
	protected boolean load() {

		boolean ret = false;

		AQuery aquery = new AQuery(this.context);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.type(JSONObject.class);
		ZalrezaAPI.getInstance().getPostcardLikers(aquery, this.itemId,
				this.itemType, this.page, cb);
		this.latestJSON = cb.getResult();
		// True only for a non-empty result array; a null response, a missing array or an empty
		// one, e.g. a page with 0 likers, all return false.
		if (this.latestJSON != null) {
			JSONArray result = GogoUtils.getJSONArray(this.latestJSON, "result");
			if (result == null) {
				ret = false;
			} else {
				ret = (result.length() != 0);
			}
		}
		return ret;
	}

	@Override
	public void processLatestJSON() {
		System.out.println("Object: " + this.latestJSON);
		if (this.latestJSON != null) {
			JSONArray reviews = GogoUtils
					.getJSONArray(this.latestJSON, "result");
			// The first non-null response replaces items outright, even when its array is null;
			// later pages are appended one element at a time, skipping entries that fail to parse.
			if (this.items == null) {
				setItems(reviews);
			} else if (reviews != null) {
				for (int i = 0; i < reviews.length(); i++) {
					JSONObject obj = null;
					try {
						obj = reviews.getJSONObject(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (obj != null) {
						this.items.put(obj);
					}
				}
			}
			// Advances for any non-null response, including one whose result array is empty or
			// missing.
			this.page++;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView;
		// A recycled row keeps its old listeners and button states, so both are reset below for
		// the new item.
		if (convertView != null) {
			rowView = convertView;
		} else {
			rowView = inflater.inflate(R.layout.user_row, parent, false);
		}

		final JSONObject item = getItem(position);
		System.out.println(item);

		final String userId = GogoUtils.getJSONString(item, "id");
		String userPictureUrl = GogoUtils.getJSONString(item, "picture_medium");
		String userName = GogoUtils.getJSONString(item, "display_name");

		RoundedImageView userPictureView = (RoundedImageView) rowView
				.findViewById(R.id.user_row_image);
		// Loads the avatar through AQuery, falling back to default_avatar and fading in images
		// that come from the network.
		aq.id(userPictureView).image(userPictureUrl, false, true, 0,
				R.drawable.default_avatar, null, AQuery.FADE_IN_NETWORK);

		userPictureView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent profileIntent = new Intent(context, UserActivity.class);
				profileIntent.putExtra("userId", userId);
				context.startActivity(profileIntent);
			}
		});

		TextView userNameView = (TextView) rowView
				.findViewById(R.id.user_row_username);
		userNameView.setText(userName);

		final Button followButton = (Button) rowView
				.findViewById(R.id.user_row_follow_button);
		// Both buttons start hidden; the block near the end decides which to show once the follow
		// state is known.
		followButton.setVisibility(View.GONE);
		// The tag records which user this row shows now; callbacks compare against it because the
		// row may be recycled for another user before a reply arrives.
		followButton.setTag(userId);

		final Button unFollowButton = (Button) rowView
				.findViewById(R.id.user_row_unfollow_button);
		unFollowButton.setVisibility(View.GONE);

		followButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (GogoUtils.isLoggedIn()) {
					// The cache is set to following when tapped, before the server replies.
					followMap.put(userId, true);
					ZalrezaAPI.getInstance().toggleFollow(aq, userId, true,
							new AjaxCallback<JSONObject>() {

								public void callback(String url,
										JSONObject object, AjaxStatus status) {

									// On HTTP 200 with result true, broadcasts a user-info reload
									// and a follow-status update with this id and state, then
									// swaps the buttons if the row still shows this user.
									if (status.getCode() == 200) {
										boolean bFollowing = GogoUtils
												.getJSONBool(object, "result");
										if (bFollowing) {
											// Reload the current user... so
											// following is properly updated
											Intent userReload = new Intent(
													"reload");
											userReload
													.setType("content://userInfo");
											context.sendBroadcast(userReload);

											Intent intentFollow = new Intent(
													"com.zalreza.gogodroid.findfriends.findfriendslistactivity.updatefollowstatus");
											intentFollow.putExtra("userid",
													userId);
											intentFollow.putExtra("state",
													bFollowing);
											context.sendBroadcast(intentFollow);

											if (userId.equals(followButton.getTag())) {
												followButton
														.setVisibility(View.GONE);
												unFollowButton
														.setVisibility(View.VISIBLE);
											}
										}
									}
									super.callback(url, object, status);
								}
							});
				} else {
					AccountHelper.logInUpsell(context);
				}

			}
		});
		unFollowButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				followMap.put(userId, false);
				ZalrezaAPI.getInstance().toggleFollow(aq, userId, false,
						new AjaxCallback<JSONObject>() {

							public void callback(String url,
									JSONObject object, AjaxStatus status) {
								if (status.getCode() == 200) {
									boolean bFollowing = GogoUtils.getJSONBool(
											object, "result");
									// Mirrors the follow case: only a 200 reply whose result is
									// false sends the broadcasts and shows the follow button
									// again.
									if (!bFollowing) {
										super.callback(url, object, status);

										// Reload the current user... so
										// following is properly updated
										Intent userReload = new Intent(
												"reload");
										userReload
												.setType("content://userInfo");
										context.sendBroadcast(userReload);

										Intent intentFollow = new Intent(
												"com.zalreza.gogodroid.findfriends.findfriendslistactivity.updatefollowstatus");
										intentFollow.putExtra("userid", userId);
										intentFollow
												.putExtra("state", bFollowing);
										context.sendBroadcast(intentFollow);

										if (userId.equals(followButton.getTag())) {
											followButton
													.setVisibility(View.VISIBLE);
											unFollowButton
													.setVisibility(View.GONE);
										}
									}
								}
							}
						});
			}
		});

		// Logged out, every row shows the follow button, whose tap leads to the login upsell;
		// logged in, the user's own row shows neither button and other rows use the cache or fetch
		// status.
		if (GogoUtils.isLoggedIn()) {
			GogoDroidApplication app = (GogoDroidApplication) context
					.getApplicationContext();
			JSONObject userInfo = app.userInfo;
			if (!userId.equals(GogoUtils.getJSONString(userInfo, "id"))) {
				if (followMap.containsKey(userId)) {
					Boolean following = followMap.get(userId);
					if (following) {
						unFollowButton.setVisibility(View.VISIBLE);
						followButton.setVisibility(View.GONE);
					} else {
						followButton.setVisibility(View.VISIBLE);
						unFollowButton.setVisibility(View.GONE);
					}
				} else {
					// First sight of this user: the status is fetched and cached, and the row
					// changes only if its tag still matches, e.g. a row recycled from user A to
					// user B ignores A's late reply.
					ZalrezaAPI.getInstance().getFollowStatus(aq, userId,
							new AjaxCallback<JSONObject>() {

								public void callback(String url,
										JSONObject object, AjaxStatus status) {
									super.callback(url, object, status);

									if (status.getCode() == 200) {

										try {
											boolean following = object
													.getBoolean("result");
											followMap.put(userId, following);

											followMap.put(userId, following);
											if (!userId.equals(followButton.getTag())) {
												return;
											}
											if (following) {
												unFollowButton
														.setVisibility(View.VISIBLE);
												followButton
														.setVisibility(View.GONE);
											} else {
												followButton
														.setVisibility(View.VISIBLE);
												unFollowButton
														.setVisibility(View.GONE);
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
							});

				}
			}
		} else {
			followButton.setVisibility(View.VISIBLE);
			unFollowButton.setVisibility(View.GONE);
		}

		return rowView;
	}

	public JSONArray getItems() {
		return items;
	}

	public void setItems(JSONArray items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		// Zero until the first page has been processed.
		return (this.items != null ? this.items.length() : 0);
	}

	@Override
	public JSONObject getItem(int position) {
		JSONObject object = null;
		try {
			// Returns null when the position is out of range or the entry is not an object.
			object = this.items.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
