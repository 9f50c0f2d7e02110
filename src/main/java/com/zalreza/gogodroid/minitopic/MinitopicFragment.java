/*
 * Shows a details page for one place: name, distance, contact details, up to three photos, tribe
 * score circles, reviews, the user's own rating, and bookmark, share and photo actions. Its
 * arguments come from newInstance and are read in onCreate, which also asks for the user's own
 * review and works out hotel check-in and check-out dates. onCreateView wires the views and either
 * redraws data kept from an earlier reply or requests the extended place information, whose
 * callback stores mTopicInformation, mMedias and mReviewsList and then renders them. Broadcast
 * receivers and a preference listener, registered in onAttach and removed in onDetach, keep the
 * bookmark icon, the user's review and the hotel price current. A caller-supplied bottom action
 * bar gets a Book Now or Find a table button, chosen by place type and by the sliding panel's
 * state.
 */
package com.zalreza.gogodroid.minitopic;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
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
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.GogoGlobals;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.domain.Review;
import com.zalreza.gogodroid.managers.HotelsDatesManager;
import com.zalreza.gogodroid.postcardgallery.GalleryFragment;
import com.zalreza.gogodroid.postcards.PhotoGalleryFragment;
import com.zalreza.gogodroid.topic2.Topic2Utils;
import com.zalreza.gogodroid.topic2.TopicMoreInfoFragment;
import com.zalreza.gogodroid.trips.MyTripsSelectActivity;
import com.zalreza.gogodroid.trips.TripPropertiesActivity;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.GogoUIUtils;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.ImageHelper;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.NudgeHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.app.WebViewFragment;
import com.zalreza.utilities.network.NetworkConnectivity;
import com.zalreza.utilities.ui.GogoViewPager;
import com.zalreza.utilities.ui.HistoCircle;
import com.zalreza.utilities.ui.TextViewPlus;

import java.net.HttpURLConnection;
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
 * The instance is retained across configuration changes, so its fields outlive each view. On
 * re-creation onCreate is not run again, and onCreateView relies on usedExtendedCallback to redraw
 * stored data instead of sending a second request. setViewPager, setMinitopicAdapter and
 * getBottomActionBarFromMapFragment are how the host connects it to the pager, the adapter and the
 * shared action bar.
 */
public class MinitopicFragment extends Fragment {

    private static final String TAG = "MinitopicFragment";
    private static final String STRING_PLACE = "place";
    private static final String STRING_DISTANCE = "distance";
    private static final String STRING_TYPE = "type";
    private static final String STRING_ID = "id";
    private static final String STRING_MY_TRIP_ID = "myTripId";
    private static final String STRING_TRIP_REMOVE = "trip_remove";
    private static final String STRING_MAP_TYPE = "map_type";
    private static final String STRING_RATE = "lowest_rate";
    private static final String STRING_PROXY_BOOKING_URL = "proxy_booking_url";
    private static final String STRING_ADDRESS = "address";
    private static final String STRING_LAT = "lat";
    private static final String STRING_LNG = "lng";
    private static final String STRING_AVG_RATING = "user_avg_rating";
    private static final String STRING_REVIEW_COUNT = "review_count";
    private static final String STRING_PHONE = "phone";
    private static final String STRING_TRAVEL_UNIT = "travel_unit";
    private static final String STRING_TRIBE_FILTER = "tribe_filter";
    /**
     * CHECKMARK_IMAGE and BOOKMARK_IMAGE are not read anywhere in the code shown.
     */
    private static final int CHECKMARK_IMAGE = 2;
    private static final int BOOKMARK_IMAGE = 1;
    /**
     * In setBookmark these values name the action the next tap will take: BOOKMARK_REMOVE shows
     * the bookmarked frame. In animateBookmark they name the action just taken: BOOKMARK_ADD plays
     * the forward animation. They are also passed to sendTripBroadcast.
     */
    private static final int BOOKMARK_ADD = 1;
    private static final int BOOKMARK_REMOVE = 2;
    /**
     * Caps the tribe loop by index, so a malformed entry still uses up one of the six slots.
     */
    private static final int MAX_TRIBE_SCORES_TO_DISPLAY = 6;
    /**
     * Matches the three photo ImageViews and wrappers. Both photo arrays in displayPhotos are
     * sized by it, and the "+N" overlay counts photos beyond it.
     */
    private static final int MAX_PHOTO_FRAMES = 3;
    /**
     * Number of reviews asked for per page by getMoreReviews.
     */
    private static final int REVIEW_PAGE_SIZE = 20;
    /**
     * The user's own review and its rating. They are filled by MyReviewAjaxCallback or by the
     * review broadcast. currentRating is 0 until then and is put back on the user rating bar in
     * onResume.
     */
    private JSONObject jsonReview = null;
    private float currentRating = 0;
    /**
     * The "result" object of the extended information reply, null until that reply arrives.
     * refetchData uses the null to decide whether to ask again, and the displays and click
     * handlers read the "place" object inside it.
     */
    private JSONObject mTopicInformation = null;
    private String mDistance;
    private String mPlaceName;
    private String mPlaceType;
    private String mPlaceId;
    /**
     * Set to true only by the extended reply and never reset. Every later drawing of the tribe
     * circles, including one after the view is re-created, animates from 0.
     */
    private boolean mAnimateScores = false;
    /**
     * Set when an extended reply arrives while the adapter reports aboutToDie. That reply is
     * dropped, and refetchData sends the request again.
     */
    private boolean mCanceledFlag = false;

    private View mDividerOnTopOfPhotos = null;
    private View mPhotoWrapper = null;
    private ImageView ivPhoto1 = null;
    private ImageView ivPhoto2 = null;
    private ImageView ivPhoto3 = null;
    private FrameLayout flPhotoOverlay = null;
    private TextViewPlus tvPhotoCount = null;

    private View mDividerOnTopOfTribes = null;
    private View mDividerOnTopOfReviews = null;

    private FrameLayout flPhoto1Wrapper = null;
    private FrameLayout flPhoto2Wrapper = null;
    private FrameLayout flPhoto3Wrapper = null;
    private LinearLayout llTribeScoreSection = null;
    private LinearLayout llTribeScoreList = null;
    private TextView tribeHeader;

    private MinitopicScrollView mMinitopicScrollView = null;
    private GogoViewPager mGogoViewPager = null;
    private ImageView ivBookmarkImage = null;

    private RatingBar rbUserRateBar = null;
    private RatingBar rbRatingBar = null;
    private TextView tvReviewsNum = null;
    private LinearLayout llReviewSummaryWrapper = null;
    /**
     * One-shot flag: the review summary is animated the first time it scrolls into view, and then
     * the flag is cleared.
     */
    private boolean bAnimateSummary = true;
    private Button btnSeeMore = null;
    private ImageView ivReviewsLoading = null;

    /**
     * Y positions of the last ACTION_DOWN and the current ACTION_MOVE, compared in the scroll
     * view's touch listener to detect a downward drag.
     */
    private float mPosY = 0;
    private float mCurPosY = 0;

    private AQuery mAQ = null;

    private JSONObject mPlaceInfo = null;
    private JSONArray mMedias = null;
    private MinitopicAdapter mMinitopicAdapter = null;
    /**
     * Shared by the extended reply (first batch), ReviewsAjaxCallback (further pages) and the
     * review broadcast, which updates it in place. Topic2Utils.displayReviews renders whatever it
     * holds.
     */
    private List<Review> mReviewsList = new ArrayList<>();
    private HashMap<String, Boolean> mExtendedReviewIds = new HashMap<>();
    /**
     * Starts at 0, and getMoreReviews increments it before each request, so the first "see more"
     * asks for page 1. The first batch comes with the extended reply.
     */
    private int iReviewPage = 0;
    /**
     * Lets displayExtendedInfo render reviews only once a reply has filled mReviewsList.
     */
    private boolean bGotReviews = false;
    private boolean mBookMarked = false;
    /**
     * The trip the bookmark button adds to or removes from. It is replaced by the active trip id
     * when the active trip broadcast arrives.
     */
    private long mTripId = 0;
    /**
     * addToTrip treats map type 2 like the active trip and adds directly instead of opening a trip
     * picker.
     */
    private int mParentMapType = 1;
    private MinitopicMyReviewBroadCastReceiver mMyReviewBroadCastReceiver = null;
    private UpdateActiveTripReceiver updateActiveTripReceiver = null;
    private UpdateHotelPriceReceiver updateHotelPriceReceiver = null;

    private String mRatingValue;
    private String mReviewsNumber;
    private GogoUIUtils.ThemeColors.ThemeColor mTheme;
    private String mAdditionalInfo;
    private String mTravelUnit;
    private String mLat;
    private String mLng;
    private View mRootView;
    /**
     * True once an extended reply has been stored. Because the instance is retained, onCreateView
     * checks it to redraw instead of requesting again.
     */
    private boolean usedExtendedCallback = false;

    private Button mButtonBookNow = null;
    private Button mButtonReserve = null;
    /**
     * Set by getBottomActionBarFromMapFragment once the Book Now and Reserve buttons have been
     * looked up. Until then displayBottomActionBarButtons only updates the price row.
     */
    private boolean mButtonsInitialized = false;
    /**
     * Whole-number price kept as a string. Blank or "0" counts as no price, and any other value is
     * parsed with Integer.valueOf.
     */
    private String hotelPrice = null;
    private String affiliateUrl = null;
    private String proxyBookingUrl = null;
    /**
     * Epoch-second strings for the hotel stay. They come from HotelsDatesManager, or from the
     * 21-day default in onCreate, and are sent with hotel requests and book-now analytics.
     */
    private String hotelCheckin = null;
    private String hotelCheckout = null;
    /**
     * Ensure the fade-in of a bottom button runs once per trip from collapsed to expanded or
     * anchored. Both are cleared when the panel collapses.
     */
    private boolean isAnchoredAndAnimated = false;
    private boolean isExpandedAndAnimated = false;
    private FrameLayout mBottomActionbarFrameLayout = null;
    private SlidingUpPanelLayout.PanelState mPanelState = null;
    private boolean mTabletLandscapeTypeChanged = false;

