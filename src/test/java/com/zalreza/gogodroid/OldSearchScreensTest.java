/*
 * Builds search-related screens straight from the intents their callers used and drives them
 * against a local test backend. The screens covered are the find-and-near search, the did-you-mean
 * list with the add-place screen, the booking screen with its date picker, and the results map.
 * pick waits for suggestions, shows the dropdown and taps a row. pickDate opens the calendar,
 * selects a day, and passes the calendar's result back only when the calendar finished. The tests
 * read result intents, started intents and toasts from Robolectric shadows, and server state
 * through get.
 */
package com.zalreza.gogodroid;

import java.lang.reflect.Method;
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
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.support.v4.app.FragmentActivity;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.squareup.timessquare.CalendarPickerView;
import com.zalreza.gogodroid.exploresearch.CalendarActivity;
import com.zalreza.gogodroid.exploresearch.ExploreSearchInternalData;
import com.zalreza.gogodroid.topic2.Topic2Activity;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The root-package screens nothing starts once the root search is out, started as their old callers did. */
@RunWith(RobolectricTestRunner.class)
public class OldSearchScreensTest {

	private BackendServer mServer;

	@Before
	public void startServer() {
		mServer = TestBackend.start();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	private String get(String path) throws Exception {
		// The path gets no prefix, so the same helper reads both api/ paths and the maps path; the
		// reply stays raw text.
		return TestBackend.call(mServer, path, null, null);
	}

	private static Location lisbon() {
		// A location in Lisbon with provider name gps, handed to the did-you-mean screen as the
		// photo's location.
		Location here = new Location("gps");
		here.setLatitude(38.7223);
		here.setLongitude(-9.1393);
		return here;
	}

	/** Picks the dropdown row the box shows once its suggestions are in. */
	private static void pick(AutoCompleteTextView box, String text, int rows, int row) {
		box.setText(text);
		// The dropdown is shown only once the adapter holds exactly the expected number of rows,
		// so the tapped row comes from the reply to this text.
		TestBackend.waitFor(() -> box.getAdapter() != null && box.getAdapter().getCount() == rows);
		box.showDropDown();
		ListPopupWindow dropDown = ShadowListPopupWindow.getLatestListPopupWindow();
		// The popup list has no children until it is measured and laid out, and performItemClick
		// needs them.
		dropDown.getListView().measure(0, 0);
		dropDown.getListView().layout(0, 0, 480, 800);
		dropDown.performItemClick(row);
	}

	@Test
	public void findAndNearSuggestPlacesAndRegionsAndDoneReturnsTheSearch() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExploreDoubleSearchActivity.class)
				.putExtra("chooseLocation", false).putExtra("mainTabSearch", true);
		ExploreDoubleSearchActivity search = Robolectric.buildActivity(ExploreDoubleSearchActivity.class, intent).setup().get();
		// The near box takes the single suggestion for Porto.
		pick((AutoCompleteTextView) search.findViewById(R.id.search_near_autoComplete), "Porto", 1, 0);
		AutoCompleteTextView find = (AutoCompleteTextView) search.findViewById(R.id.search_find_autoComplete);
		find.setText("Lel");
		// The find box gets a suggestion but none is picked, so the typed text itself is searched.
		TestBackend.waitFor(() -> find.getAdapter() != null && find.getAdapter().getCount() == 1);
		search.findViewById(R.id.actionbar_done).performClick();

		ExploreSearchInternalData data = (ExploreSearchInternalData) shadowOf(search).getResultIntent().getSerializableExtra("searchData");
		// The result joins the search text, the near place's id and its name: Lel, 101 and the
		// full region name.
		assertEquals("Lel|101|Porto, Portugal", data.searchString + "|" + data.placeId + "|" + data.locationName);

