/*
 * Receives connectivity broadcasts. When the active network is mobile or Wi-Fi and is connected or
 * connecting, it starts EIOAnalytics' submission of pending network work and SDK errors, then
 * submits data using the stored API key. Any throwable from those calls is passed to logSdkError.
 * The static helpers turn the receiver component on or off through the package manager.
 */
package com.selralor.io;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStateListener extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			DebugLogger.debug(EIOAnalytics.debug,
					"NetworkStateListener.onReceive()",
					"ConnectivityReceiver invoked...");
			// If the extra is absent, this defaults to false, which is treated as connectivity
			// being present.
			boolean noConnectivity = intent.getBooleanExtra(
					ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			if (!noConnectivity) {
				ConnectivityManager cm = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = cm.getActiveNetworkInfo();
				// Any other network type, or no active network, is ignored until a later broadcast
				// arrives.
				if (netInfo != null && netInfo.isConnectedOrConnecting()
						&& (netInfo.getType() == ConnectivityManager.TYPE_MOBILE
						|| netInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
					// we have internet now so we should try to submit pending data and errors
					try {
						DebugLogger
								.debug(EIOAnalytics.debug,
										"NetworkStateListener.onReceive()",
										"We have internet, start update check and disable receiver!");
						
						EIOAnalytics.submitOnNetwork(context);
						EIOAnalytics.logSdkErrorOnConnection(context);
						
						// submit data
						Helper h = Helper.getInstance(context);	
						// The API key may still be null at this point if setApiKey was never
						// called.
						EIOAnalytics.submitData(context, h.getApiKey(), null);
						
					} catch (Throwable t) {
						EIOAnalytics.logSdkError(context, t);
					}
				}
			}
		}
	}

	public static void enableReceiver(Context context) {
		ComponentName receiver = new ComponentName(context,
				NetworkStateListener.class);
		PackageManager pm = context.getPackageManager();

		// The enabled state is stored by the package manager and outlasts the process.
		// DONT_KILL_APP keeps the app running while the setting changes.
		pm.setComponentEnabledSetting(receiver,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
	}

	public static void disableReceiver(Context context) {
		ComponentName receiver = new ComponentName(context,
				NetworkStateListener.class);
		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(receiver,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}
}
