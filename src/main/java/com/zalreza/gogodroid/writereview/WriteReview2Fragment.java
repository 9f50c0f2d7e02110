/*
 * Screen where a user rates a place, writes a description, tags up to four tribes and may attach a
 * postcard photo before publishing. onCreate reads the starting intent and either uses a review
 * passed in as JSON or fetches the user's existing review through MyReviewAjaxCallback; the
 * mGotData flag decides whether onCreateView or that callback first calls displayReview. Until a
 * rating above zero is chosen, shade overlays cover the form and scroll touches are consumed.
 * Publishing sends createMoment, starts a postcard worker task when a photo was picked, and
 * CreateMomentAjaxCallback then broadcasts the updated review and finishes the activity. A static
 * bitmap cache, sPostcard, is shared by all instances.
 */
package com.zalreza.gogodroid.writereview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.FacebookManager;
import com.zalreza.gogodroid.permissions.PostcardPermissionFragment;
import com.zalreza.gogodroid.postcards.PhotoGalleryFragment;
import com.zalreza.gogodroid.postcards.PostcardRequest;
import com.zalreza.gogodroid.postcards.PostcardUtils;
import com.zalreza.gogodroid.topic2.Topic2Utils;
import com.zalreza.gogodroid.tribes.Tribe;
import com.zalreza.utilities.CompatibilityHelper;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.ImageHelper;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.app.TranslucentFragmentActivity;
import com.zalreza.utilities.ui.CustomFontButton;
import com.zalreza.utilities.ui.EditTextBackEvent;
import com.zalreza.utilities.ui.FlowLayout;
import com.zalreza.utilities.ui.TextWatcherAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retains its instance (setRetainInstance in onCreate), so data fields such as mJSONReview,
 * mTribes and the flags survive a configuration change while every view reference is looked up
 * again in onCreateView.
 */
public class WriteReview2Fragment extends GogoFragment
{
	public static final String FRAGMENT_TAG = "WRITEREVIEW2";
	/**
	 * Preference key read and set by the publish listener so that only the first submission on a
	 * device is reported as a first review to analytics.
	 */
	private static final String PREF_FIRST_REVIEW_SENT = "first_review_sent";
	/**
	 * Used only by updateCharsLeft to count down on screen; the publish listener checks just for
	 * non-empty text, not for this length.
	 */
	private static final int MINIMUM_REVIEW_CHARS = 75;
	private LayoutInflater mInflater = null;
	private ViewGroup mContainer = null;
	private ImageView ivPostCard = null;
	private TextView tvRatingTitle = null;
	private RatingBar rbRating = null;
	private TextView mCharsLeft = null;
	/**
	 * Focus sink: it takes focus whenever the review text is dismissed, so the review field loses
	 * focus and its focus listener swaps the tooltip back to the publish button.
	 */
	private EditText etDummy = null;
	private EditTextBackEvent etReviewText = null;
	private FrameLayout flTooltipWrapper = null;
	private FlowLayout mRowlayoutTribes = null;
	private View mShareLayout = null;
	private CheckBox swFacebookShare = null;
	private FrameLayout flPublishWrapper = null;
	private CustomFontButton btnPublish = null;
	private View vNoConnection = null;
	private FrameLayout flPostcardWrapper = null;
	private TextView tvPostcardTitle = null;
	private LinearLayout llTopShade = null;
	private LinearLayout llBottomShade = null;
	private View vButtonShade = null;
	private ScrollView mScrollView = null;
	private View mTribeView = null;
	private View mDescriptionView = null;
	/**
	 * Set by customizeForPlaceType from the place type and used to tint the place name in the
	 * action bar title.
	 */
	private int mPlaceColor = 0;
	private JSONObject mJSONLocationInfo = null;
	private JSONObject mJSONReview = null;
	/**
	 * Filtered postcard bitmap handed over through the application object; a null value hides the
	 * Facebook share row.
	 */
	private Bitmap mFilteredImage = null;
	/**
	 * Data URI of the picked photo; non-null means publishing also uploads a postcard and the
	 * analytics create type becomes "both" or "postcard".
	 */
	private Uri mOriginalImage = null;
	/**
	 * Static, so it is shared across instances and outlives this fragment; filled lazily by
	 * getPostcard and reset to null right after publish reads it.
	 */
	private static Bitmap sPostcard = null;
	private boolean mIsEditMoment = false;
	/**
	 * When true, a successful publish stores mFilteredImage in the application's
	 * mNewPostcardBitmaps list.
	 */
	private boolean mKeepNewPostcard = false;
	private String mPostcardName = null;
	private String mPostcardPlace = null;
	private int mFilterType = 0;
	/**
	 * A changed photo turns off review mode in onCreate and makes reviewChanged report a change
	 * regardless of rating, text or tribes.
	 */
	private boolean mPhotoChanged = false;
	/**
	 * Baseline for reviewChanged, captured only by the first displayReview call, guarded by
	 * mReviewTextSetOnce so later redisplays after view re-creation keep the first value.
	 */
	private String mOriginalReviewText = null;
	private boolean mReviewTextSetOnce = false;
	/**
	 * Lags the rating bar: it is updated only when the 250 ms rating animation ends, and
	 * updateRatingText reads this value rather than the bar.
	 */
	private float mCurrentRating = 0;
	/**
	 * Set when the postcard upload task starts, so pressing publish again sends the review but not
	 * a second postcard.
	 */
	private boolean mPostcardSubmitted = false;
	/**
	 * Indexed by (int)mCurrentRating, so the array needs one entry per whole star plus one for
	 * zero; for example 3.5 stars shows entry 3.
	 */
	private String [] mRatingStrings = null;
	/**
	 * mTribes and mTribeMap always hold the same Tribe instances: the list keeps tap order for
	 * formTribeList and the comparison in reviewChanged, the map gives lookup by id.
	 */
	private List<Tribe> mTribes = new ArrayList<Tribe>();
	private HashMap<String, Tribe> mTribeMap = null;
	private AQuery mAQ = null;
	/**
	 * True once mJSONReview and the tribe collections are ready, either from the intent in
	 * onCreate or from MyReviewAjaxCallback.
	 */
	private boolean mGotData = false;
	public static final String LOCATION_INFO = "locationinfo";
	public static final String NEW_TOPIC_REVIEW = "isNewReview";
	/**
	 * Also used as the extra key of the update_review broadcast sent after a successful publish.
	 */
	public static final String UPDATED_REVIEW = "review";
	public static final String UPDATED_REVIEW_PLACE = "placeInfo";
	public static final String IS_EDIT_MOMENT = "isEditMoment";
	public static final String KEEP_NEW_POSTCARD = "keepNewPostcard";
	
