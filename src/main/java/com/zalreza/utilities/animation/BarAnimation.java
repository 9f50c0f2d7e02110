/*
 * Animates a view's layout width, setting it on every frame by linear interpolation from a start
 * width to a target width.
 */
package com.zalreza.utilities.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Grows a bar's layout width from its width at construction to the given width in pixels.
 */
public class BarAnimation extends Animation {
	private final View mView;
	private final int mFromWidth;
	private final int mToWidth;

	public BarAnimation(View view, int toWidth) {
		mView = view;
		mToWidth = toWidth;
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// Wrap or match parent, or no layout params at all, give a start of 0.
		mFromWidth = (lp != null && lp.width > 0) ? lp.width : 0;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		ViewGroup.LayoutParams lp = mView.getLayoutParams();
		// E.g. from 0 to 200 at time 0.5 gives a width of 100.
		lp.width = (int) (mFromWidth + (mToWidth - mFromWidth) * interpolatedTime);
		mView.setLayoutParams(lp);
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
