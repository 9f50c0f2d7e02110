/*
 * Exercises the home screen's splashboard under Robolectric against a stub backend that is
 * restarted for every test. Helpers put a GPS last-known fix on the shadow LocationManager, walk
 * from MainActivity through the welcome screen into ZalrezaMenuActivity, and turn ZalrezaAPI's
 * callback calls into blocking ones by waiting until the callback has fired. Each test then reads
 * views by id and checks the intents that the tiles start, taken from the shadow's next started
 * activity. Views fill in asynchronously, so each assertion comes after a TestBackend wait on the
 * view state it depends on.
 */
package com.zalreza.gogodroid.splashboard;

import java.time.Duration;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.LoginActivity;
import com.zalreza.gogodroid.MainActivity;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.TestBackend;
import com.zalreza.gogodroid.Welcome2Activity;
import com.zalreza.gogodroid.ZalrezaAPI;
import com.zalreza.gogodroid.ZalrezaMenuActivity;
import com.zalreza.gogodroid.achievements.TabbedAchFragment;
import com.zalreza.gogodroid.exploresearch.ExploreSearchActivity;
import com.zalreza.gogodroid.feed.TabbedFeedFragment;
import com.zalreza.gogodroid.invitefriends.InviteFriendsMasMachoFragment;
import com.zalreza.gogodroid.leaderboard.LeaderboardTabbedFragment;
import com.zalreza.gogodroid.permissions.ContactPermissionFragment;
import com.zalreza.gogodroid.recommendations.RecoFullListActivity;
import com.zalreza.gogodroid.recommendations.RecoOnboardingFragment;
import com.zalreza.utilities.app.SimpleFragmentActivity;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashboardTest {

	/**
	 * Assigned in startServer and stopped in stopServer, so no backend state carries over between
	 * tests.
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

	/**
	 * Robolectric's application serves as the Context for system services, strings and each
	 * AQuery.
	 */
	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs one backend call through the app's client and returns its reply. */
	private static JSONObject call(Consumer<AjaxCallback<JSONObject>> request) {
		// A one-element array lets the anonymous callback hand its result out, since a captured
		// local can't be reassigned.
		final JSONObject[] reply = new JSONObject[1];
		request.accept(new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// A null reply becomes an empty object so that the wait below also ends when the
				// call fails.
				reply[0] = json != null ? json : new JSONObject();
			}
		});
		// Blocks until the callback has run; the wait helper's timeout behaviour is up to
		// TestBackend.
		TestBackend.waitFor(() -> reply[0] != null);
		return reply[0];
	}

	/** Takes a sign-up reply as the app does. */
	private static void signedUp(JSONObject reply) {
		ZalrezaAPI.getInstance().token = reply.optString("access_token");
		ZalrezaAPI.getInstance().saveToken(null);
	}

	private static AQuery aq() {
		return new AQuery(app());
	}

	/** The logged-in user reviews a new place in Lisbon. */
	private static void reviewNewLisbonPlace(int i) {
		// Each index gets its own name, street and latitude, 38.72 + i / 10000 (i = 21 gives
		// 38.7221), so repeated calls make distinct places near the Lisbon fix. The new place's id
		// is read from result.id and then reviewed with 4 stars.
		String id = call(cb -> ZalrezaAPI.getInstance().addPlace(aq(), "Cafe " + i, "Restaurant", "Rua " + i,
				38.72 + i / 10000.0, -9.14, cb)).optJSONObject("result").optString("id");
		call(cb -> ZalrezaAPI.getInstance().postReviewToPlaceId(aq(), id, "Restaurant", 4, "Good coffee.", "-1 ", cb));
	}

	/** Puts the device in Lisbon: the location stand-in's last fix. */
	private static void inLisbon() {
		// These coordinates are the fix that the tests expect to resolve to region id 100 with the
		// name Lisbon.
		at(38.7223, -9.1393);
	}

	private static void at(double lat, double lng) {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		// The provider is enabled and given a last known location on the shadow; no updates are
		// delivered, so a test that moves must pause and resume the home.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/** Starts the app and goes home (Skip on the welcome screen; the tribes screen was seen before). */
	private static ActivityController<ZalrezaMenuActivity> start() {
		// The tribes screen is marked as seen, so the welcome screen leads straight home.
		GogoDroidApplication.getApp().setBooleanPreference("skip_jointribes_screen", true);
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity welcome = Robolectric.buildActivity(Welcome2Activity.class, next(main)).setup().get();
		Intent home = next(welcome);
		// The welcome screen may start the home by itself during setup; if it started nothing,
		// Skip is tapped.
		if (home == null) {
			welcome.findViewById(R.id.welcome_skip).performClick();
			home = next(welcome);
		}
		return Robolectric.buildActivity(ZalrezaMenuActivity.class, home).setup();
	}

	/** The home once the splashboard shows its place. */
	private static ZalrezaMenuActivity home() {
		ZalrezaMenuActivity home = start().get();
		// A non-empty place name is the signal that the splashboard has loaded its place.
		TestBackend.waitFor(() -> text(home, R.id.sb_place_name).length() > 0);
		return home;
	}

	private static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity a, int id) {
		View v = a.findViewById(id);
		// Null-safe, and isShown also needs every ancestor to be visible, so a view inside a
		// hidden panel counts as not shown.
		return v != null && v.isShown();
	}

	/**
	 * Formats the string resource with the arguments, so expected texts follow the app's own
	 * resources.
	 */
	private static String s(int id, Object... args) {
		return app().getString(id, args);
	}

	@Test
	public void currentLocationShowsNearbyCityWithCoverTilesAndFeedBadge() {
		inLisbon();
		ActivityController<ZalrezaMenuActivity> c = start();
		ZalrezaMenuActivity home = c.get();
		// The same wait as home(), but the controller is kept so the test can pause and resume.
		TestBackend.waitFor(() -> text(home, R.id.sb_place_name).length() > 0);

		// With the current location the place name reads the "nearby" string, and the city name
		// moves to the travel unit line.
		assertEquals(s(R.string.nearby), text(home, R.id.sb_place_name));
		assertEquals("Lisbon", text(home, R.id.sb_travel_unit));
		TestBackend.waitFor(() -> home.getBackground().getDrawable() != null);
		assertTrue(shown(home, R.id.sb_about_tile) && shown(home, R.id.sb_hotel_button));
		assertEquals(View.GONE, home.findViewById(R.id.menu_logo).getVisibility());
		String count = text(home, R.id.sb_recent_count);
		assertTrue(Integer.parseInt(count) > 0);
		// The menu's feed badge mirrors the recent tile's count.
		assertEquals(count, text(home, R.id.menu_feed_badge));
		assertTrue(shown(home, R.id.menu_feed_badge) && shown(home, R.id.sb_recent_badge));

		// the feed seen since: the badges go on the next resume
		GogoDroidApplication.getApp().setLongPreference("feed_timestamp", System.currentTimeMillis() / 1000 + 60);
		c.pause().resume();
		assertTrue(!shown(home, R.id.menu_feed_badge) && !shown(home, R.id.sb_recent_badge));
	}

	@Test
	public void withoutAFixTheNoLocationPanelOpensSettingsAndAFixLoadsTheCity() {
		ActivityController<ZalrezaMenuActivity> c = start();
		ZalrezaMenuActivity home = c.get();
		// With no fix set, idling the main looper lets the splashboard settle on its no-location
		// panel.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(home, R.id.sb_no_location) && !shown(home, R.id.sb_scrollview));
		assertTrue(!shown(home, R.id.menu_logo));

		home.findViewById(R.id.no_location_button).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next(home).getAction());

		inLisbon();
		// Pause and resume make the home read the location again, now that the fix is there.
		c.pause().resume();
		TestBackend.waitFor(() -> "Lisbon".equals(text(home, R.id.sb_travel_unit)));
		assertTrue(!shown(home, R.id.sb_no_location) && shown(home, R.id.sb_hotel_button));
	}

	@Test
	public void aServerErrorShowsItsPanelAndTheNextResumeRetries() {
		at(40.7128, -74.006); // no city the backend knows
		ActivityController<ZalrezaMenuActivity> c = start();
		ZalrezaMenuActivity home = c.get();
		// Coordinates the backend has no city for bring up the server error panel instead of the
		// content and the shimmer.
		TestBackend.waitFor(() -> shown(home, R.id.sb_server_error));
		assertTrue(!shown(home, R.id.sb_scrollview) && !shown(home, R.id.menu_shimmer));
		// Retry hides the panel at once, and the panel comes back because the location is still
		// unknown to the backend.
		home.findViewById(R.id.server_problem_retry_button).performClick();
		assertTrue(!shown(home, R.id.sb_server_error));
		TestBackend.waitFor(() -> shown(home, R.id.sb_server_error));

		inLisbon();
		// Moving to Lisbon and resuming recovers the normal content.
		c.pause().resume();
		TestBackend.waitFor(() -> "Lisbon".equals(text(home, R.id.sb_travel_unit)));
		assertTrue(!shown(home, R.id.sb_server_error) && shown(home, R.id.sb_scrollview));
	}

	@Test
	public void regionSearchFromThePlaceNameShowsTheChosenCityFromThenOn() throws Exception {
		inLisbon();
		ZalrezaMenuActivity home = home();
		home.findViewById(R.id.sb_place_name).performClick();
		// Tapping the place name opens the region list; idling lets its rows be laid out before
		// they are searched.
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView list = (RecyclerView) home.findViewById(R.id.recycleView);
		// The Porto row is found by its title among the rows that are laid out.
		View porto = null;
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if ("Porto".equals(((TextView) row.findViewById(R.id.destination_title)).getText().toString())) {
				porto = row;
			}
		}
		porto.performClick();
		TestBackend.waitFor(() -> "Porto".equals(text(home, R.id.sb_place_name)));
		assertEquals("Porto", text(home, R.id.sb_travel_unit));
		assertTrue(!shown(home, R.id.recycleView));

		// a search from here is for the chosen city
		home.findViewById(R.id.sb_hotel_button).performClick();
		Intent search = next(home);
		// The hotel button's search carries type 5002 and the chosen city (id 101, type City),
		// with isCurrentLocation false.
		assertEquals(5002, search.getIntExtra("type", 0));
		assertEquals("101", search.getStringExtra("locationId"));
		assertEquals("City", search.getStringExtra("placeType"));
		assertTrue(!search.getBooleanExtra("isCurrentLocation", true));

		// A newly started home still shows Porto, so the choice outlives this activity.
		assertEquals("Porto", text(home(), R.id.sb_place_name));
	}

	@Test
	public void categoryButtonsOpenSearchWithTheTypeTheLocationAndThePreloadedResults() throws Exception {
		inLisbon();
		ZalrezaMenuActivity home = home();
		// the preloaded results come from the three searches sent in the dashboard's callback: tap once all are in
		TestBackend.waitForReply(mServer, "GET", "/api/search", 3);
		home.findViewById(R.id.sb_restaurant_button).performClick();

		Intent search = next(home);
		assertEquals(ExploreSearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals(5001, search.getIntExtra("type", 0));
		assertEquals("Lisbon", search.getStringExtra("locationName"));
		assertEquals("explore", search.getStringExtra("source"));
		assertTrue(search.getBooleanExtra("isCurrentLocation", false));
		// The location extra carries the fix itself: latitude 38.7223, checked to within 1e-6.
		assertEquals(38.7223, ((Location) search.getParcelableExtra("location")).getLatitude(), 1e-6);
		// The preloaded results are all restaurants, matching the category that was tapped.
		JSONArray preloaded = ZalrezaAPI.getResults(new JSONObject(search.getStringExtra("preloadedResults")));
		assertTrue(preloaded.length() > 0);
		for (int i = 0; i < preloaded.length(); i++) {
			assertEquals("Restaurant", preloaded.getJSONObject(i).getString("type"));
		}
	}

	@Test
	public void aboutTileOpensTheCitysEssentials() {
		inLisbon();
		ZalrezaMenuActivity home = home();
		// Waits for the background first, as the first test does before it checks the about tile.
		TestBackend.waitFor(() -> home.getBackground().getDrawable() != null);
		home.findViewById(R.id.sb_about_tile).performClick();

		Intent intent = next(home);
		// The about screen is a SimpleFragmentActivity whose fragment class comes in an extra; the
		// place is passed as id 100 and type City.
		assertEquals(AboutPlaceFragment.class.getName(), intent.getStringExtra("SimpleFragmentActivity.fragment"));
		assertEquals("100", intent.getStringExtra("placeId"));
		assertEquals("City", intent.getStringExtra("placeType"));
		Activity about = Robolectric.buildActivity(SimpleFragmentActivity.class, intent).setup().get();
		TestBackend.waitFor(() -> text(about, R.id.ap_place_name).length() > 0);
		assertEquals("Lisbon", text(about, R.id.ap_place_name));
		assertEquals("Seven hills over the Tagus river.", text(about, R.id.ap_description));
		assertEquals("LIS", ((TextView) about.findViewById(R.id.ap_airport_1).findViewById(R.id.ap_airport_code)).getText().toString());
		// The city has one airport, so the second airport row stays hidden.
		assertTrue(!shown(about, R.id.ap_airport_2));
		assertTrue(text(about, R.id.ap_when_to_go_text).contains("April to June"));
		assertTrue(shown(about, R.id.ap_photos_wrapper) && shown(about, R.id.ap_photo_3_wrapper));
	}

	@Test
	public void recentPhotosInviteAndPillsOpenTheirScreensAndALoginResumesTheReview() {
		inLisbon();
		ZalrezaMenuActivity home = home();
		home.findViewById(R.id.sb_recent_tile).performClick();
		Intent feed = next(home);
		assertEquals(TabbedFeedFragment.class.getName(), feed.getStringExtra("SimpleFragmentActivity.fragment"));
		// The recent tile opens the feed at tab index 1, filtered to region 100.
		assertEquals(1, feed.getIntExtra("initialTab", 0));
		assertEquals("100", feed.getStringExtra("region"));
		assertEquals("Lisbon", feed.getStringExtra("place"));

		// The invite tile has a large and a small variant; whichever one is shown gets tapped.
		home.findViewById(shown(home, R.id.sb_invite_tile) ? R.id.sb_invite_tile : R.id.sb_invite_tile_small).performClick();
		Intent invite = next(home);
		assertEquals(ContactPermissionFragment.class.getName(), invite.getStringExtra("SimpleFragmentActivity.fragment"));
		assertEquals(InviteFriendsMasMachoFragment.INVITE_MODE_SPLASH, invite.getIntExtra("invite_mode", 0));
		assertEquals("splashboard invite", invite.getStringExtra("invite_channel"));

		// logged out: the review pill asks for a login, and the login goes on to the review
		home.findViewById(R.id.sb_pill_review).performClick();
		// Logged out, the review pill opens the sign-up upsell with the review message instead of
		// starting a review.
		Dialog upsell = ShadowDialog.getLatestDialog();
		assertEquals(s(R.string.upsell_message_review),
				((TextView) upsell.findViewById(R.id.dialog_sign_up_message)).getText().toString());
		upsell.findViewById(R.id.dialog_sign_up_email).performClick();
		Intent loginIntent = next(home);
		Activity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
		((EditText) login.findViewById(R.id.login_email)).setText("ana@example.com");
		((EditText) login.findViewById(R.id.login_password)).setText("secret1");
		login.findViewById(R.id.login_email_button).performClick();
		TestBackend.waitFor(login::isFinishing);
		// The login's result code is handed back to the home, which then carries on with the
		// review by opening ExploreSearchActivity.
		shadowOf(home).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);
		assertEquals(ExploreSearchActivity.class.getName(), next(home).getComponent().getClassName());

		// With the storage permission granted, the postcard pill also goes on to
		// ExploreSearchActivity.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		home.findViewById(R.id.sb_pill_postcard).performClick();
		assertEquals(ExploreSearchActivity.class.getName(), next(home).getComponent().getClassName());
	}

	@Test
	public void expertiseTileShowsLevelProgressNextLevelAndLevelTenItsOwnRow() {
		// Logs in before the home starts, so the expertise tile has a user to show.
		TestBackend.login("ana@example.com", "secret1");
		inLisbon();
		ZalrezaMenuActivity home = home();
		TestBackend.waitFor(() -> text(home, R.id.sb_exp_headline2).length() > 0);
		assertEquals(s(R.string.sb_exp_level_place, "Lisbon"), text(home, R.id.sb_exp_headline1));
		// Three existing reviews in the city put the user at level 3, and the progress message
		// ends with the next level's name.
		assertEquals(": Explorer", text(home, R.id.sb_exp_headline2));
		assertEquals("3", text(home, R.id.sb_exp_current_level_index));
		assertTrue(text(home, R.id.sb_exp_progress_message).endsWith("Connoisseur"));
		assertTrue(shown(home, R.id.sb_exp_progress_layout) && !shown(home, R.id.sb_exp_top_level_layout));

		// 22 reviews more make 25 in Lisbon: the top level; a saved review tells the splashboard
		for (int i = 0; i < 22; i++) {
			reviewNewLisbonPlace(i);
		}
		// This broadcast is the one a saved review sends, and it makes the splashboard reload the
		// tile.
		home.sendBroadcast(new Intent("com.zalreza.gogodroid.update_review"));
		TestBackend.waitFor(() -> shown(home, R.id.sb_exp_top_level_layout));
		assertTrue(!shown(home, R.id.sb_exp_progress_layout));
		assertEquals("Enlightened", text(home, R.id.sb_exp_top_level_name));
		assertEquals("10", text(home, R.id.sb_exp_top_level_index));
		// At level 10 the top-level row replaces the progress row, and its message is formatted
		// with the user's first name.
		assertEquals(s(R.string.expertise_youre_a_rockstar, "Ana"), text(home, R.id.sb_exp_top_level_message));

		home.findViewById(R.id.sb_exp_tile).performClick();
		Intent ach = next(home);
		assertEquals(TabbedAchFragment.class.getName(), ach.getStringExtra("SimpleFragmentActivity.fragment"));
		assertEquals("100", ach.getStringExtra("region_id"));
		// The achievements screen gets region 100 and the logged-in user's id as strings.
		assertEquals("11", ach.getStringExtra("user_id"));
	}

	@Test
	public void leaderboardTileShowsFirstTimeForNewOrLoggedOutUsersAndRanksOtherwise() {
		inLisbon();
		ZalrezaMenuActivity home = home();
		// Logged out, the leaderboard tile shows its first-time variant, naming the city.
		TestBackend.waitFor(() -> shown(home, R.id.SplashLeaderboardFT));
		assertEquals(s(R.string.splashboard_leaderboard_first_time_message, "Lisbon"),
				text(home, R.id.leaderboardMessageFoldedFT));
		// a review saved while logged out refreshes the tile without a crash
		home.sendBroadcast(new Intent("com.zalreza.gogodroid.update_review"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(home, R.id.SplashLeaderboardFT));

		// Signs up a new user through the app's client and keeps the token as the app would, so
		// later homes run as that user.
		signedUp(call(cb -> ZalrezaAPI.getInstance().signUpWithEmail(aq(), "new@example.com", "secret9", "Nia", "Nunes", cb)));
		ZalrezaMenuActivity newUser = home();
		TestBackend.waitFor(() -> shown(newUser, R.id.SplashLeaderboardFT));
		assertTrue(!shown(newUser, R.id.SplashLeaderboardWithRanks));

		// One review in the city gives the new user rank 1, which switches the tile to its ranked
		// variant.
		reviewNewLisbonPlace(1);
		ZalrezaMenuActivity ranked = home();
		TestBackend.waitFor(() -> shown(ranked, R.id.SplashLeaderboardWithRanks));
		assertTrue(!shown(ranked, R.id.SplashLeaderboardFT));
		assertTrue(text(ranked, R.id.leaderBoardTitle).startsWith(s(R.string.local)));
		assertEquals("1", text(ranked, R.id.leaderBoardTextLeft));
		// The rank and its ordinal suffix sit in separate views: "1" and "st".
		assertEquals("st", text(ranked, R.id.leaderBoardTextLeftTh));
		ranked.findViewById(R.id.sb_leaderboard_tile).performClick();
		Intent board = next(ranked);
		assertEquals(LeaderboardTabbedFragment.class.getName(), board.getStringExtra("SimpleFragmentActivity.fragment"));
		assertEquals("100", board.getStringExtra("region_id"));
	}

	@Test
	public void weatherTileShowsTheTemperatureInTheChosenUnitAndOpensTheThemedWeatherScreen() throws Exception {
		inLisbon();
		ZalrezaMenuActivity home = home();
		TestBackend.waitFor(() -> shown(home, R.id.sb_large_weather_tile));
		// The tile starts in Fahrenheit: 61.
		assertEquals(s(R.string.fahrenheit_abbr, 61), text(home, R.id.sb_weather_text));

		home.findViewById(R.id.sb_large_weather_tile).performClick();
		Intent intent = next(home);
		assertEquals("Lisbon", intent.getStringExtra("placeName"));
		ActivityController<WeatherActivity> c = Robolectric.buildActivity(WeatherActivity.class, intent).setup();
		WeatherActivity weather = c.get();
		// getThemeResId is read through ReflectionHelpers; clear conditions give the light theme.
		assertEquals(R.style.Weather_Light, (int) ReflectionHelpers.callInstanceMethod(weather, "getThemeResId"));
		// Idling for 2 seconds lets the weather screen's delayed work fill in the temperature and
		// condition name.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(s(R.string.fahrenheit_abbr, 61), text(weather, R.id.weather_temperature));
		assertEquals("Sunny", text(weather, R.id.weather_temp_name));

		// the unit switch on the weather screen reaches the tile
		shadowOf(weather).clickMenuItem(7012);
		// The same reading in Celsius: (61 - 32) * 5 / 9 is about 16.1, which is shown as 16.
		assertEquals(s(R.string.celsius_abbr, 16), text(weather, R.id.weather_temperature));
		// Idling lets the unit change reach the home's tile.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(s(R.string.celsius_abbr, 16), text(home, R.id.sb_weather_text));

		// rain or code 2 darkens the screen
		JSONObject rain = new JSONObject(intent.getStringExtra("currentConditions")).put("weather_code", 5);
		Activity dark = Robolectric.buildActivity(WeatherActivity.class,
				new Intent(intent).putExtra("currentConditions", rain.toString())).setup().get();
		assertEquals(R.style.Weather_Dark, (int) ReflectionHelpers.callInstanceMethod(dark, "getThemeResId"));
	}

	@Test
	public void recosTilePagesThroughTheRecosAndCheckAll() throws Exception {
		inLisbon();
		ZalrezaMenuActivity home = home();
		TestBackend.waitFor(() -> shown(home, R.id.sb_recos_tile) && shown(home, R.id.sb_recos_page_indicator));
		ViewPager pager = (ViewPager) home.findViewById(R.id.sb_recos_viewpager);
		// Three pages: the two recos plus a last check-all page.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("Breakfast like a local", recoTitle(pager, 0));
		assertEquals("Sunset from the castle walls", recoTitle(pager, 1));

		// Idling for 11 seconds lets the tile's automatic paging move from page 0 to page 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(1, pager.getCurrentItem());

		// the first reco tapped shows the onboarding, later ones the full list
		page(pager, 1).performClick();
		Intent onboarding = next(home);
		assertEquals(RecoOnboardingFragment.class.getName(), onboarding.getStringExtra("SimpleFragmentActivity.fragment"));
		// The onboarding intent records which reco was tapped: position 1.
		assertEquals(1, onboarding.getIntExtra("start_position", -1));
		page(pager, 2).findViewById(R.id.splashboard_recos_check_all).performClick();
		Intent list = next(home);
		assertEquals(RecoFullListActivity.class.getName(), list.getComponent().getClassName());
		// Check all opens the full list at position 0 with both recos.
		assertEquals(0, list.getIntExtra("start_position", -1));
		assertEquals(2, new JSONArray(list.getStringExtra("recos")).length());
	}

	/**
	 * Finds the pager child for a position: either its tag equals the position, or, for the last
	 * position, it holds the check-all button. && binds tighter than ||, so the two conditions are
	 * alternatives. It returns null when neither matches.
	 */
	private static View page(ViewPager pager, int position) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View v = pager.getChildAt(i);
			if (pager.getAdapter().isViewFromObject(v, v) && Integer.valueOf(position).equals(v.getTag())
					|| position == pager.getAdapter().getCount() - 1 && v.findViewById(R.id.splashboard_recos_check_all) != null) {
				return v;
			}
		}
		return null;
	}

	private static String recoTitle(ViewPager pager, int position) {
		return ((TextView) page(pager, position).findViewById(R.id.splashboard_recos_title)).getText().toString();
	}
}
