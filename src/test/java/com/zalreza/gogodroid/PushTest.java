/*
 * Feeds the app push-service broadcasts built from key/value extras, then checks the notifications
 * these produce and the screens that tapping a notification opens. push() sends one message and
 * runs the main looper until it is idle. tapped() also reads the newest notification's id from the
 * app's message counter, sends its content intent, and drains every activity started since the
 * last drain. The drained names are shortened to a simple class or fragment name, and the last
 * intent is kept for checks on its action and extras. Results depend on the login state, which the
 * tests set midway.
 */
package com.zalreza.gogodroid;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Push messages as the push service delivers them, and the taps on their notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private BackendServer mServer;
	private GogoDroidApplication mApp;
	/**
	 * Holds the last intent that started() drained, so a test can check the action and extras of
	 * the screen a tap opened.
	 */
	private Intent mLast;

	@Before
	public void startServer() {
		mServer = TestBackend.start();
		mApp = GogoDroidApplication.getApp();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	/** The broadcast the push service sends the app for one message. */
	private void push(String... extras) {
		// The action and category match the push service's receive broadcast for this package, so
		// the app's receiver takes it as a real message.
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(mApp.getPackageName());
		// Extras come as key, value pairs. An odd count makes extras[i + 1] run past the array and
		// throw.
		for (int i = 0; i < extras.length; i += 2) {
			gcm.putExtra(extras[i], extras[i + 1]);
		}
		mApp.sendBroadcast(gcm);
		// Idling the main looper lets the receiver, and any notification it posts, finish before
		// push returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screens started since the last call: class name, or the fragment a fragment host shows. */
	private List<String> started() {
		List<String> screens = new ArrayList<>();
		Intent i;
		// This loop empties the started-activity queue, so each call reports only the screens
		// since the last one. A stack started at once shows up as several names.
		while ((i = shadowOf(mApp).getNextStartedActivity()) != null) {
			String fragment = i.getStringExtra("SimpleFragmentActivity.fragment");
			String name = fragment != null ? fragment : i.getComponent().getClassName();
			// A name with no dot gives lastIndexOf -1, so the substring starts at 0 and keeps the
			// whole name.
			screens.add(name.substring(name.lastIndexOf('.') + 1));
			mLast = i;
		}
		return screens;
	}

	/** Pushes the message and taps its notification; returns the screens opened. */
	private List<String> tapped(String... extras) throws Exception {
		push(extras);
		// The app's message counter sets the notification id. For example, after the first shown
		// message the counter is 1 and the id is 9001, the id the first test reads.
		int id = 9000 + mApp.getIntPreference("num_gcm_messages");
		shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id).contentIntent.send();
		// The tap's screen is awaited before draining, so started() does not come back empty.
		TestBackend.waitFor(() -> shadowOf(mApp).peekNextStartedActivity() != null);
		return started();
	}

	@Test
	public void messageShowsNotificationWhoseTapOpensTheTripBehindHome() throws Exception {
		push("environment", "staging", "message", "test");
		ShadowNotificationManager nm = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
		// The message carrying the staging environment extra posts no notification.
		assertEquals(0, nm.size());

		push("message", "{\"body\":\"Ben added a place to your trip\"}", "trip", "701");

		// This is the first message that posts a notification, so its id is 9000 + 1.
		Notification n = nm.getNotification(9001);
		assertEquals(mApp.getString(R.string.app_name), shadowOf(n).getContentTitle());
		assertEquals("Ben added a place to your trip", shadowOf(n).getContentText());
		n.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		// the trip with home behind it, in whichever order Robolectric records a started stack
		assertEquals(List.of("Trip2PlacesActivity", "ZalrezaMenuActivity"), started().stream().sorted().toList());

		// After login, a web_url tap opens the web screen with the menu behind it. The logged-out
		// tap in the next test opens only the menu.
		TestBackend.login("ana@example.com", "secret1");
		assertEquals(List.of("WebViewActivity", "ZalrezaMenuActivity"),
				tapped("message", "m", "web_url", mServer.baseUrl()).stream().sorted().toList());
	}

	@Test
	public void tapWhileTheAppIsInUseOpensEachKindsScreen() throws Exception {
		Robolectric.buildActivity(Activity.class).setup(); // one of the app's screens in front
		// Draining here clears whatever that setup recorded, so the first tap's list holds only
		// the tap's own screen.
		started();
		assertEquals(List.of("ZalrezaMenuActivity"), tapped("message", "m", "web_url", mServer.baseUrl())); // logged out
		TestBackend.login("ana@example.com", "secret1");

		// With an app screen in front, each tap opens only its target screen, not the menu stack
		// behind it.
		assertEquals(List.of("UserActivity"), tapped("message", "m", "user", "12"));
		assertEquals(List.of("Trip2PlacesActivity"), tapped("message", "m", "trip", "702"));
		assertEquals(List.of("WebViewActivity"), tapped("message", "m", "web_url", mServer.baseUrl()));
		assertEquals(List.of("Topic2Activity"), tapped("message", "m", "type", "vote", "place_id", "2001", "place_type", "restaurant"));
		assertEquals(List.of("ZalrezaMenuActivity"), tapped("message", "m", "type", "vote", "place_id", "2001")); // no place type
		assertEquals(List.of("LeaderboardTabbedFragment"), tapped("message", "m", "type", "leaderboard", "leaderboard", "local",
				"leaderboard_period", "week", "user_id", "12", "user_name", "Ben", "region_id", "100", "region_name", "Lisbon"));
		assertEquals(List.of("TabbedAchFragment"), tapped("message", "m", "type", "leaderboard", "poke_type", "congratulate"));
		assertEquals(List.of("ZalrezaMenuActivity"), tapped("message", "m", "type", "new_place"));
		assertEquals(List.of("ZalrezaMenuActivity"), tapped("message", "m", "type", "splashboard_list", "region_id", "100", "list_page_type", "hotels"));
		// The splashboard list tap opens the menu screen, but with an action and a ListPageType
		// extra that pick the list page, which mLast exposes.
		assertEquals("gogomenu.ACTION_SHOW_SPLASHBOARD_LIST_PAGE", mLast.getAction());
		assertEquals("hotels", mLast.getStringExtra("ListPageType"));
		assertEquals(List.of("RecoFullListActivity"), tapped("message", "m", "type", "weekly_recommendations", "region_id", "100", "region_name", "Lisbon"));
		assertEquals(List.of("MomentActivity"), tapped("message", "m", "postcard", "6001"));
		// A message with no target extra falls back to the menu.
		assertEquals(List.of("ZalrezaMenuActivity"), tapped("message", "m"));
	}
}
