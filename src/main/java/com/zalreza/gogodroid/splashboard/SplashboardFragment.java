/*
 * Runs the home dashboard for one place. setLocationInfo decides whether the place has changed; if
 * it has, it clears the cached state and sends the dashboard, recos and weather requests. Each
 * AQuery callback stores its JSON in fields and calls the display method that fills its tiles. One
 * Handler runs two timed loops, reco paging and the three-slot postcard cross-fade; onPause
 * removes both and onResume restarts them. Stay, eat and play searches are preloaded once the
 * dashboard arrives and are handed to the search screen on a tap. Because the instance is
 * retained, the got-data flags let onCreateView redraw from cached JSON without refetching.
 */
package com.zalreza.gogodroid.splashboard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.GogoGlobals;
import com.zalreza.gogodroid.ZalrezaMenuActivity;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.achievements.TabbedAchFragment;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.exploresearch.ExploreSearchActivity;
import com.zalreza.gogodroid.exploresearch.ExploreSearchInternalData;
import com.zalreza.gogodroid.feed.TabbedFeedFragment;
import com.zalreza.gogodroid.invitefriends.InviteFriendsHelper;
import com.zalreza.gogodroid.invitefriends.InviteFriendsMasMachoFragment;
import com.zalreza.gogodroid.leaderboard.LeaderboardTabbedFragment;
import com.zalreza.gogodroid.managers.HotelsDatesManager;
import com.zalreza.gogodroid.managers.LeaderboardManager;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.models.leaderboard.SplashLeaderboardItem;
import com.zalreza.gogodroid.models.leaderboard.TravelUnitItem;
import com.zalreza.gogodroid.writereview.ReviewHelper;
import com.zalreza.utilities.GogoImageUtils;
import com.zalreza.utilities.GogoUIUtils;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.animation.AnimationHelper;
import com.zalreza.utilities.animation.CrossFade;
import com.zalreza.utilities.animation.ExpandAnim;
import com.zalreza.utilities.animation.SlideInScrollAnimation;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.network.NetworkConnectivity;
import com.zalreza.utilities.ui.CustomScrollView;
import com.zalreza.utilities.ui.GogoViewPager;
import com.zalreza.utilities.ui.ScreenSizeHelper;
import com.zalreza.utilities.ui.TextViewPlus;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host must be a ZalrezaMenuActivity that also implements SplashBoardFragmentListener.
 * onAttach throws if the listener is missing, and onCreateView casts getActivity() to the menu
 * activity to reach the shared background views.
 */
public class SplashboardFragment extends GogoFragment {

	public static final String FRAGMENT_TAG = "SPLASHBOARD";

    /**
     * Milliseconds between postcard rotations. The next rotation is posted only after a full set
     * of new images has cross-faded, so the real gap is this delay plus the download time.
     */
    private static final int FEED_DELAY = 6000;
    /**
     * The recos pager waits the long delay after the tile appears, on resume, and after each touch
     * down or up. It then advances every short delay while the tile stays visible.
     */
    private static final int RECO_LONG_DELAY = 10000;
    private static final int RECO_SHORT_DELAY = 5000;

    /**
     * Records which sign-in-gated flow to restart in onActivityResult. startPostcard and
     * startReview set it, and it keeps the last flow started.
     */
    private static final int FLOW_NONE = 0;
    private static final int FLOW_POSTCARD = 1;
    private static final int FLOW_REVIEW = 2;

	private final static String TAG = "SplashboardFragment";

	private int mCurrentFlow = FLOW_NONE;
	
	//ZalrezaMenuActivity hosts this Fragment 
	private ZalrezaMenuActivity activity = null;

	//Manages interaction with the api
	private AQuery mAQ = null;

	//Manages animating content into place
	private CrossFade mCrossFade;
	/**
	 * When true, the first displayContent fades the shield and scroll view in and hides the logo,
	 * then clears itself so later redraws just force full alpha.
	 */
	private boolean mAnimate = true;
	/**
	 * Read as a switch that doubles the start delay of the tile expand animations from 1000 to
	 * 2000 ms. It is also passed to the leaderboard presenter.
	 */
	private boolean mSlidingIn = false;
	/**
	 * True for the first background cross-fade of a place, false after it. setLocationInfo sets it
	 * back to true when the place changes.
	 */
	private boolean mFadeIn = true;
	
	//Variables holding information about the current location
	private JSONObject mPlaceInfo = null;
	/**
	 * The "activity" object from the dashboard reply. Its "total" drives the recent-photos badge.
	 */
	private JSONObject mFeedInfo = null;
	/**
	 * Set only by a successful dashboard reply and cleared on a place change. Postcard rotation,
	 * preloading, the screen view event and onCreateView redisplay all check it.
	 */
	private boolean mGotData = false;
	private boolean mGotExpertise = false;
    /**
     * True while mExpertise holds the placeholder built for a logged-out user, so refreshExpertise
     * will still ask the server for real data.
     */
    private boolean mFakeExpertise = false;
	/**
	 * Starts true so that a fresh view calls displayRecos(false). With mRecos still null, that
	 * hides the recos tile without animation until the recos reply arrives.
	 */
	private boolean mGotRecosData = true;
	private boolean mGotWeatherData = false;
	private boolean mAboutExists = true;
	/**
	 * Forces the first setLocationInfo call to fetch even when nothing compares as changed.
	 */
	private boolean mFirstTime = true;
	/**
	 * Survives view recreation. onCreateView shows the error panel again, and onResume both shows
	 * it and retries through setLocationInfo, which treats a pending error as a place change.
	 */
	private boolean mServerError = false;
	
	//Basic variables related to the current place and getting photos
	private String mPlaceName = null;
	/**
	 * When true, the title shows the nearby label and requests carry the device latitude and
	 * longitude instead of relying on mPlaceId alone.
	 */
	private boolean mIsCurrentLocation = true;
	/**
	 * When true, the no-location panel replaces the scroll view and no requests are sent.
	 */
	private boolean mTotallyLost = false;
	
	//Separate system for coming up with the blurred image
	private Drawable mBlurredImage = null;
	/**
	 * The blurred background kept as a bitmap. displayContent reuses it on redraws, and
	 * setBackgroundInApplication copies it to the application before another screen is started.
	 */
	private Bitmap mBlurredBitmap = null;
	/**
	 * When true, setBackgroundInApplication hands over no bitmap and only raises the application's
	 * city-guide flag. The blur callback sets it to false.
	 */
	private boolean mCityGuideImage = false;
	
	//Variables for displaying information from json
	private double mLat = 0.0;
	private double mLng = 0.0;
	private String mPlaceId = null;
	private SplashboardLeaderboardPresenter mSplashboardLeaderboardPresenter;

	private SlideInScrollAnimation mSlideInAnimation;

    /**
     * Chooses up to three postcard URLs per rotation. With fewer than six URLs it always returns
     * the first three, or all of them. With six or more it picks three distinct random indices,
     * none of which appeared in the previous round.
     */
    private class RandomImages {
        private static final int IMAGES_TO_DISPLAY = 3;
        /**
         * Six is the smallest pool for which three fresh picks can always avoid the three shown
         * last time.
         */
        private static final int MINIMUM_IMAGES_TO_CHOOSE_FROM = IMAGES_TO_DISPLAY * 2;

        private List<String> mImages = new ArrayList<>();
        private SparseBooleanArray mDisplayedImages = new SparseBooleanArray();

        /**
         * A null or empty array leaves mImages empty, so getNextImages returns an empty list and
         * no postcard is loaded.
         */
        public RandomImages(JSONArray imageArray) {
            if (imageArray != null && imageArray.length() > 0) {
                for (int i = 0; i < imageArray.length(); i++) {
                    mImages.add(GogoUtils.getJSONString(imageArray, i));
                    mDisplayedImages.put(i, false);
                }
            }
        }

        public List<String> getNextImages() {
            int count = mImages.size();
            List<String> randomImages;
            if (count < MINIMUM_IMAGES_TO_CHOOSE_FROM) {
                // subList is a view on mImages. For example, 4 URLs give indices 0 to 2, and 2
                // URLs give both; 0 URLs give an empty list.
                randomImages = mImages.subList(0, count >= IMAGES_TO_DISPLAY ? IMAGES_TO_DISPLAY : count);
            } else {
                // Example with 8 URLs and a last round of {1,4,6}. The draws reject 1, 4 and 6
                // plus anything already picked this round, and might end as {0,3,7}.
                SparseBooleanArray newImages = new SparseBooleanArray();
                for (int i = 0; i < IMAGES_TO_DISPLAY; i++) {
                    Random rnd = new Random();
                    int next = rnd.nextInt(count);
                    // The loop always ends. At most five indices are marked (three from the last
                    // round plus two picked this round), and there are at least six URLs.
                    while (mDisplayedImages.get(next)) {
                        next = rnd.nextInt(count);
                    }

                    mDisplayedImages.put(next, true);
                    newImages.put(next, true);
                }

                // The map is replaced rather than merged, so only the last round is excluded next
                // time and older images can come back.
                mDisplayedImages = newImages;

                randomImages = new ArrayList<>();
                // SparseBooleanArray keeps its keys sorted, so the chosen URLs come back in
                // ascending index order. The first one always goes to the main slot.
                for (int i = 0; i < mDisplayedImages.size(); i++) {
                    randomImages.add(mImages.get(mDisplayedImages.keyAt(i)));
                }
            }

            return randomImages;
        }
    }

    /**
     * Holds the three on-screen postcard slots. Downloads finish independently, but a round is
     * shown only once every slot it needs has a drawable, so the images change together. A
     * completed round then schedules the next rotation.
     */
    private class SplashboardPostcards {
        private int mDownloadSize = 0;
        private int mSize = 0;

        /**
         * One slot: a new and an old ImageView plus mDrawable, a downloaded image waiting to be
         * shown. A non-null mDrawable means the slot is ready, and performCrossFade clears it so
         * the next round waits for fresh downloads.
         */
        private class CrossFadePostcard {
            private ImageView mNewImageView, mOldImageView;
            /**
             * Each slot has its own 800 ms cross-fade, separate from the 600 ms background fade.
             */
            private CrossFade mCrossFade = new CrossFade(800, false);
            private Drawable mDrawable = null;

            CrossFadePostcard(ImageView newImageView, ImageView oldImageView) {
                mNewImageView = newImageView;
                mOldImageView = oldImageView;
            }

