/*
 * Stand-in for Google Play services maps' Projection (maps renderer, not served from a
 * registry): converts between ground positions and pixels of the map view, for one camera
 * position and view size. It is a Web Mercator projection: the world is 256 * density * 2^zoom
 * pixels wide and the camera target sits in the middle of the view. The numbers are
 * deterministic, so the same camera always gives the same bounds.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

	private final CameraPosition mCamera;
	private final int mWidth;
	private final int mHeight;
	private final double mWorldSize;
	private final double mCenterX;
	private final double mCenterY;

	Projection(CameraPosition camera, int width, int height, float density) {
		mCamera = camera;
		mWidth = width;
		mHeight = height;
		mWorldSize = worldSize(camera.zoom, density);
		mCenterX = worldX(camera.target.longitude, mWorldSize);
		mCenterY = worldY(camera.target.latitude, mWorldSize);
	}

	public Point toScreenLocation(LatLng location) {
		double x = worldX(location.longitude, mWorldSize) - mCenterX + mWidth / 2.0;
		double y = worldY(location.latitude, mWorldSize) - mCenterY + mHeight / 2.0;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	public LatLng fromScreenLocation(Point point) {
		return fromWorld(mCenterX + point.x - mWidth / 2.0, mCenterY + point.y - mHeight / 2.0, mWorldSize);
	}

	public VisibleRegion getVisibleRegion() {
		LatLng farLeft = fromScreenLocation(new Point(0, 0));
		LatLng farRight = fromScreenLocation(new Point(mWidth, 0));
		LatLng nearLeft = fromScreenLocation(new Point(0, mHeight));
		LatLng nearRight = fromScreenLocation(new Point(mWidth, mHeight));
		LatLngBounds bounds = new LatLngBounds(new LatLng(nearLeft.latitude, farLeft.longitude),
				new LatLng(farRight.latitude, nearRight.longitude));
		return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
	}

	CameraPosition getCamera() {
		return mCamera;
	}

	// Web Mercator helpers, in pixels of a world of the given size.

	static double worldSize(float zoom, float density) {
		return 256.0 * density * Math.pow(2.0, zoom);
	}

	static double worldX(double longitude, double worldSize) {
		return (longitude + 180.0) / 360.0 * worldSize;
	}

	static double worldY(double latitude, double worldSize) {
		double sin = Math.sin(Math.toRadians(latitude));
		sin = Math.max(-0.9999, Math.min(0.9999, sin));
		return (0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI)) * worldSize;
	}

	static LatLng fromWorld(double x, double y, double worldSize) {
		double longitude = x / worldSize * 360.0 - 180.0;
		double n = Math.PI - 2.0 * Math.PI * y / worldSize;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
		return new LatLng(latitude, longitude);
	}
}
