/*
 * Stand-in for Google Play services maps' BitmapDescriptor (maps renderer, not served from a
 * registry): the image of a marker, from a drawable resource or a bitmap. The stand-in renderer
 * turns it into a Bitmap with toBitmap when it draws and hit-tests the marker.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {

	private final int mResourceId;
	private Bitmap mBitmap;

	BitmapDescriptor(int resourceId, Bitmap bitmap) {
		mResourceId = resourceId;
		mBitmap = bitmap;
	}

	/** The marker image; resource images are loaded once with the given context. */
	public Bitmap toBitmap(Context context) {
		if (mBitmap == null && context != null) {
			mBitmap = BitmapFactory.decodeResource(context.getResources(), mResourceId);
			if (mBitmap == null) {
				Drawable drawable = context.getResources().getDrawable(mResourceId, context.getTheme());
				if (drawable instanceof BitmapDrawable) {
					mBitmap = ((BitmapDrawable) drawable).getBitmap();
				} else {
					int w = Math.max(1, drawable.getIntrinsicWidth());
					int h = Math.max(1, drawable.getIntrinsicHeight());
					mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					drawable.setBounds(0, 0, w, h);
					drawable.draw(new Canvas(mBitmap));
				}
			}
		}
		return mBitmap;
	}
}
