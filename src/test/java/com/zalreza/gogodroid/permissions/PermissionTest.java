/*
 * Tests three permission screens with Robolectric's shadows: storage for postcards, contacts for
 * inviting friends, and location. The answer helper takes the last permission request the screen
 * made, grants it on the application shadow when allowed, and calls the screen's result callback.
 * The tests then follow dialog buttons or settings screens to a finish, a result code or the next
 * started screen. A refusal is followed by a fresh screen from the same intent for the other path.
 */
package com.zalreza.gogodroid.permissions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.TestBackend;
import com.zalreza.gogodroid.invitefriends.InviteFriendsActivity;
import com.zalreza.gogodroid.invitefriends.InviteFriendsHelper;
import com.zalreza.gogodroid.tribes.FirstTimeUserWelcomeActivity;
import com.zalreza.gogodroid.tribes.JoinTribesActivity;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.app.TranslucentFragmentActivity;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

	private BackendServer mServer;

	@Before
	public void startServer() {
		mServer = TestBackend.start();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	/** The user answers the system's permission prompt the screen raised. */
	private static void answer(Activity a, boolean grant) {
		PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
		if (grant) {
			// The grant is made before the callback, so a screen that checks the permission again
			// sees it granted.
			shadowOf(a.getApplication()).grantPermissions(request.requestedPermissions);
		}
		// The request code is passed back unchanged so the screen can match it to its request.
		a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
	}

	private static void tapDialogButton(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String next(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void photoPermissionRefusedGivesCanceledAndGrantedInSettingsGivesOk() {
		// A bare Activity serves only as the context for building the intent.
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		Intent intent = new SimpleFragmentActivity.IntentBuilder(caller, TranslucentFragmentActivity.class, PostcardPermissionFragment.class).create();

		Activity screen = Robolectric.buildActivity(TranslucentFragmentActivity.class, intent).setup().get();
		screen.findViewById(R.id.postcard_upsell_letsgo).performClick();
		// After a refusal, the explanation dialog's "not now" finishes the screen with
		// RESULT_CANCELED.
		answer(screen, false);
		tapDialogButton(android.R.id.button2); // not now
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

		screen = Robolectric.buildActivity(TranslucentFragmentActivity.class, intent).setup().get();
		screen.findViewById(R.id.postcard_upsell_letsgo).performClick();
		answer(screen, false);
		tapDialogButton(android.R.id.button1); // update permissions
		// "Update permissions" opens the app's details settings for result.
		IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
		// The permission is granted while the settings screen is open, and the result comes back
		// CANCELED. The screen still finishes with RESULT_OK, so its result follows the
		// permission, not the settings result code.
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}

	@Test
	public void contactsPermissionGrantedOpensTheInviteScreenAndRefusedLeaves() {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		// The helper starts the screen that explains the contacts permission. Its intent is reused
		// for both runs.
		InviteFriendsHelper.inviteFriends(caller, 1, "sms");
		Intent intent = shadowOf(caller).getNextStartedActivity();

		Activity screen = Robolectric.buildActivity(SimpleFragmentActivity.class, intent).setup().get();
		screen.findViewById(R.id.learn_more_button).performClick();
		answer(screen, false);
		tapDialogButton(android.R.id.button2);
		assertTrue(screen.isFinishing());

		screen = Robolectric.buildActivity(SimpleFragmentActivity.class, intent).setup().get();
		screen.findViewById(R.id.learn_more_button).performClick();
		// When granted, the invite screen starts and this screen finishes.
		answer(screen, true);
		assertEquals(InviteFriendsActivity.class.getName(), next(screen));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void locationPermissionGrantedAsksForLocationServicesThenGoesToTheTribesAndBackReturnsToWelcome() {
		Intent intent = LocationPermissionActivity.newIntent(RuntimeEnvironment.getApplication(), false);
		Activity screen = Robolectric.buildActivity(LocationPermissionActivity.class, intent).setup().get();
		// Both location providers are turned off, so granting the permission leads the screen to
		// open the location source settings.
		shadowOf((LocationManager) screen.getSystemService(Activity.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf((LocationManager) screen.getSystemService(Activity.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		screen.findViewById(R.id.location_permission_allow).performClick();
		answer(screen, true);
		IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
		// Coming back from settings with CANCELED still moves on to the tribes screen.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertEquals(JoinTribesActivity.class.getName(), next(screen));
		assertTrue(screen.isFinishing());

		screen = Robolectric.buildActivity(LocationPermissionActivity.class, intent).setup().get();
		// On a new screen, back starts the welcome screen and finishes this one.
		screen.onBackPressed();
		Intent welcome = shadowOf(screen).getNextStartedActivity();
		assertEquals(FirstTimeUserWelcomeActivity.class.getName(), welcome.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
