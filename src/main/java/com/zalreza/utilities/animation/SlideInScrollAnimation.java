package com.zalreza.utilities.animation;

import android.os.Handler;
import android.view.View;
import android.view.animation.Interpolator;

import com.zalreza.utilities.ui.CustomScrollView;

/**
 * Slides a view up into place inside a scroll view, from the distance its listener gives.
 */
public class SlideInScrollAnimation {

	public interface ViewReadyListener {
		/** Distance in pixels below its place that the view starts from. */
		int getTranslateY();
	}

	private static final int DURATION_MS = 600;

	private final CustomScrollView mScrollView;
	private final View mView;
	private final Interpolator mInterpolator;
	private final Handler mHandler;
	private final ViewReadyListener mListener;

	public SlideInScrollAnimation(CustomScrollView scrollView, View view, Interpolator interpolator,
			Handler handler, ViewReadyListener listener) {
		mScrollView = scrollView;
		mView = view;
		mInterpolator = interpolator;
		mHandler = handler;
		mListener = listener;
	}

	/**
	 * After the pending layout pass, moves the view down and animates it back into place.
	 */
	public void start() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mView.setTranslationY(mListener.getTranslateY());
				mView.animate().translationY(0).setInterpolator(mInterpolator).setDuration(DURATION_MS);
			}
		});
	}
}