	/**
	 * False after a photo change; then displayPostcard leaves the postcard header as it is and
	 * customizeForPlaceType forces the pink title color.
	 */
	private boolean mReviewMode = true;
	private boolean mBlockScroll = false; // scrolling is disabled if no rating given yet 
	/**
	 * False means the bottom shade still waits for a tribe tap; the first tribe tap sets it and
	 * dismisses the shade, and a zero rating in updateRatingText resets it.
	 */
	private boolean mTribeSelected = true;
	private boolean mNewTopicReview = false;
	/**
	 * Set by MyReviewAjaxCallback when the server returns no review and an empty one is built
	 * locally.
	 */
	private boolean mNewReview = false;
	
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		// Extras come from the hosting activity's intent, not from fragment arguments, so this
		// fragment depends on being started by that activity's intent.
		Intent startingIntent = getActivity().getIntent();
		Bundle bundle = startingIntent.getExtras();
		if ( bundle != null )
		{
			String jsonPlace = bundle.getString( LOCATION_INFO );
			if ( jsonPlace != null )
			{
				try
				{
					mJSONLocationInfo = new JSONObject( jsonPlace );
				}
				catch ( JSONException e )
				{
					// A malformed place payload is logged and leaves mJSONLocationInfo null.
					Crashlytics.logException( e );
					e.printStackTrace();
				}
			}
			
			mNewTopicReview = bundle.getBoolean( NEW_TOPIC_REVIEW );
			
			String review = bundle.getString( UPDATED_REVIEW );
			if ( review != null )
			{
				try
				{
					mJSONReview = new JSONObject( review );
				}
				catch ( JSONException e )
				{
					// A malformed review is handled like a missing one: mJSONReview stays null, so
					// the review is fetched from the server further down.
					e.printStackTrace();
				}
			}
			
			mPostcardName = bundle.getString( "postcard_location_name" );
			mPostcardPlace = bundle.getString( "postcard_location_place" );
			mFilterType = bundle.getInt( "filter_type", 0 );
			mIsEditMoment = bundle.getBoolean( IS_EDIT_MOMENT, false );
			mKeepNewPostcard = bundle.getBoolean( KEEP_NEW_POSTCARD, false );
			mPhotoChanged = bundle.getBoolean( "photo_changed", false );
			// A changed photo switches the screen out of review mode.
			if ( mPhotoChanged )
				mReviewMode = false;
		}
		
		// The intent data, when present, is the URI of the photo picked before this screen opened.
		mOriginalImage = startingIntent.getData();
		
		setRetainInstance( true );
		mAQ = new AQuery( getActivity() );
		
		// No review in the extras: ask the server for this user's review of the place; the
		// callback fills mJSONReview and the tribe collections later.
		if ( mJSONReview == null )
		{
			String placeId = GogoUtils.getJSONString( mJSONLocationInfo, "id" );
			String placeType = GogoUtils.getJSONString( mJSONLocationInfo, "type" );
			ZalrezaAPI.getInstance().getMyPlaceReview( mAQ, placeId, placeType, new MyReviewAjaxCallback() );
		}
		else
		{
			// Review supplied by the caller: build the list and map now and mark the data ready so
			// onCreateView displays it straight away.
			mTribes = Tribe.extractTribes( mJSONReview, "tribes" );
			mTribeMap = buildTribeHashMap( mTribes );
			mGotData = true;
		}
		
		GogoDroidApplication app = GogoDroidApplication.getApp();
		// Take the bitmap and clear the application field, so the hand-off is consumed once;
		// onActivityResult repeats the same pattern.
		mFilteredImage = app.mFilteredImage;
		app.mFilteredImage = null;
		
		// Created here rather than in the listener because onActivityResult forwards every result
		// to it, including results of the Facebook login flows.
		mCallbackManager = CallbackManager.Factory.create();
		
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		mInflater = inflater;
		mContainer = container;
		
		View view = mInflater.inflate( R.layout.write_review_2, mContainer, false );
		// Recreated on each view creation so the query object is bound to the current activity
		// after a configuration change.
		mAQ = new AQuery( getActivity() );
		
		ivPostCard = (ImageView)view.findViewById( R.id.write_review_image );
		tvRatingTitle = (TextView)view.findViewById( R.id.rating_title );
		rbRating = (RatingBar)view.findViewById( R.id.write_review_rating );
		etDummy = (EditText)view.findViewById( R.id.write_review_dummy_text );
		etReviewText = (EditTextBackEvent)view.findViewById( R.id.write_review_edit_text );

		mRowlayoutTribes = (FlowLayout)view.findViewById( R.id.write_review_tribes_wrapper );
		mShareLayout = view.findViewById( R.id.share_layout );
		swFacebookShare = (CheckBox)view.findViewById( R.id.write_review_share_on_facebook );
		
