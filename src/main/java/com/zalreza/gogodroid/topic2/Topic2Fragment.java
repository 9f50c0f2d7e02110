/*
 * Shows one place's detail page: title, rating, photos, map, contact rows, tribe scores,
 * description, reviews and hotel or restaurant booking buttons. Callers set the place, trip, hotel
 * and preload data through the setters before the fragment is created, and onCreate uses them to
 * start the server requests. The AJAX callbacks store their JSON in shared fields such as
 * mTopicInformation, jsonReview, hotelPrice and mReviewsList, then render or post runnables that
 * wait for bTransitionComplete before drawing. displayContents draws a quick pass from search
 * preload data, then the extended contents and reviews once the full place arrives. Broadcast
 * receivers, a preference listener and the scroll listener keep the bookmark, user review and
 * fading action bar in step.
 */
package com.zalreza.gogodroid.topic2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.GogoGlobals;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.domain.Review;
import com.zalreza.gogodroid.exploresearch.ExploreSearchFragment;
import com.zalreza.gogodroid.map.GogoMapActivity;
import com.zalreza.gogodroid.map.GogoMapMarker;
import com.zalreza.gogodroid.permissions.PostcardPermissionFragment;
import com.zalreza.gogodroid.postcards.PhotoGalleryFragment;
import com.zalreza.gogodroid.trips.MyTripsSelectActivity;
import com.zalreza.gogodroid.trips.TripModel;
import com.zalreza.gogodroid.trips.TripPropertiesActivity;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.GogoUIUtils;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.ImageHelper;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.NudgeHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.animation.AnimationHelper;
import com.zalreza.utilities.animation.ExpandAnim;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.app.TranslucentFragmentActivity;
import com.zalreza.utilities.app.WebViewFragment;
import com.zalreza.utilities.network.NetworkConnectivity;
import com.zalreza.utilities.ui.ActionBarTitleHelper;
import com.zalreza.utilities.ui.CustomScrollView;
import com.zalreza.utilities.ui.HistoCircle;
import com.zalreza.utilities.ui.TextViewPlus;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retained across configuration changes, so fetched JSON, the photo adapter and the bookmark state
 * live in fields that survive the activity being rebuilt; only a fresh process relies on the
 * Bundle keys below.
 */
public class Topic2Fragment extends GogoFragment {
    private static final String TAG = "Topic2Fragment";

    /**
     * Reviews asked for per "see more" request; getMoreReviews raises page before each request, so
     * the first tap asks for page 1.
     */
    private static final int REVIEW_PAGE_SIZE = 20;
    public static final String FRAGMENT_TAG = "TOPIC";
    private static final String MIXPANEL_SOURCE = "topic";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; both sides must use
     * the same key. SAVED_TRIP_REMOVE holds mBookMarked, which is true when the button would
     * remove the place.
     */
    private static final String SAVED_PLACE_ID = "place_id";
    private static final String SAVED_PLACE_TYPE = "place_type";
    private static final String SAVED_TRIP_ID = "trip_id";
    private static final String SAVED_TRIP_REMOVE = "trip_remove";
    private static final String SAVED_HOTEL_CHECKIN = "hotel_checkin";
    private static final String SAVED_HOTEL_CHECKOUT = "hotel_checkout";
    private static final String SAVED_HOTEL_PRICE = "hotel_price";
    private static final String SAVED_BOOKING_URL = "booking_url";
    private static final String SAVED_PHOTO_URI = "photo_uri";
    private static final String SAVED_RATING = "rating";
    private static final String SAVED_TOPIC_INFO = "topic_info";
    private static final String SAVED_REVIEW = "review";

    /**
     * These share values with the add/remove pair: CHECKMARK_IMAGE equals BOOKMARK_REMOVE and
     * BOOKMARK_IMAGE equals BOOKMARK_ADD. animateBookmark and setBookmark only test for
     * BOOKMARK_REMOVE, so a 2 picks the reverse or filled frame and any other value picks the
     * default.
     */
    private static final int CHECKMARK_IMAGE = 2;
    private static final int BOOKMARK_IMAGE = 1;
    private static final int BOOKMARK_ADD = 1;
    private static final int BOOKMARK_REMOVE = 2;

    // We show a maximum of six tribe scores
    private static final int MAX_TRIBE_SCORES_TO_DISPLAY = 6;

    /**
     * Header whose height, minus the action bar, sets the scroll distance over which handleScroll
     * fades the action bar from transparent to opaque.
     */
    private View mAboveTheTabs = null;
    private CustomScrollView mScrollView = null;

    private TextView tvPriceRange = null;
    private TextView tvPriceDistanceBullet = null;
    private TextView tvDistance = null;

    private ViewPager mPhotoPager = null;
    private RatingBar rbAvgRating = null;
    private TextView tvReviewCount = null;

    private Button mButtonBookNow = null;
    private Button mButtonReserve = null;

    private View mMainTitleShield25 = null;
    private RelativeLayout mMainTitleShield = null;
    private TextViewPlus mMainTitle = null;
    private LinearLayout mMainTitleWrapper = null;
    private TextView mPageCountText = null;
    private ImageView ivLoader = null;
    private RelativeLayout rlMainContent = null;
    private Button mButtonMoreInfo = null;

    private LinearLayout mPostcardButton = null;
    private LinearLayout mBookmarkButton = null;
    private LinearLayout mShareButton = null;
    private ImageView ivBookmarkImage = null;

    private View viewHotelPriceWrapper = null;
    private TextView tvHotelPriceView = null;

    private LinearLayout llNoReviewWrapper = null;
    private LinearLayout llExistingReviewWrapper = null;
    private Button btnSeeMore = null;
    private ImageView ivReviewsLoading = null;
    private RatingBar rbUserRateBar = null;
    private LinearLayout llReviewSummaryWrapper = null;

    private LinearLayout llAddress = null;
    private TextView tvAddress = null;
    private Button btnMap = null;

    private LinearLayout llPhone = null;
    private TextView tvPhone = null;
    private ImageButton btnPhone = null;

    private TextView tvPlaceType = null;
    private TextView tvPlaceSubtype = null;

    /**
     * Colours and selectors for the place type, chosen in setPlaceInfo or onCreate; most display
     * methods dereference it, so a place type must be set before the view is drawn.
     */
    private GogoUIUtils.ThemeColors.ThemeColor mTheme = null;
    private ActionBarTitleHelper mActionBarHelper = null;

    /**
     * Created in onActivityCreated only in single pane with a fading action bar; handleScroll
     * touches it only while bFadingActionBar is true.
     */
    private Drawable mActionBarBackgroundDrawable = null;
    /**
     * Becomes true once onCreateView has looked up the buttons; displayButtons does nothing before
     * then, because the hotel price callback can arrive before any view exists.
     */
    private boolean mButtonsInitialized = false;
    private boolean bDualPane = false;
    private boolean bFadingActionBar = true;
    /**
     * Last vertical scroll offset, replayed once after layout on resume so the action bar alpha
     * matches where the page was left.
     */
    private int mLastT = 0;
    private AQuery aq = null;
    private boolean mAnimate = true;
    /**
     * The review summary animation runs once, the first time handleScroll finds the summary inside
     * the scroll view's visible area.
     */
    private boolean bAnimateSummary = true;
    private Topic2PhotoAdapter photoAdapter = null;
    /**
     * One-based index of the shown photo, kept by photoPageChangeListener; doReturnTransition only
     * allows the shared return transition on page 1.
     */
    private int mCurrentPhotoPage = 1;
    private Uri mPhotoUri = null;
    /**
     * Postcard bitmaps taken from the application object by addNewTempPhoto; they are appended
     * across visits and handed to the photo adapter next to the server media.
     */
    private List<Bitmap> mNewPostcardBitmaps = null;

    /**
     * Filled by the setters before onCreate or restored from the Bundle; displayPreloadedContents
     * and displayExtendedContents later overwrite placeId and placeType with the values in the
     * JSON.
     */
    private String placeId = null;
    private String placeType = null;
    private String hotelCheckin = null;
    private String hotelCheckout = null;
    private String hotelPrice = null;
    private String affiliateUrl = null;
    private String bookingUrl = null;
    private String tribeFilter = null;

    /**
     * Coordinates taken from the shown place's address; both zero is read as "no location" when
     * deciding whether to show the address row.
     */
    private float lat = 0f;
    private float lng = 0f;

    /**
     * bGotReviews gates drawing of the review list in displayContents; page counts the extra
     * review pages requested so far.
     */
    private boolean bGotReviews = false;
    private int page = 0;

    private GogoDroidApplication app = null;
    private boolean mBookMarked = false;
    /**
     * Trip the bookmark button adds to; 0 means no trip, in which case addToTrip sends the user to
     * pick or create one.
     */
    private long mTripId = 0;

    /**
     * Partial place JSON from the search list; a non-null value turns on bBitchinTransitionMode so
     * the page draws at once from it while the full data loads.
     */
    private JSONObject mSearchPreload = null;
    private boolean bPreloadDisplayed = false;
    /**
     * Set by hideExtendedViews when only preload data was drawn; each flag lets its views be
     * animated back in exactly once.
     */
    private boolean bHiddenByPreload = false;
    private boolean bReviewHiddenByPreload = false;

    /**
     * The "result" object of the extended-info response, holding "place", "medias", "reviews" and
     * "reviews_count"; null until that response arrives or is restored.
     */
    private JSONObject mTopicInformation = null;

    /**
     * The signed-in user's own rating for this place, read from jsonReview's "rating"; onResume
     * pushes it back into the rate bar.
     */
    private float currentRating = 0f;
    private JSONObject jsonReview = null;
    /**
     * Set when a screen view is reported before mTopicInformation exists; ExtendedInfoAjaxCallback
     * then sends the event and clears it.
     */
    private boolean mMPWaitingForData = false;

    private List<Review> mReviewsList = new ArrayList<>();
    private HashMap<String, Boolean> mExtendedReviewIds = new HashMap<>();

    private UpdateActiveTripReceiver updateActiveTripReceiver = null;
    private UpdateReviewReceiver updateReviewReceiver = null;

    private TextView tvDescription;
    private LinearLayout llTribeScoreList;
    private LinearLayout llTribeScoreSection;
    private LinearLayout llDescriptionSection;

    private SupportMapFragment mMapFragment = null;
    /**
     * Bound to the looper of the thread that builds the fragment, so every posted runnable and
     * retry loop runs on that thread.
     */
    private Handler mHandler = new Handler();

    private ImageView mTransitionImage = null;
    private TextView mFilterText = null;
    private View mFilterWrapper = null;
    private String mTransitionImageUrl = null;
    /**
     * Starts true. transitionStarting clears it and the fade started in transitionEnding sets it
     * again; hideTransitionImage, displayContentRunnable and displayReviewPanelRunnable keep
     * reposting themselves until it is true.
     */
    private boolean bTransitionComplete = true;
    private boolean bBitchinTransitionMode = false;
    /**
     * Set once state is saved so displayContents and displayHotelPrice stop touching the UI, since
     * committing the map FragmentTransaction after state is saved throws IllegalStateException;
     * onCreateView clears it.
     */
    private boolean bOnSaveInstanceStateCalled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment skips onCreate on a configuration change, so the requests below are
        // not sent again then; a non-null Bundle here means the process was rebuilt.
        setRetainInstance(true);

        app = GogoDroidApplication.getApp();
        aq = new AQuery(app);

