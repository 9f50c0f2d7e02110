/*
 * Stand-in for the Facebook SDK 3.x Session (Facebook sign-in, a service not served from a
 * registry). Signing in opens no screen: the device's user (see FacebookAccount) gets a token
 * made on the device, granted the basic "public_profile" permission, and the token is cached so
 * openActiveSessionFromCache finds it on the next start; a user who declines (FacebookAccount)
 * cancels the sign-in. Permission requests are granted. Every state change is reported to the
 * session's callbacks on the main looper, after the call that made it returns, as the SDK does
 * after its sign-in screen.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class NewPermissionsRequest {
		final List<String> mPermissions;

		public NewPermissionsRequest(Activity activity, String... permissions) {
			mPermissions = Arrays.asList(permissions);
		}
	}

	private static final String BASIC_PERMISSION = "public_profile";
	private static final Handler sHandler = new Handler(Looper.getMainLooper());
	private static Session sActiveSession;

	private final Context mContext;
	private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
	private SessionState mState = SessionState.CREATED;
	private AccessToken mToken;

	private Session(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	/**
	 * Opens with the cached token, or, when the sign-in screen is allowed, signs the device's
	 * user in. Returns null (and changes nothing) when neither is possible.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		AccessToken token = FacebookAccount.loadToken(activity);
		if (token == null && !allowLoginUI) {
			return null;
		}
		if (token == null && FacebookAccount.declines(activity)) {
			// the user closes the sign-in screen
			Session session = new Session(activity);
			if (callback != null) {
				session.addCallback(callback);
			}
			sActiveSession = session;
			session.changeState(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException());
			return session;
		}
		if (token == null) {
			token = new AccessToken(FacebookAccount.newToken(activity), Collections.singletonList(BASIC_PERMISSION),
					FacebookAccount.userId(activity));
		}
		return openActive(activity, token, callback);
	}

	public static Session openActiveSessionWithAccessToken(Context context, AccessToken accessToken, StatusCallback callback) {
		List<String> permissions = new ArrayList<String>(accessToken.getPermissions());
		if (!accessToken.hasKnownPermissions()) {
			AccessToken cached = FacebookAccount.loadToken(context);
			if (cached != null && cached.getToken().equals(accessToken.getToken())) {
				permissions.addAll(cached.getPermissions());
			} else {
				permissions.add(BASIC_PERMISSION);
			}
		}
		String userId = accessToken.getUserId() != null ? accessToken.getUserId() : FacebookAccount.userId(context);
		return openActive(context, new AccessToken(accessToken.getToken(), permissions, userId), callback);
	}

	public static Session openActiveSessionFromCache(Context context) {
		AccessToken token = FacebookAccount.loadToken(context);
		return token == null ? null : openActive(context, token, null);
	}

	public static boolean isPublishPermission(String permission) {
		return permission != null && (permission.startsWith("publish") || permission.startsWith("manage")
				|| permission.equals("ads_management") || permission.equals("create_event")
				|| permission.equals("rsvp_event"));
	}

	private static Session openActive(Context context, AccessToken token, StatusCallback callback) {
		Session session = new Session(context);
		if (callback != null) {
			session.addCallback(callback);
		}
		sActiveSession = session;
		session.setToken(token);
		session.changeState(SessionState.OPENED, null);
		return session;
	}

	public boolean isOpened() {
		return mState.isOpened();
	}

	public boolean isClosed() {
		return mState.isClosed();
	}

	public SessionState getState() {
		return mState;
	}

	public String getAccessToken() {
		return mToken == null ? null : mToken.getToken();
	}

	public List<String> getPermissions() {
		return mToken == null ? Collections.<String>emptyList() : new ArrayList<String>(mToken.getPermissions());
	}

	/** Closes the session; the cached token stays for the next openActiveSessionFromCache. */
	public void close() {
		if (!mState.isClosed()) {
			changeState(SessionState.CLOSED, null);
		}
	}

	public void closeAndClearTokenInformation() {
		FacebookAccount.clearToken(mContext);
		mToken = null;
		close();
	}

	public void addCallback(StatusCallback callback) {
		synchronized (mCallbacks) {
			if (!mCallbacks.contains(callback)) {
				mCallbacks.add(callback);
			}
		}
	}

	public void removeCallback(StatusCallback callback) {
		synchronized (mCallbacks) {
			mCallbacks.remove(callback);
		}
	}

	public void requestNewReadPermissions(NewPermissionsRequest request) {
		requestNewPermissions(request);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		requestNewPermissions(request);
	}

	/** The stand-in's sign-in and permission requests open no screen, so no result is for it. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	// ---- used inside the stand-in ----

	AccessToken getTokenInfo() {
		return mToken;
	}

	Context getContext() {
		return mContext;
	}

	private void requestNewPermissions(NewPermissionsRequest request) {
		if (!isOpened()) {
			throw new UnsupportedOperationException(
					"Session: an attempt was made to request new permissions for a session that is not currently open.");
		}
		List<String> permissions = new ArrayList<String>(mToken.getPermissions());
		for (String permission : request.mPermissions) {
			if (!permissions.contains(permission)) {
				permissions.add(permission);
			}
		}
		setToken(new AccessToken(mToken.getToken(), permissions, mToken.getUserId()));
		changeState(SessionState.OPENED_TOKEN_UPDATED, null);
	}

	private void setToken(AccessToken token) {
		mToken = token;
		FacebookAccount.saveToken(mContext, token);
	}

	private void changeState(final SessionState state, final Exception exception) {
		mState = state;
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				List<StatusCallback> callbacks;
				synchronized (mCallbacks) {
					callbacks = new ArrayList<StatusCallback>(mCallbacks);
				}
				for (StatusCallback callback : callbacks) {
					callback.call(Session.this, state, exception);
				}
			}
		});
	}
}
