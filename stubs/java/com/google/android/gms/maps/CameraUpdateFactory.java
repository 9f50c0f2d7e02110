/*
 * Stand-in for Google Play services maps' CameraUpdateFactory (maps renderer, not served from a
 * registry). newLatLngBounds picks the camera that fits the box into the view minus the padding,
 * and throws IllegalStateException when the padding leaves no room, as the real one does on a
 * view that is too small.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	static final float MIN_ZOOM = 2.0f;
	static final float MAX_ZOOM = 21.0f;

	private CameraUpdateFactory() {
	}

	static float clampZoom(float zoom) {
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}

	public static CameraUpdate newLatLng(final LatLng latLng) {
		return new CameraUpdate(new CameraUpdate.Step() {
			@Override
			public CameraPosition apply(CameraPosition current, int width, int height, float density) {
				return new CameraPosition(latLng, current.zoom, current.tilt, current.bearing);
			}
		});
	}

	public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
		return new CameraUpdate(new CameraUpdate.Step() {
			@Override
			public CameraPosition apply(CameraPosition current, int width, int height, float density) {
				return new CameraPosition(cameraPosition.target, clampZoom(cameraPosition.zoom),
						cameraPosition.tilt, cameraPosition.bearing);
			}
		});
	}

	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate(new CameraUpdate.Step() {
			@Override
			public CameraPosition apply(CameraPosition current, int width, int height, float density) {
				int availableWidth = width - 2 * padding;
				int availableHeight = height - 2 * padding;
				if (availableWidth <= 0 || availableHeight <= 0) {
					throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): "
							+ "View size is too small after padding is applied.");
				}
				// Sizes at zoom 0, where the world is 256 * density pixels wide.
				double world0 = Projection.worldSize(0f, density);
				double west = bounds.southwest.longitude;
				double east = bounds.northeast.longitude;
				if (east < west) {
					east += 360.0;
				}
				double xWest = Projection.worldX(west, world0);
				double xEast = Projection.worldX(east, world0);
				double yNorth = Projection.worldY(bounds.northeast.latitude, world0);
				double ySouth = Projection.worldY(bounds.southwest.latitude, world0);
				double spanX = xEast - xWest;
				double spanY = ySouth - yNorth;
				float zoom = MAX_ZOOM;
				if (spanX > 0 || spanY > 0) {
					double scale = Math.min(spanX > 0 ? availableWidth / spanX : Double.MAX_VALUE,
							spanY > 0 ? availableHeight / spanY : Double.MAX_VALUE);
					zoom = (float) (Math.log(scale) / Math.log(2.0));
				}
				LatLng target = Projection.fromWorld((xWest + xEast) / 2.0, (yNorth + ySouth) / 2.0, world0);
				return new CameraPosition(target, clampZoom(zoom), 0f, 0f);
			}
		});
	}
}
