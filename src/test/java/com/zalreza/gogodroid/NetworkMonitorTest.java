/*
 * Checks that screens follow the connection state reported by Robolectric's ConnectivityManager
 * shadow. connected sets the active network, sends the connectivity broadcast, then runs the main
 * looper so receivers have acted before any view is checked. While offline, the welcome screen's
 * email button shows a no-connection dialog and a user feed hides its list. Once online, the same
 * button opens login and the list shows again.
 */
package com.zalreza.gogodroid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.commonsware.cwac.endless.EndlessAdapter;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The network monitor as the screens use it: told the state when they listen, then each change. */
@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {

	private BackendServer mServer;

	@Before
	public void startServer() {
		mServer = TestBackend.start();
		// one monitor per process; each test here runs in a new application
		ReflectionHelpers.setStaticField(NetworkConnectivity.class, "sInstance", null);
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	/** The device's connection changes, and the system says so. */
	private static void connected(boolean on) {
		Context app = GogoDroidApplication.getApp();
		// Both the detailed and the plain state are set to match, on a Wi-Fi network marked
		// available.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void welcomeEmailButtonAndFeedListFollowTheConnection() {
		connected(false);
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The main screen starts the welcome screen, which is built here from that intent.
		Activity welcome = Robolectric.buildActivity(Welcome2Activity.class, shadowOf(main).getNextStartedActivity()).setup().get();

		welcome.findViewById(R.id.signup_email_button).performClick();
		assertEquals(welcome.getString(R.string.no_connection_description),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Offline, the tap shows only the dialog and starts nothing.
		assertNull(shadowOf(welcome).getNextStartedActivity());

		// The feed is built while offline, so its list starts hidden.
		Activity feed = Robolectric.buildActivity(UserFeedActivity.class, new Intent().putExtra("userId", "12")).setup().get();
		assertEquals(View.GONE, feed.findViewById(R.id.feed_listview).getVisibility());

		connected(true);
		assertEquals(View.VISIBLE, feed.findViewById(R.id.feed_listview).getVisibility());
		// the shown list loads the feed: let it finish, or its late rows would show the list again
		EndlessAdapter pages = (EndlessAdapter) ((ListView) feed.findViewById(R.id.feed_listview)).getAdapter();
		// The condition holds once the endless adapter counts no pending row beyond its wrapped
		// rows.
		TestBackend.waitFor(() -> pages.getCount() == pages.getWrappedAdapter().getCount());
		// Clearing the recorded dialogs lets the null check below prove that no new dialog showed.
		ShadowAlertDialog.reset();
		welcome.findViewById(R.id.signup_email_button).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(LoginActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

		connected(false);
		// Dropping the connection again hides a list that is already shown.
		assertEquals(View.GONE, feed.findViewById(R.id.feed_listview).getVisibility());
	}
}
