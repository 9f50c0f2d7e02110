/*
 * Feeds a ViewPager with photo pages, putting local bitmaps first and the media entries of a JSON
 * array after them. For example, with 2 bitmaps and 3 media entries the count is 5, and position 3
 * loads media index 1. getCount reads the media array, so setJSON has to be called before the
 * pager asks for pages. mViews keeps one ImageView slot per position: setJSON and setTempPhoto
 * each append empty slots, and instantiateItem fills them. Tapping a page either opens the gallery
 * or starts a postcard, depending on the mode.
 */
package com.zalreza.gogodroid.topic2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.postcardgallery.GalleryFragment;
import com.zalreza.utilities.GogoUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Topic2PhotoAdapter extends PagerAdapter {

	/**
	 * Local bitmaps shown ahead of the server photos; on a tap in normal mode the whole list is
	 * also handed to the application object.
	 */
	List<Bitmap> 		mTempPhotos 						= new ArrayList<Bitmap>();
	private Topic2Fragment 		mParent 							= null;

	private AQuery 								aq 					= null;
	private boolean 							shouldDisplayHighRes= false;
	/**
	 * Holds the page view for each position, or null until that position is first instantiated.
	 */
	private ArrayList<ImageView> 				mViews 				= new ArrayList<ImageView>();

	JSONArray		mMedias 									= null;

	private int mMode = MODE_NORMAL;
	public static final int MODE_NORMAL								= 0;
	public static final int MODE_NO_PHOTOS							= 1;

	public Topic2PhotoAdapter(Topic2Fragment parent){
		mParent = parent;
		GogoDroidApplication app = GogoDroidApplication.getApp();
		shouldDisplayHighRes = app.shouldDisplayHighRes();
		aq = new AQuery(app);
	}

	@Override
	public int getCount() {
		int iNumTempPhotos = mTempPhotos.size();
		int iNumPhotos = mMedias.length();
		return iNumTempPhotos + iNumPhotos;
	}

	public void setJSON(JSONArray medias){
		mMedias = medias;

		for(int i = 0; i < mMedias.length(); i++) {
			mViews.add(null);
		}
	}

	public void setMode(int iMode){
		mMode = iMode;
	}

	/**
	 * A null list is replaced with an empty one so that size checks keep working, but slots are
	 * appended only for a non-null list.
	 */
	public void setTempPhoto(List<Bitmap> bmTempPhotos){
		mTempPhotos = bmTempPhotos != null ? bmTempPhotos : new ArrayList<Bitmap>();
		if(bmTempPhotos != null) {
			int iNumTempPhotos = bmTempPhotos.size();
			for(int i = 0; i < iNumTempPhotos; i++) {
				mViews.add(null);
			}
		}
	}
	public void setParent(Topic2Fragment parent){
		this.mParent = parent;
	}

	@Override
	public Object instantiateItem(ViewGroup collection, final int position) {
		ImageView imageView = null;

		if(mViews.get(position) != null) {
			imageView = mViews.get(position);
		} else {	
			try {
				imageView = new ImageView(GogoDroidApplication.getApp());

				imageView.setImageResource(R.drawable.empty_photo);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));

				// The view is cached before any image loads, so a later request for the same
				// position returns it instead of building a new one.
				mViews.set(position, imageView);

				int iNumTempPhotos = mTempPhotos.size();

				if(position < iNumTempPhotos) {
					Bitmap bmTempPhoto = mTempPhotos.get(position);
					imageView.setImageBitmap(bmTempPhoto);
				} else {
					JSONObject media = null;

					try {
						// If the entry can't be read, media stays null and the page keeps the
						// empty_photo placeholder.
						media = mMedias.getJSONObject(position - iNumTempPhotos);
					} catch (JSONException e) {	}

					if(media!=null){
						// Picks the "ipad" URL when high resolution is enabled, otherwise
						// "medium". AQuery loads it with the file cache but not the memory cache,
						// shows empty_photo on failure, and fades the image in when it comes from
						// the network.
						String imageSize = shouldDisplayHighRes ? "ipad" : "medium"; 
						aq.id(imageView).image(GogoUtils.getJSONString(media, imageSize), false, true, 0, R.drawable.empty_photo, null, AQuery.FADE_IN_NETWORK);
					}
				}

				imageView.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// The gallery receives the serialized media array and the adapter
						// position, which counts the local bitmaps as well.
						if(mMode==MODE_NORMAL){

							GogoDroidApplication app = GogoDroidApplication.getApp();
							app.mNewPostcardBitmaps = mTempPhotos;

							String placeId = mParent.getPlaceId();
							String shareLink = mParent.getShareLink();

							Intent galleryIntent =
									GalleryFragment.getTopicIntent(mParent.getActivity(), placeId, shareLink, mMedias.toString(), position);

							mParent.startActivity(galleryIntent);
						}

						if(mMode==MODE_NO_PHOTOS){
							mParent.startPostcard();
						}	
					}
				});

			} catch(OutOfMemoryError e) {
				// When memory runs out the page is dropped, nothing is added to the pager, and
				// null is returned after a GC request.
				imageView = null;
				System.gc();
			}
		}

		if (imageView != null) {
			collection.addView(imageView, 0);
		}

		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup collection, int position, Object object) {

		View view = (View) object;
		GogoUtils.unbindDrawables(view);
		collection.removeView(view);
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// Each page object is the ImageView itself, so identity is the match.
		return arg0 == arg1;
	}

}
