/*
 * Shows a swipeable pager of feed moments that comes from a FeedAdapter the calling screen stored
 * in the application's tempRefs map, under a long key passed as an intent extra. onStart looks up
 * that adapter through a WeakReference, builds a MomentPagerAdapter over its items and selects the
 * starting page. Each page selection copies the item's place and id fields into this activity's
 * fields, and the action-bar menu, share, plus dialog and PlusDialogActivity getters read those
 * fields. Like and comment clicks act on the pager's current item: they change the JSON held by
 * the feed adapter, call ZalrezaAPI, and a return from the comments screen (request 1001) fetches
 * the comment count again.
 */
package com.zalreza.gogodroid;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.dialogs.PlusDialogActivity;
import com.zalreza.gogodroid.dialogs.PlusDialogFragment;
import com.zalreza.gogodroid.topic2.Topic2Activity;
import com.zalreza.gogodroid.writereview.WriteReview2Activity;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.GogoFragmentActivity;
import com.zalreza.utilities.Memcached;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.RoundedImageView;

import java.lang.ref.WeakReference;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the PlusDialogActivity host for PlusDialogFragment, answering its queries from the
 * fields filled for the selected page.
 */
public class MomentActivity extends GogoFragmentActivity implements PlusDialogActivity {

	private AQuery aq 				= null;
	/**
	 * These place and item fields start null and are overwritten on every page selection by
	 * MomentPagerAdapter.onPageSelected, so they always describe the page shown last.
	 */
	protected String placeId 		= null;
	protected String placeType		= null;
	protected String placeTravelUnit		= null;
	protected String placeUrl		= null;
	protected String placeName		= null;
	protected String itemId			= null;

	protected ViewPager pager				= null;
	protected MomentPagerAdapter adapter	= null;
	protected boolean userHasBeenHere		= false;
	protected boolean isNetworkFeed			= false;
	protected FeedAdapter feedAdapter		= null;
	/**
	 * -1 means no page chosen yet; onStart takes the intent's position only in that case, so after
	 * a stop and start the pager reopens on the last selected page instead of the original one.
	 */
	protected int currentPosition			= -1;
	GogoDroidApplication app = null;
	protected String likes = "0";
	/**
	 * The "item" child of the selected feed entry; onActivityResult writes the refreshed
	 * comments_count into it.
	 */
	protected JSONObject mCurrentItem = null;
	
	@Override
	protected void onCreate( Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aq = new AQuery(this);

		mixPanelScreenId = null;
	}

	@Override
	protected void onStart() {
		// The layout is set in onStart rather than onCreate, so every start builds a fresh pager
		// and adapter; onStop calls unload before the next start.
		setContentView(R.layout.moment);
		
		app = (GogoDroidApplication) getApplicationContext();
		
		Bundle extras = getIntent().getExtras();

		if(extras != null) {
			// The position arrives as a double and is truncated, e.g. 3.0 becomes page 3; a
			// missing extra reads as 0.0, which gives page 0.
			Double position = extras.getDouble("itemPosition");
			if(currentPosition == -1) {
				currentPosition = position.intValue();
			}
			isNetworkFeed = extras.getBoolean("network");
			long key = extras.getLong("key");
			
			
			// The key selects the adapter the caller registered; if the entry is missing or the
			// adapter has been collected there is no item data, so the activity finishes.
			WeakReference<FeedAdapter> weakReference = (WeakReference<FeedAdapter>) app.tempRefs.get(key);

			if(weakReference == null || weakReference.get() == null) {
				finish();
			} else {
				feedAdapter = weakReference.get();
			
				pager = (ViewPager) findViewById(R.id.moment_viewpager);

				adapter = new MomentPagerAdapter(this);

				pager.setAdapter(adapter);
				// The listener is attached only after setCurrentItem, so onPageSelected is called
				// by hand to fill the place fields, title and tracking event for the first page.
				pager.setCurrentItem(currentPosition);
				pager.setOnPageChangeListener(adapter);
				adapter.onPageSelected(currentPosition);
			}
		}

		super.onStart();
	}

