/*
 * Edits a review's star rating, text and tagged tribes inside WriteReviewActivity. The activity
 * sets the public fields (place data, jsonReview, context) before the view is created.
 * onCreateView reads rating, description and tribes from jsonReview, fills the widgets and shows
 * up to four tribe icons. Tapping the tribes area starts SelectTribesActivity with the current
 * tribes; its result replaces the list and redraws the icons. getUpdatedReview writes the widget
 * values and tribes back into the same jsonReview object and returns it.
 */
package com.zalreza.gogodroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.zalreza.gogodroid.tribes.SelectTribesActivity;
import com.zalreza.gogodroid.tribes.SelectTribesAdapter;
import com.zalreza.gogodroid.tribes.Tribe;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.TextView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WriteReviewFragment extends Fragment {
	public static final String FRAGMENT_TAG = "WRITEREVIEW";
	/**
	 * Request code shared by the tribes click handler and onActivityResult.
	 */
	public static final int TRIBES_ACTIVITY_RESULT = 1001;
	public String placeId = null;
	public String placeType = null;
	public AQuery aq = null;
	public JSONObject jsonReview = null;
	public float rating = 0f;
	public String description = null;
	public List<Tribe> tribes = null;
	/**
	 * Set by the hosting activity before onCreateView; used for AQuery and the tribes Intent.
	 */
	public Context context = null;
	public String placeName = null;
	private RatingBar mRatingBar = null;
	private EditText mReviewText = null;
	protected View inflatedView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		inflatedView = inflater.inflate(R.layout.write_review, null);
		
		//***************Get attributes of the jsonReview object****************/
		aq = new AQuery(context);
		
		// One missing key resets all three values, even ones already read: a review with "rating"
		// 4 but no "description" ends up with rating 0.
		try {
			rating = (float)jsonReview.getDouble("rating");
			description = jsonReview.getString("description");
			tribes = Tribe.extractTribes(jsonReview, "tribes");
		} catch (JSONException e) {
			rating = 0;
			description = "";
			tribes = new ArrayList<Tribe>();
		}
		
		//*************************update widgets****************************/

		mRatingBar = (RatingBar)inflatedView.findViewById(R.id.write_review_rating);
		mRatingBar.setRating(rating);
		// Once this listener is set, any change to 0 is bumped to 1 star, so the user cannot clear
		// the rating; an initial 0 set just above stays.
		mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				if (rating==0)	{	ratingBar.setRating(1);	}
			}

		});
		
		mReviewText = (EditText)inflatedView.findViewById(R.id.write_review_edit_text);
		// The hint is formatted with the place name.
		mReviewText.setHint(getString(R.string.review_hint, placeName));
		mReviewText.setText(description);
		
		displayTaggedTribes(inflatedView);
		
		RelativeLayout tribesWrapper = (RelativeLayout)inflatedView.findViewById(R.id.write_review_tribes_wrapper);
		tribesWrapper.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent selectTribes = new Intent(context, SelectTribesActivity.class);
				selectTribes.putExtra("mode", SelectTribesAdapter.MODE_REVIEW);
				// The current tribes are sent so the selection screen starts with them already
				// tagged.
				String tribeListString = obtainTribeList();
				selectTribes.putExtra("tagged_tribe_list", tribeListString);
				startActivityForResult(selectTribes, TRIBES_ACTIVITY_RESULT);
			}
		});	
		
		setHasOptionsMenu(true);
		return inflatedView;
	}
	
	/**
	 * Serializes each tribe with toJson, in list order, into one JSON array string.
	 */
	private String obtainTribeList(){
		JSONArray tribeJsonArray = new JSONArray();
		
		for(Tribe t:tribes){
			JSONObject tribeJson = t.toJson();
			tribeJsonArray.put(tribeJson);
		}
		
		return tribeJsonArray.toString();
	}
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// On a parse error, tribes read before the failure are kept and still replace the current
		// list.
		if(requestCode == TRIBES_ACTIVITY_RESULT){
			if(resultCode == Activity.RESULT_OK){
				List<Tribe> taggedTribeList = new ArrayList<Tribe>();
				String reviewTribeListString = data.getExtras().getString("tagged_tribe_list");
				try {
					JSONArray reviewTribeJsonArray = new JSONArray(reviewTribeListString);
					
					for(int i=0; i<reviewTribeJsonArray.length();i++){
						Tribe tribe = new Tribe(reviewTribeJsonArray.getJSONObject(i));
						taggedTribeList.add(tribe);
					}
				} catch (JSONException e) {
					Log.e("WriteReviewFragment", e.toString());
				}
				
				updateTaggedTribes(taggedTribeList);
				
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				// Toggles the soft keyboard after returning from the selection screen.
				imm.toggleSoftInput(1, 0);
			}
		}
	}
    
    /**
     * Ids of the current tribes, in list order.
     */
    private ArrayList<String> getTaggedTribeIds(){
    	ArrayList<String> taggedIds = new ArrayList<String>();
    	
    	for(Tribe tribe:tribes){
    		taggedIds.add(tribe.getId());
    	}
    	
    	return taggedIds;
    }
    
    /**
     * Icon URLs of the current tribes, in list order.
     */
    private ArrayList<String> getTaggedTribeIcons(){
    	ArrayList<String> taggedIcons = new ArrayList<String>();
    	
    	for(Tribe tribe:tribes){
    		taggedIcons.add(tribe.getIcon_url());
    	}
    	
    	return taggedIcons;
    }
    
    /**
     * Every slot is hidden first, then the first N icons are shown. With 0 tribes only the
     * instructions appear; with 2 tribes, icons 1 and 2 show and 3 and 4 stay gone; tribes past
     * the fourth are not drawn.
     */
    private void displayTaggedTribes(View v){
    	TextView tvInstructions = (TextView)v.findViewById(R.id.tag_instructions);
    	ImageView ivIcon1 = (ImageView)v.findViewById(R.id.write_review_tribe_1);
    	ImageView ivIcon2 = (ImageView)v.findViewById(R.id.write_review_tribe_2);
    	ImageView ivIcon3 = (ImageView)v.findViewById(R.id.write_review_tribe_3);
    	ImageView ivIcon4 = (ImageView)v.findViewById(R.id.write_review_tribe_4);
    	
    	tvInstructions.setVisibility(View.GONE);
    	ivIcon1.setVisibility(View.GONE);
		ivIcon2.setVisibility(View.GONE);
		ivIcon3.setVisibility(View.GONE);
		ivIcon4.setVisibility(View.GONE);
		
		if(tribes.size()==0) tvInstructions.setVisibility(View.VISIBLE);
		
    	if(tribes.size()>=1){
			ivIcon1.setVisibility(View.VISIBLE);
			aq.id(ivIcon1);
			aq.image(tribes.get(0).getIcon_url(), false, true, 0, R.drawable.default_image, null, AQuery.FADE_IN_NETWORK);
		}
		if(tribes.size()>=2){
			ivIcon2.setVisibility(View.VISIBLE);
			aq.id(ivIcon2);
			aq.image(tribes.get(1).getIcon_url(), false, true, 0, R.drawable.default_image, null, AQuery.FADE_IN_NETWORK);
		}
		if(tribes.size()>=3){
			ivIcon3.setVisibility(View.VISIBLE);
			aq.id(ivIcon3);
			aq.image(tribes.get(2).getIcon_url(), false, true, 0, R.drawable.default_image, null, AQuery.FADE_IN_NETWORK);
		}
		if(tribes.size()>=4){
			ivIcon4.setVisibility(View.VISIBLE);
			aq.id(ivIcon4);
			aq.image(tribes.get(3).getIcon_url(), false, true, 0, R.drawable.default_image, null, AQuery.FADE_IN_NETWORK);
		}
    }
    
    /**
     * Clears and refills the existing list object rather than replacing it, then redraws the
     * icons.
     */
    public void updateTaggedTribes(List<Tribe> taggedTribeList){
    	tribes.clear();
    	
    	int numTribes = taggedTribeList.size();
    	
    	for(int i=0; i<numTribes;i++){
    		Tribe tribe = taggedTribeList.get(i);
    		tribes.add(tribe);
    	}
    	displayTaggedTribes(inflatedView);
    }
    
    /**
     * Writes "rating", "description" and "tribes" into the jsonReview object itself and returns
     * that same object; on a JSONException, keys written before the failure stay.
     */
    public JSONObject getUpdatedReview(){    	
    	try {
			rating = mRatingBar.getRating();
			description = mReviewText.getText().toString();
			
	    	jsonReview.put("rating", rating);
	    	jsonReview.put("description", description);
	    	Tribe.insertTribes(jsonReview, tribes, "tribes");
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	return jsonReview;
    }
}
