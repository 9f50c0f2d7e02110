/*
 * Shows a place's details: name, travel unit, description, up to three photo thumbnails, up to two
 * reviews, up to three airports and a when-to-go text. onCreate reads the place id and type from
 * the activity's intent extras, starts the extended-information request and takes over a blurred
 * background bitmap left on the application object. The response callback stores the place, media,
 * review and essentials JSON in fields and sets mGotData, then draws at once if a view exists;
 * otherwise onCreateView draws once it has bound its views. Because the instance is retained,
 * these fields survive view recreation, and mAnimate limits the loader animation and fade-in to
 * the first draw.
 */
package com.zalreza.gogodroid.splashboard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.domain.Review;
import com.zalreza.gogodroid.domain.User;
import com.zalreza.gogodroid.postcardgallery.GalleryFragment;
import com.zalreza.gogodroid.reviews.PlaceReviewsFragment;
import com.zalreza.utilities.CompatibilityHelper;
import com.zalreza.utilities.GogoImageUtils;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.animation.AnimationHelper;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.ui.ExpandableTextView;
import com.zalreza.utilities.ui.RoundedImageView;
import com.zalreza.utilities.ui.TextViewPlus;

import org.json.JSONArray;
import org.json.JSONObject;

public class AboutPlaceFragment extends GogoFragment
{
    public static final String FRAGMENT_TAG = "ABOUTPLACE";
    private AQuery mAQ = null;
    /**
     * Stays true until content is first drawn; while true, onCreateView starts the loader
     * animation, and after that first draw any recreated view hides the loader and shows the
     * scroll view at full alpha without fading.
     */
    private boolean mAnimate = true;

    /**
     * These four fields are filled only by ExtendedInfoAjaxCallback; mEssentials holds the first
     * element of the place's "essentials" array.
     */
    private JSONObject mPlaceInfo = null;
    private JSONArray mReviews = null;
    private JSONArray mMedias = null;
    private JSONObject mEssentials = null;

    /**
     * mBlurredImage is built only on the cityguide path, while mBlurredBitmap is either handed
     * over from the application or produced by blurring the bundled cover.
     */
    private Drawable mBlurredImage = null;
    private Bitmap mBlurredBitmap = null;
    /**
     * When true, the background is built from the bundled welcome cover instead of the handed-over
     * bitmap.
     */
    private boolean mCityguideImage = false;
    /**
     * Set once the response has been parsed, so a view created later still draws the stored data.
     */
    private Boolean mGotData = false;

    private ImageView ivPhoto1 = null;
    private ImageView ivPhoto2 = null;
    private ImageView ivPhoto3 = null;
    private TextViewPlus tvPhotoCount = null;
    private FrameLayout flPhotoOverlay = null;
    private RelativeLayout rlPhotoWrapper = null;
    private TextViewPlus tvPlaceName = null;
    private TextViewPlus tvTravelUnit = null;
    private ExpandableTextView etvDescription = null;
    private RelativeLayout rlReviewsWrapper = null;
    private View vReview1 = null;
    private View vReview2 = null;
    private View vSeeAllReviews = null;
    private RelativeLayout rlAirportWrapper = null;
    private RelativeLayout rlWhenToGoWrapper = null;
    private ExpandableTextView etvWhenToGo = null;
    private View lAirport1 = null;
    private View lAirport2 = null;
    private View lAirport3 = null;
    private ScrollView scrollView = null;
    private ImageView ivLoader = null;
    private AnimationDrawable loaderAnimation = null;

    /**
     * These wrappers are the click targets that open the gallery at index 0, 1 or 2.
     */
    private FrameLayout flPhoto1Wrapper = null;
    private FrameLayout flPhoto2Wrapper = null;
    private FrameLayout flPhoto3Wrapper = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mAQ = new AQuery(getActivity());
        // With a retained instance, onCreate runs once per fragment, so the request is sent once
        // and its results stay in the fields across configuration changes.
        setRetainInstance(true);