	@Override
	protected void onStop() {
		unload();
		super.onStop();
	}

	@Override
	public void  didSelectOption(int index) {
		// Option 0 of the plus dialog toggles whether the user has been to the current place.
		if(index == 0) { // BeenThere toggle
			// The item id is captured now because the user may swipe before the response; the feed
			// adapter is always updated, but the local flag flips only if the same item is still
			// selected.
			final String toggledItemId = itemId;
			ZalrezaAPI.getInstance().toggleBeenThere(aq, placeId, placeType, userHasBeenHere, new AjaxCallback<JSONObject> () {
				@Override
				public void callback (String url, JSONObject json, AjaxStatus status) {
					super.callback(url, json, status);
					if(status.getCode() == 200) {
						feedAdapter.toggleBeenHereForPostcardId(toggledItemId);
						if(toggledItemId != null && toggledItemId.equals(itemId))
							userHasBeenHere = !userHasBeenHere;
					}
				}
			});
			// The callback has not run yet, so the message comes from the state before the toggle:
			// false shows been_here_on, true shows been_here_off. It is shown whatever the request
			// returns.
			int msgId = R.string.been_here_on;
			if(userHasBeenHere) msgId = R.string.been_here_off;			

			Toast toast = Toast.makeText(this, msgId, Toast.LENGTH_SHORT);
			toast.show();		
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu ids 1001 to 1003 in group 1000 are matched in onOptionsItemSelected: info, share
		// and plus.
		MenuItem item = menu.add(1000, 1001, 0, null);
		item.setIcon(R.drawable.ab_info_ic);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setTitle(R.string.more_info);

			item = menu.add(1000, 1002, 1, null);
			item.setIcon(R.drawable.topic_share_ic_pink);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setTitle(R.string.share);
			item = menu.add(1000, 1003, 2, null);
			item.setIcon(R.drawable.topic_plus_ic_pressed);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setTitle(R.string.title_topic_plus);
			return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean result = true;
		if(item.getItemId() == 1001) {
			// Info opens the topic screen for the place of the currently selected page.
			Intent newIntent = new Intent(MomentActivity.this, Topic2Activity.class);
			newIntent.putExtra("placeId", placeId);
			newIntent.putExtra("placeType", placeType);
			newIntent.putExtra("previous_screen", "moment");
			startActivity(newIntent);
		}
		else if(item.getItemId() == 1002) {
			shareIntent();
		}
		else if(item.getItemId() == 1003) {
			plusClick();
		}
		else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1001 comes from the comments screen, started from either comment click; the
		// count is fetched again whatever resultCode is.
		if(requestCode == 1001) {
			ZalrezaAPI.getInstance().getIndividualPostcardFeed(aq, itemId, new AjaxCallback<JSONObject>() {
				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {
					if(status.getCode() == 200) {
						JSONObject result = GogoUtils.getJSONObject(json, "result");
						JSONArray item = GogoUtils.getJSONArray(result, "combined");
						JSONObject firstItem = null;
						try {
							// Only the first entry of "combined" is read; an empty array throws,
							// which leaves firstItem null and skips the update.
							firstItem = item.getJSONObject(0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if(firstItem != null) {
							// The count is read as a double and truncated, so 4.0 becomes "4".
							String commentsCount = String.valueOf((int)GogoUtils.getJSONDouble(firstItem, "comments_count"));
							try {mCurrentItem.put("comments_count", commentsCount); } catch (JSONException e) {}
							
							TextView cc = (TextView) findViewById(R.id.gogo_actionbar_comments_count);
							// The action-bar comment badge is hidden when the count is "0" and
							// shown otherwise.
							cc.setText(commentsCount);
							if(commentsCount != null) {
								if(commentsCount.equals("0")) {
									cc.setVisibility(View.GONE);
								} else
									cc.setVisibility(View.VISIBLE);
							}
						}
					}
					
					// The base callback runs after the UI has been updated.
					super.callback(url, json, status);
				}
			});
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public String getPlaceId() {
		return placeId;
	}

	@Override
	public boolean getUserBeenHere() {
		return this.userHasBeenHere;
	}

	/**
	 * This screen has no trip, so trip removal is always false, the trip id is 0 and the review
	 * and photo counts are 0.
	 */
	@Override
	public boolean getTripRemove() {
		return false;
	}

	@Override
	public void setTripRemove(boolean bTripRemove) {
	}

	@Override
	public long getTripId() {
		return 0;
	}

	@Override
	public String getPlaceType() {
		return placeType;
	}

	@Override
	public String getPlaceTravelUnit() {
		return placeTravelUnit;
	}

	@Override
	public int getReviewCount() {
		return 0;
	}

	@Override
	public int getPhotoCount() {
		return 0;
	}

	@Override
	public String getMixpanelSource() {
		// Identifies this screen as the source for events the plus dialog sends.
		return "moment";
	}

	/**
	 * Builds one moment_core page per feed item and also handles page changes, storing the
	 * selected item's data in the outer activity.
	 */
	private class MomentPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

		MomentActivity parent = null;
		View currentView = null;
		public MomentPagerAdapter(MomentActivity activity) {
			parent = activity;
		}
		
		@Override
		public int getCount() {
			// The page count follows the feed adapter's item array; it is 0 while the adapter or
			// its items are null.
			int result = 0;
			FeedAdapter feedAdapter = MomentActivity.this.feedAdapter;
			if(feedAdapter != null) {
				JSONArray items = feedAdapter.getItems();
				if(items != null)
					result = items.length();
			}

			return result;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			// Records the page view the pager treats as primary.
			currentView = (View)object;
			super.setPrimaryItem(container, position, object);
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			JSONObject item = feedAdapter.getItem(position);
			LayoutInflater inflater = LayoutInflater.from(collection.getContext());
			int resId = R.layout.moment_core;
			// The view is inflated without a parent and added to the pager at the end of this
			// method.
			View view = inflater.inflate(resId, null);

			if(item != null) {
			    JSONObject firstChild = null;
			    JSONObject user = null;
			    JSONObject review = null;
			    JSONObject likers = null;

				firstChild = GogoUtils.getJSONObject(item, "item");
				user = GogoUtils.getJSONObject(item, "user");
				review = GogoUtils.getJSONObject(item, "review");
				likers = GogoUtils.getJSONObject(item, "likers");

				JSONObject media = GogoUtils.getJSONObject(firstChild, "media");
				JSONArray comments = GogoUtils.getJSONArray(firstChild, "comments");

				String momentImageUrl = null;
				if(media != null) {
					// The "ipad" image URL serves for display here and for sharing, which looks up
					// the cached bitmap by the same URL; sharing therefore works only once this
					// image has loaded.
					momentImageUrl = GogoUtils.getJSONString(media, "ipad");
				}

				TextView tvLikes = (TextView)view.findViewById(R.id.moment_item_like_tv);
				TextView tvComments = (TextView)view.findViewById(R.id.moment_comment_tv);
				FrameLayout flLikesBtn = (FrameLayout)view.findViewById(R.id.moment_like_btn);
				FrameLayout flCommentsBtn = (FrameLayout)view.findViewById(R.id.moment_comment_btn);

				String displayname = GogoUtils.getJSONString(user, "display_name");
				String user_photo_url = GogoUtils.getJSONString(user, "picture_medium");
				final String itemId		= GogoUtils.getJSONString(firstChild, "id");
				final String itemType	= GogoUtils.getJSONString(firstChild, "type");
				final String userId = GogoUtils.getJSONString(user, "id");
				int commentsCount = GogoUtils.getJSONInt(firstChild, "comments_count");
				int likesCount = GogoUtils.getJSONInt(likers, "count");
				JSONObject jsonPlace = GogoUtils.getJSONObject(firstChild, "place");
				
				// The place JSON goes to the review editor as text when the edit button is used.
				final String strLocationInfo = jsonPlace.toString();
				
				TextView usernameTextView = (TextView)view.findViewById(R.id.moment_username);
				usernameTextView.setText(displayname);

				RoundedImageView userPhotoImageView = (RoundedImageView)view.findViewById(R.id.moment_user_photo);
				// The avatar is loaded with file caching, with default_avatar as fallback, and
				// fades in when it comes from the network.
				aq.id(userPhotoImageView).image(user_photo_url, false, true, 0, R.drawable.default_avatar, null, AQuery.FADE_IN_NETWORK);
				userPhotoImageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent myIntent = new Intent(MomentActivity.this, UserActivity.class);
						myIntent.putExtra("userId", 		userId);
						myIntent.putExtra("previous_screen",					"moment");
						startActivity(myIntent);
					}

				});

				if(momentImageUrl != null) {
					ImageView momentImageView = (ImageView)view.findViewById(R.id.moment_postcard);
					aq.id(momentImageView).progress(R.id.moment_progress).image(momentImageUrl, false, true, 0, R.drawable.empty_photo, null, AQuery.FADE_IN_NETWORK, AQuery.RATIO_PRESERVE);
				}

				if(review != null) {
					// A JSON null can come back as the text "null"; it is treated as no review and
					// the view is hidden, while the rating is still applied.
					String userReview = GogoUtils.getJSONString(review, "description", "");
					if(userReview.equals("null")) {
						userReview = "";
						view.findViewById(R.id.moment_user_review).setVisibility(View.GONE);
					}
					
					TextView userReviewTextView = (TextView)view.findViewById(R.id.moment_user_review);
					userReviewTextView.setText(userReview);

					double ratingD = GogoUtils.getJSONDouble(review, "rating");

					RatingBar ratingBar = (RatingBar)view.findViewById(R.id.moment_user_rating);
					ratingBar.setRating((float)ratingD);
				} else {
					view.findViewById(R.id.moment_user_review).setVisibility(View.GONE);
				}

				TextView viewAllComments = (TextView)view.findViewById(R.id.moment_view_more_comments);
				tvLikes.setText(String.valueOf(likesCount));
				// The shared like listener acts on the pager's current item, not on this page's
				// position, so it relies on the tapped page being the selected one.
				flLikesBtn.setOnClickListener(likeClickListener);

				// A missing melikey flag counts as not liked and shows the plain heart.
				Boolean meLikey = GogoUtils.getJSONBool(item, "melikey", false);
				if(meLikey) {
					tvLikes.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.feed_heart_ic_selected), null, null, null);
				} else
					tvLikes.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.feed_heart_ic), null, null, null); 
				tvComments.setText(String.valueOf(commentsCount));

