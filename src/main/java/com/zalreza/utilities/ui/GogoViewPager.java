package com.zalreza.utilities.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that reports every touch to a listener, can take every touch away from its
 * children, and can step to the next page.
 */
public class GogoViewPager extends ViewPager {

	public interface GogoViewPagerTouchListener {
		void onTouch(MotionEvent ev);
	}

	private GogoViewPagerTouchListener mTouchListener;
	private boolean mShouldIntercept = false;
	private OnTouchListener mOnTouchListener;

	public GogoViewPager(Context context) {
		super(context);
	}

	public GogoViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTouchListener(GogoViewPagerTouchListener listener) {
		mTouchListener = listener;
	}

	/**
	 * When true, the pager takes every touch from its pages; when false (the default) it takes
	 * horizontal drags, as a ViewPager does, and leaves the rest to its pages.
	 */
	public void setShouldIntercept(boolean shouldIntercept) {
		mShouldIntercept = shouldIntercept;
	}

	/**
	 * Moves to the next page, from the last page back to the first.
	 */
	public void selectNextItem() {
		if (getAdapter() == null) {
			return;
		}
		int count = getAdapter().getCount();
		if (count == 0) {
			return;
		}
		int next = getCurrentItem() + 1;
		if (next >= count) {
			setCurrentItem(0, false);
		} else {
			setCurrentItem(next, true);
		}
	}

	/**
	 * The listener sees every touch, also those that a page takes for itself.
	 */
	@Override
	public void setOnTouchListener(OnTouchListener listener) {
		mOnTouchListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mTouchListener != null) {
			mTouchListener.onTouch(ev);
		}
		if (mOnTouchListener != null) {
			mOnTouchListener.onTouch(this, ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev) || mShouldIntercept;
	}
}
