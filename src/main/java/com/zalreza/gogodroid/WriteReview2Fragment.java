/*
 * Implements the second step of writing a place review: it shows the place name and type, an
 * optional filtered postcard image, a rating bar, review text, tribe tag buttons, public-gallery
 * and Facebook-share switches and a publish button. initialize(Intent) has to run before onCreate,
 * because onCreate reads the place and review JSON it fills. onCreate either uses the review
 * passed in or fetches it through MyReviewAjaxCallback, and the review is drawn by whichever of
 * onCreateView or that callback runs once mGotData is set. Filtered bitmaps arrive through the
 * application's mFilteredImage slot, which is taken and cleared each time. Publishing calls
 * createMoment and, when a photo exists, runs PostcardWorkerTask to filter it and queue the
 * upload.
 */
package com.zalreza.gogodroid;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.tribes.Tribe;
import com.zalreza.utilities.GogoUIUtils;
import com.zalreza.utilities.ImageHelper;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.RowLayout;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.CheckBox;
import org.holoeverywhere.widget.FrameLayout;
import org.holoeverywhere.widget.Switch;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * setRetainInstance(true) in onCreate keeps this instance and its fields across activity
 * recreation, so the review fetch and the bitmap handover happen once while views are rebuilt in
 * onCreateView.
 */
public class WriteReview2Fragment extends Fragment {

	public static final String FRAGMENT_TAG = "WRITEREVIEW2";

	private View vNoConnection;

	private TextView tvPlaceName = null;
	private TextView tvPlaceType = null;
	private ImageView ivPostCard = null;
	private RelativeLayout rlPublicGallery = null;
	private Switch swPublicGallery = null;
	private RatingBar rbRating = null;
	private EditText etReviewText = null;
	private RowLayout rowlayoutTribes  = null;
	private Switch swFacebookShare = null;
	private Button btnPublish = null;
	private FrameLayout flPostcardWrapper = null;
	
	/**
	 * Place JSON read for "id", "type" and "name"; onActivityResult calls toString on it, so it
	 * must be non-null by the time a photo is picked.
	 */
	private JSONObject mJSONLocationInfo = null;
	/**
	 * Review JSON supplying "rating", "description" and "tribes"; null until passed in or fetched.
	 */
	private JSONObject mJSONReview = null;
	private Bitmap mFilteredImage = null;
	/**
	 * Uri of the unfiltered photo; whether it is non-null decides if a postcard upload is flagged
	 * and started on publish.
	 */
	private Uri mOriginalImage = null;
	private boolean mIsEditMoment = false;
	/**
	 * Only read from the extras in edit mode; otherwise it stays null and the worker never sends
	 * it.
	 */
	private String mPostcardId = null;
	private String mPostcardName = null;
	private String mPostcardPlace = null;
	private int mFilterType = 0;
	private boolean mPhotoChanged = false;
	/**
	 * First description shown by displayReview, used by reviewChanged as the baseline for text
	 * edits.
	 */
	private String mOriginalReviewText = null;
	/**
	 * Guards the baseline so later calls to displayReview do not overwrite it with text the user
	 * may already have changed.
	 */
	private boolean mReviewTextSetOnce = false;
	
	/**
	 * Tribes currently tagged, kept in step with mTribeMap by tribeButtonListener; the map holds
	 * the same Tribe instances keyed by id and stays null until the review is known.
	 */
	private List<Tribe> mTribes  = new ArrayList<Tribe>();
	private HashMap<String, Tribe> mTribeMap = null;
	
	private AQuery mAQ = null;
	
	/**
	 * Set only after mJSONReview, mTribes and mTribeMap are all ready, so displayReview can rely
	 * on a non-null map.
	 */
	private boolean mGotData = false;
	
	/**
	 * Reserved by postcardListener before the chooser starts, so onActivityResult can find a
	 * camera picture that came back without a data Uri.
	 */
	private Uri mTempUri = null;
	
	/**
	 * Orientation seen at the last screen-view check; 0 means no check has run yet.
	 */
	private int mMPOrientation = 0;
	
