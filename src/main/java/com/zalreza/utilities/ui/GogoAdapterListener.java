package com.zalreza.utilities.ui;

/**
 * Told by a paging adapter when a page has been added, when there are no more pages, and when a
 * page could not be fetched.
 */
public interface GogoAdapterListener extends com.zalreza.utilities.GogoAdapterListener {
	void noMoreData();

	void onAPIError();
}
