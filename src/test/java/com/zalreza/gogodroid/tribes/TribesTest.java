/*
 * Exercises the tribe screens under Robolectric against a stub backend that is started fresh
 * before each test and stopped after it. Each flow builds an activity, clicks its views, then
 * follows the intent that screen started through start and next, so one test can walk a chain of
 * screens. What the server finally stored is read back from its api/me answer by myTribes.
 * Asynchronous loads are awaited with TestBackend.waitFor before adapters are read, and the main
 * looper is idled after grid clicks so posted UI updates land before the assertions.
 */
package com.zalreza.gogodroid.tribes;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.TestBackend;
import com.zalreza.gogodroid.Welcome2Activity;
import com.zalreza.gogodroid.ZalrezaMenuActivity;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TribesTest {

	/**
	 * A new server per test, assigned in startServer and stopped in stopServer, so tests share no
	 * backend state.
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

	/** The ids of the tribes the server has the app's user in. */
	private String myTribes() throws Exception {
		JSONArray tribes = new JSONObject(TestBackend.call(mServer, "api/me", null)).getJSONObject("result").getJSONArray("tribes");
		// The TreeSet sorts and drops duplicates, so the result does not depend on the order the
		// server lists tribes in; ids 4 and 2 come out as "24".
		java.util.TreeSet<String> ids = new java.util.TreeSet<String>();
		for (int i = 0; i < tribes.length(); i++) ids.add(tribes.getJSONObject(i).getString("id"));
		// Joined with no separator, so ids 1, 2, 3 and 4 compare as the single string "1234".
		return String.join("", ids);
	}

	private static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// Checks the intent's target class before building it, so a flow that went to another
		// screen fails here. A null intent, when nothing was started, throws instead.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static Intent next(Activity a) {
		// getNextStartedActivity removes the intent it returns, so each started screen can be
		// followed only once.
		return shadowOf(a).getNextStartedActivity();
	}

	/** The tribe list of the picker once loaded, laid out so its rows exist. */
	private static ListView tribeList(Activity picker, int rows) {
		ListView list = (ListView) picker.findViewById(R.id.select_tribes_list);
		TestBackend.waitFor(() -> list.getAdapter().getCount() == rows);
		list.measure(0, 0);
		// A 4000 px tall layout leaves room for all seven rows the tests expect.
		list.layout(0, 0, 480, 4000);
		return list;
	}

	private static String rowName(ListView list, int position) {
		// Builds a fresh row view from the adapter instead of reading a laid-out child, so the
		// name follows the adapter's current order, for example after a click has moved a row.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tribe_row_name))
				.getText().toString();
	}

	@Test
	public void afterAWelcomeLoginTheFirstTimeWelcomeLeadsToJoiningFourTribesThenHome() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("facebook_stub_user_id", "fb-1004").commit();
		// Location permission and an enabled GPS provider are set up before the welcome screen is
		// built, along with the stored preference above.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Welcome2Activity welcome = Robolectric.buildActivity(Welcome2Activity.class).setup().get();
		welcome.findViewById(R.id.signup_facebook_button).performClick();
		// peekNextStartedActivity leaves the intent in place, so the next line can still take it
		// with next.
		TestBackend.waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		JoinTribesActivity join = start(JoinTribesActivity.class, next(welcome));

		// Back on the join screen leads to the first-time welcome screen; start's class check
		// proves it.
		join.onBackPressed();
		Activity ftue = start(FirstTimeUserWelcomeActivity.class, next(join));
		ftue.findViewById(R.id.pick_interests_button).performClick();
		assertTrue(ftue.isFinishing());
		Activity join2 = start(JoinTribesActivity.class, next(ftue));

		GridView grid = (GridView) join2.findViewById(R.id.select_tribes_grid);
		// Waits until the grid holds five tribes before clicking any of them.
		TestBackend.waitFor(() -> grid.getAdapter().getCount() == 5);
		TextView done = (TextView) join2.findViewById(R.id.join_tribes_done_button);
		// Before any pick, the done button is hidden and the explanatory text is shown.
		assertEquals(View.GONE, done.getVisibility());
		assertEquals(View.VISIBLE, join2.findViewById(R.id.join_tribes_text).getVisibility());
		grid.performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		// With one tribe picked, the button shows but stays disabled.
		assertTrue(!done.isEnabled());
		assertEquals(View.VISIBLE, done.getVisibility());
		// Adds positions 1 to 3, four picks in all; each position doubles as the item id.
		for (int i = 1; i < 4; i++) grid.performItemClick(null, i, i);
		ShadowLooper.idleMainLooper();
		assertTrue(done.isEnabled());
		assertEquals(join2.getString(R.string.great_lets_go), done.getText().toString());

		done.performClick();
		assertEquals(ZalrezaMenuActivity.class.getName(), next(join2).getComponent().getClassName());
		// Done stores the skip preference at once, but the joins reach the server asynchronously,
		// so the tribe count is awaited before api/me is read.
		assertTrue(GogoDroidApplication.getApp().getBooleanPreference("skip_jointribes_screen"));
		TestBackend.waitFor(() -> GogoDroidApplication.getApp().getNumUserTribes() == 4);
		// The grid positions 0 to 3 come back from the server as tribe ids 1 to 4.
		assertEquals("1234", myTribes());
	}

	@Test
	public void aNewStartWithAStoredTokenBeforeTribesWerePickedLeadsFromSkipToTheHome() {
		// Logging in before the welcome screen is built means it moves straight to the join screen
		// without any click.
		TestBackend.login("ben@example.com", "secret2");
		Activity welcome = Robolectric.buildActivity(Welcome2Activity.class).setup().get();
		JoinTribesActivity join = start(JoinTribesActivity.class, next(welcome));
		shadowOf(join).clickMenuItem(7007);
		assertEquals(ZalrezaMenuActivity.class.getName(), next(join).getComponent().getClassName());
	}

	@Test
	public void selectTribesShowsMyTribesSavesJoinsOnLeavingAndAsFilterPickerReturnsTheTagged() throws Exception {
		TestBackend.login("ana@example.com", "secret1");
		Activity picker = Robolectric.buildActivity(SelectTribesActivity.class).setup().get();
		// header, Foodies, Culture Buffs, header, Luxury Travelers, Backpackers, Families
		ListView list = tribeList(picker, 7);
		// Rows 0 and 3 are section headers, so position 2 is the second tribe of the first
		// section.
		assertEquals("Culture Buffs", rowName(list, 2));
		assertEquals("Luxury Travelers", rowName(list, 4));

		shadowOf(list).performItemClick(4);
		// Clicking Luxury Travelers moves it into the first section, to position 3 right after
		// Culture Buffs.
		assertEquals("Luxury Travelers", rowName(list, 3));
		shadowOf(list).performItemClick(2);
		// The join and leave changes reach the server only once the screen is left, so the server
		// is polled after back.
		picker.onBackPressed();
		TestBackend.waitFor(() -> {
			try {
				return myTribes().equals("24");
			} catch (Exception e) {
				// myTribes throws a checked exception, which the lambda cannot pass on, so it is
				// wrapped in an AssertionError.
				throw new AssertionError(e);
			}
		});

		Activity filter = Robolectric.buildActivity(SelectTribesActivity.class, new Intent()
				.putExtra("Mode", "Filter").putExtra("Theme Type", 5002)).setup().get();
		ListView tags = tribeList(filter, 7);
		// The expected name is read with rowName rather than written out, so the test follows
		// whatever row position 5 holds.
		shadowOf(tags).performItemClick(5);
		filter.onBackPressed();
		// Back in filter mode returns RESULT_OK, with the tagged tribes as a JSON array string.
		assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
		JSONArray tagged = new JSONArray(shadowOf(filter).getResultIntent().getStringExtra("tagged_tribe_list"));
		assertEquals(1, tagged.length());
		assertEquals(rowName(tags, 5), tagged.getJSONObject(0).getString("full_name"));
	}

	@Test
	public void tribeDetailsDialogListsTheTribesAndClosesOnATap() {
		// The icons and names lists are matched by index; the icons are URLs served by the stub
		// server.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TribesDetailsDialogActivity.class)
				.putStringArrayListExtra("icons", new ArrayList<>(Arrays.asList(mServer.baseUrl() + "img/tribe_foodie.png",
						mServer.baseUrl() + "img/tribe_family.png")))
				.putStringArrayListExtra("names", new ArrayList<>(Arrays.asList("Foodies", "Families")))
				.putExtra("is_user_tribe", true);
		Activity dialog = start(TribesDetailsDialogActivity.class, intent);
		// Because is_user_tribe is true, the dialog uses the user title.
		assertEquals(dialog.getString(R.string.tribes_details_user_title),
				((TextView) dialog.findViewById(R.id.tribes_details_title)).getText().toString());
		LinearLayout rows = (LinearLayout) dialog.findViewById(R.id.tribes_details_list);
		// One row for each name passed in.
		assertEquals(2, rows.getChildCount());
		assertEquals("Families", ((TextView) rows.getChildAt(1).findViewById(R.id.tribes_details_row_name)).getText().toString());
		// A tap anywhere on the root view closes the dialog.
		dialog.findViewById(R.id.tribes_details_root).performClick();
		assertTrue(dialog.isFinishing());
	}
}
