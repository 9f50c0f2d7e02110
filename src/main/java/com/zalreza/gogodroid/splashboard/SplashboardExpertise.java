/*
 * Fills a splashboard expertise tile from a JSON object and shows or hides it, optionally with
 * height animations. display() reads the JSON and takes one of two paths: a top-level view when
 * the level index is 10, or a progress view for any other level. It then expands the tile if it
 * was hidden, or collapses it when the JSON is null. In the progress view, a pre-draw listener on
 * the gradient waits for layout so that getProgressBarSize() can scale the gradient to the grey
 * bar's measured width. The layout, JSON, tile height, animation flag and delay are fixed in the
 * constructor and shared by every method.
 */
package com.zalreza.gogodroid.splashboard;

import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.utilities.GogoUIUtils;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.StringUtils;
import com.zalreza.utilities.animation.BarAnimation;
import com.zalreza.utilities.animation.ExpandAnim;

import org.json.JSONObject;

public class SplashboardExpertise {
	private LinearLayout mExpertiseLayout;
	private JSONObject mExpertiseJson;
	private boolean mTryToAnimate;
	/**
	 * Start offset in milliseconds, applied to both the expand and the collapse animations.
	 */
	private long mAnimationDelay;
	/**
	 * Full expanded tile height in pixels, used as the target of the expand animation and as the
	 * starting height of the collapse.
	 */
	private int mTileHeight;

	public SplashboardExpertise(LinearLayout llExpertise, int iTileHeight, JSONObject jsonExpertise, boolean bTryToAnimate, long lAnimationDelay) {
		mExpertiseLayout = llExpertise;
		mTileHeight = iTileHeight;
		mExpertiseJson = jsonExpertise;
		mTryToAnimate = bTryToAnimate;
		mAnimationDelay = lAnimationDelay;
	}

