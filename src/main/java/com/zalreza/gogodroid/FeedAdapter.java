/*
 * Pages a JSON feed of postcards into a list where each row shows two postcards side by side, and
 * lets the user like one, comment on it or open its place. load fetches one page, either the
 * user's network feed or the featured feed for the set region, into latestJSON. processLatestJSON
 * then appends that page's postcards to items, merges the lookup maps for users, reviews and like
 * counts, and advances page. getItem joins one postcard with those maps, and getView draws two of
 * them per row. Like changes are sent to the server and applied at once to the local maps.
 */
package com.zalreza.gogodroid;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.util.AQUtility;
import com.zalreza.gogodroid.topic2.Topic2Activity;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.GogoBaseAdapter;
import com.zalreza.utilities.Memcached;
import com.nineoldandroids.animation.AnimatorInflater;
import com.nineoldandroids.animation.AnimatorSet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedAdapter extends GogoBaseAdapter {
	private Context context = null;
	/**
	 * Flat list of postcard objects in feed order. Rows index it two at a time.
	 */
	private JSONArray items = null;
	/**
	 * Review objects keyed by postcard id.
	 */
	private JSONObject reviews = null;
	/**
	 * Author objects keyed by user id, matched through each postcard's "user_id".
	 */
	private JSONObject users = null;
	/**
	 * Like info keyed by postcard id. Each entry holds a "count".
	 */
	private JSONObject likers = null;
	/**
	 * Ids of the postcards the current user has liked. Entries may repeat after several pages are
	 * appended.
	 */
	private JSONArray mylikes = null;
	protected AQuery aq = null;
	protected Location location = null;
	protected String placeId = null;
	protected String placeType = null;
	protected JSONObject latestJSON = null;
	/**
	 * Next page number that load requests. It starts at 1, processLatestJSON increments it and
	 * refresh resets it.
	 */
	public int page = 1;
	public Boolean isNetworkFeed = false;
	protected String userId = null;
	Resources res = null;
	/**
	 * Chooses between the "ipad" and "medium" photo sizes in parsePostcard.
	 */
	boolean shouldDisplayHighRes = true;
	/**
	 * Sent only with the featured feed request, not the network feed request.
	 */
	private String mRegionId = null;

	public FeedAdapter(Context mycontext, AQuery myaq,String myUserId, boolean myIsNetworkFeed) {
		super();
		context = mycontext;
		aq = new AQuery(context);
		res = context.getResources();
		userId = myUserId;
		isNetworkFeed = myIsNetworkFeed;
		// The application context is cast to GogoDroidApplication, so the adapter only works
		// inside that application.
		shouldDisplayHighRes = ((GogoDroidApplication) mycontext
				.getApplicationContext()).shouldDisplayHighRes();
	}

	@Override
	protected boolean load() {
		aq = new AQuery(context);
		AQUtility.setDebug(false);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.type(JSONObject.class);
		if( isNetworkFeed )
			ZalrezaAPI.getInstance().getCurrentUserNetworkFeed(this.aq,
					this.page,userId, cb);
		else {
			ZalrezaAPI.getInstance().getFeaturedPassportFeed(this.aq,
					this.page, mRegionId, cb);
		}
		// The result is read from the callback straight after the request call. If the callback
		// holds nothing yet, latestJSON is null and this load returns false.
		this.latestJSON = cb.getResult();
		if (this.latestJSON != null) {
			JSONObject myjson = GogoUtils.getJSONObject(this.latestJSON,
					"result");
			if (myjson == null) {
				return false;
			}
			JSONArray combined = GogoUtils.getJSONArray(myjson, "combined");
			if (combined == null) {
				return false;
			}
			if (combined.length() == 0) {
				return false;
			} else {
				return true;
			}
		} else
			return false;

	}

	/**
	 * Goes back to page 1 and drops all cached data, so getCount returns 0 until a new page is
	 * processed.
	 */
	public void refresh() {
		this.page = 1;
		this.latestJSON = null;
		this.items = null;
		this.reviews = null;
		this.users = null;
		this.mylikes = null;
		this.likers = null;
		this.notifyDataSetChanged();
	}

	/**
	 * Reads the latestJSON stored by load. Does nothing when latestJSON is null.
	 */
	public void processLatestJSON() {
		if (this.latestJSON != null) {
			JSONObject myjson = GogoUtils.getJSONObject(this.latestJSON,
					"result");
			JSONArray combined = GogoUtils.getJSONArray(myjson, "combined");
			JSONObject mynewreviews = null;
			JSONObject mynewusers = null;
			JSONObject mynewlikers = null;
			JSONArray mynewmylikes = null;
			if (this.items == null) {
				this.setItems(new JSONArray());
			}
			if (combined != null) {
				for (int i = 0; i < combined.length(); i++) {
					JSONObject item = null;
					try {
						item = combined.getJSONObject(i);
					} catch (JSONException e) {
						item = null;
					}
					if (item != null) {
						String type = GogoUtils.getJSONString(item, "type");
						// Only entries of type "Postcard" are kept. Any other feed entry types are
						// dropped here, so items holds postcards only.
						if (type.equals("Postcard"))
							this.items.put(item);
					}
				}
			}
			mynewreviews = GogoUtils.getJSONObject(myjson,
					"reviews_by_postcard_id");
			// The first page takes the map as it arrives. Later pages are merged into the maps
			// already held, the same way for reviews, users and likers.
			if (this.reviews == null) {
				this.reviews = mynewreviews;
			} else {
				GogoUtils.mergeJSON(this.reviews, mynewreviews);
			}
			mynewusers = GogoUtils.getJSONObject(myjson, "users_by_id");
			if (this.users == null) {
				this.users = mynewusers;
			} else {
				GogoUtils.mergeJSON(this.users, mynewusers);
			}
			mynewlikers = GogoUtils.getJSONObject(myjson,
					"liker_user_ids_by_postcard_id");
			if (this.likers == null) {
				this.likers = mynewlikers;
			} else {
				GogoUtils.mergeJSON(this.likers, mynewlikers);
			}
			mynewmylikes = GogoUtils.getJSONArray(myjson,
					"current_user_liked_postcard_ids");
			if (this.mylikes == null) {
				this.mylikes = mynewmylikes;
			} else {
				// New liked ids are appended without removing duplicates.
				if (mynewmylikes != null) {
					for (int i = 0; i < mynewmylikes.length(); i++) {
						String item = null;
						try {
							item = mynewmylikes.getString(i);
						} catch (JSONException e) {
							item = null;
						}
						if (item != null) {
							this.mylikes.put(item);
						}
					}
				}
			}
			this.notifyDataSetChanged();
			// The page number advances only after a response has been processed, so the next load
			// asks for the following page.
			this.page++;
		}
	}

	/**
	 * Applies a like locally: adds the id to mylikes, sets the matching postcard's "user_like" to
	 * its id, and raises its like count.
	 */
	public void addLikeForPostcardId(String postcard_id) {
		if (this.mylikes != null)
			this.mylikes.put(postcard_id);
		int l = this.items.length();
		for (int i = 0; i < l; i++) {
			JSONObject item = null;
			try {
				item = this.items.getJSONObject(i);
			} catch (JSONException e) {
				item = null;
			}
			try {
				if (item != null && item.get("id").equals(postcard_id)) {
					item.put("user_like", postcard_id);
					// Setting i to l ends the loop after the first matching postcard.
					i = l;
				}
			} catch (JSONException e) {
			}
		}

		JSONObject likeObj = null;
		try {
			likeObj = this.likers.getJSONObject(postcard_id);
		} catch (JSONException e) {
			likeObj = null;
		}
		try {
			// With no entry, a new {count: 1} is stored. With an existing count of 4, the count
			// becomes 5.
			if (likeObj == null) {
				JSONObject newlikeobj = new JSONObject();
				newlikeobj.put("count", 1);
				this.likers.put(postcard_id, newlikeobj);
			} else {
				int count = likeObj.getInt("count");
				count += 1;
				likeObj.put("count", count);
			}
		} catch (JSONException e) {
		}
	}
	
	/**
	 * Flips "user_been_here" on each postcard with this id; a missing flag counts as false, so it
	 * becomes true. items is then rebuilt from the objects read, so any entry that could not be
	 * read as an object is dropped.
	 */
	public void toggleBeenHereForPostcardId(String postcard_id){
		List<JSONObject> objects = new ArrayList<JSONObject>();
		for(int i = 0; i < items.length(); i++){
			JSONObject obj = null;
			try {
				obj = items.getJSONObject(i);
			} catch (JSONException e) {
			}
			if(obj != null){
				String id = GogoUtils.getJSONString(obj, "id");
				if(id.equals(postcard_id)){
					boolean userBeenHere = false;
					try {
						userBeenHere = obj.getBoolean("user_been_here");
					} catch (JSONException e) {
					}
					try {
						obj.put("user_been_here", !userBeenHere);
					} catch (JSONException e) {
					}
				}
				objects.add(obj);
			}
		}
		items = new JSONArray(objects);
	}

	/**
	 * Reverses a like locally: removes every copy of the id from mylikes, lowers the count by one
	 * if an entry exists, and sets "user_like" to the text "null".
	 */
	public void removeLikeForPostcardId(String postcard_id) {
		JSONArray newLikes = new JSONArray();
		int l = this.mylikes.length();
		for (int i = 0; i < l; i++) {
			String item = null;
			try {
				item = this.mylikes.getString(i);
			} catch (JSONException e) {
				continue;
			}
			if (!item.equals(postcard_id)) {
				newLikes.put(item);
			}
		}
		this.mylikes = newLikes;
		JSONObject likeObj = null;
		try {
			likeObj = this.likers.getJSONObject(postcard_id);
		} catch (JSONException e) {
			likeObj = null;
		}
		try {
			if (likeObj != null) {
				int count = likeObj.getInt("count");
				count = count - 1;
				likeObj.put("count", count);
			}
		} catch (JSONException e) {
		}
		// The text "null" written below is read as not liked by the LikeButtonClickHandler
		// constructor.
		l = this.items.length();
		for (int i = 0; i < l; i++) {
			try {
				JSONObject item = this.items.getJSONObject(i);
				if (item.getString("id").equals(postcard_id))
					item.put("user_like", "null");
			} catch (JSONException e) {

			}
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Row p shows postcard indexes 2p and 2p+1.
		View rowView;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A recycled row is reused as is. parsePostcard redraws and re-wires both of its slots.
		if (convertView != null) {
			rowView = convertView;
		} else {
			try {
				rowView = inflater.inflate(R.layout.feed_vertical_double, parent, false);
			} catch (OutOfMemoryError e) {
				// On OutOfMemoryError the code asks for garbage collection and retries the inflate
				// once. A second failure propagates.
				System.gc();
				Runtime.getRuntime().gc();
				rowView = inflater.inflate(R.layout.feed_vertical_double, parent, false);
			}
		}
		// With 5 postcards, row 2 shows index 4 and index 5. Index 5 does not exist, so getItem
		// returns null and that slot is hidden.
		parsePostcard(position*2, rowView.findViewById(R.id.feed_vertical_item_1));
		parsePostcard(position*2+1, rowView.findViewById(R.id.feed_vertical_item_2));
		return rowView;
	}
	
	/**
	 * Fills one slot from the joined object that getItem builds. The slot is hidden when there is
	 * no entry or the postcard has no "media".
	 */
	private void parsePostcard(final double position, View baseView){
		JSONObject allItems = this.getItem((int) position);
		final JSONObject item = GogoUtils.getJSONObject(allItems, "item");
		JSONObject user = GogoUtils.getJSONObject(allItems, "user");
		JSONObject review = GogoUtils.getJSONObject(allItems, "review");
		final JSONObject place = GogoUtils.getJSONObject(item, "place");
		JSONObject photo = GogoUtils.getJSONObject(item, "media");
		if(allItems == null || photo == null){
			baseView.setVisibility(View.GONE);
			return;
		}
		// Visibility is restored because a recycled slot may have been hidden for an earlier row.
		baseView.setVisibility(View.VISIBLE);
		
		String photoUrl = "";
		String userName = "";
		String userPic = "";
		String createdAt = "";
		String placeName = "";
		String travelUnit = "";
		double rating = 0;
		String reviewText = null;
		// The high-resolution size uses the "ipad" key, otherwise the "medium" key.
		if (shouldDisplayHighRes) {
			photoUrl = GogoUtils.getJSONString(photo, "ipad");
		} else {
			photoUrl = GogoUtils.getJSONString(photo, "medium");
		}

		// Fall back to the topic image
		if (photoUrl == null) {
			photoUrl = GogoUtils.getJSONString(photo, "topic");
		}
		userName = GogoUtils.getJSONString(user, "display_name");
		userPic = GogoUtils.getJSONString(user, "picture_thumb");
		createdAt = GogoUtils.getJSONString(item, "created_at");
		if(place != null){
			placeName = GogoUtils.getJSONString(place, "name");
			travelUnit = GogoUtils.getJSONString(place, "travel_unit");
		}
		if(review != null)
		{
			rating =  GogoUtils.getJSONDouble(review, "rating");
			reviewText = GogoUtils.getJSONString(review, "description");
		}

		ImageView postcardImageView = (ImageView) baseView.findViewById(R.id.feed_item_place_image);
		ImageView userImageView = (ImageView) baseView.findViewById(R.id.feed_item_user_photo);
		TextView userNameTextView = (TextView) baseView.findViewById(R.id.feed_item_username);
		TextView placeNameTextView = (TextView) baseView.findViewById(R.id.feed_item_place_name);
		RatingBar ratingsTextView = (RatingBar) baseView.findViewById(R.id.feed_item_place_ratings);
		TextView placeCommentsTextView = (TextView) baseView.findViewById(R.id.feed_item_user_review);
		TextView dateTextView = (TextView) baseView.findViewById(R.id.feed_item_date);
		
		aq.id(postcardImageView).image(photoUrl, false, true, 0, R.drawable.empty_photo, null, AQuery.FADE_IN_NETWORK, Float.MAX_VALUE);
		aq.id(userImageView).image(userPic, false, true, 0, R.drawable.default_avatar, null, AQuery.FADE_IN_NETWORK);
		
		userNameTextView.setText(userName);
		placeNameTextView.setText(placeName);
		ratingsTextView.setRating((float) rating);
		if (StringUtils.isNullOrBlank(reviewText)){
			placeCommentsTextView.setVisibility(View.GONE);
		} else {
			placeCommentsTextView.setVisibility(View.VISIBLE);
			placeCommentsTextView.setText(reviewText);
		}
		// The rating bar shows only for a rating above 0. Postcards without a review keep 0 and
		// hide it.
		if(rating > 0){
			ratingsTextView.setVisibility(View.VISIBLE);
		} else {
			ratingsTextView.setVisibility(View.GONE);
		}
		
		//Double tap like
		final View likeButton = baseView.findViewById(R.id.feed_vertical_item_like_btn);
		// A double tap anywhere on the item clicks the like button, so it follows the same path as
		// tapping the button.
		final GestureDetector detector = new GestureDetector(context, new ItemGestureDetector(position, likeButton, this));
		View itemWrapper = baseView.findViewById(R.id.feed_item_wrapper);
		itemWrapper.setOnTouchListener(new OnTouchListener() {	
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return detector.onTouchEvent(event);
			}
		});
		
		// The comment and like buttons are wired only when "comments_count", "id" and "type" can
		// all be read. Otherwise their wrapper becomes INVISIBLE, which keeps its layout space.
		try {
			TextView commentCountTextView = (TextView)baseView.findViewById(R.id.feed_vertical_item_comment_tv);
			
			int cmts = item.getInt("comments_count");
			if(commentCountTextView != null){
				Resources res = this.context.getResources();
				commentCountTextView.setText(String.valueOf(cmts));
			}
			this.setCommentEvent(baseView.findViewById(R.id.feed_vertical_item_comment_btn), item.getString("id"),
					item.getString("type"), item);
			this.setLikeEvent(likeButton,
					baseView.findViewById(R.id.feed_vertical_item_like_tv), item, baseView.findViewById(R.id.feed_item_liked_view));
			baseView.findViewById(R.id.feed_item_buttons_wrapper).setVisibility(View.VISIBLE);
		} catch (JSONException e1) {
			baseView.findViewById(R.id.feed_item_buttons_wrapper).setVisibility(View.INVISIBLE);
		}
		
		// Shows the creation time in relative form.
		dateTextView.setText(GogoUtils.returnFuzzyTimeStamp(this.context, createdAt));
		
		placeNameTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the topic screen for the postcard's place, passing its id and type.
				Intent topicIntent = new Intent(context, Topic2Activity.class);
				topicIntent.putExtra("placeId", GogoUtils.getJSONString(place, "id"));
				topicIntent.putExtra("placeType", GogoUtils.getJSONString(place, "type"));
				context.startActivity(topicIntent);	
			}

		});
	}

	public JSONArray getItems() {
		return items;
	}

	public void setItems(JSONArray items) {
		this.items = items;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		// Two postcards per row, rounding up: 5 postcards give 2 + 1 = 3 rows, and 4 postcards
		// give 2 rows.
		int itemCount = 0;
		if (this.items != null) {
			int l = this.items.length();
			itemCount =  (l/2) + (l % 2);
		}
		return itemCount;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public JSONObject getItem(int position) {
		// Position here is an index into items, not a row. Returns null when the index is out of
		// range or no users map has been loaded yet. Otherwise returns the postcard with its
		// author, review, like info and "melikey" flag.
		JSONObject retval = new JSONObject();
		JSONObject item = null;
		try {
			item = this.items.getJSONObject(position);
		} catch (JSONException e) {
			item = null;
		}
		if (item == null) {
			return null;
		}
		if (this.users == null) {
			return null;
		} else {
			JSONObject author = GogoUtils.getJSONObject(this.users,
					GogoUtils.getJSONString(item, "user_id"));
			JSONObject review = GogoUtils.getJSONObject(this.reviews,
					GogoUtils.getJSONString(item, "id"));
			JSONObject likelike = GogoUtils.getJSONObject(this.likers,
					GogoUtils.getJSONString(item, "id"));
			try {
				retval.put("item", item);
				retval.put("user", author);
				// "melikey" is set to true when the id is in mylikes. It is set to false only when
				// mylikes is null.
				if (this.mylikes != null) {
					for (int i = 0; i < this.mylikes.length(); i++) {
						if (this.mylikes.getString(i).equals(
								GogoUtils.getJSONString(item, "id"))) {
							retval.put("melikey", true);
						}
					}
				} else {
					retval.put("melikey", false);
				}
				retval.put("likers", likelike);
				retval.put("review", review);
			} catch (JSONException e) {

			}
			return retval;
		}
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// Returns the row position.
		return position;
	}

	public void setLatestJSON(JSONObject latestJSON) {
		this.latestJSON = latestJSON;
	}

	/**
	 * The item is stored in Memcached under CURRENTMOMENT before the comment screen starts, and
	 * its id and type go along as extras.
	 */
	private void setCommentEvent(View commentBtn, final String id, final String type,
			final JSONObject item) {
		commentBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Memcached.put(Memcached.Keys.CURRENTMOMENT.name(), item);
				Intent intent = new Intent(context, MomentCommentActivity.class);
				intent.putExtra("itemId", id);
				intent.putExtra("itemType", type);
				context.startActivity(intent);
			}
		});
	}

	/**
	 * Looks up the like entry for the postcard; when there is none it stays null and the handler
	 * shows 0. Each call sets a new handler, replacing the old one on a recycled button.
	 */
	private void setLikeEvent(View likeBtn, View tv, final JSONObject baseItem,
			View likedView) {
		JSONObject like = null;
		try {
			like = this.likers.getJSONObject(baseItem.getString("id"));
		} catch (JSONException e) {

		}
		likeBtn.setOnClickListener(new LikeButtonClickHandler(tv, baseItem,
				like, this, likedView));
	}
	
	/**
	 * Takes effect on the next featured feed load.
	 */
	public void setRegionId(String regionId){
		mRegionId = regionId;
	}

	/**
	 * Holds the views and the adapter through weak references, and the postcard and like objects
	 * directly. likeState is the handler's own copy of whether the user likes the postcard.
	 */
	private static class LikeButtonClickHandler implements View.OnClickListener {
		private WeakReference<View> imageView;
		private WeakReference<View> textView;
		private WeakReference<FeedAdapter> feedAdapter;
		private JSONObject item;
		private JSONObject like;
		private boolean likeState;
		private WeakReference<View> likedView;

		public LikeButtonClickHandler() {
			this(null, null, null, null, null);
		}

		/**
		 * likeState is true unless "user_like" is missing, JSON null, or the text "null". The
		 * count and heart are drawn right away.
		 */
		public LikeButtonClickHandler(View tv, JSONObject baseItem,
				JSONObject baseLike, FeedAdapter fAdapter, View likedView) {
			this.textView = new WeakReference<View>(tv);
			this.feedAdapter = new WeakReference<FeedAdapter>(fAdapter);
			this.likedView = new WeakReference<View>(likedView);
			this.item = baseItem;
			this.like = baseLike;

			String liker = null;
			try {
				liker = this.item.getString("user_like");
				// If the user doesn't like the post already
				this.likeState = !JSONObject.NULL.equals(liker)
						&& !(JSONObject.NULL.toString().equals(liker));
			} catch (JSONException e) {
				this.likeState = false;
			}
			refreshTextViewText();
		}

		@Override
		public void onClick(View v) {
			// When the user is not logged in, a like attempt shows the login upsell message
			// instead.
			if (GogoUtils.isLoggedIn()) {
				FeedAdapter fa = feedAdapter.get();
				if (fa != null) {
					try {
						String postcardId = item.getString("id");
						// The request is sent with the new state (true = like). The local data
						// is then updated without waiting for a reply.
						likeState = !likeState;
						ZalrezaAPI.getInstance().toggleLikeForAPostcard(
								fa.aq,
								postcardId,
								item.getString("type"), likeState, null);
						// When liking, the overlay fades in over 400 ms while the heart animator
						// runs. It then fades out over 300 ms and is set to GONE at the end.
						if (likeState) {
							fa.addLikeForPostcardId(postcardId);
							// Show like image
							Context context = feedAdapter.get().context;
							//Make the view visible and do animation
							likedView.get().setVisibility(View.VISIBLE);
							Animation fada = AnimationUtils.loadAnimation(context, R.anim.fadein);
							fada.setDuration(400);
							AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.heart_animator);
							set.setTarget(likedView.get().findViewById(R.id.feed_item_liked_image));
							set.start();
							//Fadeout inflated view
							Animation mFadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
							mFadeOut.setDuration(300);
							// The fade-out starts after the 400 ms fade-in plus a 200 ms pause, so
							// it ends at about 900 ms.
							mFadeOut.setStartOffset(400 + 200);
							mFadeOut.setAnimationListener(new AnimationListener() {
								
								@Override
								public void onAnimationStart(Animation animation) {
									
								}
								
								@Override
								public void onAnimationRepeat(Animation animation) {
									
								}
								
								@Override
								public void onAnimationEnd(Animation animation) {
									likedView.get().setVisibility(View.GONE);
								}
							});
							// Passing false lets each child animation keep its own interpolator.
							AnimationSet fades = new AnimationSet(false);
							fades.addAnimation(fada);
							fades.addAnimation(mFadeOut);
							likedView.get().startAnimation(fades);
						} else {
							fa.removeLikeForPostcardId(postcardId);
						}
						// The like entry is read again so the count shows the local change. For a
						// first like, addLikeForPostcardId has just created that entry.
						like = fa.likers.getJSONObject(postcardId);
					} catch (JSONException e) {
					}
					refreshTextViewText();
				}
			} else {
				String strMessage = feedAdapter.get().context.getString(R.string.upsell_message_like);
				AccountHelper.logInUpsellWithMessage(feedAdapter.get().context, strMessage);
			}
		}

		/*
		 * Refresh text views and images so user can see their like was done.
		 */
		private void refreshTextViewText() {
			// Shows the like count, or 0 when there is no entry or no count. When logged in, it
			// shows the selected or plain heart to match likeState. Nothing is drawn once the text
			// view or the adapter has been collected.
			TextView tv = null;
			if (textView.get() != null) {
				tv = (TextView) textView.get();
			}
			Resources res = null;
			if (feedAdapter.get() != null) {
				res = feedAdapter.get().context.getResources();
			}
			int likeint = 0;
			try {
				if (like != null) {
					likeint = like.getInt("count");
				} else {
					likeint = 0;
				}
			} catch (JSONException e) {
			}
			if (tv != null && res != null) {
				tv.setText(String.valueOf(likeint));
			}

			// If user is logged in show like indicator
			if (tv != null && res != null && GogoUtils.isLoggedIn()) {
				Drawable leftDrawable = null;
				if (likeState) {
					leftDrawable = res
							.getDrawable(R.drawable.feed_heart_ic_selected);
				} else {
					leftDrawable = res.getDrawable(R.drawable.feed_heart_ic);
				}
				tv.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null,
						null, null);
			}

		}
	}
	
	/*
	 * Gesture Detector for like by double tap
	 */
	private static class ItemGestureDetector extends SimpleOnGestureListener {
		
		private double position;
		/**
		 * Held weakly so a pending gesture does not keep the row view alive.
		 */
		private WeakReference<View> button;
		private WeakReference<FeedAdapter> feedAdapter;
		
		/**
		 * @param pos
		 * @param but
		 */
		public ItemGestureDetector(double pos, View but, FeedAdapter adapter) {
			this.position = pos;
			this.button = new WeakReference<View>(but);
			this.feedAdapter = new WeakReference<FeedAdapter>(adapter);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			View button = this.button.get();
			if(button != null){
				button.performClick();
			}
			return true;
		}
	}


}
