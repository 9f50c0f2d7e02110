package com.zalreza.utilities;

import android.widget.BaseAdapter;

/**
 * A list adapter that fetches its data page by page for GogoBaseEndlessAdapter: load() fetches
 * the next page off the main thread, processLatestJSON() adds it on the main thread, refresh()
 * starts again from the first page. An adapter that holds all its data at once keeps the
 * defaults: nothing more to load.
 */
public abstract class GogoBaseAdapter extends BaseAdapter {

	/**
	 * Fetches the next page; runs off the main thread and may block. Returns whether more pages
	 * may follow.
	 */
	protected boolean load() {
		return false;
	}

	/**
	 * Adds the page fetched by the last load(); runs on the main thread.
	 */
	public void processLatestJSON() {
	}

	/**
	 * Drops the data so the next load starts from the first page.
	 */
	public void refresh() {
	}
}
