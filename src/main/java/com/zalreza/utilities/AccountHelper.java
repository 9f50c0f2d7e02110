/*
 * Runs every login path and reports the result. The upsell dialog maps each button to a login
 * code, and startLogin sends that code to the email login screen, the Facebook SDK or a
 * GoogleLogin session. The email and Google paths end in takeLoginReply, which stores the token,
 * identifies the user for Mixpanel and loads the user info. Facebook and Google logins started
 * from the dialog call loggedIn, which passes RESULT_OK straight to the waiting fragment. The
 * app-wide mLoginInProgress flag is set when a dialog button is tapped and cleared on the success
 * and failure paths below.
 */
package com.zalreza.utilities;

import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.EditText;
import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.facebook.Session;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.GogoGlobals;
import com.zalreza.gogodroid.GogoUtils;
import com.zalreza.gogodroid.LoginActivity;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.StringUtils;
import com.zalreza.gogodroid.Welcome2Activity;
import com.zalreza.gogodroid.api.ZalrezaAPI;

/**
 * Signing in: the login upsell dialog and its four ways in (codes 1 and 2 email sign-in, which
 * leads on to sign-up, 3 Facebook, 4 Google), email login and sign-up, and the Google login.
 */
public class AccountHelper {

	/**
	 * These values must stay 1 to 4 in this order, because showUpsellDialog derives each button's
	 * code from its position in the ids array.
	 */
	public static final int CODE_EMAIL = 1;
	public static final int CODE_EMAIL_SIGN_IN = 2;
	public static final int CODE_FACEBOOK = 3;
	public static final int CODE_GOOGLE = 4;

	public static final int GENERIC_SIGNIN_REQUEST = 4011;

	private static final int MIN_PASSWORD_LENGTH = 6;

	// ---------------------------------------------------------------------------------------
	// upsell

	public static void logInUpsell(Context ctx) {
		logInUpsellWithMessage(ctx, null);
	}

	/** ctx may wrap the activity, as an adapter's themed context does. */
	public static void logInUpsellWithMessage(Context ctx, String message) {
		// Base contexts are unwrapped until an Activity is found. A context that never reaches an
		// Activity fails with a ClassCastException.
		while (!(ctx instanceof Activity)) {
			ctx = ((ContextWrapper) ctx).getBaseContext();
		}
		showUpsellDialog((Activity) ctx, message, null, 0);
	}

	/** The fragment gets requestCode with RESULT_OK in onActivityResult once the user is logged in. */
	public static void logInUpsellExWithMessage(Fragment fragment, int requestCode, String message) {
		showUpsellDialog(fragment.getActivity(), message, fragment, requestCode);
	}

	public static void logInUpsell(Activity act, int code) {
		startLogin(act, code, null, null, 0);
	}

	public static void logInUpsell(Activity act, int code, String webUrl) {
		startLogin(act, code, webUrl, null, 0);
	}

