// Stand-in for CommonsWare's com.commonsware.cwac.endless.EndlessAdapter: wraps a ListAdapter
// and adds a pending row at the end. When that row is shown, cacheInBackground() runs off the
// main thread; then appendCachedData() runs on the main thread and the row stays while
// cacheInBackground() answered true (more data), or goes away when it answered false.
package com.commonsware.cwac.endless;

import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public abstract class EndlessAdapter extends BaseAdapter {

	private static final String TAG = "EndlessAdapter";

	private final ListAdapter mWrapped;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mKeepOnAppending = true;
	private boolean mLoading = false;
	private View mPendingView;

	public EndlessAdapter(ListAdapter wrapped) {
		mWrapped = wrapped;
		mWrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	/** The row shown while the next data loads. */
	protected abstract View getPendingView(ViewGroup parent);

	/** Runs off the main thread; answers whether more data may follow. */
	protected abstract boolean cacheInBackground() throws Exception;

	/** Runs on the main thread after cacheInBackground(), to hand the data to the wrapped adapter. */
	protected abstract void appendCachedData();

	public ListAdapter getWrappedAdapter() {
		return mWrapped;
	}

	/** Shows the pending row again, so the next time it is reached another load starts. */
	public void restartAppending() {
		mKeepOnAppending = true;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mWrapped.getCount() + (mKeepOnAppending ? 1 : 0);
	}

	private boolean isPendingRow(int position) {
		return mKeepOnAppending && position == mWrapped.getCount();
	}

	@Override
	public Object getItem(int position) {
		return isPendingRow(position) ? null : mWrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return isPendingRow(position) ? -1 : mWrapped.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return mWrapped.hasStableIds();
	}

	@Override
	public int getViewTypeCount() {
		return mWrapped.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		return isPendingRow(position) ? IGNORE_ITEM_VIEW_TYPE : mWrapped.getItemViewType(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isPendingRow(position) && mWrapped.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!isPendingRow(position)) {
			return mWrapped.getView(position, convertView, parent);
		}
		if (mPendingView == null) {
			mPendingView = getPendingView(parent);
		}
		if (!mLoading) {
			startLoading();
		}
		return mPendingView;
	}

	private void startLoading() {
		mLoading = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean more;
				try {
					more = cacheInBackground();
				} catch (Exception e) {
					Log.e(TAG, "cacheInBackground failed", e);
					more = false;
				}
				final boolean keepOnAppending = more;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						appendCachedData();
						mKeepOnAppending = keepOnAppending;
						mLoading = false;
						mPendingView = null;
						notifyDataSetChanged();
					}
				});
			}
		}, TAG).start();
	}
}
