/*
 * Stand-in for the Facebook SDK 4.x LoginManager (Facebook sign-in, a service not served from a
 * registry). It signs in through the same Session as the 3.x calls (Session.openActiveSession,
 * then a permission request for what the session lacks), so both APIs see one sign-in. The
 * outcome goes to the callback registered last, on the main looper.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Signs in through the shared Session instead of opening a sign-in screen. logIn reuses or opens
 * the active session, askFor requests only the permissions it lacks, and deliver reports the
 * granted and denied sets to the single stored callback.
 */
public class LoginManager {

	private static LoginManager sInstance;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private FacebookCallback<LoginResult> mCallback;

	public static synchronized LoginManager getInstance() {
		if (sInstance == null) {
			sInstance = new LoginManager();
		}
		return sInstance;
	}

	/**
	 * The CallbackManager argument is ignored here, whereas the SDK registers the callback with
	 * that manager; only the last callback given is kept.
	 */
	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		mCallback = callback;
	}

	public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
		logIn(fragment.getActivity(), permissions, false);
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		logIn(activity, permissions, false);
	}

	public void logInWithPublishPermissions(Fragment fragment, Collection<String> permissions) {
		logIn(fragment.getActivity(), permissions, true);
	}

	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
		logIn(activity, permissions, true);
	}

	public void logOut() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
		}
	}

	private void logIn(final Activity activity, final Collection<String> permissions, final boolean publish) {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			askFor(session, activity, permissions, publish);
			return;
		}
		Session.openActiveSession(activity, true, new Session.StatusCallback() {
			@Override
			public void call(Session opened, SessionState state, Exception exception) {
				opened.removeCallback(this);
				if (opened.isOpened()) {
					askFor(opened, activity, permissions, publish);
				} else if (mCallback != null) {
					mCallback.onError(new FacebookException("Facebook sign-in failed"));
				}
			}
		});
	}

	private void askFor(final Session session, Activity activity, final Collection<String> permissions, boolean publish) {
		List<String> missing = new ArrayList<String>(permissions);
		missing.removeAll(session.getPermissions());
		if (missing.isEmpty()) {
			// Answered after the call returns, like every sign-in.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					deliver(session, permissions);
				}
			});
			return;
		}
		session.addCallback(new Session.StatusCallback() {
			@Override
			public void call(Session s, SessionState state, Exception exception) {
				s.removeCallback(this);
				deliver(s, permissions);
			}
		});
		Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(activity, missing.toArray(new String[0]));
		if (publish) {
			session.requestNewPublishPermissions(request);
		} else {
			session.requestNewReadPermissions(request);
		}
	}

	private void deliver(Session session, Collection<String> permissions) {
		if (mCallback == null) {
			return;
		}
		Set<String> granted = new LinkedHashSet<String>();
		Set<String> denied = new LinkedHashSet<String>();
		List<String> held = session.getPermissions();
		for (String permission : permissions) {
			(held.contains(permission) ? granted : denied).add(permission);
		}
		mCallback.onSuccess(new LoginResult(AccessToken.getCurrentAccessToken(), granted, denied));
	}
}