	private static void showUpsellDialog(final Activity act, String message, final Fragment fragment,
			final int requestCode) {
		View view = LayoutInflater.from(act).inflate(R.layout.dialog_sign_up, null);
		TextView tvMessage = (TextView) view.findViewById(R.id.dialog_sign_up_message);
		tvMessage.setText(message != null ? message : act.getString(R.string.upsell_message_default));
		TextView tvSignIn = (TextView) view.findViewById(R.id.dialog_sign_up_email_text);
		tvSignIn.setText(Html.fromHtml(act.getString(R.string.already_have_an_account_me_logged_out)));

		final AlertDialog dialog = new AlertDialog.Builder(act).setView(view).create();

		// The order of this array sets the login codes. For example, index 2 is the Facebook
		// button, and 2 + 1 = 3 = CODE_FACEBOOK.
		int[] ids = { R.id.dialog_sign_up_email, R.id.dialog_sign_up_email_text, R.id.dialog_sign_up_facebook,
				R.id.dialog_sign_up_google };
		for (int i = 0; i < ids.length; i++) {
			final int code = i + 1;
			view.findViewById(ids[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is dismissed before the login starts, so it does not stay above
					// the login screen or the SDK screen.
					dialog.dismiss();
					GogoDroidApplication.getApp().mLoginInProgress = true;
					startLogin(act, code, null, fragment, requestCode);
				}
			});
		}
		MixPanelHelper.sendScreenView("login upsell", null, false, null, null, null, 0, 0);
		dialog.show();
	}

	private static void startLogin(final Activity act, int code, String webUrl, final Fragment fragment,
			final int requestCode) {
		final GogoDroidApplication app = GogoDroidApplication.getApp();
		// Codes 1 and 2, and any other unknown code, fall to the email login screen.
		switch (code) {
		case CODE_FACEBOOK:
			app.mLoginMethod = "facebook";
			GogoUtils.authenticateWithFacebook(act, new AQuery(act), true, false, new GogoUtils.FacebookCallback() {
				@Override
				public void OnFacebookAuthOk() {
					loggedIn(act, fragment, requestCode);
				}

				@Override
				public void OnFacebookError() {
					OnGeneralError();
				}

				@Override
				public void OnGeneralError() {
					app.mLoginInProgress = false;
					Session session = Session.getActiveSession();
					// The active session's token is cleared, so the next attempt starts a new
					// Facebook login.
					if (session != null) {
						session.closeAndClearTokenInformation();
					}
				}

				@Override
				public void OnCancel() {
					app.mLoginInProgress = false;
				}
			});
			break;
		case CODE_GOOGLE:
			app.mLoginMethod = "google plus";
			new GoogleLogin(act, fragment, requestCode).start();
			break;
		default:
			app.mLoginMethod = "email";
			Intent i = new Intent(act, LoginActivity.class);
			if (webUrl != null) {
				i.putExtra("web_url", webUrl);
			}
			// With a fragment, the login screen's result goes to that fragment under requestCode.
			// Without one, nothing waits for a result.
			if (fragment != null) {
				fragment.startActivityForResult(i, requestCode);
			} else {
				act.startActivity(i);
			}
			break;
		}
	}

	/** After a login made outside the login screens: the waiting fragment, if any, is told. */
	private static void loggedIn(Activity act, Fragment fragment, int requestCode) {
		// The fragment's onActivityResult is called directly because these logins never return
		// through an activity result. The isAdded check skips a fragment that has left its
		// activity.
		if (fragment != null && fragment.isAdded()) {
			fragment.onActivityResult(requestCode, Activity.RESULT_OK, null);
		}
	}

	// ---------------------------------------------------------------------------------------
	// email

	public static void loginWithEmail(final Activity act, AQuery aq, EditText txtEmail, EditText txtPassword) {
		String email = GogoUtils.getTextFromWidget(txtEmail).trim();
		// The password is not trimmed, unlike the email.
		String password = GogoUtils.getTextFromWidget(txtPassword);
		// The checks short-circuit, so only the first invalid field gets an error and focus. The
		// email is checked before the password.
		if (!checkEmail(act, txtEmail, email) || !checkRequired(act, txtPassword, password, R.string.password_required)) {
			return;
		}
		final ProgressDialog progress = ProgressDialog.show(act, act.getString(R.string.please_wait),
				act.getString(R.string.processing));
		ZalrezaAPI.getInstance().loginWithEmail(aq, email, password, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				progress.dismiss();
				if (takeLoginReply(act, json, status, R.string.login_failed)) {
					finishLogin(act);
				}
			}
		});
	}

	public static void signUpWithEmail(final Activity act, AQuery aq, EditText txtEmail, EditText txtPassword,
			EditText txtFirstName, EditText txtLastName) {
		String email = GogoUtils.getTextFromWidget(txtEmail).trim();
		String password = GogoUtils.getTextFromWidget(txtPassword);
		String firstName = GogoUtils.getTextFromWidget(txtFirstName).trim();
		String lastName = GogoUtils.getTextFromWidget(txtLastName).trim();
		// The fields are checked in order: first name, last name, email and then password.
		// Validation stops at the first failure.
		if (!checkRequired(act, txtFirstName, firstName, R.string.first_name_required)
				|| !checkRequired(act, txtLastName, lastName, R.string.last_name_required)
				|| !checkEmail(act, txtEmail, email)) {
			return;
		}
		// Length is measured on the trimmed password, but the untrimmed password is sent. For
		// example, "  abc12 " trims to 5 characters and is rejected.
		if (password.trim().length() < MIN_PASSWORD_LENGTH) {
			txtPassword.setError(act.getString(R.string.min_length, act.getString(R.string.password),
					MIN_PASSWORD_LENGTH));
			txtPassword.requestFocus();
			return;
		}
		final ProgressDialog progress = ProgressDialog.show(act, act.getString(R.string.please_wait),
				act.getString(R.string.processing));
		ZalrezaAPI.getInstance().signUpWithEmail(aq, email, password, firstName, lastName,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject json, AjaxStatus status) {
						progress.dismiss();
						if (takeLoginReply(act, json, status,
								status.getCode() == 409 ? R.string.email_in_use : R.string.signup_failed)) {
							finishLogin(act);
						}
					}
				});
	}

	private static boolean checkEmail(Activity act, EditText field, String email) {
		if (!GogoUtils.isEmailValid(email)) {
			field.setError(act.getString(R.string.email_not_valid));
			field.requestFocus();
			return false;
		}
		return true;
	}

	private static boolean checkRequired(Activity act, EditText field, String value, int errorId) {
		if (StringUtils.isNullOrBlank(value)) {
			field.setError(act.getString(errorId));
			field.requestFocus();
			return false;
		}
		return true;
	}

	/** The login screens close with RESULT_OK; the screen below them goes on logged in. */
	private static void finishLogin(Activity act) {
		// RESULT_OK lets a fragment that started the login screen by request code restart its
		// flow.
		act.setResult(Activity.RESULT_OK);
		act.finish();
	}

	/**
	 * Takes the token of a login reply (200 with access_token and mixpanel_token) and returns true;
	 * otherwise shows failedId and returns false.
	 */
	private static boolean takeLoginReply(Activity act, JSONObject json, AjaxStatus status, int failedId) {
		GogoDroidApplication app = GogoDroidApplication.getApp();
		// A status other than 200 leaves the token null, so it takes the failure path even when
		// the body has an access_token.
		String token = status.getCode() == 200 ? GogoUtils.getJSONString(json, "access_token") : null;
		if (StringUtils.isNullOrBlank(token)) {
			app.mLoginInProgress = false;
			// The error dialog is not shown on an activity that is already closing.
			if (!act.isFinishing()) {
				new AlertDialog.Builder(act).setTitle(R.string.error).setMessage(failedId)
						.setPositiveButton(R.string.ok, null).show();
			}
			return false;
		}
		ZalrezaAPI api = ZalrezaAPI.getInstance();
		api.token = token;
		// The token is stored before the Mixpanel event and downloadUserInfo, so the later
		// requests run as the logged-in user.
		api.saveToken(act);
		app.mMixpanel.identify(GogoUtils.getJSONString(json, "mixpanel_token"));
		MixPanelHelper.sendMixpanelEvent("Mobile login", loginProperties(app));
		app.mLoginInProgress = false;
		app.downloadUserInfo(null);
		return true;
	}

	private static JSONObject loginProperties(GogoDroidApplication app) {
		JSONObject properties = new JSONObject();
		try {
			properties.put("Login method", app.mLoginMethod);
			properties.put("Login from", app.mLoginFrom);
			properties.put("Login source", app.mLoginSource);
		} catch (JSONException e) {
			// the keys are not null
		}
		return properties;
	}

	// ---------------------------------------------------------------------------------------
	// Google

	/**
	 * Shows the progress dialog and connects; a stored failed connection is resolved first (the
	 * activity gets request 9000 back). Returns the connection result still to be resolved.
	 */
	public static ConnectionResult connectWithGooglePlus(Activity act, PlusClient plusClient,
			ConnectionResult connectionResult, ProgressDialog progressDialog) {
		progressDialog.show();
		// A resolution that cannot be started falls through to a plain connect.
		if (connectionResult != null) {
			try {
				connectionResult.startResolutionForResult(act, GogoGlobals.GOOGLE_PLUS_REQUEST);
				// The pending result is returned, so the caller can retry it if the resolution
				// fails.
				return connectionResult;
			} catch (IntentSender.SendIntentException e) {
				// the resolution is gone: connect again
			}
		}
		plusClient.connect();
		return null;
	}

	/**
	 * Logs in to the backend with the Google identity. cb (may be null) gets the reply after a
	 * successful login; without one the welcome screen routes the user on.
	 */
	public static void loginUserOnGooglePlusResponse(final Activity act, AQuery aq, Person person,
			final PlusClient plusClient, final AjaxCallback<JSONObject> cb) {
		ZalrezaAPI.getInstance().loginWithGooglePlus(aq, person.getId(), plusClient.getAccountName(),
				person.getDisplayName(), new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject json, AjaxStatus status) {
						if (takeLoginReply(act, json, status, R.string.google_login_failed)) {
							// With cb set, cb gets the reply only after the token has been stored.
							// Without cb, only the welcome screen acts on the login.
							if (cb != null) {
								cb.callback(url, json, status);
							} else if (act instanceof Welcome2Activity) {
								((Welcome2Activity) act).zalreza();
							}
						} else {
							// a later tap connects again
							plusClient.disconnect();
						}
					}
				});
	}

	/** The Google sign-in started from the upsell dialog. */
	private static class GoogleLogin implements GooglePlayServicesClient.ConnectionCallbacks,
			GooglePlayServicesClient.OnConnectionFailedListener, PlusClient.OnPeopleLoadedListener {

		/**
		 * The activity, fragment and request code are kept until the login ends, so loggedIn can
		 * report to the fragment that started it.
		 */
		private final Activity mActivity;
		private final Fragment mFragment;
		private final int mRequestCode;
		private final PlusClient mPlusClient;
		private final ProgressDialog mProgress;

		GoogleLogin(Activity act, Fragment fragment, int requestCode) {
			mActivity = act;
			mFragment = fragment;
			mRequestCode = requestCode;
			// This object serves as both the connection callback and the failure listener of its
			// own client.
			mPlusClient = new PlusClient.Builder(act, this, this).setScopes(
					"https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.me").build();
			mProgress = new ProgressDialog(act);
			mProgress.setMessage(act.getString(R.string.signing_in));
			mProgress.setCanceledOnTouchOutside(false);
		}

		void start() {
			// Passing null means a fresh connect. onConnected or onConnectionFailed then continues
			// the flow.
			connectWithGooglePlus(mActivity, mPlusClient, null, mProgress);
		}

		@Override
		public void onConnected(Bundle connectionHint) {
			// Loading "me" leads to onPeopleLoaded with the signed-in user's profile.
			mPlusClient.loadPeople(this, "me");
		}

		@Override
		public void onDisconnected() {
			mProgress.dismiss();
		}

		@Override
		public void onConnectionFailed(ConnectionResult result) {
			mProgress.dismiss();
			// The login is marked as no longer in progress even when a resolution screen is
			// started.
			GogoDroidApplication.getApp().mLoginInProgress = false;
			if (result.hasResolution()) {
				try {
					result.startResolutionForResult(mActivity, GogoGlobals.GOOGLE_PLUS_REQUEST);
				} catch (IntentSender.SendIntentException e) {
					// nothing more to try
				}
			}
		}

		@Override
		public void onPeopleLoaded(ConnectionResult status, PersonBuffer personBuffer, String nextPageToken) {
			if (status.getErrorCode() != ConnectionResult.SUCCESS) {
				mProgress.dismiss();
				return;
			}
			// The person is taken from the buffer before it is closed. For the "me" request, entry
			// 0 is the signed-in user.
			Person person = personBuffer.get(0);
			personBuffer.close();
			mProgress.dismiss();
			loginUserOnGooglePlusResponse(mActivity, new AQuery(mActivity), person, mPlusClient,
					new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject json, AjaxStatus status) {
							// This runs only after a successful backend login, because
							// loginUserOnGooglePlusResponse disconnects the client itself on
							// failure.
							mPlusClient.disconnect();
							loggedIn(mActivity, mFragment, mRequestCode);
						}
					});
		}
	}
}
