/*
 * Drives the home screen under Robolectric against a local test backend that is started before
 * each test and stopped after it. The user is logged in through TestBackend before the activity is
 * built. The feed helper switches the pager to a tab and lays out that tab's list until a real
 * feed row exists. Tests then tap views and check either the intents the home started, read from
 * its Robolectric shadow, or the server's state, read back through http. A logged-in home shows
 * four action-bar tabs and a logged-out one three, and the last test shows the home checking the
 * login again on resume.
 */
package com.zalreza.gogodroid;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v4.app.FragmentPagerAdapter;

import com.zalreza.gogodroid.exploresearch.ExploreSearchActivity;
import com.zalreza.gogodroid.topic2.Topic2Activity;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The old home: its tabs, the featured and friends feeds, the notifications badge and list. */
@RunWith(RobolectricTestRunner.class)
public class MainTabTest {

	/**
	 * One server per test; every http call and every served-request count in this class goes to
	 * it.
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

	/** Calls the backend as the user logged in last; body null = GET. */
	private JSONObject http(String path, String body) throws Exception {
		// The path gets the "api/" prefix, so "postcards/6001" becomes "api/postcards/6001". The
		// reply is parsed as a JSON object, which throws if the server answers with anything else.
		return new JSONObject(TestBackend.call(mServer, "api/" + path, body));
	}

	private static MainTabActivity home() {
		// setup() runs the activity through create, start and resume, so the login made before
		// this call is what the new home sees.
		return Robolectric.buildActivity(MainTabActivity.class).setup().get();
	}

	/** The feed list on the home's tab, once its first page is in. */
	private static ListView feed(MainTabActivity home, int tab) {
		home.mViewPager.setCurrentItem(tab);
		// Changing the pager page must also move the action bar's selected tab; the assert fails
		// if the two fall out of step.
		assertEquals(tab, home.getSupportActionBar().getSelectedNavigationIndex());
		// The fragment is taken from the pager's adapter by position, and its view holds the list.
		final ListView list = (ListView) ((FragmentPagerAdapter) home.mViewPager.getAdapter()).getItem(tab).getView()
				.findViewById(R.id.feed_listview);
		TestBackend.waitFor(() -> {
			// Robolectric does not lay views out on its own, and a list creates child rows only in
			// layout. The 4000-pixel height lets several rows in, so the test can read row 1.
			// Requiring the username view keeps a loading or empty row from passing the wait.
			list.measure(0, 0);
			list.layout(0, 0, 480, 4000);
			return list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.feed_item_username) != null;
		});
		return list;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void homeFeedsLikeCommentOpenThePlaceAndTheFriendsFeedShowsFollowedUsers() throws Exception {
		TestBackend.login("ana@example.com", "secret1");
		MainTabActivity home = home();
		// Four tabs mark the logged-in home; the logged-out home in the last test has three.
		assertEquals(4, home.getSupportActionBar().getTabCount());

		ListView list = feed(home, 1);
		View first = list.getChildAt(0).findViewById(R.id.feed_vertical_item_1);
		assertEquals("Chloe M.", text(first, R.id.feed_item_username));
		View older = list.getChildAt(1).findViewById(R.id.feed_vertical_item_1);
		assertEquals("Cervejaria do Largo", text(older, R.id.feed_item_place_name));
		assertEquals("2", text(older, R.id.feed_vertical_item_like_tv));

		// The like count moves from 2 to 3 on the tap itself, before the server answers. The wait
		// then reads the postcard back until the server records the like, so screen and server are
		// checked separately.
		older.findViewById(R.id.feed_vertical_item_like_btn).performClick();
		assertEquals("3", text(older, R.id.feed_vertical_item_like_tv));
		TestBackend.waitFor(() -> {
			try {
				return http("postcards/6001", null).toString().contains("\"user_like\":\"6001\"");
			} catch (Exception e) {
				// A failing read ends the test with its cause instead of being waited on.
				throw new AssertionError(e);
			}
		});

		older.findViewById(R.id.feed_item_place_name).performClick();
		// getNextStartedActivity removes the intent it returns, so the comment tap below is read
		// as the next one.
		Intent place = shadowOf(home).getNextStartedActivity();
		assertEquals(Topic2Activity.class.getName(), place.getComponent().getClassName());
		assertEquals("2001", place.getStringExtra("placeId"));
		older.findViewById(R.id.feed_vertical_item_comment_btn).performClick();
		assertEquals("6001", shadowOf(home).getNextStartedActivity().getStringExtra("itemId"));

		// Tab 2's first row shows a user the logged-in user follows.
		assertEquals("Ben M.", text(feed(home, 2).getChildAt(0), R.id.feed_item_username));
	}

