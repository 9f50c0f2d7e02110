/*
 * Hosts a WriteReviewFragment that edits a review passed in as JSON, and returns the edited review
 * to the caller. onCreate copies the place id, type, name and the parsed "review" extra into a new
 * fragment. That fragment is added under FRAGMENT_TAG only if the fragment manager does not
 * already hold one. Done asks the tagged fragment for getUpdatedReview and returns it as the
 * "review" extra with RESULT_OK; discard finishes without setting a result.
 */
package com.zalreza.gogodroid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.zalreza.utilities.GogoFragmentActivity;
import com.zalreza.utilities.GogoUIUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WriteReviewActivity extends GogoFragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_fragment);
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
		WriteReviewFragment writeReviewFragment = new WriteReviewFragment();
		// Retaining keeps the fragment's fields across activity recreation, such as a rotation.
		writeReviewFragment.setRetainInstance(true);
		
		Bundle extras = getIntent().getExtras();
		
		if(extras != null){
			writeReviewFragment.placeId = extras.getString("placeId");
			writeReviewFragment.placeType = extras.getString("placeType");
			writeReviewFragment.placeName = extras.getString("placeName");
			
			String strReview = extras.getString("review");
			
			JSONObject jsonReview = null;
			try {
				jsonReview = new JSONObject(strReview);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			writeReviewFragment.jsonReview = jsonReview;
		}
		
		writeReviewFragment.context = this;
		// After recreation, the retained fragment is found by tag, so the new instance built above
		// is not added.
		WriteReviewFragment restored = (WriteReviewFragment)fm.findFragmentByTag(WriteReviewFragment.FRAGMENT_TAG);
		if(restored == null){
			ft.add(R.id.fragmentContainer, writeReviewFragment, WriteReviewFragment.FRAGMENT_TAG);
			ft.commit();
		}else{
			// The retained fragment outlives the old activity: give it this one.
			restored.context = this;
		}

		GogoUIUtils.doneDiscardActionBar(this, new GogoUIUtils.DoneDiscardAbCallback() {

			@Override
			public void onDone(View v) {
				WriteReviewFragment writeReviewFragment = (WriteReviewFragment)getSupportFragmentManager().findFragmentByTag(WriteReviewFragment.FRAGMENT_TAG);
				JSONObject jsonReview = writeReviewFragment.getUpdatedReview();
				Intent i = new Intent();
				// The caller reads the edited review back as a JSON string under "review".
				i.putExtra("review", jsonReview.toString());
				setResult(RESULT_OK, i);
				finish();				
			}
			
			@Override
			public void onDiscard(View v) {
				finish();
			}
		});
	}
}
