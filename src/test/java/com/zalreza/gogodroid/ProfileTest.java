/*
 * Drives the profile, followers-list, guides and postcard screens under Robolectric against a stub
 * backend that each test starts fresh and stops afterwards. A screen is opened either straight
 * from an intent or by taking the intent the previous screen started and building that activity
 * from it, so extras pass along as a tap would pass them. Before asserting, each step hands
 * TestBackend a condition on something visible, such as a filled text view or a first list row.
 * Effects such as who follows whom are also read back through the backend's API, not only from the
 * views.
 */
package com.zalreza.gogodroid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profiles, their follow menu, followers lists, guides and a user's postcards. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/**
	 * A new server is made before each test and stopped after it, so follow state changed by one
	 * test does not reach the next.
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

	/** Whether the logged-in user follows the user, as the server holds it. */
	private boolean follows(String userId) {
		try {
			// The reply is matched as a raw substring, so a reply that spells the true result with
			// other spacing reads as not following.
			return TestBackend.call(mServer, "api/users/" + userId + "/follow", null).contains("\"result\":true");
		} catch (Exception e) {
			// Wrapping the checked exception lets this helper sit inside assertions and waitFor
			// lambdas that cannot throw.
			throw new AssertionError(e);
		}
	}

	private static Activity profile(String userId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserActivity.class).putExtra("userId", userId);
		final Activity a = Robolectric.buildActivity(UserActivity.class, intent).setup().get();
		// An empty username means the profile reply has not arrived yet, so the first text is the
		// sign that the screen is loaded.
		TestBackend.waitFor(() -> text(a, R.id.profile_username).length() > 0);
		return a;
	}

	/** Starts the screen the activity started last, as the user's tap did. */
	private static Activity next(Activity a, Class<? extends Activity> cls) {
		// This takes the intent off the shadow's queue, so a second call sees the next one. If
		// nothing was started it is null, and the next line fails with a NullPointerException.
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The list's rows once its first row (with the view rowId) is in. */
	private static ViewGroup rows(Activity a, int listId, int rowId) {
		final AbsListView list = (AbsListView) a.findViewById(listId);
		TestBackend.waitFor(() -> {
			// An AbsListView only makes its child rows during layout, so the list is measured and
			// laid out on each check. The 4000-pixel height leaves room for several rows, which
			// lets callers read getChildAt(1).
			list.measure(0, 0);
			list.layout(0, 0, 480, 4000);
			// A first child that lacks the rowId view does not count, so the wait goes on until a
			// real data row is drawn.
			return list.getChildCount() > 0 && list.getChildAt(0).findViewById(rowId) != null;
		});
		return list;
	}

	private static String text(View v, int id) {
		// A missing id gives a NullPointerException, and a view that is not a TextView gives a
		// ClassCastException, so either one fails the test at this point.
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		// Searching from the decor view also finds views that fragments add inside the window, not
		// only the activity's own layout.
		return text(a.getWindow().getDecorView(), id);
	}

	@Test
	public void followingFromAProfileAndUnfollowingFromItsFollowersListReachTheServer() {
		TestBackend.login("chloe@example.com", "secret3");
		Activity ben = profile("12");
		assertEquals("Ben M.", text(ben, R.id.profile_username));
		assertEquals("Porto", text(ben, R.id.profile_user_location));
		// Before the follow the count is 1. The test's last step waits for it to read 2 after the
		// unfollow in the followers list.
		assertEquals("1", text(ben, R.id.profile_followers_count));
		// the menu shows Follow before the follow status arrives: tap only once that status is in
		TestBackend.waitForReply(mServer, "GET", "/api/users/12/follow", 1);
		assertTrue(shadowOf(ben).getOptionsMenu().findItem(R.id.menu_follow).isVisible());

		shadowOf(ben).clickMenuItem(R.id.menu_follow);
		// The Following item only shows once the app has handled the follow reply, so waiting for
		// it orders the server check that comes next.
		TestBackend.waitFor(() -> shadowOf(ben).getOptionsMenu().findItem(R.id.menu_following).isVisible());
		assertTrue(follows("12"));

		ben.findViewById(R.id.profile_followers_count_wrapper).performClick();
		Activity followers = next(ben, FriendsListActivity.class);
		ViewGroup list = rows(followers, android.R.id.list, R.id.user_row_username);
		// each row drawn before the user info is in asks for it and sets its buttons (hidden till
		// then) when it comes: let all those replies in
		TestBackend.waitForReplies(() -> GogoDroidApplication.getApp().userInfo != null);
		View ana = list.getChildAt(0);
		assertEquals("Ana C.", text(ana, R.id.user_row_username));
		assertEquals(View.VISIBLE, ana.findViewById(R.id.user_row_unfollow_button).getVisibility());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.user_row_follow_button).getVisibility());

		ana.findViewById(R.id.user_row_unfollow_button).performClick();
		TestBackend.waitFor(() -> ana.findViewById(R.id.user_row_follow_button).getVisibility() == View.VISIBLE);
		// User 11 is the first row's user, whose unfollow button was just tapped.
		assertTrue(!follows("11"));
		// the list's reload broadcast makes the open profile read Ben's new follower count
		TestBackend.waitFor(() -> text(ben, R.id.profile_followers_count).equals("2"));
	}

	@Test
	public void meTabOpensMyGuidesAGuideAndAPassportWithTheirPlacesAndMyPostcards() {
		TestBackend.login("ana@example.com", "secret1");
		MainTabActivity home = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		// Page 3 of the pager holds the profile views that the text() lookups below read from the
		// decor view.
		home.mViewPager.setCurrentItem(3);
		TestBackend.waitFor(() -> text(home, R.id.profile_username).equals("Ana C."));
		assertEquals("2", text(home, R.id.profile_photos_count));

		home.findViewById(R.id.profile_guides_wrapper).performClick();
		Activity guides = next(home, GuidesActivity.class);
		ViewGroup grid = rows(guides, R.id.guides_grid, R.id.collection_item_name);
		View tile = grid.getChildAt(0);
		assertEquals("Lisbon on a plate", text(tile, R.id.collection_item_name));
		assertEquals("Expert", text(tile, R.id.collection_item_expertise));
		grid.getChildAt(1).findViewById(R.id.collection_item_button).performClick();
		Activity passport = next(guides, GuideActivity.class);
		assertEquals("Lisbon Passport", text(passport, R.id.guide_name));
		// The passport's rows are awaited but not checked: the test only needs its places to load.
		rows(passport, R.id.guide_listview, R.id.feed_item_place_name);

		// The first tile's view is still usable after the passport was started, because the guides
		// activity is not destroyed.
		tile.findViewById(R.id.collection_item_button).performClick();
		Activity guide = next(guides, GuideActivity.class);
		assertEquals("Lisbon on a plate", text(guide, R.id.guide_name));
		View row = rows(guide, R.id.guide_listview, R.id.feed_item_place_name).getChildAt(0);
		assertEquals("Cervejaria do Largo", text(row, R.id.feed_item_place_name));

		home.findViewById(R.id.profile_photos_wrapper).performClick();
		Activity postcards = next(home, UserFeedActivity.class);
		row = rows(postcards, R.id.feed_listview, R.id.feed_item_place_name).getChildAt(0);
		// The place name is read inside the row's feed_vertical_item_1 view, not from the row as a
		// whole.
		assertEquals("Sao Jorge Castle", text(row.findViewById(R.id.feed_vertical_item_1), R.id.feed_item_place_name));
	}

	@Test
	public void aRotatedGuidesGridShowsItsTilesInTheRotatedScreen() {
		// The intent gives the user id and name directly, so no login is needed to open the grid.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GuidesActivity.class)
				.putExtra("userId", "11").putExtra("userName", "Ana C.");
		// The controller is kept so the same activity can be recreated later.
		ActivityController<GuidesActivity> guides = Robolectric.buildActivity(GuidesActivity.class, intent).setup();
		rows(guides.get(), R.id.guides_grid, R.id.collection_item_name);

		// recreate() destroys this instance and builds a new one, as a rotation does, and its rows
		// are then awaited again.
		Activity rotated = guides.recreate().get();
		View tile = rows(rotated, R.id.guides_grid, R.id.collection_item_name).getChildAt(0);
		assertEquals("Lisbon on a plate", text(tile, R.id.collection_item_name));
		// the retained grid draws in the screen the user now sees, not in the destroyed one
		assertSame(rotated, tile.getContext());
	}
}
