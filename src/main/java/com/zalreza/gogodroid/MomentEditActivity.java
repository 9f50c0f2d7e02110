/*
 * Lets the user change the photo, rating and review text of an existing postcard that arrives as a
 * JSON string in the "momentObject" extra. onCreate parses that string, parseMoment fills the
 * injected views from its "item" and "review" parts, and a done/discard action bar either calls
 * doneButtonClicked or closes the screen. Picking a photo goes through editImage and the capture
 * branch of onActivityResult, which set the flags that doneButtonClicked reads. A new photo is
 * handed to CustomizeActivity; otherwise a PostcardRequest is queued on the application and the
 * main tab is opened. CustomizeActivity's result is reported with a toast, followed by the same
 * return to the main tab.
 */
package com.zalreza.gogodroid;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.postcards.PostcardRequest;
import com.zalreza.utilities.GogoFragmentActivity;
import com.zalreza.utilities.GogoUIUtils;
import com.zalreza.utilities.ImageHelper;

import javax.annotation.Nullable;

import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.TextView;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.RoboGuice;
import roboguice.inject.InjectView;
import roboguice.inject.RoboInjector;

/**
 * Activity to edit postcards. Photo, rating and comment can be edited
 */
public class MomentEditActivity extends GogoFragmentActivity {
	// response to the Customize Activity
	private static int CUSOMIZE_ACTIVITY_RESPONSE = 5000;

	/**
	 * Request code for the camera/gallery chooser started by editImage; onActivityResult tells it
	 * apart from the customize response by this value.
	 */
	private static int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1002;

	/**
	 * These view fields stay null until parseMoment calls injectViewMembers after setContentView.
	 */
	@Nullable
	@InjectView(R.id.edit_moment_postcard)
	ImageView postcardView;

	@Nullable
	@InjectView(R.id.edit_moment_place_name)
	TextView placeNameView;

	@Nullable
	@InjectView(R.id.edit_moment_place_type)
	TextView placeTypeView;

	@Nullable
	@InjectView(R.id.reviews_place_ratings)
	RatingBar ratingView;

	@Nullable
	@InjectView(R.id.edit_moment_review_text)
	EditText reviewTextView;

	// The original JSON moment object
	private JSONObject object = null;

	// Uri of the image to modify
	private Uri photoUri = null;

	/**
	 * Place taken from the postcard; its string form goes to CustomizeActivity and its "id" and
	 * "type" fill the PostcardRequest.
	 */
	private JSONObject place = null;

	/**
	 * Postcard "id", sent to CustomizeActivity and with picture delete requests.
	 */
	private String postcardId = null;

	// If this flag is set, the postcard is deleted from the server
	private boolean deletePostcard = false;

	// true if the user added a photo or modified the one there already
	private boolean photoAddedOrChanged = false;

	// true if there's a photo we will need to send to the server
	private boolean photoShouldBeAdded = false;

	private AQuery aq = null;
	private GogoDroidApplication app = null;

	@Override
	public void onCreate(Bundle h) {
		super.onCreate(h);

		aq = new AQuery(this);
		// The cast requires the application object to be a GogoDroidApplication; it is used later
		// to queue postcard requests.
		app = (GogoDroidApplication)getApplicationContext();

		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			String momentStr = extra.getString("momentObject");

			// Without a "momentObject" extra, no layout is set and no action bar callbacks are
			// installed.
			if (momentStr != null) {
				try {
					object = new JSONObject(momentStr);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				parseMoment(object, findViewById(android.R.id.content));

				// Done validates and saves; discard closes without sending anything.
				GogoUIUtils.doneDiscardActionBar(this, new GogoUIUtils.DoneDiscardAbCallback() {
					
					@Override
					public void onDone(View v) {
						doneButtonClicked();
					}
					
					@Override
					public void onDiscard(View v) {
						finish();
					}
				});

			}
		}
	}

