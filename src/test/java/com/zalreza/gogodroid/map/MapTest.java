/*
 * Robolectric tests that drive the map screen against a test backend server, plus public static
 * helpers that MiniCardTest also calls. The helpers build a search screen and wait for its rows,
 * tap its map button and build the map activity from the intent it started, and then run the main
 * looper's clock so animations and waits finish. Pins are read from the GoogleMap by reflection,
 * and the shown card is the pager child whose left edge matches the pager's scroll. Touches are
 * sent as a down, up to ten moves and an up. The tests check pins, titles, card text, the sliding
 * panel's state and the intents each screen starts.
 */
package com.zalreza.gogodroid.map;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.TestBackend;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.exploresearch.ExploreSearchActivity;
import com.zalreza.gogodroid.minitopic.SlidingUpPanelLayout.PanelState;
import com.zalreza.gogodroid.topic2.Topic2Activity;
import com.zalreza.utilities.maps.TouchableMapFragment;
import com.zalreza.utilities.ui.GogoBaseEndlessAdapter;
import com.zalreza.utilities.ui.GogoViewPager;

import org.json.JSONObject;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

	private BackendServer mServer;

	@Before
	public void startServer() {
		// A new server is started before every test, so the reply counts that waitForTrips waits
		// for begin at this server's first request.
		mServer = TestBackend.start();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	/** The search for a category in Lisbon, as the splashboard's tiles start it, with its rows loaded. */
	public static AppCompatActivity search(int type) {
		// Only the type changes between callers. The other extras always name Lisbon, location id
		// 100 of place type City, not the current location, so the backend answers with the same
		// places each time.
		return search(new Intent(RuntimeEnvironment.getApplication(), ExploreSearchActivity.class).putExtra("type", type)
				.putExtra("source", "explore").putExtra("locationName", "Lisbon").putExtra("previous_screen", "explore")
				.putExtra("isCurrentLocation", false).putExtra("locationId", "100").putExtra("placeType", "City"));
	}

	public static AppCompatActivity search(Intent intent) {
		// setup() runs create, start and resume, so the search request is already out when the
		// wait below begins.
		AppCompatActivity search = Robolectric.buildActivity(ExploreSearchActivity.class, intent).setup().get();
		GridView grid = (GridView) search.findViewById(R.id.explore_search_listview);
		// Polls the wrapped adapter, which holds the places, not the endless wrapper around it. It
		// returns once at least one row has loaded.
		TestBackend.waitFor(() -> ((GogoBaseEndlessAdapter) grid.getAdapter()).getWrappedAdapter().getCount() > 0);
		return search;
	}

	/** Taps the search screen's map button and starts the map it asks for. */
	public static AppCompatActivity openMap(AppCompatActivity search) {
		search.findViewById(R.id.search_map_button).performClick();
		// The map is started for result, so a test can later hand the map's result back to the
		// search. Clearing the queue stops a later getNextStartedActivity in the test from
		// returning this map intent.
		Intent intent = shadowOf(search).getNextStartedActivityForResult().intent;
		shadowOf(search).clearNextStartedActivities();
		return start(intent);
	}

	public static AppCompatActivity start(Intent intent) {
		// visible() attaches and lays out the window. page() needs child positions, and the touch
		// helpers need views that take events.
		AppCompatActivity map = Robolectric.buildActivity(GogoMapActivity.class, intent).setup().visible().get();
		settle();
		return map;
	}

	/** Lets the looper's clock run on, for animations and the map's settle wait. */
	public static void settle() {
		// Runs 1500 ms of looper time. start, touch and waitForTrips all end with this, so a
		// change that takes longer than this to appear would need a longer idle here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
	}

	public static GoogleMap googleMap(Activity map) {
		// The fragment is found by its tag. If no fragment has that tag, the lookup returns null
		// and calling getMap on it throws a NullPointerException.
		return ((TouchableMapFragment) ((AppCompatActivity) map).getSupportFragmentManager().findFragmentByTag("TouchableMapFragment")).getMap();
	}

	@SuppressWarnings("unchecked")
	public static List<Marker> markers(Activity map) {
		try {
			// getDeclaredMethod plus setAccessible also reaches a non-public method. Any
			// reflection failure is wrapped in an AssertionError, which fails the test that asked
			// for the markers.
			Method m = GoogleMap.class.getDeclaredMethod("getMarkers");
			m.setAccessible(true);
			return (List<Marker>) m.invoke(googleMap(map));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static List<String> pins(Activity map) {
		// Each marker becomes title:snippet, in marker order. A marker titled X with snippet
		// Restaurant gives "X:Restaurant", a list place gives "X:list:Hotel", and a marker with
		// neither gives "null:null".
		List<String> pins = new ArrayList<String>();
		for (Marker m : markers(map)) {
			pins.add(m.getTitle() + ":" + m.getSnippet());
		}
		return pins;
	}

	public static Marker marker(Activity map, String title) {
		// Returns the first marker with this title. Calling equals on the wanted title means a
		// marker with a null title is skipped without throwing.
		for (Marker m : markers(map)) {
			if (title.equals(m.getTitle())) {
				return m;
			}
		}
		throw new AssertionError("no pin " + title);
	}

	public static int pinWidth(Marker m) {
		// Width in pixels of the icon's bitmap. The tests expect the selected pin to be wider than
		// the others.
		return m.getIcon().toBitmap(RuntimeEnvironment.getApplication()).getWidth();
	}

	public static GogoViewPager pager(Activity map) {
		return (GogoViewPager) map.findViewById(R.id.mini_topic_viewpager);
	}

	/** The card the pager shows. */
	public static View page(Activity map) {
		GogoViewPager pager = pager(map);
		// More than one page can be a child of the pager at once. The shown page is the child
		// whose left edge equals scrollX: with 320 px pages and scrollX 320, this returns the
		// child at left 320.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return pager.getChildAt(i);
			}
		}
		// Fails when no child lines up, for example after a swipe that computeScroll has not
		// settled yet.
		throw new AssertionError("no card");
	}

	public static String card(Activity map) {
		return ((TextView) page(map).findViewById(R.id.mini_topic_place_name)).getText().toString();
	}

	/**
	 * Logged in, the map asks for the user's trips and, when it has no trip yet (nearby), for the
	 * trip near it (the first such lookups on this server); it may then load a trip, its refresh
	 * item showing meanwhile, and rebuild its cards: lets that run out.
	 */
	public static void waitForTrips(BackendServer server, AppCompatActivity map, boolean nearby) {
		// Waits for the first reply to each path on this server, as the Javadoc describes.
		TestBackend.waitForReply(server, "GET", "/api/me/trips", 1);
		if (nearby) {
			TestBackend.waitForReply(server, "GET", "/api/me/trips/local", 1);
		}
		settle(); // the trips spinner reports its selection on layout, which loads that trip
		MenuItem refresh = shadowOf(map).getOptionsMenu().findItem(1001); // GogoMapFragment.MENU_ITEM_REFRESH
		// The refresh item is visible while a trip loads, so its hiding marks the load's end. The
		// final settle lets the rebuilt cards lay out.
		TestBackend.waitFor(() -> !refresh.isVisible());
		settle();
	}

	public static PanelState panel(Activity map) {
		// Looks up the map fragment by tag. The tests below expect COLLAPSED after a search opens
		// the map, HIDDEN for a single place and ANCHORED after a tap on a card.
		return ((GogoMapFragment) ((AppCompatActivity) map).getSupportFragmentManager().findFragmentByTag("GogoMapFragment"))
				.getSlidingUpPanelLayout().getPanelState();
	}

	public static void touch(View view, float x, float y, float toX, float toY) {
		// Every event shares the down time t, and the up is timed 50 ms later.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// A tap, with the same start and end, sends only a down and an up, with no moves.
		if (x != toX || y != toY) {
			for (int i = 1; i <= 10; i++) {
				// Ten evenly spaced moves end exactly at the target. Going from x 300 to 20, x
				// steps 272, 244, 216 and on down to 20.
				view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + (toX - x) * i / 10, y + (toY - y) * i / 10, 0));
			}
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, toY, 0));
		settle();
	}

	public static View mapView(Activity map) {
		return ((AppCompatActivity) map).getSupportFragmentManager().findFragmentByTag("TouchableMapFragment").getView();
	}

	public static void tapPin(Activity map, String title) {
		// Projects the pin's map position to screen pixels. The touch then lands 4 px above that
		// point, with no movement, so it is a tap.
		Point p = googleMap(map).getProjection().toScreenLocation(marker(map, title).getPosition());
		touch(mapView(map), p.x, p.y - 4, p.x, p.y - 4);
	}

	@Test
	public void searchResultsOpenAMapWithAPinPerPlaceTheFirstCardAndTheCategoryTitle() {
		AppCompatActivity map = openMap(search(5001));

		assertEquals("[Cervejaria do Largo:Restaurant, Pastelaria Belem:Restaurant, Tasca da Esquina:Restaurant]",
				pins(map).toString());
		assertEquals("Places to eat in Lisbon", map.getSupportActionBar().getTitle().toString());
		assertEquals("Cervejaria do Largo", card(map));
		assertEquals(PanelState.COLLAPSED, panel(map));
	}

	@Test
	public void thePlacePageMapShowsItsStarAndNameAndOffersDirections() {
		Activity page = Robolectric.buildActivity(Topic2Activity.class, Topic2Activity.newIntent(RuntimeEnvironment.getApplication(), "3001", "Attraction")).setup().get();
		// The title text filling in shows that the place's details have arrived. Only then is the
		// map button clicked.
		TestBackend.waitFor(() -> ((TextView) page.findViewById(R.id.topic2_title)).getText().length() > 0);
		ResolveInfo mapsApp = new ResolveInfo();
		mapsApp.activityInfo = new ActivityInfo();
		mapsApp.activityInfo.packageName = "com.google.android.apps.maps";
		mapsApp.activityInfo.name = "com.google.android.maps.MapsActivity";
		// Registers an app that resolves a maps VIEW intent on the package manager before the map
		// button is clicked.
		shadowOf(page.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps")), mapsApp);
		page.findViewById(R.id.topic2_map_button).performClick();
		AppCompatActivity map = start(shadowOf(page).getNextStartedActivity());

		// A single place's map has one marker with no title or snippet, so its position is checked
		// instead, to within 1e-4.
		assertEquals("[null:null]", pins(map).toString());
		assertEquals(38.7139, markers(map).get(0).getPosition().latitude, 1e-4);
		assertEquals("Sao Jorge Castle", map.getSupportActionBar().getTitle().toString());
		assertEquals(PanelState.HIDDEN, panel(map));

		// Clicks menu item 1002 by id. The started intent's data must be a maps URL with the
		// place's latitude first in daddr.
		shadowOf(map).clickMenuItem(1002);
		assertTrue(shadowOf(map).getNextStartedActivity().getDataString().startsWith("http://maps.google.com/maps?daddr=38.7139"));
	}

	@Test
	public void tappingPinsSwipingCardsAndTappingThePanelBrowseThePlaces() {
		AppCompatActivity map = openMap(search(5001));

		// A leftward drag on the pager, from x 300 to 20, moves to the next card.
		touch(pager(map), 300, 60, 20, 60);
		// The card text is read only after this step has settled the pager.
		pager(map).computeScroll(); // a drawn frame's step: the swiped pager settles on its page
		assertEquals("Pastelaria Belem", card(map));
		// The camera follows the new card: its target longitude must match the second place to
		// within 1e-4.
		assertEquals(-9.2032, googleMap(map).getCameraPosition().target.longitude, 1e-4);
		assertTrue(pinWidth(marker(map, "Pastelaria Belem")) > pinWidth(marker(map, "Cervejaria do Largo")));

		// Tapping the third pin jumps straight to its card and makes that pin the wider one.
		tapPin(map, "Tasca da Esquina");
		assertEquals("Tasca da Esquina", card(map));
		assertTrue(pinWidth(marker(map, "Tasca da Esquina")) > pinWidth(marker(map, "Pastelaria Belem")));

		// A motionless tap on the card anchors the panel. The rightward drag after it goes back
		// one card.
		touch(pager(map), 100, 20, 100, 20);
		assertEquals(PanelState.ANCHORED, panel(map));
		touch(pager(map), 20, 60, 300, 60);
		pager(map).computeScroll();
		assertEquals("Pastelaria Belem", card(map));
		// The first back only collapses the anchored panel. The activity finishes only on the
		// second back.
		map.onBackPressed();
		assertEquals(PanelState.COLLAPSED, panel(map));
		assertTrue(!map.isFinishing());
		map.onBackPressed();
		assertTrue(map.isFinishing());
	}

	@Test
	public void switchingCategoryAndMovingTheMapSearchTheAreaAndTheSearchScreenTakesTheResult() {
		AppCompatActivity search = search(5001);
		AppCompatActivity map = openMap(search);

		// The play button switches the category: the pins become attractions and the title changes
		// to match.
		map.findViewById(R.id.play_button).performClick();
		TestBackend.waitFor(() -> pins(map).contains("Sao Jorge Castle:Attraction"));
		assertEquals("[Sao Jorge Castle:Attraction, Belem Tower:Attraction]", pins(map).toString());
		assertEquals("Things to do in Lisbon", map.getSupportActionBar().getTitle().toString());

		// Dragging the map from (300,300) to (100,400) pans it, and the area is searched again,
		// adding a pin.
		touch(mapView(map), 300, 300, 100, 400);
		TestBackend.waitFor(() -> pins(map).contains("Oceanarium:Attraction"));

		// Two rightward drags move the map to an area with no results. The pins clear and the
		// refresh text shows the no-data message.
		touch(mapView(map), 0, 300, 300, 300);
		touch(mapView(map), 0, 300, 300, 300);
		TestBackend.waitFor(() -> pins(map).isEmpty());
		assertEquals(map.getString(R.string.map_no_data_banner_message), ((TextView) map.findViewById(R.id.refresh_text)).getText().toString());

		touch(mapView(map), 300, 300, 0, 300);
		TestBackend.waitFor(() -> pins(map).contains("Belem Tower:Attraction"));
		// Back finishes the map with a result. Robolectric does not deliver that result on its
		// own, so the test passes the result intent to the search screen, which reloads its rows
		// and title with the map's category.
		map.onBackPressed();
		shadowOf(search).receiveResult(map.getIntent(), Activity.RESULT_OK, shadowOf(map).getResultIntent());
		GridView grid = (GridView) search.findViewById(R.id.explore_search_listview);
		android.widget.ListAdapter rows = ((GogoBaseEndlessAdapter) grid.getAdapter()).getWrappedAdapter();
		TestBackend.waitFor(() -> rows.getCount() > 0);
		// getView builds the first row so its place name can be read.
		View row = rows.getView(0, null, grid);
		assertEquals("Belem Tower", ((TextView) row.findViewById(R.id.search_rowlayout_place_name)).getText().toString());
		assertEquals("Things to do", search.getSupportActionBar().getTitle().toString());
	}

	/** Posts a form to the backend stand-in, as another screen or device would, and returns the reply. */
	public static JSONObject post(BackendServer server, String path, String token, String form) throws Exception {
		// TestBackend.call sends the form with the given token, which may be null. The reply is
		// parsed as a JSON object, so a reply that is not JSON throws.
		return new JSONObject(TestBackend.call(server, path, token, form));
	}

	@Test
	public void myListAsksForALoginThenShowsTheNearbyTripsPlacesAndTheSpinnerSwitchesTrips() throws Exception {
		AppCompatActivity map = openMap(search(5001));
		// While logged out, the bookmark button shows the trips sign-up dialog. Its email option
		// starts a login screen for result, and that intent is kept so the test can answer it.
		map.findViewById(R.id.bookmark_button).performClick();
		Dialog upsell = ShadowDialog.getLatestDialog();
		assertEquals(map.getString(R.string.upsell_message_trips), ((TextView) upsell.findViewById(R.id.dialog_sign_up_message)).getText().toString());
		upsell.findViewById(R.id.dialog_sign_up_email).performClick();
		Intent login = shadowOf(map).getNextStartedActivityForResult().intent;

		// The login happens on the backend side. RESULT_OK with no data then plays the login
		// screen's return, which makes the map fetch the user's trips.
		TestBackend.login("ana@example.com", "secret1");
		shadowOf(map).receiveResult(login, Activity.RESULT_OK, null);
		Spinner trips = (Spinner) map.getSupportActionBar().getCustomView().findViewById(R.id.toolbar_spinner);
		TestBackend.waitFor(() -> pins(map).contains("Hotel Avenida:list:Hotel"));
		// The list's places join the search pins with a list: prefix. A place that is both found
		// and on the list keeps one pin with the list snippet: the third restaurant now reads
		// list:Restaurant.
		assertEquals("[Cervejaria do Largo:Restaurant, Pastelaria Belem:Restaurant, Hotel Avenida:list:Hotel, Sao Jorge Castle:list:Attraction, Tasca da Esquina:list:Restaurant]",
				pins(map).toString());
		assertEquals("Lisbon long weekend", trips.getSelectedItem().toString());
		// The spinner holds two trips, with the nearby one selected.
		assertEquals(2, trips.getCount());

		trips.setSelection(1);
		TestBackend.waitFor(() -> pins(map).contains("Livraria Lello:list:Attraction"));

		// A trip created on the server does not show until the update-trip-list broadcast arrives.
		// After it, the spinner holds three trips.
		post(mServer, "api/trips", ZalrezaAPI.getInstance().token, "name=Sintra+day&place_id=100&place_type=City");
		map.sendBroadcast(new Intent("com.zalreza.gogodroid.trips.updatetriplist"));
		TestBackend.waitFor(() -> trips.getCount() == 3);
	}

	@Test
	public void aTripsSearchOpensTheMapOnTheTripsPlacesAndHandsTheirIdsBack() {
		TestBackend.login("ana@example.com", "secret1");
		// The trip_id and trip_place_ids extras make this a trip's search. The map then adds the
		// trip's places and hides the bookmark button.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExploreSearchActivity.class).putExtra("type", 5001)
				.putExtra("source", "explore").putExtra("locationName", "Lisbon").putExtra("locationId", "100")
				.putExtra("placeType", "City").putExtra("trip_id", "701").putExtra("trip_place_ids", "[\"1001\",\"3001\",\"2002\"]");
		AppCompatActivity map = openMap(search(intent));

		TestBackend.waitFor(() -> pins(map).contains("Hotel Avenida:list:Hotel"));
		assertEquals(View.GONE, map.findViewById(R.id.bookmark_button).getVisibility());
		map.onBackPressed();
		Intent result = shadowOf(map).getResultIntent();
		// Back hands both extras back unchanged. They are joined with a space here so one
		// assertion checks both.
		assertEquals("701 [\"1001\",\"3001\",\"2002\"]", result.getStringExtra("trip_id") + " " + result.getStringExtra("trip_place_ids"));
	}
}
