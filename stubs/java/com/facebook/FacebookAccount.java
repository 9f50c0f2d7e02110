/*
 * Part of the Facebook SDK stand-in (Facebook sign-in, a service not served from a registry):
 * the Facebook account of the device's user, read from settings that tests and the start
 * command set in the default SharedPreferences: "facebook_stub_user_id",
 * "facebook_stub_user_name" and "facebook_stub_friends" (a JSON array of Graph users, each
 * {"id","name","picture":{"data":{"url"}}}), and "facebook_stub_declines" (true: the user
 * cancels the sign-in screen). Without them the user is "Facebook User" with no friends. Also
 * keeps the token cache, the "remember me" of the SDK, in its own preferences.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

final class FacebookAccount {

	private static final String CACHE = "com.facebook.stub.TokenCache";

	private FacebookAccount() {
	}

	static String userId(Context context) {
		return settings(context).getString("facebook_stub_user_id", "100000000000001");
	}

	static String userName(Context context) {
		return settings(context).getString("facebook_stub_user_name", "Facebook User");
	}

	static boolean declines(Context context) {
		return settings(context).getBoolean("facebook_stub_declines", false);
	}

	static JSONArray friends(Context context) {
		try {
			return new JSONArray(settings(context).getString("facebook_stub_friends", "[]"));
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	/** A new token, as the sign-in screen would hand out. */
	static String newToken(Context context) {
		return "fbstub-" + userId(context) + "-" + UUID.randomUUID().toString().replace("-", "");
	}

	static AccessToken loadToken(Context context) {
		SharedPreferences cache = context.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
		String token = cache.getString("token", null);
		if (token == null) {
			return null;
		}
		String permissions = cache.getString("permissions", "");
		List<String> list = permissions.isEmpty() ? new ArrayList<String>() : Arrays.asList(permissions.split(","));
		return new AccessToken(token, list, cache.getString("user_id", null));
	}

	static void saveToken(Context context, AccessToken token) {
		context.getSharedPreferences(CACHE, Context.MODE_PRIVATE).edit()
				.putString("token", token.getToken())
				.putString("permissions", String.join(",", token.getPermissions()))
				.putString("user_id", token.getUserId())
				.apply();
	}

	static void clearToken(Context context) {
		context.getSharedPreferences(CACHE, Context.MODE_PRIVATE).edit().clear().apply();
	}

	private static SharedPreferences settings(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
