/*
 * A Robolectric test logs in against a stub backend and opens the suggested-users list. It waits
 * for the first row to be drawn, taps its Follow button and then checks two things: that the row
 * swaps to an unfollow button, and that the backend itself reports the follow. The get helper
 * reads backend state directly for that last check.
 */
package com.zalreza.gogodroid.findfriends;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.TestBackend;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Suggested people to follow, from the settings' find-friends button. */
@RunWith(RobolectricTestRunner.class)
public class FindFriendsTest {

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
	 * Puts "api/" in front of the path and queries the server started for this test, so assertions
	 * can check backend state rather than only the screen.
	 */
	private String get(String path) throws Exception {
		return TestBackend.call(mServer, "api/" + path, null);
	}

	@Test
	public void suggestedUserIsFollowedFromTheList() throws Exception {
		TestBackend.login("chloe@example.com", "secret3");
		Activity a = Robolectric.buildActivity(FindFriendsListActivity.class).setup().get();
		final ListView list = (ListView) a.findViewById(android.R.id.list);
		// Rows only exist after layout, so each poll lays the list out before checking that a user
		// row with a username is present.
		TestBackend.waitFor(() -> {
			list.measure(0, 0);
			list.layout(0, 0, 480, 2000);
			return list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.user_row_username) != null;
		});
		View ben = list.getChildAt(0);
		assertEquals("Ben M.", ((TextView) ben.findViewById(R.id.user_row_username)).getText().toString());
		// each row drawn before the user info is in asks for it and sets its buttons again when it
		// comes: tap Follow once all those replies are in
		TestBackend.waitForReplies(() -> GogoDroidApplication.getApp().userInfo != null);

		ben.findViewById(R.id.user_row_follow_button).performClick();
		// The follow request completes asynchronously, so the test waits for the row to show its
		// unfollow button before asking the backend.
		TestBackend.waitFor(() -> ben.findViewById(R.id.user_row_unfollow_button).getVisibility() == View.VISIBLE);
		// This reads the follow state for user 12 from the backend, so the test passes only if the
		// request actually reached the server, not merely if the button changed.
		assertTrue(get("users/12/follow").contains("\"result\":true"));
	}
}
