/*
 * Animates a view's layout height, setting it on every frame by linear interpolation between the
 * two heights given.
 */
package com.zalreza.utilities.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Grows or shrinks a view's layout height from one value to another.
 */
public class ExpandAnim extends Animation {
	private final View mView;
	private final int mToHeight;
	private final int mFromHeight;

	/**
	 * The target comes before the start, and either may be larger, so the same class can expand or
	 * collapse.
	 */
	public ExpandAnim(View view, int toHeight, int fromHeight) {
		mView = view;
		mToHeight = toHeight;
		mFromHeight = fromHeight;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		ViewGroup.LayoutParams lp = mView.getLayoutParams();
		// E.g. from 300 to 0 at time 0.25 gives a height of 225.
		lp.height = (int) (mFromHeight + (mToHeight - mFromHeight) * interpolatedTime);
		mView.setLayoutParams(lp);
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
