package com.zalreza.gogodroid.exploresearch;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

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

import android.content.Intent;
import android.location.Location;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.squareup.timessquare.CalendarPickerView;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.TestBackend;
import com.zalreza.gogodroid.api.ZalrezaAPI;
import com.zalreza.gogodroid.managers.HotelsDatesManager;
import com.zalreza.gogodroid.topic2.Topic2Activity;
import com.zalreza.gogodroid.trips.MyTripsSelectActivity;
import com.zalreza.utilities.ui.GogoBaseEndlessAdapter;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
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

	private static void logIn() {
		final JSONObject[] reply = new JSONObject[1];
		ZalrezaAPI.getInstance().loginWithEmail(new AQuery(RuntimeEnvironment.getApplication()), "ana@example.com",
				"secret1", new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject json, AjaxStatus status) {
						reply[0] = json;
					}
				});
		TestBackend.waitFor(() -> reply[0] != null);
		ZalrezaAPI.getInstance().token = reply[0].optString("access_token");
		ZalrezaAPI.getInstance().saveToken(null);
	}

	/** The search as the splashboard's tiles start it for a city. */
	private static Intent citySearch(int type) {
		return new Intent(RuntimeEnvironment.getApplication(), ExploreSearchActivity.class).putExtra("type", type)
				.putExtra("source", "explore").putExtra("locationName", "Lisbon").putExtra("previous_screen", "explore")
				.putExtra("isCurrentLocation", false).putExtra("locationId", "100").putExtra("placeType", "City");
	}

	/** Starts the search screen and waits until it shows at least min rows. */
	private static AppCompatActivity start(Intent intent, int min) {
		AppCompatActivity activity = Robolectric.buildActivity(ExploreSearchActivity.class, intent).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.explore_search_listview);
		TestBackend.waitFor(() -> ((GogoBaseEndlessAdapter) grid.getAdapter()).getWrappedAdapter().getCount() >= min);
		return activity;
	}

	/** The rows the grid shows, drawn by its adapter. */
	private static List<View> rows(AppCompatActivity activity) {
		GridView grid = (GridView) activity.findViewById(R.id.explore_search_listview);
		List<View> rows = new ArrayList<View>();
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
	public void restaurantsNearTheCurrentLocationShowRowsAndAnEmptySearchShowsItsView() {
		Location here = new Location("gps");
		here.setLatitude(38.7223);
		here.setLongitude(-9.1393);
		Intent intent = citySearch(5001).putExtra("isCurrentLocation", true).putExtra("location", here);
		intent.removeExtra("locationId");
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

		AppCompatActivity none = start(intent.putExtra("searchTerm", "zzz"), 0);
		TestBackend.waitFor(() -> none.findViewById(R.id.search_empty).getVisibility() == View.VISIBLE);
		assertEquals("zzz", none.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void hotelsForChosenDatesWaitOutThe202sAndGetLivePrices() {
		HotelsDatesManager.setHotelDates("Lisbon", "1800000000", "1800172800");
		AppCompatActivity activity = start(citySearch(5002), 3);

		TestBackend.waitFor(() -> !text(rows(activity).get(0), R.id.search_rowlayout_price).isEmpty());
		assertEquals("$312", text(rows(activity).get(0), R.id.search_rowlayout_price));
	}

	@Test
	public void tappingAHotelRowOpensThePlaceWithTheRowsRate() {
		AppCompatActivity activity = start(citySearch(5002), 3);
		GridView grid = (GridView) activity.findViewById(R.id.explore_search_listview);

		grid.performItemClick(rows(activity).get(0), 0, 0);

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Topic2Activity.class.getName(), next.getComponent().getClassName());
		assertEquals("1003", next.getStringExtra("placeId"));
		assertEquals("260", next.getStringExtra("hotelPrice"));
		assertTrue(next.getStringExtra("hotelBookingUrl").startsWith(mServer.baseUrl() + "book/hotel/1003?"));
	}

	/** The row the grid shows for the place. */
	private static View row(AppCompatActivity activity, String name) {
		for (View row : rows(activity)) {
			if (text(row, R.id.search_rowlayout_place_name).equals(name)) {
				return row;
			}
		}
		throw new AssertionError(name);
	}

	private String get(String path) throws Exception {
		try (InputStream in = new URL(mServer.baseUrl() + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void bookmarkAddsToTheTripAndCheckmarkRemovesFromIt() throws Exception {
		logIn();
		AppCompatActivity activity = start(citySearch(5002).putExtra("trip_id", "701")
				.putExtra("trip_place_ids", "[1001,3001,2002]"), 3);
		assertEquals(View.VISIBLE, row(activity, "Hotel Avenida").findViewById(R.id.search_rowlayout_remove_trip).getVisibility());

		row(activity, "Alfama Guest House").findViewById(R.id.search_rowlayout_add_to_trip).performClick();
		TestBackend.waitFor(() -> activity.getString(R.string.trip_place_success).equals(ShadowToast.getTextOfLatestToast()));
		row(activity, "Hotel Avenida").findViewById(R.id.search_rowlayout_remove_trip).performClick();
		TestBackend.waitFor(() -> activity.getString(R.string.place_remove_success_trip).equals(ShadowToast.getTextOfLatestToast()));

		String trip = get("api/trips/701");
		assertTrue(trip, trip.contains("\"1002\"") && !trip.contains("\"1001\""));
		assertEquals(View.VISIBLE, row(activity, "Alfama Guest House").findViewById(R.id.search_rowlayout_remove_trip).getVisibility());
	}

	@Test
	public void bookmarkWithoutATripAsksToLogInThenToPickATrip() {
		AppCompatActivity activity = start(citySearch(5003), 3);
		rows(activity).get(0).findViewById(R.id.search_rowlayout_add_to_trip).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		logIn();
		GogoDroidApplication.getApp().downloadUserInfo(null);
		TestBackend.waitFor(() -> GogoDroidApplication.getApp().userInfo != null);
		rows(activity).get(0).findViewById(R.id.search_rowlayout_add_to_trip).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MyTripsSelectActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(rows(activity).size(), 3);
	}

	/** Starts the screen the activity started for a result, as the user would see it. */
	private static <T extends android.app.Activity> T open(android.app.Activity from, Class<T> cls) {
		Intent next = shadowOf(from).peekNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** Hands the finished screen's result back to the screen that started it. */
	private static void back(android.app.Activity from, android.app.Activity finished) {
		assertTrue(finished.isFinishing());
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
		GregorianCalendar day = new GregorianCalendar();
		day.add(Calendar.DATE, 30);
		((CalendarPickerView) calendar.findViewById(R.id.calendar_view)).selectDate(day.getTime());
		calendar.findViewById(R.id.actionbar_done).performClick();
		back(filter, calendar);
		shadowOf(filter).clickMenuItem(R.id.search_filter_menu_search);
		back(activity, filter);

		TestBackend.waitFor(() -> rows(activity).size() == 1 && !text(rows(activity).get(0), R.id.search_rowlayout_price).isEmpty());
		assertEquals("Hotel Avenida", text(rows(activity).get(0), R.id.search_rowlayout_place_name));
		String dates = new SimpleDateFormat("MMM d").format(day.getTime());
		assertEquals("", ((TextView) activity.findViewById(R.id.search_filter_textview)).getText().toString());
	}
}
