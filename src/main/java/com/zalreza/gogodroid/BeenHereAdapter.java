/*
 * Shows the users who have been to one place as list rows, filled page by page from the network.
 * load fetches one page for the place's id and type and keeps the returned array without changing
 * the list. processLatestJSON then appends that array to values and moves to the next page. So the
 * two calls must run in that order. refresh drops all rows and resets paging to the first page.
 * Each row shows a name and an avatar, and tapping the avatar opens that user's profile.
 */
package com.zalreza.gogodroid;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.zalreza.utilities.GogoBaseAdapter;
import com.zalreza.utilities.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.Button;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeenHereAdapter extends GogoBaseAdapter {

	/**
	 * Number of users asked for per request; load sends it as the page size.
	 */
	public static int DEFAULT_PAGE_SIZE = 10;

	private Context context = null;
	private ArrayList<JSONObject> values = null;
	/**
	 * One-based number of the next page to request; processLatestJSON advances it and refresh sets
	 * it back to 1.
	 */
	private int page = 1;
	private String placeId = null;
	private String placeType = null;
	/**
	 * Set by each load whose response parsed without error; a failed load leaves the previous
	 * array in place, and refresh clears it.
	 */
	private JSONArray latestJSONResults = null;

	protected AQuery aq = null;
	protected Resources res = null;

	HashMap<String, Boolean> followStatus = new HashMap<String, Boolean>();

	/**
	 * Constructor for paged loading: it starts with an empty list and keeps the place id and type
	 * that load sends with each request.
	 */
	public BeenHereAdapter(Context c, AQuery aq, String placeId, String placeType){
		super();
		values = new ArrayList<JSONObject>();
		this.context = c;
		this.aq = aq;
		this.placeId = placeId;
		this.placeType = placeType;
	}

	/**
	 * Shows a list supplied up front; placeId and placeType stay null here.
	 */
	public BeenHereAdapter(Context context, ArrayList<JSONObject> values, AQuery aq) {
		this.context = context;
		this.values = values;
		this.aq = aq;
		res = context.getResources();

	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Reuse the recycled view if there is one, otherwise inflate a new row
		if (rowView != null) {
			System.out.println("ConvertView");
		} else {
			rowView = inflater.inflate(R.layout.user_row, parent, false);
		}

		JSONObject item = values.get(position);
		System.out.println(item);
		final String userId = GogoUtils.getJSONString(item, "id");
		final String externalId = GogoUtils.getJSONString(item, "ext_user_id");

		Button followButton = (Button) rowView.findViewById(R.id.user_row_follow_button);
		// The follow button is hidden on every row, so only the name and picture show.
		followButton.setVisibility(View.GONE);

		TextView usernameTextView = (TextView) rowView.findViewById(R.id.user_row_username);
		usernameTextView.setText(GogoUtils.getJSONString(item, "display_name"));

		RoundedImageView userImage = (RoundedImageView) rowView.findViewById(R.id.user_row_image);

		// Loads the avatar from the item's "picture_medium" address, showing the default avatar
		// until it arrives or if it fails.
		aq.id(userImage).image(GogoUtils.getJSONString(item, "picture_medium"), false, true,
				0, R.drawable.default_avatar, null, AQuery.FADE_IN_NETWORK);

		userImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A non-empty external id opens that user's web profile in a browser; a null or
				// empty one opens the in-app user screen with the internal "id" instead.
				if (externalId != null && !externalId.equals("")) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/" + externalId));
					context.startActivity(browserIntent);
				} else {
					Intent intent = new Intent(context, UserActivity.class);
					intent.putExtra("userId", userId);
					context.startActivity(intent);
				}
			}
			
		});

		return rowView;
	}

	@Override
	public int getCount() {
		return values.size();
	}

	@Override
	public Object getItem(int position) {
		return values.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are the row positions, so an id refers to a different user once the list is rebuilt.
		return position;
	}

	@Override
	public boolean load() {
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.type(JSONObject.class);

		// Requests page `page` with DEFAULT_PAGE_SIZE users and reads cb's result right after the
		// call, so this method waits until the response is in.
		ZalrezaAPI.getInstance().getNetworkBeenHereForPlaceBlocking(aq, placeId, placeType,
				Integer.toString(page), Integer.toString(DEFAULT_PAGE_SIZE), cb);

		JSONObject json = cb.getResult();

		boolean isBeenHereUsersAvailable = false;

		// A response counts only if it parsed and the callback recorded no error.
		if (json != null && cb.getStatus().getError() == null) {
			latestJSONResults = GogoUtils.getJSONArray(json, "result");

			if (latestJSONResults != null && latestJSONResults.length() > 0) {
				// Reports true only for a non-empty page, for example 10 users returned; an empty
				// "result" array or a missing one gives false.
				isBeenHereUsersAvailable = true;
			}
		}

		return isBeenHereUsersAvailable;
	}

	@Override
	public void refresh() {
		// set page to 1 and remove old data
		page = 1;
		// Clearing the kept array means a later processLatestJSON cannot add the old page back
		// after the reset.
		latestJSONResults = null;
		values = new ArrayList<JSONObject>();
		notifyDataSetInvalidated();
	}

	@Override
	public void processLatestJSON() {
		if (latestJSONResults != null) {

			int size = latestJSONResults.length();
			for ( int i = 0 ; i < size ; i++ ){
				try {
					// A malformed entry is logged and skipped, and the rest of the array is still
					// added.
					JSONObject singleUser = latestJSONResults.getJSONObject(i);
					values.add(singleUser);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// The page advances once per kept array, even an empty one, so after pages 1 and 2 the
			// next load asks for page 3.
			page++;

		}
	}


}
