/*
 * Shows the reviews for one place in a grid and lets the signed-in user rate it. onCreate reads
 * the place from the intent extras, installs a TopicReviewsEndlessAdapter, and fetches the user's
 * own review in the background to prefill the rating bar. Touching the bar opens
 * WriteReview2Activity with that review as JSON, or shows a login upsell instead. onActivityResult
 * then reloads the list, adds the returned review locally and posts it, or restores the earlier
 * rating. jsonReview and currentRating carry the review and the last confirmed rating between
 * these steps, and markHelpfulFeedback plays a short heart overlay.
 */
package com.zalreza.gogodroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RatingBar;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.tribes.Tribe;
import com.zalreza.gogodroid.writereview.WriteReview2Activity;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.GogoFragmentActivity;
import com.zalreza.utilities.GogoUIUtils;
import com.nineoldandroids.animation.AnimatorInflater;
import com.nineoldandroids.animation.AnimatorSet;

import java.util.ArrayList;

import org.holoeverywhere.widget.GridView;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class TopicReviewsActivity extends GogoFragmentActivity {

	protected AQuery aq = null;
	public TopicReviewsEndlessAdapter adapter = null;
	public GridView gridView = null;

	@InjectView(R.id.reviews_place_ratings) private RatingBar ratingbar;
    @InjectView(R.id.reviews_helpful_feedback) FrameLayout helpfulFeedback;

	private String placeId = null;
	private String placeType = null;
	private String placeName = null;
	private String strLocationInfo;
	/**
	 * Holds the user's own review for this place. It stays null until the fetch in onCreate finds
	 * one or a rating touch builds one, and it is replaced by what the editor returns.
	 */
	private JSONObject jsonReview = null;
	/**
	 * Holds the last rating the user confirmed. The bar is set back to it when the editor is
	 * cancelled or its result can't be parsed, because the touch has already moved the bar.
	 */
	private float currentRating = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that views inflate with
        // the category theme picked from placeType.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            setTheme(GogoUIUtils.getCategoryTheme(bundle.getString("placeType")));
        }

        super.onCreate(savedInstanceState);
		setContentView(R.layout.reviews);

		gridView = (GridView) this.findViewById(R.id.reviews_listview);
		gridView.setEmptyView(findViewById(R.id.reviews_empty));
		aq = new AQuery(this);

		Bundle extras = getIntent().getExtras();
		// Without extras, no adapter, fetch or rating listener is installed, so the grid shows
		// only its empty view and the rating bar does nothing.
		if (extras != null) {
			placeId = extras.getString("placeId");
			placeType = extras.getString("placeType");
			placeName = extras.getString("placeName");		
			strLocationInfo = extras.getString("locationinfo");
			adapter = new TopicReviewsEndlessAdapter(this, aq, placeId, placeType);
			gridView.setAdapter(adapter);

			// The bar starts at zero while the user's review loads, and the callback raises it
			// only if a "result" object comes back.
			ratingbar.setRating(0.0f);
			currentRating = 0.0f;
			ZalrezaAPI.getInstance().getMyPlaceReview(aq, this.placeId, this.placeType, new AjaxCallback<JSONObject>() {
				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {
					jsonReview = GogoUtils.getJSONObject(json, "result");
					if (jsonReview != null) {
						currentRating = (float) GogoUtils.getJSONDouble(jsonReview, "rating");
						ratingbar.setRating(currentRating);
					}
					super.callback(url, json, status);
				}
			});

			ratingbar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
				@Override
				public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
					// fromUser skips the programmatic setRating calls made in this class, such as
					// the one after the upsell, so they don't reopen the editor.
					if (fromUser) {
						if (GogoUtils.isLoggedIn()) {
							Intent i = new Intent(TopicReviewsActivity.this, WriteReview2Activity.class);
							// With no existing review, a new one is built with default fields so
							// the editor always receives the same keys. With an existing one, only
							// its rating is overwritten and its description and tribes carry over.
							if(jsonReview == null){
								jsonReview = new JSONObject();
								try {
									jsonReview.put("rating", rating);
									jsonReview.put("description", "");
									jsonReview.put("helpful_votes", 0);
									jsonReview.put("marked_by_user", false);
									JSONArray jsonTribes = new JSONArray();
									jsonReview.put("tribes", jsonTribes);
								} catch (JSONException e) {
								}
							}else{
								try {
									jsonReview.put("rating", rating);
								} catch (JSONException e) {
								}
							}
							i.putExtra("review", jsonReview.toString());
							i.putExtra("locationinfo", strLocationInfo);
							startActivityForResult(i, GogoGlobals.WRITE_REVIEW_REQUEST);
						}else{
							String strMessage = getString(R.string.upsell_message_review);
							AccountHelper.logInUpsellWithMessage(TopicReviewsActivity.this, strMessage);
							// The login upsell leaves no rating, so the bar the user moved is put
							// back to zero.
							ratingBar.setRating(0.0f);
						}
					}
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == GogoGlobals.WRITE_REVIEW_REQUEST){
			if(resultCode == RESULT_OK && data == null){
				// The review editor posted the review itself: reload the list, which now holds it.
				currentRating = ratingbar.getRating();
				// A new adapter for the same place replaces the old one, so the grid is rebuilt
				// and now includes the posted review.
				adapter = new TopicReviewsEndlessAdapter(this, aq, placeId, placeType);
				gridView.setAdapter(adapter);
			}else if(resultCode == RESULT_OK){
				float rat = 0.0f;
				String review = "";
				String strReview = data.getStringExtra("review");
				ArrayList<Tribe> tribes = null;
				// getDouble and getString throw if "rating" or "description" is missing. That puts
				// the bar back to currentRating and returns before anything is shown or posted,
				// and jsonReview is replaced only after all three reads succeed.
				try {
					JSONObject parsedReview = new JSONObject(strReview);
					rat = (float) parsedReview.getDouble("rating");
					review = parsedReview.getString("description");
					tribes = Tribe.extractTribes(parsedReview, "tribes");
					jsonReview = parsedReview;
				} catch (JSONException e) {
					e.printStackTrace();
					updateRating(currentRating);
					return;
				}

				// Tribe ids are joined with commas, so ids 3 and 7 give "3,7". The text "-1 " is
				// sent when the list is null or empty.
				String strTribeList = "-1 ";
				if(tribes != null && tribes.size() > 0){
					StringBuilder sb = new StringBuilder();
					for(int i = 0; i < tribes.size(); i++){
						String strTribeId = tribes.get(i).getId();
						sb.append(strTribeId);
						if(i != tribes.size()-1){
							sb.append(",");
						}			
					}		
					strTribeList = sb.toString();
				}
				if (jsonReview != null) {
					// The review is added to the grid before the post finishes, and the grid is
					// scrolled to the top.
					adapter.addReview(jsonReview);
					gridView.scrollTo(0, 0);
					ZalrezaAPI.getInstance().postReviewToPlaceId(aq, this.placeId, this.placeType, rat, review, strTribeList, new AjaxCallback<JSONObject>(){
						@Override
						public void callback(String url, JSONObject json, AjaxStatus status) {
							// Only an HTTP 200 response shows the success toast. Other codes show
							// nothing, and the local entry stays in the grid.
							if (status.getCode() == 200) {
								Toast toast = Toast.makeText(TopicReviewsActivity.this, getString(R.string.review_save_successful), Toast.LENGTH_LONG);
								toast.show();
							}
						}
					});
				}
				// rat holds the parsed rating here.
				currentRating = rat;
				updateRating(currentRating);
			}else if(resultCode == RESULT_CANCELED){
				updateRating(currentRating);
			}
		}
	}

	public void updateRating(float rat){
		if(ratingbar != null){
			ratingbar.setRating(rat);
		}
	}

    /**
     * Shows the helpful-feedback overlay and runs the heart animator on its image. The overlay
     * fades in over 400 ms and out over 300 ms starting at 600 ms, so it is gone after about 900
     * ms.
     */
    public void markHelpfulFeedback() {
        helpfulFeedback.setVisibility(View.VISIBLE);

        final Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
        fadeInAnimation.setDuration(400);

        final AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.heart_animator);
        set.setTarget(helpfulFeedback.findViewById(R.id.reviews_helpful_feedback_image));
        set.start();

        final Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        fadeOutAnimation.setDuration(300);
        fadeOutAnimation.setStartOffset(600);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // A view Animation does not change visibility, so setting GONE here keeps the
                // overlay from staying in place after the fade-out.
                helpfulFeedback.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Passing false lets each fade keep its own interpolator. The fade-out's start offset lets
        // both run in one set, one after the other.
        final AnimationSet fadeSet = new AnimationSet(false);
        fadeSet.addAnimation(fadeInAnimation);
        fadeSet.addAnimation(fadeOutAnimation);
        helpfulFeedback.startAnimation(fadeSet);
    }
}
