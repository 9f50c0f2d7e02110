/*
 * Runs the sign-in flows end to end under Robolectric against a fresh stub backend: email sign-up
 * and login, forgotten password, Facebook sign-in and linking, Google sign-in and the login upsell
 * on a place page. Screens are chained by building each one from the intent the previous screen
 * started. start() first asserts the target class, so a wrong screen fails at once. Field errors
 * are read straight after the click, while server answers are awaited as the matching AlertDialog
 * message or the screen finishing. The outcome is then checked on the server's own record of the
 * logged-in user, read from api/me, and lifecycle calls on kept controllers check where each
 * screen routes once login is done.
 */
package com.zalreza.gogodroid;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.widget.TextView;

import com.zalreza.gogodroid.topic2.Topic2Activity;
import com.zalreza.gogodroid.tribes.JoinTribesActivity;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	private BackendServer mServer;

	@Before
	public void startServer() {
		mServer = TestBackend.start();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	/** The server's private view of the user the app is logged in as. */
	private JSONObject me() throws Exception {
		// Each call makes a new request, so reads after a change see the server's current state.
		return new JSONObject(TestBackend.call(mServer, "api/me", null)).getJSONObject("result");
	}

	private static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// Checking the target first makes a wrong screen fail here, instead of building and
		// running the wrong activity.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static Intent next(Activity a) {
		// This takes the intent off the queue. Null means nothing was started.
		return shadowOf(a).getNextStartedActivity();
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static CharSequence error(Activity a, int id) {
		// getError is null when the field has no error set.
		return ((TextView) a.findViewById(id)).getError();
	}

	/** Waits for an alert with the message of id (progress dialogs come first). */
	private static void waitForDialog(int id) {
		// Only an AlertDialog counts: while the latest dialog is a progress dialog its message is
		// null, so the wait goes on until the answer's dialog replaces it.
		TestBackend.waitFor(() -> {
			android.app.Dialog d = ShadowDialog.getLatestDialog();
			CharSequence m = d instanceof AlertDialog ? shadowOf((AlertDialog) d).getMessage() : null;
			return m != null && m.toString().equals(str(id));
		});
	}

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static void setting(String key, Object value) {
		android.content.SharedPreferences.Editor e = PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		// Any value that is not a Boolean is cast to String, so another type throws a
		// ClassCastException.
		if (value instanceof Boolean) e.putBoolean(key, (Boolean) value); else e.putString(key, (String) value);
		// commit() writes at once, so the app reads the value as soon as the next screen starts.
		e.commit();
	}

	@Test
	public void emailSignUpFromWelcomeChecksTheFieldsCreatesTheAccountAndRoutesOn() throws Exception {
		// The welcome and login controllers are kept so their lifecycles can be driven again once
		// sign-up has finished.
		ActivityController<Welcome2Activity> wc = Robolectric.buildActivity(Welcome2Activity.class).setup();
		wc.get().findViewById(R.id.signup_email_button).performClick();
		ActivityController<LoginActivity> lc = Robolectric.buildActivity(LoginActivity.class, next(wc.get())).setup();
		lc.get().findViewById(R.id.login_email_need_account).performClick();
		SignupActivity signup = start(SignupActivity.class, next(lc.get()));
		// Login is paused and stopped as it would be while sign-up covers it, so the later restart
		// and resume act like a return to it.
		lc.pause().stop();

		type(signup, R.id.signup_firstname, "Eva");
		type(signup, R.id.signup_lastname, "Silva");
		type(signup, R.id.signup_email, "eva@example");
		type(signup, R.id.signup_password, "secret9");
		signup.findViewById(R.id.signup_email_button).performClick();
		// Nothing is awaited here, so the address check runs on the click itself, with no request.
		assertEquals(str(R.string.email_not_valid), error(signup, R.id.signup_email));

		type(signup, R.id.signup_email, "ana@example.com");
		type(signup, R.id.signup_password, "abc");
		signup.findViewById(R.id.signup_email_button).performClick();
		assertEquals("Password must be at least 6 characters", error(signup, R.id.signup_password).toString());

		type(signup, R.id.signup_password, "secret9");
		signup.findViewById(R.id.signup_email_button).performClick();
		// The server refuses an address already in use, and the screen stays open so the user can
		// change it.
		waitForDialog(R.string.email_in_use);
		assertTrue(!signup.isFinishing());

		type(signup, R.id.signup_email, "eva@example.com");
		signup.findViewById(R.id.signup_email_button).performClick();
		TestBackend.waitFor(signup::isFinishing);
		assertEquals("eva@example.com", me().getString("email"));
		// The display name is the first name plus the last name's initial and a dot.
		assertEquals("Eva S.", me().getString("display_name"));

		// Returning to login after sign-up, the user is logged in, so login finishes itself.
		lc.restart().resume();
		assertTrue(lc.get().isFinishing());
		// Resuming welcome after sign-up routes on to joining tribes.
		wc.pause().resume();
		assertEquals(JoinTribesActivity.class.getName(), next(wc.get()).getComponent().getClassName());
	}

	@Test
	public void emailLoginRefusesAWrongPasswordAndForgotPasswordAnswersKnownAndUnknownEmails() throws Exception {
		LoginActivity login = start(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		type(login, R.id.login_email, "ana@example.com");
		login.findViewById(R.id.login_email_button).performClick();
		// A missing password is caught on the click, before any request.
		assertEquals(str(R.string.password_required), error(login, R.id.login_password));
		type(login, R.id.login_password, "wrong1");
		login.findViewById(R.id.login_email_button).performClick();
		waitForDialog(R.string.login_failed);
		// A refused login leaves no valid token.
		assertTrue(!ZalrezaAPI.getInstance().isTokenOk());

		login.findViewById(R.id.login_email_forgot_button).performClick();
		ForgotPasswordActivity forgot = start(ForgotPasswordActivity.class, next(login));
		type(forgot, R.id.account_password_forgot_email, "nobody@example.com");
		forgot.findViewById(R.id.account_password_reset).performClick();
		// An unknown address and a known one get different answers from the reset request.
		waitForDialog(R.string.email_not_found);
		type(forgot, R.id.account_password_forgot_email, "ben@example.com");
		forgot.findViewById(R.id.account_password_reset).performClick();
		waitForDialog(R.string.please_check_inbox);
		// Dismissing the inbox alert closes the forgot-password screen.
		ShadowDialog.getLatestDialog().dismiss();
		TestBackend.waitFor(forgot::isFinishing);

		// The original login screen is still usable after the forgot-password screen closes.
		type(login, R.id.login_password, "secret1");
		login.findViewById(R.id.login_email_button).performClick();
		TestBackend.waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("Ana C.", me().getString("display_name"));
	}

	@Test
	public void facebookSignInFromWelcomeAndTheSurrogateWithAccountUsedAndCancel() throws Exception {
		// This preference chooses which Facebook user the sign-in yields. The backend knows that
		// user, as the email check below shows.
		setting("facebook_stub_user_id", "fb-1004");
		Welcome2Activity welcome = Robolectric.buildActivity(Welcome2Activity.class).setup().get();
		welcome.findViewById(R.id.signup_facebook_button).performClick();
		TestBackend.waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		assertEquals(JoinTribesActivity.class.getName(), next(welcome).getComponent().getClassName());
		assertEquals("dev@example.com", me().getString("email"));

		// Logged in as Ana, the surrogate links Facebook: Dev's account is taken.
		com.facebook.Session.getActiveSession().closeAndClearTokenInformation();
		// The Facebook session was cleared above, so the surrogate links a new one to the
		// logged-in account, and that user is already taken.
		TestBackend.login("ana@example.com", "secret1");
		Activity surrogate = Robolectric.buildActivity(FacebookSurrogateActivity.class).setup().get();
		TestBackend.waitFor(surrogate::isFinishing);
		assertEquals(557, shadowOf(surrogate).getResultCode());
		assertEquals(str(R.string.fb_account_used), ShadowToast.getTextOfLatestToast());

		// A Facebook user with no account yet can be linked, and the server then stores that id on
		// the logged-in user.
		setting("facebook_stub_user_id", "fb-2001");
		surrogate = Robolectric.buildActivity(FacebookSurrogateActivity.class).setup().get();
		TestBackend.waitFor(surrogate::isFinishing);
		assertEquals(555, shadowOf(surrogate).getResultCode());
		assertEquals("fb-2001", me().getString("fb_user_id"));

		// The session is cleared again so the next surrogate has to ask the user, who now
		// declines.
		com.facebook.Session.getActiveSession().closeAndClearTokenInformation();
		setting("facebook_stub_declines", true);
		surrogate = Robolectric.buildActivity(FacebookSurrogateActivity.class).setup().get();
		TestBackend.waitFor(surrogate::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(surrogate).getResultCode());
	}

	@Test
	public void googleSignInFromWelcomeAddsTheMissingAccountCreatesTheUserAndRoutesOn() throws Exception {
		Welcome2Activity welcome = Robolectric.buildActivity(Welcome2Activity.class).setup().get();
		welcome.findViewById(R.id.signup_google_button).performClick();
		// With no Google account on the device, sign-in starts an intent sender for
		// GOOGLE_PLUS_REQUEST and opens the system's add-account screen.
		TestBackend.waitFor(() -> shadowOf(welcome).getLastIntentSenderRequest() != null);
		assertEquals(GogoGlobals.GOOGLE_PLUS_REQUEST, shadowOf(welcome).getLastIntentSenderRequest().requestCode);
		assertEquals(android.provider.Settings.ACTION_ADD_ACCOUNT, next(welcome).getAction());
		// The system's add-account screen: the user adds a Google account.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
				.addAccount(new Account("gina@example.com", "com.google"));
		// Handing RESULT_OK back for the same request code resumes the sign-in with the account
		// just added.
		shadowOf(welcome).callOnActivityResult(GogoGlobals.GOOGLE_PLUS_REQUEST, Activity.RESULT_OK, null);
		TestBackend.waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		assertEquals(JoinTribesActivity.class.getName(), next(welcome).getComponent().getClassName());
		// The server now has a user created from the added account, marked as connected to Google.
		assertEquals("gina@example.com", me().getString("email"));
		assertTrue(me().getBoolean("is_google_connected"));
	}

	@Test
	public void upsellOnThePlacePageLogsInAndHandsTheFragment4011() throws Exception {
		Topic2Activity place = Robolectric.buildActivity(Topic2Activity.class,
				Topic2Activity.newIntent(RuntimeEnvironment.getApplication(), "2001", "Restaurant")).setup().get();
		// The title fills once the place reply is in. Tapping the postcard area before that could
		// act on a screen that has not loaded.
		TestBackend.waitFor(() -> ((TextView) place.findViewById(R.id.topic2_title)).length() > 0);
		place.findViewById(R.id.topic2_postcard_layout).performClick();
		android.app.Dialog upsell = ShadowDialog.getLatestDialog();
		assertEquals(str(R.string.upsell_message_photo),
				((TextView) upsell.findViewById(R.id.dialog_sign_up_message)).getText().toString());

		// Choosing email in the upsell starts login for a result, and the test later passes that
		// result back by hand.
		upsell.findViewById(R.id.dialog_sign_up_email_text).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult forLogin = shadowOf(place)
				.getNextStartedActivityForResult();
		LoginActivity login = start(LoginActivity.class, forLogin.intent);
		type(login, R.id.login_email, "ana@example.com");
		type(login, R.id.login_password, "secret1");
		login.findViewById(R.id.login_email_button).performClick();
		TestBackend.waitFor(login::isFinishing);

		// The login screen's own result code is passed back, as the system would deliver it. The
		// request code checked next is masked to its low 16 bits because a support-library
		// FragmentActivity puts the fragment's index in the upper bits of codes it starts for a
		// fragment.
		shadowOf(place).receiveResult(forLogin.intent, shadowOf(login).getResultCode(), null);
		// Logged in now, the postcard goes on: the photo permission screen comes first.
		assertEquals(101, shadowOf(place).getNextStartedActivityForResult().requestCode & 0xffff);
	}

	@Test
	public void loggedOutMeTabOffersEmailAndFacebookSignIn() throws Exception {
		ActivityController<MainTabActivity> hc = Robolectric.buildActivity(MainTabActivity.class).setup();
		MainTabActivity home = hc.get();
		home.mViewPager.setCurrentItem(2);
		// The sign-in buttons are found in the view of the adapter's page 2 fragment, not in the
		// activity.
		android.view.View me = ((FragmentPagerAdapter) home.mViewPager.getAdapter()).getItem(2).getView();

		me.findViewById(R.id.me_signin_email).performClick();
		assertEquals(LoginActivity.class.getName(), next(home).getComponent().getClassName());
		// Both email entries open login and log no one in.
		me.findViewById(R.id.dialog_sign_up_email_text).performClick();
		assertEquals(LoginActivity.class.getName(), next(home).getComponent().getClassName());
		assertTrue(!ZalrezaAPI.getInstance().isTokenOk());

		me.findViewById(R.id.signup_facebook_button).performClick();
		// The Facebook button logs in with no further input, and its result is awaited as a valid
		// API token.
		TestBackend.waitFor(() -> ZalrezaAPI.getInstance().isTokenOk());
		// Pausing and resuming home after that login makes it start itself again.
		hc.pause().resume();
		assertEquals(MainTabActivity.class.getName(), next(home).getComponent().getClassName());
	}
}