        Bundle extras = getActivity().getIntent().getExtras();
        // Without extras no request is made, mGotData never becomes true and the content is never
        // drawn.
        if (extras != null)
        {
            String placeId = extras.getString("placeId");
            String placeType = extras.getString("placeType");
            ZalrezaAPI.getInstance().getPlaceExtendedInformation(mAQ, placeId, placeType, true, new ExtendedInfoAjaxCallback());
            GogoDroidApplication app = GogoDroidApplication.getApp();
            // The application field is cleared after the hand-off, so a later read of it yields
            // null.
            mBlurredBitmap = app.mBlurredBitmap;
            app.mBlurredBitmap = null;
            mCityguideImage = app.mCityguideImage;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.about_place_fragment, container, false);
        // Rebuilt with the current activity because a retained fragment can be attached to a new
        // activity after recreation.
        mAQ = new AQuery(getActivity());

        // The cover is decoded and blurred again on every view creation and set as the view's
        // background, whereas the handed-over bitmap below is set as its image; with neither, the
        // layout's default is kept.
        if (mCityguideImage)
        {
            Bitmap bmTemp = BitmapFactory.decodeResource(getResources(), R.drawable.welcome_cover);
            mBlurredBitmap = GogoImageUtils.fastBlur(getActivity(), bmTemp);
            mBlurredImage = new BitmapDrawable(getResources(), mBlurredBitmap);
            ImageView ivBackground = (ImageView)rootView.findViewById(R.id.ap_background_image);
            CompatibilityHelper.setBackgroundForView(ivBackground, mBlurredImage);
        }
        else if (mBlurredBitmap != null)
        {
            ImageView ivBackground = (ImageView)rootView.findViewById(R.id.ap_background_image);
            ivBackground.setImageBitmap(mBlurredBitmap);
        }

        tvPlaceName = (TextViewPlus)rootView.findViewById(R.id.ap_place_name);
        tvTravelUnit = (TextViewPlus)rootView.findViewById(R.id.ap_travel_unit);
        etvDescription = (ExpandableTextView)rootView.findViewById(R.id.ap_description);
        rlPhotoWrapper = (RelativeLayout)rootView.findViewById(R.id.ap_photos_wrapper);
        ivPhoto1 = (ImageView)rootView.findViewById(R.id.ap_photo_1);
        ivPhoto2 = (ImageView)rootView.findViewById(R.id.ap_photo_2);
        ivPhoto3 = (ImageView)rootView.findViewById(R.id.ap_photo_3);
        flPhotoOverlay = (FrameLayout)rootView.findViewById(R.id.ap_photos_overlay);
        tvPhotoCount = (TextViewPlus)rootView.findViewById(R.id.ap_photos_count);
        rlReviewsWrapper = (RelativeLayout)rootView.findViewById(R.id.ap_reviews_wrapper);
        vReview1 = rootView.findViewById(R.id.ap_review_1);
        vReview2 = rootView.findViewById(R.id.ap_review_2);
        vSeeAllReviews = rootView.findViewById(R.id.ap_read_reviews);
        rlAirportWrapper = (RelativeLayout)rootView.findViewById(R.id.ap_airports_wrapper);
        rlWhenToGoWrapper = (RelativeLayout)rootView.findViewById(R.id.ap_when_to_go_wrapper);
        etvWhenToGo = (ExpandableTextView)rootView.findViewById(R.id.ap_when_to_go_text);
        lAirport1 = rootView.findViewById(R.id.ap_airport_1);
        lAirport2 = rootView.findViewById(R.id.ap_airport_2);
        lAirport3 = rootView.findViewById(R.id.ap_airport_3);
        scrollView = (ScrollView)rootView.findViewById(R.id.ap_scrollview);

        flPhoto1Wrapper = (FrameLayout)rootView.findViewById(R.id.ap_photo_1_wrapper);
        flPhoto2Wrapper = (FrameLayout)rootView.findViewById(R.id.ap_photo_2_wrapper);
        flPhoto3Wrapper = (FrameLayout)rootView.findViewById(R.id.ap_photo_3_wrapper);

