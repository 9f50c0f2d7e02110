/*
 * Exercises the account screens (settings, password change, account edit, notification
 * preferences) under Robolectric against a BackendServer that TestBackend starts fresh for each
 * test. Tests log in through TestBackend, build an activity, drive it by setText and performClick,
 * then use TestBackend.waitFor to let asynchronous server replies land before asserting. Results
 * are checked on both sides: in the views, preferences, started intents and broadcasts, and on the
 * server through me(), which re-reads the user with the app's current token. Some steps assert
 * right away because the screen changes before its request is answered.
 */
package com.zalreza.gogodroid;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zalreza.gogodroid.tribes.SelectTribesActivity;
import com.zalreza.utilities.app.SimpleFragmentActivity;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

	/**
	 * A fresh server for each test, so changes to passwords, names or preferences never carry over
	 * between tests.
	 */
	private BackendServer mServer;

	@Before
	public void startServer() {
		mServer = TestBackend.start();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	/** GET /api/me with the app's token: the result, or null when the server refuses the token. */
	private JSONObject me() throws Exception {
		// Unwraps the "result" object; callers treat null as the server refusing the token.
		String me = TestBackend.call(mServer, "api/me", null);
		return me == null ? null : new JSONObject(me).getJSONObject("result");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String value) {
		((TextView) a.findViewById(id)).setText(value);
	}

	/**
	 * Each call consumes the oldest started intent, so successive calls walk through the
	 * activities in the order they were started.
	 */
	private static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Scans every broadcast the application has sent so far, not just the latest.
	 */
	private static boolean broadcast(String action) {
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(i.getAction())) return true;
		}
		return false;
	}

	/**
	 * Preferences are read back as strings, so a switched-on setting reads "true".
	 */
	private static String pref(String key) {
		return GogoDroidApplication.getApp().getStringPreference(key);
	}

	/** Logs in and loads the user info, as the home does before settings can be opened. */
	private static void loginHome(String email, String password) {
		TestBackend.login(email, password);
		// Waiting for userInfo matters: the settings screens decide which rows to show from it
		// when they are created.
		GogoDroidApplication.getApp().downloadUserInfo(null);
		TestBackend.waitFor(() -> GogoDroidApplication.getApp().userInfo != null);
	}

	@Test
	public void settingsConnectAndUnlinkFacebookSwitchKmOpenLinksAndSignOut() throws Exception {
		loginHome("ana@example.com", "secret1");
		Activity settings = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
		// Not linked yet, so the button offers to connect.
		assertEquals("Connect", text(settings, R.id.account_connect_facebook));

		settings.findViewById(R.id.account_connect_facebook).performClick();
		// Linking finishes asynchronously, so the test waits for the label to flip.
		TestBackend.waitFor(() -> text(settings, R.id.account_connect_facebook).equals("Unlink"));
		assertEquals("Facebook User", text(settings, R.id.account_user_facebook_name));
		assertEquals("100000000000001", me().getString("fb_user_id"));
		settings.findViewById(R.id.account_connect_facebook).performClick();
		// Unlinking changes the label at once, before the server has been told; the server-side
		// flag is polled below.
		assertEquals("Connect", text(settings, R.id.account_connect_facebook));
		TestBackend.waitFor(() -> {
			try {
				return !me().getBoolean("is_facebook_connected");
			} catch (Exception e) {
				// The supplier cannot throw checked exceptions, so JSON or network errors become
				// an assertion failure.
				throw new AssertionError(e);
			}
		});

		((CompoundButton) settings.findViewById(R.id.account_km_switch)).performClick();
		assertEquals("true", pref("distance_in_km"));
		settings.findViewById(R.id.account_about_button).performClick();
		assertEquals("http://www.site.example/mapp/about", next(settings).getDataString());
		settings.findViewById(R.id.account_feedback_button).performClick();
		// The feedback button starts a chooser whose wrapped mail intent sits in EXTRA_INTENT.
		Intent mail = next(settings).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mobilefeedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		settings.findViewById(R.id.account_rate_me_button).performClick();
		assertEquals("market://details?id=com.zalreza.gogodroid", next(settings).getDataString());

		// Kept because sign-out drops the token from ZalrezaAPI.
		String token = ZalrezaAPI.getInstance().token;
		// Counts DELETEs served so far, so the wait below is for exactly one more.
		int ended = mServer.served("DELETE", "/api/sessions/current");
		settings.findViewById(R.id.account_signout_button).performClick();
		Intent welcome = next(settings);
		assertEquals(Welcome2Activity.class.getName(), welcome.getComponent().getClassName());
		// CLEAR_TOP on the welcome intent; the settings screen also finishes and a "kill"
		// broadcast is sent.
		assertTrue((welcome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(settings.isFinishing());
		assertTrue(broadcast("kill"));
		// sign-out drops the app's token at once, so me() is null before the server has ended the
		// session: ask with the old token once the DELETE is answered
		TestBackend.waitForReply(mServer, "DELETE", "/api/sessions/current", ended + 1);
		assertNull(TestBackend.call(mServer, "api/me", token, null));
	}

	@Test
	public void settingsFromTheHomesBarHideAccountRowsLoggedOutAndLoggedInSwitchTemperatureAndSignOut() {
		AppCompatActivity home = Robolectric.buildActivity(ZalrezaMenuActivity.class).setup().get();
		// A RoboMenu lets the home fill its options menu without a real action bar.
		Menu bar = new RoboMenu(home);
		home.onCreateOptionsMenu(bar);
		assertEquals("Settings", bar.getItem(0).getTitle().toString());
		home.onOptionsItemSelected(bar.getItem(0));
		// The settings host intent is kept and reused below to build the screen twice, before and
		// after login.
		Intent host = next(home);
		assertTrue(home.getSupportActionBar().isShowing());
		Activity out = Robolectric.buildActivity(SimpleFragmentActivity.class, host).setup().get();
		assertEquals(View.GONE, out.findViewById(R.id.account_signout_button).getVisibility());
		// Logged out: the sign-out button and the general account rows are hidden.
		assertEquals(View.GONE, out.findViewById(R.id.account_layout_general).getVisibility());

		loginHome("ana@example.com", "secret1");
		// Built again after login, so it now sees userInfo and shows the account rows.
		Activity settings = Robolectric.buildActivity(SimpleFragmentActivity.class, host).setup().get();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.account_signout_button).getVisibility());
		((CompoundButton) settings.findViewById(R.id.account_temperature_switch)).performClick();
		assertEquals("true", pref("temperature_in_celsius"));
		// Switching the temperature unit both stores the preference and broadcasts the weather
		// action.
		assertTrue(broadcast("com.zalreza.gogodroid.account.weather"));
		settings.findViewById(R.id.account_tribes_button).performClick();
		assertEquals(SelectTribesActivity.class.getName(), next(settings).getComponent().getClassName());

		settings.findViewById(R.id.account_signout_button).performClick();
		assertTrue(broadcast(ZalrezaMenuActivity.LOGOUT_ACTION));
		assertEquals(Welcome2Activity.class.getName(), next(settings).getComponent().getClassName());
		// After sign-out the token is no longer usable and userInfo is cleared.
		assertTrue(!ZalrezaAPI.getInstance().isTokenOk());
		assertNull(GogoDroidApplication.getApp().userInfo);
	}

	@Test
	public void changePasswordChecksTheRetypeAndTheCurrentPasswordThenSaves() throws Exception {
		TestBackend.login("ben@example.com", "secret2");
		// Three attempts: a mismatched retype, a wrong current password, then a correct change.
		String[][] tries = { { "secret2", "newpass1", "newpass2" }, { "wrong22", "newpass1", "newpass1" },
				{ "secret2", "newpass1", "newpass1" } };
		Activity[] screens = new Activity[3];
		for (int t = 0; t < 3; t++) {
			Activity a = screens[t] = Robolectric.buildActivity(AccountPasswordActivity.class).setup().get();
			type(a, R.id.account_password_current, tries[t][0]);
			type(a, R.id.account_password_new, tries[t][1]);
			type(a, R.id.account_password_retype, tries[t][2]);
			a.findViewById(R.id.actionbar_done).performClick();
		}
		// The mismatch is caught on the screen before any request, so the error is there right
		// away.
		assertEquals("The passwords do not match",
				((TextView) screens[0].findViewById(R.id.account_password_retype)).getError().toString());
		// The other two attempts go to the server, so the test waits until the good one finishes
		// and the bad one shows its error.
		TestBackend.waitFor(() -> screens[2].isFinishing()
				&& ((TextView) screens[1].findViewById(R.id.account_password_current)).getError() != null);
		assertEquals("The current password is not correct",
				((TextView) screens[1].findViewById(R.id.account_password_current)).getError().toString());
		assertTrue(!screens[1].isFinishing());
		// Logging in with the new password proves the change was saved.
		TestBackend.login("ben@example.com", "newpass1");
		assertEquals("ben@example.com", me().getString("email"));
	}

	@Test
	public void aRetypedPasswordMustMatchAsTypedSoATrailingSpaceIsAMismatchAndNothingIsSaved() throws Exception {
		TestBackend.login("ben@example.com", "secret2");
		Activity a = Robolectric.buildActivity(AccountPasswordActivity.class).setup().get();
		type(a, R.id.account_password_current, "secret2");
		type(a, R.id.account_password_new, "newpass1 ");
		type(a, R.id.account_password_retype, "newpass1");
		a.findViewById(R.id.actionbar_done).performClick();
		// String.valueOf gives "null" instead of a NullPointerException if no error was set.
		assertEquals("The passwords do not match",
				String.valueOf(((TextView) a.findViewById(R.id.account_password_retype)).getError()));
		assertTrue(!a.isFinishing());
		// No request reached the server, and the old password still logs in.
		assertEquals(0, mServer.served("POST", "/api/me/password"));
		assertTrue(TestBackend.call(mServer, "api/sessions/email", null, "email=ben%40example.com&password=secret2") != null);
	}

	@Test
	public void editAccountLoadsTheUserRefusesATakenEmailAndSavesNamesAndPhoto() throws Exception {
		TestBackend.login("ben@example.com", "secret2");
		Activity a = Robolectric.buildActivity(AccountUpdateActivity.class).setup().get();
		// The form fills in from the server asynchronously; a non-empty email marks the load as
		// done.
		TestBackend.waitFor(() -> text(a, R.id.account_update_email).length() > 0);
		assertEquals("Ben M.", text(a, R.id.account_update_display_name));
		assertEquals("Ben Miller", text(a, R.id.account_update_full_name));

		// External storage is reported as mounted before the photo pick.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A small 40×40 JPEG is enough for the upload path.
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		a.findViewById(R.id.account_update_change_photo).performClick();
		Intent chooser = next(a);
		// Answers the chooser as a picker would, returning the file's URI.
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		TestBackend.waitFor(() -> {
			try {
				// Done once the server holds an uploaded picture URL and the screen's latest
				// dialog is no longer showing.
				return me().getString("picture_large").contains("/img/up/")
						&& !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});

		type(a, R.id.account_update_display_name, "");
		a.findViewById(R.id.actionbar_done).performClick();
		// An empty display name is refused on the screen with a field error.
		assertEquals("Please enter a display name",
				((TextView) a.findViewById(R.id.account_update_display_name)).getError().toString());
		type(a, R.id.account_update_display_name, "Benny");
		type(a, R.id.account_update_email, "ana@example.com");
		a.findViewById(R.id.actionbar_done).performClick();
		// An email the other seed account already uses is refused with a toast, and the field is
		// then refilled with the user's own address.
		TestBackend.waitFor(() -> "That email address is already in use.".equals(ShadowToast.getTextOfLatestToast()));
		TestBackend.waitFor(() -> text(a, R.id.account_update_email).equals("ben@example.com"));

		// The names are typed again before the next save.
		type(a, R.id.account_update_display_name, "Benny");
		type(a, R.id.account_update_full_name, "Ben Miller Jr");
		a.findViewById(R.id.actionbar_done).performClick();
		TestBackend.waitFor(a::isFinishing);
		assertEquals("Benny", me().getString("display_name"));
		// The full name is split, so "Ben Miller Jr" is stored with last_name "Miller Jr".
		assertEquals("Miller Jr", me().getString("last_name"));
		// A successful save also broadcasts "reload".
		assertTrue(broadcast("reload"));
	}

	@Test
	public void notificationPrefsShowTheServersAndAreSavedAndShownAgain() throws Exception {
		TestBackend.login("ben@example.com", "secret2");
		Activity a = Robolectric.buildActivity(AccountNotificationsActivity.class).setup().get();
		final CompoundButton follows = (CompoundButton) a.findViewById(R.id.account_notifications_follows_me);
		// The switches fill from the server asynchronously; follows being checked marks the load
		// as done.
		TestBackend.waitFor(follows::isChecked);
		CompoundButton likes = (CompoundButton) a.findViewById(R.id.account_notifications_likes_postcard);
		assertTrue(!likes.isChecked());

		likes.performClick();
		follows.performClick();
		a.findViewById(R.id.actionbar_done).performClick();
		TestBackend.waitFor(a::isFinishing);
		// Likes turned on and follows turned off leaves only push_new_likes in the saved list.
		assertEquals("[\"push_new_likes\"]", me().getJSONArray("mobile_prefs").toString());

		// A fresh screen reads the saved choices back from the server.
		Activity again = Robolectric.buildActivity(AccountNotificationsActivity.class).setup().get();
		final CompoundButton likesAgain = (CompoundButton) again.findViewById(R.id.account_notifications_likes_postcard);
		TestBackend.waitFor(likesAgain::isChecked);
		assertTrue(!((CompoundButton) again.findViewById(R.id.account_notifications_follows_me)).isChecked());
	}
}