	/**
	 * The layout must be set before injection, because injectViewMembers looks the ids up in the
	 * current content view. A missing "place" leaves name and type empty, and a missing "review"
	 * leaves the rating at 0 and the description null.
	 */
	private void parseMoment(JSONObject item, View view) {
		setContentView(R.layout.edit_moment);
		RoboInjector injector = RoboGuice.getInjector(this);
		injector.injectViewMembers(this);

		String urlMainPhoto = "";
		String momentPlaceName = "", momentPlaceType = "";
		double rating = 0;
		String description = null;

		JSONObject postcard = GogoUtils.getJSONObject(item, "item");
		JSONObject review = GogoUtils.getJSONObject(item, "review");
		JSONObject mediaJson = GogoUtils.getJSONObject(postcard, "media");
		place = GogoUtils.getJSONObject(postcard, "place");
		postcardId = GogoUtils.getJSONString(postcard, "id");
		
		// Both section headers share the section_header_text id, so each lookup goes through its
		// own header container first.
		TextView reviewHeaderTv = (TextView)findViewById(R.id.edit_moment_review_section_header).findViewById(R.id.section_header_text);
		reviewHeaderTv.setText(R.string.review);

		TextView photoHeaderTv = (TextView)findViewById(R.id.edit_moment_photo_section_header).findViewById(R.id.section_header_text);
		photoHeaderTv.setText(R.string.photo);

		if (place != null) {
			momentPlaceName = GogoUtils.getJSONString(place, "name");
			momentPlaceType = GogoUtils.getJSONString(place, "type");
		}

		if (review != null) {
			rating = GogoUtils.getJSONDouble(review, "rating");
			description = GogoUtils.getJSONString(review, "description");
		}

		if (mediaJson != null) {
			urlMainPhoto = GogoUtils.getJSONString(mediaJson, "thumb");
			// AQuery loads the "thumb" URL with file cache on and memory cache off, showing
			// empty_photo as fallback and fading in network loads; the Float.MAX_VALUE ratio keeps
			// the image's own aspect ratio.
			aq.id(postcardView).image(urlMainPhoto, false, true,
					0, R.drawable.empty_photo, null, AQuery.FADE_IN_NETWORK,
					Float.MAX_VALUE);
		}

		placeNameView.setText(momentPlaceName);
		placeTypeView.setText(momentPlaceType);
		ratingView.setRating((float) rating);
		reviewTextView.setText(description);
	}

