package com.zalreza.gogodroid;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;

import org.json.JSONObject;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The home's location report and the background reports the device hands to the service. */
@RunWith(RobolectricTestRunner.class)
public class LocationReportTest {

	private BackendServer mServer;
	private GogoDroidApplication mApp;

	@Before
	public void startServer() {
		mServer = TestBackend.start();
		mApp = GogoDroidApplication.getApp();
		shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	/** The device gets a fix (each 11 km from the last); returns the service start it hands on, if any. */
	private Intent fix(double lat) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(-9.14);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(mApp).getNextStartedService();
	}

	/** Runs the service on the start the device sent, as Android does, until it stops itself. */
	private void runService(Intent start) {
		ServiceController<LocationReportIntentService> service = Robolectric.buildService(LocationReportIntentService.class,
				start).create().startCommand(0, 1);
		TestBackend.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
	}

	private void setPushLocation(boolean on) {
		boolean[] done = { false };
		ZalrezaAPI.getInstance().updatePushNotificationPrefs(new AQuery(mApp),
				Collections.singletonMap("mobile_prefs[push_location]", String.valueOf(on)), new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject json, com.androidquery.callback.AjaxStatus status) {
						done[0] = true;
					}
				});
		TestBackend.waitFor(() -> done[0]);
	}

	private String reports() {
		StringBuilder s = new StringBuilder();
		for (JSONObject l : mServer.backend().locations) {
			s.append(l.optString("user_id")).append('@').append(l.optDouble("lat")).append(l.optBoolean("background") ? " bg " : " fg ");
		}
		return s.toString();
	}

	/** Ana, with location push on, opens the home, which reports the first fix and asks for background fixes. */
	private ActivityController<MainTabActivity> homeReporting() {
		TestBackend.login("ana@example.com", "secret1");
		setPushLocation(true);
		ActivityController<MainTabActivity> home = Robolectric.buildActivity(MainTabActivity.class).setup();
		TestBackend.waitFor(() -> mApp.userInfo != null);
		assertNull(fix(38.7));
		TestBackend.waitFor(() -> ReflectionHelpers.<Boolean>getField(home.get(), "mReportedOnce")); // its reply is in
		return home;
	}

	@Test
	public void homeReportsThenTheServiceReportsInTheBackgroundUntilPushLocationIsOff() {
		ActivityController<MainTabActivity> home = homeReporting();
		runService(fix(38.8)); // the home reports once per run; the service reports, the app being in use
		assertEquals("11@38.7 fg 11@38.8 fg ", reports());

		home.pause().stop();
		mApp.setLongPreference("last_location_report", System.currentTimeMillis() - 15 * 60 * 1000); // 15 minutes on
		runService(fix(38.9));
		runService(fix(39.0)); // at most one report in 15 minutes
		assertEquals("11@38.7 fg 11@38.8 fg 11@38.9 bg ", reports());

		setPushLocation(false);
		runService(fix(39.1));
		assertFalse(mApp.mLocReportingOn);
		assertNull(fix(39.2));
		assertEquals("11@38.7 fg 11@38.8 fg 11@38.9 bg ", reports());
	}

	@Test
	public void serviceStopsTheUpdatesOnceLoggedOut() {
		homeReporting().pause().stop();
		ZalrezaAPI.getInstance().removeTokens(null);
		mApp.userInfo = null; // the app started again, logged out

		runService(fix(38.8));
		assertFalse(mApp.mLocReportingOn);
		assertNull(fix(38.9));
		assertEquals("11@38.7 fg ", reports());
	}
}
