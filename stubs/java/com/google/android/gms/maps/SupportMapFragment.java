/*
 * Stand-in for Google Play services maps' SupportMapFragment (a map renderer, not served from a
 * registry): a support Fragment whose view is the stand-in map view. Its GoogleMap lives as
 * long as the fragment, so getMap() always answers, even before the view exists; getMapAsync
 * hands the map over at once when the view exists, else when the fragment's activity is created
 * (before the host's onResume).
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class SupportMapFragment extends Fragment {

	private GoogleMap mMap;
	private MapCanvasView mMapView;
	private final ArrayList<OnMapReadyCallback> mPendingCallbacks = new ArrayList<OnMapReadyCallback>();

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	public GoogleMap getMap() {
		if (mMap == null) {
			mMap = new GoogleMap(getActivity());
		}
		return mMap;
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		if (mMapView != null && getActivity() != null) {
			callback.onMapReady(getMap());
		} else {
			mPendingCallbacks.add(callback);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mMapView = new MapCanvasView(inflater.getContext(), getMap());
		getMap().attachView(mMapView);
		return mMapView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ArrayList<OnMapReadyCallback> callbacks = new ArrayList<OnMapReadyCallback>(mPendingCallbacks);
		mPendingCallbacks.clear();
		for (OnMapReadyCallback callback : callbacks) {
			callback.onMapReady(getMap());
		}
	}

	@Override
	public void onDestroyView() {
		if (mMap != null && mMapView != null) {
			mMap.detachView(mMapView);
		}
		mMapView = null;
		super.onDestroyView();
	}
}
