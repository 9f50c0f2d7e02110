/*
 * Wraps the SupportMapFragment's map view in a FrameLayout that sees touch events on their way to
 * the map. It turns them into down and up calls on the one TouchListener set through
 * setTouchListener, which MapStateListener uses. Each set replaces the previous listener.
 * setMapReadyListener forwards getMapAsync's callback to the listener it is given.
 */
package com.zalreza.utilities.maps;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

/**
 * A map fragment that reports the touches on its map (to a MapStateListener) and hands its
 * map to one listener once it is ready.
 */
public class TouchableMapFragment extends SupportMapFragment {

	public interface MapReadyListener {
		void onMapReady(GoogleMap map);
	}

	interface TouchListener {
		void onTouchDown();

		void onTouchUp();
	}

	private TouchListener mTouchListener;

	public static TouchableMapFragment newInstance() {
		return new TouchableMapFragment();
	}

	public void setMapReadyListener(final MapReadyListener listener) {
		getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap map) {
				listener.onMapReady(map);
			}
		});
	}

	void setTouchListener(TouchListener listener) {
		mTouchListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The wrapper replaces the map view as the fragment's root, so every touch on the map
		// passes through its dispatchTouchEvent first.
		View mapView = super.onCreateView(inflater, container, savedInstanceState);
		TouchableWrapper wrapper = new TouchableWrapper(inflater.getContext());
		wrapper.addView(mapView);
		return wrapper;
	}

	/**
	 * Sees every touch before the map does, without taking it.
	 */
	private class TouchableWrapper extends FrameLayout {

		TouchableWrapper(Context context) {
			super(context);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			if (mTouchListener != null) {
				switch (ev.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						mTouchListener.onTouchDown();
						break;
					case MotionEvent.ACTION_UP:
					// A cancelled gesture counts as a release too, so a listener that tracks
					// touches is not left marked as touching when the gesture is taken away.
					case MotionEvent.ACTION_CANCEL:
						mTouchListener.onTouchUp();
						break;
					default:
						break;
				}
			}
			// Returning the superclass result leaves the map's own handling of the gesture
			// unchanged.
			return super.dispatchTouchEvent(ev);
		}
	}
}
