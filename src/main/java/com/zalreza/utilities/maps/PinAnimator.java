package com.zalreza.utilities.maps;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.view.animation.OvershootInterpolator;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

/**
 * Animates a marker's pin from one size to another pin picture (a selected pin growing, the
 * previous one shrinking back). While animations are off, pins change at once.
 */
public class PinAnimator {
	private static final int DURATION_MS = 250;

	private final ArrayList<ValueAnimator> mRunning = new ArrayList<ValueAnimator>();
	private boolean mEnabled = true;

	/**
	 * Changes the marker's icon to target, growing or shrinking it from fromWidth x fromHeight
	 * (0 x 0 grows it from nothing).
	 */
	public void animatePin(final Marker marker, final Bitmap target, int fromWidth, int fromHeight) {
		if (!mEnabled) {
			marker.setIcon(BitmapDescriptorFactory.fromBitmap(target));
			return;
		}
		final int toWidth = target.getWidth();
		final int toHeight = target.getHeight();
		final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(DURATION_MS);
		animator.setInterpolator(new OvershootInterpolator());
		final int startWidth = fromWidth;
		final int startHeight = fromHeight;
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float t = (Float) animation.getAnimatedValue();
				int w = Math.max(1, Math.round(startWidth + (toWidth - startWidth) * t));
				int h = Math.max(1, Math.round(startHeight + (toHeight - startHeight) * t));
				if (t >= 1f || (w == toWidth && h == toHeight)) {
					marker.setIcon(BitmapDescriptorFactory.fromBitmap(target));
				} else {
					marker.setIcon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(target, w, h, true)));
				}
				if (animation.getAnimatedFraction() >= 1f) {
					mRunning.remove(animation);
				}
			}
		});
		mRunning.add(animator);
		animator.start();
	}

	/**
	 * Stops every running animation and turns animations off, then runs after (which may remove
	 * the markers).
	 */
	public void cancelAnimations(Runnable after) {
		mEnabled = false;
		ArrayList<ValueAnimator> running = new ArrayList<ValueAnimator>(mRunning);
		mRunning.clear();
		for (ValueAnimator animator : running) {
			animator.removeAllUpdateListeners();
			animator.cancel();
		}
		if (after != null) {
			after.run();
		}
	}

	public void enableAnimations() {
		mEnabled = true;
	}
}
