/*
 * Adds endless scrolling to the comment adapter: the EndlessAdapter library calls
 * cacheInBackground off the UI thread to fetch a page through load(), then appendCachedData on the
 * UI thread to merge it, and keeps doing so while load() returns true. The other methods pass
 * through to the wrapped adapter.
 */
package com.zalreza.gogodroid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.androidquery.AQuery;
import com.commonsware.cwac.endless.EndlessAdapter;

import org.holoeverywhere.LayoutInflater;

class MomentCommentEndlessAdapter extends EndlessAdapter {

	private RotateAnimation rotate = null;
	
	private View pendingView = null;

	MomentCommentEndlessAdapter(Context context,
			AQuery aq, String itemId,String itemType) {
		super(new MomentCommentAdapter(context, aq,itemId,itemType));

		// One full turn about the view's centre every 1200 ms, repeated without end.
		rotate = new RotateAnimation(0, 360,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);

		rotate.setDuration(1200);
		rotate.setRepeatMode(Animation.RESTART);
		rotate.setRepeatCount(Animation.INFINITE);
		
		

	}

	@Override
	protected View getPendingView(ViewGroup parent) {
		View row = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.loading, null);
		
		return (row);
	}

	@Override
	protected boolean cacheInBackground() {
		MomentCommentAdapter wrapped = (MomentCommentAdapter) getWrappedAdapter();
		
		return (wrapped.load());
	}

	@Override
	protected void appendCachedData() {
		
		MomentCommentAdapter wrapped = (MomentCommentAdapter) getWrappedAdapter();
		wrapped.processLatestJSON();

		// When nothing has loaded, invalidating shows the list as empty.
		if (wrapped.getCount() == 0) {
			this.notifyDataSetInvalidated();
		}
		
	}
	
	public void addComment(String commentText)
	{
		MomentCommentAdapter wrapped = (MomentCommentAdapter) getWrappedAdapter();
		wrapped.addComment(commentText);
	}
	
	public void refresh()
	{
		MomentCommentAdapter wrapped = (MomentCommentAdapter) getWrappedAdapter();
		wrapped.refresh();
		
		// Lets the endless adapter fetch again from page 1, even after an earlier load() returned
		// false.
		this.restartAppending();
	}

	void startProgressAnimation() {
		if (pendingView != null) {
			pendingView.startAnimation(rotate);
		}
	}
}
