/*
 * Shows the result screen after something is created: initialize parses a JSON result from an
 * Intent into scores, badges and expertise fields, and onCreateView builds one panel per badge
 * plus an expertise panel with three level circles, a message and point rows. initialize has to
 * run before onCreateView, which reads the lists it fills. On the first onResume every panel is
 * moved off-screen to the right, then slid back in one at a time, each animator's end callback
 * starting the next. The expertise panel comes last, and its end callback moves the grey bar to
 * the progress position. Each resume also sends an analytics screen view, and a close action
 * finishes the activity.
 */
package com.zalreza.gogodroid;

import android.animation.Animator;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.zalreza.utilities.MixPanelHelper;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuccessFragment extends Fragment
{
	public static final String FRAGMENT_TAG = "SUCCESS";
	
	/**
	 * Group and item ids for the close action: added in onCreateOptionsMenu and matched again in
	 * onOptionsItemSelected.
	 */
	public static final int SUCCESSGROUP = 1000;
	public static final int SUCCESSMENU_CLOSE = 1001;
	
	private List<Score> mScores;
	private List<Badge> mBadges;
	
	/**
	 * Progress toward the next level, clamped to at most 100 and forced to 100 at level 6;
	 * getProgressTranslation turns it into the grey bar's offset.
	 */
	private int mProgressPercent;
	/**
	 * Level index from the result; values 1 to 6 choose the enlarged circle, the gradient and the
	 * message, and any other value falls through to defaults.
	 */
	private int mCurrentLevel;
	private String mCurrentLevelName;
	private String mCurrentLevelPlace;
	private String mNextLevelName;
	private boolean mLeveledUp = false;
	private int mReviewsToGo;
	
	/**
	 * Set on the first onResume so the slide-in sequence runs once per instance; because the
	 * instance is retained, later resumes (including after rotation) only place the grey bar.
	 */
	private boolean mAnimatedOnce = false;
	private AQuery mAQ;
	
	// The placeid
	private String mPlaceId;
	// Orientation of the last screen view sent
	private int mMPOrientation = Configuration.ORIENTATION_UNDEFINED;
	
	// Size of the enlarged current-level circle and its text
	private static final int LARGE_CIRCLE_SIZE_DP = 66;
    private static final int LARGE_TEXT_SIZE_SP = 30;
    
	/**
	 * Stays null when create_result is absent or fails to parse; sendMixpanelScreenView also reads
	 * the "passport" object from it.
	 */
	private JSONObject mCreateResult = null;
	
	private LinearLayout llPanelHolder = null;
	
	private View vExpertise = null;
	/**
	 * Badge panels in the same order as mBadges, so an index into one matches the other.
	 */
	private List<View> lBadgeViews = null;
	private TextView tvMessage1 = null;
	private TextView tvMessage2 = null;
	private ImageButton ibFacebookShareExpertise = null;
	
	private RelativeLayout rlExpertiseWrapper = null;
	private TextView tvPointsHeading = null;
	private LinearLayout llPointsRowHolder = null;
	private FrameLayout flCircleA = null;
	private FrameLayout flCircleB = null;
	private FrameLayout flCircleC = null;
	private TextViewPlus tvLevelA = null;
	private TextViewPlus tvLevelB = null;
	private TextViewPlus tvLevelC = null;
	private View vGradient = null;
	private View vGreyBar = null;
	private ImageView ivLockB = null;
	private ImageView ivLockC = null;
	
	
	/**
	 * Index of the badge panel currently sliding in; reset to 0 in onResume and advanced by
	 * BadgeSlideInListener.
	 */
	private int mCurrentBadgeSlider;
	
	/**
	 * Fills the fields from the Intent extras "placeid" and "create_result"; if there are no
	 * extras nothing is set, and a parse error is only printed, leaving mCreateResult null.
	 */
	public void initialize(Intent result)
	{
		Bundle extras = result.getExtras();
		if (extras != null) {
			mPlaceId = extras.getString("placeid");
			String sCreateResult = extras.getString("create_result");
			if (sCreateResult != null) {
    			try{
    			    mCreateResult = new JSONObject(sCreateResult);
    			}
    			catch (JSONException e)
    			{
    			    e.printStackTrace();
    			}
			}
			
			// Points and their labels live in two objects keyed by the same names: each key of
			// "scoring" gives a point value, and its text is looked up under that key in "texts".
			JSONObject jScoring = GogoUtils.getJSONObject(mCreateResult, "scoring");
			JSONObject jScoringTexts = GogoUtils.getJSONObject(mCreateResult, "texts");
			
			// org.json's names() gives null for an object with no keys, so the null check leaves
			// iNumItems at 0 and the score list empty.
			JSONArray jScoringKeys = jScoring == null ? null : jScoring.names();
			// Populate the score list
			mScores = new ArrayList<Score>();
			int iNumItems = 0;
			if(jScoringKeys != null) {
				iNumItems = jScoringKeys.length();
			}
			for (int i = 0; i < iNumItems; i++) {
				String sKey = GogoUtils.getJSONString(jScoringKeys, i);
				String sScoreText = GogoUtils.getJSONString(jScoringTexts, sKey);
				int iScorePoints = GogoUtils.getJSONInt(jScoring, sKey);
				Score score = new Score();
				score.mScoreText = sScoreText;
				score.mScorePoints = iScorePoints;
				
				mScores.add(score);
			}
			
			// Populate the badge list
			mBadges = new ArrayList<Badge>();
			JSONArray jBadges = GogoUtils.getJSONArray(mCreateResult, "badges");
			iNumItems = jBadges == null ? 0 : jBadges.length();
			for (int i = 0; i < iNumItems; i++)
			{
				// Array entries that are not objects come back as null and are skipped, so mBadges
				// can be shorter than the array.
				JSONObject jBadge = GogoUtils.getJSONObject(jBadges, i);
				if (jBadge != null) {
					String sId = GogoUtils.getJSONString(jBadge, "id");
					String sName = GogoUtils.getJSONString(jBadge, "name");
					String sIcon = GogoUtils.getJSONString(jBadge, "picture_medium");
					Badge badge = new Badge();
					badge.mId = sId;
					badge.mName = sName;
					badge.mIcon = sIcon;
					
					mBadges.add(badge);
				}
			}
			
			JSONObject jExpertise = GogoUtils.getJSONObject(mCreateResult, "expertise");
			// Progress is read as a double and truncated by the cast, so 67.9 becomes 67.
			mProgressPercent = (int)GogoUtils.getJSONDouble(jExpertise, "progress");
			mCurrentLevel = GogoUtils.getJSONInt(jExpertise, "expertise_level_index");
			mCurrentLevelName = GogoUtils.getJSONString(jExpertise, "expertise_level");
			mNextLevelName = GogoUtils.getJSONString(jExpertise, "next_expertise_level");
			mCurrentLevelPlace = GogoUtils.getJSONString(jExpertise, "travel_unit_name");
			mLeveledUp = GogoUtils.getJSONBool(jExpertise, "is_level_up", false);
			mReviewsToGo = GogoUtils.getJSONInt(jExpertise, "reviews_needed_to_level_up");
			
			// Make sure data is valid
			if (mProgressPercent > 100) {
				mProgressPercent = 100;
			}
			if (mReviewsToGo < 0) {
				mReviewsToGo = 0;
			}
			// Level 6 is treated as the top level, so the bar is shown full whatever progress the
			// result sent.
			if (mCurrentLevel == 6) {
				mProgressPercent = 100;
			}
			
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retain this fragment across configuration changes.
		setRetainInstance(true);
		// Declare this fragment has a menu that can be popped up
		setHasOptionsMenu(true);
		
		mAQ = new AQuery(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View vSuccess = inflater.inflate(R.layout.success, null);
		
		llPanelHolder = (LinearLayout) vSuccess.findViewById(R.id.success_panel_holder);
		
		// Set the ActionBar to semi-transparent
		Drawable drwABBackground = this.getResources().getDrawable(R.color.default_black);
		// Alpha 128 of 255 makes the bar background about half transparent.
		drwABBackground.setAlpha(128);
		ActionBar ab = getSupportActionBar();
		ab.setBackgroundDrawable(drwABBackground);
		// Remove the icon that allows the user to go back to the main activity
		ab.setDisplayHomeAsUpEnabled(false);
		ab.setDisplayShowHomeEnabled(false);
		
		// Populate panels
		int iNumItems;
		
		// Badge panels are added first and the expertise panel last, so the expertise panel sits
		// below all badges in the holder.
		lBadgeViews = new ArrayList<View>();
		iNumItems = mBadges.size();
		for (int i = 0; i < iNumItems; i++)
		{	
			View vBadge = inflater.inflate(R.layout.success_badge, null);
			TextViewPlus tvBadgeTitle = (TextViewPlus) vBadge.findViewById(R.id.success_badge_title);
			ImageView ivBadgeIcon = (ImageView) vBadge.findViewById(R.id.success_badge_icon);
			ImageButton ibFacebookShareBadge = (ImageButton) vBadge.findViewById(R.id.success_badge_facebook_share);
			Badge badge = mBadges.get(i);
			
			String sTitle = String.format(getString(R.string.badge_title), badge.mName);
			tvBadgeTitle.setText(Html.fromHtml(sTitle));
			
			// Fetches the badge's picture_medium URL into the icon view through AQuery, passing
			// default_avatar as the fallback image.
			mAQ.id(ivBadgeIcon).image(badge.mIcon, false, true, 0, R.drawable.default_avatar, null, -2);
			
			ibFacebookShareBadge.setOnClickListener(facebookBadgeClickListener);
			// The Badge is stored as the button's tag, tying each share button to its badge.
			ibFacebookShareBadge.setTag(badge);
			
			lBadgeViews.add(vBadge);
			llPanelHolder.addView(vBadge);
		}
		
		vExpertise = inflater.inflate(R.layout.success_expertise, null);
		
		rlExpertiseWrapper = (RelativeLayout) vExpertise.findViewById(R.id.success_expertise_wrapper);
		flCircleA = (FrameLayout) vExpertise.findViewById(R.id.success_expertise_circle_a);
		flCircleB = (FrameLayout) vExpertise.findViewById(R.id.success_expertise_circle_b);
		flCircleC = (FrameLayout) vExpertise.findViewById(R.id.success_expertise_circle_c);
		tvLevelA = (TextViewPlus) vExpertise.findViewById(R.id.success_expertise_level_a);
		tvLevelB = (TextViewPlus) vExpertise.findViewById(R.id.success_expertise_level_b);
		tvLevelC = (TextViewPlus) vExpertise.findViewById(R.id.success_expertise_level_c);
		vGradient = vExpertise.findViewById(R.id.success_expertise_gradient);
		vGreyBar = vExpertise.findViewById(R.id.success_expertise_grey_bar);
		tvMessage1 = (TextView) vExpertise.findViewById(R.id.success_expertise_message_1);
		tvMessage2 = (TextView) vExpertise.findViewById(R.id.success_expertise_message_2);
		tvPointsHeading = (TextView) vExpertise.findViewById(R.id.success_expertise_points_heading);
		llPointsRowHolder = (LinearLayout) vExpertise.findViewById(R.id.success_expertise_points_rowholder);
		ibFacebookShareExpertise = (ImageButton) vExpertise.findViewById(R.id.success_expertise_facebook_share); 
		ivLockB = (ImageView) vExpertise.findViewById(R.id.success_expertise_lock_b);
		ivLockC = (ImageView) vExpertise.findViewById(R.id.success_expertise_lock_c);
		
		llPanelHolder.addView(vExpertise);
		
		// Set the message
		String sMessage = "";
		// Order of choice: a level-up gets a random exclamation headline; otherwise level 6 gets
		// the top-level text, a positive review count gets the countdown text, and anything else
		// gets the generic text. For example level 3, not leveled up, 2 reviews to go gives the
		// countdown message with 2, the next level's name and the place.
		if (mLeveledUp) {
			sMessage = String.format(this.getString(R.string.expertise_message_leveled_up), mCurrentLevelName, mCurrentLevelPlace);
			String sHeadline = (new StringRandomizer(this.getResources().getStringArray(R.array.exclamations)).getString());
			tvMessage1.setText(sHeadline);
		}
		else {
			if (mCurrentLevel == 6) {
				sMessage = String.format(this.getString(R.string.expertise_message_highest_level), 
						mCurrentLevelName, mCurrentLevelPlace);
			}
			else if (mReviewsToGo > 0) {
				sMessage = String.format(this.getString(R.string.expertise_message_not_leveled_up), 
						mReviewsToGo, mNextLevelName, mCurrentLevelPlace);
			}
			else {
				// For cases where this doesn't line up,
				// default to something generic
				sMessage = String.format(this.getString(R.string.expertise_message_generic), 
						mCurrentLevelName, mCurrentLevelPlace);
			}
			
			tvMessage1.setText(mCurrentLevelName);
		}
		
		tvMessage2.setText(Html.fromHtml(sMessage));
		
		// Set the level(s)
		// Get the dpi so conversions can be made
		DisplayMetrics metrics = new DisplayMetrics();
		this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Resize the large frame layout and super scalable text view
		float fLargeCircleSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LARGE_CIRCLE_SIZE_DP, metrics);
		float fLargeTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, LARGE_TEXT_SIZE_SP, metrics);

		// Defaults used when the level is outside 1 to 6: no circle is enlarged or locked and the
		// circles read 1, 2, 3.
		int iLevelA = 1;
		int iLevelB = 2;
		int iLevelC = 3;
		
		ViewGroup.LayoutParams lp;
		
		// The three circles show a window of three consecutive levels with the current one
		// enlarged. Level 1 enlarges A and shows 1, 2, 3 with B and C locked; levels 2 to 5
		// enlarge B and show L-1, L, L+1 with C locked (level 4 gives 3, 4, 5); level 6 enlarges C
		// and shows 4, 5, 6 with nothing locked.
		switch(mCurrentLevel){
	    	case 6:
	    		// Get circle C params
	            lp = flCircleC.getLayoutParams();
	    		// Set size
	            lp.width = (int)fLargeCircleSize;
	            lp.height = (int)fLargeCircleSize;
	            flCircleC.setLayoutParams(lp);
	            // Set text
	            tvLevelC.setMaxTextSize((int)fLargeTextSize);
	            tvLevelC.setTextSize(TypedValue.COMPLEX_UNIT_SP, LARGE_TEXT_SIZE_SP);
	    		iLevelA = mCurrentLevel - 2;
	    		iLevelB = mCurrentLevel - 1;
	    		iLevelC = mCurrentLevel;
	    		break;
	    	case 3:
	    	case 4:
	    	case 5:
	    	case 2:
	    		// Get circle B params
	            lp = flCircleB.getLayoutParams();
	    		// Set size
	            lp.width = (int)fLargeCircleSize;
	            lp.height = (int)fLargeCircleSize;
	            flCircleB.setLayoutParams(lp);
	            // Set text
	            tvLevelB.setMaxTextSize((int)fLargeTextSize);
	            tvLevelB.setTextSize(TypedValue.COMPLEX_UNIT_SP, LARGE_TEXT_SIZE_SP);
	    		iLevelA = mCurrentLevel - 1;
	    		iLevelB = mCurrentLevel;
	    		iLevelC = mCurrentLevel + 1;
	    		// A locked circle shows a lock image and its number text is hidden.
	    		setCircleLock(ivLockC, tvLevelC, iLevelC);
	    		break;
	    	case 1:
	    		// Get circle A params
	            lp = flCircleA.getLayoutParams();
	    		// Set size
	            lp.width = (int)fLargeCircleSize;
	            lp.height = (int)fLargeCircleSize;
	            flCircleA.setLayoutParams(lp);
	            // Set text
	            tvLevelA.setMaxTextSize((int)fLargeTextSize);
	            tvLevelA.setTextSize(TypedValue.COMPLEX_UNIT_SP, LARGE_TEXT_SIZE_SP);
	    		iLevelA = mCurrentLevel;
	    		iLevelB = mCurrentLevel + 1;
	    		iLevelC = mCurrentLevel + 2;
	    		setCircleLock(ivLockB, tvLevelB, iLevelB);
	    		setCircleLock(ivLockC, tvLevelC, iLevelC);
	    		break;
	    	default:
	    		break;
	    }
		
		// Numbers are set on every circle, including those whose text setCircleLock has hidden.
		tvLevelA.setText(Integer.toString(iLevelA));
		tvLevelB.setText(Integer.toString(iLevelB));
		tvLevelC.setText(Integer.toString(iLevelC));
		
		// Each circle is colored by the level it shows, not by the current level.
		setCircleColor(flCircleA, tvLevelA, iLevelA);
		setCircleColor(flCircleB, tvLevelB, iLevelB);
		setCircleColor(flCircleC, tvLevelC, iLevelC);
		
		// Set the gradient type
		setExpertiseGradient();

		// The heading is hidden only when there are no score entries at all; entries with zero or
		// negative points add no row but still keep it visible.
		iNumItems = mScores.size();
		if(iNumItems == 0) {
			tvPointsHeading.setVisibility(View.GONE);
		}
		else {
			tvPointsHeading.setVisibility(View.VISIBLE);
		}
		
		for (int i = 0; i < iNumItems; i++) {
			Score score = mScores.get(i);
			// Only display positive point differences
			if (score.mScorePoints > 0) {
				View vPointRow = inflater.inflate(R.layout.success_points_row);
				
				TextView tvHeading = (TextView) vPointRow.findViewById(R.id.success_points_row_heading);
				TextView tvPoints = (TextView) vPointRow.findViewById(R.id.success_points_row_points);
				TextView tvAbbrev = (TextView) vPointRow.findViewById(R.id.success_points_row_abbreviation);
				
				String sPoints = Integer.toString(score.mScorePoints);
				
				tvHeading.setText(score.mScoreText);
				tvPoints.setText(sPoints);
				
				// If there's only one point use a singular abbreviation
				if (score.mScorePoints == 1) {
					// For any other count the abbreviation from the row layout is kept; a count of
					// 1 switches it to "PT".
					tvAbbrev.setText("PT");
				}
				
				llPointsRowHolder.addView(vPointRow);
			}
		}
		
		// Tapping anywhere on the expertise panel opens the expertise help dialog.
		rlExpertiseWrapper.setOnClickListener(expertiseClickListener);
		ibFacebookShareExpertise.setOnClickListener(facebookExpertiseClickListener);
		
		return vSuccess;
	}
	
	View.OnClickListener expertiseClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v) {
			ExpertiseLevelHelpDialogFragment fragment = new ExpertiseLevelHelpDialogFragment();			
			// The host is cast to the HoloEverywhere Activity type passed to show.
			Activity a = (Activity)getActivity();
			fragment.show(a);
		}
		
	};
	
	View.OnClickListener facebookExpertiseClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v) {
			int i = 0;
			++i;
		}
		
	};
	
	View.OnClickListener facebookBadgeClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v) {
			int i = 0;
			++i;
		}
		
	};

	/**
	 * Runs on every resume: the animation branch only once, the grey bar placement on every later
	 * resume, and the analytics call each time.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// If we haven't animated yet
		if (!mAnimatedOnce) {
			mAnimatedOnce = true;
			
			// Ready by moving all of the views off-screen to the right
			// Get the screen width
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Translating by the full screen width puts each panel just past the right edge before
			// it slides back to 0.
			int iAnimatedXTranslate = metrics.widthPixels;
			
			vExpertise.setTranslationX(iAnimatedXTranslate);
			
			int iNumItems = mBadges.size();
			for (int i = 0; i < iNumItems; i++) {
				View vBadge = lBadgeViews.get(i);
				vBadge.setTranslationX(iAnimatedXTranslate);
			}
			
			if (iNumItems > 0) {
				// Start the sequences of animations
				mCurrentBadgeSlider = 0;
				
				View vSlideIn = lBadgeViews.get(mCurrentBadgeSlider);
				ViewPropertyAnimator vpaSlideIn = vSlideIn.animate();
				
				vpaSlideIn.translationX(0);
				vpaSlideIn.setInterpolator(new OvershootInterpolator(1.0f));
				vpaSlideIn.setListener(BadgeSlideInListener);
				// Only the first animation waits 500 ms; the chained ones in BadgeSlideInListener
				// start at once.
				vpaSlideIn.setStartDelay(500);
				vpaSlideIn.setDuration(500);
				vpaSlideIn.start();
			}
			// If there is no badges go ahead and start the expertise
			else {
				ViewPropertyAnimator vpaSlideIn = vExpertise.animate();
				
				vpaSlideIn.translationX(0);
				vpaSlideIn.setInterpolator(new OvershootInterpolator(1.0f));
				vpaSlideIn.setListener(ExpertiseSlideInListener);
				vpaSlideIn.setStartDelay(500);
				vpaSlideIn.setDuration(500);
				vpaSlideIn.start();
			}
		}
		else {
			// On later resumes views may not be laid out yet and vGradient's width would read 0,
			// so placement waits until just before the next draw.
			ViewTreeObserver vto = vGreyBar.getViewTreeObserver();
			vto.addOnPreDrawListener(greyBarPreDrawListener);
		}
		
		sendMixpanelScreenView();
	}
	
    /**
     * Last link of the slide-in chain: once the expertise panel is in place, the grey bar glides
     * to its progress offset over 1000 ms.
     */
    Animator.AnimatorListener ExpertiseSlideInListener = new Animator.AnimatorListener()
    {
		@Override
		public void onAnimationStart(Animator arg0) {		
		}
		
		@Override
		public void onAnimationRepeat(Animator arg0) {			
		}
		
		@Override
		public void onAnimationEnd(Animator arg0) {			
			// Translate the grey bar to the right spot
			int iNewXTranslate = getProgressTranslation();
			
			ViewPropertyAnimator vpaProgress = vGreyBar.animate();
			
			if (vpaProgress != null) {
				vpaProgress.translationX(iNewXTranslate);
				vpaProgress.setDuration(1000);
				vpaProgress.start();
			}
		}
		
		@Override
		public void onAnimationCancel(Animator animation) {
		}
    };
    
    /**
     * Passes itself as the listener of the next badge's animation, so each end callback advances
     * one badge. With 2 badges: badge 0 ends, index 1 < 2 slides badge 1; badge 1 ends, index 2
     * starts the expertise panel with ExpertiseSlideInListener.
     */
    Animator.AnimatorListener BadgeSlideInListener = new Animator.AnimatorListener()
    {

		@Override
		public void onAnimationStart(Animator arg0) {
		}

		@Override
		public void onAnimationEnd(Animator arg0) {
			// Check if we still have badges left
			int numBadges = mBadges.size();
			mCurrentBadgeSlider++;
			if (mCurrentBadgeSlider < numBadges) {
				View vSlideIn = lBadgeViews.get(mCurrentBadgeSlider);
				ViewPropertyAnimator vpaSlideIn = vSlideIn.animate();
				
				vpaSlideIn.translationX(0);
				vpaSlideIn.setInterpolator(new OvershootInterpolator(1.0f));
				vpaSlideIn.setListener(BadgeSlideInListener);
				vpaSlideIn.setDuration(500);
				vpaSlideIn.start();
			}
			// We're done with the badges, continue on to the expertise slide-in
			else {
				ViewPropertyAnimator vpaSlideIn = vExpertise.animate();
				
				vpaSlideIn.translationX(0);
				vpaSlideIn.setInterpolator(new OvershootInterpolator(1.0f));
				vpaSlideIn.setListener(ExpertiseSlideInListener);
				vpaSlideIn.setDuration(500);
				vpaSlideIn.start();
			}
		}

		@Override
		public void onAnimationCancel(Animator arg0) {
		}

		@Override
		public void onAnimationRepeat(Animator arg0) {
		}
    };
    
    /**
     * Removes itself on its first call so it runs once per registration; by then layout has run,
     * so vGradient's width is real. Returning true lets the frame draw.
     */
    ViewTreeObserver.OnPreDrawListener greyBarPreDrawListener = new ViewTreeObserver.OnPreDrawListener()
    {

		@Override
		public boolean onPreDraw() {
			ViewTreeObserver vto = vGreyBar.getViewTreeObserver();
			vto.removeOnPreDrawListener(this);
			
			// Translate the grey bar to the right spot
			int iNewXTranslate = getProgressTranslation();
			vGreyBar.setTranslationX(iNewXTranslate);
			
			
			return true;
		}
    	
    };
    
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		MenuItem closeItem = menu.add(SUCCESSGROUP, SUCCESSMENU_CLOSE, 0, null);
		closeItem.setIcon(R.drawable.white_close_ic);
		// Always shown as an icon in the action bar; selecting it finishes the hosting activity.
		closeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		closeItem.setTitle(R.string.close);
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;

		switch (item.getItemId()) {
		case SUCCESSMENU_CLOSE:
			getActivity().finish();
			returnValue = true;
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
		}

		return returnValue;
	}
    
    /**
     * The first call always sends, since no orientation is stored yet; later calls send only if
     * the orientation matches the previous call. The new orientation is stored every time, so
     * portrait resume sends, a resume after rotating to landscape does not, and the next landscape
     * resume sends again. Region id and name come from the "passport" object and stay null without
     * it.
     */
    public void sendMixpanelScreenView() 
	{
		// Only send the screen view if the orientation hasn't changed since the last one
		boolean bIsSameOrientation = true;
		int newOrientation = this.getResources().getConfiguration().orientation;
		if (mMPOrientation != Configuration.ORIENTATION_UNDEFINED) {
			if (newOrientation != mMPOrientation) {
				bIsSameOrientation = false;
			}
		}
		mMPOrientation = newOrientation;
		
		String sRegionId = null;
		String sRegionName = null;
		
		// Fetch region
		JSONObject jPassport = GogoUtils.getJSONObject(mCreateResult, "passport");
		if (jPassport != null) {
			sRegionId = GogoUtils.getJSONString(jPassport, "id");
			sRegionName = GogoUtils.getJSONString(jPassport, "name");
		}
		
		if (bIsSameOrientation) {
			MixPanelHelper.sendScreenView("create success", null, false, sRegionId,
				sRegionName, mPlaceId, 0, 0);
		}
	}
    
    /**
     * Maps levels 1 to 6 to a circle background and text color; any other level keeps the tourist
     * defaults set first.
     */
    private void setCircleColor(FrameLayout flCircle, TextView tvLevel, int iLevel)
    {
    	int iFrameImage = R.drawable.exp_tourist;
		int iTextColor = getResources().getColor(R.color.exp_tourist);
		
		switch(iLevel) {
			case 6:
				iFrameImage = R.drawable.exp_guru;
				iTextColor = getResources().getColor(R.color.exp_guru);
				break;
			case 5:
				iFrameImage = R.drawable.exp_expert;
				iTextColor = getResources().getColor(R.color.exp_expert);
				break;
			case 4:
				iFrameImage = R.drawable.exp_connoisseur;
				iTextColor = getResources().getColor(R.color.exp_connoisseur);
				break;
			case 3:
				iFrameImage = R.drawable.exp_explorer;
				iTextColor = getResources().getColor(R.color.exp_explorer);
				break;
			case 2:
				iFrameImage = R.drawable.exp_scout;
				iTextColor = getResources().getColor(R.color.exp_scout);
				break;
			case 1:
				iFrameImage = R.drawable.exp_tourist;
				iTextColor = getResources().getColor(R.color.exp_tourist);
				break;
		}
		
		flCircle.setBackgroundResource(iFrameImage);
		tvLevel.setTextColor(iTextColor);
    }
    
    /**
     * Picks the lock image for levels 1 to 6; for any other level the image is left as is, but the
     * number text is still hidden.
     */
    private void setCircleLock(ImageView ivLock, TextView tvLevel, int iLevel)
    {
    	switch(iLevel) {
			case 6:
				ivLock.setImageDrawable(getResources().getDrawable(R.drawable.exp_lock_guru));
				break;
			case 5:
				ivLock.setImageDrawable(getResources().getDrawable(R.drawable.exp_lock_expert));
				break;
			case 4:
				ivLock.setImageDrawable(getResources().getDrawable(R.drawable.exp_lock_connoisseur));
				break;
			case 3:
				ivLock.setImageDrawable(getResources().getDrawable(R.drawable.exp_lock_explorer));
				break;
			case 2:
				ivLock.setImageDrawable(getResources().getDrawable(R.drawable.exp_lock_scout));
				break;
			case 1:
				ivLock.setImageDrawable(getResources().getDrawable(R.drawable.exp_lock_tourist));
				break;
		}
    	tvLevel.setVisibility(View.GONE);
    }
    
    /**
     * Chooses a gradient for the same window of three levels the circles show: 1 and 2 share one,
     * 3 and 4 each have their own, and 5 and 6 share one; other levels keep the first default.
     */
    private void setExpertiseGradient()
    {
    	int iGradientId = R.drawable.exp_tourist_scout_explorer_gradient;
    	switch (mCurrentLevel)
        {
	    	case 6:
	    	case 5:
	    		iGradientId = R.drawable.exp_connoisseur_expert_guru_gradient;
	    		break;
	    	case 4:
	    		iGradientId = R.drawable.exp_explorer_connoisseur_expert_gradient;
	    		break;
	    	case 3:
	    		iGradientId = R.drawable.exp_scout_explorer_connoisseur_gradient;
	    		break;
	    	case 2:
	    	case 1:
	    		iGradientId = R.drawable.exp_tourist_scout_explorer_gradient;
	    		break;
        }
    	
    	vGradient.setBackgroundResource(iGradientId);
    }
    
    /**
     * Returns the grey bar's offset in pixels from the gradient's left edge, so it needs vGradient
     * to be laid out. Progress covers half the width: level 1 maps 0 to 100 onto 0 to 50 percent,
     * other levels onto 50 to 100 percent. Integer division truncates twice; with a 600px
     * gradient, level 3 and progress 40 give 20 + 50 = 70, so 600 * 70 / 100 = 420; level 1 with
     * progress 40 gives 120.
     */
    private int getProgressTranslation()
    {
    	int iGradientSize = vGradient.getWidth();
    	
		int iPercentGradient = mProgressPercent / 2;
    	
		// Offset the ones that are not level 1 so that they fall outside of the transparent area
		if (mCurrentLevel != 1) {
			iPercentGradient += 50;
		}
		
		// Find out where on the gradient the bar should go relative to the left edge
    	int iNewXTranslate = (iGradientSize * iPercentGradient) / 100;
    	
    	return iNewXTranslate;
    }
	
    // Class that stores one scoring item
	private class Score
	{
		int mScorePoints;
		String mScoreText;
	}
	
	// Class that stores one badge
	private class Badge
	{
		String mId;
		String mName;
		String mIcon;
	}
}
