/*
 * Checks the onboarding screen that opens on the first tap of a splashboard reco, hosted in
 * SimpleFragmentActivity and driven through Robolectric. A stub backend is started before each
 * test and stopped after it. The first test feeds the backend's own reco list into
 * RecoOnboardingFragment.newIntent, taps okay, and follows each started intent into
 * RecoFullListActivity and then the place page. The second test seeds the application's blurred
 * bitmap and checks that the same object survives a recreation and the okay tap.
 */
package com.zalreza.gogodroid.recommendations;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.TestBackend;
import com.zalreza.gogodroid.topic2.Topic2Activity;
import com.zalreza.utilities.app.SimpleFragmentActivity;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first tap on a splashboard reco: the onboarding screen, then the recos from the tapped one. */
@RunWith(RobolectricTestRunner.class)
public class RecoOnboardingTest {

	/**
	 * A fresh stub server for each test: assigned in startServer and stopped in stopServer.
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

	@Test
	public void okayOpensTheRecosAtTheTappedOneAndAPageOpensItsPlace() throws Exception {
		// The recos come from the stub for place 100 rather than being written into the test, so
		// the name and id checked later are whatever the backend serves.
		JSONArray recos = new JSONObject(TestBackend.call(mServer, "api/recos?place_id=100", null, null)).getJSONArray("results");
		JSONObject second = recos.getJSONObject(1);
		// A bare activity is enough here: newIntent only needs it as the Context for the intent.
		Activity splashboard = Robolectric.buildActivity(Activity.class).setup().get();
		// Position 1 picks the second reco, and the list travels as its JSON text; the same index
		// is expected back as the pager's current item.
		Intent intent = RecoOnboardingFragment.newIntent(splashboard, recos.toString(), 1, "100", "Lisbon", "Lisbon");
		Activity onboarding = Robolectric.buildActivity(SimpleFragmentActivity.class, intent).setup().get();

		onboarding.findViewById(R.id.recos_onboarding_okay).performClick();
		// Okay finishes the onboarding screen and starts the list, whose intent the shadow
		// captures.
		assertTrue(onboarding.isFinishing());
		Activity list = Robolectric.buildActivity(RecoFullListActivity.class, shadowOf(onboarding).getNextStartedActivity())
				.setup().get();
		ViewPager pager = (ViewPager) list.findViewById(R.id.reco_full_list_pager);
		assertEquals(1, pager.getCurrentItem());
		// The tapped page is found by its name text and not by child index, because ViewPager's
		// child order is not tied to adapter position.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (((TextView) page.findViewById(R.id.reco_page_name)).getText().toString().equals(second.getString("name"))) {
				page.performClick();
			}
		}
		// Clicking that page starts Topic2Activity with the reco's id as the placeId extra.
		Intent place = shadowOf(list).getNextStartedActivity();
		assertEquals(Topic2Activity.class.getName(), place.getComponent().getClassName());
		assertEquals(second.getString("id"), place.getStringExtra("placeId"));
	}

	@Test
	public void aRotationKeepsTheBlurredBackgroundTheSplashboardHandedOverAndOkayHandsItOn() {
		// An 8 by 8 bitmap is enough, because the checks compare identity with assertSame and
		// never look at pixels.
		Bitmap blurred = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		GogoDroidApplication app = GogoDroidApplication.getApp();
		app.mBlurredBitmap = blurred; // as the splashboard's reco tap leaves it
		// An empty reco array at position 0 still builds the screen; this test only looks at the
		// background.
		Intent intent = RecoOnboardingFragment.newIntent(app, "[]", 0, "100", "Lisbon", "Lisbon");
		ActivityController<SimpleFragmentActivity> onboarding = Robolectric.buildActivity(SimpleFragmentActivity.class, intent).setup();

		// recreate() stands in for a rotation: the activity and fragment are torn down and built
		// again from saved state.
		Activity rotated = onboarding.recreate().get();
		ImageView background = (ImageView) rotated.findViewById(R.id.reco_onboarding_background_image);
		assertSame(blurred, ((BitmapDrawable) background.getDrawable()).getBitmap());
		rotated.findViewById(R.id.recos_onboarding_okay).performClick();
		// After okay, the application field still holds the very same bitmap, ready for the next
		// screen.
		assertSame(blurred, app.mBlurredBitmap);
	}
}
