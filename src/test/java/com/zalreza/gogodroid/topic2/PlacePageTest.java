/*
 * Drives Topic2Activity, the place page, with intents from its own factory methods against a stub
 * backend that is restarted for each test, and checks what it renders and the intents its buttons
 * start. open() waits for the title because the page loads the place asynchronously. call() talks
 * to the stub directly to prepare or verify server state, either with the app's token or with
 * another user's. Many tests follow a started intent into the next screen (web view, review
 * editor, gallery, more info, friends list) by building it with Robolectric, and logins go through
 * TestBackend before or while the page is open.
 */
package com.zalreza.gogodroid.topic2;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.TestBackend;
import com.zalreza.gogodroid.ZalrezaAPI;
import com.zalreza.gogodroid.friendslist.FriendsListActivity;
import com.zalreza.gogodroid.postcards.PhotoGalleryFragment;
import com.zalreza.gogodroid.reviews.PlaceReviewsFragment;
import com.zalreza.gogodroid.trips.MyTripsSelectActivity;
import com.zalreza.gogodroid.writereview.WriteReview2Activity;
import com.zalreza.utilities.app.SimpleFragmentActivity;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The place page (Topic2Activity), opened as its callers open it, and the screens it leads to. */
@RunWith(RobolectricTestRunner.class)
public class PlacePageTest {

	/**
	 * Assigned in startServer and stopped in stopServer, so each test sees the stub's starting
	 * data.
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

	/** Opens the place page as a search result or feed item does, and waits for the place. */
	private static Activity open(Intent intent) {
		final Activity a = Robolectric.buildActivity(Topic2Activity.class, intent).setup().get();
		// A non-empty title is the signal that the place has loaded.
		TestBackend.waitFor(() -> text(a, R.id.topic2_title).length() > 0);
		return a;
	}