        // Restore path: everything comes back from the Bundle, the extended info is parsed from
        // its saved string instead of fetched again, and only the user's own review is requested
        // again.
        if (savedInstanceState != null) {
            placeId = savedInstanceState.getString(SAVED_PLACE_ID);
            placeType = savedInstanceState.getString(SAVED_PLACE_TYPE);
            mTripId = savedInstanceState.getLong(SAVED_TRIP_ID);
            mBookMarked = savedInstanceState.getBoolean(SAVED_TRIP_REMOVE);

            hotelCheckin = savedInstanceState.getString(SAVED_HOTEL_CHECKIN);
            hotelCheckout = savedInstanceState.getString(SAVED_HOTEL_CHECKOUT);
            hotelPrice = savedInstanceState.getString(SAVED_HOTEL_PRICE);
            bookingUrl = savedInstanceState.getString(SAVED_BOOKING_URL);
            mPhotoUri = savedInstanceState.getParcelable(SAVED_PHOTO_URI);
            currentRating = savedInstanceState.getFloat(SAVED_RATING);

            String strTopicInfo = savedInstanceState.getString(SAVED_TOPIC_INFO);
            String strReview = savedInstanceState.getString(SAVED_REVIEW);

            // Every type that Topic2Utils.isRegion accepts is folded into "Region" before picking
            // the theme, so later string comparisons see one value.
            if (Topic2Utils.isRegion(placeType)) {
                placeType = "Region";
            }
            mTheme = GogoUIUtils.ThemeColors.get(placeType);

            // If the topic or review string is missing or will not parse, the exception is only
            // logged and the field stays null, so the page opens without extended content.
            try {
                mTopicInformation = new JSONObject(strTopicInfo);
                if (!StringUtils.isNullOrBlank(strReview)) {
                    jsonReview = new JSONObject(strReview);
                }
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }

            // Restored content is drawn at once, so onCreateView skips the loading animation.
            mAnimate = false;

            if (placeId != null && GogoUtils.isLoggedIn()) {
                ZalrezaAPI.getInstance().getMyPlaceReview(aq, placeId, placeType, new MyReviewAjaxCallback());
            }
        } else {
            // Drops postcard bitmaps left by an earlier place so addNewTempPhoto does not attach
            // them to this page.
            app.mNewPostcardBitmaps = null;

            // Nothing is fetched unless setPlaceInfo ran before the fragment was created;
            // placeType must then be non-null too, because it is compared with equals right below.
            if (placeId != null) {

                if (placeType.equals("Hotel")) {
                    // When the caller gave no stay dates, a one-night stay is assumed: for day D
                    // after GogoUtils.normalizeDate, check-in is D+21 and check-out D+22, both
                    // sent as epoch seconds.
                    if (hotelCheckin == null && hotelCheckout == null) {
                        GregorianCalendar checkinDate = new GregorianCalendar();
                        GogoUtils.normalizeDate(checkinDate);
                        checkinDate.add(Calendar.DAY_OF_MONTH, 21);

                        GregorianCalendar checkoutDate = (GregorianCalendar) checkinDate.clone();
                        checkoutDate.add(Calendar.DAY_OF_MONTH, 1);

                        // Milliseconds divided by 1000 gives the whole seconds the price search
                        // takes.
                        hotelCheckin = String.valueOf(checkinDate.getTimeInMillis() / 1000);
                        hotelCheckout = String.valueOf(checkoutDate.getTimeInMillis() / 1000);
                    }

                    // A price given by the caller is shown as is; otherwise
                    // HotelPricesAjaxCallback fills hotelPrice and bookingUrl and may poll again.
                    if (hotelPrice == null) {
                        List<String> hotelIds = new ArrayList<>();
                        hotelIds.add(placeId);
                        ZalrezaAPI.getInstance().metaSearchHotelPrices(aq, hotelCheckin, hotelCheckout, hotelIds, 1, true,
                                new HotelPricesAjaxCallback());
                    }

                }

                // The full place data, first reviews and media arrive together in
                // ExtendedInfoAjaxCallback; tribeFilter narrows the request when set.
                ZalrezaAPI.getInstance().getPlaceExtendedInformation(aq, placeId, placeType, tribeFilter, new ExtendedInfoAjaxCallback());

                if (GogoUtils.isLoggedIn()) {
                    ZalrezaAPI.getInstance().getMyPlaceReview(aq, placeId, placeType, new MyReviewAjaxCallback());
                }
            }

            // Takes the app's active trip when no trip was passed in. binarySearch with a null
            // comparator uses natural order, so mActiveTripPlaceIds must be sorted ascending; a
            // non-negative index means the place is already in it. A non-numeric placeId throws
            // NumberFormatException.
            if (mTripId == 0 && app.mActiveTripId != 0 && placeId != null) {
                mTripId = app.mActiveTripId;
                mBookMarked = (Collections.binarySearch(app.mActiveTripPlaceIds, Long.parseLong(placeId), null) >= 0);
            }
        }

