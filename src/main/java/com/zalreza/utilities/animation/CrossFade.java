package com.zalreza.utilities.animation;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

/**
 * Replaces the picture of an image view, either at once or by fading it in over the old picture,
 * which a second image view underneath holds during the fade.
 */
public class CrossFade {
	private final int mDurationMs;
	private final boolean mKeepOldImage;

	/**
	 * @param durationMs   length of the fade
	 * @param keepOldImage whether the view underneath keeps showing the old picture after the fade
	 */
	public CrossFade(int durationMs, boolean keepOldImage) {
		mDurationMs = durationMs;
		mKeepOldImage = keepOldImage;
	}

	public void crossFadeImage(final ImageView newImageView, final ImageView oldImageView, Drawable drawable, boolean fadeIn) {
		if (!fadeIn || oldImageView == null) {
			newImageView.animate().cancel();
			newImageView.setAlpha(1f);
			newImageView.setImageDrawable(drawable);
			return;
		}

		// The old picture moves to the view underneath, the new one fades in on top of it.
		oldImageView.setImageDrawable(newImageView.getDrawable());
		oldImageView.setVisibility(View.VISIBLE);
		newImageView.setImageDrawable(drawable);
		newImageView.setAlpha(0f);
		newImageView.animate().alpha(1f).setDuration(mDurationMs).withEndAction(new Runnable() {
			@Override
			public void run() {
				if (!mKeepOldImage) {
					oldImageView.setImageDrawable(null);
				}
			}
		});
	}
}
