package com.zalreza.utilities.maps;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

/**
 * Follows what the user does to a map: touched and released, moved, and settled (the camera has
 * stopped moving after the finger left the map). The camera is watched by polling, so the map's
 * own camera listener stays free for its owner.
 */
public abstract class MapStateListener {
	private static final long POLL_MS = 100;
	/** The camera must keep still this long after release to count as settled. */
	private static final long SETTLE_MS = 500;

	private final GoogleMap mMap;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mTouching = false;
	private boolean mSettled = true;
	private CameraPosition mLastPosition;
	private long mLastMoveTime;

	private final Runnable mPoll = new Runnable() {
		@Override
		public void run() {
			CameraPosition position = mMap.getCameraPosition();
			long now = SystemClock.uptimeMillis();
			if (position != null && !position.equals(mLastPosition)) {
				mLastPosition = position;
				mLastMoveTime = now;
				if (mSettled) {
					mSettled = false;
					onMapUnsettled();
				}
				onMapMoved();
			}
			if (!mTouching && !mSettled && now - mLastMoveTime >= SETTLE_MS) {
				mSettled = true;
				onMapSettled();
			}
			if (mTouching || !mSettled) {
				mHandler.postDelayed(this, POLL_MS);
			}
		}
	};

	public MapStateListener(GoogleMap map, TouchableMapFragment fragment) {
		mMap = map;
		mLastPosition = map.getCameraPosition();
		fragment.setTouchListener(new TouchableMapFragment.TouchListener() {
			@Override
			public void onTouchDown() {
				mTouching = true;
				onMapTouched();
				startPolling();
			}

			@Override
			public void onTouchUp() {
				mTouching = false;
				mLastMoveTime = SystemClock.uptimeMillis();
				onMapReleased();
				startPolling();
			}
		});
	}

	private void startPolling() {
		mHandler.removeCallbacks(mPoll);
		mHandler.post(mPoll);
	}

	/**
	 * Takes the camera's current position as the settled one, so the move that follows (say, to
	 * a tapped marker) does not count as the user moving the map.
	 */
	public void resetSettle() {
		mHandler.removeCallbacks(mPoll);
		mLastPosition = mMap.getCameraPosition();
		mSettled = true;
		mTouching = false;
	}

	public abstract void onMapTouched();

	public abstract void onMapReleased();

	public abstract void onMapMoved();

	public abstract void onMapUnsettled();

	public abstract void onMapSettled();
}
