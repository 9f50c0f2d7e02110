package com.zalreza.gogodroid;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.ArrayList;

/**
 * The app-wide view of the network: whether the device is connected now, and listeners told when
 * the connection comes back or goes away. A listener added is told the current state at once.
 * The same object is reached as com.zalreza.utilities.network.NetworkConnectivity.
 */
public class NetworkConnectivity {
	private static NetworkConnectivity sInstance;

	private final ArrayList<NetworkMonitorListener> mListeners = new ArrayList<NetworkMonitorListener>();
	private Context mContext;
	private BroadcastReceiver mReceiver;
	private boolean mLastConnected;

	protected NetworkConnectivity() {
	}

	public static synchronized NetworkConnectivity sharedNetworkConnectivity() {
		if (sInstance == null) {
			sInstance = new com.zalreza.utilities.network.NetworkConnectivity();
		}
		return sInstance;
	}

	private Context getContext() {
		if (mContext == null) {
			mContext = GogoDroidApplication.getApp();
		}
		return mContext;
	}

	/**
	 * Starts watching connectivity changes through the application context of the activity.
	 */
	public void configure(Activity activity) {
		mContext = activity.getApplicationContext();
		startNetworkMonitor();
	}

	private synchronized void startNetworkMonitor() {
		if (mReceiver != null || getContext() == null) {
			return;
		}
		mLastConnected = isConnected();
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				boolean connected = isConnected();
				if (connected != mLastConnected) {
					mLastConnected = connected;
					notifyListeners(connected);
				}
			}
		};
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		if (Build.VERSION.SDK_INT >= 33) {
			getContext().registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getContext().registerReceiver(mReceiver, filter);
		}
	}

	public synchronized void stopNetworkMonitor() {
		if (mReceiver != null) {
			try {
				getContext().unregisterReceiver(mReceiver);
			} catch (IllegalArgumentException e) {
				// already unregistered
			}
			mReceiver = null;
		}
	}

	public boolean isConnected() {
		Context context = getContext();
		if (context == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Adds the listener, starts watching if nobody did yet, and tells it the current state.
	 */
	public void addNetworkMonitorListener(NetworkMonitorListener listener) {
		synchronized (mListeners) {
			if (!mListeners.contains(listener)) {
				mListeners.add(listener);
			}
		}
		startNetworkMonitor();
		if (isConnected()) {
			listener.connectionEstablished();
		} else {
			listener.connectionLost();
		}
	}

	public void removeNetworkMonitorListener(NetworkMonitorListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}

	private void notifyListeners(boolean connected) {
		ArrayList<NetworkMonitorListener> copy;
		synchronized (mListeners) {
			copy = new ArrayList<NetworkMonitorListener>(mListeners);
		}
		for (NetworkMonitorListener l : copy) {
			if (connected) {
				l.connectionEstablished();
			} else {
				l.connectionLost();
			}
		}
	}
}
