package com.zalreza.gogodroid;

/**
 * The backend client under its older name: the same singleton as
 * com.zalreza.gogodroid.api.ZalrezaAPI, which holds every call.
 */
public class ZalrezaAPI extends com.zalreza.gogodroid.api.ZalrezaAPI {

	public static ZalrezaAPI getInstance() {
		return (ZalrezaAPI) com.zalreza.gogodroid.api.ZalrezaAPI.getInstance();
	}
}
