/*
 * Lets the user pick one of four postcard filters for an image passed as the intent's data and
 * edit the place and location caption that goes with it. onStart builds the layout and thumbnail
 * row, parses the "location" extra and loads a downscaled copy of the image. Thumbnail taps and
 * caption edits call renderNextScreen, which runs one BitmapWorkerTask at a time and renders again
 * when the chosen filter changed meanwhile. The review button copies the caption text, puts the
 * filtered bitmap on the application object, and either returns a result to the caller or starts
 * WriteReview2Activity, then finishes.
 */
package com.zalreza.gogodroid;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.androidquery.AQuery;
import com.zalreza.utilities.GogoFragmentActivity;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.gogodroid.postcards.PostcardUtils;
import com.zalreza.gogodroid.writereview.WriteReview2Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.annotation.Nullable;

import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.EditText;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class CustomizeActivity extends GogoFragmentActivity {

	@Nullable @InjectView(R.id.customize_caption_tab) LinearLayout llCaptionTab;	
	@Nullable @InjectView(R.id.customize_filter_tab) HorizontalScrollView llFilterTab;

	@Nullable @InjectView(R.id.customize_caption_button) FrameLayout flCaptionButton;
	@Nullable @InjectView(R.id.customize_filters_button) FrameLayout flFiltersButton;
	
	@Nullable @InjectView(R.id.customize_image_preview) public ImageView previewImageView;
	@Nullable @InjectView(R.id.customize_photo_image) ImageView ivFiltersButtonImg;
	@Nullable @InjectView(R.id.customize_label_image) ImageView ivCaptionButtonImg;

	@Nullable @InjectView(R.id.customize_location_text) public EditText locationTextView;
	@Nullable @InjectView(R.id.customize_place_text) public EditText placeTextView;

	@Nullable @InjectView(R.id.customize_review_button) FrameLayout flWriteReviewButton;
	
	@Nullable @InjectView(R.id.customize_progress) public RelativeLayout postcardProgressBar;
	@Nullable @InjectView(R.id.customize_thumbs_scroll_layout) LinearLayout postcardListLayout;
	
	/**
	 * The tab constants are the view ids of the two tab containers, so toggleTab can pass them
	 * straight to findViewById.
	 */
	private int CAPTION_TAB = R.id.customize_caption_tab;
	private int FILTER_TAB = R.id.customize_filter_tab;
	private int currentTab = CAPTION_TAB;
	
	/**
	 * Filter the user last chose. While a render runs it can differ from the filter being drawn;
	 * onPostExecute compares the two.
	 */
	int  iCurrentFilter = PostcardUtils.FILTER_NONE;
	/**
	 * Latest rendered bitmap, or the unfiltered loadedImage; this is what the review button
	 * publishes.
	 */
	Bitmap bmFilteredImage = null;
	Uri uriOriginalImage = null;
	/**
	 * Border layout of each thumbnail, filled by createPostcardButton, so one tap can clear every
	 * highlight.
	 */
	ArrayList<View> hashes = null;
	
	AlphaAnimation alphaAnimOut = null;
	AlphaAnimation alphaAnimIn = null;
	/**
	 * True while a BitmapWorkerTask is in flight; set in renderNextScreen and cleared in
	 * onPostExecute, both on the main thread.
	 */
	boolean running = false;
	/**
	 * Caption text copied from the edit fields by refreshSettings; the background render and the
	 * outgoing intents read these copies, not the views.
	 */
	String locationName = null;
	String locationPlace = null;
	private boolean isEditMoment = false;
	private boolean isReviewEdit = false;
	
	private ProgressDialog updateProgressDialog = null;
	
	JSONObject location = null;	
	
	Bitmap loadedImage = null;
	
	AQuery aq = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		hashes = new ArrayList<View>();
		
	}
	
	
	
	@Override
	protected void onStart() {
		// The layout and every listener below are set up here, so each start of the activity
		// rebuilds them.
		setContentView(R.layout.customize);
		postcardProgressBar.setVisibility(View.GONE);
		
		try {
			// If the extra isn't valid JSON, location keeps its previous value (null on first
			// start), and the review button then ignores taps.
			location = new JSONObject(getIntent().getExtras().getString(
					"location"));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		

		placeTextView.setText(GogoUtils.getJSONString(location, "name", ""));
		locationTextView.setText(GogoUtils.getJSONString(location,
				"travel_unit", ""));

		// True only when the extra is present and set to true.
		if (getIntent().hasExtra("isEditMoment")
				&& getIntent().getExtras().getBoolean("isEditMoment")) {
			this.isEditMoment = true;
		} else {
			this.isEditMoment = false;
		}
		
		this.isReviewEdit = getIntent().getExtras().getBoolean("reviewEdit", false);

		GogoDroidApplication app = (GogoDroidApplication) this.getApplicationContext();
		this.aq = app.getAQuery();
		
		
		// Thumbnails are added in this order, with None highlighted to match the initial
		// FILTER_NONE.
		createPostcardButton(R.string.postcard_none, R.drawable.none_thumb,
				true);
		createPostcardButton(R.string.postcard_sunlit, R.drawable.sunlit_thumb,
				false);
		createPostcardButton(R.string.postcard_ultra, R.drawable.ultra_thumb,
				false);
		createPostcardButton(R.string.postcard_lush, R.drawable.lush_thumb,
				false);

		uriOriginalImage = (Uri) getIntent().getData();
		
		System.out.println("BITMAP PATH: "+ uriOriginalImage);

		// Downscaled source for every render; the FILTER_NONE path shows it directly.
		loadedImage = GogoUtils.loadBitmapWithSize(this,
				uriOriginalImage, 320, 240);

		// Keeps a bitmap already rendered before a restart; otherwise the preview starts
		// unfiltered.
		if (bmFilteredImage == null)
			bmFilteredImage = loadedImage;

		previewImageView.setImageBitmap(bmFilteredImage);

		placeTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			// Any editor action renders the current filter again so the new caption text is drawn;
			// returning false leaves the action to the default handling.
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				
				renderNextScreen(iCurrentFilter);

				return false;
			}
		});

		locationTextView
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					public boolean onEditorAction(TextView textView, int actionId,
							KeyEvent event) {
						renderNextScreen(iCurrentFilter);
						return false;
					}
				});
		flCaptionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleTab(CAPTION_TAB);
			}
		});

		flFiltersButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleTab(FILTER_TAB);
			}
		});

		// Because currentTab already equals CAPTION_TAB, this takes the invert branch and flips
		// the caption tab's visibility as set by the layout.
		toggleTab(CAPTION_TAB);

		flWriteReviewButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (location != null) {
					// Copies the edit fields first so the extras carry the latest caption.
					refreshSettings();

					// Put committed image into the global space
					GogoDroidApplication app = GogoDroidApplication.getApp();
					app.mFilteredImage = bmFilteredImage;

					// In review-edit mode the choices go back to the caller as the activity result
					// instead of opening a new screen.
					if (isReviewEdit) {
						// Return result to calling activity instead
						Intent i = new Intent();
						i.putExtra("filter_type", iCurrentFilter);
						i.putExtra("postcard_location_name", locationName);
						i.putExtra("postcard_location_place", locationPlace);
						i.putExtra("photo_changed", true);
						
						i.setData(uriOriginalImage);
						
						setResult(RESULT_OK, i);
					} else {					
						// Build intent for WriteReview2Activity
						String strLocationInfo = location.toString();
						
						Intent i = new Intent(CustomizeActivity.this,
								WriteReview2Activity.class);
						i.putExtra("filter_type", iCurrentFilter);
						i.putExtra("postcard_location_name", locationName);
						i.putExtra("postcard_location_place", locationPlace);
						i.putExtra("locationinfo", strLocationInfo);	
						i.putExtra("isEditMoment", isEditMoment);
						i.putExtra("photo_changed", true);
						i.setData(uriOriginalImage);
						
						startActivity(i);
						
						setResult(RESULT_OK);
					}

					CustomizeActivity.this.finish();
				}
			}
		});
		
		super.onStart();
	}


	@Override
	protected void onStop() {
		
		unload();
		
		super.onStop();
	}

	@Override
	protected void onResume() {

		super.onResume();
		this.sendMixpanelScreenView();
	}
	
	/**
	 * Sends a "create customize" screen view carrying the place id from the location JSON, on
	 * every resume.
	 */
	public void sendMixpanelScreenView(){
		String strPlaceId = GogoUtils.getJSONString(this.location, "id"); 
		MixPanelHelper.sendScreenView("create customize", null, false, null, null, strPlaceId, 0, 0);
	}

	/**
	 * Inflates one thumbnail, adds it to the scroll row and registers its border in hashes. The
	 * click handler maps the captured string id back to a filter constant; a name not listed there
	 * still gets highlighted but changes no filter.
	 */
	private void createPostcardButton(int name, int thumbnail,
			boolean isselected) {

		final int textId = name;

		View view = getLayoutInflater().inflate(R.layout.postcard_thumbnail,
				null);
		
		postcardListLayout.addView(view);

		TextView tv = (TextView) view.findViewById(R.id.postcard_thumbnail_name);
		tv.setText(name);

		ImageButton imButton = (ImageButton) view
				.findViewById(R.id.postcard_thumbnail_image_button);
		imButton.setImageResource(thumbnail);

		final FrameLayout layout = (FrameLayout) view
				.findViewById(R.id.postcard_thumbnail_border);
		if (isselected)
			layout.setBackgroundResource(R.drawable.selected_thumb);
		else
			layout.setBackgroundDrawable(null);

		hashes.add(layout);

		imButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				for (int i = 0; i < hashes.size(); i++) {
					hashes.get(i).setBackgroundDrawable(null);
				}

				layout.setBackgroundResource(R.drawable.selected_thumb);

				if (textId == R.string.postcard_none) {
					// iCurrentFilter is set even when renderNextScreen ignores the call because a
					// render is running, so the pending choice is picked up in onPostExecute.
					iCurrentFilter = PostcardUtils.FILTER_NONE;
					renderNextScreen( PostcardUtils.FILTER_NONE);
				} else if (textId == R.string.postcard_sunlit) {
					iCurrentFilter = PostcardUtils.FILTER_SUNLIT;
					renderNextScreen( PostcardUtils.FILTER_SUNLIT);
				} else if (textId == R.string.postcard_ultra) {
					iCurrentFilter = PostcardUtils.FILTER_ULTRA;
					renderNextScreen( PostcardUtils.FILTER_ULTRA);
				} else if (textId == R.string.postcard_lush) {
					iCurrentFilter = PostcardUtils.FILTER_LUSH;
					renderNextScreen( PostcardUtils.FILTER_LUSH);
				}

			}
		});

	}

	/**
	 * Example: tap Sunlit, then Ultra and Lush before Sunlit finishes. Sunlit starts a task; the
	 * next two calls return at once but leave iCurrentFilter at Lush; when Sunlit completes,
	 * onPostExecute sees Sunlit differs from Lush and renders Lush, so Ultra is never rendered.
	 */
	private void renderNextScreen( int iFilter) {

		// While one filter task is still running, further requests are not started here;
		// onPostExecute clears the flag and renders the current filter if it has changed.
		if (!running) {

			// Filter 0 means no filter: show the loaded image as is
			if (iFilter == PostcardUtils.FILTER_NONE){
				previewImageView.setImageBitmap(loadedImage);
				bmFilteredImage = loadedImage;
			}else{
				// doInBackground reads locationName and locationPlace, so they must be current
				// before the task starts.
				this.refreshSettings();

				running = true;

	
					postcardProgressBar.setVisibility(View.VISIBLE);
	
					// Fades the preview to half opacity while rendering; onPostExecute fades it
					// back in.
					alphaAnimOut = new AlphaAnimation(1.0f, 0.5f);
					alphaAnimOut.setFillAfter(true);
	
					alphaAnimOut.setDuration(500);
					previewImageView.setAnimation(alphaAnimOut);
	
					// Always filters loadedImage, never an already filtered bitmap, so filters
					// don't stack.
					BitmapWorkerTask task = new BitmapWorkerTask(previewImageView,
							this.loadedImage);
					task.execute(iFilter);
	
				}	
		}

	}

	private void refreshSettings() {

		this.locationName = placeTextView.getText().toString();
		this.locationPlace = locationTextView.getText().toString();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	
		getSupportMenuInflater().inflate(R.menu.customize_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	// Do the toggle effect between the caption and filter tab
	private void toggleTab(int tab) {
		// Do the toggle thing
		if (currentTab == tab) {
			// Already shown, simply invert
			if (findViewById(tab).getVisibility() == View.GONE) {
				// Tapping the active tab's button again hides or reshows that tab.
				this.findViewById(tab).setVisibility(View.VISIBLE);
			} else {
				this.findViewById(tab).setVisibility(View.GONE);
			}
		} else {
			// Switching tabs shows the requested one and hides the other.
			if (tab == CAPTION_TAB) {
				llFilterTab.setVisibility(View.GONE);
				llCaptionTab.setVisibility(View.VISIBLE);

			} else if (tab == FILTER_TAB) {
				llCaptionTab.setVisibility(View.GONE);
				llFilterTab.setVisibility(View.VISIBLE);
			}
		}
		currentTab = tab;
		// Runs after every toggle so the button icons follow the new visibility.
		swapButtonDrawable();
	}

	/**
	 * Highlights the icon of whichever tab is visible, checking the caption tab first; with both
	 * hidden, neither icon is highlighted.
	 */
	private void swapButtonDrawable() {
		if (llCaptionTab.getVisibility() == View.VISIBLE) {
			ivCaptionButtonImg.setImageDrawable(getResources().getDrawable(
					R.drawable.customize_label_selected_ic));
			ivFiltersButtonImg.setImageDrawable(getResources().getDrawable(
					R.drawable.customize_photo_ic));
		} else if (llFilterTab.getVisibility() == View.VISIBLE) {
			ivFiltersButtonImg.setImageDrawable(getResources().getDrawable(
					R.drawable.customize_photo_selected_ic));
			ivCaptionButtonImg.setImageDrawable(getResources().getDrawable(
					R.drawable.customize_label_ic));
		} else {
			ivCaptionButtonImg.setImageDrawable(getResources().getDrawable(
					R.drawable.customize_label_ic));
			ivFiltersButtonImg.setImageDrawable(getResources().getDrawable(
					R.drawable.customize_photo_ic));
		}
	}

	/**
	 * Renders one filter off the main thread and hands the result back on it. Both references are
	 * weak, so a collected view or source bitmap doesn't stay reachable through the task.
	 */
	class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		private WeakReference<Bitmap> imageReference;
		/**
		 * Filter this task rendered, compared with iCurrentFilter when it finishes.
		 */
		private int renderedFilter;

		public BitmapWorkerTask(ImageView imageView, Bitmap decodedImage) {
			// Use a WeakReference to ensure the ImageView can be garbage
			// collected
			imageViewReference = new WeakReference<ImageView>(imageView);
			imageReference = new WeakReference<Bitmap>(decodedImage);
		}

		// Apply the filter in background.
		@Override
		protected Bitmap doInBackground(Integer... params) {

			// Null if the source bitmap was collected; that null is passed on to ApplyFilter as
			// is.
			Bitmap image = imageReference.get();

			int iFilter = params[0];
			renderedFilter = iFilter;

			return PostcardUtils.ApplyFilter(
					getApplicationContext(), iFilter, PostcardUtils.PURPOSE_DISPLAY, locationName,
					locationPlace, image);
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(Bitmap bitmap) {

			// Cleared before the checks below so the render at the end is allowed to start.
			running = false;

			// Stored before the null checks, so a null result also replaces bmFilteredImage.
			bmFilteredImage = bitmap;

			// The preview is updated only when the view is still referenced and a bitmap came
			// back; otherwise the progress overlay stays visible.
			if (imageViewReference != null && imageViewReference.get() != null && bitmap != null
					&& postcardProgressBar != null) {

				postcardProgressBar.setVisibility(View.GONE);

				alphaAnimIn = new AlphaAnimation(0.5f, 1.0f);
				alphaAnimIn.setFillAfter(true);

				alphaAnimIn.setDuration(500);
				previewImageView.setAnimation(alphaAnimIn);
				final ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
			}

			// Picks up a filter chosen while this task ran.
			if (renderedFilter != iCurrentFilter) {
				renderNextScreen(iCurrentFilter);
			}
		}
	}

}
