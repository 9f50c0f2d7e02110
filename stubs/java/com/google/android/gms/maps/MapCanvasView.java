/*
 * Part of the Google Play services maps stand-in (a map renderer, not served from a registry):
 * the view SupportMapFragment shows. It draws a plain ground colour, each marker's image with its
 * bottom centre on the marker's position (a red dot when it has none) and the open info window
 * above its marker. A drag pans the camera, a double tap zooms in, and a tap goes to the info
 * window, then to the topmost marker under the finger, then to the map.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.Marker;

import java.util.List;

/**
 * Draws the map and turns touches into GoogleMap calls: each frame projects every marker through
 * GoogleMap's current Projection. A touch that stays within the touch slop counts as a tap, and is
 * tested first against the open info window, then against the markers from the last added down,
 * then as a possible double tap. Unlike Google Maps, this stub draws a flat colour with no map
 * tiles and reads only single-finger gestures, so a pinch neither zooms nor rotates. Two taps on
 * empty map within 300 ms zoom in by one level when zoom gestures are on.
 */
class MapCanvasView extends View {

	private static final int GROUND_COLOR = 0xFFE9E5DC;
	private static final int PIN_COLOR = 0xFFD0402B;
	private static final long DOUBLE_TAP_MS = 300;

	private final GoogleMap mMap;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mDensity;
	private final int mTouchSlop;
	private float mDownX;
	private float mDownY;
	private float mLastX;
	private float mLastY;
	private boolean mDragging;
	private long mLastTapTime;

	MapCanvasView(Context context, GoogleMap map) {
		super(context);
		mMap = map;
		mDensity = context.getResources().getDisplayMetrics().density;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mPaint.setTextSize(14 * mDensity);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (getWidth() > 0 && getHeight() > 0) {
			mMap.onViewLaidOut();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(GROUND_COLOR);
		Projection projection = mMap.getProjection();
		for (Marker marker : mMap.getMarkers()) {
			Point p = projection.toScreenLocation(marker.getPosition());
			Bitmap icon = marker.getIcon() != null ? marker.getIcon().toBitmap(getContext()) : null;
			if (icon != null) {
				canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight(), null);
			} else {
				mPaint.setColor(PIN_COLOR);
				canvas.drawCircle(p.x, p.y - 10 * mDensity, 10 * mDensity, mPaint);
			}
		}
		Marker open = mMap.getInfoWindowMarker();
		if (open != null) {
			Rect box = infoWindowRect(open, projection);
			if (box != null) {
				View view = mMap.getInfoWindowView();
				if (view != null) {
					canvas.save();
					canvas.translate(box.left, box.top);
					view.draw(canvas);
					canvas.restore();
				} else {
					mPaint.setColor(0xFFFFFFFF);
					canvas.drawRoundRect(new RectF(box), 4 * mDensity, 4 * mDensity, mPaint);
					mPaint.setColor(0xFF212121);
					float pad = 8 * mDensity;
					float y = box.top + pad - mPaint.ascent();
					canvas.drawText(open.getTitle() != null ? open.getTitle() : "", box.left + pad, y, mPaint);
					if (open.getSnippet() != null) {
						canvas.drawText(open.getSnippet(), box.left + pad, y + mPaint.getFontSpacing(), mPaint);
					}
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = mLastX = event.getX();
				mDownY = mLastY = event.getY();
				mDragging = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!mDragging && (Math.abs(event.getX() - mDownX) > mTouchSlop || Math.abs(event.getY() - mDownY) > mTouchSlop)) {
					mDragging = mMap.getUiSettings().isScrollGesturesEnabled();
				}
				if (mDragging) {
					mMap.panBy(event.getX() - mLastX, event.getY() - mLastY);
				}
				mLastX = event.getX();
				mLastY = event.getY();
				return true;
			case MotionEvent.ACTION_UP:
				if (!mDragging) {
					onTap(event.getX(), event.getY(), event.getEventTime());
				}
				mDragging = false;
				return true;
			case MotionEvent.ACTION_CANCEL:
				mDragging = false;
				return true;
			default:
				return true;
		}
	}

	private void onTap(float x, float y, long time) {
		Projection projection = mMap.getProjection();
		Marker open = mMap.getInfoWindowMarker();
		if (open != null) {
			Rect box = infoWindowRect(open, projection);
			if (box != null && box.contains((int) x, (int) y)) {
				mMap.onInfoWindowTapped(open);
				return;
			}
		}
		List<Marker> markers = mMap.getMarkers();
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker marker = markers.get(i);
			if (markerRect(marker, projection).contains((int) x, (int) y)) {
				mLastTapTime = 0;
				mMap.onMarkerTapped(marker);
				return;
			}
		}
		if (time - mLastTapTime < DOUBLE_TAP_MS && mMap.getUiSettings().isZoomGesturesEnabled()) {
			mLastTapTime = 0;
			mMap.zoomBy(1f);
			return;
		}
		mLastTapTime = time;
		mMap.onMapTapped();
	}

	private Rect markerRect(Marker marker, Projection projection) {
		Point p = projection.toScreenLocation(marker.getPosition());
		Bitmap icon = marker.getIcon() != null ? marker.getIcon().toBitmap(getContext()) : null;
		int w = icon != null ? icon.getWidth() : Math.round(20 * mDensity);
		int h = icon != null ? icon.getHeight() : Math.round(20 * mDensity);
		return new Rect(p.x - w / 2, p.y - h, p.x - w / 2 + w, p.y);
	}

	/** Where the info window of the marker sits: centred just above the marker image. */
	private Rect infoWindowRect(Marker marker, Projection projection) {
		int w;
		int h;
		View view = mMap.getInfoWindowView();
		if (view != null) {
			view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			w = view.getMeasuredWidth();
			h = view.getMeasuredHeight();
			view.layout(0, 0, w, h);
		} else {
			float pad = 8 * mDensity;
			float textWidth = mPaint.measureText(marker.getTitle() != null ? marker.getTitle() : "");
			int lines = 1;
			if (marker.getSnippet() != null) {
				textWidth = Math.max(textWidth, mPaint.measureText(marker.getSnippet()));
				lines = 2;
			}
			w = Math.round(textWidth + 2 * pad);
			h = Math.round(lines * mPaint.getFontSpacing() + 2 * pad);
		}
		if (w <= 0 || h <= 0) {
			return null;
		}
		Rect pin = markerRect(marker, projection);
		int left = pin.centerX() - w / 2;
		return new Rect(left, pin.top - h, left + w, pin.top);
	}
}