        // addToTrip reads "trips_count" from app.userInfo, so the user info is fetched here if it
        // has not been loaded; the empty callback ignores the result.
        if (app.userInfo == null) {
            app.downloadUserInfo(new AjaxCallback<JSONObject>());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These flags belong to one view instance and are reset each time the view is rebuilt, so
        // the preload pass runs again on the new views.
        bOnSaveInstanceStateCalled = false;
        bFadingActionBar = true;
        bPreloadDisplayed = false;
        View rootView = inflater.inflate(R.layout.topic2_fragment, container, false);

        rlMainContent = (RelativeLayout) rootView.findViewById(R.id.topic_main_content);
        ivLoader = (ImageView) rootView.findViewById(R.id.topic2_loader);

        // With a search preload the page shows at once with no loader. Otherwise, on a first load,
        // the frame animation runs until ExtendedInfoAjaxCallback fades it out; on restore the
        // content is shown straight away.
        if (bBitchinTransitionMode) {
            ivLoader.setVisibility(View.GONE);
            rlMainContent.setAlpha(1f);
            mAnimate = false;
        } else if (mAnimate) {
            AnimationDrawable loaderDrawable = (AnimationDrawable) ivLoader.getDrawable();
            // Resets the frame animation before start() so it begins from a clean state each time
            // the view is built.
            loaderDrawable.setVisible(false, true);
            loaderDrawable.start();
            ivLoader.setVisibility(View.VISIBLE);
        } else {
            ivLoader.setVisibility(View.GONE);
            rlMainContent.setAlpha(1f);
        }

        mAboveTheTabs = rootView.findViewById(R.id.topic2_above_the_tabs);
        mScrollView = (CustomScrollView) rootView.findViewById(R.id.topic2_sv);
        mScrollView.setOnScrollChangedListener(mOnScrollChangedListener);

        GogoDroidApplication app = GogoDroidApplication.getApp();

        mTransitionImage = (ImageView) rootView.findViewById(R.id.topic2_transition_image);
        // The transition image shows a postcard the user just made for this place when one was
        // left in the app for the search list; otherwise AQuery loads the passed image URL with
        // memory and file caching and the theme placeholder as fallback.
        if (app.mPostcardForExploreSearch == null) {
            aq.id(mTransitionImage).image(mTransitionImageUrl, true, true, 0, GogoUIUtils.getAttrId(R.attr.placeholder, getActivity()),
                    null, AQuery.FADE_IN_NETWORK);
        } else {
            mTransitionImage.setImageBitmap(app.mPostcardForExploreSearch);
        }

        mFilterText = (TextView) rootView.findViewById(R.id.topic2_filter_textview);
        mFilterWrapper = rootView.findViewById(R.id.topic2_filter_wrapper);

        mPhotoPager = (ViewPager) rootView.findViewById(R.id.topic2_viewpager);
        mButtonBookNow = (Button) rootView.findViewById(R.id.topic2_book_button);
        mButtonReserve = (Button) rootView.findViewById(R.id.topic2_reserve_now_button);

        mMainTitleShield25 = rootView.findViewById(R.id.topic2_title_shield_25);
        mMainTitleShield = (RelativeLayout) rootView.findViewById(R.id.topic2_title_shield);
        mMainTitleWrapper = (LinearLayout) rootView.findViewById(R.id.topic2_title_wrapper);
        mMainTitle = (TextViewPlus) rootView.findViewById(R.id.topic2_title);
        mPageCountText = (TextView) rootView.findViewById(R.id.topic2_page_count);

        rbAvgRating = (RatingBar) rootView.findViewById(R.id.topic2_place_ratings);
        tvReviewCount = (TextView) rootView.findViewById(R.id.topic2_review_count);

        tvPriceRange = (TextView) rootView.findViewById(R.id.topic2_price_range);
        tvPriceDistanceBullet = (TextView) rootView.findViewById(R.id.topic2_price_distance_bullet);
        tvDistance = (TextView) rootView.findViewById(R.id.topic2_distance);

        mPostcardButton = (LinearLayout) rootView.findViewById(R.id.topic2_postcard_layout);
        mBookmarkButton = (LinearLayout) rootView.findViewById(R.id.topic2_bookmark_layout);
        mShareButton = (LinearLayout) rootView.findViewById(R.id.topic2_share_layout);
        ivBookmarkImage = (ImageView) rootView.findViewById(R.id.topic2_bookmark_image);

        llNoReviewWrapper = (LinearLayout) rootView.findViewById(R.id.topic2_rate_no_reviews_wrapper);
        llExistingReviewWrapper = (LinearLayout) rootView.findViewById(R.id.topic2_user_review_wrapper);
        rbUserRateBar = (RatingBar) rootView.findViewById(R.id.topic2_user_rate_bar);
        ivReviewsLoading = (ImageView) rootView.findViewById(R.id.topic2_reviews_progress_bottom);
        btnSeeMore = (Button) rootView.findViewById(R.id.topic2_see_more_reviews_button);
        llReviewSummaryWrapper = (LinearLayout) rootView.findViewById(R.id.topic2_review_summary_wrapper);

        llAddress = (LinearLayout) rootView.findViewById(R.id.topic2_address_wrapper);
        tvAddress = (TextView) rootView.findViewById(R.id.topic2_address);
        btnMap = (Button) rootView.findViewById(R.id.topic2_map_button);

        llPhone = (LinearLayout) rootView.findViewById(R.id.topic2_phone_wrapper);
        tvPhone = (TextView) rootView.findViewById(R.id.topic2_phone);
        btnPhone = (ImageButton) rootView.findViewById(R.id.topic2_phone_button);

        tvPlaceType = (TextView) rootView.findViewById(R.id.topic2_place_type);
        tvPlaceSubtype = (TextView) rootView.findViewById(R.id.topic2_place_subtype);

        llTribeScoreSection = (LinearLayout) rootView.findViewById(R.id.topic2_tribescore_section);
        llTribeScoreList = (LinearLayout) rootView.findViewById(R.id.tribe_score_list);

        llDescriptionSection = (LinearLayout) rootView.findViewById(R.id.topic2_description_section);
        tvDescription = (TextView) rootView.findViewById(R.id.topic2_description_text);
        mButtonMoreInfo = (Button) rootView.findViewById(R.id.topic2_more_info);

        viewHotelPriceWrapper = rootView.findViewById(R.id.topic2_hotel_price_wrapper);
        tvHotelPriceView = (TextView) rootView.findViewById(R.id.topic2_hotel_price);


        // The map button and the whole address row share one listener, so tapping either opens the
        // full map.
        mPostcardButton.setOnClickListener(postcardClickListener);
        mBookmarkButton.setOnClickListener(bookmarkClickListener);
        mShareButton.setOnClickListener(shareClickListener);

        mButtonBookNow.setOnClickListener(bookClickListener);
        mButtonReserve.setOnClickListener(reserveClickListener);
        btnMap.setOnClickListener(mapClickListener);
        llAddress.setOnClickListener(mapClickListener);
        llPhone.setOnClickListener(phoneClickListener);
        btnSeeMore.setOnClickListener(seeMoreClickListener);
        rbUserRateBar.setOnRatingBarChangeListener(ratingbarChangeListener);
        llExistingReviewWrapper.setOnClickListener(reviewClickListener);
        mButtonMoreInfo.setOnClickListener(moreInfoClickListener);

        mButtonsInitialized = true;
        // The action bar title starts empty in white; displayPreloadedContents sets the place name
        // with an alpha that depends on the fading mode.
        mActionBarHelper = new ActionBarTitleHelper("", getResources().getColor(R.color.default_white));

        // Draws whatever data is already present: preload data, a retained instance or a restored
        // Bundle. On a fresh load without preload nothing shows until the extended info arrives.
        displayContents(rootView);

        return rootView;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Shared element names are set only in preload transition mode; the window transition
        // pairs views across screens by these names.
        if (bBitchinTransitionMode) {
            Window window = getActivity().getWindow();
            View decor = window.getDecorView();
            decor.findViewById(R.id.action_bar_container).setTransitionName("action_bar_transition");
            mTransitionImage.setTransitionName("place_image_transition");
            mMainTitleShield25.setTransitionName("shield_transition");
            mFilterText.setTransitionName("filter_text_transition");
            mFilterWrapper.setTransitionName("filter_wrapper_transition");
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The explore search list container exists only in the two-pane layout, so its absence
        // means this page fills the screen and owns the action bar.
        RelativeLayout rlListHolder = (RelativeLayout) getActivity().findViewById(R.id.explore_search_list_frag);
        if (rlListHolder == null) {
            bDualPane = false;
            if (bFadingActionBar) {
                AppCompatActivity activity = (AppCompatActivity) getActivity();
                // mutate() gives this page its own drawable state, so the alpha changes from
                // handleScroll do not leak to other users of the same theme drawable; alpha 0
                // makes the bar fully transparent over the header.
                mActionBarBackgroundDrawable = ContextCompat.getDrawable(activity,
                        GogoUIUtils.getAttrId(R.attr.theme_color, activity));

                mActionBarBackgroundDrawable.mutate();
                mActionBarBackgroundDrawable.setAlpha(0);

                ActionBar ab = activity.getSupportActionBar();

                ab.setBackgroundDrawable(mActionBarBackgroundDrawable);
                mActionBarHelper.setAlpha(Topic2Fragment.this, 0);

                // On these older SDKs the callback puts the drawable back on the action bar each
                // time it invalidates, so alpha changes show up on screen.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    mActionBarBackgroundDrawable.setCallback(mDrawableCallback);
                }
            }
        } else {
            bDualPane = true;
            bFadingActionBar = false;
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The pre-draw listener waits until layout has heights before replaying the scroll offset.
        // addNewTempPhoto picks up postcards made in the gallery screen opened by startPostcard.
        ViewTreeObserver aboveTheTabsObserver = mAboveTheTabs.getViewTreeObserver();
        aboveTheTabsObserver.addOnPreDrawListener(aboveTheTabsPreDrawListener);
        addNewTempPhoto();

        // Re-syncs the rate bar with currentRating, which a broadcast or review callback may have
        // changed while the page was hidden.
        rbUserRateBar.setRating(currentRating);
    }

    @Override
    protected void onNewScreenView() {
        // The event carries review and photo counts from the extended info, so it is delayed until
        // that data exists.
        if (mTopicInformation != null) {
            sendMixpanelScreenView();
        } else {
            mMPWaitingForData = true;
        }
    }

    @Override
    public void onAttach(Context context) {
        // Both receivers are registered on the attaching context and removed in onDetach; they
        // keep the bookmark and the user review in step with changes made on other screens.
        IntentFilter intentFilter = new IntentFilter("com.zalreza.gogodroid.active_trip_update");
        updateActiveTripReceiver = new UpdateActiveTripReceiver();
        context.registerReceiver(updateActiveTripReceiver, intentFilter);

        IntentFilter intentFilterReview = new IntentFilter("com.zalreza.gogodroid.update_review");
        updateReviewReceiver = new UpdateReviewReceiver();
        context.registerReceiver(updateReviewReceiver, intentFilterReview);

        // The listener is held in a field because SharedPreferences keeps its listeners only
        // weakly; a local listener could be garbage-collected and stop firing.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.registerOnSharedPreferenceChangeListener(mOnLoginListener);

        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Unregistering goes through the activity. A failure is only logged and leaves the field
        // set; the field is cleared only after a successful unregister.
        if (updateActiveTripReceiver != null) {
            Activity activity = getActivity();

            try {
                activity.unregisterReceiver(updateActiveTripReceiver);
                updateActiveTripReceiver = null;
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
        }

        if (updateReviewReceiver != null) {
            Activity activity = getActivity();

            try {
                activity.unregisterReceiver(updateReviewReceiver);
                updateReviewReceiver = null;
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sp.unregisterOnSharedPreferenceChangeListener(mOnLoginListener);

        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful sign-in or a granted storage permission (request code 101, sent from
        // startPostcard) retries the postcard flow. 4015 is the share chooser request from
        // shareClickListener and triggers the rating nudge whatever the result code.
        if (requestCode == GogoGlobals.GENERIC_SIGNIN_REQUEST || requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                startPostcard();
            }
        } else if (requestCode == 4015) {
            NudgeHelper.nudgeRatingAfterShare(getActivity());
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // From now on displayContents and displayHotelPrice skip all UI work until onCreateView
        // runs again.
        bOnSaveInstanceStateCalled = true;

        outState.putString(SAVED_PLACE_ID, placeId);
        outState.putString(SAVED_PLACE_TYPE, placeType);
        outState.putLong(SAVED_TRIP_ID, mTripId);
        outState.putBoolean(SAVED_TRIP_REMOVE, mBookMarked);

        outState.putString(SAVED_HOTEL_CHECKIN, hotelCheckin);
        outState.putString(SAVED_HOTEL_CHECKOUT, hotelCheckout);
        outState.putString(SAVED_HOTEL_PRICE, hotelPrice);
        outState.putString(SAVED_BOOKING_URL, bookingUrl);
        outState.putParcelable(SAVED_PHOTO_URI, mPhotoUri);

        // JSON objects are stored as strings because a Bundle cannot hold them; a missing key
        // comes back as a null string and leaves the field null on restore.
        if (mTopicInformation != null) {
            String strTopicInfo = mTopicInformation.toString();
            outState.putString(SAVED_TOPIC_INFO, strTopicInfo);
        }

        if (jsonReview != null) {
            String strReview = jsonReview.toString();
            outState.putString(SAVED_REVIEW, strReview);
        }

        outState.putFloat(SAVED_RATING, currentRating);
    }

    /** The hosting activity as the old family's type, for the older tab fragments. */
    public org.holoeverywhere.app.Activity getSupportActivity() {
        // The cast throws ClassCastException if the host activity is not of that type.
        return (org.holoeverywhere.app.Activity) getActivity();
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getShareLink() {
        // Reads "url" from the "place" object of the loaded extended info.
        return GogoUtils.getJSONString(GogoUtils.getJSONObject(mTopicInformation, "place"), "url");
    }

    /**
     * Must be called before the fragment is created, since onCreate uses placeId and placeType to
     * send the requests and this also picks the theme.
     */
    public void setPlaceInfo(String strPlaceId, String strPlaceType) {
        placeId = strPlaceId;
        placeType = strPlaceType;

        if (Topic2Utils.isRegion(placeType)) {
            placeType = "Region";
        }
        mTheme = GogoUIUtils.ThemeColors.get(placeType);
    }

    /**
     * A true bTripRemove marks the place as already in the trip, so the first bookmark tap removes
     * it.
     */
    public void setTripInfo(long tripId, boolean bTripRemove) {
        mTripId = tripId;
        mBookMarked = bTripRemove;
    }

    /**
     * Any value left null here is filled by onCreate: default dates and, for hotels, a live price
     * lookup.
     */
    public void setHotelInfo(String strCheckin, String strCheckout, String strHotelPrice, String strHotelBookingUrl) {
        hotelCheckin = strCheckin;
        hotelCheckout = strCheckout;
        hotelPrice = strHotelPrice;
        bookingUrl = strHotelBookingUrl;
    }

    public void setTransitionImageUrl(String strTransitionImageUrl) {
        mTransitionImageUrl = strTransitionImageUrl;
    }

    /**
     * A non-null preload turns on transition mode for good; later calls with null do not turn it
     * off.
     */
    public void setSearchPreload(JSONObject jsonSearchPreload) {
        mSearchPreload = jsonSearchPreload;

        if (jsonSearchPreload != null) {
            bBitchinTransitionMode = true;
        }
    }

    public void setTribeFilter(String strTribeFilter) {
        tribeFilter = strTribeFilter;
    }

    /**
     * Three steps: without a login the sign-in upsell comes back through onActivityResult with
     * GENERIC_SIGNIN_REQUEST; without storage permission the permission screen comes back with
     * code 101; with both, the photo gallery opens with the place JSON. Nothing opens if the
     * extended info has not loaded.
     */
    public void startPostcard() {
        if (GogoUtils.isLoggedIn()) {
            Activity activity = getActivity();

            int iPermissionCheck = ContextCompat.checkSelfPermission(activity,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (iPermissionCheck != PackageManager.PERMISSION_GRANTED) {

                MixPanelHelper.sendMobileOnboarding("photo permission pop");
                Intent intent = new SimpleFragmentActivity
                        .IntentBuilder(activity, TranslucentFragmentActivity.class, PostcardPermissionFragment.class)
                        .create();
                startActivityForResult(intent, 101);

            } else {

                MixPanelHelper.sendCreateMobileEvent("postcard", "topic page upsell");

                if (!ImageHelper.isSDPresent()) {
                    Toast toast = Toast.makeText(activity, activity.getString(R.string.yo_no_sd_card), Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    JSONObject placeInfo = GogoUtils.getJSONObject(mTopicInformation, "place");
                    if (placeInfo != null) {
                        Intent photoIntent = PhotoGalleryFragment.newTopicPostcardPhotoInstance(activity, placeInfo.toString());
                        startActivity(photoIntent);
                    }
                }

            }


        } else {
            String strMessage = getString(R.string.upsell_message_photo);
            AccountHelper.logInUpsellExWithMessage(this, GogoGlobals.GENERIC_SIGNIN_REQUEST, strMessage);
        }
    }

    /**
     * Moves any postcards made elsewhere from the application object into this fragment and clears
     * the shared field so each bitmap is taken once. The adapter is rebuilt from server media plus
     * the new bitmaps, and mTopicInformation must already hold a "medias" array.
     */
    private void addNewTempPhoto() {
        GogoDroidApplication app = GogoDroidApplication.getApp();

        if (app.mNewPostcardBitmaps != null) {
            if (mNewPostcardBitmaps == null) {
                mNewPostcardBitmaps = new ArrayList<>();
            }

            int iNumNewPostcards = app.mNewPostcardBitmaps.size();

            for (int i = 0; i < iNumNewPostcards; i++) {
                Bitmap bmNewPostcard = app.mNewPostcardBitmaps.get(i);
                mNewPostcardBitmaps.add(bmNewPostcard);
            }

            app.mNewPostcardBitmaps = null;

            JSONArray medias = GogoUtils.getJSONArray(mTopicInformation, "medias");
            photoAdapter = new Topic2PhotoAdapter(this);
            photoAdapter.setJSON(medias);
            photoAdapter.setTempPhoto(mNewPostcardBitmaps);
            mPhotoPager.setAdapter(photoAdapter);

            // With no server media, the first new postcard becomes the place's thumbnail: handed
            // to the search fragment if it is present, or parked in the application object that
            // onCreateView reads for the transition image.
            if (medias.length() == 0) {
                Bitmap bmNewPostcard = mNewPostcardBitmaps.get(0);
                ExploreSearchFragment fragExploreSearch =
                        (ExploreSearchFragment) getFragmentManager().findFragmentByTag("EXPLORESEARCH");

                if (fragExploreSearch != null) {
                    fragExploreSearch.setTempPhotoInfo(placeId, bmNewPostcard);
                } else {
                    app.mPostcardForExploreSearch = bmNewPostcard;
                    mTransitionImage.setImageBitmap(bmNewPostcard);
                }
            }
            setPageCountText();
        }
    }

    /**
     * Receives a review saved on another screen as a JSON string in the "review" extra. If it does
     * not parse, jsonReview keeps its earlier value and the refresh below still runs with that
     * older review.
     */
    private class UpdateReviewReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String strReview = data.getStringExtra("review");

            try {
                jsonReview = new JSONObject(strReview);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (jsonReview != null) {
                currentRating = (float) GogoUtils.getJSONDouble(jsonReview, "rating");
                // Topic2Utils.updateReview merges the review into the list and the topic info, so
                // the average and count below are read back from mTopicInformation after the
                // merge.
                Topic2Utils.updateReview(jsonReview, mReviewsList, mTopicInformation);
                displayLatestAvgRatingAndCount();
                displayUserReviewPanel(getView());
                Topic2Utils.displayReviewSummaryPanel(true, llReviewSummaryWrapper, mTopicInformation, getResources(), mTheme);
            }
        }
    }

    /**
     * Re-syncs with the app's active trip after a trip change elsewhere, using the same sorted
     * binarySearch as onCreate. Being bookmarked passes BOOKMARK_IMAGE (1), which plays the
     * forward animation; otherwise CHECKMARK_IMAGE (2) plays the reverse one.
     */
    private class UpdateActiveTripReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            GogoDroidApplication app = GogoDroidApplication.getApp();

            mTripId = app.mActiveTripId;
            mBookMarked = (Collections.binarySearch(app.mActiveTripPlaceIds, Long.parseLong(placeId), null) >= 0);
            if (mBookMarked) {
                animateBookmark(BOOKMARK_IMAGE);
            } else {
                animateBookmark(CHECKMARK_IMAGE);
            }
        }
    }

    /**
     * The analytics event is sent before any branch. With a trip, the bookmark animates at once
     * and AddToTripCallback confirms it or puts the image back. With no trip, a user who already
     * has trips picks one and a user with none goes to trip creation in select mode.
     */
    private void addToTrip() {

        int iReviewCount = getReviewCount();
        int iPhotoCount = getPhotoCount();

        JSONObject jsonProperties = new JSONObject();
        GogoUtils.putJSONString(jsonProperties, "Item type", placeType.toLowerCase());
        GogoUtils.putJSONInt(jsonProperties, "Review count", iReviewCount);
        GogoUtils.putJSONInt(jsonProperties, "Photo count", iPhotoCount);
        GogoUtils.putJSONString(jsonProperties, "Item ID", placeId);
        GogoUtils.putJSONString(jsonProperties, "Added from", MIXPANEL_SOURCE);
        MixPanelHelper.sendMixpanelEvent("Mobile add tapped", jsonProperties);

        if (mTripId > 0) {
            animateBookmark(BOOKMARK_ADD);
            TripModel.addPlaceToTrip(getActivity(), mTripId, Long.parseLong(placeId), placeType, new AddToTripCallback());
        } else {
            GogoDroidApplication app = GogoDroidApplication.getApp();
            int iNumTrips = GogoUtils.getJSONInt(app.userInfo, "trips_count", 0);

            if (iNumTrips > 0) {
                Intent intent = new Intent(getActivity(), MyTripsSelectActivity.class);
                intent.putExtra("placeType", placeType);
                intent.putExtra("placeId", placeId);
                intent.putExtra("placeTravelUnit", getPlaceTravelUnit());
                startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), TripPropertiesActivity.class);
                intent.putExtra("placeType", placeType);
                intent.putExtra("placeId", placeId);
                intent.putExtra("selectMode", true);
                intent.putExtra("createTrip", true);
                intent.putExtra("placeTravelUnit", getPlaceTravelUnit());
                startActivity(intent);
            }
        }
    }

    /**
     * No error, or a 500 status, is handled as success: the place is recorded in the app's active
     * trip and broadcast with action 1. Any other failure resets the static image to the
     * unbookmarked frame after the early animation.
     */
    private class AddToTripCallback extends TripModel.Callback {
        @Override
        public void callback(AjaxStatus status) {
            if (status.getError() == null || status.getCode() == 500) {
                Toast.makeText(
                        getActivity(), getString(R.string.trip_place_success), Toast.LENGTH_SHORT)
                        .show();
                mBookMarked = true;

                int iReviewCount = getReviewCount();
                int iPhotoCount = getPhotoCount();

                app.addPlaceToActiveTrip(mTripId, Long
                        .parseLong(placeId));
                GogoUtils.sendTripBroadcast(getActivity(), 1, placeId, placeType,
                        mTripId);

                JSONObject jsonProperties = new JSONObject();
                GogoUtils.putJSONString(jsonProperties, "Item type", placeType.toLowerCase());
                GogoUtils.putJSONInt(jsonProperties, "Review count", iReviewCount);
                GogoUtils.putJSONInt(jsonProperties, "Photo count", iPhotoCount);
                GogoUtils.putJSONString(jsonProperties, "Item ID", placeId);
                GogoUtils.putJSONString(jsonProperties, "Added from", MIXPANEL_SOURCE);
                MixPanelHelper.sendMixpanelEvent("Mobile add success", jsonProperties);

                NudgeHelper.nudgeRatingAfterBookmark(getActivity());
            } else {

                setBookmark(BOOKMARK_ADD);
                Toast.makeText(getActivity(), getString(R.string.add_place_problems), Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * The reverse animation plays before the server answers; RemoveFromTripCallback confirms it or
     * restores the bookmarked image.
     */
    private void removeFromTrip() {
        animateBookmark(CHECKMARK_IMAGE);

        ZalrezaAPI.getInstance().removePlaceFromTrip(getActivity(), Long.toString(mTripId),
                getPlaceId(), new RemoveFromTripCallback());
    }

    /**
     * No error, 500 or 404 all count as removed and broadcast with action 2. Other failures put
     * back the filled image through setBookmark(BOOKMARK_REMOVE).
     */
    private class RemoveFromTripCallback extends AjaxCallback<JSONObject> {
        @Override
        public void callback(String url, JSONObject object, AjaxStatus status) {
            if (status.getError() == null || status.getCode() == 500 || status.getCode() == 404) {
                Toast.makeText(getActivity(), getString(R.string.place_remove_success_trip),
                        Toast.LENGTH_SHORT).show();
                mBookMarked = false;

                GogoDroidApplication app = GogoDroidApplication.getApp();
                app.removePlaceFromActiveTrip(mTripId, Long
                        .parseLong(placeId));
                GogoUtils.sendTripBroadcast(getActivity(), 2, placeId, placeType,
                        mTripId);

            } else {
                setBookmark(BOOKMARK_REMOVE);
                Toast.makeText(getActivity(), getString(R.string.cannot_remove_place),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A new drawable is loaded on each call so the frame animation starts from its first frame
     * instead of wherever the last run stopped.
     */
    private void animateBookmark(int iAction) {
        int iAnimationId = R.drawable.bookmark_topic_animation;
        if (iAction == BOOKMARK_REMOVE) {
            iAnimationId = R.drawable.bookmark_topic_animation_reverse;
        }

        Drawable dAnimation = ContextCompat.getDrawable(getActivity(), iAnimationId);
        ivBookmarkImage.setImageDrawable(dAnimation);

        AnimationDrawable adAnimation = (AnimationDrawable) ivBookmarkImage.getDrawable();
        adAnimation.start();
    }

    /**
     * Shows a still frame with no animation: topic_bookmark_15 when the place is bookmarked
     * (BOOKMARK_REMOVE), topic_bookmark_00 for any other value.
     */
    private void setBookmark(int image) {
        int iImageId = R.drawable.topic_bookmark_00;
        if (image == BOOKMARK_REMOVE) {
            iImageId = R.drawable.topic_bookmark_15;
        }

        Drawable dPlus = ContextCompat.getDrawable(getActivity(), iImageId);
        ivBookmarkImage.setImageDrawable(dPlus);
    }

    /**
     * ZalrezaAPI status 202 means prices are still being gathered, so the same callback object
     * sends the request again with a false flag, up to 10 retries counted in its own field. After
     * that, or on a non-200 HTTP code, the price stays unset.
     */
    private class HotelPricesAjaxCallback extends AjaxCallback<JSONObject> {
        int iNumRetries = 0;

        public HotelPricesAjaxCallback() {
            super();
        }

        @Override
        public void callback(String url, JSONObject object, AjaxStatus status) {
            if (status.getCode() == 200) {
                if (ZalrezaAPI.getStatus(object) == 202) {
                    if (iNumRetries < 10) {
                        List<String> hotelIds = new ArrayList<>();
                        hotelIds.add(placeId);
                        ZalrezaAPI.getInstance().metaSearchHotelPrices(aq, hotelCheckin, hotelCheckout, hotelIds, 1, false,
                                this);

                        iNumRetries++;
                    }

                } else {
                    // Each result's price is the first entry of "top_rates": nightly_rate, 0 if
                    // missing, is shown as the string "0". Only one hotel id is sent, so one
                    // result is expected; with more, the last one wins.
                    JSONArray hotelPrices = ZalrezaAPI.getResults(object);

                    if (hotelPrices != null) {
                        int iNumHotelPrices = hotelPrices.length();

                        for (int i = 0; i < iNumHotelPrices; i++) {
                            JSONObject jsonHotelPrice = GogoUtils.getJSONObject(hotelPrices, i);

                            if (jsonHotelPrice != null) {
                                JSONArray jsonTopRates = GogoUtils.getJSONArray(jsonHotelPrice, "top_rates");
                                JSONObject jsonFirstTopRate = GogoUtils.getJSONObject(jsonTopRates, 0);

                                int iLowestPrice = GogoUtils.getJSONInt(jsonFirstTopRate, "nightly_rate", 0);
                                hotelPrice = String.valueOf(iLowestPrice);

                                String strProxyBookingUrlPartial = GogoUtils.getJSONString(jsonFirstTopRate,
                                        "proxy_booking_url");
                                // substring(1) drops the first character of the partial booking
                                // path before it is joined to the web path, so "/p/1" is added as
                                // "p/1"; a blank path clears bookingUrl and hides Book Now.
                                bookingUrl = StringUtils.isNullOrBlank(strProxyBookingUrlPartial) ? null
                                        : ZalrezaAPI.getWebPath() + strProxyBookingUrlPartial.substring(1);

                                displayHotelPrice(getView());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the full place response. On 200, the first reviews are loaded, the result becomes
     * mTopicInformation and drawing is posted so it waits for any running transition. Any other
     * code shows an error dialog that closes the activity when dismissed.
     */
    private class ExtendedInfoAjaxCallback extends AjaxCallback<JSONObject> {
        public ExtendedInfoAjaxCallback() {
            super();
        }

        @SuppressWarnings("unchecked")
        @Override
        public void callback(String url, JSONObject object, AjaxStatus status) {

            if (status.getCode() == 200) {
                // A detached fragment returns here without fading the loader or sending the
                // deferred screen view.
                if (!isAdded()) {
                    return;
                }

                JSONObject result = GogoUtils.getJSONObject(object, "result");

                if (result != null) {
                    JSONArray reviews = GogoUtils.getJSONArray(result, "reviews");
                    Topic2Utils.loadReviews(reviews, true, mReviewsList, mExtendedReviewIds);
                    bGotReviews = true;
                    mTopicInformation = result;
                    mHandler.post(displayContentRunnable);
                }
            } else {
                GogoUtils.showGenericServerErrorMessage(getActivity(), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        getActivity().finish();
                    }
                });
            }

            // The loader fade and content fade run after both success and failure, once per
            // fragment, because mAnimate is cleared.
            if (mAnimate) {
                AnimationHelper.fadeOutView(ivLoader, 0, 400, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ivLoader.setVisibility(View.GONE);
                        AnimationDrawable loaderDrawable = (AnimationDrawable) ivLoader.getDrawable();
                        if (loaderDrawable != null) {
                            loaderDrawable.stop();
                        }
                    }
                });

                AnimationHelper.fadeInView(rlMainContent, 0, 500, null);

                mAnimate = false;
            }

            if (mMPWaitingForData) {
                sendMixpanelScreenView();
                mMPWaitingForData = false;
            }
        }
    }

    /**
     * Handles "see more" pages: reviews are appended (false flag) instead of starting a fresh
     * list. An error dialog closes the activity captured when the failure was seen; the review
     * list is redrawn in either case.
     */
    private class ReviewsAjaxCallback extends AjaxCallback<JSONObject> {
        @Override
        public void callback(String url, JSONObject object, AjaxStatus status) {
            if (status.getCode() == 200) {
                JSONArray reviews = GogoUtils.getJSONArray(GogoUtils.getJSONObject(object, "result"), "reviews");
                Topic2Utils.loadReviews(reviews, false, mReviewsList, mExtendedReviewIds);
                bGotReviews = true;
            } else {
                final Activity activity = getActivity();
                GogoUtils.showGenericServerErrorMessage(activity, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        activity.finish();
                    }
                });
            }

            Topic2Utils.displayReviews(getView(), mTopicInformation, getActivity(), aq, mReviewsList, mTheme);
        }
    }

    /**
     * A null result clears jsonReview, meaning the user has not reviewed this place. The panel is
     * drawn a second later through displayReviewPanelRunnable, which a direct call to
     * displayUserReviewPanel cancels.
     */
    private class MyReviewAjaxCallback extends AjaxCallback<JSONObject> {
        @Override
        public void callback(String url, JSONObject object, AjaxStatus status) {
            jsonReview = GogoUtils.getJSONObject(object, "result");

            if (jsonReview != null) {
                currentRating = (float) GogoUtils.getJSONDouble(jsonReview, "rating");
            }

            mHandler.postDelayed(displayReviewPanelRunnable, 1000);
            super.callback(url, object, status);
        }
    }

    /**
     * Restaurant, hotel and attraction pages send a screen view plus a "page viewed" event; every
     * other type, including regions, sends only the screen view as "region topic". For a hotel
     * with both dates set, "Dates set" is "true" and "Price displayed" is the current hotelPrice,
     * which may still be null.
     */
    private void sendMixpanelScreenView() {
        String strTopicPageViewEvent = null;
        String strScreenType;

        if (placeType.equalsIgnoreCase("Restaurant")) {
            strScreenType = "restaurant topic";
            strTopicPageViewEvent = "Mobile restaurant topic page viewed";
        } else if (placeType.equalsIgnoreCase("Hotel")) {
            strScreenType = "hotel topic";
            strTopicPageViewEvent = "Mobile hotel topic page viewed";
        } else if (placeType.equalsIgnoreCase("Attraction")) {
            strScreenType = "attraction topic";
            strTopicPageViewEvent = "Mobile attraction topic page viewed";
        } else {
            strScreenType = "region topic";
        }

        int iReviewsCount = 0;
        int iPeopleCount = 0;
        String strTravelUnit = null;
        String strPlaceName = null;
        String strAffiliate = null;

        if (mTopicInformation != null) {
            JSONObject placeInfo = GogoUtils.getJSONObject(mTopicInformation, "place");
            iReviewsCount = GogoUtils.getJSONInt(mTopicInformation, "reviews_count");
            iPeopleCount = GogoUtils.getJSONInt(placeInfo, "visited_network_users_count");
            strTravelUnit = GogoUtils.getJSONString(placeInfo, "travel_unit");
            strPlaceName = GogoUtils.getJSONString(placeInfo, "name");
            strAffiliate = GogoUtils.getJSONString(placeInfo, "affiliate_url");
        }

        int iPhotoCount = 0;
        if (photoAdapter != null) {
            iPhotoCount = photoAdapter.getCount();
        }

        boolean bDatesSet = false;
        if (hotelCheckin != null && hotelCheckout != null) {
            bDatesSet = true;
        }

        boolean bReservationsAvailable = false;
        if (!StringUtils.isNullOrBlank(strAffiliate)) {
            bReservationsAvailable = true;
        }

        MixPanelHelper.sendScreenView(strScreenType, MIXPANEL_SOURCE, false, null, null, placeId, iReviewsCount, iPeopleCount);

        if (strTopicPageViewEvent != null) {
            JSONObject jsonProperties = new JSONObject();
            GogoUtils.putJSONString(jsonProperties, "Region name", strTravelUnit);
            GogoUtils.putJSONString(jsonProperties, "Item name", strPlaceName);
            GogoUtils.putJSONString(jsonProperties, "Item ID", placeId);
            GogoUtils.putJSONInt(jsonProperties, "Review count", iReviewsCount);
            GogoUtils.putJSONInt(jsonProperties, "Photos count", iPhotoCount);
            GogoUtils.putJSONInt(jsonProperties, "Friends count", iPeopleCount);

            if (placeType.equalsIgnoreCase("Hotel")) {
                GogoUtils.putJSONString(jsonProperties, "Dates set", String.valueOf(bDatesSet));
                GogoUtils.putJSONString(jsonProperties, "Price displayed", hotelPrice);
            }

            if (placeType.equalsIgnoreCase("Restaurant")) {
                GogoUtils.putJSONString(jsonProperties, "Booking available", String.valueOf(bReservationsAvailable));
            }
            MixPanelHelper.sendMixpanelEvent(strTopicPageViewEvent, jsonProperties);
        }
    }

    /**
     * Runs from onCreateView and from displayContentRunnable. The quick pass runs once per view;
     * once it has run, a later call adds only the extended parts and reviews on top.
     */
    private void displayContents(View rootView) {
        if (!bOnSaveInstanceStateCalled && isAdded() && rootView != null) {
            if ((mSearchPreload != null || mTopicInformation != null) && !bPreloadDisplayed) {
                displayPreloadedContents(rootView);
                bPreloadDisplayed = true;
            }

            if (mTopicInformation != null) {
                displayExtendedContents(rootView);
            }

            if (bGotReviews) {
                Topic2Utils.displayReviews(rootView, mTopicInformation, getActivity(), aq, mReviewsList, mTheme);
            }
        }
    }

    /**
     * Prefers the full place data and falls back to the search preload, in which case the parts
     * that need full data are hidden until displayExtendedContents shows them. The two sources use
     * different keys: "phone" versus a "phones" array, and "reviews_count" versus "review_count"
     * in getReviewCount.
     */
    private void displayPreloadedContents(View rootView) {
        JSONObject jsonPlaceInfo;

        if (mTopicInformation != null) {
            jsonPlaceInfo = GogoUtils.getJSONObject(mTopicInformation, "place");
        } else if (mSearchPreload != null) {
            jsonPlaceInfo = mSearchPreload;
            hideExtendedViews();
        } else {
            return;
        }

        placeId = GogoUtils.getJSONString(jsonPlaceInfo, "id");
        placeType = GogoUtils.getJSONString(jsonPlaceInfo, "type");
        if (Topic2Utils.isRegion(placeType)) {
            placeType = "Region";
        }

        int iReviewCount = getReviewCount();

        String strTitle = GogoUtils.getJSONString(jsonPlaceInfo, "name");
        JSONArray jsonTopTribes = GogoUtils.getJSONArray(jsonPlaceInfo, "top_tribes");
        double dUserAvgRating = GogoUtils.getJSONDouble(jsonPlaceInfo, "user_avg_rating");
        int iUserPriceRange = GogoUtils.getJSONInt(jsonPlaceInfo, "user_price_range");

        JSONObject addressObj = GogoUtils.getJSONObject(jsonPlaceInfo, "address");
        String strAddress = GogoUtils.getJSONString(addressObj, "address");
        lat = (float) GogoUtils.getJSONDouble(addressObj, "lat");
        lng = (float) GogoUtils.getJSONDouble(addressObj, "lng");

        String strPhone = null;
        if (mTopicInformation != null) {
            strPhone = GogoUtils.getJSONString(jsonPlaceInfo, "phone");
        } else if (mSearchPreload != null) {
            JSONArray jsonPhones = GogoUtils.getJSONArray(jsonPlaceInfo, "phones");
            if (jsonPhones != null && jsonPhones.length() > 0) {
                strPhone = GogoUtils.getJSONString(jsonPhones, 0);
            }
        }

        if (!bDualPane) {
            // With a fading action bar the title starts invisible (alpha 0) and handleScroll
            // reveals it; otherwise it is fully opaque (255). Two-pane layouts leave the action
            // bar title alone.
            mActionBarHelper.setTitleWithAlpha(this, strTitle, bFadingActionBar ? 0 : 255);
        }
        mMainTitle.setText(strTitle);

        rbAvgRating.setProgressDrawable(mTheme.getTopicRatingBar());
        rbAvgRating.setRating((float) dUserAvgRating);

        String strReviewCount = String.valueOf(iReviewCount) + " " + getResources().getString(R.string.review);
        tvReviewCount.setText(strReviewCount);

        // The bullet shows only when both the price range and the distance show: it is made
        // visible first and each branch that hides its neighbour hides it too.
        tvPriceDistanceBullet.setVisibility(View.VISIBLE);
        if (iUserPriceRange > 0) {
            String strPriceRange = getString(R.string.price_indicator);
            int iWhite50 = getResources().getColor(R.color.white_50);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(iWhite50);
            SpannableString spannablePriceRange = new SpannableString(strPriceRange);
            // Characters from index iUserPriceRange to the end of R.string.price_indicator are
            // dimmed, so with a four-character string and range 2 the last two are grey. The range
            // must not exceed the string's length or setSpan throws.
            spannablePriceRange.setSpan(colorSpan, iUserPriceRange, strPriceRange.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvPriceRange.setText(spannablePriceRange);
            tvPriceRange.setVisibility(View.VISIBLE);

        } else {
            tvPriceRange.setVisibility(View.GONE);
            tvPriceDistanceBullet.setVisibility(View.GONE);
        }

        // Distance is shown only when the app is using the device's current location and has a
        // fix; the provider name passed to Location is only a label.
        if (app.mIsCurrentLocation && app.mCurrentLocation != null) {
            Location itemLocation = new Location("zalreza");
            itemLocation.setLatitude(lat);
            itemLocation.setLongitude(lng);

            String strDistance = StringUtils.getDistanceString(app.mCurrentLocation, itemLocation);
            tvDistance.setText(strDistance);
            tvDistance.setVisibility(View.VISIBLE);

        } else {
            tvDistance.setVisibility(View.GONE);
            tvPriceDistanceBullet.setVisibility(View.GONE);
        }

        mPostcardButton.setBackgroundResource(mTheme.semiTransparentSelector);
        mBookmarkButton.setBackgroundResource(mTheme.semiTransparentSelector);
        mShareButton.setBackgroundResource(mTheme.semiTransparentSelector);
        llExistingReviewWrapper.setBackgroundResource(mTheme.semiTransparentSelector);
        btnMap.setBackgroundResource(mTheme.semiTransparentSelector);
        llAddress.setBackgroundResource(mTheme.semiTransparentSelector);
        llPhone.setBackgroundResource(mTheme.semiTransparentSelector);

        // The still bookmark frame matches mBookMarked before any tap.
        if (mBookMarked) {
            setBookmark(BOOKMARK_REMOVE);
        } else {
            setBookmark(BOOKMARK_ADD);
        }

        // Display Tribe Scores
        displayTribeScores(jsonTopTribes);

        // Map
        mMapFragment = SupportMapFragment.newInstance();
        // A new map fragment replaces the old one each time the quick pass runs; MapSetupRunnable
        // then waits for its map to become available.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.topic2_map, mMapFragment);
        ft.commit();

        MapSetupRunnable mapRunnable = new MapSetupRunnable();
        mHandler.post(mapRunnable);

        // Address
        if (!StringUtils.isNullOrBlank(strAddress) && !strAddress.equals("null")) {
            llAddress.setVisibility(View.VISIBLE);
            tvAddress.setText(strAddress);
        } else if (lat == 0 && lng == 0) {
            llAddress.setVisibility(View.GONE);
        } else {
            llAddress.setVisibility(View.VISIBLE);
            tvAddress.setText(getString(R.string.view_on_map));
        }

        // Phone
        if (strPhone != null && !strPhone.equals("null")) {
            llPhone.setVisibility(View.VISIBLE);
            btnPhone.setImageBitmap(mTheme.getPhoneBitmap());
            tvPhone.setText(strPhone);
        } else {
            llPhone.setVisibility(View.GONE);
        }

        Topic2Utils.displayHoursPanel(jsonPlaceInfo, rootView, getResources());

        // See more
        ((AnimationDrawable) ivReviewsLoading.getDrawable()).start();
        btnSeeMore.setBackgroundResource(mTheme.transparentButton);
        btnSeeMore.setTextColor(mTheme.getTextColorSelector());

        // Place type and subtype
        Topic2Utils.TopicTypeInfo ttInfo = Topic2Utils.getTopicTypeInfo(getActivity(), jsonPlaceInfo, placeType);
        tvPlaceType.setText(ttInfo.strType);
        tvPlaceSubtype.setText(ttInfo.strSubType);

        displayHotelPrice(rootView);
    }

    /**
     * Skipped once state is saved or before the view exists. A blank price hides the price row; a
     * price shows it and re-checks the Book Now button, which depends on bookingUrl set alongside
     * it.
     */
    private void displayHotelPrice(View rootView) {
        if (!bOnSaveInstanceStateCalled && isAdded() && rootView != null && viewHotelPriceWrapper != null) {
            if (StringUtils.isNullOrBlank(hotelPrice) || hotelPrice.length() == 0) {
                viewHotelPriceWrapper.setVisibility(View.GONE);
            } else {
                viewHotelPriceWrapper.setVisibility(View.VISIBLE);
                tvHotelPriceView.setText(getString(R.string.hotel_price, hotelPrice));

                displayButtons();
            }
        }
    }

    private void displayMoreInfoButton(JSONObject placeInfo) {
        // Only ever makes the button visible; places without more info keep whatever visibility
        // the layout gives it.
        if (TopicMoreInfoFragment.hasMoreInfo(placeInfo)) {
            mButtonMoreInfo.setBackgroundResource(mTheme.transparentButton);
            mButtonMoreInfo.setTextColor(mTheme.getTextColorSelector());
            mButtonMoreInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes the type and id from the full place JSON and rebuilds the photo pager. The transition
     * image is faded out 200 ms later, or later still while a transition runs, so the pager
     * appears under it first.
     */
    private void displayExtendedContents(View rootView) {
        JSONObject placeInfo = GogoUtils.getJSONObject(mTopicInformation, "place");

        String description = GogoUtils.getJSONString(placeInfo, "description");
        placeType = GogoUtils.getJSONString(placeInfo, "type");
        if (Topic2Utils.isRegion(placeType)) {
            placeType = "Region";
        }
        placeId = GogoUtils.getJSONString(placeInfo, "id");

        displayMoreInfoButton(placeInfo);

        // Photos
        photoAdapter = new Topic2PhotoAdapter(this);
        mPhotoPager.setVisibility(View.VISIBLE);
        mHandler.postDelayed(hideTransitionImage, 200);
        mPhotoPager.setOffscreenPageLimit(5);
        mPhotoPager.addOnPageChangeListener(photoPageChangeListener);

        // Fill in JSON
        JSONArray medias = GogoUtils.getJSONArray(mTopicInformation, "medias");
        // New postcards are set before the JSON so they sit next to the server media in the same
        // adapter.
        if (mNewPostcardBitmaps != null) {
            photoAdapter.setTempPhoto(mNewPostcardBitmaps);
        }
        // With no server media and no new postcards, the adapter gets mode 1 and a one-item array
        // built from the place's single "media" object.
        if (medias.length() == 0 && mNewPostcardBitmaps == null) {
            photoAdapter.setMode(1);
            JSONObject jsonAddAPhoto = GogoUtils.getJSONObject(placeInfo, "media");
            JSONArray jsonAddPhotoArray = new JSONArray();
            jsonAddPhotoArray.put(jsonAddAPhoto);
            photoAdapter.setJSON(jsonAddPhotoArray);
        } else {
            photoAdapter.setJSON(medias);
        }

        mPhotoPager.setAdapter(photoAdapter);
        mPhotoPager.setCurrentItem(0);
        setPageCountText();

        // Reviews
        displayUserReviewPanel(rootView);
        Topic2Utils.displayReviewSummaryPanel(false, llReviewSummaryWrapper, mTopicInformation, getResources(), mTheme);

        // Description
        if (description != null && !description.equals("")) {
            llDescriptionSection.setVisibility(View.VISIBLE);
            tvDescription.setText(Html.fromHtml(description));
        } else {
            llDescriptionSection.setVisibility(View.GONE);
        }

        displayButtons();

        showAndAnimateExtendedViews();
    }

    /**
     * Used when only preload data is available: hides views that need full data and sets the flags
     * that let them be animated back in once.
     */
    private void hideExtendedViews() {
        mPhotoPager.setVisibility(View.INVISIBLE);
        mMainTitleShield.setVisibility(View.INVISIBLE);
        mMainTitleShield25.setVisibility(View.INVISIBLE);
        mPageCountText.setAlpha(0f);
        llDescriptionSection.setVisibility(View.GONE);
        llExistingReviewWrapper.setVisibility(View.GONE);
        llNoReviewWrapper.setVisibility(View.GONE);
        llReviewSummaryWrapper.setVisibility(View.GONE);

        bHiddenByPreload = true;
        bReviewHiddenByPreload = true;
    }

    /**
     * Only the page counter is faded here; the pager is shown in displayExtendedContents and the
     * title shields in transitionEnding.
     */
    private void showAndAnimateExtendedViews() {
        if (bHiddenByPreload) {
            AnimationHelper.fadeInView(mPageCountText, 0, 300, null);

            bHiddenByPreload = false;
        }
    }

    /**
     * Each review wrapper gets a one-shot pre-draw listener that measures its natural height,
     * collapses it to 0 and runs ExpandAnim with that height after 200 ms over 500 ms. Returning
     * false skips the frame being drawn so the full-height wrapper never flashes. A wrapper
     * measured at height 0 is left as is.
     */
    private void showAndAnimateReviewViews() {
        if (bReviewHiddenByPreload) {
            ViewTreeObserver vtaNoReviews = llNoReviewWrapper.getViewTreeObserver();
            vtaNoReviews.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    llNoReviewWrapper.getViewTreeObserver().removeOnPreDrawListener(this);
                    int height = llNoReviewWrapper.getHeight();
                    if (height > 0) {
                        llNoReviewWrapper.getLayoutParams().height = 0;
                        llNoReviewWrapper.requestLayout();

                        ExpandAnim ea = new ExpandAnim(llNoReviewWrapper, height, 0);
                        ea.setStartOffset(200);
                        ea.setDuration(500);
                        llNoReviewWrapper.startAnimation(ea);


                        return false;
                    }
                    return true;
                }
            });

            ViewTreeObserver vtaExistingReviews = llExistingReviewWrapper.getViewTreeObserver();
            vtaExistingReviews.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    llExistingReviewWrapper.getViewTreeObserver().removeOnPreDrawListener(this);
                    int height = llExistingReviewWrapper.getHeight();
                    if (height > 0) {
                        llExistingReviewWrapper.getLayoutParams().height = 0;
                        llExistingReviewWrapper.requestLayout();

                        ExpandAnim ea = new ExpandAnim(llExistingReviewWrapper, height, 0);
                        ea.setStartOffset(200);
                        ea.setDuration(500);
                        llExistingReviewWrapper.startAnimation(ea);


                        return false;
                    }
                    return true;
                }
            });

            bReviewHiddenByPreload = false;
        }
    }

    /**
     * Called by the host around the shared element transition; between the two calls, deferred
     * drawing keeps polling.
     */
    public void transitionStarting() {
        bTransitionComplete = false;
    }

    /**
     * Shows the title shields hidden during the transition; only the end of the main shield's fade
     * sets bTransitionComplete, which releases the waiting runnables.
     */
    public void transitionEnding() {
        AnimationHelper.fadeInView(mMainTitleShield, 0, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                bTransitionComplete = true;
            }
        });

        AnimationHelper.fadeInView(mMainTitleShield25, 0, 300, null);
    }

    /**
     * Gets ready for the return transition: the still transition image is shown at full opacity in
     * place of the photo pager, with only the lighter shield visible.
     */
    public void setExitTransitionViews() {
        mTransitionImage.setVisibility(View.VISIBLE);
        mTransitionImage.setAlpha(1f);

        mMainTitleShield.setVisibility(View.INVISIBLE);
        mMainTitleShield25.setVisibility(View.VISIBLE);

        mPhotoPager.setVisibility(View.INVISIBLE);
    }

    /**
     * The return transition runs only when the transition image is still at least partly visible
     * in the scroll view and the first photo is shown. getLocalVisibleRect replaces the passed
     * rectangle and returns false when the view is fully off screen.
     */
    public boolean doReturnTransition() {
        boolean bDoTransition = true;

        Rect scrollBounds = new Rect();
        mScrollView.getHitRect(scrollBounds);
        if (!mTransitionImage.getLocalVisibleRect(scrollBounds)) {
            bDoTransition = false;
        }

        if (mCurrentPhotoPage != 1) {
            bDoTransition = false;
        }

        return bDoTransition;
    }

    private void displayUserReviewPanel(View rootView) {
        if (isAdded() && rootView != null) {
            // Any delayed panel draw from MyReviewAjaxCallback is cancelled so the panel is not
            // drawn twice.
            mHandler.removeCallbacks(displayReviewPanelRunnable);
            Topic2Utils.displayUserReviewPanel(jsonReview, rootView, aq, mTheme, getResources());

            showAndAnimateReviewViews();
        }
    }

    /**
     * placeType is filled from the JSON if still null. Reserve is only ever shown, for restaurants
     * with an affiliate URL. Book Now follows bookingUrl both ways for hotels, so a later price
     * result can hide it again.
     */
    private void displayButtons() {
        if (mButtonsInitialized) {
            JSONObject placeInfo = GogoUtils.getJSONObject(mTopicInformation, "place");
            if (placeType == null) {
                placeType = GogoUtils.getJSONString(placeInfo, "type");
            }

            if (placeType != null) {
                if (placeType.equals("Restaurant")) {
                    affiliateUrl = GogoUtils.getJSONString(placeInfo, "affiliate_url");
                    if (!StringUtils.isNullOrBlank(affiliateUrl)) {
                        mButtonReserve.setVisibility(View.VISIBLE);
                    }
                }

                if (placeType.equals("Hotel")) {
                    if (bookingUrl != null && bookingUrl.length() > 0) {
                        mButtonBookNow.setVisibility(View.VISIBLE);
                    } else {
                        mButtonBookNow.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Polls every 200 ms until the transition ends, then fades the transition image out and marks
     * it invisible so the photo pager shows.
     */
    private Runnable hideTransitionImage = new Runnable() {
        @Override
        public void run() {
            if (bTransitionComplete) {
                AnimationHelper.fadeOutView(mTransitionImage, 0, 300, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mTransitionImage.setVisibility(View.INVISIBLE);
                    }
                });
            } else {
                mHandler.postDelayed(this, 200);
            }
        }
    };

    /**
     * getMap returns null until the map fragment is ready, so this reposts itself every 100 ms
     * while the fragment is attached. Zoom controls and gestures are turned off to keep a still
     * preview; the camera jumps to the place, then animates to zoom 17 with a pin chosen by place
     * type.
     */
    private class MapSetupRunnable implements Runnable {
        @Override
        public void run() {
            JSONObject jsonPlace;
            if (mTopicInformation != null) {
                jsonPlace = GogoUtils.getJSONObject(mTopicInformation, "place");
            } else if (mSearchPreload != null) {
                jsonPlace = mSearchPreload;
            } else {
                return;
            }

            GoogleMap map = mMapFragment.getMap();

            if (map != null) {
                UiSettings uiSettings = map.getUiSettings();
                uiSettings.setZoomControlsEnabled(false);
                uiSettings.setAllGesturesEnabled(false);

                JSONObject jsonAddress = GogoUtils.getJSONObject(jsonPlace, "address");
                float placeLat = (float) GogoUtils.getJSONDouble(jsonAddress, "lat");
                float placeLng = (float) GogoUtils.getJSONDouble(jsonAddress, "lng");
                LatLng placeLatng = new LatLng(placeLat, placeLng);
                map.moveCamera(CameraUpdateFactory.newLatLng(placeLatng));
                CameraPosition cameraPosition = new CameraPosition.Builder().target(placeLatng).zoom(17f).build();

                int iMarkerResourceId = GogoMapMarker.getStarMapPin(placeType);
                BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(iMarkerResourceId);

                map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(placeLatng);
                markerOptions.icon(markerIcon);
                map.addMarker(markerOptions);
            } else if (isAdded()) {
                mHandler.postDelayed(this, 100);
            }
        }
    }

    /**
     * Draws at most six tribe rows. An entry that fails to parse is skipped but still counts
     * toward the six, since the index moves on. Each circle animates its "percent" property from 0
     * to scaled_percentage by reflection, so HistoCircle must expose a matching setter.
     */
    private void displayTribeScores(JSONArray jsonTopTribes) {
        if (jsonTopTribes == null || jsonTopTribes.length() == 0) {
            llTribeScoreSection.setVisibility(View.GONE);
        } else {
            llTribeScoreSection.setVisibility(View.VISIBLE);

            Activity activity = getActivity();
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int iCircleColor = activity.getResources().getColor(mTheme.placeColor);

            // Clears earlier rows because the quick pass runs again whenever the view is rebuilt.
            llTribeScoreList.removeAllViews();


            int numTopTribes = jsonTopTribes.length();

            for (int i = 0; i < numTopTribes && i < MAX_TRIBE_SCORES_TO_DISPLAY; i++) {
                boolean bError = false;
                String strTribeName = "";
                int iScaledPercentage = 0;

                try {
                    JSONObject jsonTopTribe = jsonTopTribes.getJSONObject(i);
                    strTribeName = GogoUtils.getJSONString(jsonTopTribe, "short_name");
                    iScaledPercentage = GogoUtils.getJSONInt(jsonTopTribe, "scaled_percentage");
                } catch (JSONException e) {
                    bError = true;
                    Log.d(TAG, e.toString());
                }

                if (!bError) {
                    LinearLayout llTribeScore = (LinearLayout) inflater.inflate(R.layout.tribe_score, null);
                    ImageView ivHisto = (ImageView) llTribeScore.findViewById(R.id.tribe_score_image);
                    TextView tvLabel = (TextView) llTribeScore.findViewById(R.id.tribe_score_label);

                    int iTextColor = getResources().getColor(R.color.bluish_grey);

                    HistoCircle histo = new HistoCircle(displayMetrics);
                    histo.setForegroundColor(iCircleColor);
                    histo.setTextColor(iTextColor);

                    ivHisto.setImageDrawable(histo);
                    tvLabel.setText(strTribeName);

                    llTribeScoreList.addView(llTribeScore);

                    ObjectAnimator a = ObjectAnimator.ofInt(histo, "percent", 0, iScaledPercentage);
                    a.setStartDelay(250);
                    a.setDuration(1000);
                    a.setInterpolator(new DecelerateInterpolator());
                    a.start();
                }
            }
        }
    }

    private void setPageCountText() {
        // Builds text such as "2 of 7" from the one-based page and the adapter count; photoAdapter
        // must already exist.
        String strPageCountText = mCurrentPhotoPage + " of " + photoAdapter.getCount();
        mPageCountText.setText(strPageCountText);
    }

    private String getPlaceTravelUnit() {
        String strTravelUnit = null;

        if (mTopicInformation != null) {
            JSONObject placeInfo = GogoUtils.getJSONObject(mTopicInformation, "place");

            if (placeInfo != null) {
                strTravelUnit = GogoUtils.getJSONString(placeInfo, "travel_unit");
            }
        }

        return strTravelUnit;
    }

    /**
     * Full data stores the count under "reviews_count", while search preload JSON uses
     * "review_count"; 0 when neither is present.
     */
    private int getReviewCount() {
        int iReviewsCount = 0;

        if (mTopicInformation != null) {
            iReviewsCount = GogoUtils.getJSONInt(mTopicInformation, "reviews_count");
        } else if (mSearchPreload != null) {
            iReviewsCount = GogoUtils.getJSONInt(mSearchPreload, "review_count");
        }
        return iReviewsCount;
    }

    private int getPhotoCount() {
        int iPhotoCount = 0;

        if (photoAdapter != null) {
            iPhotoCount = photoAdapter.getCount();
        }

        return iPhotoCount;
    }

    /**
     * Reads the count and average back from mTopicInformation after a review update has changed
     * them.
     */
    private void displayLatestAvgRatingAndCount() {
        int iReviewCount = GogoUtils.getJSONInt(mTopicInformation, "reviews_count", 0);
        float avgRating = (float) GogoUtils.getJSONDouble(GogoUtils.getJSONObject(mTopicInformation, "place"), "user_avg_rating");
        String strReviewCount = String.valueOf(iReviewCount) + " " + getResources().getString(R.string.review);
        tvReviewCount.setText(strReviewCount);
        rbAvgRating.setRating(avgRating);
    }

    private View.OnClickListener mapClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Uses only the full place data; the local variables hide the fields of the same name,
            // so placeId, placeType and lat/lng here come from the JSON.
            JSONObject placeInfo = GogoUtils.getJSONObject(mTopicInformation, "place");
            String placeId = GogoUtils.getJSONString(placeInfo, "id");
            String placeType = GogoUtils.getJSONString(placeInfo, "type");
            String mPlaceName = GogoUtils.getJSONString(placeInfo, "name");

            JSONObject addressObj = GogoUtils.getJSONObject(placeInfo, "address");
            float lat = (float) GogoUtils.getJSONDouble(addressObj, "lat");
            float lng = (float) GogoUtils.getJSONDouble(addressObj, "lng");

            Intent mapIntent = GogoMapActivity.newTopicMapInstance(getActivity(), lat, lng,
                    placeId, placeType, mPlaceName);
            startActivity(mapIntent);
        }
    };

    private View.OnClickListener phoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            String strPhone = GogoUtils.getJSONString(GogoUtils.getJSONObject(mTopicInformation, "place"),
                    "phone");

            // ACTION_DIAL only fills in the dialer and does not place the call. The analytics
            // event is sent even if starting the chooser fails.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + strPhone));

            try {
                startActivity(Intent.createChooser(callIntent, null));
            } catch (IllegalStateException e) {
                Log.d(TAG, e.toString());
            }

            JSONObject jsonProperties = new JSONObject();
            GogoUtils.putJSONString(jsonProperties, "place type", placeType.toLowerCase());
            MixPanelHelper.sendMixpanelEvent("Mobile call", jsonProperties);
        }
    };

    private View.OnClickListener postcardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startPostcard();
        }
    };

    private View.OnClickListener bookmarkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Activity activity = getActivity();

            // Checks connectivity, then login, then toggles: a bookmarked place is removed, any
            // other place is added.
            if (!NetworkConnectivity.sharedNetworkConnectivity().isConnected()) {
                GogoUtils.showNetworkFailureMessage(activity, null);
            } else {
                if (GogoUtils.isLoggedIn()) {
                    if (mBookMarked) {
                        removeFromTrip();
                    } else {
                        addToTrip();
                    }
                } else {
                    String strMessage = getString(R.string.upsell_message_trips);
                    AccountHelper.logInUpsellWithMessage(activity, strMessage);
                }
            }
        }
    };

    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Activity activity = getActivity();

            if (!NetworkConnectivity.sharedNetworkConnectivity().isConnected()) {
                GogoUtils.showNetworkFailureMessage(activity, null);
            } else {
                JSONObject placeInfo = GogoUtils.getJSONObject(mTopicInformation, "place");

                if (placeInfo != null) {
                    String mPlaceName = GogoUtils.getJSONString(placeInfo, "name");
                    String placeUrl = GogoUtils.getJSONString(placeInfo, "url");
                    boolean bHasPictures = GogoUtils.getJSONBool(placeInfo, "has_pictures", false);

                    if (bHasPictures) {
                        // With pictures, the index into the server media is the pager position
                        // minus the number of new postcards: with 2 postcards, position 3 maps to
                        // media 1. A postcard position gives a negative index, the JSONException
                        // is swallowed and nothing is shared.
                        if (mPhotoPager != null && photoAdapter != null) {
                            JSONObject media = null;
                            try {
                                if (photoAdapter.mMedias != null) {
                                    media = photoAdapter.mMedias.getJSONObject(mPhotoPager.getCurrentItem() - photoAdapter.mTempPhotos.size());
                                }
                            } catch (JSONException e) {
                                // do nothing.
                            }

                            if (media != null) {
                                GogoDroidApplication app = GogoDroidApplication.getApp();
                                boolean shouldDisplayHighRes = app.shouldDisplayHighRes();
                                String shareImageType;

                                // Picks the high-resolution "ipad" URL or the "medium" one to
                                // match what the pager loaded, because only an image already in
                                // AQuery's cache can be shared.
                                if (shouldDisplayHighRes) {
                                    shareImageType = "ipad";
                                } else {
                                    shareImageType = "medium";
                                }

                                Bitmap image = aq.getCachedImage(GogoUtils.getJSONString(media, shareImageType));

                                if (image != null) {
                                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                    // The cached bitmap is written to storage to get a URI for the
                                    // share stream; a null URI gives a toast that separates a
                                    // missing SD card from other storage problems.
                                    Uri screenshotUri = GogoUtils.storeImage(image, false);

                                    if (screenshotUri == null) {
                                        Toast toast;
                                        if (!ImageHelper.isSDPresent()) {
                                            toast = Toast.makeText(activity, activity.getString(R.string.yo_no_sd_card), Toast.LENGTH_LONG);
                                        } else {
                                            toast = Toast.makeText(activity, activity.getString(R.string.storing_photo_problem), Toast.LENGTH_LONG);
                                        }

                                        toast.show();
                                    } else {
                                        sharingIntent.setType("image/*");
                                        sharingIntent.putExtra(Intent.EXTRA_TEXT,
                                                String.format(
                                                        getResources().getString(R.string.share_topic_message),
                                                        mPlaceName, placeUrl));
                                        sharingIntent.putExtra("sms_body", String.format(getResources().getString(R.string.share_topic_message),
                                                mPlaceName, placeUrl));
                                        sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.share_subject), mPlaceName));
                                        startActivityForResult(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_with)), 4015);
                                    }
                                }
                            }
                        }
                    } else {
                        // Places without pictures share text only: name and URL in the message and
                        // SMS body, with the name in the subject.
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT,
                                String.format(
                                        getResources().getString(R.string.share_topic_message),
                                        mPlaceName, placeUrl));
                        sharingIntent.putExtra("sms_body", String.format(getResources().getString(R.string.share_topic_message),
                                mPlaceName, placeUrl));
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.share_subject), mPlaceName));
                        startActivityForResult(Intent.createChooser(sharingIntent,
                                getResources().getString(R.string.share_with)), 4015);
                    }
                }
            }
        }
    };

    private View.OnClickListener bookClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens bookingUrl in the in-app web view. The analytics event always sends "Dates
            // set" as true, since onCreate fills default dates for hotels.
            final Activity activity = getActivity();
            String strTitle = getString(R.string.view_deal);
            Intent intent = WebViewFragment.getWebViewIntentWithUrl(activity, bookingUrl, "view deal",
                    strTitle);
            startActivity(intent);

            if (mTopicInformation != null) {
                Bundle extra = new Bundle();
                extra.putString("data", mTopicInformation.toString());

                GogoUtils.sendBookNowMixPanelInfo(activity, extra, hotelCheckin, hotelCheckout);
            }

            JSONObject jsonProperties = new JSONObject();
            GogoUtils.putJSONString(jsonProperties, "Dates set", String.valueOf(true));

            int iReviewsCount = 0;
            if (mTopicInformation != null) {
                iReviewsCount = GogoUtils.getJSONInt(mTopicInformation, "reviews_count");
            }
            GogoUtils.putJSONInt(jsonProperties, "Reviews count", iReviewsCount);

            int iPhotoCount = 0;
            if (photoAdapter != null) {
                iPhotoCount = photoAdapter.getCount();
            }
            GogoUtils.putJSONInt(jsonProperties, "Photo count", iPhotoCount);

            GogoUtils.putJSONString(jsonProperties, "Item ID", placeId);

            String strRegionName = null;
            if (mTopicInformation != null) {
                strRegionName = GogoUtils.getJSONString(GogoUtils.getJSONObject(mTopicInformation, "place"), "travel_unit");
            }
            GogoUtils.putJSONString(jsonProperties, "Region Name", strRegionName);

            MixPanelHelper.sendMixpanelEvent("Mobile book now tapped", jsonProperties);

            GogoDroidApplication.getApp().logMobilAppTrackerAction("Book");
        }
    };

    private View.OnClickListener reserveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the restaurant's affiliate URL, which displayButtons stored when it showed
            // this button.
            String strTitle = getString(R.string.find_a_table);
            Intent intent = WebViewFragment.getWebViewIntentWithUrl(getActivity(), affiliateUrl,
                    "find a table", strTitle);
            startActivity(intent);
        }
    };

    private ViewPager.OnPageChangeListener photoPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int pos) {
        }

        @Override
        public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {
        }

        @Override
        public void onPageSelected(int pos) {
            // ViewPager positions start at 0 while the counter starts at 1.
            mCurrentPhotoPage = pos + 1;
            setPageCountText();
        }
    };

    private CustomScrollView.OnScrollChangedListener mOnScrollChangedListener = new CustomScrollView.OnScrollChangedListener() {
        @Override
        public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
            // Only the vertical offset matters; it drives the action bar fade, the title fade and
            // the one-time summary animation.
            handleScroll(t);
        }
    };

    /**
     * Attached only on SDKs before JELLY_BEAN_MR1; every invalidation puts the drawable back on
     * the action bar so its new alpha is drawn.
     */
    private Drawable.Callback mDrawableCallback = new Drawable.Callback() {
        @Override
        public void invalidateDrawable(Drawable who) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(who);
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
        }
    };

    /**
     * One-shot: removes itself, then replays the saved offset once layout heights are known.
     */
    private ViewTreeObserver.OnPreDrawListener aboveTheTabsPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            mAboveTheTabs.getViewTreeObserver().removeOnPreDrawListener(this);
            handleScroll(mLastT);
            return true;
        }
    };

    private SharedPreferences.OnSharedPreferenceChangeListener mOnLoginListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // A change to the stored login token means the user signed in or out, so the user's
            // own review is fetched again.
            if (key.equals("gogotoken") && placeId != null) {
                ZalrezaAPI.getInstance().getMyPlaceReview(aq, placeId, placeType, new MyReviewAjaxCallback());
            }
        }
    };

    private View.OnClickListener seeMoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button is hidden and the loader shown until ReviewsAjaxCallback redraws the
            // review list.
            v.setVisibility(View.INVISIBLE);
            ivReviewsLoading.setVisibility(View.VISIBLE);
            AnimationDrawable adLoader = (AnimationDrawable) ivReviewsLoading.getDrawable();
            adLoader.start();
            getMoreReviews();
        }
    };

    private View.OnClickListener reviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Topic2Utils.launchReview(currentRating, currentRating, getActivity(), jsonReview, mTopicInformation);
        }
    };

    private View.OnClickListener moreInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JSONObject placeInfo = GogoUtils.getJSONObject(mTopicInformation, "place");

            if (bDualPane) {
                Bundle args = new Bundle();
                args.putString("placeInfo", placeInfo.toString());
                TopicMoreInfoFragment moreInfoFrag = new TopicMoreInfoFragment();
                moreInfoFrag.setArguments(args);
                moreInfoFrag.show(getFragmentManager(), "dialog");
            } else {
                Intent moreInfoIntent = new SimpleFragmentActivity.IntentBuilder(getActivity(), TopicMoreInfoFragment.class)
                        .setTheme(GogoUIUtils.getCategoryTheme(placeType))
                        .setTitle(getString(R.string.more_info))
                        .create();

                moreInfoIntent.putExtra("placeInfo", placeInfo.toString());
                startActivity(moreInfoIntent);
            }
        }
    };

    private RatingBar.OnRatingBarChangeListener ratingbarChangeListener = new RatingBar.OnRatingBarChangeListener() {
        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            // Programmatic changes, including the animator's own setRating calls, have fromUser
            // false and are ignored. A signed-in user's tap snaps the bar back to currentRating,
            // animates to the new value over 250 ms, then opens the review editor; a signed-out
            // user gets the sign-in upsell and the bar is reset to 0.
            if (fromUser) {
                Activity activity = getActivity();

                if (GogoUtils.isLoggedIn()) {
                    ratingBar.setRating(currentRating);

                    ObjectAnimator anim = ObjectAnimator.ofFloat(ratingBar,
                            "rating", currentRating, rating);
                    anim.setDuration(250);
                    anim.addListener(new RatingAnimatorListener(rating));
                    anim.start();
                } else {
                    String strMessage = getString(R.string.upsell_message_review);
                    AccountHelper.logInUpsellWithMessage(activity, strMessage);
                    ratingBar.setRating(0f);
                }
            }
        }
    };

    /**
     * Keeps the tapped rating so the review editor gets both the old and new values once the
     * animation ends.
     */
    private class RatingAnimatorListener extends AnimatorListenerAdapter {
        float mRating = 0f;

        RatingAnimatorListener(float fRating) {
            super();
            mRating = fRating;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            Topic2Utils.launchReview(currentRating, mRating,
                    getActivity(), jsonReview, mTopicInformation);
        }
    }

    /**
     * Posted by ExtendedInfoAjaxCallback; waits in 200 ms steps until the transition ends, and is
     * dropped once the fragment is detached.
     */
    private Runnable displayContentRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAdded()) {
                if (bTransitionComplete) {
                    displayContents(getView());
                } else {
                    mHandler.postDelayed(this, 200);
                }
            }
        }
    };

    /**
     * Posted by MyReviewAjaxCallback; waits in 1 s steps for the transition. It has no attached
     * check of its own; displayUserReviewPanel makes that check.
     */
    Runnable displayReviewPanelRunnable = new Runnable() {
        @Override
        public void run() {
            if (bTransitionComplete) {
                displayUserReviewPanel(getView());
            } else {
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    private void getMoreReviews() {
        Activity activity = getActivity();
        // Replaces the shared AQuery with one bound to the activity, and later requests use it
        // too. page is raised before the request, so the first call asks for page 1.
        aq = new AQuery(activity);
        page++;

        ZalrezaAPI.getInstance().getPlaceReviewsAsync(aq, placeId, placeType, page,
                REVIEW_PAGE_SIZE, tribeFilter, new ReviewsAjaxCallback());
    }

    private void handleScroll(int t) {
        int iABHeight = 0;
        // Outside fading mode the action bar height counts as 0 and only the summary check and
        // offset record below apply.
        if (bFadingActionBar) {
            iABHeight = ((AppCompatActivity) getActivity()).getSupportActionBar().getHeight();
        }

        int headerHeight = mAboveTheTabs.getHeight() - iABHeight;
        if (bFadingActionBar) {
            // The offset is clamped to [0, headerHeight] and scaled to 0–255; with a 600 px header
            // and a 150 px bar the range is 450, so t = 225 gives ratio 0.5 and alpha 127.
            float ratio = (float) Math.min(Math.max(t, 0), headerHeight) / headerHeight;
            int newAlpha = (int) (255 * ratio);
            mActionBarBackgroundDrawable.setAlpha(newAlpha);

            // The title fades into the action bar as its text scrolls under it: with 300 px above
            // the title and 60 px of text, t = 330 covers 30 px, ratio 0.5, title alpha 127,
            // capped at 255 once fully covered.
            int iSpaceAboveTitle = (mMainTitleShield.getTop() + mMainTitleWrapper.getTop() + mMainTitle.getTop()) - iABHeight;
            if (t > iSpaceAboveTitle) {
                int iTitleTextHeight = mMainTitle.getHeight() - mMainTitle.getPaddingTop() - mMainTitle.getPaddingBottom();
                int iAmountCovered = t - iSpaceAboveTitle;

                float ratioCovered = Math.min(((float) iAmountCovered) / iTitleTextHeight, 1);
                int iTitleAlpha = (int) (255 * ratioCovered);

                mActionBarHelper.setAlpha(Topic2Fragment.this, iTitleAlpha);
            } else {
                mActionBarHelper.setAlpha(Topic2Fragment.this, 0);
            }
        }

        Rect scrollBounds = new Rect();
        mScrollView.getHitRect(scrollBounds);
        // The summary animates the first time any part of it is inside the scroll view's visible
        // area.
        if (llReviewSummaryWrapper.getLocalVisibleRect(scrollBounds) && bAnimateSummary) {
            Topic2Utils.displayReviewSummaryPanel(true, llReviewSummaryWrapper, mTopicInformation, getResources(), mTheme);
            bAnimateSummary = false;
        }

        mLastT = t;
    }
}
