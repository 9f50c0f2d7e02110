/*
 * Tests the trip screens end to end under Robolectric against a stub backend, logged in as one
 * user whose info is downloaded before each test. Screens are chained by following the intent each
 * one started (next). Outcomes are checked on the server through result, trip and named, or
 * through toasts, result codes and broadcasts. List contents are checked by laying a ListView out
 * and collecting its visible texts recursively (shown, texts, row), so assertions match what a
 * user would see rather than the adapter's data. Dialogs are driven through ShadowDialog, with the
 * main looper idled after each click so posted work runs. Two tests stop the server partway
 * through to check the failure toasts.
 */
package com.zalreza.gogodroid.trips;

import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.zalreza.gogodroid.ExploreSearchMapActivity;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.GogoGlobals;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.TestBackend;
import com.zalreza.gogodroid.exploresearch.ExploreCategoriesListActivity;
import com.zalreza.gogodroid.map.GogoMapActivity;
import com.zalreza.gogodroid.map.MapTest;
import com.zalreza.gogodroid.topic2.Topic2Activity;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TripsTest {

	/**
	 * A new server per test, assigned in startServer and stopped in stopServer.
	 */
	private BackendServer mServer;

	@Before
	public void startServer() {
		mServer = TestBackend.start();
		TestBackend.login("ana@example.com", "secret1");
		// Downloads the user info, then waits until it is set, so every test starts with it
		// already loaded.
		GogoDroidApplication.getApp().downloadUserInfo(null);
		TestBackend.waitFor(() -> GogoDroidApplication.getApp().userInfo != null);
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	/** The server's answer to the logged-in user. */
	private JSONObject result(String path) throws Exception {
		// The backend wraps each payload under a "result" key.
		return new JSONObject(TestBackend.call(mServer, path, null)).getJSONObject("result");
	}

	private JSONObject trip(String id) throws Exception {
		return result("api/trips/" + id).getJSONObject("trip");
	}

	/** The user's trip of that name, with its places. */
	private JSONObject named(String name) throws Exception {
		// Scans the user's trips for an exact name match, then fetches that trip by id for its
		// places. If names repeat, the first match wins.
		JSONArray trips = result("api/me/trips").getJSONArray("trips");
		for (int i = 0; i < trips.length(); i++) {
			if (trips.getJSONObject(i).getJSONObject("trip").getString("name").equals(name)) {
				return trip(trips.getJSONObject(i).getJSONObject("trip").getString("id"));
			}
		}
		// The failure message includes the whole trip list, to show which names were present.
		throw new AssertionError(name + " not in " + trips);
	}

	private static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// Unlike the tribe tests' helper, this one does not check the target class; next does that
		// before calling it.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The screen the activity started last, checked and started as the user would see it. */
	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		// Removes the started intent, so it cannot be followed twice.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return start(cls, next);
	}

	/** Trip 701's page once its places are in, then its edit screen opened from the trip header. */
	private static TripPropertiesActivity editTrip701FromItsHeader() {
		MyTripActivity trip = start(MyTripActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MyTripActivity.class).putExtra("id", 701L));
		// A non-null adapter marks the trip's places as loaded.
		TestBackend.waitFor(() -> ((ListView) trip.findViewById(R.id.trip_places_list_view)).getAdapter() != null);
		trip.findViewById(R.id.trip_plan_header).performClick();
		return next(trip, TripPropertiesActivity.class);
	}

	/** The texts of the list's rows as laid out on screen. */
	private static List<String> shown(ListView list) {
		// Exact 480 px width, unspecified height, then a 5000 px tall layout. Only rows that fit
		// in that height become children and get collected.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
		list.layout(0, 0, 480, 5000);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			texts(list.getChildAt(i), texts);
		}
		return texts;
	}

	private static void texts(View view, List<String> out) {
		// Collects only visible, non-empty TextViews. Visibility is not checked on groups, so a
		// visible text inside a hidden layout is still collected.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
			out.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** The laid-out row holding the text. */
	private static View row(ListView list, String text) {
		// Lays the list out first so children exist, then returns the first row whose texts
		// include an exact match.
		shown(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			List<String> texts = new ArrayList<String>();
			texts(list.getChildAt(i), texts);
			if (texts.contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(text + " not in " + shown(list));
	}

	/** Picks the date in the trip calendar that the button opens. */
	private static void pickDate(Activity screen, int button, int year, int month0, int day) {
		screen.findViewById(button).performClick();
		// Idles the main looper so the date dialog is showing before it is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		((org.holoeverywhere.app.DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().updateDate(year, month0, day);
		yes();
	}

	private static void yes() {
		// button1 is the dialog's positive button.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tripScreenShowsThePlacesAndItsMapShowsThemOnTheTripsMap() throws Exception {
		Trip2PlacesActivity screen = start(Trip2PlacesActivity.class,
				Trip2PlacesActivity.newIntent(RuntimeEnvironment.getApplication(), 701));
		ListView list = (ListView) screen.findViewById(R.id.trip2_places_list);
		TestBackend.waitFor(() -> list.getAdapter() != null);

		assertEquals("Lisbon long weekend", ((TextView) screen.findViewById(R.id.trip2_name)).getText().toString());
		List<String> rows = shown(list);
		// containsAll checks that the places are present, not their order.
		assertTrue(rows.toString(), rows.containsAll(List.of("Hotel Avenida", "Sao Jorge Castle", "Tasca da Esquina")));

		assertTrue(shadowOf(screen).clickMenuItem(1000));
		Intent map = shadowOf(screen).getNextStartedActivity();
		assertEquals(GogoMapActivity.class.getName(), map.getComponent().getClassName());
		// MapTest reads the map's pins; the test expects three, one for each place.
		List<String> pins = MapTest.pins(MapTest.start(map));
		assertTrue(pins.toString(), pins.size() == 3 && pins.toString().contains("Sao Jorge Castle"));
	}

	@Test
	public void myTripsGridOpensTheTripWithItsPlacesBySectionAndItsButtons() throws Exception {
		MyTripsActivity grid = start(MyTripsActivity.class, new Intent(RuntimeEnvironment.getApplication(), MyTripsActivity.class));
		android.widget.GridView trips = (android.widget.GridView) grid.findViewById(R.id.trips_grid);
		// Waits for the user's two trips, then clicks a fresh view of the first item, so the item
		// view's own click handler runs.
		TestBackend.waitFor(() -> trips.getAdapter().getCount() == 2);
		trips.getAdapter().getView(0, null, trips).performClick();

		MyTripActivity trip = next(grid, MyTripActivity.class);
		ListView list = (ListView) trip.findViewById(R.id.trip_places_list_view);
		TestBackend.waitFor(() -> list.getAdapter() != null);
		List<String> rows = shown(list);
		// The rows hold the trip name, the city and each section header from the string resources,
		// followed by that section's place.
		assertTrue(rows.toString(), rows.containsAll(List.of("Lisbon long weekend", "Lisbon", trip.getString(R.string.explore_hotels),
				"Hotel Avenida", trip.getString(R.string.explore_things), "Sao Jorge Castle",
				trip.getString(R.string.explore_restaurants), "Tasca da Esquina")));

		// The thumbs area opens the item info, while the main row opens the place page with the
		// place and trip ids.
		row(list, "Sao Jorge Castle").findViewById(R.id.thumbs_layout).performClick();
		TripItemInfoActivity info = next(trip, TripItemInfoActivity.class);
		assertTrue(shown((ListView) info.findViewById(R.id.trip_item_info_list)).contains("Great views at sunset."));

		row(list, "Sao Jorge Castle").findViewById(R.id.trip_place_main_row).performClick();
		Intent place = shadowOf(trip).getNextStartedActivity();
		assertEquals(Topic2Activity.class.getName(), place.getComponent().getClassName());
		assertEquals("3001", place.getStringExtra("placeId"));
		assertEquals(701, place.getLongExtra("tripId", 0));

		assertTrue(shadowOf(trip).clickMenuItem(MyTripActivity.MAP_ITEM));
		Intent map = shadowOf(trip).getNextStartedActivity();
		assertEquals(ExploreSearchMapActivity.class.getName(), map.getComponent().getClassName());
		// The map search extra is a JSON array with one entry for each of the trip's three places.
		assertEquals(3, new JSONArray(map.getStringExtra("search")).length());

		trip.findViewById(R.id.trip_plan_add_places_btn).performClick();
		Intent add = shadowOf(trip).getNextStartedActivity();
		assertEquals(ExploreCategoriesListActivity.class.getName(), add.getComponent().getClassName());
		assertEquals("100", add.getStringExtra("locationId"));
		// The add button passes the trip's location id and its current place ids as a JSON array.
		assertEquals(3, new JSONArray(add.getStringExtra("trip_place_ids")).length());
	}

	@Test
	public void removingAPlaceFromTheMoreDialogTakesItOffTheTrip() throws Exception {
		MyTripActivity trip = start(MyTripActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MyTripActivity.class).putExtra("id", 701L));
		ListView list = (ListView) trip.findViewById(R.id.trip_places_list_view);
		TestBackend.waitFor(() -> list.getAdapter() != null);

		// The row's more button opens a dialog; remove then asks for confirmation, which yes
		// gives.
		row(list, "Hotel Avenida").findViewById(R.id.trip_plan_row_more).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.trip_place_more_dialog_remove).performClick();
		yes();
		// Waits first for the success toast, then for the list to refresh without the hotel while
		// still showing the other places, and finally checks the server.
		TestBackend.waitFor(() -> trip.getString(R.string.trip_place_successfully_deleted).equals(ShadowToast.getTextOfLatestToast()));
		TestBackend.waitFor(() -> !shown(list).contains("Hotel Avenida") && shown(list).contains("Sao Jorge Castle"));
		assertFalse(trip("701").toString().contains("Hotel Avenida"));
	}

	@Test
	public void createTripFromTheGridWithDestinationDatesAndAnEditor() throws Exception {
		MyTripsActivity grid = start(MyTripsActivity.class, new Intent(RuntimeEnvironment.getApplication(), MyTripsActivity.class));
		assertTrue(shadowOf(grid).clickMenuItem(MyTripsActivity.ADD_ITEM));
		TripPropertiesActivity create = next(grid, TripPropertiesActivity.class);

		// Suggestions for the text as typed, and the picked row is the place sent.
		AutoCompleteTextView where = (AutoCompleteTextView) create.findViewById(R.id.create_trip_location);
		where.setText("Po");
		// Typing "Po" should bring exactly two city suggestions.
		TestBackend.waitFor(() -> where.getAdapter() != null && where.getAdapter().getCount() == 2);
		where.showDropDown();
		ListPopupWindow dropDown = ShadowListPopupWindow.getLatestListPopupWindow();
		// Measures and lays out the drop-down's list so it has rows to click; picking row 1 fills
		// in the trip name from Porto.
		dropDown.getListView().measure(0, 0);
		dropDown.getListView().layout(0, 0, 480, 800);
		dropDown.performItemClick(1);
		assertEquals("Going to Porto, Portugal",
				((TextView) create.findViewById(R.id.create_trip_name)).getText().toString());

		// Once a start date is set, the clear button shows.
		pickDate(create, R.id.create_trip_start_date_button, 2027, 4, 10);
		assertEquals(View.VISIBLE, create.findViewById(R.id.create_trip_clear).getVisibility());

		create.findViewById(R.id.create_trip_editors_wrapper).performClick();
		TripEditorsActivity editors = next(create, TripEditorsActivity.class);
		ListView people = (ListView) editors.findViewById(R.id.trip_editors_list);
		TestBackend.waitFor(() -> people.getAdapter().getCount() > 0);
		row(people, "Ben M.").performClick();
		shadowOf(editors).clickMenuItem(1);
		// The editors screen and the create screen are built separately, so the editors' result is
		// handed back to create by hand.
		shadowOf(create).receiveResult(shadowOf(create).peekNextStartedActivityForResult().intent,
				shadowOf(editors).getResultCode(), shadowOf(editors).getResultIntent());

		create.findViewById(R.id.actionbar_done).performClick();
		TestBackend.waitFor(create::isFinishing);
		assertEquals(GogoGlobals.TRIP_UPDATED, shadowOf(create).getResultCode());

		JSONObject made = named("Going to Porto, Portugal");
		// The end date is two days after the picked start (10 to 12 May), although no end date was
		// ever picked.
		assertEquals("Porto|2027-05-10T00:00:00Z|2027-05-12T00:00:00Z|Ben M.",
				made.getJSONObject("place").getString("name") + "|"
						+ made.getString("start_date") + "|" + made.getString("end_date") + "|"
						+ made.getJSONArray("editors").getJSONObject(0).getString("display_name"));
	}

	@Test
	public void editingFromTheTripHeaderSavesAndDeletingClosesTheTrip() throws Exception {
		MyTripActivity trip = start(MyTripActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MyTripActivity.class).putExtra("id", 701L));
		ListView list = (ListView) trip.findViewById(R.id.trip_places_list_view);
		TestBackend.waitFor(() -> list.getAdapter() != null);
		shown(list);
		// Position 0, the trip header row, opens the edit screen; the list was laid out first so
		// that child exists.
		list.performItemClick(list.getChildAt(0), 0, -1);
		ActivityController<TripPropertiesActivity> edit = Robolectric.buildActivity(TripPropertiesActivity.class,
				shadowOf(trip).getNextStartedActivity()).setup();
		assertEquals("Lisbon", ((TextView) edit.get().findViewById(R.id.create_trip_location)).getText().toString());

		// New name and start date, kept when the screen turns; the end moves to two days later.
		((EditText) edit.get().findViewById(R.id.create_trip_name)).setText("Lisbon in spring");
		// Month 3 is April, so the start becomes 1 April and the end moves to 3 April.
		pickDate(edit.get(), R.id.create_trip_start_date_button, 2027, 3, 1);
		// recreate rebuilds the activity, so the edits must survive saved state. From here on,
		// views are looked up through edit.get(), which returns the new instance.
		edit.recreate();
		edit.get().findViewById(R.id.actionbar_done).performClick();
		TestBackend.waitFor(edit.get()::isFinishing);
		assertEquals(GogoGlobals.TRIP_UPDATED, shadowOf(edit.get()).getResultCode());
		JSONObject saved = trip("701");
		assertEquals("Lisbon in spring|Lisbon|2027-04-01T00:00:00Z|2027-04-03T00:00:00Z", saved.getString("name") + "|"
				+ saved.getJSONObject("place").getString("name") + "|" + saved.getString("start_date") + "|"
				+ saved.getString("end_date"));

		trip.findViewById(R.id.trip_plan_header).performClick();
		TripPropertiesActivity delete = next(trip, TripPropertiesActivity.class);
		delete.findViewById(R.id.create_trip_delete_trip_btn).performClick();
		yes();
		TestBackend.waitFor(delete::isFinishing);
		assertEquals(GogoGlobals.TRIP_DELETED, shadowOf(delete).getResultCode());
		assertEquals(delete.getString(R.string.trip_delete_success), ShadowToast.getTextOfLatestToast());
		// The result is delivered to the trip screen by hand, and a deleted result makes it
		// finish.
		shadowOf(trip).receiveResult(shadowOf(trip).peekNextStartedActivityForResult().intent, GogoGlobals.TRIP_DELETED, null);
		assertTrue(trip.isFinishing());
	}

	@Test
	public void aPlaceGoesIntoAPickedTripOrANewOneAndTheActiveTripFollows() throws Exception {
		final List<String> heard = new ArrayList<String>();
		IntentFilter filter = new IntentFilter("com.zalreza.gogodroid.active_trip_update");
		filter.addAction("com.zalreza.gogodroid.trips.updateplacelist");
		// The receiver records only these two actions, in the order they arrive.
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent.getAction());
			}
		}, filter);
		// As the place page sends it.
		Intent pick = new Intent(RuntimeEnvironment.getApplication(), MyTripsSelectActivity.class)
				.putExtra("placeId", "2003").putExtra("placeType", "Restaurant").putExtra("placeTravelUnit", "Lisbon");
		MyTripsSelectActivity select = start(MyTripsSelectActivity.class, pick);
		android.widget.GridView trips = (android.widget.GridView) select.findViewById(R.id.trips_grid);
		TestBackend.waitFor(() -> trips.getAdapter().getCount() == 2);
		// Position 1 is trip 702. Picking it adds the place, makes that trip active with the
		// single place 2003, and sends one active-trip broadcast.
		trips.getAdapter().getView(1, null, trips).performClick();
		TestBackend.waitFor(select::isFinishing);
		assertTrue(trip("702").toString().contains("Pastelaria Belem"));
		assertEquals(702, GogoDroidApplication.getApp().mActiveTripId);
		assertEquals(List.of(2003L), GogoDroidApplication.getApp().mActiveTripPlaceIds);
		// Exactly one broadcast so far; picking an existing trip does not send the place-list
		// update.
		assertEquals(List.of("com.zalreza.gogodroid.active_trip_update"), heard);

		Intent create = new Intent(RuntimeEnvironment.getApplication(), TripPropertiesActivity.class)
				.putExtra("createTrip", true).putExtra("selectMode", true).putExtra("placeId", "2003")
				.putExtra("placeType", "Restaurant").putExtra("placeTravelUnit", "Lisbon");
		TripPropertiesActivity props = start(TripPropertiesActivity.class, create);
		EditText name = (EditText) props.findViewById(R.id.create_trip_name);
		// The trip name is filled in after the screen starts, so the test waits for it before
		// pressing done.
		TestBackend.waitFor(() -> "Going to Lisbon, Portugal".equals(name.getText().toString()));
		props.findViewById(R.id.actionbar_done).performClick();
		TestBackend.waitFor(props::isFinishing);
		assertEquals(props.getString(R.string.trip_place_success), ShadowToast.getTextOfLatestToast());
		// Creating the trip with the place sends the place-list update as the second broadcast.
		assertEquals("com.zalreza.gogodroid.trips.updateplacelist", heard.get(1));
		JSONObject made = named("Going to Lisbon, Portugal");
		assertEquals("Lisbon", made.getJSONObject("place").getString("name"));
		assertTrue(made.toString().contains("Pastelaria Belem"));
	}

	@Test
	public void withTheServerUnreachableDeletingAndPickingATripSayTheyFailed() throws Exception {
		// Both screens are opened and loaded before the server stops, so only the delete and the
		// pick meet an unreachable server.
		TripPropertiesActivity edit = editTrip701FromItsHeader();
		MyTripsSelectActivity select = start(MyTripsSelectActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MyTripsSelectActivity.class)
						.putExtra("placeId", "2003").putExtra("placeType", "Restaurant"));
		android.widget.GridView trips = (android.widget.GridView) select.findViewById(R.id.trips_grid);
		TestBackend.waitFor(() -> trips.getAdapter().getCount() == 2);
		mServer.stop();

		edit.findViewById(R.id.create_trip_delete_trip_btn).performClick();
		yes();
		TestBackend.waitFor(() -> edit.getString(R.string.trip_delete_error).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(edit.isFinishing());

		trips.getAdapter().getView(0, null, trips).performClick();
		TestBackend.waitFor(() -> select.getString(R.string.add_place_problems).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(select.isFinishing());
		// No trip became active after the failed pick.
		assertEquals(0, GogoDroidApplication.getApp().mActiveTripId);
	}

	@Test
	public void withTheServerUnreachableSavingAnEditedTripSaysItFailedAndKeepsTheEdits() throws Exception {
		TripPropertiesActivity edit = editTrip701FromItsHeader();
		((EditText) edit.findViewById(R.id.create_trip_name)).setText("Lisbon in spring");
		mServer.stop();

		edit.findViewById(R.id.actionbar_done).performClick();
		// The condition accepts either outcome, so the wait ends either way and the asserts below
		// show which one happened.
		TestBackend.waitForReplies(() -> edit.isFinishing()
				|| edit.getString(R.string.trip_edit_problems).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(edit.isFinishing());
		assertEquals(edit.getString(R.string.trip_edit_problems), ShadowToast.getTextOfLatestToast());
		// The typed name is kept and done stays enabled, so the user can retry.
		assertEquals("Lisbon in spring", ((TextView) edit.findViewById(R.id.create_trip_name)).getText().toString());
		assertTrue(edit.findViewById(R.id.actionbar_done).isEnabled());
	}

	@Test
	public void aDestinationTypedOverAPickedSuggestionIsRefusedNotSavedAsThePickedPlace() throws Exception {
		TripPropertiesActivity create = start(TripPropertiesActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TripPropertiesActivity.class).putExtra("createTrip", true));
		AutoCompleteTextView where = (AutoCompleteTextView) create.findViewById(R.id.create_trip_location);
		where.setText("Po");
		// Waits for the first cities search before opening the suggestions.
		TestBackend.waitForReply(mServer, "GET", "/api/search/cities", 1);
		where.showDropDown();
		ListPopupWindow dropDown = ShadowListPopupWindow.getLatestListPopupWindow();
		dropDown.getListView().measure(0, 0);
		dropDown.getListView().layout(0, 0, 480, 800);
		dropDown.performItemClick(1);
		// Picking a suggestion sets the field to the place's full name.
		assertEquals("Porto, Portugal", where.getText().toString());

		// Another destination typed, its suggestions shown, none picked.
		where.setText("Lisbon");
		// Waits until more city searches have been answered for the new text, so its suggestions
		// exist before done is pressed.
		TestBackend.waitForReply(mServer, "GET", "/api/search/cities", 3);
		create.findViewById(R.id.actionbar_done).performClick();
		// The typed destination no longer matches the picked suggestion, so saving is refused with
		// a toast and the screen stays open.
		assertEquals(create.getString(R.string.invalid_trip_destination), ShadowToast.getTextOfLatestToast());
		assertFalse(create.isFinishing());
	}
}
