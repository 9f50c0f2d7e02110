/*
 * Tests of the map's card pager, built on MapTest's helpers, which open a map from a search, find
 * the shown card, touch the pager and tap pins. Each test sets up any login or app state first,
 * then waits for the card's place reply before clicking card buttons and reading the intents the
 * map starts. Two tests hold the server's backend lock to keep that reply pending. They then check
 * what the card does before the reply arrives and after a rotation.
 */
package com.zalreza.gogodroid.minitopic;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import org.json.JSONObject;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.TestBackend;
import com.zalreza.gogodroid.managers.HotelsDatesManager;
import com.zalreza.gogodroid.map.GogoMapActivity;
import com.zalreza.gogodroid.map.MapTest;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MiniCardTest {

	private BackendServer mServer;

	@Before
	public void startServer() {
		mServer = TestBackend.start();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	private static String text(Object root, int id) {
		// Accepts an activity or a view as the root. Any other object fails the cast to View with
		// a ClassCastException.
		View v = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/** The restaurants map of Lisbon, with the first card's details loaded. */
	private static AppCompatActivity restaurants() {
		AppCompatActivity map = MapTest.openMap(MapTest.search(5001));
		waitForPlace(map);
		return map;
	}

	/** Until the shown card has its place's reply, which sets its address. */
	private static void waitForPlace(AppCompatActivity map) {
		TestBackend.waitFor(() -> text(MapTest.page(map), R.id.mini_topic_address).length() > 0);
	}

	/** The next screen the map starts, described by its action, data and extras. */
	private static String next(Activity map) {
		// getNextStartedActivity returns null when nothing was started, so this throws a
		// NullPointerException in that case.
		Intent i = shadowOf(map).getNextStartedActivity();
		Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT);
		// For a chooser, the wrapped EXTRA_INTENT is described instead of the outer extras, e.g.
		// "CHOOSER null SEND null Bundle[...]". A plain intent shows its own action, data and
		// extras.
		return i.getAction() + " " + i.getDataString() + " " + (inner != null ? inner.getAction() + " " + inner.getDataString() + " " + inner.getExtras() : i.getExtras());
	}

	private String trip(String id) throws Exception {
		// Fetches the trip with no token and no form, and returns the raw reply text for contains
		// checks.
		return TestBackend.call(mServer, "api/trips/" + id, null, null);
	}

	@Test
	public void theCardShowsThePlaceAndOpensReserveShareGalleryMoreInfoDirectionsAndCall() {
		AppCompatActivity map = restaurants();
		View card = MapTest.page(map);
		// The card's fields are joined with | so one assertion covers all four.
		assertEquals("Seafood, Mediterranean|2 reviews|Largo do Intendente 3, Lisbon|+351 21 000 2001", text(card, R.id.mini_topic_additional_info) + "|" + text(card, R.id.mini_topic_num_reviews) + "|"
				+ text(card, R.id.mini_topic_address) + "|" + text(card, R.id.mini_topic_phone));

		// A motionless tap on the pager anchors the panel before its bottom reserve button is
		// clicked.
		MapTest.touch(MapTest.pager(map), 100, 20, 100, 20);
		map.findViewById(R.id.minitopic_bottom_reserve_now_button).performClick();
		// The reserve screen is started by component, so its action and data print as null. The
		// web URL comes from the extras.
		assertEquals("null null Bundle[{web_mixpanel=find a table, SimpleFragmentActivity.title=Find a table, "
				+ "SimpleFragmentActivity.fragment=com.zalreza.utilities.app.WebViewFragment, web_url=http://reserve.example/2001}]", next(map));
		card.findViewById(R.id.topic2_share_layout).performClick();
		assertTrue(next(map).startsWith("android.intent.action.CHOOSER null android.intent.action.SEND null Bundle[{sms_body=Check out Cervejaria do Largo: http"));
		card.findViewById(R.id.mini_topic_photo_2_wrapper).performClick();
		// The check looks for the chosen photo's name inside the JSON in the gallery screen's
		// extras.
		assertTrue(next(map).contains("r2001_b.png\",\"thumb"));
		card.findViewById(R.id.mini_topic_more_info).performClick();
		assertTrue(next(map).contains("mobile_menu_url\":\"http:\\/\\/menus.example\\/2001"));
		card.findViewById(R.id.mini_topic_page_address_icon).performClick();
		// Directions give a VIEW intent with the place's coordinates in daddr. Calling wraps a
		// DIAL intent in a chooser.
		assertEquals("android.intent.action.VIEW http://maps.google.com/maps?daddr=38.7139,-9.1394 null", next(map));
		card.findViewById(R.id.mini_topic_page_phone_icon).performClick();
		assertEquals("android.intent.action.CHOOSER null android.intent.action.DIAL tel:+351 21 000 2001 null", next(map));
	}

	@Test
	public void aHotelWithoutARateGetsItsPriceAndBookNowOpensTheDeal() {
		// Per the next test, a search without dates gives each hotel a rate. With dates set for
		// Lisbon, the card has to fetch its own price.
		HotelsDatesManager.setHotelDates("Lisbon", "1800000000", "1800172800");
		AppCompatActivity map = MapTest.openMap(MapTest.search(5002));
		MapTest.touch(MapTest.pager(map), 100, 20, 100, 20);
		// Book Now shows once the price arrives.
		TestBackend.waitFor(() -> map.findViewById(R.id.minitopic_bottom_book_button).getVisibility() == View.VISIBLE);
		// the price can come before the card's place, which Book Now reads: wait for the place too
		waitForPlace(map);

		assertEquals("$312", text(map, R.id.minitopic_bottom_hotel_price));
		map.findViewById(R.id.minitopic_bottom_book_button).performClick();
		String deal = next(map);
		// The deal URL carries the check-in and check-out set above, written as calendar dates.
		assertTrue(deal, deal.contains("checkin=2027-01-15&checkout=2027-01-17"));
	}

	@Test
	public void bookNowBeforeTheCardsPlaceHasComeOpensTheDealTheSearchGave() {
		// Search results arrive before the lock is taken, so the hotels already carry their
		// booking URLs.
		AppCompatActivity search = MapTest.search(5002); // no dates: each hotel comes with its rate and booking URL
		AppCompatActivity map;
		// the stand-in answers each request holding its Backend: holding it here keeps the card's place pending
		synchronized (mServer.backend()) {
			map = MapTest.openMap(search);
			MapTest.touch(MapTest.pager(map), 100, 20, 100, 20);
			// While the lock is held, the card's place request cannot be answered, so the address
			// is still empty when Book Now is clicked.
			assertEquals(View.VISIBLE, map.findViewById(R.id.minitopic_bottom_book_button).getVisibility());
			assertEquals("", text(MapTest.page(map), R.id.mini_topic_address));
			map.findViewById(R.id.minitopic_bottom_book_button).performClick();
		}
		String deal = next(map);
		// The deal opens the booking URL the search gave, on this server's base URL.
		assertTrue(deal, deal.contains("WebViewFragment, web_url=" + mServer.baseUrl() + "book/hotel/"));
		waitForPlace(map); // the held place still comes to the card
	}

	@Test
	public void addingAndRemovingThePlaceFromTheActiveTripChangesTheTripAndItsPin() throws Exception {
		TestBackend.login("ana@example.com", "secret1");
		// The active trip and its three place ids are set on the app before the map opens, so the
		// map uses that trip.
		GogoDroidApplication.getApp().mActiveTripId = 701;
		GogoDroidApplication.getApp().mActiveTripPlaceIds = new ArrayList<Long>(Arrays.asList(1001L, 2002L, 3001L));
		AppCompatActivity map = restaurants();
		MapTest.waitForTrips(mServer, map, false); // the active trip is the map's: no nearby lookup
		waitForPlace(map);
		View card = MapTest.page(map);

		// The first click adds the card's place to trip 701. It is confirmed three ways: the
		// success toast, the server's trip now naming the place, and the pin's snippet gaining
		// "list:".
		card.findViewById(R.id.topic2_bookmark_layout).performClick();
		TestBackend.waitFor(() -> map.getString(R.string.trip_place_success).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(trip("701").contains("Cervejaria do Largo"));
		assertEquals("list:Restaurant", MapTest.marker(map, "Cervejaria do Largo").getSnippet());

		// The second click removes the place again: the removal toast shows, the trip no longer
		// has it, and the snippet goes back to "Restaurant".
		card.findViewById(R.id.topic2_bookmark_layout).performClick();
		TestBackend.waitFor(() -> map.getString(R.string.place_remove_success_trip).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!trip("701").contains("Cervejaria do Largo"));
		assertEquals("Restaurant", MapTest.marker(map, "Cervejaria do Largo").getSnippet());
	}

	@Test
	public void ratingOpensTheReviewTheSavedReviewShowsOnTheCardAndAPhotoNeedsALogin() throws Exception {
		AppCompatActivity map = restaurants();
		View card = MapTest.page(map);
		// While logged out, the postcard button shows the photo sign-up dialog.
		card.findViewById(R.id.topic2_postcard_layout).performClick();
		TextView upsell = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sign_up_message);
		assertEquals(map.getString(R.string.upsell_message_photo), upsell.getText().toString());

		TestBackend.login("ana@example.com", "secret1");
		// No active trip is set here, so the map also does the nearby trip lookup.
		MapTest.waitForTrips(mServer, map, true);
		TestBackend.waitFor(() -> text(MapTest.page(map), R.id.topic2_user_review_description).equals("Best prawns in town, go early."));
		// a rebuilt card asks for my review and its place at once, and the postcard needs the place
		waitForPlace(map);
		card = MapTest.page(map);
		// External storage is marked as mounted before the click that is expected to open the
		// gallery.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		card.findViewById(R.id.topic2_postcard_layout).performClick();
		assertTrue(next(map).contains("PhotoGalleryFragment"));

		RatingBar stars = (RatingBar) card.findViewById(R.id.topic2_user_rate_bar);
		// The listener is called directly with 4 stars and fromUser true. The review screen it
		// starts carries the saved review's text.
		stars.getOnRatingBarChangeListener().onRatingChanged(stars, 4f, true);
		MapTest.settle();
		assertTrue(next(map).contains("Best prawns in town"));

		JSONObject review = new JSONObject().put("id", "9").put("rating", 4).put("description", "Great clams");
		// The broadcast carries a new review and the card's place id. Once it arrives, the card
		// shows the new description.
		map.sendBroadcast(new Intent("com.zalreza.gogodroid.update_review").putExtra("review", review.toString())
				.putExtra("placeInfo", "{\"id\":\"2001\"}"));
		MapTest.settle();
		assertEquals("Great clams", text(card, R.id.topic2_user_review_description));
	}

	@Test
	public void seeMoreReviewsAddsTheOlderReviews() throws Exception {
		// Four new users each review the card's place. With the 2 reviews the first test counts,
		// that makes six: the card shows five, and see-more loads the sixth and then hides.
		for (int i = 1; i <= 4; i++) {
			String token = MapTest.post(mServer, "api/users", null, "email=guest" + i + "@example.com&password=secret&first_name=Guest&last_name=" + i)
					.getString("access_token");
			MapTest.post(mServer, "api/places/Restaurant/2001/reviews", token, "rating=3&description=Visit+" + i);
		}
		AppCompatActivity map = restaurants();
		View card = MapTest.page(map);
		ViewGroup reviews = (ViewGroup) card.findViewById(R.id.reviews_holder);
		assertEquals(5, reviews.getChildCount());

		card.findViewById(R.id.topic2_see_more_reviews_button).performClick();
		TestBackend.waitFor(() -> reviews.getChildCount() == 6);
		assertEquals(View.GONE, card.findViewById(R.id.topic2_see_more_reviews_button).getVisibility());
	}

	@Test
	public void goingFromARestaurantToAHotelOfMyListTakesAwayFindATable() {
		TestBackend.login("ana@example.com", "secret1");
		AppCompatActivity map = restaurants();
		MapTest.touch(MapTest.pager(map), 100, 20, 100, 20);
		// Waits until the list pins have joined and the restaurant card shows its reserve button.
		map.findViewById(R.id.bookmark_button).performClick(); // my list's places join the restaurants
		TestBackend.waitFor(() -> MapTest.pins(map).contains("Hotel Avenida:list:Hotel")
				&& map.findViewById(R.id.minitopic_bottom_reserve_now_button).getVisibility() == View.VISIBLE);
		// Tapping the list hotel's pin moves to its card. Reserve is hidden for a hotel.
		MapTest.tapPin(map, "Hotel Avenida");
		waitForPlace(map);
		assertEquals("Hotel Avenida", MapTest.card(map));
		assertEquals(View.GONE, map.findViewById(R.id.minitopic_bottom_reserve_now_button).getVisibility());
	}

	@Test
	public void aRotationWhileTheCardsPlaceIsOnItsWayShowsItsReviewsOnce() {
		AppCompatActivity search = MapTest.search(5001);
		search.findViewById(R.id.search_map_button).performClick();
		Intent intent = shadowOf(search).getNextStartedActivityForResult().intent;
		ActivityController<GogoMapActivity> map;
		// the stand-in answers each request holding its Backend: holding it keeps the card's place pending
		synchronized (mServer.backend()) {
			// Holding the lock keeps the first card's place pending while the activity is created
			// and then recreated. The retained card sends its request again, so two replies are on
			// their way.
			map = Robolectric.buildActivity(GogoMapActivity.class, intent).setup().visible();
			MapTest.settle();
			map.recreate(); // the retained card asks again
		}
		MapTest.settle();
		TestBackend.waitForReplies(() -> text(MapTest.page(map.get()), R.id.mini_topic_address).length() > 0);
		MapTest.settle();
		// After both replies arrive, the card still shows 2 reviews, as many as the place has, not
		// twice that.
		assertEquals(2, ((ViewGroup) MapTest.page(map.get()).findViewById(R.id.reviews_holder)).getChildCount());
	}
}
