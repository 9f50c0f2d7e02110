package com.zalreza.utilities;

import org.holoeverywhere.widget.ListView;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Base of the older list screens, a GogoActivity that shows a list. The layout holds a
 * HoloEverywhere ListView with id @android:id/list and may hold a view with id @android:id/empty,
 * shown while the list is empty; a screen that sets no layout gets a bare list.
 */
public class GogoListActivity extends GogoActivity {

	private ListView mList;
	private ListAdapter mAdapter;

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		mList = (ListView) findViewById(android.R.id.list);
		if (mList == null) {
			throw new RuntimeException("The content must have a ListView with id android.R.id.list");
		}
		View empty = findViewById(android.R.id.empty);
		if (empty != null) {
			mList.setEmptyView(empty);
		}
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				onListItemClick((ListView) parent, v, position, id);
			}
		});
	}

	private void ensureList() {
		if (mList == null) {
			ListView list = new ListView(this);
			list.setId(android.R.id.list);
			setContentView(list);
		}
	}

	public ListView getListView() {
		ensureList();
		return mList;
	}

	public void setListAdapter(ListAdapter adapter) {
		mAdapter = adapter;
		getListView().setAdapter(adapter);
	}

	public ListAdapter getListAdapter() {
		return mAdapter;
	}

	/** Called when an item of the list is tapped. */
	protected void onListItemClick(ListView l, View v, int position, long id) {
	}
}
