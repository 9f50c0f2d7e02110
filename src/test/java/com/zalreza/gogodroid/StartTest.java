package com.zalreza.gogodroid;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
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
		assertEquals(ZalrezaMenuActivity.class.getName(), nextScreen(launch()));
	}

	@Test
	public void storedTokenRoutesPastWelcomeToTribesThenHome() {
		final JSONObject[] reply = new JSONObject[1];
		ZalrezaAPI.getInstance().loginWithEmail(new AQuery(RuntimeEnvironment.getApplication()), "ana@example.com",
				"secret1", new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject json, AjaxStatus status) {
						reply[0] = json;
					}
				});
		TestBackend.waitFor(() -> reply[0] != null);
		ZalrezaAPI.getInstance().token = reply[0].optString("access_token");
		ZalrezaAPI.getInstance().saveToken(null);

		assertEquals(JoinTribesActivity.class.getName(), nextScreen(launch()));

		GogoDroidApplication.getApp().setBooleanPreference("skip_jointribes_screen", true);
		assertEquals(ZalrezaMenuActivity.class.getName(), nextScreen(launch()));
	}
}
