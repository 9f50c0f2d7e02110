/*
 * Runs the two Facebook login flows through the SDK's LoginManager and reports each outcome to the
 * app's callback interfaces. Each flow first registers a FacebookCallback on the caller's
 * CallbackManager and then starts the login on the fragment. The caller must therefore pass the
 * fragment's activity results to that CallbackManager, or no callback fires. The connect flow adds
 * a backend call once Facebook succeeds and stores the token only when that call returns 200. The
 * publish flow checks the granted permissions itself.
 */
package com.zalreza.gogodroid.managers;

import java.util.Arrays;

import org.json.JSONObject;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.GogoUtils;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.api.ZalrezaAPI;

/**
 * Facebook connection of the logged-in user (Facebook SDK 4.x calls): connecting links the
 * Facebook account to the user on the backend; sharing needs the publish permission.
 */
public class FacebookManager {

	/** Reasons given to onFail and showFacebookFailureToast. */
	public static final int FAIL_FACEBOOK = 1;
	/**
	 * The backend rejected the link; showFacebookFailureToast shows the general message for this
	 * reason.
	 */
	public static final int FAIL_SERVER = 2;
	public static final int FAIL_PERMISSION = 3;

	/**
	 * Outcome of startLoginToFacebookFlow; onFail receives one of the FAIL_ reasons.
	 */
	public interface GogoFacebookLoginCallbacks {
		void onFaceBookSuccess();

		void onFail(int reason);

		void onCancel();
	}

	/**
	 * Outcome of startFacebookFlowWithPublishPerms; a failure carries no reason.
	 */
	public interface GogoFacebookPermissionCallbacks {
		void onFaceBookSuccess();

		void onFail();

		void onCancel();
	}

	public static boolean isFacebookConnected() {
		return GogoUtils.isFacebookConnected(GogoDroidApplication.getApp());
	}

	public static boolean hasPublishPermission() {
		AccessToken token = AccessToken.getCurrentAccessToken();
		// With no current token, for example before any login, the permission counts as missing.
		return token != null && token.getPermissions().contains(GogoUtils.FB_PERMISSION_PUBLISH);
	}

	/** Signs in to Facebook, then links the account on the backend. */
	public static void startLoginToFacebookFlow(final Fragment fragment, CallbackManager callbackManager,
			final GogoFacebookLoginCallbacks callbacks) {
		// The callback is registered before the login starts, so the result that comes back finds
		// it.
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult result) {
				final AccessToken token = result.getAccessToken();
				final GogoDroidApplication app = GogoDroidApplication.getApp();
				// The Facebook user id and token are sent to the backend; the AQuery is built on
				// the application rather than on the fragment.
				ZalrezaAPI.getInstance().loginWithFacebook(fragment.getActivity(), new AQuery(app), token.getUserId(),
						token.getToken(), new AjaxCallback<JSONObject>() {
							@Override
							public void callback(String url, JSONObject json, AjaxStatus status) {
								// Only a 200 answer records the Facebook connection and token
								// through updateFBUserInfo; any other status stores nothing and
								// reports FAIL_SERVER.
								if (status.getCode() == 200) {
									GogoUtils.updateFBUserInfo(app, true, token.getToken());
									callbacks.onFaceBookSuccess();
								} else {
									callbacks.onFail(FAIL_SERVER);
								}
							}
						});
			}

			@Override
			public void onCancel() {
				callbacks.onCancel();
			}

			@Override
			public void onError(FacebookException error) {
				callbacks.onFail(FAIL_FACEBOOK);
			}
		});
		// The connect login asks only for the email read permission.
		LoginManager.getInstance().logInWithReadPermissions(fragment, Arrays.asList(GogoUtils.FB_PERMISSION_EMAIL));
	}

	/** Asks for the publish permission; success only when it was granted. */
	public static void startFacebookFlowWithPublishPerms(Fragment fragment, CallbackManager callbackManager,
			final GogoFacebookPermissionCallbacks callbacks) {
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult result) {
				// onSuccess alone does not show that publish was granted, so the current token's
				// permissions decide between success and failure.
				if (hasPublishPermission()) {
					callbacks.onFaceBookSuccess();
				} else {
					callbacks.onFail();
				}
			}

			@Override
			public void onCancel() {
				callbacks.onCancel();
			}

			@Override
			public void onError(FacebookException error) {
				callbacks.onFail();
			}
		});
		LoginManager.getInstance().logInWithPublishPermissions(fragment,
				Arrays.asList(GogoUtils.FB_PERMISSION_PUBLISH));
	}

	public static void showFacebookFailureToast(Activity activity, int reason) {
		int message;
		// FAIL_SERVER and any unknown reason both fall to the general message.
		switch (reason) {
		case FAIL_FACEBOOK:
			message = R.string.fb_access_failed;
			break;
		case FAIL_PERMISSION:
			message = R.string.fb_permission_error;
			break;
		default:
			message = R.string.fb_general_error;
			break;
		}
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}
}
