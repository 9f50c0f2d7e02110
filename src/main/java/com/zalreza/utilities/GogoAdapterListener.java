package com.zalreza.utilities;

/**
 * Told by a paging adapter when a page of data has been added.
 */
public interface GogoAdapterListener {
	void onDataReady();
}