		btnPublish = (CustomFontButton)view.findViewById( R.id.write_review_publish );
		vNoConnection = view. findViewById( R.id.write_review_no_connection );
		flPostcardWrapper = (FrameLayout)view.findViewById( R.id.write_review_image_wrapper);
		tvPostcardTitle = (TextView)view.findViewById( R.id.review_postcard_text );
		llTopShade = (LinearLayout)view.findViewById( R.id.top_shade );
		llBottomShade = (LinearLayout)view.findViewById( R.id.bottom_shade );
		vButtonShade = view.findViewById( R.id.button_shade );
		mScrollView = (ScrollView)view.findViewById( R.id.review_scroll_view );
		mTribeView = view.findViewById( R.id.tribes_holder );
		mDescriptionView = view.findViewById( R.id.description_holder );
		
		mCharsLeft = (TextView)view.findViewById( R.id.write_review_chars_left );

		flPublishWrapper = (FrameLayout)view.findViewById( R.id.review_publish_layout );
		flTooltipWrapper = (FrameLayout)view.findViewById( R.id.write_review_tooltip_layout );

		
		Resources res = getResources();
		mRatingStrings = res.getStringArray( R.array.rating_messages );
		
	
		// Change to two lines action bar.
		View customActionBarView = mInflater.inflate( R.layout.actionbar_two_lines, mContainer, false );
		TextView title = (TextView)customActionBarView.findViewById( R.id.action_bar_title);
		// Needs etReviewText already looked up above, because it sets the review hint on it as
		// well as building the colored title.
		customizeForPlaceType( res, title );			
		
		ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
		ab.setDisplayShowCustomEnabled( true );
		ab.setCustomView( customActionBarView );
		
		displayPostcard();
		
		// The postcard area opens the photo picker unless an existing moment with a filtered image
		// is being edited.
		if ( !mIsEditMoment || mFilteredImage == null )
			flPostcardWrapper.setOnClickListener( postcardListener );
		
		// Without a filtered image the share row starts hidden and disabled; displayPostcard or
		// dismissBottomShade may show it again.
		if ( mFilteredImage == null )
		{
			swFacebookShare.setEnabled( false );
			mShareLayout.setVisibility( View.GONE );
		}
		
