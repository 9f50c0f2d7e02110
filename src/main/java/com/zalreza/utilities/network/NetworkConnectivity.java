package com.zalreza.utilities.network;

/**
 * The app-wide network state under its newer name; the one instance is this class's, reached
 * also as com.zalreza.gogodroid.NetworkConnectivity.
 */
public class NetworkConnectivity extends com.zalreza.gogodroid.NetworkConnectivity {

	public static NetworkConnectivity sharedNetworkConnectivity() {
		return (NetworkConnectivity) com.zalreza.gogodroid.NetworkConnectivity.sharedNetworkConnectivity();
	}
}