	/**
	 * A null layout makes this a no-op, and a null JSON hides the tile instead of binding it.
	 */
	public void display() {
	
		if (mExpertiseLayout == null)
			return;
		
		if (mExpertiseJson != null) {
			GogoDroidApplication app = GogoDroidApplication.getApp();
			Resources resources = app.getResources();
			
			int iReviewsToLevelUp = GogoUtils.getJSONInt(mExpertiseJson, "reviews_needed_to_level_up", 0);
			String strTravelUnitName = GogoUtils.getJSONString(mExpertiseJson, "travel_unit_name");
			// A missing level index defaults to 1, the same default getProgressBarSize() uses, so
			// both read the same level.
			int iExpertiseLevelIndex = GogoUtils.getJSONInt(mExpertiseJson, "expertise_level_index", 1);
			// The next level index supplies the colour and shield for the next step in the
			// progress view.
			int iNextLevelIndex = iExpertiseLevelIndex + 1;
			String strExpertiseLevelName = GogoUtils.getJSONString(mExpertiseJson, "expertise_level");
			String strNextLevelName = GogoUtils.getJSONString(mExpertiseJson, "next_expertise_level");
			int iTotalReviews = GogoUtils.getJSONInt(mExpertiseJson, "total_reviews");
			
			// Get the current level text color
			int iCurrentLevelColorId = GogoUIUtils.getExpertiseColor(iExpertiseLevelIndex);
			int iCurrentLevelColor = resources.getColor(iCurrentLevelColorId);
			
			// Ditto for the next level
			int iNextLevelColorId = GogoUIUtils.getExpertiseColor(iNextLevelIndex);
			int iNextLevelColor = resources.getColor(iNextLevelColorId);

			
			// Set up headline layout
			LinearLayout llHeadlineLayout = (LinearLayout) mExpertiseLayout.findViewById(R.id.sb_exp_headline_layout);
			
			TextView tvHeadline1 = (TextView) mExpertiseLayout.findViewById(R.id.sb_exp_headline1);
			String strHeadline1 = resources.getString(R.string.sb_exp_level_place, strTravelUnitName);
			tvHeadline1.setText(strHeadline1);

			TextView tvHeadline2 = (TextView) mExpertiseLayout.findViewById(R.id.sb_exp_headline2);
			// Cleared here because only the progress branch fills it, so the top level shows no
			// second headline part.
			tvHeadline2.setText("");

			
			LinearLayout llTopLevelLayout = (LinearLayout) mExpertiseLayout.findViewById(R.id.sb_exp_top_level_layout);
			LinearLayout llProgressLayout = (LinearLayout) mExpertiseLayout.findViewById(R.id.sb_exp_progress_layout);
			int iTopLevelImageId;

			if (iExpertiseLevelIndex == 10) {
				// Top level viewing
				llTopLevelLayout.setVisibility(View.VISIBLE);
				llProgressLayout.setVisibility(View.GONE);
				
				ImageView ivTopLevel = (ImageView) mExpertiseLayout.findViewById(R.id.sb_exp_top_level_image);
				TextView tvTopLevelIndex = (TextView) mExpertiseLayout.findViewById(R.id.sb_exp_top_level_index);
				TextView tvTopLevelName = (TextView) mExpertiseLayout.findViewById(R.id.sb_exp_top_level_name);
				TextView tvTopLevelReviewCount = (TextView) mExpertiseLayout.findViewById(R.id.sb_exp_top_level_review_count);
				TextView tvTopLevelMessage = (TextView) mExpertiseLayout.findViewById(R.id.sb_exp_top_level_message);
				
				iTopLevelImageId = GogoUIUtils.getExpertiseShieldResourceId(iExpertiseLevelIndex);
				ivTopLevel.setImageResource(iTopLevelImageId);
				tvTopLevelIndex.setText(String.valueOf(iExpertiseLevelIndex));
				tvTopLevelName.setText(strExpertiseLevelName);
				tvTopLevelName.setTextColor(iCurrentLevelColor);
				

				// The plural form is chosen by the review count, and the count is then formatted
				// into it, so 1 and 12 get different wording.
				String strReviewCount = 
					String.format(resources.getQuantityText(R.plurals.reviews_search, iTotalReviews).toString(), iTotalReviews);

				String strReviewWithParenthesis = resources.getString(R.string.parenthesis, strReviewCount);
				tvTopLevelReviewCount.setText(strReviewWithParenthesis);

				String strFirstName = app.getFirstName();
				String strTopLevelMessage = resources.getString(R.string.expertise_youre_a_rockstar, strFirstName);
				tvTopLevelMessage.setText(strTopLevelMessage);
			} else {
				llTopLevelLayout.setVisibility(View.GONE);
				llProgressLayout.setVisibility(View.VISIBLE);

				ImageView ivCurrentLevel = (ImageView) mExpertiseLayout.findViewById(R.id.sb_exp_current_level_image);
				TextView tvCurrentLevelIndex = (TextView) mExpertiseLayout.findViewById(R.id.sb_exp_current_level_index);
				View vGradient = mExpertiseLayout.findViewById(R.id.sb_exp_gradient);
				TextView tvProgressMessage = (TextView) mExpertiseLayout.findViewById(R.id.sb_exp_progress_message);
				ImageView ivNextLevel = (ImageView) mExpertiseLayout.findViewById(R.id.sb_exp_next_level_image);
				
				// Finish up the headline
				String strHeadline2 = ": " + strExpertiseLevelName;
				// Skips the two-character ": " prefix so only the level name is coloured; for
				// example ": Scout" gets a span from 2 to 7.
				int iStart = 2;
				int iEnd = strHeadline2.length();
				
				Spannable spanHeadline2 = new SpannableString(strHeadline2);
				spanHeadline2.setSpan(new ForegroundColorSpan(iCurrentLevelColor), iStart, iEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvHeadline2.setText(spanHeadline2);
				
				
				// Add the current level icon
				iTopLevelImageId = GogoUIUtils.getExpertiseShieldResourceId(iExpertiseLevelIndex);
				ivCurrentLevel.setImageResource(iTopLevelImageId);
				tvCurrentLevelIndex.setText(String.valueOf(iExpertiseLevelIndex));
				
				// Add the current level gradient
				int iGradientId = GogoUIUtils.getExpertiseSplashGradient(iExpertiseLevelIndex);
				vGradient.setBackgroundResource(iGradientId);
			
				// The bar width is only known once laid out, so animate the gradient just before drawing
				ViewTreeObserver gradientObserver = vGradient.getViewTreeObserver();
				// The listener removes itself after one run, so each display() call in this branch
				// triggers one bar animation.
				gradientObserver.addOnPreDrawListener(gradientPreDrawListener);
				
				// Progress message
				String strReviewCount = 
					String.format(resources.getQuantityText(R.plurals.reviews_search, iReviewsToLevelUp).toString(), iReviewsToLevelUp);
				String strProgressMessage = resources.getString(R.string.sb_exp_reviews_to_go, strReviewCount, strNextLevelName);
				
				// The colour span covers the first occurrence of the next level name in the
				// formatted message.
				iStart = strProgressMessage.indexOf(strNextLevelName);
				iEnd = iStart + strNextLevelName.length();
				
				// Color in the next level name
				Spannable spanProgressMessage = new SpannableString(strProgressMessage);
				spanProgressMessage.setSpan(new ForegroundColorSpan(iNextLevelColor), iStart, iEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvProgressMessage.setText(spanProgressMessage);
				
				// Set the next level icon
				int iNextLevelImageId = GogoUIUtils.getExpertiseShieldResourceId(iNextLevelIndex);
				ivNextLevel.setImageResource(iNextLevelImageId);
			}
								
			// Leaves the headline row holding only these two texts, in this order.
			llHeadlineLayout.removeAllViews();
			llHeadlineLayout.addView(tvHeadline1);
			llHeadlineLayout.addView(tvHeadline2);
		    
		    // Visibility is read before it is forced to VISIBLE below, so the expand animation
		    // runs only when the tile was not already visible before this call.
		    int iCurrentVis = mExpertiseLayout.getVisibility();
			if (iCurrentVis != View.VISIBLE && mTryToAnimate) {
				ExpandExpertiseTile();
			}

			mExpertiseLayout.setVisibility(View.VISIBLE);
		} else {
			int iCurrentVis = mExpertiseLayout.getVisibility();
			// The collapse is animated only from a shown state, and tileCollapseListener hides the
			// tile when it ends; otherwise the tile is hidden at once.
			if (iCurrentVis != View.GONE && mTryToAnimate) {
				CollapseExpertiseTile();
			} else {
				mExpertiseLayout.setVisibility(View.GONE);
			}

		}
	}
	
	public void ExpandExpertiseTile() {
	    // Forcing the height to 0 and re-laying out makes the tile start from nothing; ExpandAnim
	    // then gets mTileHeight and 0, the reverse order of the collapse call.
	    mExpertiseLayout.getLayoutParams().height = 0;
	    mExpertiseLayout.requestLayout();

		ExpandAnim ea = new ExpandAnim(mExpertiseLayout, mTileHeight, 0);
		ea.setStartOffset(mAnimationDelay);
		ea.setDuration(700);
		mExpertiseLayout.startAnimation(ea);
	}

	public void CollapseExpertiseTile() {
	    // Restores the full height first so the collapse starts from mTileHeight, and
	    // tileCollapseListener sets GONE at the end.
	    mExpertiseLayout.getLayoutParams().height = mTileHeight;
	    mExpertiseLayout.requestLayout();

	    ExpandAnim ea = new ExpandAnim(mExpertiseLayout, 0, mTileHeight);
		ea.setStartOffset(mAnimationDelay);
		ea.setDuration(700);
		ea.setAnimationListener(tileCollapseListener);

		mExpertiseLayout.startAnimation(ea);
	}
	
	/**
	 * Runs just before the gradient is next drawn, when the grey bar has a measured width.
	 * Removing itself first stops it from restarting the animation on every frame, and returning
	 * true lets that draw go ahead.
	 */
	private ViewTreeObserver.OnPreDrawListener gradientPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
		public boolean onPreDraw() {
			// The grey bar's width sets the full size of the gradient bar
			View vGradient = mExpertiseLayout.findViewById(R.id.sb_exp_gradient);
			View vGreyBar = mExpertiseLayout.findViewById(R.id.sb_exp_grey_bar);
			
			vGradient.getViewTreeObserver().removeOnPreDrawListener(this);
			
			int iGradientSize = getProgressBarSize(vGreyBar);
			   
	        BarAnimation ba = new BarAnimation(vGradient, iGradientSize);   
	        ba.setDuration(1000);  
	        vGradient.startAnimation(ba);  

			return true; 
		}
	};
	
	/**
	 * Converts the JSON "progress" percentage into pixels of the grey bar's width. The integer
	 * maths multiplies before dividing to keep precision: width 400 at 30% gives 400*30/100 = 120,
	 * whereas 30/100 first would give 0.
	 */
	private int getProgressBarSize(View vGreyBar) {
		int iProgressPercent = GogoUtils.getJSONInt(mExpertiseJson, "progress");
		int iExpertiseLevelIndex = (GogoUtils.getJSONInt(mExpertiseJson, "expertise_level_index", 1));
		int iMaxPercent = 100;

		// A level-1 user with zero progress still gets a half-filled bar.
		if (iExpertiseLevelIndex == 1) {
			if (iProgressPercent == 0) {
				iProgressPercent = 50;
			}
		}
		
		int iMaxSize = vGreyBar.getWidth();
		// Values above 100 are capped at 100, so 150% on a 400 px bar yields 400.
		int iGradientSize = iMaxSize * (iProgressPercent <= 100 ? iProgressPercent : iMaxPercent) / 100;
		
		return iGradientSize;
	}
	
	/**
	 * Returns null for a null or blank name, which makes display() collapse or hide the tile.
	 * Otherwise it returns a level-1 object at 50% progress with one review to go. Its numbers are
	 * stored as strings and read back through the GogoUtils getters, and "fakey" marks the object
	 * as built here.
	 */
	public static JSONObject createFakeExpertise(String strTravelUnitName, String strTravelUnitId) {
		JSONObject fakey;
		
		if (StringUtils.isNullOrBlank(strTravelUnitName)) {
			fakey = null;
		} else {
			fakey = new JSONObject();
			
			GogoUtils.putJSONString(fakey, "reviews_needed_to_level_up", "1");
			GogoUtils.putJSONString(fakey, "travel_unit_name", strTravelUnitName);
			GogoUtils.putJSONString(fakey, "travel_unit_id", strTravelUnitId);
			GogoUtils.putJSONString(fakey, "expertise_level_index", "1");
			GogoUtils.putJSONString(fakey, "expertise_level", "Tourist");
			GogoUtils.putJSONString(fakey, "next_expertise_level", "Scout");
			GogoUtils.putJSONString(fakey, "progress", "50");
			GogoUtils.putJSONBool(fakey, "fakey", true);
		}
		
		return fakey;
	}

    /**
     * Hides the tile only after the collapse animation has finished, so the shrink is seen before
     * the space is released.
     */
    Animation.AnimationListener tileCollapseListener = new Animation.AnimationListener() {
         public void onAnimationEnd(Animation animation) {
         	mExpertiseLayout.setVisibility(View.GONE);
         }   
         public void onAnimationRepeat(Animation animation) {}   
         public void onAnimationStart(Animation animation) {}   
   }; 
}
