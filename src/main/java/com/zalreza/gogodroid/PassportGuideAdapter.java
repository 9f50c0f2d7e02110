/*
 * Feeds a two-column list with the results of either a guide (its moments) or a passport (its
 * places for one user), fetched page by page. load() requests the current page and keeps the
 * callback's result in latestJSON. processLatestJSON() then appends that page's "results" to items
 * and advances page, and refresh() clears both and restarts at page 1. getView() turns each row
 * into a pair of items, and parsePostcard() fills one half and makes it open a moment screen built
 * from that item alone.
 */
package com.zalreza.gogodroid;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.zalreza.utilities.GogoBaseAdapter;
import com.zalreza.utilities.MomentActivityHelper;

import org.holoeverywhere.LayoutInflater;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PassportGuideAdapter extends GogoBaseAdapter {
	
	private Context context = null;
	/**
	 * Results of every page loaded so far, in order; null before the first processed response and
	 * after refresh().
	 */
	private JSONArray items = null;
	
	protected AQuery aq = null;
	protected Location location = null;
    protected String passportId = null;
    protected String userId = null;
    
    protected String placeType = null;
	/**
	 * Response of the latest load() call, handed on to processLatestJSON().
	 */
	protected JSONObject latestJSON = null;

	/**
	 * Replaced by a new FeedAdapter on every postcard click.
	 */
	protected	FeedAdapter fakeAdapter = null;

    /**
     * Next page to request, starting at 1; processLatestJSON() increments it and refresh() resets
     * it.
     */
    public int page = 1;
    
    protected Boolean isGuide = false;

    Resources res;
	
    public PassportGuideAdapter(Context context, AQuery aq, String passportId, String userId, boolean isGuide) {

		this.context = context;
	    this.aq = aq;
	    
	    this.passportId = passportId;
	    this.userId = userId;
	    this.isGuide = isGuide;
	    
	    res = context.getResources();
		
	}
	
	/**
	 * Returns whether more pages may follow. Examples: 10 or more results gives true; 7 results
	 * gives false for a guide but true for a passport; a missing response, a missing "results"
	 * array or an empty one gives false.
	 */
	@Override
	protected boolean load() {
						
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.type(JSONObject.class);
		
		
		if (isGuide) {
			ZalrezaAPI.getInstance().getMomentsForGuideId(aq, passportId, page, cb);			
		} else {
			ZalrezaAPI.getInstance().getPlacesFromPassport(aq, passportId, userId, page, cb);
		}						

		// The result is read from the callback straight after the request call.
		latestJSON = cb.getResult();

		if (latestJSON != null ) {
			JSONArray places = GogoUtils.getJSONArray(latestJSON, "results");
			
			if (places == null) {
				return false;				
			} else {
				if (places.length() == 0) {
					return false;
				} 
				
				// A full page means more may follow; passports keep loading regardless
				if (places.length() >= 10) {
					return true;
				} else {
					if (isGuide) {
						return false;
					} else {
						return true;
					}
				}
								
			}
			
		} else {
			return false;
		}
		
	}
	
	/**
	 * The first page becomes items as it stands, so a missing "results" leaves items null; later
	 * pages are appended object by object, skipping entries that are not objects. page advances on
	 * any non-null response, even an empty one.
	 */
	@Override
	public void processLatestJSON() {
		
		JSONObject response = latestJSON;
		
		System.out.println("Object: " + response);
		
		if( response != null) {			
			JSONArray response_data = GogoUtils.getJSONArray(response, "results");

			if (items == null) {
				setItems(response_data);
			} else if (response_data != null) {
						
				for (int i = 0; i < response_data.length(); i++) {
					JSONObject obj = null;
					try {
						obj = response_data.getJSONObject(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (obj != null) {
						items.put(obj);
					}
				}	
				
			}

			page++;
		}
		
	}
	
	/**
	 * Dropping items makes the next processed response start a new list instead of appending; the
	 * invalidation tells the list its old views no longer match.
	 */
	@Override
	public void refresh() {
		
		page = 1;
		
		latestJSON = null;
		items = null;
		
		this.notifyDataSetInvalidated();

	}
		
	/**
	 * Row p shows items 2p and 2p+1. With 5 items getCount() is 3, and row 2 shows item 4 while
	 * the second slot is hidden because 5 is not below 5. Returns null when item 2p is missing or
	 * inflation fails; a recycled convertView is refilled.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View theView = null;
		
		LayoutInflater layoutInflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v = null;
		
		// Each row shows two items side by side
		JSONObject item = getItem(2*position);
		System.out.println(item);
		
		if (item != null) {
			
			if (convertView != null) {
				System.out.println("ConvertView");
				v = convertView;
			} else {
				
				try {
					v = layoutInflater.inflate(R.layout.feed_vertical_double, parent, false);
				} catch (Exception e) {
					Log.v("GGBT", "help!", e );
				}				
				
			}
			
			if (v != null) {

				parsePostcard(2*position, v.findViewById(R.id.feed_vertical_item_1));
				
				// The second slot is set visible or gone explicitly, because a recycled row may
				// have had the other state.
				if ((2*position+1) < items.length()) {

					View view = v.findViewById(R.id.feed_vertical_item_2);
					view.setVisibility(View.VISIBLE);
					parsePostcard(2*position+1, v.findViewById(R.id.feed_vertical_item_2));
				} else {

					View view = v.findViewById(R.id.feed_vertical_item_2);
					view.setVisibility(View.GONE);
					
				}
				
				theView = v;
				
			}
		
		}
		
		return theView;
		
		
	}

	/**
	 * position is an item index, not a row index. The image comes from the item's "media", or from
	 * its place's "media" when the item has none, and its "topic" value is used as the image URL.
	 */
	private void parsePostcard(double position, View baseView){

		JSONObject object = getItem((int) position);

		String placeName = "";
		String PostcardUrl = null;
		String user_name = "";
		String user_picture = "";
		double rating = 0;
		String description = "";

		JSONObject user = GogoUtils.getJSONObject(object, "user");		
        JSONObject place = GogoUtils.getJSONObject(object, "place");
		JSONObject postcard = GogoUtils.getJSONObject(object, "media");
		
		final String momentId = GogoUtils.getJSONString(object, "id");		
		final String userId = GogoUtils.getJSONString(user, "id");
		JSONObject media;
		
		if (postcard == null ) {
			media = GogoUtils.getJSONObject(place, "media");
		} else {
			media = postcard;
		}
		
    	if (null != place) {     		
			placeName = GogoUtils.getJSONString(place, "name");
			GogoUtils.getJSONString(place, "travel_unit");
    	}		
    	
		PostcardUrl = GogoUtils.getJSONString(media, "topic");
		user_name = GogoUtils.getJSONString(user, "display_name");
		user_picture = GogoUtils.getJSONString(user, "picture_thumb");

		rating = GogoUtils.getJSONDouble(object, "rating");
		
		description = GogoUtils.getJSONString(object, "description");
		
		ImageView	post_image = (ImageView) baseView.findViewById(R.id.feed_item_place_image);
		ImageView	user_photo = (ImageView) baseView.findViewById(R.id.feed_item_user_photo);		
		TextView	username_tv = (TextView) baseView.findViewById(R.id.feed_item_username);
		TextView	placename_tv = (TextView) baseView.findViewById(R.id.feed_item_place_name);
		RatingBar	rating_bar = (RatingBar) baseView.findViewById(R.id.feed_item_place_ratings);
		TextView	review_tv = (TextView) baseView.findViewById(R.id.feed_item_user_review);		
		
		// Both images load with a fade-in and show empty_photo as the fallback.
		aq.id(post_image).image(PostcardUrl,	false, true, 0, R.drawable.empty_photo, null, AQuery.FADE_IN,	Float.MAX_VALUE);
		aq.id(user_photo).image(user_picture,	false, true, 0, R.drawable.empty_photo, null, AQuery.FADE_IN);

		username_tv.setText(user_name);
		placename_tv.setText(placeName);
		rating_bar.setRating((float)rating);		
		
		// A blank description hides the review text so a recycled view does not keep an earlier
		// one.
		if (StringUtils.isNullOrBlank(description)) {
			
			review_tv.setVisibility(View.GONE);
			
		} else {
		
			review_tv.setVisibility(View.VISIBLE);
			review_tv.setText(description);
			
		}
		
		// Final copies let the click listener below read these values.
		final JSONObject user1 = user;		
		final JSONObject place1 = place;
		final JSONObject media1 = media;
		final String description1 = description;
		final double rating1 = rating;
		
		View itemWrapper = baseView.findViewById(R.id.feed_item_wrapper);
		
		View extraButtons = baseView.findViewById(R.id.feed_item_buttons_wrapper);
		extraButtons.setVisibility(View.GONE);
				
		// The click builds a feed-shaped response {"result": {"users_by_id": {userId: user},
		// "combined": [postcard], "reviews_by_postcard_id": {momentId: {description, rating}}}},
		// where the postcard is typed "Postcard" and flagged fake. It then starts the moment
		// screen with a fresh FeedAdapter and the source "guide".
		itemWrapper.setOnClickListener(new View.OnClickListener() {
	        
			@Override
			public void onClick(View view) {

				// Build a feed-shaped response holding just this postcard
				JSONObject object = new JSONObject();
				JSONObject object_results = new JSONObject();
				JSONObject object_results_users_by_id = new JSONObject();
				JSONObject postcard = new JSONObject();
				JSONObject object_reviews_by_postcardid = new JSONObject();
				JSONObject review = new JSONObject();
				JSONArray combined = new JSONArray();

				try {
					
					object_results_users_by_id.put(userId, user1);
					object_results.put("users_by_id", object_results_users_by_id);
					
					postcard.put("id", momentId);
					postcard.put("place", place1);					
					postcard.put("media", media1);
					postcard.put("user_id", userId);
					postcard.put("type", "Postcard");
					postcard.put("fake", true);
				
					combined.put(postcard);
					object_results.put("combined", combined);
					
					review.put("description", description1);
					review.put("rating", rating1);

					object_reviews_by_postcardid.put(momentId, review);
					
					object_results.put("reviews_by_postcard_id",object_reviews_by_postcardid);
					
					object.put("result", object_results);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}


				fakeAdapter = new FeedAdapter(PassportGuideAdapter.this.context, PassportGuideAdapter.this.aq, null, true);				
				MomentActivityHelper.startMomentActivityFromPostcard(PassportGuideAdapter.this.context, fakeAdapter, object, "guide");				
				
			}
		});
			
		
	}

	public JSONArray getItems() {
		return items;
	}

	public void setItems(JSONArray places) {
		this.items = places;
	}
		
	/**
	 * Rows needed for two items each, rounded up: 5 items gives 5/2 + 1 = 3 rows, 4 items gives 2,
	 * and a null list gives 0.
	 */
	@Override
	public int getCount() {
		
		int remainder = 0;
		int searchCount = 0;
		
		if (items != null) {
			
			remainder = items.length()%2;
			
			searchCount = items.length() / 2 + remainder;
			
		}
		return searchCount;
	}

	/**
	 * An index past the end makes getJSONObject throw; that is printed and null is returned, which
	 * getView() uses to yield no row.
	 */
	@Override
	public JSONObject getItem(int position) {
		
		JSONObject obj = null;
		
		try {
			obj = items.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return obj;
		
	}

	@Override
	public long getItemId(int position) {
		// Row position doubles as the id.
		return position;
	}
	
}
