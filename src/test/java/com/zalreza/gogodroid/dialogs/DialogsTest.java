/*
 * Checks the plus dialog on the place screen opened for trip 701. After login, the dialog's
 * add-to-trip action must add place 2003 to that trip on the backend. Reopening the dialog must
 * then label the action as removal. The backend runs around each test, and trip reads the trip's
 * JSON straight from it to confirm the change.
 */
package com.zalreza.gogodroid.dialogs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.TestBackend;
import com.zalreza.gogodroid.TopicActivity;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	private BackendServer mServer;

	@Before
	public void startServer() {
		mServer = TestBackend.start();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	/**
	 * Uses the three-argument call, so the GET carries the logged-in user's token; the checked
	 * exception becomes an AssertionError, so the test body needs no throws clause.
	 */
	private String trip() {
		try {
			return TestBackend.call(mServer, "api/trips/701", null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void plusDialogAddsThePlaceToTheTripAndThenOffersToRemoveIt() {
		TestBackend.login("ana@example.com", "secret1");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopicActivity.class)
				.putExtra("placeId", "2003").putExtra("placeType", "Restaurant").putExtra("tripId", 701L);
		Activity topic = Robolectric.buildActivity(TopicActivity.class, intent).setup().get();
		// Waits until the place-type view exists, a sign that the screen has laid out its content
		// before the plus button is pressed.
		TestBackend.waitFor(() -> topic.findViewById(R.id.topic_place_type) != null);

		topic.findViewById(R.id.gogo_actionbar_plus_btn).performClick();
		// Idles the main looper so the dialog fragment's transaction has run before it is looked
		// up by its tag.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment plus = (DialogFragment) ((FragmentActivity) topic).getSupportFragmentManager()
				.findFragmentByTag(PlusDialogFragment.FRAGMENT_TAG);
		plus.getDialog().findViewById(R.id.topic_plus_dialog_add_to_trip).performClick();
		// The success toast is the sign that the add call has come back; only then is the trip
		// read from the server.
		TestBackend.waitFor(() -> topic.getString(R.string.trip_place_success).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(trip().contains("\"2003\""));

		topic.findViewById(R.id.gogo_actionbar_plus_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Fetches the dialog afresh by tag instead of reusing the earlier reference, so the label
		// read is the one the second dialog shows.
		plus = (DialogFragment) ((FragmentActivity) topic).getSupportFragmentManager().findFragmentByTag(PlusDialogFragment.FRAGMENT_TAG);
		TextView label = (TextView) plus.getDialog().findViewById(R.id.plus_dialog_add_trip_text);
		assertEquals(topic.getString(R.string.remove_from_trip_plan), label.getText().toString());
	}
}
