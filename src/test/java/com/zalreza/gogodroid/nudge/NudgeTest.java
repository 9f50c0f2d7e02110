/*
 * Tests of the nudge dialog for a logged-in user: a third creation of the home screen shows it,
 * and so does adding a place to a trip. Each test walks the dialog's buttons by their platform
 * ids. It then checks the intent that was started and the answer the app recorded. The helpers
 * click on the latest dialog, drain the main looper and read the dialog's message text.
 */
package com.zalreza.gogodroid.nudge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.MainTabActivity;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.TestBackend;
import com.zalreza.gogodroid.topic2.Topic2Activity;

import stubserver.BackendServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NudgeTest {

	private BackendServer mServer;

	@Before
	public void startServer() {
		mServer = TestBackend.start();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	private static void tap(int button) {
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		// Draining the looper runs the work the click posted, such as showing the next dialog,
		// before the test reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void theThirdOpenOfTheHomeAsksAndNoOffersAFeedbackEmail() {
		TestBackend.login("ana@example.com", "secret1");
		for (int open = 1; open <= 2; open++) {
			FragmentActivity home = Robolectric.buildActivity(MainTabActivity.class).setup().get();
			// The first two creations add no fragment tagged "nudge".
			assertNull(home.getSupportFragmentManager().findFragmentByTag("nudge"));
		}
		FragmentActivity home = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		// The third creation's dialog shows only after its posted work runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(home.getString(R.string.nudge_prompt), message());

		// "No" leads to the feedback prompt. "Sure" then starts a chooser around a SEND intent to
		// the feedback address, and marks the nudge as dismissed.
		tap(android.R.id.button2); // no
		assertEquals(home.getString(R.string.feedback_prompt), message());
		tap(android.R.id.button1); // sure
		Intent chooser = shadowOf(home).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "feedback@mail.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(GogoDroidApplication.getApp().isNudgeDismissed());
	}

	@Test
	public void bookmarkingAPlaceAsksAndYesOpensTheStore() {
		TestBackend.login("ana@example.com", "secret1");
		FragmentActivity place = Robolectric.buildActivity(Topic2Activity.class,
				Topic2Activity.newTripIntent(GogoDroidApplication.getApp(), "2003", "Restaurant", 701, false)).setup().get();
		TestBackend.waitFor(() -> ((TextView) place.findViewById(R.id.topic2_title)).getText().length() > 0);
		place.findViewById(R.id.topic2_bookmark_layout).performClick();
		// Waits until the bookmark's reply leads to the nudge fragment being added, then idles so
		// its dialog shows.
		TestBackend.waitFor(() -> place.getSupportFragmentManager().findFragmentByTag("NudgeDialogFragment") != null);
		shadowOf(Looper.getMainLooper()).idle();

		// "Yes" leads to the rate-us prompt. "Sure" then opens the store page for this package and
		// marks the nudge as rated.
		tap(android.R.id.button1); // yes
		assertEquals(place.getString(R.string.rate_us_prompt), message());
		tap(android.R.id.button1); // sure
		Intent store = shadowOf(place).getNextStartedActivity();
		assertEquals("market://details?id=" + place.getPackageName(), store.getDataString());
		assertTrue(GogoDroidApplication.getApp().isNudgeRated());
	}
}
