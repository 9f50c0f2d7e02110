/*
 * Drives the explore search screen end to end against the local backend: its rows with distances,
 * prices and trip markers, paging, the filter and sort, the map, global search, and the category
 * list that opens it. Intents are built as the splashboard's tiles build them, either for a city
 * by id or for a given location. start builds the screen and waits on the endless adapter's
 * wrapped count. rows draws every result row, so tests can read its text views. open and back
 * drive a screen started for a result and hand its result to the screen that started it. Some
 * tests post to or read from the backend directly to set up or check state.
 */
package com.zalreza.gogodroid.exploresearch;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.squareup.timessquare.CalendarPickerView;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.GogoGlobals;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.TestBackend;
import com.zalreza.gogodroid.managers.HotelsDatesManager;
import com.zalreza.gogodroid.map.GogoMapActivity;
import com.zalreza.gogodroid.topic2.Topic2Activity;
import com.zalreza.gogodroid.tribes.SelectTribesActivity;
import com.zalreza.gogodroid.trips.MyTripsSelectActivity;
import com.zalreza.utilities.app.SimpleFragmentActivity;
import com.zalreza.utilities.ui.GogoBaseEndlessAdapter;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExploreSearchTest {

	private BackendServer mServer;

	@Before
	public void startServer() {
		mServer = TestBackend.start();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	/** The search as the splashboard's tiles start it for a city. */
	private static Intent citySearch(int type) {
		// Extras for Lisbon with id 100; putExtra returns this same Intent, so callers add to or
		// override its extras in place.
		return new Intent(RuntimeEnvironment.getApplication(), ExploreSearchActivity.class).putExtra("type", type)
				.putExtra("source", "explore").putExtra("locationName", "Lisbon").putExtra("previous_screen", "explore")
				.putExtra("isCurrentLocation", false).putExtra("locationId", "100").putExtra("placeType", "City");
	}

	/** The search as the splashboard's tiles start it for the current location. */
	private static Intent nearHere(int type) {
		Location here = new Location("gps");
		here.setLatitude(38.7223);
		here.setLongitude(-9.1393);
		// Same extras, but with isCurrentLocation true and a Location at central Lisbon;
		// locationId is removed, so the search has only coordinates to place it.
		Intent intent = citySearch(type).putExtra("isCurrentLocation", true).putExtra("location", here);
		intent.removeExtra("locationId");
		return intent;
	}

	/** Starts the search screen and waits until it shows at least min rows. */
	private static AppCompatActivity start(Intent intent, int min) {
		AppCompatActivity activity = Robolectric.buildActivity(ExploreSearchActivity.class, intent).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.explore_search_listview);
		// Waits on the wrapped adapter's count, the one rows also uses, rather than on the endless
		// wrapper's own count.
		TestBackend.waitFor(() -> ((GogoBaseEndlessAdapter) grid.getAdapter()).getWrappedAdapter().getCount() >= min);
		return activity;
	}

	/** The rows the grid shows, drawn by its adapter. */
	private static List<View> rows(AppCompatActivity activity) {
		GridView grid = (GridView) activity.findViewById(R.id.explore_search_listview);
		List<View> rows = new ArrayList<View>();
		// Stays below the wrapped count, so reading rows never draws the wrapper's last position,
		// the one the paging test draws to load more; null convertView gives each row its own
		// view.
		int n = ((GogoBaseEndlessAdapter) grid.getAdapter()).getWrappedAdapter().getCount();
		for (int i = 0; i < n; i++) {
			rows.add(grid.getAdapter().getView(i, null, grid));
		}
		return rows;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void restaurantsNearTheCurrentLocationShowRowsAndEmptyAndOfflineSearchesShowTheirViews() {
		// Type 5001 near the current location; the screen must title it Restaurants, and the first
		// row's distance is measured from the given coordinates, shown as 0.6 mi.
		Intent intent = nearHere(5001);
		AppCompatActivity activity = start(intent, 3);

		assertEquals("Restaurants", activity.getSupportActionBar().getTitle().toString());
		assertEquals("near Lisbon", activity.getSupportActionBar().getSubtitle().toString());
		View first = rows(activity).get(0);
		assertEquals("Cervejaria do Largo", text(first, R.id.search_rowlayout_place_name));
		assertEquals("0.6 mi", text(first, R.id.search_rowlayout_distance));
		assertEquals("$$$$", text(first, R.id.search_rowlayout_price_range));
		assertEquals("2 reviews", text(first, R.id.search_rowlayout_place_total_reviews));
		assertEquals("Foodie", text(first, R.id.search_rowlayout_tribe1));
		assertEquals("Sorted by Best match", ((TextView) activity.findViewById(R.id.search_filter_textview)).getText().toString());

		// putExtra changes the same intent, so the offline screen below also searches for "zzz";
		// min 0 makes start return at once, and the empty view is awaited instead.
		AppCompatActivity none = start(intent.putExtra("searchTerm", "zzz"), 0);
		TestBackend.waitFor(() -> none.findViewById(R.id.search_empty).getVisibility() == View.VISIBLE);
		assertEquals("zzz", none.getSupportActionBar().getTitle().toString());

		// With no active network, the next screen must show its no-connection view and hide the
		// grid right after setup, with no wait.
		shadowOf((ConnectivityManager) none.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AppCompatActivity offline = Robolectric.buildActivity(ExploreSearchActivity.class, intent).setup().get();
		assertEquals(View.VISIBLE, offline.findViewById(R.id.explore_search_no_connection).getVisibility());
		assertEquals(View.GONE, offline.findViewById(R.id.explore_search_listview).getVisibility());
	}

	@Test
	public void hotelsForChosenDatesWaitOutThe202sAndGetLivePrices() {
		// Check-in and check-out as epoch seconds 172800 apart, i.e. two days at 86400 s a day,
		// stored for Lisbon before the hotel search starts.
		HotelsDatesManager.setHotelDates("Lisbon", "1800000000", "1800172800");
		AppCompatActivity activity = start(citySearch(5002), 3);

		// The first row's price is empty at first and filled by a later reply, so the test waits
		// for any text before comparing the amount.
		TestBackend.waitFor(() -> !text(rows(activity).get(0), R.id.search_rowlayout_price).isEmpty());
		assertEquals("$312", text(rows(activity).get(0), R.id.search_rowlayout_price));
	}

	@Test
	public void scrollingToTheListsEndLoadsTheNextPage() throws Exception {
		// Posts 18 attractions near Lisbon's coordinates; each POST must return 200 before the
		// search starts.
		for (int i = 0; i < 18; i++) {
			HttpURLConnection c = (HttpURLConnection) new URL(mServer.baseUrl() + "api/places").openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(("type=Attraction&lat=38.71&lng=-9.14&name=Sight+" + i).getBytes(StandardCharsets.UTF_8));
			assertEquals(200, c.getResponseCode());
		}
		// The first page must reach at least 20 rows; a single extra row, 21 in all, can only come
		// from loading the next page.
		AppCompatActivity activity = start(citySearch(5003), 20);
		GridView grid = (GridView) activity.findViewById(R.id.explore_search_listview);
		// Drawing the wrapper's last position is what asks the endless adapter for the next page.
		grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid);
		TestBackend.waitFor(() -> rows(activity).size() == 21);
	}

	@Test
	public void tappingAHotelRowOpensThePlaceWithTheRowsRateAndAPostedPhotoShowsOnReturn() {
		AppCompatActivity activity = start(citySearch(5002), 3);
		GridView grid = (GridView) activity.findViewById(R.id.explore_search_listview);

		View first = rows(activity).get(0);
		// Clicks the first row at position 0 with id 0.
		grid.performItemClick(first, 0, 0);

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Topic2Activity.class.getName(), next.getComponent().getClassName());
		// The place intent carries the row's place id, and its hotelPrice, formatted with
		// hotel_price, must equal the price text the row shows.
		assertEquals("1003", next.getStringExtra("placeId"));
		// the stand-in's rate for tomorrow: dearer on Friday and Saturday nights
		assertEquals(((TextView) first.findViewById(R.id.search_rowlayout_price)).getText().toString(),
				activity.getString(R.string.hotel_price, next.getStringExtra("hotelPrice")));
		// The booking URL points at the backend's booking path for the same place.
		assertTrue(next.getStringExtra("hotelBookingUrl").startsWith(mServer.baseUrl() + "book/hotel/1003?"));

		// The user posts a photo on the place page, as Topic2Fragment hands it over, and comes back.
		Bitmap postcard = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// The postcard is set on the app and the fragment tagged EXPLORESEARCH is resumed by hand,
		// as on return; assertSame then demands the very same Bitmap object in the row.
		GogoDroidApplication.getApp().mPostcardForExploreSearch = postcard;
		activity.getSupportFragmentManager().findFragmentByTag("EXPLORESEARCH").onResume();
		ImageView photo = (ImageView) row(activity, "Tagus River Suites").findViewById(R.id.search_rowlayout_place_image);
		assertSame(postcard, ((BitmapDrawable) photo.getDrawable()).getBitmap());
	}

	/** The row the grid shows for the place. */
	private static View row(AppCompatActivity activity, String name) {
		for (View row : rows(activity)) {
			if (text(row, R.id.search_rowlayout_place_name).equals(name)) {
				return row;
			}
		}
		// Fails with the missing name as the message when no drawn row has it.
		throw new AssertionError(name);
	}

	private String get(String path) throws Exception {
		// Four-argument call with null token and null form: a GET with no Authorization header.
		return TestBackend.call(mServer, path, null, null);
	}

	@Test
	public void bookmarkAddsToTheTripAndCheckmarkRemovesFromIt() throws Exception {
		TestBackend.login("ana@example.com", "secret1");
		// The trip already lists 1001, 3001 and 2002, so the row for place 1001 starts with its
		// checkmark shown.
		AppCompatActivity activity = start(citySearch(5002).putExtra("trip_id", "701")
				.putExtra("trip_place_ids", "[1001,3001,2002]"), 3);
		assertEquals(View.VISIBLE, row(activity, "Hotel Avenida").findViewById(R.id.search_rowlayout_remove_trip).getVisibility());

		row(activity, "Alfama Guest House").findViewById(R.id.search_rowlayout_add_to_trip).performClick();
		TestBackend.waitFor(() -> activity.getString(R.string.trip_place_success).equals(ShadowToast.getTextOfLatestToast()));
		// the trip's other places keep their checkmark
		assertEquals(View.VISIBLE, row(activity, "Hotel Avenida").findViewById(R.id.search_rowlayout_remove_trip).getVisibility());
		row(activity, "Hotel Avenida").findViewById(R.id.search_rowlayout_remove_trip).performClick();
		TestBackend.waitFor(() -> activity.getString(R.string.place_remove_success_trip).equals(ShadowToast.getTextOfLatestToast()));

		String trip = get("api/trips/701");
		// Adding the guest house must add 1002 to the trip, and removing the checked row must drop
		// 1001.
		assertTrue(trip, trip.contains("\"1002\"") && !trip.contains("\"1001\""));
		// The row just added now shows its checkmark too.
		assertEquals(View.VISIBLE, row(activity, "Alfama Guest House").findViewById(R.id.search_rowlayout_remove_trip).getVisibility());
	}

	@Test
	public void bookmarkWithoutATripAsksToLogInThenPicksATripAndTheRowHearsOfIt() throws Exception {
		AppCompatActivity activity = start(citySearch(5003), 3);
		rows(activity).get(0).findViewById(R.id.search_rowlayout_add_to_trip).performClick();
		// Logged out, the bookmark must show a dialog rather than start another screen.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		TestBackend.login("ana@example.com", "secret1");
		// login only stores a token, so the user info is fetched and awaited before bookmarking
		// again.
		GogoDroidApplication.getApp().downloadUserInfo(null);
		TestBackend.waitFor(() -> GogoDroidApplication.getApp().userInfo != null);
		row(activity, "Belem Tower").findViewById(R.id.search_rowlayout_add_to_trip).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MyTripsSelectActivity.class.getName(), next.getComponent().getClassName());
		MyTripsSelectActivity pick = Robolectric.buildActivity(MyTripsSelectActivity.class, next).setup().get();
		GridView trips = (GridView) pick.findViewById(R.id.trips_grid);
		// Waits for more than one grid entry; the loop skips entries without a trip-name view, so
		// the grid can hold entries other than trips.
		TestBackend.waitFor(() -> trips.getAdapter().getCount() > 1);
		for (int i = 0; i < trips.getAdapter().getCount(); i++) {
			View trip = trips.getAdapter().getView(i, null, trips);
			if (trip.findViewById(R.id.my_trips_row_name) != null && text(trip, R.id.my_trips_row_name).equals("Lisbon long weekend")) {
				trip.performClick();
			}
		}
		// The picker finishing is the sign that the pick is done; the backend must then list 3002
		// in trip 701.
		TestBackend.waitFor(pick::isFinishing);

		assertTrue(get("api/trips/701").contains("\"3002\""));
		// The row's checkmark can appear after the picker finishes, so it is awaited.
		TestBackend.waitFor(() -> row(activity, "Belem Tower").findViewById(R.id.search_rowlayout_remove_trip).getVisibility() == View.VISIBLE);
	}

	/** Starts the screen the activity started for a result, as the user would see it. */
	private static <T extends android.app.Activity> T open(android.app.Activity from, Class<T> cls) {
		// Peeks, leaving the intent queued, so back can later pop it and hand the result to the
		// starter.
		Intent next = shadowOf(from).peekNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** Hands the finished screen's result back to the screen that started it. */
	private static void back(android.app.Activity from, android.app.Activity finished) {
		assertTrue(finished.isFinishing());
		// Pops the intent that open peeked, so open must come before back for the same starter; it
		// passes on the finished screen's code and data.
		shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent,
				shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	@Test
	public void hotelFilterWithDatesStarsAndPriceNarrowsTheList() {
		AppCompatActivity activity = start(citySearch(5002), 3);
		activity.findViewById(R.id.search_filter_button).performClick();
		ExploreSearchFilterActivity filter = open(activity, ExploreSearchFilterActivity.class);

		filter.findViewById(R.id.search_filter_4_star_hotel).performClick();
		filter.findViewById(R.id.search_filter_price_150_250).performClick();
		filter.findViewById(R.id.book_now_widget_checkin_button).performClick();
		CalendarActivity calendar = open(filter, CalendarActivity.class);
		// A check-in 30 days ahead; no check-out is picked, and the summary below expects the day
		// after, formatted "MMM d".
		GregorianCalendar day = new GregorianCalendar();
		day.add(Calendar.DATE, 30);
		((CalendarPickerView) calendar.findViewById(R.id.calendar_view)).selectDate(day.getTime());
		calendar.findViewById(R.id.actionbar_done).performClick();
		back(filter, calendar);
		shadowOf(filter).clickMenuItem(R.id.search_filter_menu_search);
		back(activity, filter);

		// Only one hotel matches 4 stars within $150 to $250 once dated prices have come in.
		TestBackend.waitFor(() -> rows(activity).size() == 1 && !text(rows(activity).get(0), R.id.search_rowlayout_price).isEmpty());
		assertEquals("Hotel Avenida", text(rows(activity).get(0), R.id.search_rowlayout_place_name));
		SimpleDateFormat format = new SimpleDateFormat("MMM d");
		String dates = format.format(day.getTime());
		day.add(Calendar.DATE, 1);
		assertEquals("Sorted by Best match. Filtered by " + dates + " - " + format.format(day.getTime())
				+ ", $150 - $250, 4-star hotels", ((TextView) activity.findViewById(R.id.search_filter_textview)).getText().toString());
	}

	@Test
	public void calendarRefusesACheckinTooNearTheYearsEnd() {
		GregorianCalendar late = new GregorianCalendar();
		late.add(Calendar.YEAR, 1);
		// A check-in one year less a day ahead; done must be refused with the checkout-range
		// toast, and the calendar must stay open.
		late.add(Calendar.DATE, -1);
		CalendarActivity in = Robolectric.buildActivity(CalendarActivity.class, new Intent()
				.putExtra("selectedDate", late.getTimeInMillis()).putExtra("isCheckinButton", true)).setup().get();
		in.findViewById(R.id.actionbar_done).performClick();
		assertTrue(!in.isFinishing() && ShadowToast.getTextOfLatestToast().startsWith("Checkout date must be between"));
	}

	@Test
	public void sortOffersPriceForHotelsAndMyNetworkWhenLoggedInAndReordersTheList() {
		AppCompatActivity activity = start(citySearch(5002), 3);
		activity.findViewById(R.id.search_sort_button).performClick();
		TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		android.app.Dialog sort = ShadowDialog.getLatestDialog();
		// For hotels logged out, the dialog shows price and hides both my-network and best-match.
		assertEquals(View.VISIBLE, sort.findViewById(R.id.search_sort_price).getVisibility());
		assertEquals(View.GONE, sort.findViewById(R.id.search_sort_my_network).getVisibility());
		assertEquals(View.GONE, sort.findViewById(R.id.search_sort_best_match).getVisibility());

		sort.findViewById(R.id.search_sort_price).performClick();
		// Sorting by price keeps the three rows and puts the guest house first.
		TestBackend.waitFor(() -> rows(activity).size() == 3);
		assertEquals("Alfama Guest House", text(rows(activity).get(0), R.id.search_rowlayout_place_name));
		assertEquals("Sorted by Price", ((TextView) activity.findViewById(R.id.search_filter_textview)).getText().toString());

		TestBackend.login("ana@example.com", "secret1");
		activity.findViewById(R.id.search_sort_button).performClick();
		// Waits for a new dialog object, so the one checked after login is not the earlier one.
		TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() != sort);
		assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.search_sort_my_network).getVisibility());
	}

	@Test
	public void mapShowsTheResultsAndBringsBackARefreshedAreaAndType() throws Exception {
		AppCompatActivity activity = start(citySearch(5002), 3);
		shadowOf(activity).clickMenuItem(GogoGlobals.MENU_MAP);
		// Peeks so the intent stays queued; receiveResult below is matched to this same intent.
		Intent map = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(GogoMapActivity.class.getName(), map.getComponent().getClassName());
		assertTrue(map.getStringExtra("search").contains("Hotel Avenida"));

		// What the map returns after the user moved it to Porto and switched to things to do.
		ExploreSearchInternalData data = (ExploreSearchInternalData) map.getSerializableExtra("searchData");
		// Builds the map's result by hand: type 5003 with no place id, Porto bounds and centre,
		// and the places from a direct attraction search within those bounds.
		data.setType(5003);
		data.setPlaceId(null);
		LatLngBounds porto = new LatLngBounds(new LatLng(41.13, -8.63), new LatLng(41.16, -8.60));
		Location center = new Location("MAPLOCATION");
		center.setLatitude(41.145);
		center.setLongitude(-8.615);
		String places = get("api/search?poi_type=Attraction&sw_lat=41.13&sw_lng=-8.63&ne_lat=41.16&ne_lng=-8.60");
		shadowOf(activity).receiveResult(map, android.app.Activity.RESULT_OK, new Intent().putExtra("mapRefreshed", true)
				.putExtra("mapBounds", porto).putExtra("mapLocation", center).putExtra("mapLocationName", "Porto")
				.putExtra("searchData", data).putExtra("searchPlaces", places).putExtra("type", 5003));

		// Porto has two attractions, and their order is not fixed, so the first row may be either
		// one.
		TestBackend.waitFor(() -> rows(activity).size() == 2);
		assertEquals("Things to do", activity.getSupportActionBar().getTitle().toString());
		assertEquals("near Porto", activity.getSupportActionBar().getSubtitle().toString());
		assertTrue(text(rows(activity).get(0), R.id.search_rowlayout_place_name).matches("Livraria Lello|Dom Luis I Bridge"));
	}

	/** Opens the global search from the menu, types the query and picks its only suggestion. */
	private static void globalSearch(AppCompatActivity activity, String query) {
		shadowOf(activity).clickMenuItem(GogoGlobals.MENU_SEARCH);
		// The global search opens as a SimpleFragmentActivity started for a result.
		android.app.Activity search = open(activity, SimpleFragmentActivity.class);
		((EditText) search.findViewById(R.id.global_search_text)).setText(query);
		ListView list = (ListView) search.findViewById(R.id.global_search_list);
		// Waits until the query brings exactly one suggestion, which is then picked.
		TestBackend.waitFor(() -> list.getCount() == 1);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		back(activity, search);
	}

	@Test
	public void globalSearchNarrowsToAFoundCategoryOrCuisine() {
		AppCompatActivity activity = start(citySearch(5003), 3);
		// "Muse" finds the Museums category, narrowing the list to one row; "Seaf" finds a
		// cuisine, switching the list to restaurants filtered by Seafood.
		globalSearch(activity, "Muse");
		TestBackend.waitFor(() -> rows(activity).size() == 1);
		assertEquals("Museums", activity.getSupportActionBar().getTitle().toString());
		assertEquals("Oceanarium", text(rows(activity).get(0), R.id.search_rowlayout_place_name));

		globalSearch(activity, "Seaf");
		TestBackend.waitFor(() -> rows(activity).size() == 1
				&& text(rows(activity).get(0), R.id.search_rowlayout_place_name).equals("Cervejaria do Largo"));
		assertEquals("Restaurants", activity.getSupportActionBar().getTitle().toString());
		assertEquals("Sorted by Best match. Filtered by Seafood", ((TextView) activity.findViewById(R.id.search_filter_textview)).getText().toString());
	}

	@Test
	public void tripCategoriesOpenTheSearchAndATripSwitchedOnItsMapComesBackThroughThem() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExploreCategoriesListActivity.class)
				.putExtra("locationType", "City").putExtra("locationId", "100").putExtra("locationName", "Lisbon")
				.putExtra("trip_id", "701").putExtra("lat", 38.7223).putExtra("lng", -9.1393).putExtra("trip_place_ids", "[1001,3001,2002]");
		ExploreCategoriesListActivity categories = Robolectric.buildActivity(ExploreCategoriesListActivity.class, intent).setup().get();
		ListView list = (ListView) categories.findViewById(R.id.category_listview);
		for (int i = 0; i < list.getCount(); i++) {
			if (((CategoryItem) list.getItemAtPosition(i)).categoryName.equals("Museums")) {
				// Clicks with no view, passing the row's index as both position and id.
				list.performItemClick(null, i, i);
			}
		}
		// The category list starts the search for a result; start builds it from that intent and
		// waits for one row.
		AppCompatActivity search = start(shadowOf(categories).peekNextStartedActivityForResult().intent, 1);
		assertEquals("Museums", search.getSupportActionBar().getTitle().toString());
		assertEquals("Oceanarium", text(rows(search).get(0), R.id.search_rowlayout_place_name));

		shadowOf(search).clickMenuItem(GogoGlobals.MENU_MAP);
		// The map returns trip 702 with one place; back then finishes the search, and categories
		// must finish with 702 in its own result.
		shadowOf(search).receiveResult(shadowOf(search).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
				new Intent().putExtra("trip_id", "702").putExtra("trip_place_ids", "[3101]"));
		search.onBackPressed();
		back(categories, search);
		assertTrue(categories.isFinishing());
		assertEquals("702", shadowOf(categories).getResultIntent().getStringExtra("trip_id"));
	}

	private static void press(View view, int key, int times) {
		for (int i = 0; i < times; i++) {
			// Sends key-down events straight to the view, once per press.
			view.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
		}
	}

	@Test
	public void restaurantFilterWithKmDistanceRatingTribeAndCuisineNarrowsTheList() throws Exception {
		// The string "true" switches distances to km, so the 5-mile option must read 8 km.
		GogoDroidApplication.getApp().setStringPreference("distance_in_km", "true");
		AppCompatActivity activity = start(nearHere(5001), 3);
		activity.findViewById(R.id.search_filter_button).performClick();
		ExploreSearchFilterActivity filter = open(activity, ExploreSearchFilterActivity.class);
		assertEquals("8 km", ((TextView) filter.findViewById(R.id.search_filter_5_miles)).getText().toString());

		// Three right presses on the distance bar and eight on the rating bar give "within 8 km"
		// and "4+ stars" in the summary below.
		press(filter.findViewById(R.id.search_filter_distance_seekBar), KeyEvent.KEYCODE_DPAD_RIGHT, 3);
		press(filter.findViewById(R.id.search_filter_minimum_rating), KeyEvent.KEYCODE_DPAD_RIGHT, 8);
		RadioGroup cuisines = (RadioGroup) filter.findViewById(R.id.search_filter_cuisine_radiogroup);
		// Picks the second-to-last cuisine, the one the summary names Mediterranean.
		cuisines.getChildAt(cuisines.getChildCount() - 2).performClick();
		filter.findViewById(R.id.search_filter_tribes_layout).performClick();
		Intent tribes = shadowOf(filter).getNextStartedActivityForResult().intent;
		assertEquals(SelectTribesActivity.class.getName(), tribes.getComponent().getClassName());
		// Takes only Foodie from the backend's tribe list and returns it as the picker's result.
		JSONArray all = new JSONObject(get("api/tribes")).getJSONArray("result");
		JSONArray foodie = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("short_name").equals("Foodie")) {
				foodie.put(all.getJSONObject(i));
			}
		}
		shadowOf(filter).receiveResult(tribes, android.app.Activity.RESULT_OK, new Intent().putExtra("tagged_tribe_list", foodie.toString()));
		shadowOf(filter).clickMenuItem(R.id.search_filter_menu_search);
		back(activity, filter);

		TestBackend.waitFor(() -> rows(activity).size() == 1);
		assertEquals("Cervejaria do Largo", text(rows(activity).get(0), R.id.search_rowlayout_place_name));
		assertEquals("Sorted by Best match. Filtered by within 8 km, 4+ stars, Foodie, Mediterranean",
				((TextView) activity.findViewById(R.id.search_filter_textview)).getText().toString());
	}
}