            boolean isReady() {
                return mDrawable != null;
            }

            void performCrossFade() {
                mCrossFade.crossFadeImage(mNewImageView, mOldImageView, mDrawable, true);
                mDrawable = null;
            }
        }

        private CrossFadePostcard mMainPostcard;
        private CrossFadePostcard mTopRightPostcard;
        private CrossFadePostcard mBottomRightPostcard;

        public SplashboardPostcards(View view) {
            mMainPostcard = new CrossFadePostcard(
                    (ImageView) view.findViewById(R.id.sb_postcard_main),
                    (ImageView) view.findViewById(R.id.sb_postcard_main_old));
            mTopRightPostcard = new CrossFadePostcard(
                    (ImageView) view.findViewById(R.id.sb_postcard_top_right),
                    (ImageView) view.findViewById(R.id.sb_postcard_top_right_old));
            mBottomRightPostcard = new CrossFadePostcard(
                    (ImageView) view.findViewById(R.id.sb_postcard_bottom_right),
                    (ImageView) view.findViewById(R.id.sb_postcard_bottom_right_old));
        }

        private void updatePhotos(List<String> photos) {
            // Stores how many slots this round needs. crossFadeWhenReady compares against it to
            // decide when the round is complete.
            mSize = photos.size();

            // Computed once, as half the longer screen side. For example, a 1920x1080 screen asks
            // Glide for 960x960 bitmaps.
            if (mDownloadSize == 0) {
                Activity activity = getActivity();
                mDownloadSize = Math.max(ScreenSizeHelper.getScreenHeight(activity), ScreenSizeHelper.getScreenWidth(activity)) / 2;
            }

            // Ensure load order is from the bottom up
            switch (mSize) {
                // The cases fall through on purpose. Three photos load bottom-right, top-right and
                // then main; two load top-right and main; one loads main. With zero photos nothing
                // loads, so no fade happens and no further rotation is posted from here.
                case 3:
                    loadImage(mBottomRightPostcard, photos.get(2));
                case 2:
                    loadImage(mTopRightPostcard, photos.get(1));
                case 1:
                    loadImage(mMainPostcard, photos.get(0));
            }
        }