		ExploreDoubleSearchActivity again = Robolectric.buildActivity(ExploreDoubleSearchActivity.class, intent).setup().get();
		// Picking a find suggestion instead opens that place at once, by its id, and closes the
		// search.
		pick((AutoCompleteTextView) again.findViewById(R.id.search_find_autoComplete), "Castle", 1, 0);
		Intent place = shadowOf(again).getNextStartedActivity();
		assertEquals(Topic2Activity.class.getName(), place.getComponent().getClassName());
		assertEquals("3001", place.getStringExtra("placeId"));
		assertTrue(again.isFinishing());
	}

	@Test
	public void didYouMeanListsTheGooglePlacesAndReturnsTheAddedPlace() throws Exception {
		// The nearby-search reply is fetched first and passed in as the googleResponse extra, so
		// the screen starts with its results.
		String google = get("maps/api/place/nearbysearch/json?location=38.7223,-9.1393&radius=1609.34&name=Castle");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DidYouMeanActivity.class)
				.putExtra("searchTerm", "Castle").putExtra("photoLocation", lisbon()).putExtra("googleResponse", google);
		DidYouMeanActivity didYouMean = Robolectric.buildActivity(DidYouMeanActivity.class, intent).setup().get();
		ListView list = (ListView) didYouMean.findViewById(R.id.didyoumean_listview);
		// One place in the reply gives one row, which is read straight from the adapter.
		assertEquals(1, list.getCount());
		assertEquals("Sao Jorge Castle", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.didyoumean_place_name)).getText().toString());

		list.performItemClick(null, 0, 0);
		// The add-place screen is started after the tap returns, so the wait peeks until it is
		// queued.
		TestBackend.waitFor(() -> shadowOf(didYouMean).peekNextStartedActivityForResult() != null);
		Intent add = shadowOf(didYouMean).getNextStartedActivityForResult().intent;
		// The photo location reaches the add-place screen unchanged.
		assertEquals(38.7223, ((Location) add.getParcelableExtra("photoLocation")).getLatitude(), 0);
		AddPlaceActivity addPlace = Robolectric.buildActivity(AddPlaceActivity.class, add).setup().get();
		addPlace.findViewById(R.id.add_place_save).performClick();
		TestBackend.waitFor(addPlace::isFinishing);
		// The add-place result is handed back to the did-you-mean screen, which finishes with the
		// new place as JSON in its item extra.
		shadowOf(didYouMean).receiveResult(add, Activity.RESULT_OK, shadowOf(addPlace).getResultIntent());

		assertTrue(didYouMean.isFinishing());
		JSONObject place = new JSONObject(shadowOf(didYouMean).getResultIntent().getStringExtra("item"));
		assertEquals("Sao Jorge Castle", place.getString("name"));
		// The place id and type from that JSON find the place on the server.
		assertTrue(get("api/places/" + place.getString("type") + "/" + place.getString("id")).contains("Sao Jorge Castle"));
	}

	/** Picks the date on the calendar the book-now screen opened, and hands the result back. */
	private static CalendarActivity pickDate(Activity bookNow, int button, int daysAhead) {
		bookNow.findViewById(button).performClick();
		// Peeking leaves the calendar's intent queued. Only a finished calendar has its intent
		// taken off and its result handed back, so a refused date leaves the booking screen
		// unchanged.
		Intent pick = shadowOf(bookNow).peekNextStartedActivityForResult().intent;
		CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class, pick).setup().get();
		GregorianCalendar day = new GregorianCalendar();
		// daysAhead counts from today on the machine's clock; 20 gives the day twenty days from
		// now.
		day.add(Calendar.DATE, daysAhead);
		((CalendarPickerView) calendar.findViewById(R.id.calendar_view)).selectDate(day.getTime());
		calendar.findViewById(R.id.actionbar_done).performClick();
		// The calendar finishes only when it accepts the date. Otherwise it stays open and is
		// returned for the test to check.
		if (calendar.isFinishing()) {
			shadowOf(bookNow).receiveResult(shadowOf(bookNow).getNextStartedActivityForResult().intent,
					Activity.RESULT_OK, shadowOf(calendar).getResultIntent());
		}
		return calendar;
	}

	@Test
	public void bookNowRefusesACheckoutBeforeTheCheckinAndBooksTheDatesForTheUser() throws Exception {
		TestBackend.login("ana@example.com", "secret1");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookNowActivity.class)
				.putExtra("bookingUrl", mServer.baseUrl() + "book/hotel/1001?hotel_id=1001")
				.putExtra("data", new JSONObject(get("api/places/Hotel/1001")).getJSONObject("result").toString());
		BookNowActivity bookNow = Robolectric.buildActivity(BookNowActivity.class, intent).setup().get();
		// The check-in text is filled before any date is picked.
		assertFalse(((TextView) bookNow.findViewById(R.id.book_now_widget_checkin_textview)).getText().toString().isEmpty());

		pickDate(bookNow, R.id.book_now_widget_checkin_button, 20);
		// A checkout ten days out, before the check-in twenty days out, is refused with a toast,
		// and the calendar stays open.
		assertFalse(pickDate(bookNow, R.id.book_now_widget_checkout_button, 10).isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("after the check-in"));
		// Twenty-three days out is after the check-in, so this pick is accepted.
		pickDate(bookNow, R.id.book_now_widget_checkout_button, 23);
		bookNow.findViewById(R.id.book_now_button).performClick();

		Intent[] browser = new Intent[1];
		TestBackend.waitFor(() -> {
			Intent next = shadowOf(bookNow).getNextStartedActivity();
			// Other started intents are skipped; only an ACTION_VIEW intent is kept, and once
			// found it stays.
			browser[0] = next != null && Intent.ACTION_VIEW.equals(next.getAction()) ? next : browser[0];
			return browser[0] != null;
		});
		String url = browser[0].getDataString();
		// The URL carries semicolon-separated fields, with the email percent-encoded.
		assertTrue(url, url.contains("hotel_id=1001;") && url.contains("email=ana%40example.com;") && url.contains("firstname=Ana;"));
		GregorianCalendar in = new GregorianCalendar();
		in.add(Calendar.DATE, 20);
		// %tF formats the check-in day as year-month-day, and the checkout field must follow it
		// directly.
		assertTrue(url, url.contains(String.format("checkin=%tF;checkout=", in)));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void oldMapShowsAPinPerResult() throws Exception {
		JSONArray places = new JSONObject(get("api/search?poi_type=Restaurant&place_id=100")).getJSONArray("results");
		ExploreSearchInternalData data = new ExploreSearchInternalData();
		// Type 5001 goes both into the search data and, as a double, into the type extra.
		data.type = 5001;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExploreSearchMapActivity.class).putExtra("allowRefresh", true)
				.putExtra("searchData", data).putExtra("search", places.toString()).putExtra("type", 5001.0);
		// visible() also makes the activity's window visible, as on a shown screen, before the map
		// fragment is looked up.
		FragmentActivity map = Robolectric.buildActivity(ExploreSearchMapActivity.class, intent).setup().visible().get();

		GoogleMap googleMap = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// getMarkers is reached by reflection as a declared method of GoogleMap and made
		// accessible first.
		Method markers = GoogleMap.class.getDeclaredMethod("getMarkers");
		markers.setAccessible(true);
		List<String> pins = new ArrayList<String>();
		for (Marker m : (List<Marker>) markers.invoke(googleMap)) {
			pins.add(m.getTitle());
		}
		// There is one pin per result, titled with the place's name, in the order the map holds
		// them.
		assertEquals("[Cervejaria do Largo, Pastelaria Belem, Tasca da Esquina]", pins.toString());
	}

	@Test
	public void aPickFromTheNarrowedSuggestionsOpensThePlaceTheRowShows() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExploreDoubleSearchActivity.class)
				.putExtra("chooseLocation", false).putExtra("mainTabSearch", true);
		ExploreDoubleSearchActivity search = Robolectric.buildActivity(ExploreDoubleSearchActivity.class, intent).setup().get();
		AutoCompleteTextView find = (AutoCompleteTextView) search.findViewById(R.id.search_find_autoComplete);
		find.setText("Ca");
		// Waits for the first search request, the one for "Ca".
		TestBackend.waitForReply(mServer, "GET", "/api/search/global", 1);
		// The server matches inside names: Tasca da Esquina, Casa do Douro, Sao Jorge Castle.
		assertTrue(find.getAdapter().getItem(0).toString().contains("Tasca da Esquina"));

		// One more letter narrows the rows on the phone at once to those with a word starting
		// "Cas", so Tasca da Esquina drops out; the user picks the top row before the server,
		// held here, answers the new text.
		synchronized (mServer.backend()) {
			find.append("s");
			// The server is held, so this top row can only come from narrowing the rows on the
			// phone.
			TestBackend.waitFor(() -> find.getAdapter().getItem(0).toString().contains("Casa do Douro"));
			find.showDropDown();
			ListPopupWindow dropDown = ShadowListPopupWindow.getLatestListPopupWindow();
			dropDown.getListView().measure(0, 0);
			dropDown.getListView().layout(0, 0, 480, 800);
			// The row the user sees on top is the place the tap must open.
			assertEquals("Casa do Douro", ((TextView) dropDown.getListView().getChildAt(0)
					.findViewById(R.id.city_search_rowlayout_place_name)).getText().toString());
			dropDown.performItemClick(0);
		}
		// "Cas", then the row's text put in the box and the place's name: one request each.
		TestBackend.waitForReply(mServer, "GET", "/api/search/global", 4);
		Intent place = shadowOf(search).getNextStartedActivity();
		// 2101 is the place of the picked row, not of the top row in the "Ca" reply.
		assertEquals("2101", place.getStringExtra("placeId"));
	}

	@Test
	public void bookNowRefusesACheckoutOnTheCheckinDay() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookNowActivity.class)
				.putExtra("bookingUrl", mServer.baseUrl() + "book/hotel/1001?hotel_id=1001")
				.putExtra("data", new JSONObject(get("api/places/Hotel/1001")).getJSONObject("result").toString());
		BookNowActivity bookNow = Robolectric.buildActivity(BookNowActivity.class, intent).setup().get();
		TextView checkout = (TextView) bookNow.findViewById(R.id.book_now_widget_checkout_textview);
		// A check-in twenty days out also fills the checkout text, which is kept here for
		// comparison.
		pickDate(bookNow, R.id.book_now_widget_checkin_button, 20);
		String dayAfter = checkout.getText().toString();

		// A checkout on the check-in day is refused: the calendar stays open, the toast is shown,
		// and the checkout text keeps what the check-in pick put there.
		assertFalse(pickDate(bookNow, R.id.book_now_widget_checkout_button, 20).isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("after the check-in"));
		assertEquals(dayAfter, checkout.getText().toString());
	}
}
