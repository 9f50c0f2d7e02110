/*
 * Shows a paged, full-screen gallery for a place, built from the arguments getTopicIntent sets.
 * onCreate takes over the bitmaps handed in through the application object, and onCreateView
 * parses the medias JSON. One PhotosAdapter then serves both sources by index: the bitmaps take
 * the first indexes and the remote medias follow. A page listener keeps the counter in step, and
 * the share menu exists only when a share link was passed.
 */
package com.zalreza.gogodroid.postcardgallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.utilities.GogoUtils;
import com.zalreza.utilities.MixPanelHelper;
import com.zalreza.utilities.app.SimpleFragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Full-screen photos of a place: the new postcards of this visit first (handed over in
 * app.mNewPostcardBitmaps, which is cleared here), then the place's medias. Shows "N of M" and
 * shares the place link.
 */
public class GalleryFragment extends Fragment {

	private static final String PLACE_ID = "placeId";
	private static final String SHARE_LINK = "shareLink";
	private static final String MEDIAS = "medias";
	private static final String POSITION = "position";
	private static final int MENU_SHARE = 1;

	private List<Bitmap> mTempPhotos = new ArrayList<Bitmap>();

	/**
	 * medias is a JSON array string, and position is a zero-based index into the combined list of
	 * new postcards followed by medias.
	 */
	public static Intent getTopicIntent(Context context, String placeId, String shareLink, String medias, int position) {
		Intent intent = new SimpleFragmentActivity.IntentBuilder(context, GalleryFragment.class).create();
		intent.putExtra(PLACE_ID, placeId);
		intent.putExtra(SHARE_LINK, shareLink);
		intent.putExtra(MEDIAS, medias);
		intent.putExtra(POSITION, position);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps mTempPhotos across rotation. The bitmaps were taken off the
		// application object on first creation, so a new instance would have none.
		setRetainInstance(true);
		setHasOptionsMenu(getArguments().getString(SHARE_LINK) != null);
		GogoDroidApplication app = GogoDroidApplication.getApp();
		if (app.mNewPostcardBitmaps != null) {
			mTempPhotos.addAll(app.mNewPostcardBitmaps);
			// Nulling the field hands the bitmaps to this fragment alone, so a later gallery adds
			// nothing from it.
			app.mNewPostcardBitmaps = null;
		}
		// A restored fragment does not report the screen view a second time.
		if (savedInstanceState == null) {
			MixPanelHelper.sendScreenView("photo gallery", null, false, null, null, getArguments().getString(PLACE_ID), 0, 0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.postcard_gallery, container, false);
		final TextView countView = (TextView) rootView.findViewById(R.id.postcard_gallery_count);
		ViewPager pager = (ViewPager) rootView.findViewById(R.id.postcard_gallery_viewpager);

		JSONArray medias = new JSONArray();
		try {
			// Missing or malformed JSON leaves medias empty, so getCount equals the number of new
			// postcards.
			medias = new JSONArray(getArguments().getString(MEDIAS));
		} catch (JSONException | NullPointerException e) {
			// No medias: only the new postcards show.
		}
		final PhotosAdapter adapter = new PhotosAdapter(medias);
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Example: with 2 new postcards and 3 medias, selecting index 3 shows 4 of 5.
				countView.setText(getString(R.string.photo_count, position + 1, adapter.getCount()));
			}
		});
		int position = getArguments().getInt(POSITION);
		pager.setCurrentItem(position);
		// Setting the text directly makes the counter right for the starting page, whether or not
		// the listener ran for it.
		countView.setText(getString(R.string.photo_count, position + 1, adapter.getCount()));
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.share).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_SHARE) {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, getArguments().getString(SHARE_LINK));
			startActivity(Intent.createChooser(share, getString(R.string.share)));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class PhotosAdapter extends PagerAdapter {

		private final JSONArray mMedias;

		PhotosAdapter(JSONArray medias) {
			mMedias = medias;
		}

		@Override
		public int getCount() {
			// The count spans both sources and reads the enclosing fragment's mTempPhotos, the
			// bitmaps taken over in onCreate.
			return mTempPhotos.size() + mMedias.length();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(container.getContext());
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Indexes below the bitmap count show the handed-over bitmaps. Later indexes are
			// shifted down by that count into mMedias, so with 2 bitmaps position 4 reads media 2.
			if (position < mTempPhotos.size()) {
				imageView.setImageBitmap(mTempPhotos.get(position));
			} else {
				String size = GogoDroidApplication.getApp().shouldDisplayHighRes() ? "ipad" : "medium";
				String url = GogoUtils.getJSONString(GogoUtils.getJSONObject(mMedias, position - mTempPhotos.size()), size);
				// Downloads into the view, with empty_photo as the fallback and a fade-in for
				// network loads.
				new AQuery(container.getContext()).id(imageView).image(url, false, true, 0, R.drawable.empty_photo, null, AQuery.FADE_IN_NETWORK);
			}
			container.addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Each page is a plain ImageView that is also its own key, so removal only detaches
			// the view.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
