/*
 * Shows the screen that follows a successful review. onCreate parses a JSON "create result" from
 * the hosting activity's intent into scores, badges and expertise fields. onCreateView then builds
 * a custom action bar, one row per badge, an expertise panel and a points list from those fields.
 * The expertise panel uses one of two layouts, chosen by the level-up flag, and work that needs
 * measured view sizes runs in one-shot pre-draw listeners. Because the instance is retained,
 * mAnimatedScores and mAnimatedLevelUp stop fade-ins and the level-up animation from replaying
 * when the view is rebuilt.
 */
package com.zalreza.gogodroid.writereview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.GogoGlobals;
import com.zalreza.gogodroid.R;
import com.zalreza.utilities.GogoUIUtils;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.NudgeHelper;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.animation.AnimationHelper;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.WebViewFragment;
import com.zalreza.utilities.ui.TextViewPlus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuccessFragment extends GogoFragment {

	public static final String FRAGMENT_TAG = "SUCCESS";
	
	// Score names
	private static final String REVIEW = "review";
	/**
	 * Each constant is matched against a key of the "scoring" object in buildPointsView; a key
	 * matching none of them gets no row and adds nothing to the total.
	 */
	private static final String PHOTO = "uploaded_photo";
	private static final String SHARE = "postcard";
	private static final String FIRST = "first_review_score";
		
	// Internal Variables
	private List<Score> mScores;
	private List<Badge> mBadges;
	private String mPlaceId;
	private String mFirstName;
	/**
	 * Expertise level index; 10 is treated as the top level, and this value plus one picks the
	 * next level's shield and color.
	 */
	private int mCurrentLevel;
	private String mCurrentLevelName;
	private String mNextLevelName;
	private String mTravelUnitName;
	/**
	 * Whole-number percent toward the next level; when drawn it is capped at 100, and at level 1 a
	 * zero is raised to 50.
	 */
	private int mProgressPercent;
	/**
	 * Chooses between the level-up layout and the progress layout in buildExpertiseView.
	 */
	private boolean mLeveledUp = false;
	private int mReviewsToGo;
	private int mTotalReviews;
	/**
	 * Set once the points rows have been faded in, so a rebuilt view on the retained instance
	 * shows them without animating again.
	 */
	private boolean mAnimatedScores = false;
	/**
	 * Set when the level-up pre-draw listener is registered, so the spin-in runs at most once per
	 * retained instance.
	 */
	private boolean mAnimatedLevelUp = false;
	/**
	 * Stays null when the extra is missing or fails to parse; the later lookups and
	 * onNewScreenView still receive it in that case.
	 */
	private JSONObject mCreateResult = null;
	private LinearLayout llPanelHolder = null;
	private LinearLayout llScorePanelHolder = null;	
	private List<View> lBadgeViews = null;
	private View vExpertise = null;
	private AQuery mAQ;
	private Button btnStartReview = null;
	
	// Expertise Variables
	private LinearLayout llExpProgress;
	private LinearLayout llExpTopLevel;
	private TextView tvExpCurrentLevelIndex;
	private TextView tvExpCurrentLevelName;
	private TextView tvExpTopLevelIndex;
	private TextView tvExpTopLevelName;
	private TextView tvExpTopLevelReviewCount;
	private TextView tvExpTopLevelLine2;
	private TextView tvExpTopLevelDummy;
	private LinearLayout llTopLevelNameCountWrapper;
	private TextView tvExpNextLevelName;
	private TextView tvExpProgressMessage;
	private TextView tvExpTravelUnit;
	private View vGradient;
	private View vGreyBar;
	private ImageView ivExpCurrentLevel;
	private ImageView ivExpTopLevel;
	private ImageView ivExpNextLevel;
	private ImageView ivExpLevelUp;
	private TextView tvExpLevelUpIndex;
	private TextView tvExpLevelUpLine1;
	private TextView tvExpLevelUpLine2;
	private FrameLayout flExpLevelUpShieldWrapper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getActivity().getIntent();
		Bundle extras = intent.getExtras();
		
		//	Bail out if we don't have extras
		if (extras == null){
			getActivity().finish();
		}
		else {
			mPlaceId = extras.getString("placeid");

			String strCreateResult = extras.getString("create_result");
			if (strCreateResult != null) {
				// A parse failure only prints the stack trace and leaves mCreateResult null, which
				// yields no scores, no badges and default expertise values.
				try { mCreateResult = new JSONObject(strCreateResult); } 
				catch (JSONException e) { e.printStackTrace(); }
			}

			JSONObject joScoring = GogoUtils.getJSONObject(mCreateResult, "scoring");		
			// names() returns null for an empty object, which leaves iNumScores at zero; rows
			// later appear in the order this array lists the keys.
			JSONArray jaScoreNames = joScoring == null ? null : joScoring.names();
			mScores = new ArrayList<Score>();
			int iNumScores = 0;
			if (jaScoreNames != null) iNumScores = jaScoreNames.length();
			for (int ii = 0; ii < iNumScores; ii++) {
				String strName = GogoUtils.getJSONString(jaScoreNames, ii);
				int iPoints = GogoUtils.getJSONInt(joScoring, strName);
				// Points are read before this check, but entries with a null or blank key are
				// dropped.
				if (!StringUtils.isNullOrBlank(strName)){
					Score score = new Score();
					score.mScoreName = strName;
					score.mScorePoints = iPoints;
					mScores.add(score);
				}
			}
			
			// Badges Parsing
			int iNumBadges;
			mBadges = new ArrayList<Badge>();
			JSONArray jaBadges = GogoUtils.getJSONArray(mCreateResult, "badges");
			iNumBadges = jaBadges == null ? 0 : jaBadges.length();
			for (int ii = 0; ii < iNumBadges; ii++) {
				JSONObject joBadge = GogoUtils.getJSONObject(jaBadges, ii);
				// Null entries in the badges array are skipped, so mBadges can be shorter than the
				// array.
				if (joBadge != null) {
					String strID = GogoUtils.getJSONString(joBadge, "id");
					String strName = GogoUtils.getJSONString(joBadge, "name");
					String strIconUrl = GogoUtils.getJSONString(joBadge, "picture_medium");
					Badge badge = new Badge();
					badge.mId = strID;
					badge.mName = strName;
					badge.mIcon = strIconUrl;
					mBadges.add(badge);
				}
			}
			
			// Expertise Parsing
			JSONObject joExpertise = GogoUtils.getJSONObject(mCreateResult,"expertise");			
			// The cast truncates, so a progress of 62.9 becomes 62.
			mProgressPercent = (int) GogoUtils.getJSONDouble(joExpertise, "progress");
			mCurrentLevel = GogoUtils.getJSONInt(joExpertise, "expertise_level_index");
			mCurrentLevelName = GogoUtils.getJSONString(joExpertise, "expertise_level" );
			mNextLevelName = GogoUtils.getJSONString(joExpertise, "next_expertise_level" );
			mTravelUnitName =GogoUtils.getJSONString(joExpertise, "travel_unit_name" );
			mLeveledUp = GogoUtils.getJSONBool(joExpertise, "is_level_up", false);
			mReviewsToGo = GogoUtils.getJSONInt(joExpertise, "reviews_needed_to_level_up");
			mTotalReviews = GogoUtils.getJSONInt(joExpertise, "total_reviews");
			// Clamped so the "reviews to level up" message never shows a negative count.
			if (mReviewsToGo < 0) mReviewsToGo = 0;

			mFirstName = GogoDroidApplication.getApp().getFirstName();	
			
			// Keeps the parsed fields and animation flags across configuration changes; onCreate
			// does not run again but onCreateView does.
			setRetainInstance(true);
			setHasOptionsMenu(true);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.success, container, false);
		
		// The cast requires an AppCompatActivity host; any other activity throws
		// ClassCastException here.
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		
		mAQ = new AQuery(activity);
		
		llPanelHolder = (LinearLayout) view.findViewById(R.id.success_panel_holder);
		llScorePanelHolder = (LinearLayout) view.findViewById(R.id.success_points_holder);
		btnStartReview = (Button) view.findViewById(R.id.write_another_review);
		
		// Set up the custom Actionbar
		View abView = inflater.inflate(R.layout.actionbar_success, container, false);
		ImageView ivButton = (ImageView) abView.findViewById(R.id.success_ab_button);
		TextView tvTitle = (TextView) abView.findViewById(R.id.success_ab_title);
		
		// The title is the well_done string with the user's first name put into it.
		String strTitle = getString(R.string.well_done, mFirstName);	       	        	        
		tvTitle.setText(strTitle);
		
		ivButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				NudgeHelper.nudgeRatingAfterReview(getActivity());
			}
		});
		
		// Set the fancy action bar
		ActionBar ab = activity.getSupportActionBar(); 
		ab.setDisplayHomeAsUpEnabled(false);
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayShowCustomEnabled(true);
		// The custom view replaces the default title and home icon because those were disabled
		// just above.
		ab.setCustomView(abView);
		
		
		// Badges View
		lBadgeViews = new ArrayList<>();
		// mBadges is null when onCreate finished the activity early, so this counts zero badges
		// instead of throwing.
		int iNumBadges = mBadges == null ? 0 : mBadges.size();
		for (int ii = 0; ii < iNumBadges; ii++){
			View badgeView = inflater.inflate(R.layout.success_badge, container, false);
			TextViewPlus badgeTitle = (TextViewPlus)badgeView.findViewById(R.id.success_badge_title);
			ImageView badgeIcon = (ImageView)badgeView.findViewById(R.id.success_badge_icon);
			Badge badge = mBadges.get(ii);			
			// The badge name is put into an HTML template, so the title can carry markup from the
			// string resource.
			String strBadge = String.format(getString(R.string.badge_title), badge.mName);
			badgeTitle.setText(Html.fromHtml(strBadge));
			// The AQuery arguments disable the memory cache, enable the file cache, ask for no
			// target width, fall back to default_avatar and fade in images loaded from the
			// network.
			mAQ.id(badgeIcon).image(badge.mIcon, false, true, 0, R.drawable.default_avatar, null, AQuery.FADE_IN_NETWORK);
			
			lBadgeViews.add(badgeView);
			llPanelHolder.addView(badgeView);
		}
		
		// Expertise and Points
		buildExpertiseView(inflater,container);
		buildPointsView(inflater,container);
		
		btnStartReview.setOnClickListener(reviewClickListener);
		return view;
	}
	
	/**
	 * Only the fields of the inflated layout are assigned; the fields of the other layout stay
	 * null, so each branch below must touch only its own views.
	 */
	private void buildExpertiseView(LayoutInflater inflater, ViewGroup container){
		if (mLeveledUp){
			vExpertise = inflater.inflate(R.layout.success_expertise_levelup, container, false);
			tvExpTravelUnit = (TextView) vExpertise.findViewById(R.id.exp_levelup_travel_unit);
			flExpLevelUpShieldWrapper = (FrameLayout)vExpertise.findViewById(R.id.exp_levelup_shield_wrapper);
			ivExpLevelUp = (ImageView)vExpertise.findViewById(R.id.exp_levelup_image);
			tvExpLevelUpIndex = (TextView)vExpertise.findViewById(R.id.exp_levelup_index);
			tvExpLevelUpLine1 = (TextView)vExpertise.findViewById(R.id.exp_levelup_line1);
			tvExpLevelUpLine2 = (TextView)vExpertise.findViewById(R.id.exp_levelup_line2);
		}
		else {
			vExpertise = inflater.inflate(R.layout.expertise_rowview, container, false);
			tvExpTravelUnit = (TextView) vExpertise.findViewById(R.id.exp_travel_unit);
			llExpProgress = (LinearLayout) vExpertise.findViewById(R.id.exp_progress_layout);
			ivExpCurrentLevel = (ImageView)vExpertise.findViewById(R.id.exp_current_level_image);
			tvExpCurrentLevelIndex = (TextView)vExpertise.findViewById(R.id.exp_current_level_index);
			vGreyBar = vExpertise.findViewById(R.id.exp_grey_bar);
			vGradient = vExpertise.findViewById(R.id.exp_gradient);
			tvExpProgressMessage = (TextView)vExpertise.findViewById(R.id.exp_progress_message);					
			ivExpNextLevel = (ImageView)vExpertise.findViewById(R.id.exp_next_level_image);
			tvExpCurrentLevelName = (TextView)vExpertise.findViewById(R.id.exp_current_level_name);			
			tvExpNextLevelName = (TextView)vExpertise.findViewById(R.id.exp_next_level_name);
			llExpTopLevel = (LinearLayout)vExpertise.findViewById(R.id.exp_top_level_layout);
			ivExpTopLevel = (ImageView)vExpertise.findViewById(R.id.exp_top_level_image);
			tvExpTopLevelIndex = (TextView)vExpertise.findViewById(R.id.exp_top_level_index);
			llTopLevelNameCountWrapper = (LinearLayout)vExpertise.findViewById(R.id.exp_top_level_name_count_wrapper);
			tvExpTopLevelName = (TextView)vExpertise.findViewById(R.id.exp_top_level_name);
			tvExpTopLevelReviewCount = (TextView)vExpertise.findViewById(R.id.exp_top_level_review_count);					
			tvExpTopLevelLine2 = (TextView)vExpertise.findViewById(R.id.exp_top_level_line2);
			tvExpTopLevelDummy = (TextView)vExpertise.findViewById(R.id.exp_top_level_dummy);	
		}
		
		Resources resources = getResources();		
		int iCurrentLevel = mCurrentLevel; 
		// For example, level 3 uses the color for 4 on the progress message and next-level name.
		int iNextLevel = iCurrentLevel + 1;
		int iCurrentLevelColorId = GogoUIUtils.getExpertiseColor(iCurrentLevel);
		int iCurrentLevelColor = resources.getColor(iCurrentLevelColorId);
		int iNextLevelColorId = GogoUIUtils.getExpertiseColor(iNextLevel);
		int iNextLevelColor = resources.getColor(iNextLevelColorId);		
		
		tvExpTravelUnit.setText(mTravelUnitName);
		
		if (mLeveledUp){
			
			int iCurrentLevelImageId = GogoUIUtils.getExpertiseShieldResourceId(iCurrentLevel);
			ivExpLevelUp.setImageResource(iCurrentLevelImageId);
			tvExpLevelUpIndex.setText(String.valueOf(iCurrentLevel));
			String strCongrats = getString (R.string.expertise_congratulations, mFirstName);
			tvExpLevelUpLine1.setText(strCongrats);
			// The format string takes the current level's color integer and the level name, and
			// its result is parsed as HTML.
			String strLevelUpMessage = String.format(getString(R.string.expertise_level_up), iCurrentLevelColor, mCurrentLevelName);
			tvExpLevelUpLine2.setText(Html.fromHtml(strLevelUpMessage));
			
			// A rebuilt view skips the listener, so the shield is shown at its resting layout
			// position with no spin.
			if (!mAnimatedLevelUp){
				ViewTreeObserver vto = vExpertise.getViewTreeObserver();
				vto.addOnPreDrawListener(new LevelUpPredrawListener());
				mAnimatedLevelUp = true;
			}					
		}
		else {
			// At level 10 the progress bar is hidden and the top-level layout shows the total
			// review count instead.
			if (iCurrentLevel == 10){
				// The user has reached the top level
				
				llExpTopLevel.setVisibility(View.VISIBLE);
				llExpProgress.setVisibility(View.GONE);
				int iCurrentLevelImageId = GogoUIUtils.getExpertiseShieldResourceId(iCurrentLevel);
				ivExpTopLevel.setImageResource(iCurrentLevelImageId);
				tvExpTopLevelIndex.setText(String.valueOf(iCurrentLevel));
				tvExpTopLevelName.setTextColor(iCurrentLevelColor);
				tvExpTopLevelName.setText(mCurrentLevelName);				
				// The plural form is chosen by mTotalReviews and the same number is formatted into
				// it, so 1 and 5 get different wording.
				String strReviewCount = String.format(resources.getQuantityText(R.plurals.reviews_search, mTotalReviews).toString(),mTotalReviews);
				String strParenthesized = getString(R.string.parenthesis, strReviewCount);				
				tvExpTopLevelReviewCount.setText(strParenthesized);
				String strTopLevelMessage = getString(R.string.expertise_youre_a_rockstar, mFirstName);
				tvExpTopLevelLine2.setText(strTopLevelMessage);
				
				// Hide the dummy view
				tvExpTopLevelDummy.setVisibility(View.GONE);
			}
			else {
				llExpTopLevel.setVisibility(View.GONE);
				llExpProgress.setVisibility(View.VISIBLE);
				
				int iReviewsToGo = mReviewsToGo;
				
				int iCurrentLevelImageId = GogoUIUtils.getExpertiseShieldResourceId(iCurrentLevel);				
				ivExpCurrentLevel.setImageResource(iCurrentLevelImageId);
				tvExpCurrentLevelIndex.setText(String.valueOf(iCurrentLevel));
				tvExpCurrentLevelName.setText(mCurrentLevelName);
				tvExpCurrentLevelName.setTextColor(iCurrentLevelColor);
				
				// The plural is chosen by the clamped reviews-to-go count, so 0 uses the form for
				// zero reviews.
				String strReviewCount = String.format(resources.getQuantityText(R.plurals.reviews_search, iReviewsToGo).toString(),iReviewsToGo);
				String strProgressMessage = getString(R.string.expertise_reviews_to_level_up, strReviewCount);
				tvExpProgressMessage.setText(strProgressMessage);
				tvExpProgressMessage.setTextColor(iNextLevelColor);
								
				int iGradientId = GogoUIUtils.getExpertiseSplashGradient(iCurrentLevel);
				vGradient.setBackgroundResource(iGradientId);
												
				// Post this next action to occur after the layout is done and we know the size of the gradient view
				ViewTreeObserver vto = vGradient.getViewTreeObserver();
				// The gradient width depends on the grey bar's measured width, which is only known
				// after layout. This listener is added on every build, so each rebuild sizes the
				// bar again.
				vto.addOnPreDrawListener(new GradientPredrawListener());
								
				int iNextLevelImageId = GogoUIUtils.getExpertiseShieldResourceId(iNextLevel);				
				ivExpNextLevel.setImageResource(iNextLevelImageId);	
				tvExpNextLevelName.setText(mNextLevelName);
				tvExpNextLevelName.setTextColor(iNextLevelColor);				
			}
		}
		
		llPanelHolder.addView(vExpertise);	
		
		vExpertise.setOnClickListener(expertiseClickListener);
	}

	/**
	 * A one-shot listener that sets the gradient's width to the progress share of the grey bar's
	 * width.
	 */
	private class GradientPredrawListener implements ViewTreeObserver.OnPreDrawListener {
		@Override
		public boolean onPreDraw() {
			// Removing itself first makes this run once; left registered, it would resize and
			// cancel the draw on every frame.
			vGradient.getViewTreeObserver().removeOnPreDrawListener(this);
			
			// At level 1 with no progress, show the bar half filled
			if (mCurrentLevel == 1 && mProgressPercent == 0){
				// This writes the field, so later rebuilds also see 50.
				mProgressPercent = 50;
			}
			
			// The full width is the width of the grey bar
			int iMaxSize = vGreyBar.getWidth();
			
			// This is the new size for the gradient view
			int iWipeSize = iMaxSize * (mProgressPercent <= 100 ? mProgressPercent : 100) / 100;
			
			// Resize the gradient view to the progress
			vGradient.getLayoutParams().width = iWipeSize;
			vGradient.requestLayout();
			
			// Returning false cancels this draw pass, so the bar is never drawn at its old width.
			return false;
		}		
	}
	
	/**
	 * A one-shot listener that moves the shield to the panel's center, enlarges it, hides the
	 * text, then spins it in.
	 */
	private class LevelUpPredrawListener implements ViewTreeObserver.OnPreDrawListener {
		@Override
		public boolean onPreDraw() {
			vExpertise.getViewTreeObserver().removeOnPreDrawListener(this);

			// Move Horizontal to Center
			int iExpertiseWidth = vExpertise.getWidth();
			int iShieldWidth = flExpLevelUpShieldWrapper.getWidth();
			int iShieldX = (int)flExpLevelUpShieldWrapper.getX();			
			// Moves the shield's center to the panel's center; with a panel width of 600, a shield
			// at x = 40 and a shield width of 120, this gives 300 - 40 - 60 = 200.
			int iTranslateX = iExpertiseWidth / 2 - iShieldX - (iShieldWidth / 2); 
			flExpLevelUpShieldWrapper.setTranslationX(iTranslateX);
			
			// Move Vertical to Center
			int iExpertiseHeight = vExpertise.getHeight();
			int iShieldHeight = flExpLevelUpShieldWrapper.getHeight();
			int iShieldY = (int)flExpLevelUpShieldWrapper.getY();			
			int iTranslateY = iExpertiseHeight / 2 - iShieldY - (iShieldHeight / 2); 
			flExpLevelUpShieldWrapper.setTranslationY(iTranslateY);
			
			// Enlarge the shield and hide the text views
			flExpLevelUpShieldWrapper.setScaleX(1.5f);
			flExpLevelUpShieldWrapper.setScaleY(1.5f);
			// The text starts invisible and is faded in by rotateAnimatorListener once the spin
			// ends.
			tvExpTravelUnit.setAlpha(0.0f);
			tvExpLevelUpLine1.setAlpha(0.0f);
			tvExpLevelUpLine2.setAlpha(0.0f);
			
			// Fancy Rotate In
			// Start the slow fade in only once the rotate has finished
			ViewPropertyAnimator vpaRotate = flExpLevelUpShieldWrapper.animate();
			// Two full turns about the vertical axis over one second.
			vpaRotate.rotationY(720.0f);
			vpaRotate.setDuration(1000);
			vpaRotate.setListener(rotateAnimatorListener);
			vpaRotate.start();
									
			// Cancels this draw pass so the first frame drawn already has the shield centered and
			// enlarged.
			return false;
		}		
	}
	
	/**
	 * Runs when the spin ends. It fades the text in and moves the shield back to its layout
	 * position at normal size.
	 */
	private Animator.AnimatorListener rotateAnimatorListener = new AnimatorListenerAdapter() {
		@Override
		public void onAnimationEnd(Animator a) {
			a.removeListener(this);

			// The fades start 300, 400 and 500 apart in order, so the three texts appear one after
			// another.
			AnimationHelper.fadeInView(tvExpTravelUnit, 300, 700, null);
			AnimationHelper.fadeInView(tvExpLevelUpLine1, 400, 700, null);
			AnimationHelper.fadeInView(tvExpLevelUpLine2, 500, 700, null);
			
			// Swoop the shield back where it's supposed to be
			Animator swoopScaleX = ObjectAnimator.ofFloat(flExpLevelUpShieldWrapper, "scaleX", new float[] { 1.0f });
			// Overshoot tension 5 makes the scale pass below 1.0 and bounce back before settling.
			swoopScaleX.setInterpolator(new OvershootInterpolator(5));
			Animator swoopScaleY = ObjectAnimator.ofFloat(flExpLevelUpShieldWrapper, "scaleY", new float[] { 1.0f });
			swoopScaleY.setInterpolator(new OvershootInterpolator(5));
			Animator swoopTranslationX = ObjectAnimator.ofFloat(flExpLevelUpShieldWrapper, "translationX", new float[] { 0.0f });
			swoopTranslationX.setInterpolator(new DecelerateInterpolator((float)(1.5)));
			Animator swoopTranslationY = ObjectAnimator.ofFloat(flExpLevelUpShieldWrapper, "translationY", new float[] { 0.0f });
			swoopTranslationY.setInterpolator(new DecelerateInterpolator((float)(1.5)));
			AnimatorSet swoopingMove = new AnimatorSet();
			// All four properties run together over 800 ms, so the shrink and the return to zero
			// translation end at the same time.
			swoopingMove.playTogether(swoopScaleX,swoopScaleY,swoopTranslationX,swoopTranslationY);
			swoopingMove.setDuration(800);
			swoopingMove.start();
		}			   
    };
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater){
		super.onCreateOptionsMenu(menu, menuInflater);
		
		// Item id 7010 is what onOptionsItemSelected matches to open the info page.
		MenuItem info = menu.add(GogoGlobals.MENU_GROUP, 7010, Menu.NONE, null);
		info.setIcon(R.drawable.ab_info_ic);
		info.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		info.setTitle(R.string.about);	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		boolean bHandled = false;
		// Only 7010 is handled here; every other item is left to the superclass.
		if (item.getItemId() == 7010){
			launchInfo();
			bHandled = true;
		}
		else{
			bHandled = super.onOptionsItemSelected(item);
		}		
		return bHandled;
	}	
	
	/**
	 * Adds one row per recognized score with a non-null label, then a total row. Each row is faded
	 * in with a staggered delay on the first build only.
	 */
	private void buildPointsView(LayoutInflater inflater, ViewGroup container){
		// Scores View
		int iTotalPoints = 0;
		int ii = 0;
		List<Score> lScores = mScores == null ? new ArrayList<Score>() : mScores;
		for (Score score : lScores){
			// Pre-increment gives delays of 200, 400 and so on; ii counts every score, including
			// skipped ones, so a skipped score leaves a gap in the timing.
			int iDelay = ++ii * 200;
			
			String strLine = null;
			switch (score.mScoreName){
				case REVIEW: 
					// Review points pick the label: 0 shows no row, 1 is rating only, 2 is a short
					// review, 13 or more is the long-review label, and any other value uses the
					// general label.
					if (score.mScorePoints == 0) strLine = null;
					else if (score.mScorePoints == 1) strLine = getString(R.string.star_rating_only);
					else if (score.mScorePoints == 2) strLine = getString(R.string.short_review);
					else if (score.mScorePoints >= 13) strLine = getString(R.string.review_with_75_chars);
					else strLine = getString(R.string.writing_a_reveiw);
					break;
				case PHOTO: 
					// A zero still shows a row, as a prompt, with an amount of "+0".
					if (score.mScorePoints == 0) strLine = getString(R.string.add_a_photo_for_points);
					else strLine = getString(R.string.adding_a_postcard);
					break;
				case SHARE: 
					if (score.mScorePoints ==  0) strLine = getString(R.string.share_with_friends_for_points);
					else strLine = getString(R.string.sharing_on_a_social_network);
				    break;
				case FIRST: 
					// The first-review bonus shows a row only when it is non-zero.
					if (score.mScorePoints == 0) strLine = null;
					else strLine = getString(R.string.bonus_first_review); 
					break;
			}
			
			if (strLine != null){			
				View vLine = inflater.inflate(R.layout.success_points_row, container, false);
				TextView tvPoints = (TextView)vLine.findViewById(R.id.points_row_label);
				TextView tvAmount = (TextView)vLine.findViewById(R.id.points_row_points);
				
				tvPoints.setText(strLine);
				String strAmount = "+" + score.mScorePoints;
				tvAmount.setText(strAmount);
				llScorePanelHolder.addView(vLine);
				
				if (!mAnimatedScores){
					AnimationHelper.fadeInView(vLine, iDelay, 500, null);
				}
				
				// Only scores that got a row count toward the total.
				iTotalPoints += score.mScorePoints;
			}
		}
		
		// Points Total View
		ii++;
		View vLine = inflater.inflate(R.layout.success_points_row, container, false);
		TextView tvPoints = (TextView)vLine.findViewById(R.id.points_row_label);
		TextView tvAmount = (TextView)vLine.findViewById(R.id.points_row_points);				
		String strTotal = getString(R.string.total);
		tvPoints.setText(strTotal);
		String strPoints = "+" + iTotalPoints;
		tvAmount.setText(strPoints);
		vLine.setBackgroundResource(R.color.white_20);
		tvAmount.setBackgroundResource(R.drawable.solid_button);
		llScorePanelHolder.addView(vLine);
		
		if (!mAnimatedScores){
			int iDelay = ii * 200;
			AnimationHelper.fadeInView(vLine, iDelay, 500, null);
			// Set only after the total row, so a rebuild skips every fade in this method.
			mAnimatedScores = true;
		}
	}
	
	/**
	 * Starts a new review through ReviewHelper, then finishes the activity that hosts this screen.
	 */
	private View.OnClickListener reviewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			final Activity activity = getActivity();
			ReviewHelper.startReview (SuccessFragment.this, "content creation success modal");
			activity.finish();
		}
	};
	
	private View.OnClickListener expertiseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			launchInfo();
		}
	};
	
	/**
	 * Opens the achievements info page at its expertise section in a web view activity, passing
	 * "expertise" as its tracking name.
	 */
	private void launchInfo(){
		String strMixpanel = "expertise";
		String strPath = "http://static.example/mobile-app/about_achievements.html#expertises";
		String strTitle = getString(R.string.about_achievements);		
		Intent intent = WebViewFragment.getWebViewIntentWithUrl(getActivity(), strPath, strMixpanel, strTitle);
		startActivity(intent);
	}	
	
	/**
	 * A key and its points from the "scoring" object; rows in buildPointsView are built from
	 * these.
	 */
	private class Score {
		String mScoreName;
		int mScorePoints;
	}
	
	/**
	 * One parsed entry of the "badges" array; mIcon holds its picture_medium URL.
	 */
	private class Badge {
		String mId;
		String mName;
		String mIcon;
	}

	/**
	 * Reports the screen view with the passport's id and name as the region; both stay null when
	 * there is no passport object.
	 */
	@Override
	protected void onNewScreenView() {
		String strRegionId = null;
		String strRegionName = null;
		JSONObject joPassport = GogoUtils.getJSONObject(mCreateResult, "passport");
		if (joPassport != null){
			strRegionId = GogoUtils.getJSONString(joPassport, "id");
			strRegionName = GogoUtils.getJSONString(joPassport, "name");
		}
		// The place id comes from the "placeid" extra and stays null when onCreate finished early.
		MixPanelHelper.sendScreenView("create success", null, false, strRegionId, strRegionName, mPlaceId, 0, 0);
	}
}