		swFacebookShare.setOnCheckedChangeListener( facebookCheckedListener );		
		btnPublish.setOnClickListener( publishClickListener );
		// Tapping the lower shade removes it only once a rating has been given; at zero rating the
		// tap does nothing.
		llBottomShade.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				if ( mCurrentRating > 0 )
					dismissBottomShade();
			}
		} );
		

		
		etReviewText.addTextChangedListener( new TextWatcherAdapter()
		{

			@Override
			public void afterTextChanged( Editable s )
			{
				updateCharsLeft();
			}
		} );
		// Leaving the field hides the keyboard and shows the publish button; entering it shows the
		// tooltip instead and scrolls the description block to the top.
		etReviewText.setOnFocusChangeListener( new View.OnFocusChangeListener()
		{
			
			@Override
			public void onFocusChange( View v, boolean hasFocus )
			{
				if ( !hasFocus )
				{
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService( Context.INPUT_METHOD_SERVICE );
					imm.hideSoftInputFromWindow( v.getWindowToken(), 0 );
					flTooltipWrapper.setVisibility( View.GONE );
					flPublishWrapper.setVisibility( View.VISIBLE );
				}
				else
				{
					flTooltipWrapper.setVisibility( View.VISIBLE );
					flPublishWrapper.setVisibility( View.GONE );
					mScrollView.smoothScrollTo( 0, mDescriptionView.getTop() );
				}
			}
		} );
		etReviewText.setKeyboardDismissedListener( mKeyboardDismissedListener );
		
		// If the review arrived before the view existed, show it now. Otherwise
		// MyReviewAjaxCallback shows it once it arrives.
		if ( mGotData )
		{
			displayReview();
		}
		// With no review yet mCurrentRating is zero, so this shows the zero-rating message, the
		// shades and blocks scrolling.
		updateRatingText();
		
		// Attached after displayReview's setRating; the listener also ignores changes not made by
		// the user.
		rbRating.setOnRatingBarChangeListener( mRatingBarChangeListener );
		mScrollView.setOnTouchListener( mScrollTouchListener );
		ViewTreeObserver obs = mScrollView.getViewTreeObserver();
		// One-shot listener; it removes itself on the first layout pass.
		obs.addOnGlobalLayoutListener( mOnGlobalLayoutListener );
		
		return view;
	}
	
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		
		// Request code that addPhoto uses for the photo picker; the result carries the new
		// postcard metadata and filtered bitmap.
		if ( requestCode == 4007 )
		{
			if ( resultCode == Activity.RESULT_OK )
			{
				Bundle extras = data.getExtras();
				mPostcardName = extras.getString( "postcard_location_name" );
				mPostcardPlace = extras.getString( "postcard_location_place" );
				mFilterType = extras.getInt( "filter_type", 0 );
				mPhotoChanged = extras.getBoolean( "photo_changed", false );
				mOriginalImage = data.getData();
				
				GogoDroidApplication app = GogoDroidApplication.getApp();
				mFilteredImage = app.mFilteredImage;
				app.mFilteredImage = null;				
				
				displayPostcard();
			}
		}
		else if ( requestCode == 101 )
		{
			if ( resultCode == Activity.RESULT_OK )
			{
				addPhoto();
			}
		}

		
		// Every result is also passed to the Facebook callback manager, including the ones handled
		// above.
		mCallbackManager.onActivityResult( requestCode, resultCode, data );
	}
	
	
	
	@Override
	protected void onNewScreenView()
	{
		// Reports the screen view to analytics with the place id as the only identifier.
		String placeId = GogoUtils.getJSONString( mJSONLocationInfo, "id" );
		MixPanelHelper.sendScreenView( 
				"create review", 
				null, 
				false, 
				null, 
				null, 
				placeId, 
				0, 
				0 );
	}
	

	/**
	 * Loads the bitmap only when the cache is empty; later calls return the cached bitmap whatever
	 * arguments they pass, until clearPostcard or publish resets it. For example, a second call
	 * with a different URI still returns the first image.
	 */
	public static Bitmap getPostcard( int i_FilterType, Uri i_OriginalImage )
	{
		if ( sPostcard == null )
			setPostcard( i_FilterType, i_OriginalImage );
		
		return sPostcard;
	}
	
	/**
	 * Filter type 0 loads the photo with size 0,0 and the always-load flag set; any other filter
	 * type loads it bounded to 640 by 480 without that flag.
	 */
	public static void setPostcard( int i_FilterType, Uri i_originalImage )
	{
		// If regular photo, no need to scale
		if ( i_FilterType == 0 )
		{
			boolean bAlwaysLoad = true;
			sPostcard = GogoUtils.loadBitmapWithSize( GogoDroidApplication.getApp(), i_originalImage, 0, 0, bAlwaysLoad );
		}
		// Scale filtered photos to 640x480
		else
		{
			sPostcard = GogoUtils.loadBitmapWithSize( GogoDroidApplication.getApp(), i_originalImage, 640, 480, false );
		}
	}
	
	public static void clearPostcard() 
	{
		sPostcard = null;
	}
	
	/**
	 * True when the caller flagged a new topic review or the server had no review for this user.
	 */
	public boolean isNewReview()
	{
		return mNewTopicReview || mNewReview;
	}
	
	/**
	 * Starts from true and clears only when rating, text and tribes all match the saved review;
	 * for example saved 4.0 stars, bar at 4.0, same text and same tribes gives false. Reads
	 * rbRating and etReviewText, so it needs the view to exist.
	 */
	public boolean reviewChanged()
	{
		boolean changed = true;
		// Always show save review dialog if they quit after photo changed
		if ( mPhotoChanged || mNewTopicReview )
		{
			changed = true;
		}
		else
		{
			double dbRating = GogoUtils.getJSONDouble( mJSONReview, "rating" );
			float rating = (float)dbRating;
			float newRating = rbRating.getRating();
			// Direct float comparison of the saved double cast to float against the bar value.
			if ( rating != newRating )
			{
				changed = true;
			}
			else
			{
				String newReviewText = etReviewText.getText().toString();
				// A null baseline, meaning the review was never displayed, always counts as
				// changed.
				changed = !(mOriginalReviewText != null && mOriginalReviewText.equals( newReviewText ));
				// If review text unchanged, check tribes
				if ( !changed )
				{
					// The saved tribes are read again from mJSONReview; after publish that JSON
					// holds the submitted tribes, so comparisons then run against the submitted
					// values.
					List<Tribe> origTribes = Tribe.extractTribes( mJSONReview, "tribes" );
					changed = !Tribe.areListsEqual( origTribes, mTribes );
				}
			}
		}
		
		return changed;
	}
	
	// Return true if a postcard image has been picked.
	public boolean hasPostcard()
	{
		return mOriginalImage != null;
	}
	
	/**
	 * Region types get the region hint with the default pink; Restaurant, Hotel and Attraction
	 * each set their own hint and color; any other type keeps the layout's hint and pink.
	 */
	private void customizeForPlaceType( Resources res, TextView title )
	{
		int colorType = R.color.primary_pink;
		String type = GogoUtils.getJSONString( mJSONLocationInfo, "type" );

		if ( type != null )
		{
			if ( Topic2Utils.isRegion( type ) )
			{
				etReviewText.setHint( R.string.region_review_hint );
			}			
			else
			{
				switch ( type )
				{
				case "Restaurant":
					etReviewText.setHint( R.string.restaurant_review_hint );
					colorType = R.color.primary_red;
					break;
				case "Hotel":
					etReviewText.setHint( R.string.hotel_review_hint );
					colorType = R.color.primary_teal;
					break;
				case "Attraction":
					etReviewText.setHint( R.string.attraction_review_hint );
					colorType = R.color.primary_blue;
					break;				
				}
			}
		}
		
		if ( !mReviewMode )
			colorType = R.color.primary_pink;

		String strPlaceName = GogoUtils.getJSONString( mJSONLocationInfo, "name" );
		mPlaceColor = res.getColor( colorType );
		Spannable str = new SpannableString( String.format( res.getString( R.string.review_title ), GogoDroidApplication.getApp().getFirstName(), strPlaceName ) );
		// Colors the last name length plus one characters, so the tint lands on the name only when
		// the title format ends with the name and one more character; for a 6-letter name the
		// final 7 characters are tinted.
		str.setSpan( new ForegroundColorSpan( mPlaceColor ), str.length() - (strPlaceName.length() + 1), str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		title.setText( str );
		
	}
	
	/**
	 * Outside review mode nothing changes; in review mode the postcard area is shown, and with a
	 * filtered image the share row is enabled and pre-checked only if publish permission is
	 * already held.
	 */
	private void displayPostcard()
	{
		if ( mReviewMode )
		{
			tvPostcardTitle.setVisibility( View.VISIBLE );
			flPostcardWrapper.setVisibility( View.VISIBLE );
		}
				
		if ( mReviewMode && mFilteredImage != null )
		{
			ivPostCard.setImageBitmap( mFilteredImage );
			mShareLayout.setVisibility( View.VISIBLE );
			swFacebookShare.setEnabled( true );
			swFacebookShare.setChecked( FacebookManager.hasPublishPermission() );
		}
	}
	
	/**
	 * Copies rating and description into the widgets on every call, but the baseline, current
	 * rating and shade decision happen only on the first call; then the tribe buttons are rebuilt
	 * from scratch.
	 */
	private void displayReview()
	{
		double dbRating = GogoUtils.getJSONDouble( mJSONReview, "rating" );
		float rating = (float)dbRating;
		String strReviewText = GogoUtils.getJSONString( mJSONReview, "description" );
		
		rbRating.setRating( rating );
		etReviewText.setText( strReviewText );
		if ( !mReviewTextSetOnce )
		{
			mOriginalReviewText = strReviewText;
			mCurrentRating = rating;
			updateRatingText();
			updateCharsLeft();
			// A new topic review keeps the bottom shade and requires a tribe tap, scrolling to the
			// tribes; an existing review with a rating skips the shade entirely.
			if ( mNewTopicReview )
			{
				llBottomShade.setVisibility( View.VISIBLE );
				mTribeSelected = false;
				scrollToTribes();
			}
			else if ( mCurrentRating > 0 )
			{
				dismissBottomShade();
			}
			mReviewTextSetOnce = true;
		}
		// Remove all existing buttons and re-add
		mRowlayoutTribes.removeAllViews();
		
		GogoDroidApplication app = GogoDroidApplication.getApp();
		List<Tribe> allTribes = app.mAllTribes;
		int numTribes = 0;
		// When the app-wide tribe list is not loaded, a user info download is started and no
		// buttons are drawn; buttons are added only by a later displayReview call.
		if ( allTribes != null )
			numTribes = allTribes.size();
		else
			app.downloadUserInfo( null );

		for ( int t = 0; t < numTribes; t++ )
		{
			Tribe tribe = allTribes.get( t );
			FrameLayout flTribeButton = (FrameLayout)mInflater.inflate( R.layout.tribe_button, mContainer, false );
			Button tribeButton = (Button)flTribeButton.findViewById( R.id.tribe_btn );
			tribeButton.setOnClickListener( tribeButtonListener );
			tribeButton.setTag( tribe );
			tribeButton.setText( tribe.getShortName() );
			// Buttons start selected for tribes already tagged in this review, looked up by id in
			// mTribeMap.
			boolean isTagged = mTribeMap.containsKey( tribe.getId() );
			if ( isTagged )
				tribeButton.setSelected( true );
			
			mRowlayoutTribes.addView( flTribeButton );
		}
		
	}
	
	/**
	 * Keys tribes by id; duplicate ids collapse to the last tribe in the list.
	 */
	private HashMap<String, Tribe> buildTribeHashMap( List<Tribe> i_TribeList )
	{
		HashMap<String, Tribe> tribeMap = new HashMap<String, Tribe>();
		int numTribes = i_TribeList.size();
		for ( int t = 0; t < numTribes; t++ )
		{
			Tribe tribe = i_TribeList.get( t );
			tribeMap.put( tribe.getId(), tribe );
		}
		return tribeMap;
	}

	private void updateRatingText()
	{
		// Integer cast truncates, so 2.5 stars shows the message at index 2.
		tvRatingTitle.setText( mRatingStrings[(int)mCurrentRating] );
		// A positive rating removes the top and button shades and unblocks scrolling; the bottom
		// shade stays until dismissBottomShade runs.
		if ( mCurrentRating > 0 )
		{
			btnPublish.setEnabled( true );
			llTopShade.setVisibility( View.GONE );
			vButtonShade.setVisibility( View.GONE );
			mBlockScroll = false;
		}
		else
		{
			llTopShade.setVisibility( View.VISIBLE );
			llBottomShade.setVisibility( View.VISIBLE );
			vButtonShade.setVisibility( View.VISIBLE );
			mBlockScroll = true;
			// Dropping back to zero also re-arms the tribe step, so the next tribe tap dismisses
			// the bottom shade again.
			mTribeSelected = false;
		}
	}
	
	private void dismissBottomShade()
	{
		llBottomShade.setVisibility( View.GONE );
		// The share row appears only outside moment editing and only when not in review mode or a
		// filtered image exists.
		if ( !mIsEditMoment && ( !mReviewMode || mFilteredImage != null ) )
		{
			mShareLayout.setVisibility( View.VISIBLE );
			swFacebookShare.setChecked( FacebookManager.hasPublishPermission() );
		}
		updateCharsLeft();
	}
	
	private void updateCharsLeft()
	{
		GogoDroidApplication app = GogoDroidApplication.getApp();
		// A user with no reviews yet in the cached user info gets the first-time wording.
		int iReviewsCount = GogoUtils.getJSONInt( app.userInfo, "reviews_count", 0 );
		int iStringResource = 0;
		if ( iReviewsCount == 0 )
		{
			iStringResource = R.string.review_chars_left_first_time;
		}
		else
		{
			iStringResource = R.string.review_chars_left;
		}

		int totalChars = etReviewText.getText().length();
		int charsLeft = MINIMUM_REVIEW_CHARS - totalChars;
		// Clamps at zero, so 30 characters shows 45 left and 80 characters shows 0.
		if ( totalChars >= MINIMUM_REVIEW_CHARS )
			charsLeft = 0;
		String string = getString( iStringResource, charsLeft );
		// Parsed as HTML, so the string resources can carry markup around the count.
		mCharsLeft.setText(  Html.fromHtml( string ) );
	}
	
	// Ask for the storage permission first, then open the photo picker
	private void addPhoto()
	{
		Activity activity = getActivity();
		// Missing storage permission opens the permission screen with request code 101 instead of
		// the picker.
		if ( ContextCompat.checkSelfPermission( activity, "android.permission.WRITE_EXTERNAL_STORAGE" ) != PackageManager.PERMISSION_GRANTED )
		{
			MixPanelHelper.sendMobileOnboarding( "photo permission pop" );
			Intent intent = new SimpleFragmentActivity.IntentBuilder( activity, TranslucentFragmentActivity.class, PostcardPermissionFragment.class ).create();
			startActivityForResult( intent, 101 );
		}
		else if ( !ImageHelper.isSDPresent() )
		{
			// Without external storage only a toast is shown and no picker opens.
			Toast toast = Toast.makeText( activity, getString( R.string.yo_no_sd_card ), Toast.LENGTH_LONG );
			toast.show();
		}
		else
		{
			// The picker receives the place JSON and edit flag, so mJSONLocationInfo must be
			// non-null here; the result returns through onActivityResult with code 4007.
			Intent selectPhotoIntent = PhotoGalleryFragment.newReviewPhotoInstance( activity, mJSONLocationInfo.toString(), mIsEditMoment );
			startActivityForResult( selectPhotoIntent, 4007 );
		}
	}
	
	//////////////////////
    // Listeners
    //////////////////////

    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() 
    {
        @Override
        public void onGlobalLayout() 
        {
            // Removing itself first makes this run once; with no rating, the form scrolls back to
            // the top after 100 ms so the rating bar is visible.
            CompatibilityHelper.removeOnGlobalLayoutListener( mScrollView, this );
            if ( mCurrentRating == 0 )
            {
            	mScrollView.postDelayed( new Runnable()
            	{
					
					@Override
					public void run()
					{
						mScrollView.smoothScrollTo( 0, 0 );
					}
				}, 100 );
            }
        }
    };
    
    private View.OnTouchListener mScrollTouchListener = new View.OnTouchListener()
 	{
		@Override
		public boolean onTouch( View v, MotionEvent event )
		{
			// Any drag hides the keyboard and parks focus on the dummy field.
			if ( event.getAction() == MotionEvent.ACTION_MOVE )
			{
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService( Context.INPUT_METHOD_SERVICE );
				imm.hideSoftInputFromWindow( etReviewText.getWindowToken(), 0 );
				etReviewText.clearFocus();
				etDummy.requestFocus();
			}
			// Returning true consumes the touch, which stops the ScrollView from scrolling while
			// no rating is set.
			return mBlockScroll;
		}
	};
    
	private View.OnClickListener postcardListener = new View.OnClickListener()
	{
		@Override
		public void onClick( View v )
		{
			addPhoto();
		}
	};

	private View.OnClickListener tribeButtonListener = new View.OnClickListener()
	{
		@Override
		public void onClick( View v )
		{
			// The first tribe tap after the shade was shown removes it, whether the tap selects or
			// deselects.
			if ( !mTribeSelected )
			{
				mTribeSelected = true;
				dismissBottomShade();
			}
			
			Tribe tribe = (Tribe)v.getTag();
			String tribeId = tribe.getId();
			boolean bTagged = mTribeMap.containsKey( tribeId );
			Button button = (Button)v;
			if ( bTagged )
			{
				// The map and list hold the same instances, filled together here and in
				// buildTribeHashMap, so removing the map's instance also removes the list entry.
				Tribe tribe2 = mTribeMap.get( tribeId );
				mTribeMap.remove( tribeId );
				mTribes.remove( tribe2 );
				button.setSelected( false );
			}
			else
			{
				// At most four tribes: with four tagged, a fifth tap only shows a toast.
				if ( mTribeMap.size() >= 4 )
				{
					Toast toast = Toast.makeText( getActivity(), 
												  getActivity().getString( R.string.max_tagged_tribes ), 
												  Toast.LENGTH_LONG );
					toast.show();
				}
				else
				{
					button.setSelected( true );
					mTribeMap.put( tribeId, tribe );
					mTribes.add( tribe );
					
					// Reaching exactly three tags moves on to the description with the keyboard
					// shown.
					if ( mTribeMap.size() == 3 )
					{
						scrollToDescription();
					}

				}
			}
		}
	};
	
	private CallbackManager mCallbackManager;

	/**
	 * Acts only when the box becomes checked: without a Facebook session it starts login, with a
	 * session but no publish permission it requests that permission, otherwise it keeps the check.
	 */
	private CompoundButton.OnCheckedChangeListener facebookCheckedListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged( final CompoundButton compoundButton, boolean isChecked )
		{
			if ( isChecked )
			{
				if ( !FacebookManager.isFacebookConnected() )
				{
					FacebookManager.startLoginToFacebookFlow( WriteReview2Fragment.this, mCallbackManager, new FacebookManager.GogoFacebookLoginCallbacks()
					{

						@Override
						public void onFaceBookSuccess()
						{
							// Callbacks can arrive after the fragment is detached, so the box is
							// only changed while an activity is still attached.
							if ( getActivity() != null )
								compoundButton.setChecked( true );
						}

						@Override
						public void onFail( int reason )
						{
							Activity context = getActivity();
							if ( context != null )
							{
								FacebookManager.showFacebookFailureToast( context, reason );
								compoundButton.setChecked( false );
							}
						}

						@Override
						public void onCancel()
						{
							if ( getActivity() != null )
								compoundButton.setChecked( false );
						}
					} );
				}
				else if ( !FacebookManager.hasPublishPermission() )
				{
					FacebookManager.startFacebookFlowWithPublishPerms( WriteReview2Fragment.this, mCallbackManager, new FacebookManager.GogoFacebookPermissionCallbacks()
					{

						@Override
						public void onFaceBookSuccess()
						{
							if ( getActivity() != null )
								compoundButton.setChecked( true );
						}

						@Override
						public void onFail()
						{
							Activity context = getActivity();
							if ( context != null )
							{
								// Failures of the permission flow pass a fixed reason code to the
								// toast helper.
								FacebookManager.showFacebookFailureToast( context, 3 );
								compoundButton.setChecked( false );
							}
						}

						@Override
						public void onCancel()
						{
							if ( getActivity() != null )
								compoundButton.setChecked( false );
						}
					} );
				}
			}
		}
	};
	
	private View.OnClickListener publishClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick( View v )
		{
			Activity activity = getActivity();

			// Text without a rating is refused, but an empty text with zero rating passes and is
			// counted as a postcard-only create below.
			if ( etReviewText.getText().length() > 0 && rbRating.getRating() == 0 )
			{
				Toast toast = Toast.makeText( activity, getString( R.string.rating_missing ), Toast.LENGTH_LONG );
				toast.show();
			}
			else if ( mJSONReview == null )
			{
				Toast toast = Toast.makeText( activity, getString( R.string.error_try_again ), Toast.LENGTH_LONG );
				toast.show();				
			}
			else
			{
				boolean bPostcardUploaded = mOriginalImage != null;

				String strPlaceId = GogoUtils.getJSONString( mJSONLocationInfo, "id" );
				String strPlaceType = GogoUtils.getJSONString( mJSONLocationInfo, "type" );

				float rating = rbRating.getRating();
				String strRating = String.valueOf( rating );
				String strDescription = etReviewText.getText().toString();
				boolean bShareFacebook = swFacebookShare.isChecked();
				String tribeList = formTribeList();
				
				ZalrezaAPI.getInstance().createMoment( mAQ, strPlaceId, strPlaceType, strRating, strDescription, 
													   bShareFacebook, tribeList, bPostcardUploaded, new CreateMomentAjaxCallback() );
				
				// Update the local review with the submitted values
				Tribe.insertTribes( mJSONReview, mTribes, "tribes" );
				// The local review is changed before the server answers, so the broadcast in
				// CreateMomentAjaxCallback and later reviewChanged calls see the submitted values
				// even if the request fails.
				GogoUtils.putJSONDouble( mJSONReview, "rating", (double)rating );
				GogoUtils.putJSONString( mJSONReview, "description", strDescription );
				
				// Uploads the postcard at most once per fragment instance, guarded by
				// mPostcardSubmitted.
				if ( mOriginalImage != null && !mPostcardSubmitted )
				{
					Bitmap bitmap = getPostcard( mFilterType, mOriginalImage );
					// The static cache is cleared right after use, so a later screen loads its own
					// photo instead of reusing this bitmap.
					sPostcard = null;
					
					GogoUtils.unbindDrawables( ivPostCard );
					
					PostcardRequest request = new PostcardRequest();
					
					request.placeId = GogoUtils.getJSONString( mJSONLocationInfo, "id" );
					request.placeType = GogoUtils.getJSONString( mJSONLocationInfo, "type" );
					request.shareFacebook = swFacebookShare.isChecked();
					request.featureGallery = true;
					request.description = strDescription;
					
					mPostcardSubmitted = true;
					PostcardUtils.PostcardWorkerTask task = new PostcardUtils.PostcardWorkerTask( bitmap, mPostcardName, mPostcardPlace, request );
					// The filter type is passed to the worker task as its execute argument.
					task.execute( mFilterType );
				}
				
				// Instrumentation for mixpanel to track create action
				String strCreateType = null;
				// Zero rating maps to "postcard", a rating plus photo to "both", a rating alone to
				// "review".
				if ( rating == 0 )
					strCreateType = "postcard";
				else if ( bPostcardUploaded )
					strCreateType = "both";
				else
					strCreateType = "review";
				
				GogoDroidApplication app = GogoDroidApplication.getApp();
				// The first-review flag is read before it is set, so only the first submission is
				// reported as new.
				boolean firstReviewSent = app.getBooleanPreference( PREF_FIRST_REVIEW_SENT );
				MixPanelHelper.sendCreateMobileSuccessEvent( strCreateType, !firstReviewSent, strDescription.length() );
				if ( !firstReviewSent )
				{
					app.setBooleanPreference( PREF_FIRST_REVIEW_SENT, true );
				}
				
				app.logMobilAppTrackerAction( "Review" );
			}
		}
	};
	
	private RatingBar.OnRatingBarChangeListener mRatingBarChangeListener = new RatingBar.OnRatingBarChangeListener()
	{
		@Override
		public void onRatingChanged( RatingBar ratingBar, final float rating, boolean fromUser )
		{
			// Programmatic changes, such as setRating in displayReview, are ignored here.
			if ( fromUser )
			{
				// The bar is reset to the old value and animated to the new one over 250 ms;
				// mCurrentRating and the shades change only when the animation ends.
				ratingBar.setRating( mCurrentRating );
				
				ObjectAnimator animation = ObjectAnimator.ofFloat( ratingBar, "rating", mCurrentRating, rating );
				animation.setDuration( 250 );
				animation.addListener( new AnimatorListenerAdapter()
				{
					@Override
					public void onAnimationEnd( Animator animation )
					{
						mCurrentRating = rating;
						updateRatingText();
						// Remind the user to pick tribes if none was selected yet
						if ( !mTribeSelected )
						{
							scrollToTribes();
						}
					}
				} );
				animation.start();
			}
		}
	};

	private EditTextBackEvent.KeyboardDismissedListener mKeyboardDismissedListener = new EditTextBackEvent.KeyboardDismissedListener()
	{
		@Override
		public void onKeyboardDismissed( EditTextBackEvent ctrl, String text )
		{
			// The back key dismissed the keyboard, so focus moves to the dummy field and the focus
			// listener restores the publish button.
			etReviewText.clearFocus();
			etDummy.requestFocus();
		}
	};
	
	/////////////
    // Helpers //
    /////////////
	
	/**
	 * Form a list that can be send to the server as a tag list.
	 * @return list of tribe ids
	 */
	private String formTribeList()
	{
		// With no tribes the fixed string "-1 " including its trailing space is sent; otherwise
		// ids are comma-joined in tap order, so ids 12 and 7 give "12,7".
		String strTribeList = "-1 ";
		if ( mTribes.size() > 0 )
		{
			StringBuilder strBuilder = new StringBuilder();
			for ( int i = 0; i < mTribes.size(); i++ )
			{
				String strTribeId = mTribes.get( i ).getId();
				strBuilder.append( strTribeId );
				if ( i != mTribes.size() - 1 )
				{
					strBuilder.append( "," );
				}
			}
			strTribeList = strBuilder.toString();
		}
		
		return strTribeList;
	}
	
	private void scrollToTribes()
	{
		// Posted so it runs after the pending layout, when the tribes block's top position is
		// current.
		mScrollView.post( new Runnable()
		{
			public void run() 
			{
				mScrollView.smoothScrollTo( 0, mTribeView.getTop() );
			}
		} );
	}
	
	private void scrollToDescription()
	{
		// Unlike scrollToTribes, this scrolls immediately without posting.
		etReviewText.requestFocus();
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService( Context.INPUT_METHOD_SERVICE );
		imm.showSoftInput( etReviewText, InputMethodManager.SHOW_IMPLICIT );
		mScrollView.smoothScrollTo( 0, mDescriptionView.getTop() );
	}
	
	//////////////
    // Requests //
    //////////////
    
    private class MyReviewAjaxCallback extends AjaxCallback<JSONObject>
    {
        @Override
        public void callback( String url, JSONObject json, AjaxStatus status )
        {
        	// A non-200 status shows the offline view and leaves mGotData false, so no review is
        	// shown and publish reports an error.
        	if ( status.getCode() == 200 )
        	{
        		vNoConnection.setVisibility( View.GONE );
        		
        		// A missing result means the user has not reviewed this place; an empty review
        		// with zero rating, empty text and no tribes is built instead.
        		mJSONReview = GogoUtils.getJSONObject( json, "result" );
        		if ( mJSONReview == null )
        		{
        			// User has not made a review
        			mJSONReview = new JSONObject();
        			try
					{
						mJSONReview.put( "rating", 0.0 );
						mJSONReview.put( "description", "" );
						mJSONReview.put( "helpful_votes", 0 );
						mJSONReview.put( "marked_by_user", false );
						JSONArray jsonTribes = new JSONArray();
						mJSONReview.put( "tribes", jsonTribes );
						JSONObject jsonUser = new JSONObject();
						GogoUtils.putJSONString( jsonUser, "id", GogoDroidApplication.getApp().getUserId_2() );
						GogoUtils.putJSONObject( mJSONReview, "user_data", jsonUser );
					}
					catch ( JSONException e )
					{
						e.printStackTrace();
					}
        			// Marks the review as new so isNewReview reports true.
        			mNewReview = true;
        		}
        		mTribes = Tribe.extractTribes( mJSONReview, "tribes" );
        		mTribeMap = buildTribeHashMap( mTribes );
        		mGotData = true;
        		
        		// When the view does not exist yet, display is left to onCreateView, which checks mGotData.
        		if ( getView() != null )
        			displayReview();
        	}
        	else
        	{
        		vNoConnection.setVisibility( View.VISIBLE );
        	}

            // Hands the response to the base callback after this handling.
            super.callback( url, json, status );
        }
    }
    
    private class CreateMomentAjaxCallback extends AjaxCallback<JSONObject>
    {
    	@Override
    	public void callback( String url, JSONObject json, AjaxStatus status )
    	{
    		Activity activity = getActivity();
    		
    		// On success the review is broadcast and the activity finishes with RESULT_OK; on
    		// failure only a toast appears and the local JSON keeps the submitted values.
    		if ( status.getCode() == 200 )
    		{
    			if ( mKeepNewPostcard && mFilteredImage != null )
    			{
    				GogoDroidApplication app = GogoDroidApplication.getApp();
    				List<Bitmap> bmTempPhotos = new ArrayList<Bitmap>();
    				bmTempPhotos.add( mFilteredImage );
    				// Hands the filtered bitmap to the application as a one-item list for the next
    				// screen.
    				app.mNewPostcardBitmaps = bmTempPhotos;
    			}
    			// New reviews open the success screen with the server result and place id; editing
    			// a moment skips it.
    			if ( !mIsEditMoment )
    			{
    			
		        	String strPlaceId = GogoUtils.getJSONString( mJSONLocationInfo, "id" );
		        	
		        	JSONObject jsonResult = ZalrezaAPI.getResult( json );
		        	String strJSONObject = jsonResult.toString();
		        	Intent intentSuccess = new Intent( activity, SuccessActivity.class );
		        	intentSuccess.putExtra( "create_result", strJSONObject );
		        	intentSuccess.putExtra( "placeid", strPlaceId );
		        	startActivity( intentSuccess );
    			}
				
				String review = mJSONReview.toString();
	        	String placeInfo = mJSONLocationInfo.toString();
		        // Any receiver registered for this action gets the updated review and the place
		        // JSON.
		        Intent intentReview = new Intent( "com.zalreza.gogodroid.update_review" );
		        intentReview.putExtra( UPDATED_REVIEW, review );
		        intentReview.putExtra( UPDATED_REVIEW_PLACE, placeInfo );
		        activity.sendBroadcast( intentReview );

		        activity.setResult( Activity.RESULT_OK );
		        activity.finish();
				
    		}
    		else
    		{
    			Toast toast = Toast.makeText( activity, getString( R.string.review_failed), Toast.LENGTH_LONG );
				toast.show();
    		}

            super.callback( url, json, status );
    	}
    }

}
