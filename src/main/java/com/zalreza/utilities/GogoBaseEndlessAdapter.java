package com.zalreza.utilities;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.zalreza.gogodroid.R;

/**
 * Wraps a GogoBaseAdapter and keeps fetching pages while the list is scrolled to its end: the
 * wrapped load() runs in the background, then processLatestJSON() adds the page on the main
 * thread and onDataReady() is called.
 */
public class GogoBaseEndlessAdapter extends EndlessAdapter {
	private static final String TAG = "GogoBaseEndlessAdapter";

	/** Result of the last load(): more pages may follow. */
	protected volatile boolean mHasMore = true;
	/** The last load() failed with an exception. */
	protected volatile boolean mLoadFailed = false;

	public GogoBaseEndlessAdapter(GogoBaseAdapter wrapped) {
		super(wrapped);
	}

	@Override
	protected View getPendingView(ViewGroup parent) {
		return LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false);
	}

	@Override
	protected boolean cacheInBackground() {
		mLoadFailed = false;
		try {
			mHasMore = ((GogoBaseAdapter) getWrappedAdapter()).load();
		} catch (RuntimeException e) {
			Log.e(TAG, "load failed", e);
			mLoadFailed = true;
			mHasMore = false;
		}
		return mHasMore;
	}

	@Override
	protected void appendCachedData() {
		if (!mLoadFailed) {
			((GogoBaseAdapter) getWrappedAdapter()).processLatestJSON();
		}
		onDataReady();
	}

	/**
	 * Called on the main thread after each page; subclasses override it to react.
	 */
	public void onDataReady() {
	}

	/**
	 * Drops the data and starts fetching again from the first page.
	 */
	public void refresh() {
		((GogoBaseAdapter) getWrappedAdapter()).refresh();
		mHasMore = true;
		restartAppending();
		notifyDataSetChanged();
	}
}
