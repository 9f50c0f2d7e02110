/*
 * Shows a user's guides in a grid fed by an endless adapter, with an empty-state panel and a
 * no-connection stub. onCreate reads the user id and name from the host activity's intent and
 * builds the adapter once. onCreateView inflates the layout and points the adapter's wrapped
 * GuidesAdapter at the current activity. It then picks grid or stub from the shared connectivity
 * check and fills the empty-state texts, using the self wording for the current user and the
 * other-user wording otherwise.
 */
package com.zalreza.gogodroid;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;

import org.holoeverywhere.widget.TextView;

public class GuidesFragment extends Fragment {

	public static final String FRAGMENT_TAG = "GUIDES";

	private String mUserId = null;
	private String mUserName = null;
	private GridView gvGuides = null;
	private RelativeLayout rlEmpty = null;
	protected ViewStub vsNoConnection = null;

	private AQuery aq = null;
	private GuidesEndlessAdapter mAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getActivity().getIntent().getExtras();
		// Without extras both fields stay null, so the adapter gets a null user id and the
		// other-user texts are formatted with a null name.
		if (extras != null) {
			mUserId = extras.getString("userId");
			mUserName = extras.getString("userName");
		}

		aq = new AQuery(getActivity());
		mAdapter = new GuidesEndlessAdapter(getActivity(), aq, mUserId);
		// The instance is retained across configuration changes, so onCreate and the adapter are
		// created once. onCreateView runs again for each new view and rebinds that same adapter,
		// handing it the new activity.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.guides_fragment, container,
				false);

		gvGuides = (GridView) rootView.findViewById(R.id.guides_grid);
		rlEmpty = (RelativeLayout) rootView
				.findViewById(R.id.guides_empty_wrapper);
		vsNoConnection = (ViewStub) rootView
				.findViewById(R.id.guides_no_connection);
		aq = new AQuery(getActivity());
		((GuidesAdapter) mAdapter.getWrappedAdapter()).setContext(getActivity(), aq);
		// Must run after the three view lookups above, because displayGrid dereferences the grid,
		// the empty panel and the stub.
		displayGrid();

		TextView tvEmptyTitle = (TextView) rootView
				.findViewById(R.id.empty_guides_title);
		TextView tvEmptyDescription = (TextView) rootView
				.findViewById(R.id.empty_guides_description);
		// Chooses the empty-state wording: the current user's own page gets fixed texts, while
		// anyone else's page gets texts formatted with mUserName.
		if (GogoUtils.isCurrentUser(getActivity(), mUserId)) {
			tvEmptyTitle.setText(getString(R.string.you_no_guides_title));
			tvEmptyDescription
					.setText(getString(R.string.you_no_guides_description));
		} else {
			tvEmptyTitle.setText(getString(R.string.no_guides_title, mUserName));
			tvEmptyDescription.setText(getString(
					R.string.no_guides_description, mUserName));
		}

		return rootView;
	}

	private void displayGrid() {

		// Connectivity is checked once per view creation, so if the network returns later the grid
		// stays hidden until the view is built again.
		if (NetworkConnectivity.sharedNetworkConnectivity().isConnected()) {
			gvGuides.setVisibility(View.VISIBLE);
			vsNoConnection.setVisibility(View.GONE);
		} else {
			gvGuides.setVisibility(View.GONE);
			vsNoConnection.setVisibility(View.VISIBLE);
		}
		
		// The adapter and empty view are attached even when offline.
		gvGuides.setAdapter(mAdapter);
		gvGuides.setEmptyView(rlEmpty);
	}
}