	private static Activity open(String id, String type) {
		return open(Topic2Activity.newIntent(RuntimeEnvironment.getApplication(), id, type));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity a, int id) {
		// Looks only at the view's own visibility: a visible view inside a hidden parent still
		// counts as shown, and a missing id throws.
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** Starts the web screen the page opened and returns the address its WebView loaded. */
	private static String webPage(Intent intent) {
		FragmentActivity web = Robolectric.buildActivity(SimpleFragmentActivity.class, intent).setup().get();
		// The hosted fragment is found by the tag SimpleFragmentActivity uses, and its root view
		// is taken to be the WebView.
		View page = web.getSupportFragmentManager().findFragmentByTag("SimpleFragmentActivity.fragment").getView();
		return shadowOf((WebView) page).getLastLoadedUrl();
	}

	/** A GET (form null) or POST straight to the server, as the given user (token null: the app's). */
	private String call(String path, String token, String form) throws Exception {
		// A null token falls back to the token the app currently holds, so calls made after
		// TestBackend.login act as that user.
		return TestBackend.call(mServer, path, token != null ? token : ZalrezaAPI.getInstance().token, form);
	}

	@Test
	public void openingARestaurantShowsItsPageAndReserveOpensTheBookingSite() {
		Location here = new Location("gps");
		here.setLatitude(38.7223);
		here.setLongitude(-9.1393);
		// Sets the current location on the application, so the page shows a distance; from this
		// point it reads 0.6 mi.
		GogoDroidApplication.getApp().mCurrentLocation = here;
		GogoDroidApplication.getApp().mIsCurrentLocation = true;
		Activity a = open("2001", "Restaurant");

		assertEquals("Cervejaria do Largo", text(a, R.id.topic2_title));
		assertEquals("Seafood, Mediterranean", text(a, R.id.topic2_place_subtype));
		assertEquals("2 Review", text(a, R.id.topic2_review_count));
		assertEquals("0.6 mi", text(a, R.id.topic2_distance));
		assertEquals("Largo do Intendente 3, Lisbon", text(a, R.id.topic2_address));
		assertEquals("12:00 PM - 12:00 AM", text(a, R.id.topic2_hours));
		// The photo counter starts at the first of the place's three photos.
		assertEquals("1 of 3", text(a, R.id.topic2_page_count));
		assertEquals("4.5", text(a, R.id.topic2_review_summary_score));
		assertTrue(shown(a, R.id.tribe_score_list));
		ViewGroup reviews = (ViewGroup) a.findViewById(R.id.reviews_holder);
		assertEquals(2, reviews.getChildCount());
		assertEquals("Best prawns in town, go early.",
				((TextView) reviews.getChildAt(0).findViewById(R.id.review_row_text)).getText().toString());

		a.findViewById(R.id.topic2_reserve_now_button).performClick();
		// Reserve opens a web screen that loads the place's reservation link.
		assertEquals("http://reserve.example/2001", webPage(next(a)));
	}

	@Test
	public void hotelShowsTheServerPriceForTheDatesAndBookNowOpensTheDeal() {
		// Friday and Saturday night, as the search list sends them (epoch seconds).
		Activity a = open(Topic2Activity.newIntent(RuntimeEnvironment.getApplication(), "1001", "Hotel")
				.putExtra(Topic2Activity.HOTEL_CHECKIN_EXTRA, "1799366400").putExtra(Topic2Activity.HOTEL_CHECKOUT_EXTRA, "1799539200"));
		TestBackend.waitFor(() -> shown(a, R.id.topic2_book_button));

		// The price shown is the one the server sends for these dates.
		assertEquals("$168", text(a, R.id.topic2_hotel_price));
		a.findViewById(R.id.topic2_book_button).performClick();
		// The book link is built on the stub's base URL, with the epoch-second extras turned into
		// calendar-date query parameters.
		assertEquals(mServer.baseUrl() + "book/hotel/1001?checkin=2027-01-08&checkout=2027-01-10&provider=Booking", webPage(next(a)));
	}

	@Test
	public void bookmarkAddsThePlaceToTheTripAndRemovesItAgain() throws Exception {
		TestBackend.login("ana@example.com", "secret1");
		// The trip intent ties the page to trip 701, so the bookmark toggles the place in that
		// trip; the check looks for the quoted id in the trip's JSON.
		Activity a = open(Topic2Activity.newTripIntent(RuntimeEnvironment.getApplication(), "2003", "Restaurant", 701, false));

		a.findViewById(R.id.topic2_bookmark_layout).performClick();
		TestBackend.waitFor(() -> a.getString(R.string.trip_place_success).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(call("api/trips/701", null, null).contains("\"2003\""));

		a.findViewById(R.id.topic2_bookmark_layout).performClick();
		TestBackend.waitFor(() -> a.getString(R.string.place_remove_success_trip).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!call("api/trips/701", null, null).contains("\"2003\""));
	}

	@Test
	public void bookmarkWithoutATripOpensTheTripPicker() {
		TestBackend.login("ana@example.com", "secret1");
		Activity a = open("2003", "Restaurant");
		// Taps only after the app's userInfo has loaded; with no trip given, the bookmark opens
		// the trip picker for this place.
		TestBackend.waitFor(() -> GogoDroidApplication.getApp().userInfo != null);

		a.findViewById(R.id.topic2_bookmark_layout).performClick();
		Intent picker = next(a);
		assertEquals(MyTripsSelectActivity.class.getName(), picker.getComponent().getClassName());
		assertEquals("2003", picker.getStringExtra("placeId"));
	}

	@Test
	public void anUnknownPlaceShowsTheServerErrorAndClosesThePage() {
		// Built directly instead of through open(), because an unknown id never fills the title.
		Activity a = Robolectric.buildActivity(Topic2Activity.class,
				Topic2Activity.newIntent(RuntimeEnvironment.getApplication(), "9999", "Restaurant")).setup().get();
		TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals(a.getString(R.string.generic_server_problem),
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();
		// Idling runs the dismissal's follow-up, which finishes the page.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void loggingInWhileThePageIsOpenShowsMyReview() {
		Activity a = open("2001", "Restaurant");
		TestBackend.login("ana@example.com", "secret1");
		// Each poll idles for 500 ms, so the page's posted reactions to the login run before
		// visibility is checked.
		TestBackend.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return shown(a, R.id.topic2_user_review_wrapper);
		});
		assertEquals("Best prawns in town, go early.", text(a, R.id.topic2_user_review_description));
	}

	@Test
	public void ratingThePlaceOpensTheEditorAndMyReviewThenShowsOnThePage() {
		TestBackend.login("chloe@example.com", "secret3");
		// The count of "mine" requests already served is recorded first, so the wait below matches
		// only the page's own request: one more than before.
		int mine = mServer.served("GET", "/api/places/Restaurant/2001/reviews/mine");
		Activity a = open("2001", "Restaurant");
		// the rate panel shows from the start: rate once my review (none) and the user info my review is filed under are in
		TestBackend.waitForReply(mServer, "GET", "/api/places/Restaurant/2001/reviews/mine", mine + 1);
		TestBackend.waitFor(() -> GogoDroidApplication.getApp().userInfo != null);
		assertTrue(shown(a, R.id.topic2_rate_no_reviews_wrapper));

		RatingBar bar = (RatingBar) a.findViewById(R.id.topic2_user_rate_bar);
		// Calls the listener directly with fromUser true, as a touch on the bar would.
		bar.getOnRatingBarChangeListener().onRatingChanged(bar, 4f, true);
		// Idling for 300 ms lets the page open the review editor.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY); // the page's new average must not depend on the decimal comma
		try {
			writeReview(a, "Prawns were fresh.");
		} finally {
			Locale.setDefault(locale);
		}

		assertTrue(shown(a, R.id.topic2_user_review_wrapper));
		assertEquals("3 Review", text(a, R.id.topic2_review_count));
		// The count goes from 2 to 3 and the score to 4.3, which fits two earlier ratings
		// averaging 4.5 plus the new 4: (9 + 4) / 3 = 4.33.
		assertEquals("4.3", text(a, R.id.topic2_review_summary_score));
		assertTrue(((RatingBar) a.findViewById(R.id.topic2_place_ratings)).getRating() >= 4);

		// Tapping my own review reopens the editor; the edit replaces the text, and the count
		// stays at 3.
		a.findViewById(R.id.topic2_user_review_wrapper).performClick();
		writeReview(a, "Prawns were fresh, service slow.");
		assertEquals("3 Review", text(a, R.id.topic2_review_count));
	}

	/** Types the text in the editor the page opened, publishes it and waits for the page to show it. */
	private static void writeReview(Activity page, String description) {
		// The editor is the activity the page started last.
		Intent intent = next(page);
		assertEquals(WriteReview2Activity.class.getName(), intent.getComponent().getClassName());
		Activity editor = Robolectric.buildActivity(WriteReview2Activity.class, intent).setup().get();
		((EditText) editor.findViewById(R.id.write_review_edit_text)).setText(description);
		editor.findViewById(R.id.write_review_publish).performClick();
		// Publishing returns to the page, and the wait ends once the page shows the new text.
		TestBackend.waitFor(() -> description.equals(text(page, R.id.topic2_user_review_description)));
	}

	@Test
	public void likeWhoLikedAndReportOnAReviewRowReachTheServer() throws Exception {
		TestBackend.login("chloe@example.com", "secret3");
		Activity a = open("2001", "Restaurant");
		// Row 1 is another user's review, so this user can like and report it.
		View row = ((ViewGroup) a.findViewById(R.id.reviews_holder)).getChildAt(1);
		assertEquals("Loud and fun, a bit pricey.", ((TextView) row.findViewById(R.id.review_row_text)).getText().toString());

		row.findViewById(R.id.review_row_like_button).performClick();
		// The label changes to "liked" at once, before the server has answered.
		assertEquals(a.getString(R.string.liked), ((TextView) row.findViewById(R.id.review_row_like_button)).getText().toString());
		TestBackend.waitFor(() -> {
			try {
				// The lambda can't throw checked exceptions, so a failed call is rethrown as an
				// AssertionError.
				return call("api/places/Restaurant/2001/reviews", null, null).contains("\"helpful_votes\":1,\"marked_by_user\":true");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		row.findViewById(R.id.review_row_like_count).performClick();
		// The like count opens FriendsListActivity listing who liked the review.
		ListView likers = Robolectric.buildActivity(FriendsListActivity.class, next(a)).setup().get().getListView();
		TestBackend.waitFor(() -> likers.getChildCount() > 0 && likers.getChildAt(0).findViewById(R.id.user_row_username) != null);
		assertEquals("Chloe M.", ((TextView) likers.getChildAt(0).findViewById(R.id.user_row_username)).getText().toString());

		row.findViewById(R.id.review_row_overflow_menu).performClick();
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Picks the second entry of the overflow popup and confirms the dialog; the flagged toast
		// shows the report reached the server.
		menu.performItemClick(null, 1, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestBackend.waitFor(() -> a.getString(R.string.review_flagged).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void seeMoreReviewsLoadsTheNextPage() throws Exception {
		addReviews("2002", 21);
		Activity a = open("2002", "Restaurant");
		ViewGroup reviews = (ViewGroup) a.findViewById(R.id.reviews_holder);
		// With 21 reviews added, the page shows 5 rows at first, 20 after one tap and 21 after
		// another, after which the button's wrapper hides.
		assertEquals(5, reviews.getChildCount());

		a.findViewById(R.id.topic2_see_more_reviews_button).performClick();
		TestBackend.waitFor(() -> reviews.getChildCount() == 20);
		a.findViewById(R.id.topic2_see_more_reviews_button).performClick();
		TestBackend.waitFor(() -> reviews.getChildCount() == 21);
		assertTrue(!shown(a, R.id.topic2_see_more_reviews_wrapper));
	}

	@Test
	public void memberReviewsScreenPagesThroughAllReviews() throws Exception {
		addReviews("2002", 21);
		Activity a = Robolectric.buildActivity(SimpleFragmentActivity.class,
				PlaceReviewsFragment.createPlaceReviewsIntent(RuntimeEnvironment.getApplication(), "2002", "Restaurant")).setup().get();
		ListView list = (ListView) a.findViewById(R.id.reviews_list_view);
		TestBackend.waitFor(() -> list.getCount() == 20);

		// Selecting the last of the 20 loaded rows makes the list fetch the next page, bringing it
		// to 21.
		list.setSelection(19);
		TestBackend.waitFor(() -> list.getCount() == 21);
	}

	/** Signs up a few travellers who each review the place. */
	private void addReviews(String placeId, int count) throws Exception {
		for (int i = 0; i < count; i++) {
			// Each traveller signs up through a form POST with their own address, and their new
			// access token posts a 3-star review.
			String token = new JSONObject(call("api/users", "", "email=t" + i + "@example.com&password=pw&first_name=T&last_name=L"))
					.getString("access_token");
			call("api/places/Restaurant/" + placeId + "/reviews", token, "rating=3&description=Visit+" + i);
		}
	}

	@Test
	public void moreInfoShowsTheWeekHoursWithTodayMarkedAndOpensTheMenu() {
		Activity a = open("2001", "Restaurant");
		a.findViewById(R.id.topic2_more_info).performClick();
		Activity info = Robolectric.buildActivity(SimpleFragmentActivity.class, next(a)).setup().get();

		TextView hours = (TextView) info.findViewById(R.id.more_info_hours);
		assertEquals("12:00 PM - 12:00 AM", hours.getText().toString());
		// the stand-in keeps Lisbon's time: open from noon to midnight
		boolean open = java.time.ZonedDateTime.now(java.time.ZoneId.of("Europe/Lisbon")).getHour() >= 12;
		assertEquals(info.getResources().getColor(open ? R.color.place_open : R.color.place_closed), hours.getCurrentTextColor());
		// This place has no website, so that row is hidden.
		assertTrue(!shown(info, R.id.website_layout));
		// The menu row opens a web screen on the place's menu link.
		info.findViewById(R.id.menu_layout).performClick();
		assertEquals("http://menus.example/2001", webPage(next(info)));
	}

	@Test
	public void todayIsTheRowOfTodaysHoursEvenWhenTheDaysBeforeDiffer() throws Exception {
		JSONObject week = new JSONObject();
		// Every day gets one row closing at 5:00 PM; only Saturday is marked as today and opens at
		// 10:00 AM instead of 9:00 AM.
		for (String day : TopicMoreInfoFragment.BusinessHours.DAYS) {
			boolean saturday = day.equals("saturday");
			week.put(day, new JSONArray().put(new JSONObject().put("is_today", saturday)
					.put("formatted_open_hour", saturday ? "10:00 AM" : "9:00 AM").put("formatted_close_hour", "5:00 PM")));
		}
		TopicMoreInfoFragment.BusinessHours hours = new TopicMoreInfoFragment.BusinessHours(
				RuntimeEnvironment.getApplication().getResources(), week);

		// Three rows are expected, and only the middle one counts as today.
		assertEquals(3, hours.hoursList.size());
		assertTrue(!hours.isToday(hours.hoursList.get(0)));
		assertTrue(hours.isToday(hours.hoursList.get(1)));
		assertTrue(!hours.isToday(hours.hoursList.get(2)));
	}

	@Test
	public void swipingAndTappingAPhotoOpensTheGalleryAtThatPhoto() {
		Activity a = open("2001", "Restaurant");
		ViewPager pager = (ViewPager) a.findViewById(R.id.topic2_viewpager);
		// Moving to photo index 1 updates the counter to "2 of 3".
		pager.setCurrentItem(1);
		assertEquals("2 of 3", text(a, R.id.topic2_page_count));

		pager.getChildAt(1).performClick();
		Activity gallery = Robolectric.buildActivity(SimpleFragmentActivity.class, next(a)).setup().get();
		// Tapping that photo opens the gallery at the same photo.
		assertEquals("2 of 3", text(gallery, R.id.postcard_gallery_count));
	}

	@Test
	public void postcardAsksToLogInThenOpensThePhotoPickerAndTheNewPostcardLeadsThePhotos() {
		// The postcard flow needs the storage permission and mounted external storage before it
		// goes on to the photo picker.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<Topic2Activity> c = Robolectric.buildActivity(Topic2Activity.class,
				Topic2Activity.newIntent(RuntimeEnvironment.getApplication(), "2001", "Restaurant")).setup();
		Activity a = c.get();
		TestBackend.waitFor(() -> text(a, R.id.topic2_title).length() > 0);

		a.findViewById(R.id.topic2_postcard_layout).performClick();
		// Logged out, the postcard asks for a sign-up; the email option starts the login, whose
		// RESULT_OK leads to the photo picker.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sign_up_email_text).performClick();
		Intent login = next(a);
		TestBackend.login("ben@example.com", "secret2");
		shadowOf(a).receiveResult(login, Activity.RESULT_OK, null);
		Intent picker = next(a);
		assertEquals(PhotoGalleryFragment.class.getName(), picker.getStringExtra("SimpleFragmentActivity.fragment"));

		// A new postcard bitmap left on the application is picked up on resume and added to the 3
		// photos: "1 of 4".
		GogoDroidApplication.getApp().mNewPostcardBitmaps = new ArrayList<>(Collections.singletonList(
				Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
		c.pause().resume();
		assertEquals("1 of 4", text(a, R.id.topic2_page_count));
	}

	@Test
	public void shareMapAndCallOpenTheirScreens() throws Exception {
		Activity a = open("2001", "Restaurant");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String photo = ((Topic2PhotoAdapter) ((ViewPager) a.findViewById(R.id.topic2_viewpager)).getAdapter()).mMedias
				.getJSONObject(0).getString("medium");
		// Waits until the first photo is in AQuery's cache before sharing.
		TestBackend.waitFor(() -> new AQuery(a).getCachedImage(photo) != null);
		a.findViewById(R.id.topic2_share_layout).performClick();
		// Share starts a chooser, with the real send intent wrapped in EXTRA_INTENT; its text
		// holds the place's path.
		Intent share = next(a).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains("places/Restaurant/2001"));

		a.findViewById(R.id.topic2_map_button).performClick();
		Intent map = next(a);
		// The map screen gets the place's latitude, 38.7139, to within 0.001.
		assertEquals(38.7139, map.getDoubleExtra("topicLat", 0), 0.001);

		a.findViewById(R.id.topic2_phone_wrapper).performClick();
		// Calling also goes through a chooser that wraps a tel: intent with the place's number.
		Intent dial = next(a).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("tel:+351 21 000 2001", dial.getDataString());
		// a place without a phone has no call row
		assertTrue(!shown(open("3102", "Attraction"), R.id.topic2_phone_wrapper));
	}

	@Test
	public void aRecreatedPageShowsThePlaceWithoutTheServerAndUpLeavesIt() {
		ActivityController<Topic2Activity> c = Robolectric.buildActivity(Topic2Activity.class,
				Topic2Activity.newIntent(RuntimeEnvironment.getApplication(), "3001", "Attraction")).setup();
		TestBackend.waitFor(() -> text(c.get(), R.id.topic2_title).length() > 0);
		Bundle state = new Bundle();
		// The state is saved and the server stopped, so the page rebuilt from the bundle must show
		// the place without reloading it.
		c.saveInstanceState(state);
		mServer.stop();

		Activity a = Robolectric.buildActivity(Topic2Activity.class, c.getIntent()).setup(state).get();
		assertEquals("Sao Jorge Castle", text(a, R.id.topic2_title));
		// Up finishes the page.
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertTrue(a.isFinishing());
	}

	@Test
	public void scrollingFadesThePlaceNameIntoTheActionBar() {
		Activity a = open("2001", "Restaurant");
		shadowOf(Looper.getMainLooper()).idle();
		// At the top the action bar title is fully transparent (alpha 0); after a 3000-pixel
		// scroll it is opaque (255).
		assertEquals(0, titleAlpha(a));

		a.findViewById(R.id.topic2_sv).scrollTo(0, 3000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(255, titleAlpha(a));
	}

	private static int titleAlpha(Activity a) {
		Spanned title = (Spanned) ((AppCompatActivity) a).getSupportActionBar().getTitle();
		assertEquals("Cervejaria do Largo", title.toString());
		// Reads the alpha of the title's first ForegroundColorSpan, which holds the fade.
		return Color.alpha(title.getSpans(0, title.length(), ForegroundColorSpan.class)[0].getForegroundColor());
	}
}