    private String mTribeFilter = null;

    /**
     * Bitmaps of postcards just made for this place, taken from the application object by
     * addNewTempPhoto. They are shown ahead of server photos.
     */
    private List<Bitmap> mNewPostcardBitmaps = null;

    /**
     * The remove flag is stored as the starting bookmarked state, and rate becomes the initial
     * hotel price string. Every value goes into the arguments bundle, so onCreate can read it back
     * after the system re-creates the fragment.
     */
    public static MinitopicFragment newInstance(String place, String distance,
                                                String type, String id, long myTripId, boolean remove,
                                                int mapType, String rate, String proxyBookingUrl,
                                                String tribeFilter) {
        MinitopicFragment f = new MinitopicFragment();

        Bundle args = new Bundle();

        args.putString(STRING_PLACE, place);
        args.putString(STRING_DISTANCE, distance);
        args.putString(STRING_TYPE, type);
        args.putString(STRING_ID, id);
        args.putLong(STRING_MY_TRIP_ID, myTripId);
        args.putBoolean(STRING_TRIP_REMOVE, remove);
        args.putInt(STRING_MAP_TYPE, mapType);
        args.putString(STRING_RATE, rate);
        args.putString(STRING_PROXY_BOOKING_URL, proxyBookingUrl);
        args.putString(STRING_TRIBE_FILTER, tribeFilter);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps fields such as mTopicInformation, mMedias and mReviewsList across rotation.
        // onCreate then runs once per instance, not once per view.
        setRetainInstance(true);

        mDistance = getArguments().getString(STRING_DISTANCE);
        mPlaceName = getArguments().getString(STRING_PLACE);
        mPlaceType = getArguments().getString(STRING_TYPE);
        mPlaceId = getArguments().getString(STRING_ID);
        mTripId = getArguments().getLong(STRING_MY_TRIP_ID);
        // The "trip_remove" argument means the place is already in the trip. onCreateView uses it
        // to show the bookmarked icon.
        mBookMarked = getArguments().getBoolean(STRING_TRIP_REMOVE);
        mParentMapType = getArguments().getInt(STRING_MAP_TYPE);
        hotelPrice = getArguments().getString(STRING_RATE);
        proxyBookingUrl = getArguments().getString(STRING_PROXY_BOOKING_URL);
        mTribeFilter = getArguments().getString(STRING_TRIBE_FILTER);

        mAQ = new AQuery(getActivity());

        // The category id picks the theme used for colours, selectors, bitmaps and rating bar
        // drawables throughout the page.
        int categoryType = GogoUtils.getCategoryIdForString(mPlaceType);
        mTheme = GogoUIUtils.ThemeColors.get(categoryType);

        // The user's own review can only be fetched when logged in. If login happens later,
        // mOnLoginListener sends the same request when "gogotoken" changes.
        if (mPlaceId != null) {
            if (GogoUtils.isLoggedIn()) {
                ZalrezaAPI.getInstance().getMyPlaceReview(mAQ, mPlaceId, mPlaceType,
                        new MyReviewAjaxCallback());
            }
        }

        // Dates are stored per place name. A pair whose two values are both null means none have
        // been chosen yet.
        Pair<String, String> datesPair = HotelsDatesManager.getDatesByLocation(mPlaceName);
        hotelCheckin = datesPair.first;
        hotelCheckout = datesPair.second;
        if ((hotelCheckin == null) && (hotelCheckout == null)) {
            // If checkin/checkout are not set yet - we set them to +21 days and +22 days
            // since midnight (calendar instance is normalized throug this method)
            final GregorianCalendar checkinDate = new GregorianCalendar();
            // normalizeDate is called before adding days, so check-in lands on a day boundary 21
            // days out and check-out on the next one.
            GogoUtils.normalizeDate(checkinDate);
            checkinDate.add(Calendar.DATE, 21);
            final GregorianCalendar checkoutDate = (GregorianCalendar) checkinDate.clone();
            checkoutDate.add(Calendar.DATE, 1);
            // Dividing milliseconds by 1000 gives epoch seconds. Check-out is one calendar day
            // after check-in, which is normally 86400 seconds later.
            hotelCheckin = String.valueOf(checkinDate.getTimeInMillis() / 1000);
            hotelCheckout = String.valueOf(checkoutDate.getTimeInMillis() / 1000);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_minitopic,
                container, false);
        mRootView = rootView;
        // A new AQuery is made for the current activity, because the retained fragment may outlive
        // the activity used in onCreate.
        mAQ = new AQuery(getActivity());

        TextView tvPlaceName = (TextView) rootView
                .findViewById(R.id.mini_topic_place_name);
        TextView tvDistance = (TextView) rootView
                .findViewById(R.id.mini_topic_distance);
        mDividerOnTopOfPhotos = rootView.findViewById(R.id.mini_topic_divider_on_top_of_photo_wrapper);

        mMinitopicScrollView = (MinitopicScrollView) rootView
                .findViewById(R.id.mini_topic_scroll_view);

        mPhotoWrapper = rootView.findViewById(R.id.mini_topic_photos_wrapper);
        ivPhoto1 = (ImageView) rootView.findViewById(R.id.mini_topic_photo_1);
        ivPhoto2 = (ImageView) rootView.findViewById(R.id.mini_topic_photo_2);
        ivPhoto3 = (ImageView) rootView.findViewById(R.id.mini_topic_photo_3);
        flPhotoOverlay = (FrameLayout) rootView.findViewById(R.id.mini_topic_photos_overlay);
        tvPhotoCount = (TextViewPlus) rootView.findViewById(R.id.mini_topic_photos_count);
        flPhoto1Wrapper = (FrameLayout) rootView.findViewById(R.id.mini_topic_photo_1_wrapper);
        flPhoto2Wrapper = (FrameLayout) rootView.findViewById(R.id.mini_topic_photo_2_wrapper);
        flPhoto3Wrapper = (FrameLayout) rootView.findViewById(R.id.mini_topic_photo_3_wrapper);


        mDividerOnTopOfTribes = rootView.findViewById(R.id.mini_topic_divider_on_top_of_tribescore);
        tribeHeader = (TextView) rootView.findViewById(R.id.mini_topic_tribe_header);
        llTribeScoreSection = (LinearLayout)rootView.findViewById(R.id.mini_topic_tribescore_section);
        llTribeScoreList = (LinearLayout) rootView
                .findViewById(R.id.mini_topic_tribe_score_list);

        mDividerOnTopOfReviews = rootView.findViewById(R.id.mini_topic_divider_on_top_of_reviews);

        LinearLayout postcardButton = (LinearLayout) rootView
                .findViewById(R.id.topic2_postcard_layout);
        LinearLayout bookmarkButton = (LinearLayout) rootView
                .findViewById(R.id.topic2_bookmark_layout);
        LinearLayout shareButton = (LinearLayout) rootView
                .findViewById(R.id.topic2_share_layout);
        ivBookmarkImage = (ImageView) rootView
                .findViewById(R.id.topic2_bookmark_image);
        View llExistingReviewWrapper = rootView.findViewById(R.id.topic2_user_review_wrapper);
        rbUserRateBar = (RatingBar) rootView
                .findViewById(R.id.topic2_user_rate_bar);
        ivReviewsLoading = (ImageView) rootView.findViewById(R.id.topic2_reviews_progress_bottom);
        btnSeeMore = (Button) rootView.findViewById(R.id.topic2_see_more_reviews_button);
        llReviewSummaryWrapper = (LinearLayout) rootView.findViewById(R.id.topic2_review_summary_wrapper);
        rbRatingBar = (RatingBar) rootView.findViewById(R.id.mini_topic_rating);
        tvReviewsNum = (TextView) rootView.findViewById(R.id.mini_topic_num_reviews);

        // The overlay over the third photo carries the "+N" count and takes the category's overlay
        // colour.
        flPhotoOverlay.setBackgroundResource(mTheme.photoOverlayColor);

        if (!StringUtils.isNullOrBlank(mPlaceName)) {
            tvPlaceName.setText(mPlaceName);
        }
        if (!StringUtils.isNullOrBlank(mDistance)) {
            tvDistance.setText(mDistance);
        }
        postcardButton.setOnClickListener(new AddPhotoListener());
        bookmarkButton.setOnClickListener(new BookmarkClickListener());
        shareButton.setOnClickListener(new ShareClickListener());
        rbUserRateBar.setOnRatingBarChangeListener(ratingChangeListener);
        llExistingReviewWrapper.setOnClickListener(reviewClickListener);
        btnSeeMore.setOnClickListener(seeMoreClickListener);

        postcardButton.setBackgroundResource(mTheme.semiTransparentSelector);
        bookmarkButton.setBackgroundResource(mTheme.semiTransparentSelector);
        shareButton.setBackgroundResource(mTheme.semiTransparentSelector);

        // Static icon frame matching the starting state. Animated frames are used only when the
        // user or a broadcast changes it.
        if (mBookMarked) {
            setBookmark(BOOKMARK_REMOVE);
        } else {
            setBookmark(BOOKMARK_ADD);
        }

        if (mMinitopicScrollView != null) {
            mMinitopicScrollView
                    .setOnScrollChangedListener(mOnScrollChangedListener);
            // Shares vertical drags between the scroll view and its parent. On down, the parent is
            // stopped from intercepting if the content can scroll. On a downward move the parent
            // is allowed to take the gesture again, but only when sv.mLastT is zero and a view
            // pager has been set. On up, interception is released for content that cannot scroll.
            mMinitopicScrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    MinitopicScrollView sv = (MinitopicScrollView) view;

                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mPosY = motionEvent.getY();
                            if (sv.isScrollable())
                                view.getParent()
                                        .requestDisallowInterceptTouchEvent(
                                                true);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            mCurPosY = motionEvent.getY();
                            // Example: down at y=100 and move to y=103 gives +3, which is downward
                            // and larger than the 1-pixel threshold. An upward move (negative
                            // difference) never releases the parent here.
                            if (mCurPosY - mPosY > 0
                                    && (Math.abs(mCurPosY - mPosY) > 1)
                                    && sv.mLastT == 0
                                    && mGogoViewPager != null) {
                                view.getParent()
                                        .requestDisallowInterceptTouchEvent(
                                                false);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            if (!sv.isScrollable())
                                view.getParent()
                                        .requestDisallowInterceptTouchEvent(
                                                false);
                            break;
                    }

                    if (sv.isScrollable()) {
                        sv.onTouchEvent(motionEvent);
                    }

                    // Returning true consumes each event, so the view's own onTouchEvent would not
                    // run. That is why it is called explicitly above, and only when the content
                    // can scroll.
                    return true;
                }
            });

        }

        // After rotation the retained data is drawn again without a network call, and the bottom
        // bar is refreshed if a panel state was passed earlier. Otherwise the request goes out,
        // and hotels also send the check-in and check-out dates.
        if (usedExtendedCallback) {
            if (mPanelState != null) {
                displayBottomActionBarButtons(mPanelState);
            }
            displayExtendedInfo();
        } else {
            if (mPlaceType.equals("Hotel")) {
                ZalrezaAPI.getInstance().getPlaceExtendedInformation(mAQ, mPlaceId, mPlaceType,
                        hotelCheckin, hotelCheckout, false, mTribeFilter,
                        new ExtendedInfoAjaxCallback());
            } else {
                ZalrezaAPI.getInstance().getPlaceExtendedInformation(mAQ, mPlaceId, mPlaceType,
                        mTribeFilter, new ExtendedInfoAjaxCallback());
            }
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // New postcard bitmaps must be taken from the application object before displayPhotos
        // runs, or a photo just created would not appear until the next resume.
        addNewTempPhoto();
        displayPhotos();
        // Puts the user's saved rating back on the bar, undoing any change left over from an
        // unfinished rating animation or a logged-out tap.
        rbUserRateBar.setRating(currentRating);
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // All three receivers and the preference listener are registered on the attach context and
        // removed in onDetach. Each is nulled there, so a detach can't unregister it twice.
        IntentFilter intentFilterUpdateTrip = new IntentFilter("com.zalreza.gogodroid.active_trip_update");
        updateActiveTripReceiver = new UpdateActiveTripReceiver();
        context.registerReceiver(updateActiveTripReceiver, intentFilterUpdateTrip);

        // Carries a "review" and a "placeInfo" JSON string, handled by
        // MinitopicMyReviewBroadCastReceiver for this place only.
        IntentFilter filter = new IntentFilter("com.zalreza.gogodroid.update_review");
        mMyReviewBroadCastReceiver = new MinitopicMyReviewBroadCastReceiver();
        context.registerReceiver(mMyReviewBroadCastReceiver, filter);

        IntentFilter intentFilterUpdateHotelPrice = new IntentFilter(
                "com.zalreza.gogodroid.update_hotel_price");
        updateHotelPriceReceiver = new UpdateHotelPriceReceiver();
        // Only this app's own price broadcast may set the booking URL that Book opens.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(updateHotelPriceReceiver, intentFilterUpdateHotelPrice, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(updateHotelPriceReceiver, intentFilterUpdateHotelPrice);
        }

        // Watches the default preferences so a login, seen as a change to "gogotoken", reloads the
        // user's own review.
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        sp.registerOnSharedPreferenceChangeListener(mOnLoginListener);

    }

    @Override
    public void onDetach() {
        if (mMyReviewBroadCastReceiver != null) {
            // Unregistering happens before super.onDetach, while getActivity still returns the
            // activity the receivers were registered with.
            getActivity().unregisterReceiver(mMyReviewBroadCastReceiver);
            mMyReviewBroadCastReceiver = null;
        }
        if (updateActiveTripReceiver != null) {
            getActivity().unregisterReceiver(updateActiveTripReceiver);
            updateActiveTripReceiver = null;
        }
        if (updateHotelPriceReceiver != null) {
            getActivity().unregisterReceiver(updateHotelPriceReceiver);
            updateHotelPriceReceiver = null;
        }

        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        sp.unregisterOnSharedPreferenceChangeListener(mOnLoginListener);

        super.onDetach();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful sign-in started by startPostcard resumes the postcard flow. Request code
        // 4015 is the one ShareClickListener uses for its share chooser.
        if (requestCode == GogoGlobals.GENERIC_SIGNIN_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                startPostcard();
            }
        } else if (requestCode == 4015) {
            // This is to nudge the user to rate the app after share
            NudgeHelper.nudgeRatingAfterShare(getActivity());
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    public MinitopicScrollView getMinitopicScrollView() {
        return mMinitopicScrollView;
    }

    public void setViewPager(GogoViewPager gogoViewPager) {
        mGogoViewPager = gogoViewPager;
    }

    public void setMinitopicAdapter(MinitopicAdapter minitopicAdapter) {
        mMinitopicAdapter = minitopicAdapter;
    }

    /**
     * Receives the bottom action bar from its owner and caches the Book Now and Reserve buttons.
     * The panel state and tablet flag are kept for redraws after later replies or price
     * broadcasts. When the tablet layout type has changed, only the first visible button found is
     * hidden, checking Reserve before Book Now.
     */
    public void getBottomActionBarFromMapFragment(
            FrameLayout bottomActionbarFrameLayout,
            SlidingUpPanelLayout.PanelState panelState, boolean tabletLandscapeTypeChanged) {
        mPanelState = panelState;
        mBottomActionbarFrameLayout = bottomActionbarFrameLayout;
        mTabletLandscapeTypeChanged = tabletLandscapeTypeChanged;
        mButtonBookNow = (Button) mBottomActionbarFrameLayout
                .findViewById(R.id.minitopic_bottom_book_button);
        mButtonReserve = (Button) mBottomActionbarFrameLayout
                .findViewById(R.id.minitopic_bottom_reserve_now_button);
        mButtonsInitialized = true;

        if (mTabletLandscapeTypeChanged) {
            if (mButtonReserve != null
                    && mButtonReserve.getVisibility() == View.VISIBLE) {
                mButtonReserve.setVisibility(View.GONE);
            } else if (mButtonBookNow != null
                    && mButtonBookNow.getVisibility() == View.VISIBLE) {
                mButtonBookNow.setVisibility(View.GONE);
            }
        }
        displayBottomActionBarButtons(panelState);
    }

    /**
     * Shows the price row when hotelPrice is non-blank and not zero: "0" hides it, and "129" shows
     * it through R.string.hotel_price. Once the buttons are known, the place type decides which
     * button may appear, and the panel state decides visibility and whether it fades in.
     */
    private void displayBottomActionBarButtons(
            SlidingUpPanelLayout.PanelState panelState) {
        final View viewHotelPriceWrapper = mBottomActionbarFrameLayout
                .findViewById(R.id.minitopic_bottom_hotel_price_wrapper);
        TextView tvHotelPriceView = (TextView) mBottomActionbarFrameLayout
                .findViewById(R.id.minitopic_bottom_hotel_price);
        final boolean bHaveHotelPrice = !StringUtils.isNullOrBlank(hotelPrice)
                && Integer.valueOf(hotelPrice) != 0;
        if (!bHaveHotelPrice) {
            viewHotelPriceWrapper.setVisibility(View.GONE);
        } else {
            viewHotelPriceWrapper.setVisibility(View.VISIBLE);
            tvHotelPriceView.setText(getString(R.string.hotel_price,
                    hotelPrice));
        }

        if (mButtonsInitialized) {
            Animation animationFadeIn = AnimationUtils.loadAnimation(
                    getActivity(), R.anim.slide_in);
            Animation animationFadeOut = AnimationUtils.loadAnimation(
                    getActivity(), R.anim.slide_out);
            // Falls back to the type in the extended reply when no type came in the arguments.
            // With no type at all, the buttons are left as they are.
            JSONObject jsonPlaceInfo = GogoUtils.getJSONObject(mTopicInformation,
                    STRING_PLACE);
            if (mPlaceType == null) {
                mPlaceType = GogoUtils.getJSONString(jsonPlaceInfo, STRING_TYPE);
            }
            if (mPlaceType == null) {
                return;
            }

            // We set on click listeners for book and resrve buttons so they do
            // their
            // respective actions
            switch (mPlaceType) {
                case "Restaurant":
                    // The bar is shared by all the pages: a hotel's Book Now goes.
                    mButtonBookNow.setVisibility(View.GONE);
                    affiliateUrl = GogoUtils.getJSONString(jsonPlaceInfo,
                            "affiliate_url");
                    if (StringUtils.isNullOrBlank(affiliateUrl)) {
                        mButtonReserve.setVisibility(View.GONE);
                        increaseSharePhotoEditWrapperMargin(false);
                    } else {
                        // A collapsed panel resets both animation flags, fades the button out only
                        // if it was showing, and makes it INVISIBLE. The break leaves the switch
                        // before the click listener and colour are set.
                        if (panelState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                            isExpandedAndAnimated = false;
                            isAnchoredAndAnimated = false;
                            if (mButtonReserve.getVisibility() == View.VISIBLE) {
                                mButtonReserve.startAnimation(animationFadeOut);
                            }
                            mButtonReserve.setVisibility(View.INVISIBLE);
                            increaseSharePhotoEditWrapperMargin(false);
                            break;
                        }
                        // Example: collapsed, then expanded, fades in and sets
                        // isExpandedAndAnimated. Moving on to anchored then skips the fade because
                        // that flag is still true. Only another collapse re-arms the animation.
                        if (panelState == SlidingUpPanelLayout.PanelState.EXPANDED
                                && !isAnchoredAndAnimated
                                && !isExpandedAndAnimated) {
                            mButtonReserve.startAnimation(animationFadeIn);
                            isExpandedAndAnimated = true;
                        } else if (panelState == SlidingUpPanelLayout.PanelState.ANCHORED
                                && !isExpandedAndAnimated
                                && !isAnchoredAndAnimated) {
                            mButtonReserve.startAnimation(animationFadeIn);
                            isAnchoredAndAnimated = true;
                        }
                        mButtonReserve.setVisibility(View.VISIBLE);
                        mButtonReserve.setOnClickListener(reserveClickListener);
                        increaseSharePhotoEditWrapperMargin(true);
                        mButtonReserve.setBackgroundColor(getResources()
                                .getColor(R.color.restaurants_color));
                    }
                    break;
                case "Hotel":
                    // The bar is shared by all the pages: a restaurant's Find a table goes.
                    mButtonReserve.setVisibility(View.GONE);
                    // Book Now needs both a booking URL and a non-zero price. Without either, the
                    // price row, the button and the extra bottom margin are removed.
                    if (proxyBookingUrl == null || proxyBookingUrl.length() <= 0
                            || !bHaveHotelPrice) {
                        viewHotelPriceWrapper.setVisibility(View.GONE);
                        mButtonBookNow.setVisibility(View.GONE);
                        increaseSharePhotoEditWrapperMargin(false);
                    } else {
                        // When collapsed, only the price row is faded out and made INVISIBLE. The
                        // Book Now button keeps its current visibility, and the bottom margin
                        // stays in place.
                        if (panelState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                            isExpandedAndAnimated = false;
                            isAnchoredAndAnimated = false;
                            if (mButtonBookNow.getVisibility() == View.VISIBLE) {
                                viewHotelPriceWrapper
                                        .startAnimation(animationFadeOut);
                            }
                            viewHotelPriceWrapper.setVisibility(View.INVISIBLE);
                            increaseSharePhotoEditWrapperMargin(true);
                            break;
                        }
                        if (panelState == SlidingUpPanelLayout.PanelState.EXPANDED
                                && !isAnchoredAndAnimated
                                && !isExpandedAndAnimated) {
                            viewHotelPriceWrapper.startAnimation(animationFadeIn);
                            isExpandedAndAnimated = true;
                        } else if (panelState == SlidingUpPanelLayout.PanelState.ANCHORED
                                && !isExpandedAndAnimated
                                && !isAnchoredAndAnimated) {
                            viewHotelPriceWrapper.startAnimation(animationFadeIn);
                            isAnchoredAndAnimated = true;
                        }
                        viewHotelPriceWrapper.setVisibility(View.VISIBLE);
                        mButtonBookNow.setVisibility(View.VISIBLE);
                        mButtonBookNow.setOnClickListener(bookClickListener);
                        increaseSharePhotoEditWrapperMargin(true);
                        mButtonBookNow.setBackgroundColor(getResources()
                                .getColor(R.color.hotels_color));
                    }
                    break;
                default:
                    // Types other than Restaurant and Hotel get no price row and no booking
                    // button. The null checks cover a bar whose layout lacks either button.
                    viewHotelPriceWrapper.setVisibility(View.GONE);
                    if (mButtonReserve != null) {
                        mButtonReserve.setVisibility(View.GONE);
                    }
                    if (mButtonBookNow != null) {
                        mButtonBookNow.setVisibility(View.GONE);
                    }
                    increaseSharePhotoEditWrapperMargin(false);
                    break;
            }
        }
    }

    /**
     * Sends the extended request again when an earlier reply was dropped, because the adapter was
     * about to die, or when no data has arrived yet. Otherwise it does nothing. It clears
     * mCanceledFlag once the request is sent.
     */
    public void refetchData() {
        if (mCanceledFlag || mTopicInformation == null) {
            if (mPlaceType.equals("Hotel")) {
                ZalrezaAPI.getInstance().getPlaceExtendedInformation(mAQ, mPlaceId, mPlaceType,
                        hotelCheckin, hotelCheckout, false, mTribeFilter,
                        new ExtendedInfoAjaxCallback());
            } else {
                ZalrezaAPI.getInstance().getPlaceExtendedInformation(mAQ, mPlaceId, mPlaceType,
                        mTribeFilter, new ExtendedInfoAjaxCallback());
            }
            mCanceledFlag = false;
        }
    }

    /**
     * Copies the travel unit, average rating, review count and subtype label from the place object
     * into fields. displayLatestAvgRatingAndCount calls it again after a review update, so the
     * values reflect the latest mTopicInformation.
     */
    private void getTextDataFromExtendedCallback(JSONObject jsonPlaceInfo) {
        mTravelUnit = GogoUtils.getJSONString(jsonPlaceInfo, STRING_TRAVEL_UNIT);
        mRatingValue = GogoUtils.getJSONString(jsonPlaceInfo, STRING_AVG_RATING);
        mReviewsNumber = GogoUtils.getJSONString(jsonPlaceInfo, STRING_REVIEW_COUNT);
        String placeType = GogoUtils.getJSONString(jsonPlaceInfo, STRING_TYPE);
        final Topic2Utils.TopicTypeInfo ttInfo = Topic2Utils.getTopicTypeInfo(getActivity(), jsonPlaceInfo, placeType);
        mAdditionalInfo = ttInfo.strSubType;
    }

    /**
     * Fills the section above the tribe scores: hours, review summary (drawn without animation
     * here), rating, subtype, address, phone and the More info button. It also hooks up the
     * directions and dial icons and starts the reviews loading animation.
     */
    private void populateUIElementsAboveTribeScore(View rootView,
                                                   JSONObject jsonPlaceInfo) {
        TextView tvAdditionalInfo = (TextView) rootView
                .findViewById(R.id.mini_topic_additional_info);
        final TextView tvPlaceAddress = (TextView) rootView.findViewById(R.id.mini_topic_address);
        TextView tvPlaceAddressHint = (TextView) rootView.findViewById(R.id.mini_topic_address_hint);
        final TextView tvPlacePhone = (TextView) rootView.findViewById(R.id.mini_topic_phone);
        TextView tvPlacePhoneHint = (TextView) rootView.findViewById(R.id.mini_topic_phone_hint);
        ImageView placeAddressIcon = (ImageView) rootView.findViewById(R.id.mini_topic_page_address_icon);
        final ImageView placePhoneIcon = (ImageView) rootView.findViewById(R.id.mini_topic_page_phone_icon);
        Button buttonMoreInfo = (Button) rootView.findViewById(R.id.mini_topic_more_info);

        boolean bHoursDisplayed = Topic2Utils.displayHoursPanel(
                jsonPlaceInfo, rootView, getResources());

        Topic2Utils.displayReviewSummaryPanel(false, llReviewSummaryWrapper, mTopicInformation, getResources(), mTheme);

        rbRatingBar.setProgressDrawable(mTheme.getTopicUserReviewRatingBar());

        if (!StringUtils.isNullOrBlank(mAdditionalInfo)) {
            tvAdditionalInfo.setText(mAdditionalInfo);
        } else {
            tvAdditionalInfo.setText(getString(R.string.empty));
        }

        displayLatestAvgRatingAndCount();

        final String placePhone = GogoUtils.getJSONString(jsonPlaceInfo,
                STRING_PHONE);
        String placeAddress = null;
        // Coordinates are kept as strings in fields because the directions click handler builds
        // its URL from them later.
        final JSONObject addressObj = GogoUtils.getJSONObject(jsonPlaceInfo, STRING_ADDRESS);
        if (addressObj != null) {
            placeAddress = GogoUtils.getJSONString(addressObj, STRING_ADDRESS);
            double lat = GogoUtils.getJSONDouble(addressObj, STRING_LAT);
            double lng = GogoUtils.getJSONDouble(addressObj, STRING_LNG);
            mLat = String.valueOf(lat);
            mLng = String.valueOf(lng);
        }

        // The divider above the photos has nothing to separate when address, phone and hours are
        // all missing.
        if (StringUtils.isNullOrBlank(placeAddress)
                && StringUtils.isNullOrBlank(placePhone) && !bHoursDisplayed) {
            mDividerOnTopOfPhotos.setVisibility(View.GONE);
        }

        if (!StringUtils.isNullOrBlank(placeAddress)) {
            tvPlaceAddress.setText(placeAddress);
            tvPlaceAddressHint.setVisibility(View.VISIBLE);
            placeAddressIcon.setVisibility(View.VISIBLE);
        } else {
            tvPlaceAddress.setVisibility(View.GONE);
            tvPlaceAddressHint.setVisibility(View.GONE);
            placeAddressIcon.setVisibility(View.GONE);
        }

        if (!StringUtils.isNullOrBlank(placePhone)) {
            tvPlacePhone.setText(placePhone);
            tvPlacePhoneHint.setVisibility(View.VISIBLE);
            placePhoneIcon.setVisibility(View.VISIBLE);
        } else {
            tvPlacePhone.setVisibility(View.GONE);
            tvPlacePhoneHint.setVisibility(View.GONE);
            placePhoneIcon.setVisibility(View.GONE);
        }

        // The More info button stays hidden unless TopicMoreInfoFragment finds extra details in
        // the place object.
        if (TopicMoreInfoFragment.hasMoreInfo(jsonPlaceInfo)) {
            buttonMoreInfo.setBackgroundResource(mTheme.transparentButton);
            buttonMoreInfo.setTextColor(mTheme.getTextColorSelector());
            buttonMoreInfo.setVisibility(View.VISIBLE);
            buttonMoreInfo.setOnClickListener(moreInfoClickListener);
        }

        placeAddressIcon.setImageBitmap(mTheme.getDirectionBitmap());
        placePhoneIcon.setImageBitmap(mTheme.getPhoneBitmap());

        placeAddressIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The intent targets the maps activity class directly. When that app is not
                // installed, startActivity throws ActivityNotFoundException and a toast explains
                // the failure.
                try {
                    // Open navigation app if installed
                    Intent intent = new Intent(
                            android.content.Intent.ACTION_VIEW, Uri
                            .parse("http://maps.google.com/maps?daddr="
                                    + mLat + "," + mLng));
                    intent.setClassName("com.google.android.apps.maps",
                            "com.google.android.maps.MapsActivity");
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {

                    String strMapError = getString(R.string.map_directions_error);

                    Toast toast = Toast.makeText(
                            getActivity(), strMapError,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });

        placePhoneIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL only fills in the number, and the chooser lets the user pick the
                // dialer. An IllegalStateException is only logged.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + placePhone));
                try {
                    startActivity(Intent.createChooser(callIntent, null));
                } catch (IllegalStateException ex) {
                    Log.d(TAG, ex.toString());
                }
            }
        });

        ((AnimationDrawable) ivReviewsLoading.getDrawable()).start();
        btnSeeMore.setBackgroundResource(mTheme.transparentButton);
        btnSeeMore.setTextColor(mTheme.getTextColorSelector());
    }

    /**
     * Takes the application object's postcard bitmaps only when they belong to this place, appends
     * them, and clears the application fields so they are taken once. Example: two bitmaps for
     * place "42" while mPlaceId is "42" are both appended. Bitmaps for another id are left for
     * that place.
     */
    private void addNewTempPhoto() {
        GogoDroidApplication app = GogoDroidApplication.getApp();
        if ((app.mNewPostcardBitmaps != null)
                && (app.mNewPostcardPlaceId != null)
                && app.mNewPostcardPlaceId.equals(mPlaceId)) {
            if (mNewPostcardBitmaps == null) {
                mNewPostcardBitmaps = new ArrayList<Bitmap>();
            }
            int iNumNewPostcards = app.mNewPostcardBitmaps.size();
            for (int i = 0; i < iNumNewPostcards; ++i) {
                Bitmap bmNewPostcard = app.mNewPostcardBitmaps.get(i);
                mNewPostcardBitmaps.add(bmNewPostcard);
            }
            app.mNewPostcardBitmaps = null;
            app.mNewPostcardPlaceId = null;
        }
    }

    /**
     * Adds 50 dp of bottom margin when a bottom bar button is visible, so the last content is not
     * hidden behind it, and removes the margin otherwise. It does nothing before the view exists.
     */
    private void increaseSharePhotoEditWrapperMargin(boolean addMargin) {
        if (mRootView != null) {
            final LinearLayout ll = (LinearLayout) mRootView
                    .findViewById(R.id.mini_topic_bottom_margin_holder);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (addMargin) {
                layoutParams.setMargins(
                        0,
                        0,
                        0,
                        Math.round(GogoUIUtils.convertDpToPixel(
                                50.0F,
                                getActivity())));
            } else {
                layoutParams.setMargins(0, 0, 0, 0);
            }
            ll.setLayoutParams(layoutParams);
        }
    }

    /**
     * Order matters: the text fields must be read before populateUIElementsAboveTribeScore uses
     * mAdditionalInfo. Reviews are drawn here only if a reply already filled the list.
     */
    private void displayExtendedInfo() {
        final JSONObject placeInfo = GogoUtils.getJSONObject(mTopicInformation, STRING_PLACE);
        final JSONArray jsonTopTribes = GogoUtils.getJSONArray(placeInfo, "top_tribes");
        getTextDataFromExtendedCallback(placeInfo);
        populateUIElementsAboveTribeScore(mRootView, placeInfo);
        displayTribeScores(jsonTopTribes);
        displayPhotos();
        Topic2Utils.displayUserReviewPanel(jsonReview, mRootView, mAQ, mTheme, getResources());

        // If we already got reviews - display them. Otherwise - the reviews
        // will be added when reviews callback is called.
        if (bGotReviews) {
            Topic2Utils.displayReviews(mRootView, mTopicInformation, getActivity(), mAQ,
                    mReviewsList, mTheme);
        }
    }

    /**
     * Fills up to three frames, new postcard bitmaps first and then server photo URLs. Example:
     * one new bitmap and five server photos put the bitmap in frame 0 and server photos 0 and 1 in
     * frames 1 and 2. The total of 6 then shows "+3" on the overlay.
     */
    private void displayPhotos() {
        // Can be reached from onResume or a late reply, so it returns when the fragment is not
        // attached instead of touching resources.
        if (!isAdded()) {
            return;
        }

        int iNumTempImages = 0;
        if (mNewPostcardBitmaps != null) {
            iNumTempImages = mNewPostcardBitmaps.size();
        }


        int iNormalPhotos = 0;
        if (mMedias != null) {
            iNormalPhotos = mMedias.length();
        }

        int iPhotosStoredInDatabase = iNumTempImages + iNormalPhotos;

        if (iPhotosStoredInDatabase > 0) {
            mPhotoWrapper.setVisibility(View.VISIBLE);

            int photoFrames = 0;
            Bitmap[] bmTempPhotos = new Bitmap[MAX_PHOTO_FRAMES];
            String photoURI;
            if (mNewPostcardBitmaps != null) {
                // New postcards fill the first frames, up to MAX_PHOTO_FRAMES.
                for (int i = 0; (i < iNumTempImages) && (i < MAX_PHOTO_FRAMES);
                     ++i) {
                    bmTempPhotos[i] = mNewPostcardBitmaps.get(i);
                    ++photoFrames;
                }
            }
            String[] strNormalPhotoURIs = new String[MAX_PHOTO_FRAMES];
            int iNumEmptyFrames = MAX_PHOTO_FRAMES - photoFrames;
            // The medias index starts at 0 whatever the frame, and each URI goes into the next
            // free frame. A null "topic" URI ends the loop early.
            for (int i = 0; i < iNumEmptyFrames; ++i) {
                photoURI = GogoUtils.getJSONString(
                        GogoUtils.getJSONObject(mMedias, i), "topic");
                if (photoURI == null) {
                    // Didn't get a photo - means that we've already go
                    // all of them
                    break;
                } else {
                    strNormalPhotoURIs[photoFrames] = photoURI;
                    ++photoFrames;
                }
            }

            // A bitmap in a frame takes precedence over its URL. URLs load asynchronously through
            // AQuery with empty_photo as the fallback and a fade-in for network loads. Each
            // visible frame opens the gallery at its own index.
            if ((bmTempPhotos[0] == null) && (strNormalPhotoURIs[0] == null)) {
                flPhoto1Wrapper.setVisibility(View.GONE);
            } else {
                flPhoto1Wrapper.setVisibility(View.VISIBLE);
                if (bmTempPhotos[0] == null) {
                    mAQ.id(ivPhoto1).image(strNormalPhotoURIs[0],
                            false, true, 0, R.drawable.empty_photo, null,
                            AQuery.FADE_IN_NETWORK);
                } else {
                    ivPhoto1.setImageBitmap(bmTempPhotos[0]);
                }
                flPhoto1Wrapper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startGallery(0);
                    }
                });
            }

            if ((bmTempPhotos[1] == null) && (strNormalPhotoURIs[1] == null)) {
                flPhoto2Wrapper.setVisibility(View.GONE);
            } else {
                flPhoto2Wrapper.setVisibility(View.VISIBLE);

                if (bmTempPhotos[1] == null) {
                    mAQ.id(ivPhoto2).image(strNormalPhotoURIs[1],
                            false, true, 0, R.drawable.empty_photo, null,
                            AQuery.FADE_IN_NETWORK);
                } else {
                    ivPhoto2.setImageBitmap(bmTempPhotos[1]);
                }
                flPhoto2Wrapper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startGallery(1);
                    }
                });

            }

            if ((bmTempPhotos[2] == null) && (strNormalPhotoURIs[2] == null)) {
                flPhoto3Wrapper.setVisibility(View.GONE);
            } else {
                flPhoto3Wrapper.setVisibility(View.VISIBLE);

                if (bmTempPhotos[2] == null) {
                    mAQ.id(ivPhoto3).image(strNormalPhotoURIs[2],
                            false, true, 0, R.drawable.empty_photo, null,
                            AQuery.FADE_IN_NETWORK);
                } else {
                    ivPhoto3.setImageBitmap(bmTempPhotos[2]);
                }
                flPhoto3Wrapper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startGallery(2);
                    }
                });

            }

            // Shows the divider above the tribe section only when at least one frame got a photo.
            if (photoFrames == 0) {
                mDividerOnTopOfTribes.setVisibility(View.GONE);
            } else {
                mDividerOnTopOfTribes.setVisibility(View.VISIBLE);
            }

            int photoCount = iNormalPhotos + iNumTempImages;

            if (photoCount > MAX_PHOTO_FRAMES) {
                flPhotoOverlay.setVisibility(View.VISIBLE);
                tvPhotoCount.setText(getString(R.string.plus_number,
                        (photoCount - MAX_PHOTO_FRAMES)));
            } else {
                flPhotoOverlay.setVisibility(View.GONE);
            }
        } else {
            mPhotoWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * Hands the new postcard bitmaps back to the application object for the gallery to use. It
     * passes the medias as a JSON string, an empty array when there are none, together with the
     * tapped frame index.
     */
    private void startGallery(int position) {
        GogoDroidApplication app = GogoDroidApplication.getApp();
        app.mNewPostcardBitmaps = mNewPostcardBitmaps;
        String strPlaceId = GogoUtils.getJSONString(mPlaceInfo, STRING_ID);
        String shareLink = GogoUtils.getJSONString(mPlaceInfo, "url");
        String strMedias = (mMedias != null) ? mMedias.toString() : new JSONArray().toString();
        Intent i = GalleryFragment.getTopicIntent(getActivity(), strPlaceId,
                shareLink, strMedias, position);
        startActivity(i);
    }

    /**
     * This function gets the top tribes array of JSON and adds their scores in
     * it's propper GUI location
     *
     * @param jsonTopTribes The array of the top tribes
     */
    private void displayTribeScores(JSONArray jsonTopTribes) {
        // Returns before the view is used when the fragment is not attached, because the extended
        // reply can arrive at any time.
        if (!isAdded()) {
            return;
        }

        if ((jsonTopTribes != null) && (jsonTopTribes.length() != 0)) {

            llTribeScoreSection.setVisibility(View.VISIBLE);
            tribeHeader.setVisibility(View.VISIBLE);
            mDividerOnTopOfReviews.setVisibility(View.VISIBLE);

            // With tribes present but no server photos, the divider above the photos is hidden as
            // well.
            if (mMedias == null || mMedias.length() == 0) {
                mDividerOnTopOfPhotos.setVisibility(View.GONE);
            }

            tribeHeader.setTextColor(mTheme.getTextColorSelector());

            // Creates the layout for a specific tribe
            LayoutInflater layoutinEnflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            DisplayMetrics dm = getResources().getDisplayMetrics();

            int iCircleColor = getResources().getColor(mTheme.placeColor);

            // Clears earlier rows so drawing again, after rotation or another reply, does not
            // duplicate them.
            llTribeScoreList.removeAllViews();

            int numTopTribes = jsonTopTribes.length();
            // Example: 8 tribes with entry 2 malformed checks indices 0 to 5 and draws five rows.
            // The bad entry is logged and skipped but still counts toward the six.
            for (int i = 0; (i < numTopTribes)
                    && (i < MAX_TRIBE_SCORES_TO_DISPLAY); ++i) {
                boolean bError = false;
                String strTribeName = "";
                int iScaledPercentage = 0;
                try {
                    JSONObject jsonTopTribe = jsonTopTribes.getJSONObject(i);
                    strTribeName = GogoUtils.getJSONString(jsonTopTribe,
                            "short_name");
                    iScaledPercentage = GogoUtils.getJSONInt(jsonTopTribe,
                            "scaled_percentage");
                } catch (JSONException e) {
                    bError = true;
                    Log.d(TAG, e.toString());
                }
                if (!bError) {
                    LinearLayout llTribeScore = (LinearLayout) layoutinEnflater
                            .inflate(R.layout.tribe_score, null);
                    ImageView ivHisto = (ImageView) llTribeScore
                            .findViewById(R.id.tribe_score_image);
                    TextView tvLabel = (TextView) llTribeScore
                            .findViewById(R.id.tribe_score_label);

                    HistoCircle histo = new HistoCircle(dm);
                    histo.setForegroundColor(iCircleColor);
                    histo.setTextColor(0xff6a7682);
                    ivHisto.setImageDrawable(histo);

                    tvLabel.setText(strTribeName);

                    llTribeScoreList.addView(llTribeScore);

                    // ObjectAnimator drives the circle's "percent" property through setPercent,
                    // from 0 to the score over 500 ms, slowing toward the end. Without animation
                    // the final value is set at once.
                    if (mAnimateScores) {
                        ObjectAnimator a = ObjectAnimator.ofInt(histo,
                                "percent", 0, iScaledPercentage);
                        a.setDuration(500);
                        a.setInterpolator(new DecelerateInterpolator());
                        a.start();
                    } else {
                        histo.setPercent(iScaledPercentage);
                    }
                }
            }
        } else {
            llTribeScoreSection.setVisibility(View.GONE);
            tribeHeader.setVisibility(View.GONE);
            mDividerOnTopOfTribes.setVisibility(View.GONE);
            mDividerOnTopOfReviews.setVisibility(View.GONE);
        }
    }

    /**
     * Requests the next page of REVIEW_PAGE_SIZE reviews with the current tribe filter. The AQuery
     * is rebuilt on the current activity first.
     */
    private void getMoreReviews() {
        Activity activity = getActivity();
        mAQ = new AQuery(activity);

        ++iReviewPage;

        ZalrezaAPI.getInstance().getPlaceReviewsAsync(mAQ, mPlaceId, mPlaceType, iReviewPage,
                REVIEW_PAGE_SIZE, mTribeFilter, new ReviewsAjaxCallback());
    }

    /**
     * On HTTP 200 the page's reviews are appended to mReviewsList and bGotReviews is set. Any
     * other status shows the generic server error, and dismissing it finishes the activity. The
     * review list is drawn again in both cases.
     */
    private class ReviewsAjaxCallback extends AjaxCallback<JSONObject> {

        @Override
        public void callback(String url, JSONObject object, AjaxStatus status) {
            if (status.getCode() == HttpURLConnection.HTTP_OK) {

                JSONObject jsonResponse = ZalrezaAPI.getResult(object);
                JSONArray reviews = GogoUtils.getJSONArray(jsonResponse,
                        "reviews");

                Topic2Utils.loadReviews(reviews, false, mReviewsList,
                        mExtendedReviewIds);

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

            Topic2Utils.displayReviews(mRootView, mTopicInformation,
                    getActivity(), mAQ, mReviewsList, mTheme);
        }
    }

    /**
     * Opens the proxy booking URL in a web view. Book-now analytics are sent with the stay dates
     * when the topic data is present, then an event with review and photo counts, item id and
     * region, and then a tracker action. "Dates set" is sent as true every time.
     */
    private View.OnClickListener bookClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Activity activity = getActivity();
            String strTitle = getString(R.string.view_deal);
            Intent intent = WebViewFragment.getWebViewIntentWithUrl(activity,
                    proxyBookingUrl, "view deal", strTitle);
            startActivity(intent);
            if (mTopicInformation != null) {
                Bundle args = new Bundle();
                args.putString("data", mTopicInformation.toString());
                GogoUtils.sendBookNowMixPanelInfo(activity, args, hotelCheckin, hotelCheckout);
            }
            JSONObject jsonEventProp = new JSONObject();
            GogoUtils.putJSONString(jsonEventProp, "Dates set", String.valueOf(true));
            int iReviewsCount = 0;
            if (mTopicInformation != null) {
                iReviewsCount = GogoUtils.getJSONInt(mTopicInformation, "reviews_count");
            }
            GogoUtils.putJSONInt(jsonEventProp, "Reviews count", iReviewsCount);
            int iPhotoCount = 0;
            if (mMedias != null) {
                iPhotoCount = mMedias.length();
            }
            GogoUtils.putJSONInt(jsonEventProp, "Photo count", iPhotoCount);
            GogoUtils.putJSONString(jsonEventProp, "Item ID", mPlaceId);
            GogoUtils.putJSONString(jsonEventProp, "Region Name", mTravelUnit);
            MixPanelHelper.sendMixpanelEvent("Mobile book now tapped", jsonEventProp);
            GogoDroidApplication.getApp().logMobilAppTrackerAction("Book");
        }
    };

    /**
     * Opens the restaurant's affiliate URL, stored by displayBottomActionBarButtons, in a web view
     * titled with the find-a-table string.
     */
    private View.OnClickListener reserveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String strTitle = getString(R.string.find_a_table);
            Intent intent = WebViewFragment.getWebViewIntentWithUrl(getActivity(),
                    affiliateUrl, "find a table", strTitle);
            startActivity(intent);
        }
    };

    /**
     * Passes the whole place object as a JSON string to a themed TopicMoreInfoFragment screen.
     */
    private View.OnClickListener moreInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final JSONObject placeInfo = GogoUtils.getJSONObject(mTopicInformation, STRING_PLACE);
            final String strPlaceInfo = placeInfo.toString();
            final Intent i = new SimpleFragmentActivity.IntentBuilder(getActivity(),
                    TopicMoreInfoFragment.class)
                    .setTheme(GogoUIUtils.getCategoryTheme(mPlaceType))
                    .setTitle(getString(R.string.more_info))
                    .create();
            i.putExtra("placeInfo", strPlaceInfo);
            MinitopicFragment.this.startActivity(i);
        }
    };

    /**
     * Sends an "add tapped" event first. A positive trip id that is the active trip, or any
     * positive id under map type 2, is added directly: the icon animates at once and the server
     * reply either confirms the add or reverts the icon. Otherwise the user picks a trip, or
     * creates one when the account has none.
     */
    private void addToTrip() {
        GogoDroidApplication app = GogoDroidApplication.getApp();

        JSONObject jsonEventProperties = new JSONObject();
        GogoUtils.putJSONString(jsonEventProperties, "Item type", mPlaceType.toLowerCase());
        int iReviewsNumber = 0;
        if (!StringUtils.isNullOrBlank(mReviewsNumber)) {
            iReviewsNumber = Integer.parseInt(mReviewsNumber);
        }
        GogoUtils.putJSONInt(jsonEventProperties, "Review count", iReviewsNumber);
        GogoUtils.putJSONString(jsonEventProperties, "Item ID", mPlaceId);
        GogoUtils.putJSONString(jsonEventProperties, "Added from", "mini topic");
        MixPanelHelper.sendMixpanelEvent("Mobile add tapped", jsonEventProperties);

        if ((mTripId > 0)
                && ((mParentMapType == 2) || (mTripId == app.mActiveTripId))) {
            // Active trip
            animateBookmark(BOOKMARK_ADD);
            ZalrezaAPI.getInstance().addPlaceToTrip(getActivity(), String.valueOf(mTripId),
                    mPlaceId, mPlaceType, new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject object,
                                             AjaxStatus status) {
                            // Only an error whose code is not 500 counts as failure and restores
                            // the add icon. A reply with no error, or with code 500, is handled as
                            // success.
                            if ((status.getError() != null)
                                    && (status.getCode() != HttpURLConnection.HTTP_INTERNAL_ERROR)) {
                                setBookmark(BOOKMARK_ADD);
                                Toast.makeText(getActivity(), getString(R.string.add_place_problems),
                                        Toast.LENGTH_SHORT).show();

                            } else {
                                Toast.makeText(getActivity(), getString(R.string.trip_place_success),
                                        Toast.LENGTH_SHORT).show();
                                mBookMarked = true;

                                GogoUtils.sendTripBroadcast(getActivity(),
                                        BOOKMARK_ADD, mPlaceId, mPlaceType,
                                        mTripId);
                                GogoDroidApplication app = GogoDroidApplication
                                        .getApp();
                                // Long.parseLong needs mPlaceId to be numeric, as the active
                                // trip's place list stores ids as longs.
                                app.addPlaceToActiveTrip(mTripId, Long.parseLong(mPlaceId));

                                int iReviewsNumber = 0;
                                if (!StringUtils.isNullOrBlank(mReviewsNumber)) {
                                    iReviewsNumber = Integer.parseInt(mReviewsNumber);
                                }
                                JSONObject jsonEventProperties = new JSONObject();
                                GogoUtils.putJSONString(jsonEventProperties, "Item type", mPlaceType);
                                GogoUtils.putJSONInt(jsonEventProperties, "Review count", iReviewsNumber);
                                GogoUtils.putJSONString(jsonEventProperties, "Item ID", mPlaceId);
                                GogoUtils.putJSONString(jsonEventProperties, "Added from", "mini topic");
                                MixPanelHelper.sendMixpanelEvent("Mobile add success", jsonEventProperties);
                            }
                            super.callback(url, object, status);
                        }
                    });
        } else {
            // trips_count defaults to 0, so a missing count leads to the create-trip screen with
            // selectMode and createTrip set.
            int iNumTrips = GogoUtils.getJSONInt(app.userInfo, "trips_count",
                    0);
            if (iNumTrips > 0) {
                final Intent i = new Intent(getActivity(),
                        MyTripsSelectActivity.class);
                i.putExtra("placeType", mPlaceType);
                i.putExtra("placeId", mPlaceId);
                i.putExtra("placeTravelUnit", mTravelUnit);
                startActivity(i);
            } else {
                final Intent i = new Intent(getActivity(),
                        TripPropertiesActivity.class);
                i.putExtra("placeType", mPlaceType);
                i.putExtra("placeId", mPlaceId);
                i.putExtra("selectMode", true);
                i.putExtra("createTrip", true);
                i.putExtra("placeTravelUnit", mTravelUnit);
                startActivity(i);
            }
        }
    }

    /**
     * Animates the removal at once, then calls the server. An error counts as failure only when
     * its code is neither 500 nor 404, so a place already missing from the trip is still treated
     * as removed.
     */
    private void removeFromTrip() {
        animateBookmark(BOOKMARK_REMOVE);
        ZalrezaAPI.getInstance().removePlaceFromTrip(getActivity(),
                String.valueOf(mTripId), mPlaceId, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject object,
                                         AjaxStatus status) {
                        if ((status.getError() != null)
                                && (status.getCode() != HttpURLConnection.HTTP_INTERNAL_ERROR)
                                && (status.getCode() != HttpURLConnection.HTTP_NOT_FOUND)) {
                            setBookmark(BOOKMARK_REMOVE);
                            Toast.makeText(getActivity(), getString(R.string.cannot_remove_place),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(),
                                    getString(R.string.place_remove_success_trip),
                                    Toast.LENGTH_SHORT).show();
                            mBookMarked = false;
                            GogoUtils.sendTripBroadcast(getActivity(),
                                    BOOKMARK_REMOVE, mPlaceId, mPlaceType,
                                    mTripId);
                            GogoDroidApplication app = GogoDroidApplication
                                    .getApp();
                            app.removePlaceFromActiveTrip(
                                    mTripId, Long.parseLong(mPlaceId));
                        }
                        super.callback(url, object, status);
                    }
                });

    }

    /**
     * Carries the rating the user chose through the 250 ms bar animation. When it ends, the review
     * screen opens with both the old saved rating and the new one.
     */
    private class RatingAnimatorListener extends AnimatorListenerAdapter {
        float mRating;

        RatingAnimatorListener(float fRating) {
            mRating = fRating;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            Topic2Utils.launchReview(currentRating, mRating, getActivity(), jsonReview, mTopicInformation);
        }
    }

    /**
     * A reply for a page the adapter is discarding is dropped and flagged for refetchData. A 200
     * reply with a "result" stores it, replaces the first review batch and draws everything. Any
     * other status hides the photo section. A 200 reply without "result" changes nothing.
     */
    private class ExtendedInfoAjaxCallback extends AjaxCallback<JSONObject> {
        @Override
        public void callback(String url, JSONObject object, AjaxStatus status) {
            if ((mMinitopicAdapter != null)
                    && mMinitopicAdapter.aboutToDie()) {
                mCanceledFlag = true;
            } else if (status.getCode() == HttpURLConnection.HTTP_OK) {
                JSONObject result = GogoUtils
                        .getJSONObject(object, "result");
                if (result != null) {
                    mTopicInformation = result;
                    usedExtendedCallback = true;
                    mPlaceInfo = GogoUtils
                            .getJSONObject(
                                    result,
                                    "place");
                    mMedias = GogoUtils
                            .getJSONArray(
                                    result,
                                    "medias");
                    JSONArray reviews = GogoUtils
                            .getJSONArray(
                                    result,
                                    "reviews");

                    // The extended reply holds the first batch: a second reply (the request sent
                    // again after a rotation, or by refetchData) replaces it instead of adding it twice.
                    mReviewsList.clear();
                    Topic2Utils
                            .loadReviews(
                                    reviews,
                                    true,
                                    mReviewsList,
                                    mExtendedReviewIds);

                    bGotReviews = true;
                    mAnimateScores = true;
                    // The data is stored even when detached. The retained fragment then draws it
                    // in its next onCreateView through usedExtendedCallback.
                    if (isAdded()) {
                        displayExtendedInfo();
                        // Runs the bar setup again now that the place type, affiliate URL and
                        // booking details can be read from the reply.
                        if (mBottomActionbarFrameLayout != null && mPanelState != null) {
                            getBottomActionBarFromMapFragment(mBottomActionbarFrameLayout, mPanelState, mTabletLandscapeTypeChanged);
                        }
                    }
                }
            } else {
                // Failed on call - remove photos section
                mPhotoWrapper.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tapping the existing review opens the review screen with the saved rating as both the old
     * and the new value.
     */
    private View.OnClickListener reviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Topic2Utils.launchReview(currentRating, currentRating, getActivity(), jsonReview, mTopicInformation);
        }
    };

    private View.OnClickListener seeMoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The button is made INVISIBLE, not GONE, so the layout keeps its space while the
            // loader shows.
            view.setVisibility(View.INVISIBLE);
            ivReviewsLoading.setVisibility(View.VISIBLE);
            AnimationDrawable adLoader = (AnimationDrawable) ivReviewsLoading
                    .getDrawable();
            adLoader.start();
            getMoreReviews();
        }
    };

    /**
     * Reacts only to user changes. A logged-in user sees the bar reset to the saved rating and
     * then animate to the new one, and the listener opens the review screen when the animation
     * ends. A logged-out user gets the login prompt and the bar returns to 0.
     */
    private RatingBar.OnRatingBarChangeListener ratingChangeListener = new RatingBar.OnRatingBarChangeListener() {
        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            if (fromUser) {
                final Activity activity = getActivity();
                if (GogoUtils.isLoggedIn()) {
                    ratingBar.setRating(currentRating);
                    ObjectAnimator anim = ObjectAnimator.ofFloat(ratingBar, "rating", currentRating, rating);
                    anim.setDuration(250);
                    anim.addListener(new RatingAnimatorListener(rating));
                    anim.start();
                } else {
                    String strMessage = getString(R.string.upsell_message_review);
                    AccountHelper.logInUpsellWithMessage(activity, strMessage);
                    ratingBar.setRating(0);
                }
            }
        }
    };

    /**
     * getLocalVisibleRect overwrites scrollBounds and returns true once any part of the summary is
     * on screen. The summary is then drawn with animation, once per instance.
     */
    private MinitopicScrollView.OnScrollChangedListener mOnScrollChangedListener = new MinitopicScrollView.OnScrollChangedListener() {
        @Override
        public void onScrollChanged(ScrollView who, int l, int t, int oldl,
                                    int oldt) {

            Rect scrollBounds = new Rect();
            mMinitopicScrollView.getHitRect(scrollBounds);
            if (llReviewSummaryWrapper.getLocalVisibleRect(scrollBounds)
                    && bAnimateSummary) {
                Topic2Utils.displayReviewSummaryPanel(true,
                        llReviewSummaryWrapper, mTopicInformation,
                        getResources(), mTheme);
                bAnimateSummary = false;
            }
        }
    };

    private class AddPhotoListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPostcard();
        }
    }

    /**
     * The reply is ignored only when the adapter reports aboutToDie. The review and rating are
     * stored even when detached, and the panel is drawn only if attached.
     */
    private class MyReviewAjaxCallback extends AjaxCallback<JSONObject> {
        @Override
        public void callback(String url, JSONObject object, AjaxStatus status) {
            if ((mMinitopicAdapter == null) || !mMinitopicAdapter.aboutToDie()) {
                jsonReview = ZalrezaAPI.getResult(object);
                currentRating = (float) GogoUtils.getJSONDouble(
                        jsonReview, "rating");
                if (isAdded()) {
                    Topic2Utils.displayUserReviewPanel(jsonReview, mRootView, mAQ, mTheme,
                            getResources());
                }
            }
        }
    }

    /**
     * Ignores reviews for other places, and reviews whose JSON fails to parse. For this place it
     * updates the stored review and rating, the cached review list, the average rating and count,
     * the user panel and the animated summary.
     */
    private class MinitopicMyReviewBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strReview = intent.getStringExtra("review");
            String strPlaceInfo = intent
                    .getStringExtra("placeInfo");
            JSONObject jsonPlace = null;
            JSONObject jsonReviewTemp = null;

            try {
                jsonReviewTemp = new JSONObject(strReview);
                jsonPlace = new JSONObject(strPlaceInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String id = GogoUtils.getJSONString(jsonPlace, "id");
            if (jsonReviewTemp != null && mPlaceId.equals(id)) {
                jsonReview = jsonReviewTemp;
                currentRating = (float) GogoUtils.getJSONDouble(jsonReview,
                        "rating");
                Topic2Utils.updateReview(jsonReview,
                        mReviewsList, mTopicInformation);

                displayLatestAvgRatingAndCount();
                Topic2Utils.displayUserReviewPanel(jsonReview,
                        mRootView, mAQ, mTheme, getResources());
                Topic2Utils.displayReviewSummaryPanel(true,
                        llReviewSummaryWrapper, mTopicInformation,
                        getResources(), mTheme);
            }
        }
    }

    /**
     * Logged-in users toggle trip membership based on mBookMarked. Others are sent into the login
     * flow with the login source fields set on the application object.
     */
    private class BookmarkClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (GogoUtils.isLoggedIn()) {
                if (mBookMarked) {
                    removeFromTrip();
                } else {
                    addToTrip();
                }
            } else {
                GogoDroidApplication app = GogoDroidApplication.getApp();
                app.mLoginInProgress = true;
                app.mLoginFrom = "roadblock";
                app.mLoginSource = "add tapped mini topic";

                String strMessage = getString(R.string.upsell_message_trips);
                AccountHelper.logInUpsellWithMessage(getActivity(), strMessage);
            }
        }
    }

    private class ShareClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Being offline only shows a message. The share sheet is still built when place data
            // is present.
            if (!NetworkConnectivity.sharedNetworkConnectivity()
                    .isConnected()) {
                GogoUtils.showNetworkFailureMessage(
                        getActivity(), null /*messageForUser*/);
            }
            final JSONObject jsonPlaceInfo = GogoUtils.getJSONObject(mTopicInformation, "place");
            if (jsonPlaceInfo != null) {
                final String placeName = GogoUtils.getJSONString(jsonPlaceInfo, "name");
                final String placeUrl = GogoUtils.getJSONString(jsonPlaceInfo, "url");

                // The same text goes into EXTRA_TEXT and "sms_body" so SMS apps that read the
                // latter get it too. The result comes back to onActivityResult under code 4015.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        String.format(
                                getResources().getString(
                                        R.string.share_topic_message),
                                placeName, placeUrl));
                sharingIntent.putExtra(
                        "sms_body",
                        String.format(
                                getResources().getString(
                                        R.string.share_topic_message),
                                placeName, placeUrl));
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(
                        getString(R.string.share_subject), placeName));

                startActivityForResult(
                        Intent.createChooser(
                                sharingIntent,
                                getResources().getString(R.string.share_with)),
                        4015);
            }
        }
    }

    /**
     * Logged-in users get an analytics event and, if storage is present and place data has loaded,
     * the postcard photo picker. Others are sent to sign-in with GENERIC_SIGNIN_REQUEST, and a
     * successful result calls this method again from onActivityResult.
     */
    private void startPostcard() {
        if (GogoUtils.isLoggedIn()) {
            MixPanelHelper.sendCreateMobileEvent("postcard",
                    "mini topic");
            if (!ImageHelper.isSDPresent()) {
                Toast toast = Toast
                        .makeText(
                                getActivity(),
                                getActivity()
                                        .getResources()
                                        .getString(
                                                R.string.yo_no_sd_card),
                                Toast.LENGTH_LONG);
                toast.show();
            } else {
                JSONObject placeInfo = GogoUtils.getJSONObject(
                        mTopicInformation, STRING_PLACE);
                if (placeInfo != null) {
                    Intent intent = PhotoGalleryFragment.newTopicPostcardPhotoInstance(
                            getActivity(), placeInfo.toString());
                    startActivity(intent);
                }
            }
        } else {
            final GogoDroidApplication app = GogoDroidApplication.getApp();
            app.mLoginInProgress = true;
            app.mLoginFrom = "roadblock";
            app.mLoginSource = "photo mini topic";
            String strMessage = getString(R.string.upsell_message_photo);
            AccountHelper.logInUpsellExWithMessage(this,
                    GogoGlobals.GENERIC_SIGNIN_REQUEST, strMessage);
        }
    }

    /**
     * Takes the application's active trip id as this page's trip and decides membership by binary
     * search. Example: sorted ids [3, 8, 42] and place "42" give index 2, so it is bookmarked. The
     * null comparator means natural ordering, so the list must be sorted ascending.
     */
    private class UpdateActiveTripReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            GogoDroidApplication app = GogoDroidApplication.getApp();
            mTripId = app.mActiveTripId;
            mBookMarked = (Collections.binarySearch(
                    app.mActiveTripPlaceIds,
                    Long.parseLong(mPlaceId), null) >= 0);
            if (mBookMarked) {
                animateBookmark(BOOKMARK_ADD);
            } else {
                animateBookmark(BOOKMARK_REMOVE);
            }
        }
    }

    /**
     * Only the "gogotoken" key matters. Any change to it reloads the user's own review for this
     * place.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mOnLoginListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(
                SharedPreferences sharedPreferences, String key) {

            if (key.equals("gogotoken")) {
                if (mPlaceId != null) {
                    ZalrezaAPI.getInstance().getMyPlaceReview(mAQ, mPlaceId, mPlaceType,
                            new MyReviewAjaxCallback());
                }
            }
        }
    };

    /**
     * Replaces the icon with a fresh copy of the forward or reverse animation and starts it.
     * BOOKMARK_REMOVE plays the reverse one.
     */
    private void animateBookmark(int iAction) {
        int iAnimationId = R.drawable.bookmark_topic_animation;
        if (iAction == BOOKMARK_REMOVE) {
            iAnimationId = R.drawable.bookmark_topic_animation_reverse;
        }

        Drawable dAnimation = ContextCompat.getDrawable(getActivity(), iAnimationId);
        ivBookmarkImage.setImageDrawable(dAnimation);
        AnimationDrawable adAnimation = (AnimationDrawable) ivBookmarkImage
                .getDrawable();
        adAnimation.start();
    }

    /**
     * Sets a single still frame: frame 15 for BOOKMARK_REMOVE, meaning already bookmarked, and
     * frame 00 for anything else.
     */
    private void setBookmark(int image) {

        // Depending on the state, we either setting animation frame or final
        // frame
        int iImageId = R.drawable.topic_bookmark_00;
        if (image == BOOKMARK_REMOVE) {
            iImageId = R.drawable.topic_bookmark_15;
        }

        Drawable dPlus = ContextCompat.getDrawable(getActivity(), iImageId);
        ivBookmarkImage.setImageDrawable(dPlus);
    }

    /**
     * Reads the place's average rating and count again before drawing them, so updates made to
     * mTopicInformation by the review broadcast appear. Example: "4.5" sets the bar to 4.5 and
     * "12" fills R.string.minitopic_reviews. A blank value leaves the old display.
     */
    private void displayLatestAvgRatingAndCount() {
        JSONObject jsonPlace = GogoUtils.getJSONObject(mTopicInformation, STRING_PLACE);
        getTextDataFromExtendedCallback(jsonPlace);

        if (!StringUtils.isNullOrBlank(mRatingValue)) {
            rbRatingBar.setRating(Float.parseFloat(mRatingValue));
        }
        if (!StringUtils.isNullOrBlank(mReviewsNumber)) {
            tvReviewsNum.setText(getString(R.string.minitopic_reviews, mReviewsNumber));
        }
    }

    /**
     * Reads price and booking URL maps keyed by place id. Example: {"42": 129} with mPlaceId "42"
     * sets hotelPrice to "129" and takes the URL stored under "42". The bar is redrawn only when
     * one has been supplied, and places missing from the price map are left alone.
     */
    private class UpdateHotelPriceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            @SuppressWarnings("unchecked")
            HashMap<String, Integer> mapHotelPrices = (HashMap<String, Integer>) intent
                    .getSerializableExtra("hotel_price_list");
            @SuppressWarnings("unchecked")
            HashMap<String, String> mapHotelBookingUrls = (HashMap<String, String>) intent
                    .getSerializableExtra("hotel_booking_urls");
            if (mapHotelPrices.containsKey(mPlaceId)) {
                int iHotelPrice = mapHotelPrices.get(mPlaceId);
                hotelPrice = String.valueOf(iHotelPrice);
                proxyBookingUrl = mapHotelBookingUrls.get(mPlaceId);
                if (mBottomActionbarFrameLayout != null) {
                    displayBottomActionBarButtons(mPanelState);
                }
            }
        }

    }
}
