/*
 * Drives the app's launch path under Robolectric against a local test backend that is started
 * before and stopped after each test. MainActivity must hand on to Welcome2Activity, and the tests
 * check where that second screen routes next. launch builds both screens in that order and returns
 * the second, so each later call replays a fresh start that reads whatever preference or saved
 * token the test set in between. One test covers the logged-out case and the skip flag it stores;
 * the other logs in first.
 */
package com.zalreza.gogodroid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zalreza.gogodroid.tribes.JoinTribesActivity;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private BackendServer mServer;

	@Before
	public void startServer() {
		mServer = TestBackend.start();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	/** Starts the launcher and returns the screen it hands on to, and where that one routes. */
	private Activity launch() {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		// Fails at once if the launcher routes anywhere else; the second screen is then built from
		// this same intent, so it gets the launcher's extras.
		assertEquals(Welcome2Activity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(Welcome2Activity.class, next).setup().get();
	}

	private static String nextScreen(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void loggedOutStartShowsWelcomeAndSkipGoesHomeFromThenOn() {
		Activity welcome = launch();
		for (int id : new int[] { R.id.signup_facebook_button, R.id.signup_google_button,
				R.id.signup_email_button, R.id.welcome_skip }) {
			assertEquals(View.VISIBLE, welcome.findViewById(id).getVisibility());
		}

		welcome.findViewById(R.id.welcome_skip).performClick();

		assertEquals(ZalrezaMenuActivity.class.getName(), nextScreen(welcome));
		assertTrue(welcome.isFinishing());
		assertTrue(GogoDroidApplication.getApp().getBooleanPreference("skip_welcome_screen"));
		// A second launch must read the stored skip flag and route straight to the menu, even
		// though the welcome screen that set it is finishing.
		assertEquals(ZalrezaMenuActivity.class.getName(), nextScreen(launch()));
	}

	@Test
	public void storedTokenRoutesPastWelcomeToTribesThenHome() {
		TestBackend.login("ana@example.com", "secret1");

		assertEquals(JoinTribesActivity.class.getName(), nextScreen(launch()));

		GogoDroidApplication.getApp().setBooleanPreference("skip_jointribes_screen", true);
		assertEquals(ZalrezaMenuActivity.class.getName(), nextScreen(launch()));
	}
}