				flCommentsBtn.setOnClickListener(commentsClickListener);

				View commentsViewGroup = view.findViewById(R.id.moment_comments_wrapper);
				// The comments area is clickable only when at least one comment exists; the click
				// opens the comments screen with request 1001.
				if(comments != null && comments.length() > 0) {
					commentsViewGroup.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							if(!NetworkConnectivity.sharedNetworkConnectivity().isConnected()) {
								GogoUtils.showNetworkFailureMessage(MomentActivity.this, null);
								return;
							}
							
							Intent momentCommentIntent = new Intent(MomentActivity.this, MomentCommentActivity.class);
							momentCommentIntent.putExtra("itemId", itemId);
							momentCommentIntent.putExtra("itemType", itemType);
							startActivityForResult(momentCommentIntent, 1001);							
						}
					});

					// With two or more comments the first two are shown with a "view all" line;
					// with exactly one, the second slot and the "view all" line are hidden.
					if(comments.length() > 1) {
						try {
							processComment(view, R.id.moment_comment_1, comments.getJSONObject(0));
							processComment(view, R.id.moment_comment_2, comments.getJSONObject(1));
						} catch (JSONException e) {};

						// The string resource is formatted with the count, then passed through
						// Html.fromHtml so that markup is removed and plain text remains.
						String fromHtml = String.format(getResources().getString(R.string.view_comments),commentsCount);
						String myText = Html.fromHtml(fromHtml).toString();
						CharSequence text = myText.subSequence(0, myText.length());

						viewAllComments.setText(text);
						viewAllComments.setVisibility(View.VISIBLE);
					} else {
						try {
							processComment(view, R.id.moment_comment_1, comments.getJSONObject(0));
						} catch (JSONException e) {};
						view.findViewById(R.id.moment_comment_2).setVisibility(View.GONE);
						viewAllComments.setVisibility(View.GONE);
					}
				} else {
					commentsViewGroup.setVisibility(View.GONE);					
				}
				
				Button whoLikedThisStuffButton = (Button)view.findViewById(R.id.moment_view_liked_button);
				whoLikedThisStuffButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(!NetworkConnectivity.sharedNetworkConnectivity().isConnected()) {
							GogoUtils.showNetworkFailureMessage(MomentActivity.this, null);
							return;
						}
						Intent likersIntent = new Intent(MomentActivity.this, LikersActivity.class);
						likersIntent.putExtra("itemId", itemId);
						likersIntent.putExtra("itemType", itemType);
						startActivity(likersIntent);

					}
				});
				
				  
				// EDIT MOMENT
				boolean isFake       	= true;
				boolean isCurrentUser 	= false;
				// The edit button starts hidden and is shown only for the case checked below.
				Button edit_moment 		= (Button)view.findViewById(R.id.edit_moment_button);
				edit_moment.setVisibility(View.GONE);
				
				
				// When "fake" is present, isFake becomes its opposite: fake false gives true and
				// fake true gives false; without the key isFake stays true.
				if(GogoUtils.getJSONBool(firstChild, "fake") != null)
				{
					if(false == GogoUtils.getJSONBool(firstChild, "fake"))
					{
						isFake = true; 
					} else 
						isFake = false;
				}
				
				// Compares the item's user_id with the logged-in user.
				isCurrentUser 	= GogoUtils.isCurrentUser(MomentActivity.this, GogoUtils.getJSONString(firstChild, "user_id"));
				
				final String finalMomentUrl = momentImageUrl;
				
				if(isFake && isCurrentUser)
				{
				    edit_moment.setVisibility(View.VISIBLE);
					edit_moment.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							JSONObject jsonProperties = new JSONObject();
							GogoUtils.putJSONString(jsonProperties, "Mobile create type", "review");
							GogoUtils.putJSONString(jsonProperties, "Create from", "moment");
							MixPanelHelper.sendMixpanelEvent("Mobile create", jsonProperties);
							
							// The bitmap, possibly null if it is not cached, goes to the review
							// editor through the application's mFilteredImage field.
							Bitmap bmPhoto = aq.getCachedImage(finalMomentUrl);
							GogoDroidApplication app = GogoDroidApplication.getApp();
							app.mFilteredImage = bmPhoto;
							
			    			Intent homeIntent = new Intent(MomentActivity.this, WriteReview2Activity.class);
			    			
			    			homeIntent.putExtra("locationinfo", strLocationInfo);
			    			homeIntent.putExtra("isEditMoment", true);
			    			homeIntent.putExtra("postcardId", itemId);
			    			
			    			startActivity(homeIntent);
						}
					});
				}
				
				
				// When if there are no likes
				if(likesCount == 0)
					whoLikedThisStuffButton.setVisibility(View.GONE);

				// Fake moments hide the likers button as well.
				boolean isFakeMoment = false;
				// This reads the raw flag, unlike isFake above: fake true hides the likers button,
				// and a missing or non-boolean value throws and leaves false.
				try {
					isFakeMoment = firstChild.getBoolean("fake");
				} catch (JSONException e) {}
				if(isFakeMoment) {
					whoLikedThisStuffButton.setVisibility(View.GONE);
				}
			}
			((ViewPager)collection).addView(view, 0);
			return view;
		}

		/**
		 * Fills one comment snippet layout inside the page; a missing updated_at shows the "now"
		 * text instead of a relative time.
		 */
		private void processComment(View view, int id, JSONObject jsonObject) {

			View commentView = view.findViewById(id);
			String name = GogoUtils.getJSONString(jsonObject, "display_name");
			String imageUrl = GogoUtils.getJSONString(jsonObject, "picture_medium");
			String comment = GogoUtils.getJSONString(jsonObject, "comment_text");
			String datestr = GogoUtils.getJSONString(jsonObject, "updated_at");

			TextView nameTextView = (TextView)commentView.findViewById(R.id.comment_snippet_username);
			nameTextView.setText(name);
			TextView commentTextView = (TextView)commentView.findViewById(R.id.comment_snippet_text);
			commentTextView.setText(comment);

			ImageView imageImageView = (ImageView)commentView.findViewById(R.id.comment_snippet_image);
			aq.id(imageImageView).image(imageUrl, false, true, 0, R.drawable.default_avatar, null, AQuery.FADE_IN_NETWORK);

			TextView dateTextView = (TextView)commentView.findViewById(R.id.comment_snippet_date);
			if(datestr == null) {
				dateTextView.setText(R.string.now);
			} else
				dateTextView.setText(GogoUtils.returnFuzzyTimeStamp(MomentActivity.this, datestr));
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is its own view, so this is an identity check.
			return view==((View)object);
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved; position survives restarts through currentPosition instead.
			return null;
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			// Stored so that onStart, after a stop, reopens this page.
			currentPosition = position;
			JSONObject item = feedAdapter.getItem(position);
			String userId = null;
			if(item != null) {
				
				JSONObject firstChild 	= GogoUtils.getJSONObject(item, "item");
				mCurrentItem = firstChild;
				JSONObject place		= GogoUtils.getJSONObject(firstChild, "place");
				JSONObject user			= GogoUtils.getJSONObject(item, "user");
				JSONObject media		= GogoUtils.getJSONObject(firstChild, "media");
				String topicImage		= GogoUtils.getJSONString(media, "topic");
				
				String placeName	= GogoUtils.getJSONString(place, "name");
				
				// The selected page's place values are copied to the activity for the menu, share,
				// plus dialog and getters.
				parent.placeId 	 		= GogoUtils.getJSONString(place, "id");
				parent.placeType 		= GogoUtils.getJSONString(place, "type");
				parent.placeTravelUnit 	= GogoUtils.getJSONString(place, "travel_unit");
				parent.placeUrl			= GogoUtils.getJSONString(firstChild, "url");
				parent.itemId			= GogoUtils.getJSONString(firstChild, "id");
				
				parent.placeName		= placeName;
				try {
					// A missing or non-boolean user_been_here counts as not been there.
					parent.userHasBeenHere = firstChild.getBoolean("user_been_here");
				} catch (JSONException e) {
					parent.userHasBeenHere = false;
				}

				String userName = GogoUtils.getJSONString(user, "display_name");
				// Appends the possessive ending for the display name, chosen by the locale string.
				String fullUserName	= userName.concat(StringUtils.possessive(userName, getString(R.string.locale)));
				userId = GogoUtils.getJSONString(user, "id");
				
				// Prints the media object to standard output. The title below uses
				// user_created_moment when the topic image URL contains maps.google.com or there
				// is no topic image, and user_created_postcard for any other topic image.
				System.out.println("Media: "+ media);
				if(topicImage != null)					
					parent.getSupportActionBar().setTitle(String.format(getString(!topicImage.contains("maps.google.com") ? R.string.user_created_postcard : R.string.user_created_moment), fullUserName));
				else
					parent.getSupportActionBar().setTitle(String.format(getString(R.string.user_created_moment), fullUserName));
				parent.getSupportActionBar().setSubtitle(placeName);
			}

			if( userId != null)
			{
				// ownByMe keeps its earlier value when the selected item has no user id.
				ownByMe	= userId.equals(GogoUtils.getJSONString(app.userInfo, "id"));
			}
			
			 // A screen-view event is built on every page selection, including the manual call
			 // from onStart; "Owned by me" is added only when ownByMe is set.
			 JSONObject properties = new JSONObject();
			 
			try {
				Intent intent = getIntent();
				Bundle extras = intent.getExtras();
				properties.put("Screen type", "moment");
				properties.put("Item type", parent.placeType);
				
				if( ownByMe != null)
				{
					properties.put("Owned by me", ownByMe.booleanValue());
				}
				
				if(extras != null)
				{
					properties.put("Navigated to screen from", extras.getString("previous_screen"));
				}
			} catch (JSONException e) {
			}
			
			app.mMixpanel.track("Mobile screen view", properties);
			
		}

	}

	/**
	 * Updates the like on screen and in the feed data before the server answers.
	 */
	private View.OnClickListener likeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if(!NetworkConnectivity.sharedNetworkConnectivity().isConnected()) {
				GogoUtils.showNetworkFailureMessage(MomentActivity.this, null);
				return;
			}
			
			if(GogoUtils.isLoggedIn()) {

				// Works on the pager's current item, which is the page holding the tapped button.
				JSONObject item = feedAdapter.getItem(pager.getCurrentItem());
				if(item != null) {
					JSONObject firstChild = GogoUtils.getJSONObject(item, "item");
					String id = GogoUtils.getJSONString(firstChild, "id");
					String type = GogoUtils.getJSONString(firstChild, "type");
					boolean melikey = GogoUtils.getJSONBool(item, "melikey", false);
					TextView likeTextView = (TextView)v.findViewById(R.id.moment_item_like_tv);
					// The count comes from the text on screen, e.g. "5" on an unliked item becomes
					// 6 after the tap.
					int likes = Integer.parseInt(likeTextView.getText().toString());
					if(melikey) { // already liked
						// Liking stores the item id under user_like; unliking stores the text
						// "null".
						try { firstChild.put("user_like", "null"); } catch (JSONException e) {}
						likeTextView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.feed_heart_ic), null, null, null);
						feedAdapter.removeLikeForPostcardId(id);
						likes--;
						likeTextView.setText(String.valueOf(likes));
					} else {
						try { firstChild.put("user_like", id); } catch (JSONException e) {}
						likeTextView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.feed_heart_ic_selected), null, null, null);
						feedAdapter.addLikeForPostcardId(id);
						likes++;
						likeTextView.setText(String.valueOf(likes));
					}
					
					// melikey is replaced so the next tap or a rebuilt page sees the new state.
					item.remove("melikey");
					
					Boolean newLike = Boolean.valueOf(!melikey);
					try {
						item.put("melikey", newLike);
					} catch (JSONException e) {}
					
					// The request sends the new state (true when the item was not liked); the
					// empty callback does not read the response.
					ZalrezaAPI.getInstance().toggleLikeForAPostcard(aq, id, type, melikey ? false : true, new AjaxCallback<JSONObject>() {
					});

				}
			}
			else {
				// Users who are not logged in get a sign-in prompt with the like message instead.
				String upsell_message_like = getString(R.string.upsell_message_like);
				AccountHelper.logInUpsellWithMessage(MomentActivity.this, upsell_message_like);				
			}
		}
	};

	private View.OnClickListener commentsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if(!NetworkConnectivity.sharedNetworkConnectivity().isConnected()) {
				GogoUtils.showNetworkFailureMessage(MomentActivity.this, null);
				return;
			}

			// Uses the selected page's item, not the position of the tapped view.
			JSONObject item = feedAdapter.getItem(pager.getCurrentItem());
			if(item != null) {
				// Cache the current moment before opening the comments screen.
				Memcached.put(Memcached.Keys.CURRENTMOMENT.name(), GogoUtils.getJSONObject(item, "item"));
				
				JSONObject firstChild = GogoUtils.getJSONObject(item, "item");
				String id = GogoUtils.getJSONString(firstChild, "id");
				String type = GogoUtils.getJSONString(firstChild, "type");

				Intent momentCommentIntent = new Intent(MomentActivity.this, MomentCommentActivity.class);
				momentCommentIntent.putExtra("itemId", id);
				momentCommentIntent.putExtra("itemType", type);
				// Request 1001 makes onActivityResult refresh the comment count when this screen
				// returns.
				startActivityForResult(momentCommentIntent, 1001);

			}
		}
	};

	@Override
	protected void onDestroy() {
		// remove references
		pager = null;
		adapter = null;
		feedAdapter = null;	
		aq = null;
		// System.gc only asks for a collection; the runtime may skip it.
		System.gc();
		super.onDestroy();
	}

	/**
	 * Shares the selected moment's image with text naming the place.
	 */
	private void shareIntent() {
		
		if(!NetworkConnectivity.sharedNetworkConnectivity().isConnected()) {
			GogoUtils.showNetworkFailureMessage(this, null);
			return;
		}
		
		JSONObject item = feedAdapter.getItem(pager.getCurrentItem());
		if(item != null) {
			JSONObject firstChild = GogoUtils.getJSONObject(item, "item");
			JSONObject media = GogoUtils.getJSONObject(firstChild, "media");
			if(media != null) {
				String mediaUrl = GogoUtils.getJSONString(media, "ipad");
				// Only an image already in the AQuery cache can be shared; when none is cached,
				// nothing happens.
				final Bitmap momentBitmap = aq.getCachedImage(mediaUrl);
				if(momentBitmap != null) {
					Intent shareIntent = new Intent( android.content.Intent.ACTION_SEND);

					Uri screenshotUri = GogoUtils.storeImage(momentBitmap, false);
					// storeImage returns null when the image could not be written, and the user is
					// told no SD card is available.
					if(screenshotUri == null) {
						// No SDCard otherwise.
						Toast toast = Toast.makeText(MomentActivity.this, getString(R.string.yo_no_sd_card), Toast.LENGTH_LONG);
						toast.show();
					} else {
						shareIntent.setType("image/jpeg");
						
						// placeName and placeUrl come from the last page selection.
						String message =  String.format(getResources().getString(R.string.share_moment_message), placeName, placeUrl);
						shareIntent.putExtra(Intent.EXTRA_TITLE, message);
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);            			
						shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(getResources().getString(R.string.share_subject), placeName));
						shareIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
						startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_with)));
					}
				}
			}
		}
	}

	/**
	 * Opens the plus dialog for the current place; its choices come back through didSelectOption.
	 */
	private void plusClick() {

		if(!NetworkConnectivity.sharedNetworkConnectivity().isConnected()) {
			GogoUtils.showNetworkFailureMessage(this, null);
			return;
		}
		
		if(GogoUtils.isLoggedIn()) {
	        FragmentManager fm = getSupportFragmentManager();
	        PlusDialogFragment plusDialog = new PlusDialogFragment();
	        // The fragment gets this activity as its parent, from which it reads the place values,
	        // and is retained across configuration changes.
	        plusDialog.parent = this;
	        plusDialog.setRetainInstance(true);
	        plusDialog.show(fm, "fragment_plus_dialog");
		} else {
			// Users who are not logged in get the sign-in prompt instead of the dialog.
			AccountHelper.logInUpsell(this);
		}
	}


}
