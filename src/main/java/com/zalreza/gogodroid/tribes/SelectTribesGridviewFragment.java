package com.zalreza.gogodroid.tribes;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;

/**
 * Grid of all tribes for the onboarding join screen; a tap joins or leaves a tribe. Uses the
 * application's preloaded SelectTribesGridviewAdapter, building it when there is none yet.
 */
public class SelectTribesGridviewFragment extends Fragment {

	private SelectTribesGridviewAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		GogoDroidApplication app = GogoDroidApplication.getApp();
		if (app.mTribesAdapter == null) {
			app.mTribesAdapter = new SelectTribesGridviewAdapter(app);
		}
		mAdapter = app.mTribesAdapter;

		View view = inflater.inflate(R.layout.select_tribes_gridview, container, false);
		GridView grid = (GridView) view.findViewById(R.id.select_tribes_grid);
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				mAdapter.toggle(position);
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A preloaded adapter has already announced its tribes; tell the host the current count
		getActivity().sendBroadcast(new Intent(SelectTribesGridviewAdapter.ACTION_TRIBES_UPDATE));
	}

	public int getMyTribesCount() {
		return mAdapter == null ? 0 : mAdapter.getMyTribesCount();
	}

	public void saveResults() {
		if (mAdapter != null) mAdapter.saveResults();
	}
}
