/*
 * Stand-in for Google Play services maps' GoogleMap (a map renderer, not served from a
 * registry). It keeps the markers, the camera and the listeners in memory, projects with
 * Projection (Web Mercator, camera target in the middle of the view) and draws plain pins on
 * its view (MapCanvasView). Camera changes are reported to the camera-change listener after
 * moveCamera/animateCamera return (posted to the main looper, several moves in one go giving one
 * report), animations end at once, and taps on the view are hit-tested against the markers and
 * the open info window. Before the view has a size, the display size stands in for it.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final UiSettings mUiSettings = new UiSettings();
	private final ArrayList<Marker> mMarkers = new ArrayList<Marker>();
	private final ArrayList<CancelableCallback> mPendingFinish = new ArrayList<CancelableCallback>();
	private Context mContext;
	private MapCanvasView mView;
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), CameraUpdateFactory.MIN_ZOOM, 0f, 0f);
	private int mNextMarkerId = 0;
	private Marker mInfoWindowMarker;
	private View mInfoWindowView;
	private boolean mCameraChangePending;
	private boolean mLoaded;
	private boolean mMyLocationEnabled;

	private OnCameraChangeListener mCameraChangeListener;
	private OnMarkerClickListener mMarkerClickListener;
	private OnInfoWindowClickListener mInfoWindowClickListener;
	private OnMapLoadedCallback mMapLoadedCallback;
	private InfoWindowAdapter mInfoWindowAdapter;

	private final Marker.Owner mMarkerOwner = new Marker.Owner() {
		@Override
		public void onMarkerChanged(Marker marker) {
			if (marker == mInfoWindowMarker) {
				mInfoWindowView = makeInfoWindow(marker);
			}
			invalidate();
		}

		@Override
		public void onInfoWindowShown(Marker marker, boolean shown) {
			if (shown) {
				if (mInfoWindowMarker != null && mInfoWindowMarker != marker) {
					mInfoWindowMarker.hideInfoWindow();
				}
				mInfoWindowMarker = marker;
				mInfoWindowView = makeInfoWindow(marker);
			} else if (mInfoWindowMarker == marker) {
				mInfoWindowMarker = null;
				mInfoWindowView = null;
			}
			invalidate();
		}
	};

	GoogleMap(Context context) {
		mContext = context;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void clear() {
		mMarkers.clear();
		mInfoWindowMarker = null;
		mInfoWindowView = null;
		invalidate();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + (mNextMarkerId++), options, mMarkerOwner);
		mMarkers.add(marker);
		invalidate();
		return marker;
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	public void moveCamera(CameraUpdate update) {
		setCamera(update.apply(mCamera, getWidth(), getHeight(), getDensity()));
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/** The move is not drawn frame by frame: the camera gets there at once, then onFinish runs. */
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			mPendingFinish.add(callback);
		}
	}

	public Projection getProjection() {
		return new Projection(mCamera, getWidth(), getHeight(), getDensity());
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mInfoWindowClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mCameraChangeListener = listener;
	}

	/** Called once the map view has had its first layout (at once, posted, when it already has). */
	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		mMapLoadedCallback = callback;
		if (mLoaded && callback != null) {
			postMapLoaded();
		}
	}

	/** Only remembered: the stand-in draws no location dot. */
	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return mMyLocationEnabled;
	}

	// ---- used by SupportMapFragment and MapCanvasView ----

	void attachView(MapCanvasView view) {
		mView = view;
		mContext = view.getContext();
		invalidate();
	}

	void detachView(MapCanvasView view) {
		if (mView == view) {
			mView = null;
		}
	}

	Context getContext() {
		return mContext;
	}

	List<Marker> getMarkers() {
		return mMarkers;
	}

	Marker getInfoWindowMarker() {
		return mInfoWindowMarker;
	}

	View getInfoWindowView() {
		return mInfoWindowView;
	}

	void onViewLaidOut() {
		if (!mLoaded) {
			mLoaded = true;
			if (mMapLoadedCallback != null) {
				postMapLoaded();
			}
		}
	}

	/** A drag on the view: the ground under the finger follows it. */
	void panBy(float dx, float dy) {
		Projection projection = getProjection();
		android.graphics.Point center = new android.graphics.Point(Math.round(getWidth() / 2f - dx),
				Math.round(getHeight() / 2f - dy));
		setCamera(new CameraPosition(projection.fromScreenLocation(center), mCamera.zoom, mCamera.tilt, mCamera.bearing));
	}

	void zoomBy(float amount) {
		setCamera(new CameraPosition(mCamera.target, CameraUpdateFactory.clampZoom(mCamera.zoom + amount),
				mCamera.tilt, mCamera.bearing));
	}

	void onMarkerTapped(Marker marker) {
		if (mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(marker)) {
			return;
		}
		// Default behaviour: centre on the marker and open its info window.
		animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
		if (marker.getTitle() != null || mInfoWindowAdapter != null) {
			marker.showInfoWindow();
		}
	}

	void onInfoWindowTapped(Marker marker) {
		if (mInfoWindowClickListener != null) {
			mInfoWindowClickListener.onInfoWindowClick(marker);
		}
	}

	void onMapTapped() {
		if (mInfoWindowMarker != null) {
			mInfoWindowMarker.hideInfoWindow();
		}
	}

	int getWidth() {
		if (mView != null && mView.getWidth() > 0) {
			return mView.getWidth();
		}
		return getMetrics().widthPixels;
	}

	int getHeight() {
		if (mView != null && mView.getHeight() > 0) {
			return mView.getHeight();
		}
		return getMetrics().heightPixels;
	}

	float getDensity() {
		return getMetrics().density;
	}

	private DisplayMetrics getMetrics() {
		return mContext != null ? mContext.getResources().getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
	}

	private View makeInfoWindow(Marker marker) {
		if (mInfoWindowAdapter == null) {
			return null;
		}
		View view = mInfoWindowAdapter.getInfoWindow(marker);
		if (view == null) {
			view = mInfoWindowAdapter.getInfoContents(marker);
		}
		return view;
	}

	private void setCamera(CameraPosition camera) {
		mCamera = camera;
		invalidate();
		if (!mCameraChangePending) {
			mCameraChangePending = true;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mCameraChangePending = false;
					if (mCameraChangeListener != null) {
						mCameraChangeListener.onCameraChange(mCamera);
					}
					List<CancelableCallback> finished = new ArrayList<CancelableCallback>(mPendingFinish);
					mPendingFinish.clear();
					for (CancelableCallback callback : finished) {
						callback.onFinish();
					}
				}
			});
		}
	}

	private void postMapLoaded() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mMapLoadedCallback != null) {
					OnMapLoadedCallback callback = mMapLoadedCallback;
					mMapLoadedCallback = null;
					callback.onMapLoaded();
				}
			}
		});
	}

	private void invalidate() {
		if (mView != null) {
			mView.invalidate();
		}
	}
}
