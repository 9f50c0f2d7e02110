package com.zalreza.utilities.animation;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;

/**
 * Run on its own thread while a frame animation plays on a button: when the animation has
 * played through, the handler's thread hides that button and shows the other one. If the
 * operation the animation stands for fails, operationFailed() puts the first button back in its
 * still state and keeps it.
 */
public class AnimationMonitor implements Runnable {
	private final AnimationDrawable mDrawable;
	private final ImageButton mShownNow;
	private final ImageButton mShownAfter;
	private final Handler mHandler;
	private volatile boolean mFailed = false;

	public AnimationMonitor(AnimationDrawable drawable, ImageButton shownNow, ImageButton shownAfter, Handler handler) {
		mDrawable = drawable;
		mShownNow = shownNow;
		mShownAfter = shownAfter;
		mHandler = handler;
	}

	@Override
	public void run() {
		long total = 0;
		for (int i = 0; i < mDrawable.getNumberOfFrames(); i++) {
			total += mDrawable.getDuration(i);
		}
		try {
			Thread.sleep(total);
		} catch (InterruptedException e) {
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mFailed) {
					return;
				}
				mDrawable.stop();
				mShownNow.setVisibility(View.GONE);
				mShownAfter.setVisibility(View.VISIBLE);
			}
		});
	}

	public void operationFailed() {
		mFailed = true;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mDrawable.stop();
				mDrawable.selectDrawable(0);
				mShownNow.setVisibility(View.VISIBLE);
				mShownAfter.setVisibility(View.GONE);
			}
		});
	}
}
