package com.zalreza.utilities.app;

import android.support.v4.app.Fragment;

/**
 * Base of the AppCompat fragments. onNewScreenView() is called whenever the fragment comes into
 * view: when it resumes while visible, and when a pager makes it the visible page.
 */
public class GogoFragment extends Fragment {

	@Override
	public void onResume() {
		super.onResume();
		if (getUserVisibleHint()) {
			onNewScreenView();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		boolean wasVisible = getUserVisibleHint();
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && !wasVisible && isResumed()) {
			onNewScreenView();
		}
	}

	/**
	 * Reports the screen view; subclasses override it.
	 */
	protected void onNewScreenView() {
	}
}
