/*
 * Provides a base fragment for the Explore destinations screen. It inflates the destinations
 * layout and keeps the root in inflatedView. RoboGuice injects non-view members in onCreate and
 * view fields, such as the scroll view, once the view exists. Subclasses implement onSearchResult
 * to redraw the screen for a chosen destination.
 */
package com.zalreza.gogodroid.explore;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.zalreza.gogodroid.ObservableScrollView;
import com.zalreza.gogodroid.R;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.LinearLayout;

import roboguice.RoboGuice;
import roboguice.inject.InjectView;

/**
 * This class is responsible for displaying the Explore destinations.
 */
@SuppressLint("NewApi")
public abstract class DestinationsFragment extends Fragment {
	private static final String TAG = "DestinationsFragment";
	private static final int STATE_ONSCREEN = 0;
    private static final int STATE_OFFSCREEN = 1;
    private static final int STATE_RETURNING = 2;
	@InjectView(R.id.destinations_scroll_view)
	ObservableScrollView mObservableScrollView;
	public View inflatedView = null;
	private int mQuickReturnHeight;
	private int mMinRawY = 0;
	private int mCachedVerticalScrollRange;
	private int mState = STATE_ONSCREEN;
	private LinearLayout searchBoxWrapper = null;

	public DestinationsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent and not attached here; the fragment framework adds the returned
		// view to the container.
		inflatedView = inflater.inflate(R.layout.destinations, null);
		return inflatedView;
	}

	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);
		// View injection must wait until the view exists, so mObservableScrollView stays null
		// until this call.
		RoboGuice.getInjector(getActivity()).injectViewMembers(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only non-view members can be injected this early, before onCreateView has built the
		// layout.
		RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);
	}
	
	/**
	 * Update the explore fragment view when the user search for a destination
	 * via the auto complete control.
	 */
	protected abstract void onSearchResult(DestinationsData destinationsData);
}