	/**
	 * Copies launch extras into fields; a JSON string that fails to parse leaves its field null
	 * after printing the stack trace, and getData is read even when there are no extras.
	 */
	public void initialize(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			String strLocationInfo = extras.getString("locationinfo");
			if (strLocationInfo != null) {
				try {
					mJSONLocationInfo = new JSONObject(strLocationInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			String strReview = extras.getString("review");
			if (strReview != null) {
				try {
					mJSONReview = new JSONObject(strReview);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			mPostcardName = extras.getString("postcard_location_name");
			mPostcardPlace = extras.getString("postcard_location_place");
			mFilterType = extras.getInt("filter_type", 0);
			mIsEditMoment = extras.getBoolean("isEditMoment", false);
			mPostcardId = null;
			if (mIsEditMoment)
				mPostcardId = extras.getString("postcardId", null);
			mPhotoChanged = extras.getBoolean("photo_changed", false);
		}
		mOriginalImage = intent.getData();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance across activity recreation, so onCreate, and the fetch and handover
		// below, does not run again for it.
		setRetainInstance(true);
		
		mAQ = new AQuery(getActivity());
		
		if (mJSONReview == null) {
			// No review was passed in, so fetch the user's review of this
			// place from the server.
			String strPlaceId = GogoUtils.getJSONString(mJSONLocationInfo,
					"id");
			String strPlaceType = GogoUtils.getJSONString(mJSONLocationInfo,
					"type");
			ZalrezaAPI.getInstance().getMyPlaceReview(mAQ, strPlaceId,
					strPlaceType, new MyReviewAjaxCallback());
		} else {
			// A passed-in review already has everything, so tribes and their id map are built here
			// and the view can draw it directly.
			mTribes = Tribe.extractTribes(mJSONReview, "tribes");
			mTribeMap = buildTribeHashMap(mTribes);

			mGotData = true;
		}
		
		GogoDroidApplication app = GogoDroidApplication.getApp();
		
		// Takes the bitmap prepared by the previous screen and clears the application slot, so the
		// bitmap is handed over once and the application no longer holds it.
		mFilteredImage = app.mFilteredImage;

		app.mFilteredImage = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Views are looked up fresh on every call, because a retained fragment gets a new view
		// hierarchy after each recreation.
		View view = inflater.inflate(R.layout.write_review_2, null);

		tvPlaceName = (TextView) view
				.findViewById(R.id.write_review_place_name);
		tvPlaceType = (TextView) view
				.findViewById(R.id.write_review_place_type);
		ivPostCard = (ImageView) view.findViewById(R.id.write_review_image);
		rlPublicGallery = (RelativeLayout) view
				.findViewById(R.id.write_review_public_gallery_wrapper);
		swPublicGallery = (Switch) view
				.findViewById(R.id.write_review_public_gallery);
		rbRating = (RatingBar) view.findViewById(R.id.write_review_rating);
		etReviewText = (EditText) view
				.findViewById(R.id.write_review_edit_text);
		rowlayoutTribes = (RowLayout) view
				.findViewById(R.id.write_review_tribes_wrapper);
		swFacebookShare = (Switch) view
				.findViewById(R.id.write_review_share_on_facebook);
		btnPublish = (Button) view.findViewById(R.id.write_review_publish);
		vNoConnection = view.findViewById(R.id.write_review_no_connection);
		flPostcardWrapper = (FrameLayout) view.findViewById(R.id.write_review_image_wrapper);

		String strPlaceName = GogoUtils.getJSONString(mJSONLocationInfo,
				"name");
		String strPlaceType = getPlaceType(mJSONLocationInfo);

		tvPlaceName.setText(strPlaceName);
		tvPlaceType.setText(strPlaceType);

		displayPostcard();
		
		flPostcardWrapper.setOnClickListener(postcardListener);
		
		swPublicGallery.setOnCheckedChangeListener(publicGalleryListener);
		// The initial state is set before the listener is attached, so this setChecked does not
		// start a Facebook login or permission request.
		swFacebookShare.setChecked(GogoUtils.hasFacebookPermission("publish_stream"));
		
		swFacebookShare.setOnCheckedChangeListener(facebookCheckedListener);
				
		btnPublish.setOnClickListener(publishClickListener);
		
		// When the fetch has not finished yet, MyReviewAjaxCallback draws the review once it
		// arrives.
		if (mGotData)
			displayReview();
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		sendMixpanelScreenView();
	}
	
	/**
	 * Request 4006 is the picture chooser started by postcardListener and 4007 is
	 * CustomizeActivity, which this method starts after a valid image comes back.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 4006:
			if (resultCode == Activity.RESULT_OK) {
				
				Activity activity = getActivity();
				
				Uri imagePath = ImageHelper.getImageUrl(activity, data, mTempUri);

				ContentResolver cr = activity.getContentResolver();

				String strMimeType = cr.getType(imagePath);

				// When the resolver reports no type, the type is guessed from the Uri's file
				// extension.
				if (strMimeType == null) {
					String extension = MimeTypeMap
							.getFileExtensionFromUrl(imagePath.toString());

					if (extension != null) {
						MimeTypeMap mime = MimeTypeMap.getSingleton();
						strMimeType = mime.getMimeTypeFromExtension(extension);
					}
				}

				if (strMimeType != null)
					strMimeType = strMimeType.toLowerCase();
								
				// The type is lowercased before the substring test, so "IMAGE/JPEG" and
				// "image/png" both pass, while "video/mp4" or a null type shows the invalid-image
				// toast.
				if ((strMimeType != null) && strMimeType.contains("image")) {

					if ((data == null) || (data.getData() == null)) {
						// No data URI means the image did not come from
						// the gallery, but from the camera.
						// We add the picture to camera media.
						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						mediaScanIntent.setData(imagePath);
						activity.sendBroadcast(mediaScanIntent);

					}

					// Sends the chosen image to CustomizeActivity; its result comes back under
					// 4007 with the same extras keys that initialize reads.
					Intent customize = new Intent(activity, CustomizeActivity.class);
					customize.putExtra("location", mJSONLocationInfo.toString());
					customize.putExtra("isEditMoment", mIsEditMoment);
					customize.putExtra("reviewEdit", true);
					customize.setData(imagePath);
					
					startActivityForResult(customize, 4007);
				} else {
					Toast toast = Toast.makeText(activity, getString(R.string.postcard_image_invalid), Toast.LENGTH_LONG);
					toast.show();
				}
			}
			break;
		// Refreshes the postcard state from the customize result and takes the newly filtered
		// bitmap from the application slot, clearing it as onCreate does, before redrawing.
		case 4007:
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = data.getExtras();

				mPostcardName = extras.getString("postcard_location_name");
				mPostcardPlace = extras.getString("postcard_location_place");
				mFilterType = extras.getInt("filter_type", 0);
				mPhotoChanged = extras.getBoolean("photo_changed", false);
				
				mOriginalImage = data.getData();
				
				GogoDroidApplication app = GogoDroidApplication.getApp();
				
				mFilteredImage = app.mFilteredImage;
				
				app.mFilteredImage = null;
				
				displayPostcard();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Sends a screen view on the first call and afterwards only when the orientation is unchanged.
	 * Example: a first resume in portrait sends and stores portrait; rotating to landscape resumes
	 * with a different value, so nothing is sent and landscape is stored; returning later in
	 * landscape matches and sends again.
	 */
	public void sendMixpanelScreenView() {
		int iNewOrientation = getResources().getConfiguration().orientation;
		boolean bSend = true;

		if (mMPOrientation != 0) {
			if (iNewOrientation != mMPOrientation)
				bSend = false;
		}
		mMPOrientation = iNewOrientation;
		
		String strPlaceId = GogoUtils.getJSONString(mJSONLocationInfo, "id");

		if (bSend)
			MixPanelHelper.sendScreenView(
				"create review", null, false, null, null, strPlaceId, 0, 0);
	}

	/**
	 * Reports a change when the photo was replaced or the text differs from the baseline captured
	 * by displayReview; it reads etReviewText, so the view must exist when this is called.
	 */
	public boolean reviewChanged() {
		
		boolean bReturn = false;
		
		if (mPhotoChanged)
			bReturn = true;
		else {

			String strCurrentReviewText = etReviewText.getText().toString();

			if (mOriginalReviewText != null) {
				if (!mOriginalReviewText.equals(strCurrentReviewText))
					bReturn = true;
			} else {
				if (strCurrentReviewText != null)
					bReturn = true;
			}
		}
		
		return bReturn;
	}
	
	/**
	 * The public-gallery option is offered only while there is a filtered image; without one the
	 * image view keeps whatever it last showed.
	 */
	private void displayPostcard() {
		
		if (mFilteredImage != null) {
			ivPostCard.setImageBitmap(mFilteredImage);
			rlPublicGallery.setVisibility(View.VISIBLE);
		}
		else {
			rlPublicGallery.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fills the rating and text, captures the text baseline once, then rebuilds one button for
	 * each tribe known to the application, highlighting those present in mTribeMap. Callers run it
	 * only after mGotData is set, which guarantees the map exists.
	 */
	private void displayReview() {
		float fRating = (float) GogoUtils.getJSONDouble(mJSONReview, "rating");
		String strReviewText = GogoUtils.getJSONString(mJSONReview,
				"description");

		rbRating.setRating(fRating);
		etReviewText.setText(strReviewText);

		if (!mReviewTextSetOnce) {
			mOriginalReviewText = strReviewText;
			mReviewTextSetOnce = true;
		}
		
		// Clearing first means a repeated call rebuilds the row instead of appending a second set
		// of buttons.
		rowlayoutTribes.removeAllViews();

		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Tribe tribe;
		int iNumTribes = 0;
		
		GogoDroidApplication app = GogoDroidApplication.getApp();
		List<Tribe> allTribes = app.mAllTribes;
		// When the application has no tribe list yet, a user-info download is started and no tribe
		// buttons are drawn on this pass.
		if (allTribes != null)
			iNumTribes = allTribes.size(); 
		else
			app.downloadUserInfo(null);
		
		for (int t = 0; t < iNumTribes; t++) {
			tribe = allTribes.get(t);

			FrameLayout tribeButtonLayout = (FrameLayout) inflater.inflate(
					R.layout.tribe_button, null);
			Button tribeButton = (Button) tribeButtonLayout
					.findViewById(R.id.tribe_btn);
			tribeButton.setOnClickListener(tribeButtonListener);

			// The Tribe kept in the tag is what tribeButtonListener reads to toggle the tagging.
			tribeButton.setTag(tribe);
			tribeButton.setText(tribe.getShortName());

			boolean isTagged = mTribeMap.containsKey(tribe.getId());

			// Tagged tribes get white text on the solid background; untagged ones keep the look
			// from the tribe_button layout.
			if (isTagged) {
				tribeButton.setTextColor(Color.WHITE);
				tribeButton
						.setBackgroundResource(GogoUIUtils
								.getAttrId(R.attr.solid_button_bg, getActivity()));
			}

			rowlayoutTribes.addView(tribeButtonLayout);
		}
	}

	/**
	 * Handles the fetch of the user's own review for this place; any status other than 200 only
	 * shows the no-connection view and leaves mGotData false.
	 */
	private class MyReviewAjaxCallback extends AjaxCallback<JSONObject> {
		@Override
		public void callback(String url, JSONObject object, AjaxStatus status) {
			if (status.getCode() == 200) {
				vNoConnection.setVisibility(View.GONE);
				mJSONReview = GogoUtils.getJSONObject(object, "result");
				// The placeholder mirrors the fields a real review carries, so displayReview and
				// the tribe extraction run the same way as for a fetched review.
				if (mJSONReview == null) {
					// This place has no review from this user, so create an
					// empty object.
					mJSONReview = new JSONObject();
					try {
						mJSONReview.put("rating", 0.0);
						mJSONReview.put("description", "");
						mJSONReview.put("helpful_votes", 0);
						mJSONReview.put("marked_by_user", false);

						JSONArray jsonTribes = new JSONArray();
						mJSONReview.put("tribes", jsonTribes);
					} catch (JSONException e) {
						// No op.
					}
					mTribes = Tribe.extractTribes(mJSONReview, "tribes");
					mTribeMap = buildTribeHashMap(mTribes);
				} else {
					mTribes = Tribe.extractTribes(mJSONReview, "tribes");
					mTribeMap = buildTribeHashMap(mTribes);
				}
				
				mGotData = true;

				// If the fragment has no view yet, the review is drawn later by onCreateView, which
				// checks mGotData.
				if (getView() != null)
					displayReview();
			} else {
				vNoConnection.setVisibility(View.VISIBLE);

			}

			super.callback(url, object, status);
		}
	}

	/**
	 * Indexes tribes by id; an empty list gives an empty map, and if two tribes share an id the
	 * later one in the list wins.
	 */
	private HashMap<String, Tribe> buildTribeHashMap(List<Tribe> tribeList) {
		HashMap<String, Tribe> tribeMap = new HashMap<String, Tribe>();

		int iNumTribes = tribeList.size();

		Tribe tribe;

		for (int t = 0; t < iNumTribes; t++) {
			tribe = tribeList.get(t);
			tribeMap.put(tribe.getId(), tribe);
		}

		return tribeMap;
	}

	/**
	 * Turns the place type into display text: region-like types share one string, three types get
	 * their own strings, any other type is shown as given, and a null type gives "". Example:
	 * "City" gives the region string and "Museum" stays "Museum".
	 */
	private String getPlaceType(JSONObject jsonPlaceInfo) {
		String strTypeDisplay = "";
		String type = GogoUtils.getJSONString(jsonPlaceInfo, "type");

		if (type != null) {

			if ((type.equals("Region")) || (type.equals("City"))
					|| (type.equals("Country")) || (type.equals("State"))
					|| (type.equals("Continent"))
					|| (type.equals("Neighborhood"))
					|| (type.equals("ProvinceArea1"))
					|| (type.equals("ProvinceArea2"))
					|| (type.equals("ProvinceArea3")) || (type.equals("State"))
					|| (type.equals("SubNationalRegion"))
					|| (type.equals("SubcontinentRegion"))) {
				strTypeDisplay = getString(R.string.region);
			} else if (type.equals("Restaurant"))
				strTypeDisplay = getString(R.string.restaurant);
			else if (type.equals("Hotel"))
				strTypeDisplay = getString(R.string.hotel);
			else if (type.equals("Attraction"))
				strTypeDisplay = getString(R.string.attraction);
			else
				strTypeDisplay = type;
		}

		return strTypeDisplay;
	}

	/**
	 * Toggles a tribe's tagging and restyles its button to match.
	 */
	private OnClickListener tribeButtonListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Tribe tribe = (Tribe) v.getTag();
			String strTribeId = tribe.getId();
			boolean bTagged;
			Button button = (Button) v;

			bTagged = mTribeMap.containsKey(strTribeId);

			if (bTagged) {
				// The instance stored in the map is removed from the list, because the map and
				// list hold the same objects while the button's tag may hold another instance with
				// the same id.
				Tribe tribeToRemove = mTribeMap.get(strTribeId);
				mTribeMap.remove(strTribeId);
				mTribes.remove(tribeToRemove);

				button.setTextColor(getActivity().getResources().getColor(
						GogoUIUtils.getAttrId(R.attr.theme_color, getActivity())));
				button.setBackgroundResource(GogoUIUtils.getAttrId(R.attr.tag_bg, getActivity()));
			} else {
				mTribeMap.put(strTribeId, tribe);
				mTribes.add(tribe);
				
				button.setTextColor(Color.WHITE);
				button.setBackgroundResource(GogoUIUtils.getAttrId(R.attr.solid_button_bg, getActivity()));
			}
		}
	};

	/**
	 * Turning the switch on opens an explanation dialog unless the user earlier chose to skip it;
	 * turning it off does nothing.
	 */
	OnCheckedChangeListener publicGalleryListener = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			
			GogoDroidApplication app = GogoDroidApplication.getApp();
			
			boolean bypassGalleryDialog = app.getBooleanPreference("bypass_gallery_dialog");
			
			if (isChecked && !bypassGalleryDialog) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				
				// Inflate the layout for the dialog
				View v = inflater.inflate(R.layout.zalreza_gallery_dialog, null);
				
				final CheckBox cb = (CheckBox) v.findViewById(R.id.zalreza_gallery_dialog_checkbox);

				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {

							GogoDroidApplication app = GogoDroidApplication.getApp();

							// OK stores the checkbox as the skip preference, so ticking it stops
							// this dialog from appearing on later switch-ons.
							app.setBooleanPreference("bypass_gallery_dialog", cb.isChecked());
					   }
					});

				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
						   // Unchecking fires this listener again with false, which returns
						   // without showing another dialog.
						   swPublicGallery.setChecked(false);						   
					   }
					});

				builder.setTitle(getString(R.string.zalreza_gallery));
				
				builder.setView(v);

				AlertDialog dialog = builder.create();
				
				dialog.show();
			}
		}
		
	};
	
	/**
	 * Turning sharing on starts a Facebook login when there is no connection, or a publish_stream
	 * permission request when connected without it; the switch is passed to each callback. Turning
	 * it off does nothing.
	 */
	OnCheckedChangeListener facebookCheckedListener = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton compoundButton,
				boolean isChecked) {
			boolean bFacebookConnected;

			if (isChecked) {
				bFacebookConnected = GogoUtils.isFacebookConnected(WriteReview2Fragment.this
						.getActivity());

				if (!bFacebookConnected) {
					GogoUtils.authenticateWithFacebook(WriteReview2Fragment.this.getActivity(), mAQ, true, true, new GogoUtils.facebookButtonLoginCallback(compoundButton));
				} else {
					boolean bFacebookPermission = GogoUtils
							.hasFacebookPermission("publish_stream");

					if (!bFacebookPermission) {
						GogoUtils.requestFacebookPermission(WriteReview2Fragment.this.getActivity(), mAQ, "publish_stream", new GogoUtils.facebookButtonPermissionCallback(compoundButton, WriteReview2Fragment.this
								.getActivity()));
					}
				}
			}
		}
	};
	
	OnClickListener publishClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// Text without a rating is refused with a toast and nothing is sent; a zero rating
			// with empty text goes through and is later counted as postcard-only.
			if ((etReviewText.getText().length() > 0)
					&& (rbRating.getRating() == 0)) {
				Toast toast = Toast.makeText(WriteReview2Fragment.this
						.getActivity(), WriteReview2Fragment.this
						.getActivity().getString(R.string.rating_missing),
						Toast.LENGTH_LONG);
				toast.show();
			} else {
				if ((etReviewText.getText().length() > 0)
						&& (rbRating.getRating() == 0)) {
					Toast toast = Toast.makeText(WriteReview2Fragment.this
							.getActivity(), WriteReview2Fragment.this
							.getActivity().getString(R.string.rating_missing),
							Toast.LENGTH_LONG);
					toast.show();
				} else {

					boolean bPostcardUploaded = false;

					// Any chosen photo flags the moment as having a postcard, even though the
					// upload itself is queued separately by the worker.
					if (mOriginalImage != null)
						bPostcardUploaded = true;

					String strPlaceId = GogoUtils.getJSONString(
							mJSONLocationInfo, "id");
					String strPlaceType = GogoUtils.getJSONString(
							mJSONLocationInfo, "type");
					float fRating = rbRating.getRating();
					String strRating = String.valueOf(fRating);
					String strDescription = etReviewText.getText().toString();
					boolean bShareFacebook = swFacebookShare.isChecked();
					String strTribeList = formTribeList();

					// The moment is created immediately, while any postcard filtering and upload
					// run separately afterwards, so the two results are not tied together.
					ZalrezaAPI.getInstance().createMoment(mAQ, strPlaceId,
							strPlaceType, strRating, strDescription,
							bShareFacebook, strTribeList, bPostcardUploaded,
							new CreateMomentAjaxCallback());

					if (mOriginalImage != null) {

						// The original photo is reloaded with a requested size of 640 by 480 as
						// the worker's input, and the preview's drawables are unbound before the
						// task starts.
						Bitmap loadedImage = GogoUtils
								.loadBitmapWithSize(getActivity()
										.getApplicationContext(),
										mOriginalImage, 640, 480);

						GogoUtils.unbindDrawables(ivPostCard);

						PostcardWorkerTask task = new PostcardWorkerTask(
								loadedImage, mPostcardName, mPostcardPlace);
						// The filter type chosen in customize reaches doInBackground as its only
						// parameter.
						task.execute(Integer.valueOf(mFilterType));
					}
					
					String strCreateType;
					
					// Picks the analytics label: a zero rating counts as "postcard", a rating with
					// a photo as "both", and a rating without one as "review". Example: 3.5 stars
					// and no photo gives "review".
					if (fRating == 0)
						strCreateType = "postcard";
					else
						if (bPostcardUploaded)
							strCreateType = "both";
						else
							strCreateType = "review";
					
					JSONObject jsonProperties = new JSONObject();
					GogoUtils.putJSONString(jsonProperties, "Mobile create type", strCreateType);
					
					MixPanelHelper.sendMixpanelEvent("Mobile create success", jsonProperties);
				}
			}
		}

	};

	/**
	 * Joins tagged tribe ids with commas and no spaces, so ids "7" and "12" give "7,12"; with no
	 * tribes it returns the literal "-1 ".
	 */
	private String formTribeList() {
		String strTribeList = "-1 ";
		StringBuilder builder;

		if (mTribes.size() > 0) {
			builder = new StringBuilder();

			for (int i = 0; i < mTribes.size(); i++) {
				String strTribeId = mTribes.get(i).getId();
				builder.append(strTribeId);
				if (i != mTribes.size() - 1)
					builder.append(",");
			}
			strTribeList = builder.toString();
		}

		return strTribeList;
	}

	/**
	 * Attached to each queued postcard request; it only defers to the library callback.
	 */
	private class UploadPostcardAjaxCallback extends AjaxCallback<JSONObject> {

		@Override
		public void callback(String url, JSONObject object, AjaxStatus status) {

			super.callback(url, object, status);
		}
	}

	/**
	 * Without external storage a toast is shown; otherwise a temporary Uri is reserved for a
	 * camera picture before the chooser starts, and the result returns under 4006.
	 */
	OnClickListener postcardListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Activity activity = getActivity();
			if (!ImageHelper.isSDPresent()) {
				Toast toast = Toast.makeText(activity, activity.getString(R.string.yo_no_sd_card), Toast.LENGTH_LONG);
				toast.show();
			} else {

				mTempUri = ImageHelper.reserveUriForPicture(activity);
				
				Intent chooserIntent = ImageHelper.userChoosesPicture(activity, mTempUri);
				startActivityForResult(chooserIntent, 4006);
			}
		}
	};

	/**
	 * Applies the postcard filter off the main thread, compresses the result and queues the upload
	 * request on the application. The source bitmap and the form values are held by the task.
	 */
	class PostcardWorkerTask extends AsyncTask<Integer, Void, Void> {
		/**
		 * mImage holds a strong reference to the same bitmap for the task's lifetime, so
		 * imageReference.get() in doInBackground returns it.
		 */
		private WeakReference<Bitmap> imageReference;
		private Bitmap mImage = null;
		private Activity mActivity = null;
		private String mPostcardName = null;
		private String mPostcardPlace = null;
		private float mRating = 0;
		private List<Tribe> mTribes = null;
		private boolean mShareFacebook = false;
		private boolean mFeatureGallery = false;
		private String mDescription = null;

		/**
		 * Runs on the UI thread at publish time and snapshots the rating, a copy of the tagged
		 * tribes, both switches and the text, so edits made after publishing do not change the
		 * upload.
		 */
		public PostcardWorkerTask(Bitmap decodedImage, String strPostcardName,
				String strPostcardPlace) {
			imageReference = new WeakReference<Bitmap>(decodedImage);
			mImage = decodedImage;
			mActivity = getActivity();
			mPostcardName = strPostcardName;
			mPostcardPlace = strPostcardPlace;
			mRating = rbRating.getRating();
			mTribes = new ArrayList<Tribe>(WriteReview2Fragment.this.mTribes);
			mShareFacebook = swFacebookShare.isChecked();
			mFeatureGallery = swPublicGallery.isChecked();
			mDescription = etReviewText.getText().toString();
		}

		/**
		 * Applies the filter, compresses the result to JPEG at quality 85, frees the filtered
		 * bitmap, and queues a PostcardRequest with the snapshotted form values; if the filter
		 * returns null, nothing is queued.
		 */
		@Override
		protected Void doInBackground(Integer... params) {
			Bitmap image = imageReference.get();
			int iFilter = params[0].intValue();

			Bitmap filteredImage = PostcardUtils.ApplyFilter(mActivity,
					iFilter, 2, mPostcardName,
					mPostcardPlace, image);

			if (filteredImage != null) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				filteredImage.compress(Bitmap.CompressFormat.JPEG, 85, stream);

				// Recycle the old bitmap. It's consuming a lot of memory.
				filteredImage.recycle();
				System.gc();

				byte[] picture = stream.toByteArray();

				float fRating = mRating;
				String strRating = String.valueOf(fRating);

				// Builds the same comma-joined id list as formTribeList, but from the snapshot
				// taken when the task was created.
				String strTribeList = "-1 ";
				StringBuilder builder;

				if (mTribes.size() > 0) {
					builder = new StringBuilder();

					for (int i = 0; i < mTribes.size(); i++) {
						String strTribeId = mTribes.get(i).getId();
						builder.append(strTribeId);
						if (i != mTribes.size() - 1)
							builder.append(",");
					}
					strTribeList = builder.toString();
				}

				PostcardRequest request = new PostcardRequest();

				request.placeId = GogoUtils.getJSONString(mJSONLocationInfo,
						"id");
				request.placeType = GogoUtils.getJSONString(mJSONLocationInfo,
						"type");
				request.picture = picture;
				request.shareFacebook = mShareFacebook;
				request.featureGallery = mFeatureGallery;
				request.description = mDescription;
				request.rating = strRating;
				request.tribes = strTribeList;
				request.cb = new UploadPostcardAjaxCallback();

				// In edit mode the request also carries the existing postcard id and item type,
				// together with a flag to replace the current picture.
				if (mIsEditMoment) {
					// For an edited moment, the existing postcard picture
					// is replaced.
					request.deletePicture = true;

					request.postcardId = mPostcardId;
					request.itemType = "Postcard";
				}
				
				GogoDroidApplication app = GogoDroidApplication.getApp();

				// The application owns the queued request from here; this task does not wait for
				// the upload.
				app.enqueuePostcardRequest(request);
			}

			return null;
		}
	}

	/**
	 * On status 200, edit mode returns to the menu activity with CLEAR_TOP and a new moment opens
	 * SuccessActivity with the result JSON and place id; the current activity finishes in both
	 * cases. Any other status only shows a toast, leaving the form open so the user can publish
	 * again.
	 */
	private class CreateMomentAjaxCallback extends AjaxCallback<JSONObject> {
		@Override
		public void callback(String url, JSONObject object, AjaxStatus status) {

			if (status.getCode() == 200) {
				
				if (mIsEditMoment) {
					// On edited moments, upon success we return to the
					// main menu activity.

					Intent intentMain = new Intent(getActivity(),
							ZalrezaMenuActivity.class);
					intentMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intentMain);
				} else {
					String strPlaceId = GogoUtils.getJSONString(
							mJSONLocationInfo, "id");
					JSONObject jsonResult = GogoUtils.getJSONObject(object,
							"result");
					String strJSONObject = jsonResult.toString();

					Intent intentSuccess = new Intent(getActivity(),
							SuccessActivity.class);
					intentSuccess.putExtra("create_result", strJSONObject);
					intentSuccess.putExtra("placeid", strPlaceId);

					startActivity(intentSuccess);
				}

				getActivity().finish();
			} else {
				Toast toast = Toast.makeText(WriteReview2Fragment.this
						.getActivity(), WriteReview2Fragment.this
						.getString(R.string.review_failed), Toast.LENGTH_LONG);
				toast.show();
			}

			super.callback(url, object, status);
		}
	};
}
