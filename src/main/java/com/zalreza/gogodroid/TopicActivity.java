/*
 * Shows a place's detail page and the actions that hang off it. onCreate creates the AQuery helper
 * and calls load, which reads the intent extras, shows a progress dialog and requests the place's
 * extended information. The response callback stores the "result" object in topicInformation, and
 * parseTopic then inflates the layout, fills every section and wires the buttons. After that,
 * getBeenHere fetches the network users who visited and parseBeenHere draws their thumbnails into
 * the already inflated layout. didSelectOption, called back from the plus dialog, toggles the
 * been-here state, clears topicInformation and runs load again, so the whole page is rebuilt from
 * a fresh response.
 */
package com.zalreza.gogodroid;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.ScrollView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.zalreza.gogodroid.dialogs.PlusDialogActivity;
import com.zalreza.gogodroid.dialogs.PlusDialogFragment;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.GogoFragmentActivity;
import com.zalreza.utilities.HistoCircle;
import com.zalreza.utilities.ImageHelper;
import com.nineoldandroids.animation.ObjectAnimator;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PlusDialogActivity so the plus dialog can read the place id, type, trip and been-here
 * state through the getters below and report the chosen option back through didSelectOption.
 */
public class TopicActivity extends GogoFragmentActivity implements PlusDialogActivity
{
	/*
	 * Members
	 */
	private static final String TAG = "TopicActivity";
	/**
	 * Caps the number of pages in the photo pager; for example, a place with 8 medias shows the
	 * first 5 pages, while the gallery and getPhotoCount still see all 8.
	 */
	private int MAX_IMAGES_TOPIC = 5;
	/**
	 * Created in onCreate from the application context and shared by every request and image load
	 * here, including the pager adapter through parent.aq.
	 */
	private AQuery aq = null;
	
	/**
	 * These views are bound in parseTopic right after setContentView and stay null until the first
	 * successful parse.
	 */
	private CustomScrollView scrollView;
	private TextView abTextView, topicType, descriptionView, descriptionSummaryView, descriptionReadMore, hotelPriceView;
	private Button callButtonView, reserveNowBtn,  bookBtn, hotelPriceBtn;
	private View callBtnWrapper, hotelPriceWrapper;
	/**
	 * Starts fully transparent in parseTopic; the scroll listener raises its alpha as the header
	 * scrolls away.
	 */
	private Drawable mActionBarBackgroundDrawable;
	/**
	 * Stays null when the platform has no "up" id or the view is not found, so every use checks
	 * for null first.
	 */
	private ImageView up;

	/**
	 * Holds the "result" object of the extended-information response; load only sends a request
	 * while this is null, which is why didSelectOption clears it before reloading.
	 */
	protected JSONObject topicInformation = null;
	/**
	 * Stays null until getBeenHere's callback runs; on a reload it keeps the previous list, and
	 * parseTopic redraws that list at once.
	 */
	protected JSONArray beenHere = null;
	/**
	 * Set while the extended-information request is in flight, then dismissed and cleared in its
	 * callback.
	 */
	protected ProgressDialog dialog = null;
	protected String placeName = null;
	protected String placeUrl = null;
	protected String placeId = null;
	protected String placeType = null;
	/**
	 * Comes from the intent extras; when blank, parseTopic replaces it with the place's
	 * nightly_rate_usd.
	 */
	protected String hotelPrice = null;
	protected TopicPagerAdapter pageAdapter = null;
	/**
	 * Read from "user_been_here" in parseTopic; if the key is missing or not a boolean, the
	 * previous value is kept because the exception is swallowed.
	 */
	public boolean userHasBeenHere = false;
	/**
	 * Both stay 0 when the address has no coordinates, and parseTopic hides the map button when
	 * both are 0.
	 */
	protected float lat = 0.0f;
	protected float lng = 0.0f;
	/**
	 * bookingUrl is only set for places of type "Hotel" and affiliateUrl only for "Restaurant", so
	 * the matching click handlers rely on their buttons being shown only in those cases.
	 */
	private String bookingUrl = null, affiliateUrl = null;
	/**
	 * Holds the full media array from topicInformation; when it is empty, parseTopic appends the
	 * place's single "media" object to it, so getPhotoCount then returns 1.
	 */
	protected JSONArray medias = null;
	protected boolean mTripRemove = false;
	/**
	 * Both come from the intent extras and are only handed to the plus dialog through getTripId,
	 * getTripRemove and setTripRemove.
	 */
	protected long mTripId = 0;
	/*
	 * Constructors / Destructors / Override
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		GogoDroidApplication app = (GogoDroidApplication)this.getApplicationContext();
		aq = new AQuery(app);
		
		// load sends its own "Mobile screen view" event with topic-specific properties.
		mixPanelScreenId = null;
		
		// Chooses between the "ipad" and "medium" image keys for the pager pages and the shared
		// photo; it is set before load so every later image lookup sees it.
		shouldDisplayHighRes = app.shouldDisplayHighRes();

		AQUtility.setDebug(false);
		load();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/*
	 * Methods
	 */
	private void load()
	{
		//Set info
		Bundle extras = getIntent().getExtras();
		// Without extras, or without a placeId, nothing is requested and no layout is set, so the
		// screen stays empty.
		if (extras != null)
		{
			placeId 	= extras.getString("placeId");
			placeType 	= extras.getString("placeType");
			hotelPrice  = extras.getString("hotelPrice");
			// A missing tripId becomes 0 and a missing tripRemove becomes false.
			mTripId 	= extras.getLong("tripId", 0);
			mTripRemove = extras.getBoolean("tripRemove", false);
			
			if (placeId != null)
			{
				// When topic data is already present, the page is rebuilt from it with no request;
				// parseTopic runs first because parseBeenHere needs the inflated layout.
				if(topicInformation != null)
				{
					parseTopic();
					parseBeenHere();
				}
				else
				{
					dialog = ProgressDialog.show(TopicActivity.this, getResources().getString(R.string.topic_wait_title), getResources().getString(
							R.string.topic_wait_message));
					// The callback runs on the main thread, so it can touch the views directly.
					ZalrezaAPI.getInstance().getPlaceExtendedInformation(aq, placeId, placeType, new AjaxCallback<JSONObject>()
					{
						@Override
						public void callback(String url, JSONObject object, AjaxStatus status)
						{
							// Only an HTTP 200 counts as success; a 200 response without a
							// "result" object still reaches getBeenHere, whose parseBeenHere then
							// returns early because no layout was inflated.
							if (status.getCode() == 200)
							{
								JSONObject result = GogoUtils.getJSONObject(object, "result");
								if (result != null)
								{
									topicInformation = result;
									parseTopic();
								}

								// Requested only after parseTopic has inflated the layout, so the
								// thumbnails have a list to go into.
								getBeenHere();
							}
							else
							{
								// On failure, dismissing the message closes the activity, since
								// nothing could be shown.
								GogoUtils.showNetworkFailureMessage(TopicActivity.this,new DialogInterface.OnDismissListener()
								{
									@Override
									public void onDismiss(DialogInterface dialog) { TopicActivity.this.finish(); }
								});
							}

							// The dialog is dismissed on both paths; clearing it keeps a stale
							// reference from being reused.
							dialog.dismiss();
							dialog = null;
						}
					});
				}
				
				// The analytics event is sent when the request starts, not when it finishes; if a
				// put fails, the event goes out with whatever properties were already added.
				GogoDroidApplication app = (GogoDroidApplication)this.getApplicationContext();
				JSONObject props = new JSONObject();
				try
				{
					props.put("Screen type", "topic");
					props.put("Item type", placeType);
					props.put("Navigated to screen from", extras.getString("previous_screen"));
				}
				catch (JSONException e)
				{ }
				app.mMixpanel.track("Mobile screen view", props);
			}
		}
	}