	/**
	 * The Uri is reserved only on the first call and reused afterwards, so the camera writes to
	 * the same location each time; the chosen picture comes back in onActivityResult.
	 */
	public void editImage(View v) {
		if (!ImageHelper.isSDPresent()) {
			Toast toast = Toast.makeText(MomentEditActivity.this,
					getString(R.string.yo_no_sd_card), Toast.LENGTH_LONG);
			toast.show();
		} else {
			if (photoUri == null) {
				photoUri = ImageHelper
						.reserveUriForPicture(MomentEditActivity.this);
			}
			Intent chooserIntent = ImageHelper.userChoosesPicture(
					MomentEditActivity.this, photoUri);
			startActivityForResult(chooserIntent,
					CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		}
	}

	/**
	 * photoAddedOrChanged stays true, but with photoShouldBeAdded false doneButtonClicked takes
	 * the request path and sends deletePicture.
	 */
	public void deleteImageClicked(View v) {
		deletePostcard = true;
		GogoUtils.unbindDrawables(postcardView);
		photoShouldBeAdded = false;
	}

	/**
	 * Text without a rating is rejected: "Nice view" with 0 stars shows rating_missing and returns
	 * false. Empty text passes with any rating, including 0.
	 */
	private boolean checkInput() {
		if ((reviewTextView.getText().length()) > 0
				&& (ratingView.getRating() == 0)) {
			Toast toast = Toast.makeText(MomentEditActivity.this,
					getString(R.string.rating_missing), Toast.LENGTH_LONG);
			toast.show();
			return false;
		}

		return true;
	}

	/*
	 * The done button has been clicked. If the input is valid, a new photo is
	 * passed on to CustomizeActivity; otherwise the update request is queued
	 * directly and we go back to the main tab.
	 */
	public void doneButtonClicked() {
		if (checkInput()) {
			float newRating = ratingView.getRating();
			Editable newDescription = reviewTextView.getText();

			// Both flags hold only when a photo was picked after the last deleteImageClicked.
			if (photoAddedOrChanged && photoShouldBeAdded) {
				Intent launchCustom = new Intent(MomentEditActivity.this,
						CustomizeActivity.class);

				launchCustom.putExtra("location", place.toString());
				launchCustom.setData(photoUri);
				launchCustom.putExtra("isEditMoment", true);

				// Rating and description are sent only with a rating above 0, e.g. 3.5 stars as
				// "3.5". checkInput has already rejected text without a rating.
				if (newRating > 0) {
					launchCustom.putExtra("rating", String.valueOf(newRating));
					if (newDescription.length() > 0) {
						launchCustom.putExtra("description",
								newDescription.toString());
					}
				}

				launchCustom.putExtra("postcardId", postcardId);
				// The outcome arrives in the CUSOMIZE_ACTIVITY_RESPONSE branch of
				// onActivityResult.
				startActivityForResult(launchCustom, CUSOMIZE_ACTIVITY_RESPONSE);
			} else {
				PostcardRequest preq = new PostcardRequest();
				preq.placeId = GogoUtils.getJSONString(place, "id");
				preq.placeType = GogoUtils.getJSONString(place, "type");
				preq.shareFacebook = false;

				// Here deletePostcard can only be true after deleteImageClicked, because a picked
				// photo also sets both upload flags and takes the branch above.
				if (deletePostcard) {
					preq.deletePicture = true;
					preq.postcardId = postcardId;
					preq.itemType = "Postcard";
				}

				if (newRating > 0) {
					preq.rating = String.valueOf(newRating);
					if (newDescription.length() > 0) {
						preq.description = newDescription.toString();
					}
				}

				// Runs when the queued request completes, possibly after this activity has
				// finished; a non-null json counts as success.
				AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>(){
					@Override
					public void callback(String url, JSONObject json, AjaxStatus status){
						Toast toast = Toast
								.makeText(
										MomentEditActivity.this,
										getString(json != null ? R.string.moment_successfully_updated
												: R.string.moment_failed_to_update),
										Toast.LENGTH_LONG);
						toast.show();
						
						super.callback(url, json, status);
					}
				};

				preq.cb = cb;
				
				// The request is queued on the application, so it keeps going after finish()
				// below.
				app.enqueuePostcardRequest(preq);

				Intent homeActivity = new Intent(this, MainTabActivity.class);
				startActivity(homeActivity);
				finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
			// All three flags are set: the new photo must be uploaded, and deletePostcard marks
			// the old picture as replaced.
			if (resultCode == RESULT_OK) {
				photoAddedOrChanged = true;
				photoShouldBeAdded = true;
				deletePostcard = true;

				// Manage result from camera/gallery: get the uri of the
				// selected or shot photo
				photoUri = ImageHelper.getImageUrl(this, data, photoUri);

				// Load the image at a reduced size and show it
				final Bitmap image = GogoUtils.loadBitmapWithSize(this,
						photoUri, 320, 240);
				postcardView.setImageBitmap(image);
				postcardView.setVisibility(View.VISIBLE);
			}
		} else if (requestCode == CUSOMIZE_ACTIVITY_RESPONSE) {
			// Received answer from Customize
			Toast toast;
			// Result of CustomizeActivity, which performs the upload in this path.
			if (resultCode == RESULT_OK) {
				toast = Toast.makeText(MomentEditActivity.this,
						getString(R.string.moment_successfully_updated),
						Toast.LENGTH_LONG);
			} else {
				toast = Toast.makeText(MomentEditActivity.this,
						getString(R.string.moment_failed_to_update),
						Toast.LENGTH_LONG);
			}

			toast.show();

			Intent homeActivity = new Intent(this, MainTabActivity.class);
			startActivity(homeActivity);
			finish();
		} else {
			// Any other request code goes to the superclass.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