	@Test
	public void notificationsBadgeOpensTheListWhichClearsItAndOpensTheLikedPostcard() throws Exception {
		TestBackend.login("ben@example.com", "secret2");
		// A second user likes postcard 6004, so the first user has one unread notification when
		// logged in again.
		http("items/Postcard/6004/likes", "like=true");
		TestBackend.login("ana@example.com", "secret1");
		// Counting the notification requests already served makes the wait below end on the
		// request the new home sends, not on earlier ones.
		int notifications = mServer.served("GET", "/api/me/notifications");
		MainTabActivity home = home();
		final TextView count = (TextView) home.findViewById(R.id.actionbar_logo_notifications_count);
		// the count is visible in the layout before the notifications arrive: wait for them
		TestBackend.waitForReply(mServer, "GET", "/api/me/notifications", notifications + 1);
		assertEquals(View.VISIBLE, count.getVisibility());
		assertEquals("1", count.getText().toString());

		home.findViewById(R.id.actionbar_logo_notifications_wrapper).performClick();
		// The badge hides as soon as it is tapped, before the list screen exists.
		assertEquals(View.INVISIBLE, count.getVisibility());
		final NotificationsActivity notes = Robolectric
				.buildActivity(NotificationsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// The row is taken straight from the adapter, so no layout is needed to read it.
		View row = notes.getListView().getAdapter().getView(0, null, notes.getListView());
		assertEquals("Ben M. liked your postcard", text(row, R.id.notification_row_text));
		// Opening the list marks the notifications read on the server; the wait ends when the
		// unread count reaches 0.
		TestBackend.waitFor(() -> {
			try {
				return http("me/notifications", null).getJSONObject("result").getInt("unread_count") == 0;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});

		shadowOf(notes.getListView()).performItemClick(0);
		// Tapping the row finishes the list screen; its started intent is read only once it is
		// finishing.
		TestBackend.waitFor(notes::isFinishing);
		Intent moment = shadowOf(notes).getNextStartedActivity();
		assertEquals(MomentActivity.class.getName(), moment.getComponent().getClassName());
	}

	@Test
	public void sharedPhotoGoesToPlaceSearchAndLoggedOutHomeRelaunchesAfterLoginAndCloses() {
		Uri photo = Uri.parse("content://media/external/images/media/7");
		Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, photo);
		ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class, share).setup();
		MainTabActivity home = controller.get();
		// While logged out, the home forwards the shared photo at once as the data of the activity
		// it starts.
		assertEquals(photo, shadowOf(home).getNextStartedActivity().getData());
		assertEquals(3, home.getSupportActionBar().getTabCount());
		home.getSupportActionBar().selectTab(home.getSupportActionBar().getTabAt(2));
		assertEquals(2, home.mViewPager.getCurrentItem());
		assertEquals(View.GONE, home.findViewById(R.id.create_widget).getVisibility());
		home.findViewById(R.id.create_checkin_button).performClick();
		// Logged out, the create widget is hidden and the check-in button only shows a dialog.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		TestBackend.login("ana@example.com", "secret1");
		// After the login, pausing and resuming makes the logged-out home finish and start a new
		// home. That home is built below from the started intent and still forwards the photo.
		controller.pause().resume();
		assertTrue(home.isFinishing());
		home = Robolectric.buildActivity(MainTabActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		assertEquals(4, home.getSupportActionBar().getTabCount());
		assertEquals(photo, shadowOf(home).getNextStartedActivity().getData());

		home.findViewById(R.id.create_plus_button).performClick();
		// The plus button's dialog is shown through the main looper, so the looper is run before
		// the dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.super_create_checkin).performClick();
		Intent search = shadowOf(home).getNextStartedActivity();
		assertEquals(ExploreSearchActivity.class.getName(), search.getComponent().getClassName());
		assertTrue(search.getBooleanExtra("momentSearch", false));

		// A broadcast with action "kill" and this type finishes the home once the looper delivers
		// it.
		home.sendBroadcast(new Intent("kill").setType("content://diedie"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.isFinishing());
	}
}