	/**
	 * Draws the been-here thumbnails. It can be called before or after parseTopic, so it returns
	 * early when the topic layout is not inflated yet, detected by the missing review header, or
	 * when no list has arrived.
	 */
	private void parseBeenHere()
	{
		if (findViewById(R.id.topic_review_header) == null) return;

		if (beenHere == null) return;

		LinearLayout llBeenHereList = (LinearLayout) findViewById(R.id.been_here_wrapper);

		// An empty list hides the whole been-here section.
		if (beenHere.length() == 0)
		{
			findViewById(R.id.topic_been_here_section).setVisibility(View.GONE);
		}
		else
		{
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			// Clearing first keeps a reload from adding a second set of thumbnails.
			llBeenHereList.removeAllViews();
			
			for (int i = 0; i < beenHere.length(); i++)
			{
				JSONObject obj = null;
				try
				{
					// An entry that is not an object leaves obj null and is skipped, so the list
					// can hold fewer views than entries.
					obj = beenHere.getJSONObject(i);
				}
				catch (JSONException e)
				{}

				if (obj != null)
				{
					LinearLayout llBeenHereUser = (LinearLayout) inflater.inflate(R.layout.been_here_image, null);
					ImageView ivBeenHere = (ImageView) llBeenHereUser.findViewById(R.id.been_here_user);
					llBeenHereList.addView(llBeenHereUser);

					// Thumbnails are cached in memory and on file, with the empty photo used as
					// the fallback image.
					aq.id(ivBeenHere).image(GogoUtils.getJSONString(obj, "picture_thumb"), true, true, 0, R.drawable.empty_photo, null, AQuery.FADE_IN);
				}
			}

			// A single listener on the whole list opens the full been-here screen for the intent's
			// place id and type, but only when the network is reachable.
			llBeenHereList.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (!NetworkConnectivity.sharedNetworkConnectivity().isConnected())
					{
						GogoUtils.showNetworkFailureMessage(TopicActivity.this, null);
					}
					else
					{
						Intent beenHereIntent = new Intent(TopicActivity.this, BeenHereActivity.class);
						beenHereIntent.putExtra("placeId", placeId);
						beenHereIntent.putExtra("placeType", placeType);
						startActivity(beenHereIntent);
					}
				}
			});

			// Showing the section here overrides parseTopic, which hides it when
			// visited_network_users_count is 0; a non-empty list therefore always ends up visible.
			findViewById(R.id.topic_been_here_section).setVisibility(View.VISIBLE);
		}
	}

	private void getBeenHere()
	{
		// The callback does not check the status: a null response object simply leaves beenHere
		// null, and parseBeenHere then leaves the section as parseTopic set it.
		ZalrezaAPI.getInstance().getNetworkBeenHereForPlace(aq, placeId, placeType, "1", "10", new AjaxCallback<JSONObject>()
		{
			@Override
			public void callback(String result, JSONObject object,
					AjaxStatus status)
			{
				beenHere = object != null ? GogoUtils.getJSONArray(object, "result") : null;

				parseBeenHere();
			}
		});
	}

	/**
	 * Builds the whole page from topicInformation. Because it calls setContentView each time,
	 * every view field is bound again and views from an earlier parse are dropped.
	 */
	private void parseTopic()
	{
		setContentView(R.layout.topic);
		
		topicType				= (TextView) findViewById(R.id.topic_type);
		bookBtn					= (Button) 	 findViewById(R.id.topic_book_button);
		callButtonView 			= (Button) 	 findViewById(R.id.topic_call_button);
		callBtnWrapper 			= 			 findViewById(R.id.topic_call_btn_wrapper);
		hotelPriceWrapper 		= 			 findViewById(R.id.topic_hotel_price_wrapper);
		hotelPriceView 			= (TextView) findViewById(R.id.topic_hotel_price);
		hotelPriceBtn 			= (Button) 	 findViewById(R.id.topic_hotel_price_btn);
		descriptionView 		= (TextView) findViewById(R.id.topic_description_text);
		descriptionSummaryView 	= (TextView) findViewById(R.id.topic_description_summary);
		descriptionReadMore		= (TextView) findViewById(R.id.topic_description_read_more);
		reserveNowBtn			= (Button)   findViewById(R.id.topic_reserve_now_button);
		
		scrollView = (CustomScrollView) findViewById(R.id.topic_sv);
		// The action bar starts with a transparent background so the photo pager shows through;
		// mOnScrollChangedListener fades it in.
		mActionBarBackgroundDrawable = getResources().getDrawable(R.drawable.actionbar_bg);
		mActionBarBackgroundDrawable.setAlpha(0);
		getSupportActionBar().setBackgroundDrawable(mActionBarBackgroundDrawable);

		scrollView.setOnScrollChangedListener(mOnScrollChangedListener);
		
		// Looks up the platform's action bar title id and falls back to the library's own title id
		// when the platform reports 0.
		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		if(titleId == 0)
			titleId = R.id.abs__action_bar_title;
		abTextView = (TextView) findViewById(titleId);
		// AppCompat's bar gives its title view no id; a detached view then takes the colour changes.
		if (abTextView == null) abTextView = new TextView(this);
		// The title starts white to stand out on the transparent bar; the scroll listener switches
		// it to dark grey.
		abTextView.setTextColor(getResources().getColor(R.color.default_white));
		
		// getIdentifier returns 0 when no id exists, hence the check for a positive id before the
		// lookup.
		int upId =  Resources.getSystem().getIdentifier("up", "id", "android");
		if (upId > 0) 
		{
		    up =  (ImageView) findViewById(upId);
		    if (up != null)
		        up.setImageResource(R.drawable.abs__ic_ab_back_holo_dark);
		}
		            
		// Below API 17, push the action bar background again whenever the drawable invalidates
		if(android.os.Build.VERSION.SDK_INT < 17)
			mActionBarBackgroundDrawable.setCallback(mDrawableCallback);

		// The like and comment actions are not offered on this page.
		findViewById(R.id.gogo_actionbar_like_wrapper).setVisibility(View.GONE);
		findViewById(R.id.gogo_actionbar_comments_wrapper).setVisibility(View.GONE);
		
		try
		{
			userHasBeenHere = topicInformation.getBoolean("user_been_here");
		}
		catch (JSONException e)
		{ }
		
		JSONObject placeInfo = GogoUtils.getJSONObject(topicInformation, "place");
		JSONArray reviews = GogoUtils.getJSONArray(topicInformation, "reviews");
		// Kept as a double; it is cast to int for display, so for example 12.0 becomes "12".
		double totalReviews = GogoUtils.getJSONDouble(topicInformation, "reviews_count");

		// Without a "place" object there is nothing to show, so the activity closes even though
		// the layout was already set.
		if (placeInfo == null)
		{
			finish();
			return;
		}

		// Redraws a been-here list left over from an earlier load right away instead of waiting
		// for the next request.
		if (beenHere != null) parseBeenHere();

		View reviewWrapper = findViewById(R.id.topic_review_wrapper);
		if (reviews == null || reviews.length() == 0)
		{
			reviewWrapper.setVisibility(View.GONE);
		}
		else // Display reviews
		{
			TextView reviewHeader = (TextView) findViewById(R.id.topic_review_header).findViewById(R.id.section_header_text);
			TextView viewMoreReviewsButton = (TextView) findViewById(R.id.topic_view_more_reviews_text_view);
		
			int tReview = (int)totalReviews;
			// Picks the plural form by count, so for example 1 and 7 reviews select different
			// strings, each formatted with its number.
			String pluralReviews = getResources().getQuantityString(R.plurals.topic_reviews, tReview, tReview);
			viewMoreReviewsButton.setText(Html.fromHtml(pluralReviews));
			reviewHeader.setText(getResources().getString(R.string.review_section_header));

			View review1 = findViewById(R.id.topic_review_entry_1);
			View review2 = findViewById(R.id.topic_review_entry_2);
			
			//if there is only one review, hide the second entry
			if(reviews.length() == 1)
			{
				// Clearing review2 skips its parsing below as well as hiding it.
				review2.setVisibility(View.GONE);
				review2 = null;
			}
			
			JSONObject review1Object = null;
			JSONObject review2Object = null;
			// With a single review, getJSONObject(1) throws after review1Object has already been
			// set, so only review2Object stays null; if the first entry is not an object, both
			// stay null.
			try
			{
				review1Object = reviews.getJSONObject(0);
				review2Object = reviews.getJSONObject(1);
			}
			catch (JSONException e)
			{ }
			
			// An entry that could not be read is hidden instead of showing empty text.
			if (review1Object == null)
				review1.setVisibility(View.GONE);
			else
				parseReview(review1, review1Object);

			if (review2 != null)
			{
				if (review2Object == null)
					review2.setVisibility(View.GONE);
				else
					parseReview(review2, review2Object);
			}

			// The review wrapper, the action bar review button and the small review button all
			// share the same listener type, which opens the reviews screen.
			reviewWrapper.setOnClickListener(new ReviewClickListener());
		}


		String name = GogoUtils.getJSONString(placeInfo, "name");
		String type = GogoUtils.getJSONString(placeInfo, "type");
		String url = GogoUtils.getJSONString(placeInfo, "url");
		double rating = GogoUtils.getJSONDouble(placeInfo, "user_avg_rating");
		String hours = GogoUtils.getJSONString(placeInfo, "hours");
		double reviewsCount = GogoUtils.getJSONDouble(topicInformation, "reviews_count");
		final String phoneNumber = GogoUtils.getJSONString(placeInfo, "phone");
		final String description = GogoUtils.getJSONString(placeInfo, "description");
		// These locals shadow the fields of the same name: the nearby-search buttons and the hotel
		// analytics below use the values from the place object, while the map, review and
		// been-here screens use the fields from the intent.
		final String placeId = GogoUtils.getJSONString(placeInfo, "id");
		final String placeType = GogoUtils.getJSONString(placeInfo, "type");
		final JSONArray jsonTopTribes = GogoUtils.getJSONArray(placeInfo, "top_tribes"); 
		
		// Kept in fields so the share and review handlers can read them later.
		placeName = name;
		placeUrl = url;

		JSONObject addressObj = null;
		try
		{
			// A missing or non-object "address" leaves addressObj null; lat and lng are then left
			// untouched.
			addressObj = placeInfo.getJSONObject("address");
		} catch (JSONException e)
		{ }

		String address = GogoUtils.getJSONString(addressObj, "address");
		if (addressObj != null)
		try
		{
			// If "lat" parses but "lng" does not, lat keeps the new value and lng keeps its
			// earlier one.
			lat = (float) addressObj.getDouble("lat");
			lng = (float) addressObj.getDouble("lng");
		}
		catch (JSONException e) {}

		TextView reviewButtonText = (TextView) findViewById(R.id.gogo_actionbar_reviews_count);
		final ImageButton reviewButton = (ImageButton) findViewById(R.id.gogo_actionbar_reviews_btn);
		// The count is shown as whole text, for example 12.0 becomes "12"; zero reviews hide the
		// badge.
		if (totalReviews > 0) reviewButtonText.setText("" + ((int) totalReviews));
		else reviewButtonText.setVisibility(View.GONE);
		reviewButton.setOnClickListener(new ReviewClickListener());

		final Button reviewsButton = (Button) findViewById(R.id.topic_review_small_btn);
		reviewsButton.setOnClickListener(new ReviewClickListener());

		final ImageButton shareButton = (ImageButton) findViewById(R.id.gogo_actionbar_share_btn);
		// Shares the current photo with text when the place has pictures, and text only otherwise.
		shareButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!NetworkConnectivity.sharedNetworkConnectivity().isConnected())
				{
					GogoUtils.showNetworkFailureMessage(TopicActivity.this, null);
				}
				else
				{
					// The place data is read again at click time, so it reflects the latest load.
					JSONObject placeInfo2 = GogoUtils.getJSONObject(topicInformation, "place");
					boolean bHasPictures = GogoUtils.getJSONBool(placeInfo2,"has_pictures",false);

					// has_pictures defaults to false, which leads to the text-only share.
					if (bHasPictures)
					{
						ViewPager vp = (ViewPager) findViewById(R.id.topic_viewpager);

						if (vp != null)
						{
							JSONObject media = null;
							try
							{
								// The index is the current pager page, and it reads from the
								// adapter's capped array, which is the array the pages were built
								// from.
								media = pageAdapter.medias.getJSONObject(vp.getCurrentItem());
							} catch (JSONException e)
							{}

							if (media != null)
							{
								String shareImageType;
								if (shouldDisplayHighRes)
								{
									shareImageType = "ipad";
								}
								else
								{
									shareImageType = "medium";
								}
								
								// Only an image already in AQuery's cache is shared; if the
								// current photo has not been cached yet, the click does nothing.
								Bitmap image = aq.getCachedImage(GogoUtils.getJSONString(media,shareImageType));
								if (image != null)
								{
									Intent sharingIntent = new Intent( Intent.ACTION_SEND );
									
									// The bitmap has to be written out so the share intent can
									// carry a URI; a null URI means storing failed.
									Uri screenshotUri = GogoUtils.storeImage(image, false);
									
									if( screenshotUri == null )
									{
										Toast toast;
										// The toast tells a missing SD card apart from any other
										// storing problem.
										if(!ImageHelper.isSDPresent())
											toast = Toast.makeText(TopicActivity.this, getString(R.string.yo_no_sd_card), Toast.LENGTH_LONG);
										else
											toast = Toast.makeText(TopicActivity.this, getString(R.string.storing_photo_problem), Toast.LENGTH_LONG);
										toast.show();
									}
									else
									{
									    sharingIntent.setType("image/*");
									 
									    String placeUrl = TopicActivity.this.placeUrl;
									    String placeName = TopicActivity.this.placeName;
									    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, String.format(getResources().getString(R.string.share_topic_message), placeName, placeUrl));
									    // The same message goes into "sms_body" as well as
									    // EXTRA_TEXT, since messaging apps may read that extra
									    // instead.
									    sharingIntent.putExtra("sms_body",String.format (
																	getResources().getString(R.string.share_topic_message), 
																	placeName,
																	 placeUrl
																	 ));
									    sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, screenshotUri);
									    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.share_subject), placeName));
									    startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_with)));    
									}
								}
							}
						}
					}
					else
					{
						// Places without pictures share only the message and subject, with no
						// stream.
						Intent sharingIntent = new Intent( Intent.ACTION_SEND );

						sharingIntent.setType("text/plain");
						
						String placeUrl = TopicActivity.this.placeUrl;
						String placeName = TopicActivity.this.placeName;
						sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, String.format(getResources().getString(R.string.share_topic_message), placeName, placeUrl));
						sharingIntent.putExtra("sms_body",String.format (
								getResources().getString(R.string.share_topic_message), 
								placeName,
								 placeUrl
								 ));
						    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.share_subject), placeName));
						
						startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_with)));    
					}
				}
			}
		});
		
		final ImageButton plusButton = (ImageButton) findViewById(R.id.gogo_actionbar_plus_btn);
		// Logged-in users get the plus dialog with this activity as its parent, so the dialog
		// works through the PlusDialogActivity methods here; other users are asked to log in.
		plusButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!NetworkConnectivity.sharedNetworkConnectivity().isConnected())
				{
					GogoUtils.showNetworkFailureMessage(TopicActivity.this, null);
				}
				else
				{
					if (GogoUtils.isLoggedIn())
					{
						PlusDialogFragment f = new PlusDialogFragment();
						f.parent = TopicActivity.this;
						// Retaining the instance keeps the dialog fragment across configuration
						// changes.
						f.setRetainInstance(true);
						f.show(getSupportFragmentManager());
					}
					else
					{
						AccountHelper.logInUpsell(TopicActivity.this);
					}
				}
			}
		});
		

		// The wrapper is hidden when the address is missing, or when it is empty and the hours are
		// missing too; the string "null" counts as missing. For example, address "" with hours
		// "9-5" keeps the wrapper and both rows, while a missing address hides the wrapper even
		// when hours exist.
		if (address == null || address.equals("null") || 
			(address.equals("") && (hours == null || hours.equals("") || hours.equals("null"))))
		{
			findViewById(R.id.topic_address_and_hour_wrapper).setVisibility(View.GONE);
		}
		else
		{
			if (address == null || address.equals("null")) findViewById(R.id.topic_address_wrapper).setVisibility(View.GONE);
			if (hours == null || hours.equals("") || hours.equals("null")) findViewById(R.id.topic_hours_wrapper).setVisibility(View.GONE);
		}
		
		// The call button is hidden when there is no phone number, including the string "null".
		if (phoneNumber == null || phoneNumber.equals("null"))
			callBtnWrapper.setVisibility(View.GONE);
		
		// Booking is offered only for hotels with a non-empty booking_url; it then takes the place
		// of the call button.
		if (bookBtn != null)
		{
			bookingUrl = type.equals("Hotel") ? GogoUtils.getJSONString(placeInfo, "booking_url") : null;
			
			if (!type.equals("Hotel") || bookingUrl == null || bookingUrl.length() == 0)
			{
				bookBtn.setVisibility(View.GONE);
				hotelPriceBtn.setVisibility(View.GONE);
			}
			else
			{
				callBtnWrapper.setVisibility(View.GONE);
				bookBtn.setVisibility(View.VISIBLE);
			}
		}
		
		//Hotel price: use the one passed in, otherwise the place's nightly rate
		if (hotelPriceWrapper != null)
		{
			// A blank price passed in by the caller falls back to the place's nightly rate; if
			// both are blank, the price row is hidden.
			hotelPrice = StringUtils.isNullOrBlank(hotelPrice) ? GogoUtils.getJSONString(placeInfo, "nightly_rate_usd") : hotelPrice;

			if (StringUtils.isNullOrBlank(hotelPrice) || hotelPrice.length() == 0) {
				hotelPriceWrapper.setVisibility(View.GONE);
			} else {
				this.hotelPriceView.setText(getString(R.string.hotel_price, hotelPrice));
			}
		}
	
		// Every regional place type collapses into the localized "region" text, which later
		// decides whether the cities button is shown.
		if(type.equals("Region") || type.equals("City") || type.equals("Country") || type.equals("State") || type.equals("Continent") || type.equals("Neighborhood") || 
				type.equals("ProvinceArea1") || type.equals("ProvinceArea2") || type.equals("ProvinceArea3") || type.equals("State") || type.equals("SubNationalRegion") || type.equals("SubcontinentRegion"))
		{ type = getString(R.string.region); }

		getSupportActionBar().setTitle(name);
		
		//Determine Type Placeholder
		TextView typeView = (TextView) findViewById(R.id.topic_place_type);
		// The label defaults to the generic place-type text; the branches below change it for
		// cuisines, hotel classes and attraction types.
		int topicTypeResource = R.string.place_type;
		
		String topicSubType  = null;
		try
		{
			// A JSONException anywhere in these branches skips the rest of that branch, leaving
			// topicSubType and topicTypeResource as they were when it was thrown.
			if (type.equals("Restaurant"))
			{
				topicSubType 			= getString(R.string.restaurant);
				JSONArray cuisine 		= GogoUtils.getJSONArray(placeInfo, "cuisines");
				affiliateUrl = GogoUtils.getJSONString(placeInfo, "affiliate_url");
				// A restaurant with an affiliate link gets the reserve button in place of the call
				// button.
				if (!StringUtils.isNullOrBlank(affiliateUrl))
				{
					reserveNowBtn.setVisibility(View.VISIBLE);
					callBtnWrapper.setVisibility(View.GONE);
				}
				if (cuisine.length() > 0)
				{
					topicTypeResource 	= R.string.cuisine;
					// The first cuisine's id is turned into a string resource, which replaces the
					// generic restaurant text.
					topicSubType = getString(StringUtils.cuisineResource(cuisine.getJSONObject(0).get("id").toString()));
				}
			}
			else if (type.equals("Hotel"))
			{
				topicTypeResource 	= R.string.place_type;
				
				String hotelClass = GogoUtils.getJSONString(placeInfo, "hotel_class");// I18N_IGNORE
				if (hotelClass == null || hotelClass.equals("null"))
				{
					topicSubType = getString(R.string.hotel);
				}
				else
				{
					// hotel_class is parsed as a float and rounded to whole stars; for example,
					// "3.5" becomes 4 stars. Non-numeric text falls back to the generic hotel text.
					try
					{
						// Only a class that parses sets the hotel-class label; otherwise the
						// generic place-type label remains.
						topicSubType = getString(R.string.hotel_star, Math.round(Float.parseFloat(hotelClass)));
						topicTypeResource = R.string.hotel_class;
					}
					catch (NumberFormatException e)
					{
						topicSubType = getString(R.string.hotel);
					}
				}
				
				
				GogoDroidApplication app = (GogoDroidApplication)this.getApplicationContext();

				if (type.equals("Hotel"))
				{
					JSONObject props = new JSONObject();
					try
					{
						props.put("Item type", placeType);
						props.put("Item ID", placeId);
						// String.valueOf on the double sends text such as "12.0" for 12 reviews.
						props.put("Review Count", String.valueOf(reviewsCount));
					}
					catch (JSONException e)
					{ }
					app.mMixpanel.track("Mobile hotel topic page viewed", props);
				}
			}
			else if (type.equals("Attraction"))
			{
				// If categories is empty, getJSONObject(0) throws, so the attraction text and the
				// generic label remain.
				topicSubType 		= getString(R.string.attraction);
				JSONArray categories = GogoUtils.getJSONArray(placeInfo, "categories");
				topicSubType 		= categories.getJSONObject(0).get("name").toString();
				topicTypeResource 	= R.string.attraction_type;
			}
			else
			{	topicSubType = type; }
		}
		catch (JSONException e) { }
		
		typeView.setText(topicTypeResource);
		if (topicType != null)
		{
			topicType.setText(topicSubType);
		}

		RatingBar ratingView = (RatingBar) findViewById(R.id.topic_place_ratings);
		// The place's average user rating, cast to float for the rating bar.
		ratingView.setRating((float) rating);

		TextView addressView = (TextView) findViewById(R.id.topic_address);
		addressView.setText(address);

		TextView hoursView = (TextView) findViewById(R.id.topic_hours);
		if (hours != null && !hours.equals("null"))
			hoursView.setText(hours);
		else
			hoursView.setVisibility(View.GONE);

		TextView reviewsNumberView = (TextView) findViewById(R.id.topic_place_total_reviews);
		// Uses the plural form for the count; for example, 3.0 reviews becomes 3 in both the
		// plural choice and the formatted text.
		reviewsNumberView.setText(Html.fromHtml(String.format(getResources().getQuantityString(R.plurals.reviews, (int)reviewsCount), (int)reviewsCount)));

		TextView callButtonTextView = (TextView) findViewById(R.id.topic_call_btn_text);
		callButtonTextView.setText(phoneNumber);


		// Opens the dialer with the number filled in, through a chooser with no title.
		callButtonView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String uri = "tel:" + phoneNumber;
				Intent callIntent = new Intent(Intent.ACTION_DIAL);
				callIntent.setData(Uri.parse(uri));
				startActivity(Intent.createChooser(callIntent, null));
			}
		});

		Button mapButtonView = (Button) findViewById(R.id.topic_map_button);
		mapButtonView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The map screen gets the coordinates and the intent's place type.
				Intent mapIntent = new Intent(TopicActivity.this, TopicMapActivity.class);
				mapIntent.putExtra("lat", lat);
				mapIntent.putExtra("lng", lng);
				mapIntent.putExtra("placeType", TopicActivity.this.placeType);
				startActivity(mapIntent);
			}
		});
		
		// Coordinates of exactly 0,0 are taken as "no location" and hide the map button.
		if (lat == 0.0f && lng == 0.0f)
			mapButtonView.setVisibility(View.GONE);

		displayTribeScores(jsonTopTribes);

		// The adapter is recreated on each parse; with at most five pages and an off-screen limit
		// of five, every created page stays attached.
		pageAdapter = new TopicPagerAdapter(this);
		ViewPager myPager = (ViewPager) findViewById(R.id.topic_viewpager);
        myPager.setOffscreenPageLimit(5);

		medias = GogoUtils.getJSONArray(topicInformation, "medias");

		JSONArray mediasCap = new JSONArray();
		// With no medias, the place's single media is appended to medias itself, so the pager, the
		// gallery and getPhotoCount all see that one entry.
		if(medias.length() == 0)
		{
			medias.put(GogoUtils.getJSONObject(placeInfo, "media"));
			mediasCap = medias;
		}
		else if(medias.length() > MAX_IMAGES_TOPIC)
		{
			for (int i = 0; i < MAX_IMAGES_TOPIC; ++i)
			{
				// Entries that are not objects are skipped, so fewer than five pages may result.
				try { mediasCap.put(medias.getJSONObject(i)); }
				catch (JSONException e) { }
			}
		}
		else
		{
			mediasCap = medias;
		}

		// setJSON must run before setAdapter, because getCount reads the adapter's array.
		pageAdapter.setJSON(mediasCap);
		myPager.setAdapter(pageAdapter);
		myPager.setCurrentItem(0);

		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.topic_viewpager_indicator);
		indicator.setViewPager(myPager);
		// Snap makes the indicator move between dots only after each page settles.
		indicator.setSnap(true);

		View beenHereView = findViewById(R.id.topic_been_here_section);

		// A count of 0 hides the section; parseBeenHere can show it again once a non-empty list
		// arrives.
		double visitedNetworkFriends = GogoUtils.getJSONDouble(placeInfo, "visited_network_users_count");
		
		if (visitedNetworkFriends > 0)
		{
			TextView beenHereTextView = (TextView) beenHereView.findViewById(R.id.been_section_header_text);
			beenHereTextView.setText(Html.fromHtml(String.format(getResources().getQuantityString(R.plurals.in_network_been_here, (int)visitedNetworkFriends),(int)visitedNetworkFriends)));
		}
		else
			beenHereView.setVisibility(View.GONE);

		View nearbyHeaderInclude = findViewById(R.id.topic_nearby_header);
		TextView nearbyHeader = (TextView) nearbyHeaderInclude.findViewById(R.id.section_header_text);
		nearbyHeader.setText(R.string.nearby);

		Button restaurantsButton = (Button) findViewById(R.id.topic_nearby_restaurants_btn);
		restaurantsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!NetworkConnectivity.sharedNetworkConnectivity().isConnected())
				{
					GogoUtils.showNetworkFailureMessage(TopicActivity.this, null);
				}
				else
				{
					// Each nearby button starts the same search with a different category,
					// centered on this place's id, name and coordinates; all four check the
					// network first.
					GogoUtils.startSearch(TopicActivity.this, GogoGlobals.RESTAURANTS, placeType, null, placeId, "topic", "topic", placeName, lat, lng);
				}
			}
		});

		Button thingsToDoButton = (Button) findViewById(R.id.topic_nearby_things_btn);
		thingsToDoButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!NetworkConnectivity.sharedNetworkConnectivity().isConnected())
				{
					GogoUtils.showNetworkFailureMessage(TopicActivity.this, null);
				}
				else
				{
					GogoUtils.startSearch(TopicActivity.this, GogoGlobals.ATTRACTIONS, placeType, null, placeId, "topic", "topic", placeName, lat, lng);
				}
			}
		});

		Button hotelsButton = (Button) findViewById(R.id.topic_nearby_hotels_btn);
		hotelsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!NetworkConnectivity.sharedNetworkConnectivity().isConnected())
				{
					GogoUtils.showNetworkFailureMessage(TopicActivity.this, null);
				}
				else
				{
					GogoUtils.startSearch(TopicActivity.this, GogoGlobals.HOTELS, placeType, null, placeId, "topic", "topic", placeName, lat, lng);
				}
			}
		});

		Button citiesButton = (Button) findViewById(R.id.topic_nearby_cities_btn);
		citiesButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!NetworkConnectivity.sharedNetworkConnectivity().isConnected())
				{
					GogoUtils.showNetworkFailureMessage(TopicActivity.this, null);
				}
				else
				{
					GogoUtils.startSearch(TopicActivity.this, GogoGlobals.CITIES, placeType, null, placeId, "topic", "topic", placeName, lat, lng);
				}
			}
		});

		// Compares with the localized region text set above, so only regional places keep the
		// cities button.
		if (!type.equals(getString(R.string.region)))
			citiesButton.setVisibility(View.GONE);

		if (description == null || description.equals(""))
		{
			findViewById(R.id.topic_description_section).setVisibility(View.GONE);
		}
		else
		{
			// Both views hold the same HTML; the layout decides how much of the summary shows, and
			// the listener below compares their heights.
			descriptionView.setText(Html.fromHtml(description));
			descriptionSummaryView.setText(Html.fromHtml(description));
			TextView descriptionHeader = (TextView) findViewById(R.id.topic_description_header).findViewById(R.id.section_header_text);
			descriptionHeader.setText(R.string.about);
			
			//If the full text is taller than the summary, keep the summary with "read more"; otherwise show the full text
			final ViewTreeObserver vto = descriptionSummaryView.getViewTreeObserver(); 
			// Runs once after the first layout, when heights are known: if the full text is no
			// taller than the summary, the full text is shown and "read more" is removed;
			// otherwise the full text is hidden until expanded.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() 
		        {
		            if(descriptionView.getHeight() <= descriptionSummaryView.getHeight())
		            {
		            	descriptionSummaryView.setVisibility(View.GONE);
		            	descriptionView.setVisibility(View.VISIBLE);
		            	descriptionSummaryView.setOnClickListener(null);
		            	descriptionReadMore.setVisibility(View.GONE);
		            	
		            }
		            else
		            {
		            	descriptionView.setVisibility(View.GONE);
		            }
		            // Removed after one run, so later layouts do not undo what toggleDescription
		            // sets.
		            descriptionSummaryView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		        }
			});
		}
	}

	/**
	 * Fills one review entry from a review object, and hides the entry when it has no "user"
	 * object.
	 */
	private void parseReview(View reviewSnippetView, JSONObject reviewObject)
	{
		TextView userNameReviewView 	= (TextView) reviewSnippetView.findViewById(R.id.review_snippet_username);
		TextView snippetReviewView 		= (TextView) reviewSnippetView.findViewById(R.id.review_snippet_text);
		ImageView userPictureView 		= (ImageView) reviewSnippetView.findViewById(R.id.review_snippet_image);
		RatingBar userRatingView 		= (RatingBar) reviewSnippetView.findViewById(R.id.review_snippet_user_rating);
		String reviewText =  GogoUtils.getJSONString(reviewObject, "description");
		
		JSONObject userData = GogoUtils.getJSONObject(reviewObject, "user");
		if (userData != null)
		{
			snippetReviewView.setText(reviewText);
			userNameReviewView.setText(GogoUtils.getJSONString(userData, "display_name"));
			userRatingView.setRating((float) GogoUtils.getJSONDouble(reviewObject, "rating"));
			// The reviewer's picture is cached on file but not in memory.
			aq.id(userPictureView).image(GogoUtils.getJSONString(userData, "picture_medium"), false, true);
		}
		else
		{
			reviewSnippetView.setVisibility(View.GONE);
		}
	}

	/**
	 * Adds one animated circle per top tribe, or hides the section when the array is null or
	 * empty.
	 */
	private void displayTribeScores(JSONArray jsonTopTribes)
	{
		LinearLayout llTribeScoreSection = (LinearLayout)findViewById(R.id.topic_tribescore_section);
		LinearLayout llTribeScoreList = (LinearLayout)findViewById(R.id.topic_tribescore_list);
		TextView tvTribeScoreHeader = (TextView) findViewById(R.id.topic_tribescore_header).findViewById(R.id.section_header_text);

		if( jsonTopTribes != null && jsonTopTribes.length() != 0 )
		{
			String strTribeHeader = getResources().getString(R.string.popularwith);

			tvTribeScoreHeader.setText(strTribeHeader);

			llTribeScoreSection.setVisibility(View.VISIBLE);

			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

			// Clearing first keeps repeated parses from stacking rows.
			llTribeScoreList.removeAllViews();

			int numTopTribes = jsonTopTribes.length();

			for( int idxTribe = 0; idxTribe < numTopTribes; idxTribe++ )
			{
				boolean bError = false;
				String strTribeName = "";
				int iScaledPercentage = 0;

				try
				{
					JSONObject jsonTopTribe = jsonTopTribes.getJSONObject(idxTribe);
					strTribeName = GogoUtils.getJSONString(jsonTopTribe, "short_name");
					iScaledPercentage = GogoUtils.getJSONInt(jsonTopTribe, "scaled_percentage");
				}
				catch(JSONException e)
				{
					// A bad entry is logged and skipped, so the list can be shorter than the
					// array.
					bError = true;
					Log.d(TAG,e.toString());
				}

				if( !bError )
				{
					android.widget.LinearLayout llTribeScore = (android.widget.LinearLayout)inflater.inflate(R.layout.tribe_score, null);
					ImageView ivHisto = (ImageView) llTribeScore.findViewById(R.id.tribe_score_image);
					TextView tvLabel = (TextView) llTribeScore.findViewById(R.id.tribe_score_label);

					// Each row gets its own drawable, sized from the display metrics.
					HistoCircle histo = new HistoCircle(displayMetrics);
					ivHisto.setImageDrawable(histo);
					tvLabel.setText(strTribeName);

					llTribeScoreList.addView(llTribeScore);

					// ObjectAnimator calls the drawable's percent setter on each frame, counting
					// from 0 up to the tribe's scaled percentage over 500 ms and slowing toward
					// the end.
					ObjectAnimator a = ObjectAnimator.ofInt(histo, "percent", 0, iScaledPercentage);
					a.setDuration(500);
					a.setInterpolator(new DecelerateInterpolator());
					a.start();
				}
			}
		}
		else // Hide this section
		{
			llTribeScoreSection.setVisibility(View.GONE);
		}
	}

	/*
	 * OnScroll Listener
	 */
	private CustomScrollView.OnScrollChangedListener mOnScrollChangedListener = new CustomScrollView.OnScrollChangedListener()
	{
		// Fades the action bar in as the pager scrolls under it. For example, a 400 px pager with
		// a 100 px bar gives 300 px; scrolling 150 px gives ratio 0.5 and alpha 127, and negative
		// scroll values are clamped to 0.
		public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt)
		{
			final int headerHeight = (TopicActivity.this.findViewById(R.id.topic_viewpager).getHeight() - getSupportActionBar().getHeight());
			final float ratio = (float) Math.min(Math.max(t, 0), headerHeight) / headerHeight;
			final int newAlpha = (int) (ratio * 255);
			mActionBarBackgroundDrawable.setAlpha(newAlpha);
			// Past alpha 60 the bar is light enough for dark text and a dark back arrow; with the
			// 300 px example, that happens from about 71 px of scroll.
			if(newAlpha > 60)
			{
				abTextView.setTextColor(getResources().getColor(R.color.default_dark_grey));
				if(up != null)
					up.setImageResource(R.drawable.abs__ic_ab_back_holo_light);
			}
			else
			{
				abTextView.setTextColor(getResources().getColor(R.color.default_white));
				if(up != null)
					up.setImageResource(R.drawable.abs__ic_ab_back_holo_dark);
			}
		}
	};
	
	/**
	 * Only attached below API 17: each invalidation sets the drawable on the action bar again so
	 * the new alpha shows up.
	 */
	private Drawable.Callback mDrawableCallback = new Drawable.Callback()
	{
		@Override
		public void invalidateDrawable(Drawable who)
		{
			getSupportActionBar().setBackgroundDrawable(who);
		}

		@Override
		public void scheduleDrawable(Drawable who, Runnable what, long when)
		{
		}

		@Override
		public void unscheduleDrawable(Drawable who, Runnable what)
		{
		}
	};

	/**
	 * Option 0 toggles the been-here state on the server using the current value; the response
	 * triggers a full reload, which refreshes userHasBeenHere.
	 */
	@Override
	public void didSelectOption(int option)
	{
		if (option == 0) // Been Here Clicked. Toggle
		{
			ZalrezaAPI.getInstance().toggleBeenThere(aq, placeId, placeType, userHasBeenHere, new AjaxCallback<JSONObject>()
			{
				@Override
				public void callback(String url, JSONObject object, AjaxStatus status)
				{
					super.callback(url, object, status);

					// Clearing the topic data makes load send a new request instead of redrawing
					// the old data.
					topicInformation = null;
					load();
				}
			});

			// The toast is chosen from the state before the toggle and shown right away, before
			// the server answers: a user who had been here sees the "off" text.
			int toastText = R.string.been_here_on;
			if (userHasBeenHere) toastText = R.string.been_here_off;

			Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	@Override
	public boolean getUserBeenHere()
	{
		return userHasBeenHere;
	}

	@Override
	public String getPlaceId()
	{
		return this.placeId;
	}
	
	@Override
	public boolean getTripRemove()
	{
		return mTripRemove;
	}
	
	@Override
	public void setTripRemove(boolean bTripRemove)
	{
		mTripRemove = bTripRemove;
	}
	
	@Override
	public long getTripId()
	{
		return mTripId;
	}
	
	@Override
	public String getPlaceType()
	{
		return this.placeType;
	}

	@Override
	public String getPlaceTravelUnit()
	{
		// Read from the current topic data on each call, not cached.
		return GogoUtils.getJSONString(GogoUtils.getJSONObject(topicInformation, "place"), "travel_unit");
	}

	@Override
	public String getMixpanelSource()
	{
		return "topic";
	}

	@Override
	public int getPhotoCount()
	{
		// Counts the full media array, not the capped pager list, and includes the fallback media
		// when one was added.
		return medias != null ? medias.length() : 0;
	}

	@Override
	public int getReviewCount()
	{
		// The double count is truncated, so 12.0 becomes 12.
		return (int) GogoUtils.getJSONDouble(topicInformation, "reviews_count");
	}

	/**
	 * With check-in and check-out extras, booking starts directly; otherwise the booking calendar
	 * screen is opened, with bookingUrl and the topic data passed along.
	 */
	public void bookNowClicked(View v)
	{
		BookNowCalendar bookNowCalendar = new BookNowCalendar();
		String hotelCheckin, hotelCheckout, hotelId;
		hotelCheckin = getIntent().getStringExtra("hotelCheckin");
		hotelCheckout = getIntent().getStringExtra("hotelCheckout");
		// The hotel id is taken from the "hotel_id" query parameter of the place's booking URL.
		hotelId = Uri.parse(bookingUrl).getQueryParameter("hotel_id");
		
		if(hotelCheckin != null && hotelCheckout != null)
		{
			GregorianCalendar calCheckIn = new GregorianCalendar();
			// The extras hold seconds as text, so they are multiplied by 1000 to get milliseconds;
			// for example, "86400" becomes 86,400,000 ms.
			calCheckIn.setTimeInMillis(Long.parseLong(hotelCheckin)*1000);
			bookNowCalendar.setCheckinDate(calCheckIn);
			GregorianCalendar calCheckOut = new GregorianCalendar();
			calCheckOut.setTimeInMillis(Long.parseLong(hotelCheckout)*1000);
			bookNowCalendar.setCheckoutDate(calCheckOut);
			
			Bundle extra = new Bundle();
			extra.putString("data", topicInformation.toString());
			GogoUtils.sendBookNowMixPanelInfo(this, extra, bookNowCalendar.getCheckinDate(), bookNowCalendar.getCheckoutDate());
			GogoUtils.startHotelBooking(TopicActivity.this, aq, bookNowCalendar, hotelId);
			}
		else //Normal Booking with calendar (no hotelCheckin and hotelCheckout from previous activity was found)
		{
			Intent goToBookingCalendarIntent = new Intent(TopicActivity.this,BookNowActivity.class);
			goToBookingCalendarIntent.putExtra("bookingUrl", bookingUrl);
			// In this branch at least one of the two dates is null, and both are passed on as they
			// are.
			goToBookingCalendarIntent.putExtra("hotelCheckin", hotelCheckin);
			goToBookingCalendarIntent.putExtra("hotelCheckout", hotelCheckout);
			goToBookingCalendarIntent.putExtra("data", topicInformation.toString());
			startActivity(goToBookingCalendarIntent);
		}
	}

	/**
	 * A click on the summary or on "read more" expands to the full text; a click on any other view
	 * collapses back to the summary.
	 */
	public void toggleDescription(View v)
	{
		if(v.getId() == R.id.topic_description_summary ||  v.getId() == R.id.topic_description_read_more)
		{
			descriptionView.setVisibility(View.VISIBLE);
			descriptionSummaryView.setVisibility(View.GONE);
			descriptionReadMore.setVisibility(View.GONE);
		}
		else
		{
			descriptionSummaryView.setVisibility(View.VISIBLE);
        	descriptionView.setVisibility(View.GONE);
        	descriptionReadMore.setVisibility(View.VISIBLE);
		}
	}
	public void reserveNowClicked(View v)
	{
		// Opens the restaurant's affiliate link in a browser; affiliateUrl is set only when the
		// reserve button was made visible.
		Intent openBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(affiliateUrl));
		startActivity(openBrowser);
	}
	/*
	 * ReviewClickListener
	 */
	private class ReviewClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (!NetworkConnectivity.sharedNetworkConnectivity().isConnected())
			{
				GogoUtils.showNetworkFailureMessage(TopicActivity.this, null);
			}
			else
			{
				Intent topicReviewIntent = new Intent(TopicActivity.this, TopicReviewsActivity.class);
				topicReviewIntent.putExtra("placeId", placeId);
				topicReviewIntent.putExtra("placeType", placeType);
				topicReviewIntent.putExtra("placeName", placeName);
				// The place object is passed as JSON text, and the reviews screen gets the
				// intent's place id and type.
				topicReviewIntent.putExtra("locationinfo", String.valueOf(GogoUtils.getJSONObject(topicInformation, "place")));

				startActivity(topicReviewIntent);
			}
		}
	}
	/**
	 * Overwritten in onCreate from the application setting before any image is chosen.
	 */
	boolean shouldDisplayHighRes = true; //default is true
	Handler handler = new Handler();
	JSONArray mediaArray = null;
	int currentMedia = 0;
	/*
	 * Topic Pager Adapater
	 */
	private class TopicPagerAdapter extends PagerAdapter
	{
		/**
		 * Used to reach the activity's AQuery instance when loading page images.
		 */
		TopicActivity parent = null;
		/**
		 * One slot per page, filled lazily by instantiateItem, so a page revisited by the pager
		 * reuses its ImageView.
		 */
		public ArrayList<ImageView> views = new ArrayList<ImageView>();
		/**
		 * The capped array, whose entries are the first entries of the activity's full medias, so
		 * a page position also indexes the full list.
		 */
		JSONArray medias = null;

		public TopicPagerAdapter(TopicActivity c)
		{
			parent = c;
		}

		@Override
		public int getCount()
		{
			return medias.length();
		}

		/**
		 * Adds one null slot per entry so instantiateItem can index views by position.
		 */
		public void setJSON(JSONArray a)
		{	
			medias = a;
			for (int i = 0; i < medias.length(); ++i)
			{
				views.add(null);
			}
		}

		@Override
		public Object instantiateItem(ViewGroup collection, final int position)
		{
			ImageView imageView;
			System.gc();
			Runtime.getRuntime().gc();
			// A page built earlier is added to the container again instead of being rebuilt.
			if (views.get(position) != null)
			{
				imageView = (ImageView) views.get(position);
			}
			else
			{
				try
				{
					imageView = new ImageView(getApplicationContext());
					imageView.setImageResource(R.drawable.empty_photo);
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					// Cached before the image request, so a later call finds this view even if
					// loading is still running.
					views.set(position, imageView);

					JSONObject media = null;
					try
					{
						media = medias.getJSONObject(position);
					}
					catch (JSONException e)
					{
					}

					if (media != null)
					{
						String s = null;
						if(shouldDisplayHighRes)
							s = "ipad";
						else
							s = "medium";
						
						// The page image is cached on file only, fades in only when fetched over
						// the network, and shows the empty photo on failure.
						parent.aq.id(imageView).image(GogoUtils.getJSONString(media, s), false, true, 0, R.drawable.empty_photo, null, AQuery.FADE_IN_NETWORK);
					}

					imageView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Intent galleryIntent = new Intent(TopicActivity.this, GalleryActivity.class);
							// The gallery gets the full media list and this page's position, which
							// points to the same entry because the capped list is a prefix.
							galleryIntent.putExtra("medias", TopicActivity.this.medias.toString());
							galleryIntent.putExtra("position", position);
							galleryIntent.putExtra("placeId", placeId);
							startActivity(galleryIntent);
						}
					});
				}
				catch (OutOfMemoryError e)
				{
					// When memory runs out, the page is returned as null and nothing is added to
					// the container.
					imageView = null;
					System.gc();
				}
			}

			if (imageView != null)
			{
				// Added at index 0 of the container.
				collection.addView(imageView, 0);
			}

			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object o)
		{
			View view = (View) o;
			// Unbinds the page's drawables before removing it from the container.
			GogoUtils.unbindDrawables(view);
			collection.removeView(view);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1)
		{
			// instantiateItem returns the ImageView itself as the page key, so identity is the
			// match.
			return arg0 == arg1;
		}

		@Override
		public Parcelable saveState()
		{
			// No adapter state is saved.
			return null;
		}
	}
}
