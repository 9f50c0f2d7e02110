/*
 * Stand-in for Google Play services' LocationClient (the fused location service of the device,
 * not served from a registry). It answers from Android's LocationManager, which tests set
 * through Robolectric: the last location is the newest last-known fix of any provider, and
 * updates come from the GPS and network providers for high accuracy, the network provider
 * otherwise. connect() reports onConnected on the main looper. A PendingIntent receives each fix
 * under KEY_LOCATION_CHANGED, the LocationManager's own extra.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LocationClient implements GooglePlayServicesClient {

	public static final String KEY_LOCATION_CHANGED = LocationManager.KEY_LOCATION_CHANGED;

	private final Context mContext;
	private final ConnectionCallbacks mCallbacks;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final HashMap<LocationListener, android.location.LocationListener> mListeners =
			new HashMap<LocationListener, android.location.LocationListener>();
	private boolean mConnected;
	private boolean mConnecting;

	public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mCallbacks = callbacks;
	}

	@Override
	public void connect() {
		if (mConnected || mConnecting) {
			return;
		}
		mConnecting = true;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mConnecting) {
					mConnecting = false;
					mConnected = true;
					mCallbacks.onConnected(null);
				}
			}
		});
	}

	/** Listener updates end with the connection; PendingIntent updates stay, as with the real client. */
	@Override
	public void disconnect() {
		for (android.location.LocationListener listener : mListeners.values()) {
			getLocationManager().removeUpdates(listener);
		}
		mListeners.clear();
		mConnecting = false;
		mConnected = false;
	}

	@Override
	public boolean isConnected() {
		return mConnected;
	}

	public Location getLastLocation() {
		checkConnected();
		LocationManager lm = getLocationManager();
		Location newest = null;
		for (String provider : lm.getAllProviders()) {
			Location location = lm.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}

	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		checkConnected();
		removeLocationUpdates(listener);
		android.location.LocationListener forward = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		mListeners.put(listener, forward);
		LocationManager lm = getLocationManager();
		for (String provider : providersFor(request, lm)) {
			lm.requestLocationUpdates(provider, 0L, request.getSmallestDisplacement(), forward, Looper.getMainLooper());
		}
	}

	public void requestLocationUpdates(LocationRequest request, PendingIntent callbackIntent) {
		checkConnected();
		LocationManager lm = getLocationManager();
		for (String provider : providersFor(request, lm)) {
			lm.requestLocationUpdates(provider, 0L, request.getSmallestDisplacement(), callbackIntent);
		}
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener forward = mListeners.remove(listener);
		if (forward != null) {
			getLocationManager().removeUpdates(forward);
		}
	}

	public void removeLocationUpdates(PendingIntent callbackIntent) {
		getLocationManager().removeUpdates(callbackIntent);
	}

	private LocationManager getLocationManager() {
		return (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}

	private void checkConnected() {
		if (!mConnected) {
			throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
		}
	}

	private static List<String> providersFor(LocationRequest request, LocationManager lm) {
		List<String> wanted = new ArrayList<String>();
		if (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
			wanted.add(LocationManager.GPS_PROVIDER);
		}
		wanted.add(LocationManager.NETWORK_PROVIDER);
		wanted.retainAll(lm.getAllProviders());
		return wanted;
	}
}