        ivLoader = (ImageView)rootView.findViewById(R.id.ap_loader);
        // Assumes the loader view's drawable is an AnimationDrawable; any other drawable makes
        // this cast fail.
        loaderAnimation = (AnimationDrawable)ivLoader.getDrawable();
        if (mAnimate)
            loaderAnimation.start();
        else
        {
            ivLoader.setVisibility(View.GONE);
        }

        // Covers both a response that arrived before the view existed and a view recreated after
        // data was already stored.
        if (mGotData)
        {
            displayContent();
        }

        return rootView;
    }

    @Override
    protected void onNewScreenView()
    {
        // Runs the analytics hook that GogoFragment calls for each new screen view.
        sendMixpanelScreenView();
    }

    private void sendMixpanelScreenView()
    {
        String strRegionId = null;
        String strRegionName = null;
        String strPageType = "about";

        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null)
        {
            strRegionId = extras.getString("placeId");
            strRegionName = extras.getString("placeName");
        }
        // A name with no id is reported with the region id "current location"; for example, extras
        // with only placeName "Rome" send id "current location" and name "Rome".
        if (strRegionName != null && strRegionId == null)
        {
            strRegionId = "current location";
        }

        MixPanelHelper.sendScreenView(strPageType, null, false, strRegionId, strRegionName, null, 0, 0);


    }

    /**
     * Fills each section from the stored JSON and hides any section whose data is blank or empty;
     * it depends on the views bound in onCreateView, so it must not run before them.
     */
    private void displayContent()
    {
        // Name
        tvPlaceName.setText(GogoUtils.getJSONString(mPlaceInfo, "name"));

        // Travel unit
        if (!StringUtils.isNullOrBlank(GogoUtils.getJSONString(mPlaceInfo, "travel_unit")))
            tvTravelUnit.setText(GogoUtils.getJSONString(mPlaceInfo, "travel_unit"));
        else
            tvTravelUnit.setVisibility(View.GONE);

        // Description
        String description = GogoUtils.getJSONString(mPlaceInfo, "description");
        if (!StringUtils.isNullOrBlank(description))
            etvDescription.setText(description);
        else
            etvDescription.setVisibility(View.GONE);

        // Photos
        if (mMedias != null && mMedias.length() > 0)
        {
            // Reached only with at least one media item, so the photo block is hidden when the
            // array is null or empty.
            displayPhotos();
        }
        else
            rlPhotoWrapper.setVisibility(View.GONE);

        // Reviews
        if (mReviews != null && mReviews.length() > 0)
        {
            // Only two review slots exist; with one review the second slot is hidden, and any
            // further reviews are reached through the see-all link.
            displayReviewRow(vReview1, 0);
            if (mReviews.length() > 1)
            {
                displayReviewRow(vReview2, 1);
            }
            else
                vReview2.setVisibility(View.GONE);

            vSeeAllReviews.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Id and type are read from mPlaceInfo when the link is tapped, not when it is
                    // set up.
                    String placeId = GogoUtils.getJSONString(mPlaceInfo, "id");
                    String placeType = GogoUtils.getJSONString(mPlaceInfo, "type");
                    Intent reviewsIntent = PlaceReviewsFragment.createPlaceReviewsIntent(getActivity(), placeId, placeType);
                    startActivity(reviewsIntent);
                }
            });
        }
        else
            rlReviewsWrapper.setVisibility(View.GONE);

        // Airports
        String airportCode1 = GogoUtils.getJSONString(mEssentials, "airport_code_1");
        String airportCode2 = GogoUtils.getJSONString(mEssentials, "airport_code_2");
        String airportCode3 = GogoUtils.getJSONString(mEssentials, "airport_code_3");
        String airportName1 = GogoUtils.getJSONString(mEssentials, "airport_name_1");
        String airportName2 = GogoUtils.getJSONString(mEssentials, "airport_name_2");
        String airportName3 = GogoUtils.getJSONString(mEssentials, "airport_name_3");
        String whenToGo = GogoUtils.getJSONString(mEssentials, "when_to_go");
        // The airport block shows only when the first code is non-blank; each row then hides
        // itself if its own code is blank, so codes "A", blank, "C" show rows one and three.
        if (!StringUtils.isNullOrBlank(airportCode1))
        {
            displayAirport(lAirport1, airportCode1, airportName1);
            displayAirport(lAirport2, airportCode2, airportName2);
            displayAirport(lAirport3, airportCode3, airportName3);
        }
        else
            rlAirportWrapper.setVisibility(View.GONE);

        // When To Go
        if (!StringUtils.isNullOrBlank(whenToGo))
            etvWhenToGo.setText(whenToGo);
        else
            rlWhenToGoWrapper.setVisibility(View.GONE);

        // On the first draw the scroll view fades in over 800 ms while the loader fades out over
        // 600 ms and is set GONE when that ends; clearing mAnimate makes later draws simply set
        // the scroll view fully opaque.
        if (mAnimate)
        {
            AnimationHelper.fadeInView(scrollView, 0, 800, null);
            mAnimate = false;
            AnimationHelper.fadeOutView(ivLoader, 0,600, new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animator)
                {
                    ivLoader.setVisibility(View.GONE);
                }
            });
        }
        else
            scrollView.setAlpha(1);

    }

    /**
     * Loads the "topic" URL of each of the first three media items into the thumbnails, with
     * empty_photo as the placeholder, and shows how many items remain beyond three.
     */
    private void displayPhotos()
    {
        if (mMedias.length() <= 0)
        {
            rlPhotoWrapper.setVisibility(View.GONE);
            return;
        }

        // Image 1
        JSONObject photo1 = GogoUtils.getJSONObject(mMedias, 0);
        // When no object comes back for an index, that thumbnail's wrapper is hidden instead of
        // getting a click listener.
        if (photo1 != null)
        {
            mAQ.id(ivPhoto1).image(GogoUtils.getJSONString(photo1, "topic"), false, true, 0, R.drawable.empty_photo, null, AQuery.FADE_IN_NETWORK);
            flPhoto1Wrapper.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    startGallery(0);
                }
            });
        }
        else
            flPhoto1Wrapper.setVisibility(View.GONE);

        // Image 2
        JSONObject photo2 = GogoUtils.getJSONObject(mMedias, 1);
        if (photo2 != null)
        {
            mAQ.id(ivPhoto2).image(GogoUtils.getJSONString(photo2, "topic"), false, true, 0, R.drawable.empty_photo, null, AQuery.FADE_IN_NETWORK);
            flPhoto2Wrapper.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    startGallery(1);
                }
            });
        }
        else
            flPhoto2Wrapper.setVisibility(View.GONE);

        // Image 3
        JSONObject photo3 = GogoUtils.getJSONObject(mMedias, 2);
        if (photo3 != null)
        {
            mAQ.id(ivPhoto3).image(GogoUtils.getJSONString(photo3, "topic"), false, true, 0, R.drawable.empty_photo, null, AQuery.FADE_IN_NETWORK);
            flPhoto3Wrapper.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    startGallery(2);
                }
            });
        }
        else
            flPhoto3Wrapper.setVisibility(View.GONE);

        // Photo overlay
        int photoCount = mMedias.length();
        // With seven media items the overlay shows "4"; with three or fewer it is hidden.
        if (photoCount > 3)
            tvPhotoCount.setText(String.valueOf(photoCount-3));
        else
            flPhotoOverlay.setVisibility(View.GONE);
    }

    /**
     * Passes the whole media array as a JSON string, the place id, the place "url" as the share
     * link and the tapped index, so the gallery can open at that photo.
     */
    private void startGallery(int position)
    {
        String strPlaceId = GogoUtils.getJSONString(mPlaceInfo, "id");
        String shareLink = GogoUtils.getJSONString(mPlaceInfo, "url");

        Intent galleryIntent = GalleryFragment.getTopicIntent(getActivity(), strPlaceId, shareLink, mMedias.toString(), position);
        startActivity (galleryIntent);
    }

    /**
     * Fills one review row from the review at index; the Review object supplies user, date, rating
     * and text, while the raw JSON's "user_data" supplies the trophy level.
     */
    private void displayReviewRow(View view, int index)
    {
        JSONObject jsonReview = GogoUtils.getJSONObject(mReviews, index);
        JSONObject jsonUserData = GogoUtils.getJSONObject(jsonReview, "user_data");

        // A missing review hides the whole row.
        if (jsonReview == null)
            view.setVisibility(View.GONE);
        else
        {
            Review reviewItem = new Review(GogoUtils.getJSONObject(mReviews, index));
            RoundedImageView rivAvatar = (RoundedImageView)view.findViewById(R.id.review_row_image);
            View vProIndicator = view.findViewById(R.id.snippet_pro_indicator);
            RatingBar rbRating = (RatingBar)view.findViewById(R.id.review_row_place_ratings);
            final TextView tvUsername = (TextView)view.findViewById(R.id.review_row_username);
            TextView tvTimestamp = (TextView)view.findViewById(R.id.review_row_timestamp);
            TextView tvDescription = (TextView)view.findViewById(R.id.review_row_text);

            User userInfo = reviewItem.getUser();
            mAQ.id(rivAvatar).image(userInfo.getPictureLargeUrl(), false, true, 0, R.drawable.default_avatar, null, AQuery.FADE_IN_NETWORK);
            vProIndicator.setVisibility(userInfo.isPro() ? View.VISIBLE : View.GONE);
            tvUsername.setText(userInfo.getDisplayName());

            // A "champion" value of 1, 2 or 3 puts a gold, silver or bronze crown to the right of
            // the name; any other value removes every compound drawable from the name view.
            int iCrown = GogoUtils.getJSONInt(GogoUtils.getJSONObject(jsonUserData, "trophy"), "champion");
            switch (iCrown)
            {
                case 1:
                    tvUsername.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.crown_gold, 0);
                    break;
                case 2:
                    tvUsername.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.crown_silver, 0);
                    break;
                case 3:
                    tvUsername.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.crown_bronze, 0);
                    break;
                default:
                    tvUsername.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            }

            tvTimestamp.setText(GogoUtils.returnFuzzyTimeStamp(getActivity(), reviewItem.getCreatedAt()));
            rbRating.setRating(reviewItem.getRating());
            // A blank review text hides the text view, leaving name, date and rating.
            if (!StringUtils.isNullOrBlank(reviewItem.getDescription()))
                tvDescription.setText(reviewItem.getDescription());
            else
                tvDescription.setVisibility(View.GONE);
        }
    }

    /**
     * A blank code hides the row; otherwise the name is set as given, even when it is blank.
     */
    private void displayAirport(View view, String code, String name)
    {
        if (!StringUtils.isNullOrBlank(code))
        {
            TextViewPlus tvCode = (TextViewPlus)view.findViewById(R.id.ap_airport_code);
            tvCode.setText(code);
            TextView tvName = (TextView)view.findViewById(R.id.ap_airport_name);
            tvName.setText(name);
        }
        else
            view.setVisibility(View.GONE);
    }

    /**
     * Stores the parsed response and triggers drawing; a 200 status whose result is null changes
     * nothing, so no content and no error are shown.
     */
    private class ExtendedInfoAjaxCallback extends AjaxCallback<JSONObject>
    {
        @Override
        public void callback(String url, JSONObject object, AjaxStatus status)
        {
            // Any status other than 200 shows the generic server error dialog instead of content.
            if (status.getCode() == 200)
            {
                JSONObject result = ZalrezaAPI.getResult(object);
                if (result != null)
                {
                    mPlaceInfo = GogoUtils.getJSONObject(result, "place");
                    mMedias = GogoUtils.getJSONArray(result, "medias");
                    mReviews = GogoUtils.getJSONArray(result, "reviews");
                    // "essentials" is an array, and only its first element is kept.
                    JSONArray aEssentials = GogoUtils.getJSONArray(mPlaceInfo, "essentials");
                    mEssentials = GogoUtils.getJSONObject(aEssentials, 0);
                    mGotData = true;

                    // When no view exists yet, drawing is left to onCreateView through
                    // mGotData.
                    if (getView() != null)
                        displayContent();
                }
            }
            else
            {
                // Display error message
                GogoUtils.showGenericServerErrorMessage(getActivity(), new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        // Causes the activity to close after the user presses OK
                        getActivity().finish();
                    }
                });
            }
        }
    }
}