        private void loadImage(final CrossFadePostcard postcard, String photo) {
            // Glide is bound to this fragment's lifecycle. The bitmap is decoded at the override
            // size without Glide's own animation, because CrossFadePostcard does the fade.
            Glide.with(SplashboardFragment.this)
                    .load(photo)
                    .asBitmap()
                    .override(mDownloadSize, mDownloadSize)
                    .dontAnimate()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                            // A mutable copy is taken before Glide.clear(this) releases the
                            // target, so the drawable keeps pixels of its own after Glide lets go
                            // of the loaded resource.
                            Drawable drawable = new BitmapDrawable(getResources(), bitmap.copy(bitmap.getConfig(), true));
                            Glide.clear(this);

                            postcard.mNewImageView.setImageDrawable(drawable);
                            crossFadeWhenReady(postcard, drawable);
                        }
                    });
        }

        /**
         * Marks this slot ready, then fades only if the round is complete. Example with mSize 3:
         * main and top-right arrive and nothing happens; bottom-right arrives and all three fade
         * together. With mSize 2, the bottom-right slot is never checked.
         */
        private void crossFadeWhenReady(CrossFadePostcard postcard, Drawable drawable) {
            postcard.mDrawable = drawable;

            boolean performedCrossFade = false;
            if (mSize >= 3 && mMainPostcard.isReady() && mTopRightPostcard.isReady() && mBottomRightPostcard.isReady()) {
                mMainPostcard.performCrossFade();
                mTopRightPostcard.performCrossFade();
                mBottomRightPostcard.performCrossFade();

                performedCrossFade = true;
            } else if (mSize == 2 && mMainPostcard.isReady() && mTopRightPostcard.isReady()) {
                mMainPostcard.performCrossFade();
                mTopRightPostcard.performCrossFade();
                performedCrossFade = true;
            } else if (mSize == 1 && mMainPostcard.isReady()) {
                mMainPostcard.performCrossFade();
                performedCrossFade = true;
            }

            if (performedCrossFade) {
                // Each completed round posts exactly one next rotation. onResume and
                // displayContent remove pending posts before posting their own, which keeps a
                // single loop running.
                mHandler.postDelayed(nextPostcardUpdate, FEED_DELAY);
            }
        }
    }

    private RandomImages mRandomImages;

    private SplashboardPostcards mPostcards;
	
	//These are used to store pre-loading results for stay, eat and play
	private JSONObject mStayResults = null;
	private JSONObject mEatResults = null;
	private JSONObject mPlayResults = null;
	/**
	 * Each flag is set when its search opens before that preload has returned. setPreloadResult
	 * then drops the late reply once and clears the flag, and preloadStayEatPlay also clears all
	 * three before new requests.
	 */
	private boolean mThrowAwayStay = false;
	private boolean mThrowAwayEat = false;
	private boolean mThrowAwayPlay = false;
	
	//Layout items
	private ImageView ivBackground = null;
	private ImageButton ibHotel = null;
	private ImageButton ibRestaurant = null;
	private ImageButton ibAttraction = null;
	private TextViewPlus tvPlaceName = null;
	private TextViewPlus tvTravelUnit = null;
	private Button bAboutTile = null;
	private View vRecentTile = null;
	private CustomScrollView scrollView = null;
	private LinearLayout rlLeftColumn = null;
	private View vBgShield = null;
	private RelativeLayout weatherTile = null;
	private TextViewPlus tvCurrentTemp = null;
	private TextView tvDay1 = null;
	private TextView tvDay2 = null;
	private TextView tvDay3 = null;
	private TextView tvDay4 = null;
	private TextView tvDay5 = null;
	private ImageView ivOldBgImage = null;
	private Button bInvite = null;
	private Button bInviteSmall = null;
	private FrameLayout flInviteWrapper = null;
	private LinearLayout llExpertise = null;
	private RelativeLayout rlRecos = null;
	private GogoViewPager vpRecos = null;
	private CirclePageIndicator cpiRecos = null;
	private RelativeLayout rlNoLocation = null;
	private RelativeLayout rlServerError = null;
	private Button bNoLocation = null;
	private ViewStub vsNoConnection = null;
	private Button bErrorRetry = null;
	private View vPill = null;
	private RelativeLayout rlReviewPill = null;
	private RelativeLayout rlPostcardPill = null;
	private View vFeedBadge = null;
	private TextViewPlus tvFeedCount = null;
	private TextViewPlus tvFeedNewPhotos = null;
	private LinearLayout leaderboardTile = null;
	
	//Receiver for weather updates
	private UpdateWeatherBroadcastReceiver weatherBroadcastReceiver = null;
	private UpdateReviewReceiver updateReviewReceiver = null;
	
	//Manage the "shared reco" information
	private String mSharedRecoId = null;
	private String mSharedRecoRegionId = null;
	/**
	 * The shared region used in the last recos request. A differing mSharedRecoRegionId makes
	 * setLocationInfo refetch.
	 */
	private String mLastSharedRecoRegionId = null;
	private String mSharedRecoTime = null;

	private SplashBoardFragmentListener mListener;

    /**
     * A search type to open once the dashboard reply arrives, with 0 meaning none.
     * DashboardCallback resets it to 0 after every reply, success or not.
     */
    private int mAutoLaunchList = 0;

    private Handler mHandler = new Handler();

	private String mCreateFrom = null;

	/**
	 * Holds -1 when no deep link is waiting. Otherwise it is the achievements tab to open once
	 * expertise is displayed.
	 */
	private int mAchievementsDeepLink = -1;
	/**
	 * Set by doLeaderboardsDeepLink when the region doesn't match yet. The next leaderboard
	 * presentation launches the deep link and clears it.
	 */
	private boolean mWaitingForLeaderboardData = false;
	private String mDeepLinkLeaderboardType = null;
	private String mDeepLinkLeaderboardPeriodType = null;

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance, and with it every cached field and flag, outlives activity recreation.
		// Only the views are rebuilt, in onCreateView.
		setRetainInstance(true);

		// 600 ms fade used for the full-screen blurred background.
		mCrossFade = new CrossFade(600, false);
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Throws ClassCastException if the host isn't a ZalrezaMenuActivity.
		activity = (ZalrezaMenuActivity) getActivity();
		mAQ = new AQuery(activity);
		View rootView = inflater.inflate(R.layout.splashboard, container, false);

		//Get references to layout items 
		ivBackground = activity.getBackground();
		ivOldBgImage = activity.getOldBackground();
		vBgShield = activity.getShield();
		ibHotel = (ImageButton) rootView.findViewById(R.id.sb_hotel_button);
		ibRestaurant = (ImageButton) rootView.findViewById(R.id.sb_restaurant_button);
		ibAttraction = (ImageButton) rootView.findViewById(R.id.sb_attractions_button);
		tvPlaceName = (TextViewPlus) rootView.findViewById(R.id.sb_place_name);
		tvTravelUnit = (TextViewPlus) rootView.findViewById(R.id.sb_travel_unit);
		scrollView = (CustomScrollView) rootView.findViewById(R.id.sb_scrollview);
		rlLeftColumn = (LinearLayout) rootView.findViewById(R.id.sb_left_column);
		bAboutTile = (Button) rootView.findViewById(R.id.sb_about_tile);
		vRecentTile = rootView.findViewById(R.id.sb_recent_tile);
		weatherTile = (RelativeLayout) rootView.findViewById(R.id.sb_large_weather_tile);
		tvCurrentTemp = (TextViewPlus) rootView.findViewById(R.id.sb_weather_text);
		tvDay1 = (TextView) rootView.findViewById(R.id.sb_day_1);
		tvDay2 = (TextView) rootView.findViewById(R.id.sb_day_2);
		tvDay3 = (TextView) rootView.findViewById(R.id.sb_day_3);
		tvDay4 = (TextView) rootView.findViewById(R.id.sb_day_4);
		tvDay5 = (TextView) rootView.findViewById(R.id.sb_day_5);
		bInvite = (Button) rootView.findViewById(R.id.sb_invite_tile);
		bInviteSmall = (Button) rootView.findViewById(R.id.sb_invite_tile_small);
		flInviteWrapper = (FrameLayout) rootView.findViewById(R.id.sb_invite_tile_wrapper);
		rlRecos = (RelativeLayout) rootView.findViewById(R.id.sb_recos_tile);
		llExpertise = (LinearLayout) rootView.findViewById(R.id.sb_exp_tile);
		vpRecos = (GogoViewPager) rootView.findViewById(R.id.sb_recos_viewpager);
		cpiRecos = (CirclePageIndicator) rootView.findViewById(R.id.sb_recos_page_indicator);
		rlNoLocation = (RelativeLayout) rootView.findViewById(R.id.sb_no_location);
		rlServerError = (RelativeLayout) rootView.findViewById(R.id.sb_server_error);
		bNoLocation = (Button) rootView.findViewById(R.id.no_location_button);
		bErrorRetry = (Button) rootView.findViewById(R.id.server_problem_retry_button);
		vsNoConnection = (ViewStub) rootView.findViewById(R.id.sb_no_connection);
		vPill = rootView.findViewById(R.id.sb_pill);
		rlReviewPill = (RelativeLayout) rootView.findViewById(R.id.sb_pill_review);
		rlPostcardPill = (RelativeLayout) rootView.findViewById(R.id.sb_pill_postcard);
		vFeedBadge = rootView.findViewById(R.id.sb_recent_badge);
		tvFeedCount = (TextViewPlus) rootView.findViewById(R.id.sb_recent_count);
		tvFeedNewPhotos = (TextViewPlus) rootView.findViewById(R.id.sb_recent_new_photos);
		mSplashboardLeaderboardPresenter = new SplashboardLeaderboardPresenter(activity, (ViewGroup) rootView);
		leaderboardTile = (LinearLayout) rootView.findViewById(R.id.sb_leaderboard_tile);
		mPostcards = new SplashboardPostcards(rootView);

        // getTranslateY gives the distance from the pill's top to the bottom of the screen, so the
        // pill slides in from just off-screen. For example, a 1920 px screen with the pill top at
        // 1700 gives 220.
        mSlideInAnimation = new SlideInScrollAnimation(scrollView, vPill, new OvershootInterpolator(2),
                mHandler, new SlideInScrollAnimation.ViewReadyListener() {
            @Override
            public int getTranslateY() {
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int screenHeight = metrics.heightPixels;
                int[] screenLocation = new int[2];
                vPill.getLocationOnScreen(screenLocation);
                int iTop = screenLocation[1];
                return (screenHeight - iTop);
            }
        });
		
		//Setup listeners on our view items
		setupListeners();
		// With a retained instance, data fetched for an earlier view is redrawn here without any
		// new request.
		if(mGotData)
			displayContent();
		if(mGotExpertise)
			displayExpertise(false);
		if(mGotRecosData)
			displayRecos(false);
		if(mGotWeatherData)
			displayWeather();

		GogoDroidApplication app = GogoDroidApplication.getApp();
		// The leaderboard is presented again only when state is being restored and the application
		// still holds an item, with no animation.
		if (savedInstanceState != null && app.mSplashLeaderboardItem != null) {
			mSplashboardLeaderboardPresenter.presentLeaderboard(app.mSplashLeaderboardItem,
					LeaderboardManager.isFirstTime(app.mSplashLeaderboardItem), false, false);
		}
		if(mServerError)
			displayServerError();
			
		return rootView;
	}

	@Override
	public void onAttach(Context context) {
		//Register for weather broadcasts
		IntentFilter weatherIntentFilter = new IntentFilter("com.zalreza.gogodroid.account.weather");
		weatherBroadcastReceiver = new UpdateWeatherBroadcastReceiver();
		context.registerReceiver(weatherBroadcastReceiver, weatherIntentFilter);

		IntentFilter intentFilterReview = new IntentFilter("com.zalreza.gogodroid.update_review");
		updateReviewReceiver = new UpdateReviewReceiver();
		context.registerReceiver(updateReviewReceiver, intentFilterReview);
		// The host must implement SplashBoardFragmentListener, which receives the feed badge
		// count.
		if (!(context instanceof SplashBoardFragmentListener)) {
			throw new RuntimeException("Activity must implement SplashBoardFragmentListener");
		}

		mListener = (SplashBoardFragmentListener) context;

		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		// Unregister failures are logged and ignored. The field is cleared only when unregistering
		// succeeds.
		if(weatherBroadcastReceiver != null) {
			Activity activity = getActivity();
			try {
				activity.unregisterReceiver(weatherBroadcastReceiver);
				weatherBroadcastReceiver = null;
			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}
		}
		
		if(updateReviewReceiver != null) {
			Activity activity = getActivity();
			try {
				activity.unregisterReceiver(updateReviewReceiver);
				updateReviewReceiver = null;				
			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}
		}
		super.onDetach();
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Both Handler loops stop while the fragment is paused, so nothing rotates or downloads
		// off-screen. onResume posts them again.
		if (mHandler != null) {
			mHandler.removeCallbacks(nextRecoTile);
			mHandler.removeCallbacks(nextPostcardUpdate);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		GogoDroidApplication app = GogoDroidApplication.getApp();

		// The reco loop restarts with the long delay only if the tile is showing. Otherwise
		// displayRecos will start it when recos arrive.
		if (rlRecos.getVisibility() == View.VISIBLE) {
			mHandler.removeCallbacks(nextRecoTile);
			mHandler.postDelayed(nextRecoTile, RECO_LONG_DELAY);
		}

		// Posts the postcard rotation immediately, and only once a dashboard reply exists.
		if (mGotData) {
			mHandler.removeCallbacks(nextPostcardUpdate);
			mHandler.post(nextPostcardUpdate);
		}

        // Calling setVisibility(VISIBLE) on a ViewStub inflates it the first time. The scroll view
        // is hidden while offline and shown again on a later resume.
        NetworkConnectivity netC = NetworkConnectivity.sharedNetworkConnectivity();
		if (netC.isConnected()) {
			vsNoConnection.setVisibility(View.GONE);
			scrollView.setVisibility(View.VISIBLE);
		} else {
			vsNoConnection.setVisibility(View.VISIBLE);
			scrollView.setVisibility(View.GONE);
        }

		// Does nothing before a dashboard reply. After one, it fetches only the stay, eat and play
		// slots that are still null.
		preloadStayEatPlay();
		// Re-runs the last location request. setLocationInfo sees mServerError, counts it as a
		// change, clears the error and refetches.
		if(mServerError) {
            displayServerError();
            setLocationInfo(mPlaceId, mIsCurrentLocation, mTotallyLost, 0);
        }

		// A stored feed timestamp newer than the one the application kept for the dashboard hides
		// the badge both here and in the host.
		long newTimestamp = app.getLongPreference("feed_timestamp");
		if (newTimestamp > app.mLastDashboardTimestamp) {
			hideFeedBadge();
			mListener.hideFeedBadgeCount();
		}
	}

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The presenter goes away with the fragment.
        mSplashboardLeaderboardPresenter = null;
    }

    @Override
	public void onActivityResult (int requestCode, int resultCode, Intent data ) {
		// Handles GENERIC_SIGNIN_REQUEST or 101. Only RESULT_OK restarts the remembered postcard
		// or review flow, with the same Mixpanel source; other results do nothing.
		if (requestCode == GogoGlobals.GENERIC_SIGNIN_REQUEST || requestCode == 101) {
			//If they logged in, resume the postcard or review flow
			if (resultCode == Activity.RESULT_OK) {
                if (mCurrentFlow == FLOW_POSTCARD) {
                    startPostcard(mCreateFrom);
                } else if (mCurrentFlow == FLOW_REVIEW) {
                    startReview(mCreateFrom);
                }
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	//This refers to a real Mixpanel analytics "screen view"
	public void sendMixpanelScreenView(){
		// A named place reports its own name. The current location is always reported under the
		// fixed label, even though the region id comes from the dashboard.
		String strRegionId = getRegionId();		
		String strRegionName = "Current Location";
		if(!mIsCurrentLocation)
			strRegionName = this.getRegionName();
		MixPanelHelper.sendScreenView("splashboard", "splashboard", false, strRegionId, strRegionName, null, 0, 0);
	}

	//Tells us that the whole Fragment has now been seen by the user on the screen
	@Override
	protected void onNewScreenView() {
		// Before the dashboard reply arrives, the screen view is deferred. DashboardCallback sends
		// it once any reply arrives.
		if(mGotData)
			sendMixpanelScreenView();
		else
			mMPWaitingForData = true;
	}
	
	/*
	 * Set up our listeners
	 */
	private void setupListeners() {
		//Hotel
		OnClickListener hotelListener = new OnClickListener() {
			public void onClick(View v) {
				// 5002 is the type that setPreloadResult files under mStayResults. 5001 is the eat
				// slot and 5003 the play slot.
				startSearchIntent(5002);
			}
		};
		ibHotel.setOnClickListener(hotelListener);

		//Restaurant
		OnClickListener restaurantListener = new OnClickListener() {
			public void onClick(View v) {
				startSearchIntent(5001);
			}
		};
		ibRestaurant.setOnClickListener(restaurantListener);

		//Attractions
		OnClickListener attractionsListener = new OnClickListener() {
			public void onClick(View v) {
				startSearchIntent(5003);
			}
		};
		ibAttraction.setOnClickListener(attractionsListener);

		//View about
		OnClickListener aboutListener = new OnClickListener() {
			public void onClick(View v) {
				// The About screen gets the place id, name and type from mPlaceInfo.
				// setBackgroundInApplication runs first so the new screen can find the blurred
				// bitmap.
				Intent aboutIntent = new SimpleFragmentActivity.IntentBuilder(activity, AboutPlaceFragment.class)
                        .setTheme(R.style.GogoDroid_TranslucentActionBar)
                        .create();
				aboutIntent.putExtra("placeId", GogoUtils.getJSONString(mPlaceInfo, "id"));
				aboutIntent.putExtra("placeName", GogoUtils.getJSONString(mPlaceInfo, "name"));
				aboutIntent.putExtra("placeType", GogoUtils.getJSONString(mPlaceInfo, "type"));
				setBackgroundInApplication();
				startActivity(aboutIntent);
			}
		};
		bAboutTile.setOnClickListener(aboutListener);

		//View recent photos
		OnClickListener recentListener = new OnClickListener() {
			public void onClick(View v) {
				Intent recentIntent = TabbedFeedFragment.newIntent(activity, 1, getRegionId(), mPlaceName);
				startActivity(recentIntent);
			}
		};
		vRecentTile.setOnClickListener(recentListener);

		// bInvite is null-checked because the inflated layout may not contain it. bInviteSmall is
		// used without a check.
		if (bInvite != null) {
			bInvite.setOnClickListener(inviteTileEvent);
		}
		bInviteSmall.setOnClickListener(inviteTileEvent);

        //Recos info viewpager touch events
        vpRecos.setTouchListener(recoTileEvent);

        //No location click
        bNoLocation.setOnClickListener(noLocationListener);
        
        bErrorRetry.setOnClickListener(retryListener);

		rlReviewPill.setOnClickListener(reviewListener);
		rlPostcardPill.setOnClickListener(postcardListener);

        llExpertise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	MixPanelHelper.sendMixpanelAction("Mobile Achievements", "achievements tile tap");
                launchAchievements(0);
            }
        });

		// Uses the application's leaderboard item for type, period and travel unit when one
		// exists. Otherwise it sends null type and period with the current place's id and name.
		leaderboardTile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String leaderboardType = null;
				String period = null;
				String strRegionId;
				String strRegionName;
				
				GogoDroidApplication app = GogoDroidApplication.getApp();
				String strUserId = app.getUserId_2();
				String strUserName = app.getFullName();
				
				if (app.mSplashLeaderboardItem != null) {
					leaderboardType = app.mSplashLeaderboardItem.getLeaderboardType();
					period = app.mSplashLeaderboardItem.getLeaderboardPeriod();
					TravelUnitItem travelUnit = app.mSplashLeaderboardItem.getTravelUnit();
					strRegionId = Long.toString(travelUnit.getId());
					strRegionName = travelUnit.getName();
				} else {
					strRegionId = getRegionId();
					strRegionName = getRegionName();
				}

				MixPanelHelper.sendMixpanelAction("Mobile Leaderboard", "leaderboard tile tap", strRegionId, strRegionName);
				
				setBackgroundInApplication();
				Intent intent = LeaderboardTabbedFragment.newSplashboardIntent(getActivity(), leaderboardType, period, strUserId, strUserName, strRegionId, strRegionName);
				startActivity(intent);
			}
		});

		tvPlaceName.setOnClickListener(regionSearchListener);
		tvTravelUnit.setOnClickListener(regionSearchListener);
	}
	
	// *************************************************************************************************
	// Section for handling results from the API
	//This method uses the data we got from our API pull to display on the screen
	private void displayContent(){
		// ivBackground is set in onCreateView, so this skips drawing when a dashboard reply
		// arrives before any view exists. onCreateView calls displayContent again when mGotData is
		// set.
		if(ivBackground != null){
			//Set the background photo to a blur
			
			if(mBlurredBitmap != null && mCityGuideImage == false){
				//Use the version that is cached locally
				mCrossFade.crossFadeImage(ivBackground, ivOldBgImage, mBlurredImage, mFadeIn);
				mFadeIn = false;
			}else{
				if(GogoUtils.getJSONString(mPlaceInfo, "ipad_image") != null){
					//Download the place image and blur it
                    mAQ.ajax(GogoUtils.getJSONString(mPlaceInfo, "ipad_image"), Bitmap.class, new AjaxCallback<Bitmap>() {
	   	                @Override
	   	                public void callback(String url, Bitmap object, AjaxStatus status) {
	   	                	mCityGuideImage = false;
	   	                	// The blurred result is cached in both bitmap and drawable form, so
	   	                	// later redraws and other screens skip the download.
	   	                	mBlurredBitmap = GogoImageUtils.fastBlur(getActivity(), object);
    	                	mBlurredImage = new BitmapDrawable(getResources(), mBlurredBitmap);
    	                	mCrossFade.crossFadeImage(ivBackground, ivOldBgImage, mBlurredImage, mFadeIn);
    	                	mFadeIn = false;
	   	                }
	               });
				}
			}

			// Clears the previous place's travel unit, so a blank value for the new place doesn't
			// leave stale text behind.
			tvTravelUnit.setText("");

			//Set up whether this is the current location
			if (mIsCurrentLocation){
				tvPlaceName.setText(R.string.nearby);
				tvPlaceName.setCompoundDrawablesWithIntrinsicBounds(
						ContextCompat.getDrawable(getActivity(), R.drawable.sb_current_location_ic),
						null,
						null,
						null
				);
				GogoDroidApplication app = GogoDroidApplication.getApp();
				Location location = app.mCurrentLocation;
				if (location != null) {
					//Get the travel unit if it exists and set it to the tile
					String strTravelUnit = getTravelUnit();
					if(StringUtils.isNullOrBlank(strTravelUnit) == false){
						tvTravelUnit.setText(strTravelUnit);
						app.setUserLocationSuperProperty(strTravelUnit);
					}
				}
			}else{
				// A named place shows its own name and removes the location icon set for the
				// current location.
				tvPlaceName.setText(mPlaceName);
				tvPlaceName.setCompoundDrawablesWithIntrinsicBounds(
						null,
						null,
						null,
						null
				);
				//Get the travel unit if it exists and set it to the tile
				String strTravelUnit = getTravelUnit();
				if(StringUtils.isNullOrBlank(strTravelUnit) == false)
					tvTravelUnit.setText(strTravelUnit);
			}
			
			// Load the new postcards
            mHandler.removeCallbacks(nextPostcardUpdate);
            // Starts a new postcard round at once, using the RandomImages just built from this
            // reply.
            mHandler.post(nextPostcardUpdate);

			if (mFeedInfo != null) {
				// The badge caps at "99+". For example, 150 shows "99+" and 42 shows "42", while
				// the plural text uses the real count. A count of 0 leaves the badge as it was.
				int count = GogoUtils.getJSONInt(mFeedInfo, "total", 0);
				if (count > 0) {
					vFeedBadge.setVisibility(View.VISIBLE);
                    String s;
                    if (count > 99) {
                        s = "99+";
                    } else {
                        s = Integer.toString(count);
                    }
					tvFeedCount.setText(s);

					String strNewPhotos = getResources().getQuantityString(R.plurals.new_photos, count);
					tvFeedNewPhotos.setText(strNewPhotos);
					mListener.setFeedBadgeCount(s);
				}
			}
			
			//Display about either UI element as available
			if(mAboutExists)
				bAboutTile.setVisibility(View.VISIBLE);
			else
				bAboutTile.setVisibility(View.GONE);
			
			//Display the proper invite tile
			displayInvitePanel();

			//Animate the scroll view
			animateScrollView();
		}
	}

	/**
	 * Safe to call before a view exists, because the badge is null-checked.
	 */
	public void hideFeedBadge() {
		if (vFeedBadge != null)
			vFeedBadge.setVisibility(View.GONE);
	}

	/**
	 * Remembers the flow and its Mixpanel source so that onActivityResult can start it again after
	 * a successful sign-in.
	 */
	public void startPostcard(String strMixpanelCreateFrom) {
        mCurrentFlow = FLOW_POSTCARD;
		mCreateFrom = strMixpanelCreateFrom;
		ReviewHelper.startPostcard(this, strMixpanelCreateFrom);
	}

	public void startReview(String strMixpanelCreateFrom) {
        mCurrentFlow = FLOW_REVIEW;
		mCreateFrom = strMixpanelCreateFrom;
		ReviewHelper.startReview(this, strMixpanelCreateFrom);
	}

	/*
	 * Display weather for the current location
	 */
	private JSONObject mWeatherData = null;
	/**
	 * Uses Celsius when the preference exists and isn't "false", so "true" means Celsius and a
	 * missing preference means Fahrenheit. The tile shows only with weather data and a place that
	 * is a "City" or has is_travel_unit equal to 1. With no mPlaceInfo it stays hidden.
	 */
	private void displayWeather(){
		//Should we be displaying Celsius or Farenheight
		GogoDroidApplication app = GogoDroidApplication.getApp();
		boolean mIsCelsius;
		if(app.getStringPreference("temperature_in_celsius") != null && !app.getStringPreference("temperature_in_celsius").equals("false"))
			mIsCelsius = true;
		else
			mIsCelsius = false;
		
		//Do we display the weather tile
		String strType = "";
		int iTravelUnit = 0;
		if(mPlaceInfo != null){
			strType = GogoUtils.getJSONString(mPlaceInfo, "type");
			iTravelUnit = GogoUtils.getJSONInt(mPlaceInfo, "is_travel_unit", 0);
		}

		if(ivBackground != null){
			boolean bShowTile = false;
			if((strType.equals("City") && mGotWeatherData))
				bShowTile = true;
			if(iTravelUnit == 1 && mGotWeatherData)
				bShowTile = true;
			if(bShowTile){
				weatherTile.setVisibility(View.VISIBLE);
				JSONObject currentConditions = GogoUtils.getJSONObject(mWeatherData, "current_conditions");
                JSONArray forecast = GogoUtils.getJSONArray(mWeatherData, "forecast");

				String currentTemp = "";
				if (currentConditions != null){
					if(mIsCelsius){
						int iTempC = GogoUtils.getJSONInt(currentConditions, "temp_c");
						currentTemp = getString(R.string.celsius_abbr, iTempC);
					}else{
						int iTempF = GogoUtils.getJSONInt(currentConditions, "temp_f");
						currentTemp = getString(R.string.fahrenheit_abbr, iTempF);
					}
				}
				tvCurrentTemp.setText(currentTemp);

				// Fills the five day views from forecast indexes 0 to 4. Each gets a weather-code
				// icon above its weekday label.
				setForecast(forecast, 0, tvDay1);
				setForecast(forecast, 1, tvDay2);
				setForecast(forecast, 2, tvDay3);
				setForecast(forecast, 3, tvDay4);
				setForecast(forecast, 4, tvDay5);

				//Open the large weather screen when the tile is clicked
				weatherTile.setOnClickListener(new OnClickListener(){
					public void onClick(View v){
						JSONObject currentConditions = GogoUtils.getJSONObject(mWeatherData, "current_conditions");
                        JSONArray forecast = GogoUtils.getJSONArray(mWeatherData, "forecast");
						if (currentConditions == null)
							return;
						Intent weatherIntent = new Intent(activity, WeatherActivity.class);
						weatherIntent.putExtra("currentConditions", currentConditions.toString());
						weatherIntent.putExtra("forecast", forecast.toString());
						weatherIntent.putExtra("placeId", mPlaceId);
						weatherIntent.putExtra("placeName", mPlaceName);
						startActivity(weatherIntent);
					}
				});
			}else{
				weatherTile.setVisibility(View.GONE);
			}
		}
	}
	
	/*
	 * Display a page of recos
	 */
	private void displayRecos(boolean bTryToAnimate){
		// Skipped until a view exists, like displayContent.
		if(ivBackground != null){
			//See if there is any data in the recos object
			if(mRecos != null && mRecos.length() > 0){
				//There are recos, display them
				GogoDroidApplication app = GogoDroidApplication.getApp();
				// The first time recos are viewed for the current location, a Mixpanel super
				// property is registered. A persisted preference makes that happen once.
				boolean bCurrentLocationRecosViewed = app.getBooleanPreference("current_location_recos_viewed");
				if(mIsCurrentLocation && !bCurrentLocationRecosViewed){
					app.registerMixpanelSuperProperty("Weekly recommendation viewed","true");
					app.setBooleanPreference("current_location_recos_viewed", true);
				}

                // The tile expands with animation only when it was hidden and animation was asked
                // for. Otherwise the page indicator is shown directly.
                int iCurrentVis = rlRecos.getVisibility();
				if(iCurrentVis != View.VISIBLE && bTryToAnimate)
					ExpandRecosTile();
				else
					cpiRecos.setVisibility(View.VISIBLE);
				// The tile is made visible right away, but ExpandRecosTile has just set its height
				// to 0, so it grows from nothing.
				rlRecos.setVisibility(View.VISIBLE);
				
				//Create a reco adapter and assign it to the viewpager
				SplashboardRecosAdapter sraRecos = new SplashboardRecosAdapter();
				sraRecos.setContext(activity);
				sraRecos.setJSON(mRecos);
				sraRecos.setSplashboardFragment(this);
				vpRecos.setAdapter(sraRecos);
				vpRecos.setCurrentItem(0);
                vpRecos.setOffscreenPageLimit(5);
				cpiRecos.setViewPager(vpRecos);
			    cpiRecos.setCurrentItem(1);
		        cpiRecos.setCurrentItem(0);
				cpiRecos.setSnap(true);

                // Each reco display restarts the auto-advance timer from the long delay.
                mHandler.removeCallbacks(nextRecoTile);
                mHandler.postDelayed(nextRecoTile, RECO_LONG_DELAY);

				//If this was started by a Branch share, call the result automatically
				if(mSharedRecoRegionId != null){
					mHandler.postDelayed(displayBranchSharedReco, 300);
				}
			}else{
				//There are no recos, collapse the recos tile if it isn't collapsed
				int iCurrentVis = rlRecos.getVisibility();
				if(iCurrentVis != View.GONE && bTryToAnimate)
					CollapseRecosTile();
				else
					rlRecos.setVisibility(View.GONE);
			}
		}
	}
	
	/*
	 * Animate the showing of recos
	 */
	private void ExpandRecosTile(){
		// Forces the height to 0 and animates it to recos_tile_height over 700 ms, after a 1000 or
		// 2000 ms delay. The indicator stays invisible until onAnimationEnd.
		int iTargetHeight = getResources().getDimensionPixelSize(R.dimen.recos_tile_height);
		rlRecos.getLayoutParams().height = 0;
		rlRecos.requestLayout();
		cpiRecos.setVisibility(View.INVISIBLE);
		int startDelay = 1000;
		if (mSlidingIn)
			startDelay = 2000;
		
		ExpandAnim ea = new ExpandAnim(rlRecos, iTargetHeight, 0);
		ea.setStartOffset(startDelay);
		ea.setDuration(700);
		ea.setAnimationListener(recosTileExpandListener);
		rlRecos.startAnimation(ea);
	}
	
	/**
	 * The reverse of ExpandRecosTile: from full height to 0. The tile becomes GONE only when the
	 * animation ends.
	 */
	private void CollapseRecosTile(){
		int iStartingHeight = getResources().getDimensionPixelSize(R.dimen.recos_tile_height);
		rlRecos.getLayoutParams().height = iStartingHeight;
		rlRecos.requestLayout();
		cpiRecos.setVisibility(View.INVISIBLE);

		ExpandAnim ea = new ExpandAnim(rlRecos, 0, iStartingHeight);
		ea.setStartOffset(1000);
		ea.setDuration(700);
		ea.setAnimationListener(recosTileCollapseListener);
		rlRecos.startAnimation(ea);
	}
	
	private AnimationListener recosTileExpandListener = new AnimationListener(){
		public void onAnimationStart(Animation animation) {
		}
		public void onAnimationEnd(Animation animation) {
			cpiRecos.setVisibility(View.VISIBLE);
		}
		public void onAnimationRepeat(Animation animation) {
		}
	};
	
	private AnimationListener recosTileCollapseListener = new AnimationListener(){
		public void onAnimationStart(Animation animation) {
		}
		public void onAnimationEnd(Animation animation) {
			rlRecos.setVisibility(View.GONE);
		}
		public void onAnimationRepeat(Animation animation) {
		}
	};
	
	/*
	 * This extra piece can start an individual reco being displayed
	 */
	private Runnable displayBranchSharedReco = new Runnable(){
		// Runs from a delayed post, so it checks isAdded first. A specific shared reco id wins;
		// with only a region it opens the carousel at its first page. The shared info is then
		// cleared so this runs once.
		public void run() {
			if(isAdded() == true && vpRecos != null) {
                SplashboardRecosAdapter sraRecos = (SplashboardRecosAdapter) vpRecos.getAdapter();
				if(mSharedRecoId != null)
					sraRecos.launchRecoCarousel(mSharedRecoId);
				else if(mSharedRecoRegionId != null)
					sraRecos.launchRecoCarousel(0, true);
				
				//Then clear it
				clearSharedRecoInfo();
			}
		}
	};

	/**
	 * Re-posts itself with the short delay for as long as the tile is visible. Once the tile is
	 * hidden the chain stops until displayRecos, onResume or a touch starts it again.
	 */
	private Runnable nextRecoTile = new Runnable() {
		@Override
		public void run() {
			if (rlRecos.getVisibility() == View.VISIBLE && vpRecos != null) {
				vpRecos.selectNextItem();
				mHandler.postDelayed(nextRecoTile, RECO_SHORT_DELAY);
			}
		}
	};

	/*
	 * Refresh the expertise items
	 */
	public void refreshExpertise(){
		// Fetches only when there is no real expertise, or only the logged-out placeholder. A user
		// id and a region id are both required.
		if(mGotExpertise == false || mFakeExpertise) {
			String strUserId = GogoDroidApplication.getApp().getUserId_2();
			String strRegionId = getRegionId();
			if(StringUtils.isNullOrBlank(strUserId) == false && StringUtils.isNullOrBlank(strRegionId) == false)
				ZalrezaAPI.getInstance().getUserPlaceExpertise(mAQ, strUserId, strRegionId, new ExpertiseCallback());
		}
	}
	
	/*
	 * Display expertise
	 */
	private void displayExpertise(boolean bTryToAnimate) {
		// Stores the expertise region in the application, then builds and shows the tile. If an
		// achievements deep link is waiting, it is launched 1000 ms later.
		int iTargetHeight = getResources().getDimensionPixelSize(R.dimen.sb_exp_height);
		int startDelay = 1000;
		if (mSlidingIn)
			startDelay = 2000;
		
		//Cache the region of the latest expertise in the application
		GogoDroidApplication app = GogoDroidApplication.getApp();
		app.mLatestSplashboardRegionId = GogoUtils.getJSONString(mExpertise, "travel_unit_id");
		app.mLatestSplashboardRegionName = GogoUtils.getJSONString(mExpertise, "travel_unit_name");
		
		SplashboardExpertise splashboardExpertise = new SplashboardExpertise(llExpertise, iTargetHeight, mExpertise, bTryToAnimate, startDelay);
		splashboardExpertise.display();

		if(mAchievementsDeepLink != -1)
			mHandler.postDelayed(launchAchievementsRunnable, 1000);
	}
	
	//
	// Helper for launching the achievements from here
	//
	private void launchAchievements(int iInitialTab) {
		GogoDroidApplication app = GogoDroidApplication.getApp();
		String strUserId = app.getUserId_2();
		String strUserName = app.getFullName();
		String strRegionId = GogoUtils.getJSONString(mExpertise, "travel_unit_id");
		String strRegionName = GogoUtils.getJSONString(mExpertise, "travel_unit_name");
		
		Intent achIntent = TabbedAchFragment.createTabbedAchIntent(activity, R.style.AchievementsTranslucent, iInitialTab, strUserId, strUserName, strRegionId, strRegionName);
		setBackgroundInApplication();
		startActivity(achIntent);
	}
	
	/**
	 * Launches at once when expertise is already displayed. Otherwise it stores the tab, and
	 * displayExpertise posts the launch once data arrives.
	 */
	public void doAchievementsDeepLink(int iInitialTab){
		if(mGotExpertise)
			launchAchievements(iInitialTab);
		else
			mAchievementsDeepLink = iInitialTab;
	}
	
	private Runnable launchAchievementsRunnable = new Runnable(){
		public void run() {
			// Skipped if the fragment was detached during the delay. After launching, it resets
			// the pending tab to -1.
			if(isAdded() == true){
				MixPanelHelper.sendMixpanelAction("Mobile Achievements", "achievements deep link open");
				launchAchievements(mAchievementsDeepLink);
				mAchievementsDeepLink = -1;
			}
		}
	};

	private View.OnClickListener noLocationListener = new View.OnClickListener(){
		public void onClick(View v) {
			// Opens the system location settings from the no-location panel.
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS); 
	    	startActivity(intent);
		}
	};
	
	/*
	 * Retry the location request
	 */
	private View.OnClickListener retryListener = new View.OnClickListener(){
		public void onClick(View v) {
            // Repeats the last request with the stored place and flags. A pending server error
            // makes setLocationInfo treat it as changed.
            setLocationInfo(mPlaceId, mIsCurrentLocation, mTotallyLost, 0);
		}
	};
	
	//
	// This call sets the location we are seeing results for
	//
	private boolean mMPWaitingForData = false;
	/**
	 * The device location used for the last fetch. It is compared with the current fix to find
	 * moves larger than 5 km.
	 */
	private Location mSplashBoardLocation = null;
	/**
	 * Decides whether to refetch. For example, with the current location and a 6000 m move it
	 * refetches, while a 3000 m move counts as unchanged and only opens the requested search. A
	 * changed lost flag, current-location flag, shared region, place id or a pending server error
	 * also forces a refetch, as does the first call.
	 */
	public void setLocationInfo(String strPlaceId, boolean bCurrentLocation, boolean bTotallyLost, int dAutoLaunchList) {
		boolean bChanged = false;
		if(mTotallyLost != bTotallyLost)
			bChanged = true;
		if(mIsCurrentLocation != bCurrentLocation)
			bChanged = true;
		// A shared region that differs from the last one requested forces a refetch, even when the
		// place is otherwise the same.
		if(StringUtils.stringsEqual(mSharedRecoRegionId, mLastSharedRecoRegionId) == false)
			bChanged = true;
		
		//For the current location, give a 5KM offset in which we will continue to use the same location
		if(bCurrentLocation && mSplashBoardLocation != null) {
			GogoDroidApplication app = GogoDroidApplication.getApp();
			Location location = app.mCurrentLocation;
			
			if(location != null){
				float dDist = location.distanceTo(mSplashBoardLocation);
				if(dDist > 5000)
					bChanged = true;
			}
		}
		
		// Place ids are compared only for a named place and only when both are non-null. A null id
		// on either side doesn't count as a change.
		if(bChanged == false && bCurrentLocation == false && mPlaceId != null && strPlaceId != null){
			if(mPlaceId.equals(strPlaceId) == false)
				bChanged = true;
		}
		if(mServerError) {
			bChanged = true;
			mServerError = false;
			hideServerError();
		}
		
		// The new values are stored before the requests below, which read mPlaceId.
		mTotallyLost = bTotallyLost;
		mIsCurrentLocation = bCurrentLocation;
		mPlaceId = strPlaceId;
		
		// Being lost always resets, so the no-location panel is shown again. mPlaceInfo and mRecos
		// are not cleared here; new replies overwrite them.
		if(bChanged || mFirstTime || bTotallyLost){
			mFirstTime = false;
			mGotData = false;
			mGotExpertise = false;
            mFakeExpertise = false;
			mGotWeatherData = false;
			mBlurredImage = null;
			mBlurredBitmap = null;
			mFadeIn = true;
			mLat = 0.0;
			mLng = 0.0;
			mStayResults = null;
			mEatResults = null;
			mPlayResults = null;
            mHandler.removeCallbacks(nextPostcardUpdate);

			// While lost, the panel replaces the scroll view and no requests are sent.
			if(bTotallyLost){
                if (rlNoLocation != null) {
                    rlNoLocation.setVisibility(View.VISIBLE);
                    scrollView.setVisibility(View.GONE);
                    if (rlLeftColumn != null)
                        rlLeftColumn.setVisibility(View.GONE);
                }
            } else {
                if (rlNoLocation != null) {
                    rlNoLocation.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                    if (rlLeftColumn != null)
                        rlLeftColumn.setVisibility(View.VISIBLE);
                }
				
				//If they are near the current location get the latitude and longitude there and save the location info
				if(bCurrentLocation){
					GogoDroidApplication app = GogoDroidApplication.getApp();
					Location location = app.mCurrentLocation;
					if(location != null){
                		mLat = location.getLatitude();
                		mLng = location.getLongitude();
						mSplashBoardLocation = location;
					}
				}

				// Saved so that DashboardCallback opens this search once the data arrives.
				mAutoLaunchList = dAutoLaunchList;

                // The dashboard, recos and weather requests go out together. Each callback updates
                // its own tile whenever it returns.
                ZalrezaAPI.getInstance().getDashboard(mAQ, mPlaceId, mLat, mLng, new DashboardCallback());

				//Get this places travel tiles
				String strRecoTime = null;
				if(mSharedRecoTime == null)
					strRecoTime = GogoUtils.getCurrentTimestamp();
				else
					strRecoTime = mSharedRecoTime;

				// Remembers which shared region these recos were requested for, so the next call
				// can tell whether it changed.
				mLastSharedRecoRegionId = mSharedRecoRegionId;
                ZalrezaAPI.getInstance().getRecos(mAQ, mPlaceId, mLat, mLng, strRecoTime, new RecosCallback());

				//Get weather information for the current location
                ZalrezaAPI.getInstance().getCurrentWeather(mAQ, mPlaceId, mLat, mLng, new WeatherAjaxCallback());

				//If this was not current location and we have a placeid, cache it
				if(!bCurrentLocation && mPlaceId != null){
					GogoDroidApplication app = GogoDroidApplication.getApp();
					app.setLastSplashboardLocation(mPlaceId);
				}
			}
		} else {
			// With no change, a requested search opens at once using whatever preloads are already
			// cached.
			if(dAutoLaunchList != 0)
				startSearchIntent(dAutoLaunchList);
		}
	}

	//Get the leaderboard information for the current splashboard
	private void fetchLeaderBoardForSplashboard(String placeId) {
		if (!StringUtils.isNullOrBlank(placeId)){
			if (ProfileManager.isLoggedIn()) {
				LeaderboardManager.fetchSplashboardLeaderboard(mAQ, placeId, new LeaderboardManager.FetchSplashboardLeaderboardCallback() {
					@Override
					public void onSuccess(SplashLeaderboardItem splashLeaderboardItem) {
						// The fetch can finish after the fragment is detached; the view and the
						// host are left alone then, as with a reply without a result.
						if(getActivity() != null && splashLeaderboardItem != null) {
							mSplashboardLeaderboardPresenter.presentLeaderboard(splashLeaderboardItem, LeaderboardManager.isFirstTime(splashLeaderboardItem), true, mSlidingIn);
							GogoDroidApplication.getApp().mSplashLeaderboardItem = splashLeaderboardItem;

							if (mWaitingForLeaderboardData) {
								mHandler.postDelayed(launchLeaderboardsDeepLinkRunnable, 1000);
								mWaitingForLeaderboardData = false;
							}
						}
					}

					@Override
					public void onFail() {

					}
				});
			} else {
				// the first-time item built from the dashboard for a logged-out user
				mSplashboardLeaderboardPresenter.presentLeaderboard(GogoDroidApplication.getApp().mSplashLeaderboardItem,
						true, true, mSlidingIn);
				if (mWaitingForLeaderboardData) {
					mHandler.postDelayed(launchLeaderboardsDeepLinkRunnable, 1000);
					mWaitingForLeaderboardData = false;
				}
			}
		}
	}

    /**
     * Refetches for the place currently shown. A blank region id does nothing.
     */
    public void refreshLeaderboard() {
        fetchLeaderBoardForSplashboard(getRegionId());
    }

	/**
	 * Stores the type and period, then launches at once only if the region matches the current
	 * place. Otherwise the flag stays set until the next leaderboard presentation triggers the
	 * launch.
	 */
	public void doLeaderboardsDeepLink(String strRegionId, String strLeaderboardType, String strPeriodType) {
		mWaitingForLeaderboardData = true;
		mDeepLinkLeaderboardType = strLeaderboardType;
		mDeepLinkLeaderboardPeriodType = strPeriodType;

		if (strRegionId.equals(getRegionId())) {
			launchLeaderboardsDeepLink();
			mWaitingForLeaderboardData = false;
		}
	}

	/**
	 * The region comes from the application's leaderboard item when present, else from the current
	 * place. Type and period come from the stored deep-link values.
	 */
	private void launchLeaderboardsDeepLink() {
		GogoDroidApplication app = GogoDroidApplication.getApp();
		String strUserId = app.getUserId_2();
		String strUserName = app.getFullName();
		String leaderboardType = mDeepLinkLeaderboardType;
		String period = mDeepLinkLeaderboardPeriodType;
		String strRegionId;
		String strRegionName;

		if (app.mSplashLeaderboardItem != null) {
			TravelUnitItem travelUnit = app.mSplashLeaderboardItem.getTravelUnit();
			strRegionId = Long.toString(travelUnit.getId());
			strRegionName = travelUnit.getName();
		} else {
			strRegionId = getRegionId();
			strRegionName = getRegionName();
		}

		MixPanelHelper.sendMixpanelAction("Mobile Leaderboard", "leaderboard deep link open", strRegionId, strRegionName);

		setBackgroundInApplication();
		Intent intent = LeaderboardTabbedFragment.newSplashboardIntent(getActivity(), leaderboardType, period, strUserId, strUserName, strRegionId, strRegionName);
		startActivity(intent);
	}

	private Runnable launchLeaderboardsDeepLinkRunnable = new Runnable(){
		public void run() {
			// Skipped if the fragment was detached during the one-second delay.
			if(isAdded() == true){
				launchLeaderboardsDeepLink();
			}
		}
    };

    /**
     * Does nothing without dashboard data. While detached it retries every FEED_DELAY. Otherwise
     * it starts one round; the next post comes from crossFadeWhenReady once that round has faded.
     */
    private Runnable nextPostcardUpdate = new Runnable() {
        @Override
        public void run() {
            if (mGotData) {
                if (isAdded()) {
                    mPostcards.updatePhotos(mRandomImages.getNextImages());
                } else {
                    mHandler.postDelayed(nextPostcardUpdate, FEED_DELAY);
                }
            }
        }
    };

	/**
	 * Clearing mLastSharedRecoRegionId means any non-null shared region compares as changed in the
	 * next setLocationInfo, which forces a fresh recos request.
	 */
	public void setSharedRecoInfo(String strSharedRecoId, String strSharedRecoRegionId, String strShareRecoTime, String strSharedRecoType){
		mSharedRecoId = strSharedRecoId;
		mSharedRecoRegionId = strSharedRecoRegionId;
		mSharedRecoTime = strShareRecoTime;
		mLastSharedRecoRegionId = null;
	}
	
	/**
	 * With every field null, the shared-region comparison in setLocationInfo matches and no longer
	 * forces a refetch.
	 */
	private void clearSharedRecoInfo(){
		mSharedRecoId = null;
		mLastSharedRecoRegionId = null;
		mSharedRecoRegionId = null;
		mSharedRecoTime = null;
	}
	
	private JSONArray mRecos = null;
	private JSONObject mExpertise = null;
	
	//Callback when the server has returned recommendations
	private class RecosCallback extends AjaxCallback<JSONObject> {
		/**
		 * A non-200 status or missing results leave mRecos null, so displayRecos(true) collapses
		 * the tile with animation.
		 */
		public void callback(String url, JSONObject object, AjaxStatus status) {
			mGotRecosData = true;
			mRecos = null;
			if(status.getCode() == 200) {
				JSONArray results = ZalrezaAPI.getResults(object);
				if(results != null)
					mRecos = results;
			}
			displayRecos(true);
		}
	}
	
	//Callback when the server has returned user expertise
	private class ExpertiseCallback extends AjaxCallback<JSONObject> {
		/**
		 * A failure clears both flags and mExpertise. displayExpertise still runs, drawing from
		 * the null data.
		 */
		public void callback(String url, JSONObject object, AjaxStatus status) {
			if(status.getCode() == 200) {
				mExpertise =  GogoUtils.getJSONObject(object, "result");
				mGotExpertise = true;
				mFakeExpertise = false;
			} else {
				mExpertise = null;
				mGotExpertise = false;
                mFakeExpertise = false;
			}
			displayExpertise(true);
		}
	}

	/**
	 * Passes the blurred bitmap to the application before another screen starts, so that screen
	 * can show the same backdrop. In city-guide mode no bitmap is passed.
	 */
	private void setBackgroundInApplication() {
		GogoDroidApplication app = GogoDroidApplication.getApp();
		if(mCityGuideImage){
			app.mBlurredBitmap = null;
			app.mCityguideImage = true;
		}else{
			app.mBlurredBitmap = mBlurredBitmap;
			app.mCityguideImage = false;
		}
	}
	
	//Broadcast receiver for weather updates
	private class UpdateWeatherBroadcastReceiver extends BroadcastReceiver {
		/**
		 * Redraws from the weather already stored. It doesn't send a new request.
		 */
		public void onReceive(Context context, Intent bcintent){
			displayWeather();
		}
	}
	
	private class UpdateReviewReceiver extends BroadcastReceiver {
		/**
		 * After a review update, forces expertise to be fetched again and reloads the leaderboard
		 * for the current place.
		 */
		public void onReceive(Context context, Intent data){
			mGotExpertise = false;
			refreshExpertise();
			refreshLeaderboard();
		}
	}
	
	//Callback when the server has returned for getting the current weather
	private class WeatherAjaxCallback extends AjaxCallback<JSONObject> {
		/**
		 * A 200 reply with no result changes nothing. A non-200 reply marks the weather as
		 * missing, which hides the tile.
		 */
		public void callback(String url, JSONObject object, AjaxStatus status) {
			if(status.getCode() == 200) {
				JSONObject result = ZalrezaAPI.getResult(object);
				if(result != null){
					mWeatherData = result;
					mGotWeatherData = true;
					displayWeather();
				}
			}else{
				mGotWeatherData = false;
				displayWeather();
			}
		}
	}
	
	//Callback when the server has returned for a preloaded stay, eat or play search
	private class PreloadSearchAjaxCallback extends AjaxCallback<JSONObject> {
		/**
		 * Keeps the location and search data so that a 202 status can repeat the same search with
		 * this same callback. It keeps polling until the reply isn't 202.
		 */
		int mPreloadType;
		Location mPreloadLocation;
		ExploreSearchInternalData mPreloadSearchData;
		public PreloadSearchAjaxCallback(Location location, ExploreSearchInternalData preloadSearchData){
			mPreloadType = preloadSearchData.type;
			mPreloadLocation = location;
			mPreloadSearchData = preloadSearchData;
		}
		public void callback(String url, JSONObject object, AjaxStatus status) {
			if(status.getCode() == 200) {
				if(ZalrezaAPI.getStatus(object) == 202)
					ZalrezaAPI.getInstance().metaSearchList(mAQ, mPreloadLocation, null, mPreloadSearchData, 1, this, true);
				else
					setPreloadResult(object);
			}else {
				setPreloadResult(null);
			}
		}
		
		/**
		 * Files the result by search type, unless that type's throw-away flag is set, in which
		 * case the reply is dropped once. A failure stores null, so the next preloadStayEatPlay
		 * retries that slot.
		 */
		private void setPreloadResult(JSONObject jsonObject){
			switch(mPreloadType){
				case 5002:
					if(mThrowAwayStay){
						mStayResults = null;
						mThrowAwayStay = false;
					}else{
						mStayResults = jsonObject;
					}
					break;
				case 5001:
					if(mThrowAwayEat){
						mEatResults = null;
						mThrowAwayEat = false;
					}else{
						mEatResults = jsonObject;
					}
					break;
				case 5003:
					if(mThrowAwayPlay){
						mPlayResults = null;
						mThrowAwayPlay = false;
					}else{
						mPlayResults = jsonObject;
					}
					break;
			}
		}
	}

	//Callback when the server has returned after calling the API
	private class DashboardCallback extends AjaxCallback<JSONObject> {
		/**
		 * On success it fills the place fields, redraws, then loads expertise and the leaderboard.
		 * After that it either opens the auto-launch search or preloads. Any non-200 status shows
		 * the server error panel instead.
		 */
		public void callback(String url, JSONObject object, AjaxStatus status) {
			if(status.getCode() == 200) {
				mServerError = false;
				hideServerError();
				JSONObject result = ZalrezaAPI.getResult(object);
				if(result != null) {
					mPlaceInfo = GogoUtils.getJSONObject(result, "splashboard");
					mPlaceName = getRegionName();
                    // The about tile, and the large invite tile in displayInvitePanel, appear only
                    // when show_about is 1.
                    mAboutExists = GogoUtils.getJSONInt(mPlaceInfo, "show_about", 0) == 1;
					double lat = GogoUtils.getJSONDouble(mPlaceInfo, "lat");
					double lng = GogoUtils.getJSONDouble(mPlaceInfo, "lng");
					Location splashLocation = new Location("oprah");
					splashLocation.setLatitude(lat);
					splashLocation.setLongitude(lng);
					GogoDroidApplication app = GogoDroidApplication.getApp();
					// These application fields hold the last dashboard place for use outside this
					// fragment.
					app.mSplashLocation = splashLocation;
					//Keep track of the splashboard location id and type
					app.mSplashLocationId = getLocationId();
					app.mSplashLocationType = getLocationType();

                    // A new picker is built on each reply, so the image history starts over for
                    // the new place.
                    mRandomImages = new RandomImages(GogoUtils.getJSONArray(mPlaceInfo, "postcards"));

					mFeedInfo = GogoUtils.getJSONObject(result, "activity");
					mGotData = true;
					displayContent();
                    // The weather tile needs the place type from mPlaceInfo. If the weather reply
                    // arrived first it was hidden, so it is drawn again here.
                    if (weatherTile.getVisibility() != View.VISIBLE) {
                        displayWeather();
                    }

					//If logged in, pull expertise
					if (GogoUtils.isLoggedIn()) {
						String strUserId = app.getUserId_2();
						if (!StringUtils.isNullOrBlank(strUserId)) {
							String strRegionId = getRegionId();
                            ZalrezaAPI.getInstance().getUserPlaceExpertise(mAQ, strUserId, strRegionId, new ExpertiseCallback());

							//Load the leaderboard
							fetchLeaderBoardForSplashboard(strRegionId);
						}
					//Non logged in users
					}else{
						// Logged-out users get a placeholder expertise and a leaderboard item
						// built from the place id and travel unit. The id is parsed with
						// Long.parseLong, so it must be numeric.
						String strRegionId = getRegionId();
						String strRegionName = getTravelUnit();
						mExpertise = SplashboardExpertise.createFakeExpertise(strRegionName, strRegionId);
						mGotExpertise = true;
                        mFakeExpertise = true;
						displayExpertise(true);
                        app.mSplashLeaderboardItem = new SplashLeaderboardItem();
                        TravelUnitItem travelUnitItem =
                                new TravelUnitItem(Long.parseLong(strRegionId), strRegionName);
                        app.mSplashLeaderboardItem.setTravelUnit(travelUnitItem);

                        mSplashboardLeaderboardPresenter.presentLeaderboard(
                                app.mSplashLeaderboardItem,
                                LeaderboardManager.isFirstTime(app.mSplashLeaderboardItem),
                                true, mSlidingIn);
					}

                    // An auto-launch search opens instead of preloading, so it starts without
                    // preloaded results.
                    if (mAutoLaunchList != 0) {
                        startSearchIntent(mAutoLaunchList);
                    } else {
					    preloadStayEatPlay();
                    }
				}
			}else{
				//Server error, handle it accordingly
				mServerError = true;
				displayServerError();
			}
            // Cleared whatever the outcome, so a later unchanged setLocationInfo won't reopen the
            // search.
            mAutoLaunchList = 0;
			// Sends the screen view that onNewScreenView deferred, on success or error.
			if(mMPWaitingForData){
				sendMixpanelScreenView();
				mMPWaitingForData = false;
			}
		}
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////
	
	//Prefetch data for places the user might go next
	private void preloadStayEatPlay(){
		// Runs only after a dashboard reply, and fetches only the slots that are still null. For
		// the current location, or with no place info, the device location is sent and the place
		// id and type are left out. A saved search of the same type replaces the built one; only
		// stay gets hotel check-in and check-out dates.
		if(mGotData){
			//Reset the flags that discard preload results which came back too late
			mThrowAwayStay = false;
			mThrowAwayEat = false;
			mThrowAwayPlay = false;
			
			//Pre-pull the stay, eat and play results
			GogoDroidApplication app = GogoDroidApplication.getApp();
			String strPlaceId = getLocationId();
			String strPlaceType = GogoUtils.getJSONString(mPlaceInfo, "type");
			String strSource = "explore"; 
			String strLocationName = mPlaceName;
			// The dates are looked up by place name even when the stay search uses a saved search.
			Pair<String,String> datesPair = HotelsDatesManager.getDatesByLocation(mPlaceName);
			String strHotelCheckin = datesPair.first;
			String strHotelCheckout = datesPair.second;
			Location location = null;
			if(mPlaceInfo == null || mIsCurrentLocation){
				location = app.mCurrentLocation;
				strPlaceId = null;
				strPlaceType = null;
			}
			
			ExploreSearchInternalData searchInternalData = null;
			
			if(mStayResults == null){				
				// get saved data
				searchInternalData = app.getSavedSearch(5002);

				// create set of internal data
				if(searchInternalData == null)
				{
					searchInternalData = new ExploreSearchInternalData();

					searchInternalData.setType(5002);
					searchInternalData.setPlaceId(strPlaceId);
					searchInternalData.setPlaceType(strPlaceType);
					searchInternalData.setSource(strSource);
					searchInternalData.setLocationName(strLocationName);
					searchInternalData.setHotelCheckin(strHotelCheckin);
					searchInternalData.setHotelCheckout(strHotelCheckout);
				}

                // Requests page 1, with this callback storing the result in the stay slot.
                ZalrezaAPI.getInstance().metaSearchList(mAQ, location, null, searchInternalData, 1, new PreloadSearchAjaxCallback(location, searchInternalData), true);
			}
			
			if(mEatResults == null){
				// get saved data
				searchInternalData = app.getSavedSearch(5001);

				// create set of internal data
				if(searchInternalData == null)
				{
					searchInternalData = new ExploreSearchInternalData();

					searchInternalData.setType(5001);
					searchInternalData.setPlaceId(strPlaceId);
					searchInternalData.setPlaceType(strPlaceType);
					searchInternalData.setSource(strSource);
					searchInternalData.setLocationName(strLocationName);
				}

                ZalrezaAPI.getInstance().metaSearchList(mAQ, location, null, searchInternalData, 1, new PreloadSearchAjaxCallback(location, searchInternalData), true);
			}

			if(mPlayResults == null){
				// get saved data
				searchInternalData = app.getSavedSearch(5003);

				// create set of internal data
				if(searchInternalData == null)
				{
				searchInternalData = new ExploreSearchInternalData();

				searchInternalData.setType(5003);
				searchInternalData.setPlaceId(strPlaceId);
				searchInternalData.setPlaceType(strPlaceType);
				searchInternalData.setSource(strSource);
				searchInternalData.setLocationName(strLocationName);
				}

                ZalrezaAPI.getInstance().metaSearchList(mAQ, location, null, searchInternalData, 1, new PreloadSearchAjaxCallback(location, searchInternalData), true);
			}
		}
	}
	
	/*
	 * Getters for the place name, id 
	 */
	public String getLocationName(){
		return mPlaceName;
	}
	
	public String getLocationId(){
		return GogoUtils.getJSONString(mPlaceInfo, "id");
	}

	public String getLocationType(){
		return GogoUtils.getJSONString(mPlaceInfo, "type");
	}
	
	/*
	 * Display the invite tile that fits the layout
	 */
	public void displayInvitePanel(){
		if (flInviteWrapper == null) {
			bInviteSmall.setVisibility(View.VISIBLE);
		}else{
			if(mAboutExists) {
				bInviteSmall.setVisibility(View.GONE);
				flInviteWrapper.setVisibility(View.VISIBLE);
			}else{
				bInviteSmall.setVisibility(View.VISIBLE);
				flInviteWrapper.setVisibility(View.GONE);
			}
		}
	}
	
	/*
	 * Display / dismiss server error
	 */
	private void displayServerError(){
		// Also stops the host's shimmer and hides the left column, if the layout has one.
		if(rlServerError != null){
			rlServerError.setVisibility(View.VISIBLE);
			scrollView.setVisibility(View.GONE);
            ((ZalrezaMenuActivity) getActivity()).stopShimmer();
            if (rlLeftColumn != null)
                rlLeftColumn.setVisibility(View.GONE);
		}
	}
	
	private void hideServerError(){
		if(rlServerError != null) {
			rlServerError.setVisibility(View.GONE);
			scrollView.setVisibility(View.VISIBLE);
            if (rlLeftColumn != null)
                rlLeftColumn.setVisibility(View.VISIBLE);
		}
	}
	
	/*
	 * Go straight to search
	 */
	private void startSearchIntent(int type){
		//Open the search screen
		Intent search = new Intent(getActivity(), ExploreSearchActivity.class);
		
		// -1 opens search with no extras. Other types use their preload once: the JSON is passed
		// as a string and the slot cleared. If there is none, the throw-away flag drops the reply
		// still in flight. A named place sends its id, type and coordinates and saves the id in
		// the application; the current location sends the device location and clears the saved id.
		if(type != -1){
			String strPreloadedResults = null;
			
			if(type == 5002){
				if(mStayResults != null){
					strPreloadedResults = mStayResults.toString();
					mStayResults = null;
				}else
					mThrowAwayStay = true;
			}
			if(type == 5001){
				if(mEatResults != null){
					strPreloadedResults = mEatResults.toString();
					mEatResults = null;
				}else
					mThrowAwayEat = true;
			}
			if(type == 5003){
				if(mPlayResults != null){
					strPreloadedResults = mPlayResults.toString();
					mPlayResults = null;
				}else
					mThrowAwayPlay = true;
			}
			GogoDroidApplication app = GogoDroidApplication.getApp();
			search.putExtra("type", type);
			search.putExtra("source", "explore");
			search.putExtra("locationName", mPlaceName);
			search.putExtra("previous_screen", "explore");
			search.putExtra("isCurrentLocation" , mIsCurrentLocation);
			search.putExtra("preloadedResults", strPreloadedResults);
			if(mPlaceInfo != null && mIsCurrentLocation == false){
				String strPlaceId = getLocationId();
				search.putExtra("locationId", strPlaceId);
				search.putExtra("placeType", GogoUtils.getJSONString(mPlaceInfo, "type"));
				search.putExtra("lat", mLat);
				search.putExtra("lng", mLng);
				
				//Put the placeId in the applications preference, required for city search
				app.setSavedSearchPlaceId(strPlaceId);
			}else{
				Location location = app.mCurrentLocation;
				search.putExtra("location", location);
				
				//No placeId for current location queries
				app.setSavedSearchPlaceId(null);
			}
		}
		
		getActivity().startActivity(search);
	}

	/*
	 * Animate the view in
	 */
	
	private void animateScrollView(){
		// On the first call it fades the shield in over 800 ms and the scroll view over 400 ms,
		// then hides the logo. Later calls force both to full alpha.
		if(mAnimate){
			AnimationHelper.fadeInView(vBgShield, 0, 800, null);
			AnimationHelper.fadeInView(scrollView, 0, 400, null);
			mAnimate = false;
			mSlidingIn = false;
			((ZalrezaMenuActivity) getActivity()).hideLogo();
		}else{
			//We might have faded this in before if the times matched, during a resume, make sure it is showing					 
			scrollView.setAlpha(1.0f);
			vBgShield.setAlpha(1.0f);
		}
	}
	
	/**
	 * Parses "yyyy-MM-dd" and returns the short weekday name, such as "Mon". It returns null when
	 * the date is missing or doesn't parse.
	 */
	private String getDayOfTheWeek(JSONArray forecast, int index){
		String strReturn = null;
		JSONObject day = GogoUtils.getJSONObject(forecast, index);
		String strDate = GogoUtils.getJSONString(day, "date");
		if(strDate != null){
			Date date = null;
			try {
				date = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH).parse(strDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if(date != null){
				SimpleDateFormat sdf = new SimpleDateFormat("EE", Locale.US);
				strReturn = sdf.format(date);
			}
		}
		return strReturn;
	}
	
	/**
	 * Puts the weather-code icon above the weekday text. A null view is skipped.
	 */
	private void setForecast(JSONArray forecast, int index, TextView tv){
		if(tv != null){
			JSONObject day = GogoUtils.getJSONObject(forecast, index);
			int code = GogoUtils.getJSONInt(day, "weather_code");
			Drawable dIcon = GogoUIUtils.getWeatherIcon(activity, code);
			tv.setCompoundDrawablesWithIntrinsicBounds(null, dIcon, null, null);
			tv.setText(getDayOfTheWeek(forecast, index));
		}
	}

    public boolean getCityGuideFlag() {
        return mCityGuideImage;
    }

	public Bitmap getBlurredBitmap(){
		return mBlurredBitmap;
	}
	
	public String getTravelUnit(){
		return GogoUtils.getJSONString(mPlaceInfo, "travel_unit");
	}
	
	private String getRegionName() {
		return GogoUtils.getJSONString(mPlaceInfo, "name");
	}
	
	private String getRegionId() {
		return GogoUtils.getJSONString(mPlaceInfo, "id");
	}

	/**
	 * Implemented by the host, which mirrors the recent-photos badge count.
	 */
	public interface SplashBoardFragmentListener {
		void setFeedBadgeCount(String strCount);
		void hideFeedBadgeCount();
	}

	View.OnClickListener inviteTileEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			InviteFriendsHelper.inviteFriends(activity, InviteFriendsMasMachoFragment.INVITE_MODE_SPLASH, "splashboard invite");
		}
	};

	private OnClickListener reviewListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
            startReview("splashboard");
		}
	};

	private OnClickListener postcardListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
            startPostcard("splashboard");
		}
	};

    private View.OnClickListener regionSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            activity.startRegionSearch();
        }
    };

    private GogoViewPager.GogoViewPagerTouchListener recoTileEvent =
            new GogoViewPager.GogoViewPagerTouchListener() {
        // Pixels a finger must move along one axis before the drag is handed to the pager or the
        // scroll view.
        private static final int DRAG_THRESHOLD = 30;
        private int mDownX = 0;
        private int mDownY = 0;

        @Override
        public void onTouch(MotionEvent ev) {
            int iAction = ev.getActionMasked();
            // Any press or release on a visible recos tile pushes the next auto-advance back to
            // the long delay.
            if ((iAction == MotionEvent.ACTION_DOWN || iAction == MotionEvent.ACTION_UP) && mHandler != null) {
                if (rlRecos.getVisibility() == View.VISIBLE) {
                    // Reset the auto advance timer when the user interacts with View
                    mHandler.removeCallbacks(nextRecoTile);
                    mHandler.postDelayed(nextRecoTile, RECO_LONG_DELAY);
                }
            }

            switch (iAction) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = (int) ev.getRawX();
                    mDownY = (int) ev.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    // Ensure scroll view takes back control
                    scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                    vpRecos.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
                case MotionEvent.ACTION_MOVE:
                    int diffX = Math.abs((int) ev.getRawX() - mDownX);
                    int diffY = Math.abs((int) ev.getRawY() - mDownY);

                    // Example: 40 px down and 10 px across counts as vertical. The pager's parent
                    // may then intercept so the scroll view scrolls. 40 px across and 10 down
                    // keeps the swipe in the pager. Moves within 30 px on both axes change
                    // nothing.
                    if (diffY > diffX && diffY > DRAG_THRESHOLD) {
                        vpRecos.getParent().requestDisallowInterceptTouchEvent(false);
                        scrollView.getParent().requestDisallowInterceptTouchEvent(true);
                    } else if (diffX > diffY && diffX > DRAG_THRESHOLD) {
                        vpRecos.getParent().requestDisallowInterceptTouchEvent(true);
                        scrollView.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    break;
            }
        }
    };
}
