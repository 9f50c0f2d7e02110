/*
 * Lists one user's guides page by page. load fetches page mPage into latestJSON and reports
 * whether it held any results. processLatestJSON then appends those results to mItems and advances
 * the page, so load must run before it. refresh resets everything to page 1. Each row shows the
 * guide's image, name, expertise badge and spot count, and a tap starts GuideActivity with the
 * extras GuideFragment reads.
 */
package com.zalreza.gogodroid;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.zalreza.utilities.GogoBaseAdapter;
import com.zalreza.utilities.ViewHelper;

import org.holoeverywhere.widget.LinearLayout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuidesAdapter extends GogoBaseAdapter {

	Resources res;

	private static final String TAG = "GuidesAdapter";

	private Context mContext = null;
	private JSONArray mItems = null;
	protected AQuery aq = null;
	protected Location location = null;
	protected String userId = null;
	protected JSONObject latestJSON = null;
	/**
	 * The next page to fetch, starting at 1; it is advanced only in processLatestJSON.
	 */
	public int mPage = 1;

	public GuidesAdapter(Context context, AQuery aq, String userId) {
		super();
		mContext = context;
		this.aq = aq;
		this.userId = userId;
		res = context.getResources();
	}

	/** Shows the tiles in the given activity from now on, as its retained fragment's new view. */
	void setContext(Context context, AQuery aq) {
		mContext = context;
		this.aq = aq;
	}

	@Override
	protected boolean load() {
		// The result is read right after the request call, so latestJSON is set only if the call
		// has finished by then; otherwise it stays null and load returns false.
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.type(JSONObject.class);
		ZalrezaAPI.getInstance().getGuidesFromUser(aq, userId, mPage, cb);
		latestJSON = cb.getResult();

		boolean hasMore = false;

		// Returns true only for a non-empty "results" array; null JSON, a missing array or an
		// empty one all report no more pages.
		if (latestJSON != null) {
			JSONArray results = GogoUtils.getJSONArray(latestJSON, "results");
			if (results == null) {
				hasMore = false;
			} else if (results.length() == 0) {
				hasMore = false;
			} else {
				hasMore = true;
			}
		}
		return hasMore;
	}

	@Override
	public void processLatestJSON() {
		if (latestJSON != null) {
			JSONArray places = GogoUtils.getJSONArray(latestJSON, "results");
			// The first page's array is adopted as is, and later pages are appended into it. If
			// that first array is null, mItems stays null and the next page is treated as the
			// first again.
			if (mItems == null) {
				setItems(places);
			} else if (places != null) {
				for (int i = 0; i < places.length(); i++) {
					JSONObject obj = null;
					try {
						// An element that is not an object is logged and skipped, and the rest of
						// the page is still appended.
						obj = places.getJSONObject(i);
					} catch (JSONException e) {
						Log.e(TAG, e.toString());
					}

					if (obj != null) {
						mItems.put(obj);
					}
				}
			}
			// The page advances even when "results" is missing or empty.
			mPage = mPage + 1;
		}
	}

	@Override
	public void refresh() {
		// Drops all items and the last response, so the next load fetches page 1 again.
		mPage = 1;
		latestJSON = null;
		mItems = null;
		notifyDataSetInvalidated();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = null;

		// With no items, a bare ViewStub is returned as the row.
		if (getCount() <= 0) {
			view = new ViewStub(mContext);

		} else {
			// Reuses a recycled row when given one and fully rebinds it in displayView.
			View rowView = (convertView != null) ? convertView : ViewHelper
					.inflateView(mContext, R.layout.collection_item);
			displayView(position, rowView);
			view = rowView;
		}
		return view;
	}

	private void displayView(int position, View baseView) {

		JSONObject object = getItem(position);

		JSONObject place = GogoUtils.getJSONObject(object, "place");
		JSONObject media = GogoUtils.getJSONObject(object, "media");
		JSONObject user = GogoUtils.getJSONObject(object, "user");

		// With no top-level "media", the image comes from the place's media.
		if (media ==  null) {
			media = GogoUtils.getJSONObject(place, "media");
		}

		String type = GogoUtils.getJSONString(object, "type");

		final String guideId = GogoUtils.getJSONString(object, "id");
		final String guideType = GogoUtils.getJSONString(object, "type");
		final String guideName = GogoUtils.getJSONString(object, "name");
		final String userName = GogoUtils.getJSONString(user, "display_name");
		final String userImage = GogoUtils.getJSONString(user, "picture_medium");

		final String guideImageUrl = GogoUtils.getJSONString(media, "medium");

		double spots;

		// "type" must be present or this equals throws. A "Passport" counts spots_count, while any
		// other type counts moments_count; for example, type "Guide" with moments_count 4 yields
		// 4.
		if (type.equals("Passport")) {
			spots = GogoUtils.getJSONDouble(object, "spots_count");
		} else {
			spots = GogoUtils.getJSONDouble(object, "moments_count");
		}
		// Copied into a final local so the click listener can capture it.
		final double spotsCount = spots;
		final double reviewsCount = GogoUtils.getJSONDouble(object,
				"recommendations_count");

		ImageView guideImageView = (ImageView) baseView
				.findViewById(R.id.collection_item_place_image);
		TextView guideNameView = (TextView) baseView
				.findViewById(R.id.collection_item_name);
		TextView placesCountView = (TextView) baseView
				.findViewById(R.id.collection_item_places_count);
		TextView expertiseTextView = (TextView) baseView
				.findViewById(R.id.collection_item_expertise);

		final String expertiseLevel = GogoUtils.getJSONString(object,
				"expertise_level");
		Expertise expertise = (expertiseLevel != null) ? new Expertise(expertiseLevel) : null;
		// A level that Expertise doesn't know (maven and above) has no badge: the row is hidden.
		if (expertise != null && expertise.getIndex() >= 0) {

			expertiseTextView.setCompoundDrawablesWithIntrinsicBounds(
					expertise.getDrawableRes(), 0, 0, 0);
			expertiseTextView.setText(expertise.getTitleRes());
			expertiseTextView.setVisibility(View.VISIBLE);
		} else {
			expertiseTextView.setVisibility(View.GONE);
		}

		// Unlike the guide header, rows keep the memory cache on as well as the file cache.
		aq.id(guideImageView).image(guideImageUrl, true, true, 0,
				R.drawable.empty_photo, null, AQuery.FADE_IN_NETWORK);
		guideNameView.setText(guideName);

		// A zero count hides the line; 2.0 is shown through the plural string for 2.
		if (spotsCount != 0) {
			placesCountView.setVisibility(View.VISIBLE);
			placesCountView
					.setText(Html.fromHtml(String.format(res.getQuantityString(
							R.plurals.spots_count, (int) spotsCount),
							(int) spotsCount)));
		} else {
			placesCountView.setVisibility(View.GONE);
		}
		LinearLayout guideButton = (LinearLayout) baseView
				.findViewById(R.id.collection_item_button);

		// Replaced on every bind, so a recycled row always opens the guide it now shows.
		guideButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent guideIntent = new Intent(mContext, GuideActivity.class);
				guideIntent.putExtra("guideId", guideId);
				guideIntent.putExtra("guideType", guideType);
				guideIntent.putExtra("guideName", guideName);
				guideIntent.putExtra("guideUserName", userName);
				guideIntent.putExtra("guideUserImage", userImage);
				// Passes the adapter's own userId rather than an id from the row's "user" object.
				guideIntent.putExtra("guideUserId", userId);
				// Both counts go in as doubles to match GuideFragment's getDouble reads.
				guideIntent.putExtra("guideReviews", reviewsCount);
				guideIntent.putExtra("guideSpots", spotsCount);
				guideIntent.putExtra("guideImageUrl", guideImageUrl);
				guideIntent.putExtra("previous_screen", "guides overview");
				guideIntent.putExtra("guideExpertise", expertiseLevel);
				mContext.startActivity(guideIntent);

			}
		});
	}

	public JSONArray getItems() {
		return mItems;
	}

	public void setItems(JSONArray items) {
		this.mItems = items;

	}

	@Override
	public int getCount() {
		// Reports zero until the first page is processed and after a refresh.
		return (mItems != null) ? mItems.length() : 0;
	}

	@Override
	public JSONObject getItem(int position) {
		JSONObject object = null;
		try {
			// A position holding a non-object is logged, and null is returned.
			object = mItems.getJSONObject(position);
		} catch (JSONException e) {

			e.printStackTrace();
		}
		return object;
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change if items are inserted before them.
		return position;
	}

}
