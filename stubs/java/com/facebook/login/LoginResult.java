/*
 * Stand-in for the Facebook SDK 4.x LoginResult (Facebook sign-in, a service not served from a
 * registry): the token after a LoginManager sign-in and which of the asked permissions it holds.
 */
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

public class LoginResult {

	private final AccessToken mAccessToken;
	private final Set<String> mGranted;
	private final Set<String> mDenied;

	LoginResult(AccessToken accessToken, Set<String> granted, Set<String> denied) {
		mAccessToken = accessToken;
		mGranted = granted;
		mDenied = denied;
	}

	public AccessToken getAccessToken() {
		return mAccessToken;
	}

	public Set<String> getRecentlyGrantedPermissions() {
		return mGranted;
	}

	public Set<String> getRecentlyDeniedPermissions() {
		return mDenied;
	}
}
