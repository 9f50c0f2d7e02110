/*
 * Drives a two-step picture flow through activity results. onCreate reserves a temporary URI and
 * launches the picture chooser. onActivityResult checks that the returned file is an image and
 * sends it to CustomizeActivity, then either returns the customised result to the caller or opens
 * the review screen. mTempUri is the only state carried between the steps and is saved across
 * recreation. A non-OK result at either step cancels and finishes the host activity.
 */
package com.zalreza.gogodroid.postcards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.zalreza.gogodroid.CustomizeActivity;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.writereview.WriteReview2Activity;
import com.zalreza.gogodroid.writereview.WriteReview2Fragment;
import com.zalreza.utilities.ImageHelper;
import com.zalreza.utilities.app.GogoFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;

/**
 * Picks the postcard photo: the gallery/camera chooser, then CustomizeActivity for the filter
 * and captions. For a review (newReviewPhotoInstance) the customised photo goes back to the
 * caller as CustomizeActivity returns it; for a place page (newTopicPostcardPhotoInstance) the
 * review screen opens with it and keeps the new postcard for the place page.
 */
public class PhotoGalleryFragment extends GogoFragment {

	private static final String ARG_LOCATION = "location";
	private static final String ARG_RETURN_RESULT = "return_result";
	private static final String STATE_TEMP_URI = "temp_uri";
	private static final int REQUEST_PICTURE = 4006;
	private static final int REQUEST_CUSTOMIZE = 4007;

	/**
	 * The camera's output target, reserved before the chooser starts; it is used when the chooser
	 * returns no data URI.
	 */
	private Uri mTempUri = null;

	/**
	 * ARG_RETURN_RESULT makes the customise step hand its result back instead of opening the
	 * review screen.
	 */
	public static Intent newReviewPhotoInstance(Activity activity, String strPlaceJson, boolean bIsEditMoment) {
		Intent intent = newIntent(activity, strPlaceJson);
		intent.putExtra(WriteReview2Fragment.IS_EDIT_MOMENT, bIsEditMoment);
		intent.putExtra(ARG_RETURN_RESULT, true);
		return intent;
	}

	public static Intent newTopicPostcardPhotoInstance(Context context, String strPlaceJson) {
		return newIntent(context, strPlaceJson);
	}

	private static Intent newIntent(Context context, String strPlaceJson) {
		Intent intent = new SimpleFragmentActivity.IntentBuilder(context, PhotoGalleryFragment.class).create();
		intent.putExtra(ARG_LOCATION, strPlaceJson);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On restore the chooser has already been launched, so it is not started again; only the
		// reserved URI is brought back.
		if (savedInstanceState != null) {
			mTempUri = savedInstanceState.getParcelable(STATE_TEMP_URI);
		} else {
			Activity activity = getActivity();
			mTempUri = ImageHelper.reserveUriForPicture(activity);
			startActivityForResult(ImageHelper.userChoosesPicture(activity, mTempUri), REQUEST_PICTURE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(STATE_TEMP_URI, mTempUri);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Activity activity = getActivity();
		Bundle args = getArguments();

		// resultCode is checked before requestCode, so a cancelled chooser and a cancelled
		// customise step end the same way.
		if (resultCode != Activity.RESULT_OK) {
			activity.setResult(Activity.RESULT_CANCELED);
			activity.finish();
		} else if (requestCode == REQUEST_PICTURE) {
			// Without a data URI the picture is the camera shot written to mTempUri.
			Uri imagePath = ImageHelper.getImageUrl(activity, data, mTempUri);
			// The MIME type comes first from the content resolver, then from the URL's extension
			// when the resolver has none; for example, a name ending in .JPG is lowercased to jpg
			// and mapped to image/jpeg.
			String strMimeType = activity.getContentResolver().getType(imagePath);
			if (strMimeType == null) {
				String extension = MimeTypeMap.getFileExtensionFromUrl(imagePath.toString());
				if (extension != null)
					strMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
			}

			// Anything not typed as an image, including an unknown type, is rejected with a toast
			// and a cancelled result.
			if (strMimeType != null && strMimeType.toLowerCase().contains("image")) {
				if (data == null || data.getData() == null) {
					// A camera picture is added to the media store.
					Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					mediaScanIntent.setData(imagePath);
					activity.sendBroadcast(mediaScanIntent);
				}
				Intent customize = new Intent(activity, CustomizeActivity.class);
				// Passes on the place JSON and the edit flag; reviewEdit is set true on every path
				// through this flow.
				customize.putExtra("location", args.getString(ARG_LOCATION));
				customize.putExtra("isEditMoment", args.getBoolean(WriteReview2Fragment.IS_EDIT_MOMENT, false));
				customize.putExtra("reviewEdit", true);
				customize.setData(imagePath);
				startActivityForResult(customize, REQUEST_CUSTOMIZE);
			} else {
				Toast.makeText(activity, getString(R.string.postcard_image_invalid), Toast.LENGTH_LONG).show();
				activity.setResult(Activity.RESULT_CANCELED);
				activity.finish();
			}
		} else if (requestCode == REQUEST_CUSTOMIZE) {
			// CustomizeActivity left the filtered bitmap in the application object.
			if (args.getBoolean(ARG_RETURN_RESULT, false)) {
				activity.setResult(Activity.RESULT_OK, data);
			} else {
				Intent review = new Intent(activity, WriteReview2Activity.class);
				// Copies all of CustomizeActivity's extras and its data URI, then adds the place
				// and KEEP_NEW_POSTCARD so the review screen keeps the new postcard.
				review.putExtras(data);
				review.setData(data.getData());
				review.putExtra(WriteReview2Fragment.LOCATION_INFO, args.getString(ARG_LOCATION));
				review.putExtra(WriteReview2Fragment.KEEP_NEW_POSTCARD, true);
				startActivity(review);
			}
			// The host finishes in both branches, so going back from the review screen skips this
			// picker.
			activity.finish();
		}
	}
}
