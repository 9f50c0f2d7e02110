package com.zalreza.utilities.ui;

/**
 * The endless paging wrapper under its newer name, which also reports to a GogoAdapterListener:
 * onDataReady() after each page, noMoreData() after the last one, onAPIError() when a page
 * could not be fetched.
 */
public class GogoBaseEndlessAdapter extends com.zalreza.utilities.GogoBaseEndlessAdapter {
	private GogoAdapterListener mListener;

	public GogoBaseEndlessAdapter(GogoBaseAdapter wrapped) {
		super(wrapped);
	}

	public void setListener(GogoAdapterListener listener) {
		mListener = listener;
	}

	@Override
	public void onDataReady() {
		if (mListener == null) {
			return;
		}
		if (mLoadFailed) {
			mListener.onAPIError();
			return;
		}
		mListener.onDataReady();
		if (!mHasMore) {
			mListener.noMoreData();
		}
	}
}
