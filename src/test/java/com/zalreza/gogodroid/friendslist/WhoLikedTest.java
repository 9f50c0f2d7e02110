/*
 * A Robolectric test opens the place page for id "2001" against a stub backend and waits for a
 * review's like count to appear. It then taps the count and builds the likers list from the intent
 * that the place page recorded. Finally it waits until two rows are drawn and checks their order.
 */
package com.zalreza.gogodroid.friendslist;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.TestBackend;
import com.zalreza.gogodroid.topic2.Topic2Activity;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The people who liked a review, opened from the review's like count on its place page. */
@RunWith(RobolectricTestRunner.class)
public class WhoLikedTest {

	private BackendServer mServer;

	@Before
	public void startServer() {
		mServer = TestBackend.start();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	@Test
	public void reviewsLikeCountListsItsLikers() {
		Intent page = Topic2Activity.newIntent(RuntimeEnvironment.getApplication(), "2001", "Restaurant");
		final Activity place = Robolectric.buildActivity(Topic2Activity.class, page).setup().get();
		// The review row only appears once the backend's reply is in, so the test polls for the
		// like count view before reading it.
		TestBackend.waitFor(() -> place.findViewById(R.id.review_row_like_count) != null);
		TextView likes = (TextView) place.findViewById(R.id.review_row_like_count);
		assertEquals("2 likes", likes.getText().toString());

		likes.performClick();
		// The tap does not launch anything under Robolectric, so the next activity is built by
		// hand from the intent the shadow recorded.
		Activity likers = Robolectric.buildActivity(FriendsListActivity.class, shadowOf(place).getNextStartedActivity())
				.setup().get();
		final ListView list = (ListView) likers.findViewById(android.R.id.list);
		TestBackend.waitFor(() -> {
			list.measure(0, 0);
			list.layout(0, 0, 480, 2000);
			// The test waits until the second row has a username, so both likers are drawn before
			// the assertions read rows 0 and 1 in order: Ben first, then Chloe.
			return list.getChildCount() > 1 && list.getChildAt(1).findViewById(R.id.user_row_username) != null;
		});
		assertEquals("Ben M.", ((TextView) list.getChildAt(0).findViewById(R.id.user_row_username)).getText().toString());
		assertEquals("Chloe M.", ((TextView) list.getChildAt(1).findViewById(R.id.user_row_username)).getText().toString());
	}
}
