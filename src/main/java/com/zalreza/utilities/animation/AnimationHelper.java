package com.zalreza.utilities.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewPropertyAnimator;

/**
 * Fade and scale animations for single views.
 */
public class AnimationHelper {

	/**
	 * Makes the view visible and fades it from transparent to opaque.
	 */
	public static void fadeInView(View view, int delayMs, int durationMs, Animator.AnimatorListener listener) {
		view.setAlpha(0f);
		view.setVisibility(View.VISIBLE);
		fade(view, 0f, 1f, delayMs, durationMs, listener);
	}

	/**
	 * Fades the view from its current alpha to transparent; the listener decides what happens
	 * to the view afterwards.
	 */
	public static void fadeOutView(View view, int delayMs, int durationMs, Animator.AnimatorListener listener) {
		fade(view, view.getAlpha(), 0f, delayMs, durationMs, listener);
	}

	private static void fade(View view, float from, float to, int delayMs, int durationMs, Animator.AnimatorListener listener) {
		ObjectAnimator a = ObjectAnimator.ofFloat(view, "alpha", from, to);
		a.setStartDelay(delayMs);
		a.setDuration(durationMs);
		if (listener != null) {
			a.addListener(listener);
		}
		a.start();
	}

	/**
	 * Sets the view's scale to fromScale and returns an animator, not yet started, that scales it
	 * to toScale around its pivot.
	 */
	public static ViewPropertyAnimator prepareScaleView(View view, float fromScale, float toScale, int delayMs, int durationMs, Animator.AnimatorListener listener) {
		view.setScaleX(fromScale);
		view.setScaleY(fromScale);
		return view.animate().scaleX(toScale).scaleY(toScale).setStartDelay(delayMs)
				.setDuration(durationMs).setListener(listener);
	}
}
