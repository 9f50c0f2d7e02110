/*
 * Tests the place page TopicActivity, built from an intent carrying a place id and type, against a
 * local test backend. open and toggleBeenHere count the page's been-here requests before acting,
 * then wait for one more. Each wait is thus tied to the request that action causes, even when the
 * same place was opened before. The tests follow the page's buttons, the plus dialog, the reviews
 * list with its writer, and the gallery, checking the extras on the intents started.
 */
package com.zalreza.gogodroid;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zalreza.gogodroid.dialogs.PlusDialogFragment;
import com.zalreza.gogodroid.writereview.WriteReview2Activity;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older place page, started with a place id and type, and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class OldPlacePageTest {

	private BackendServer mServer;

	@Before
	public void startServer() {
		mServer = TestBackend.start();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}


	/** Opens the page once both its replies are in: the place, then (asked for in its callback) the been-here list. */
	private Activity open(String id, String type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopicActivity.class)
				.putExtra("placeId", id).putExtra("placeType", type);
		// Taking the count before building makes the wait end on this page's request rather than
		// on one served earlier for the same place.
		int beenHere = mServer.served("GET", beenHerePath(intent));
		final Activity a = Robolectric.buildActivity(TopicActivity.class, intent).setup().get();
		TestBackend.waitForReply(mServer, "GET", beenHerePath(intent), beenHere + 1);
		return a;
	}

	private static String beenHerePath(Intent page) {
		// For id 2001 and type Restaurant this gives /api/places/Restaurant/2001/been_here.
		return "/api/places/" + page.getStringExtra("placeType") + "/" + page.getStringExtra("placeId") + "/been_here";
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Intent next(Activity a) {
		// Each call removes the intent it returns, so calls in a row read the started activities
		// in order.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void loadShowsThePlaceAndItsButtonsOpenTheirScreens() {
		Activity a = open("2001", "Restaurant");
		assertEquals("Largo do Intendente 3, Lisbon", text(a, R.id.topic_address));
		assertEquals("Best prawns in town, go early.",
				((TextView) a.findViewById(R.id.topic_review_entry_1).findViewById(R.id.review_snippet_text)).getText().toString());

		a.findViewById(R.id.topic_review_small_btn).performClick();
		assertEquals(TopicReviewsActivity.class.getName(), next(a).getComponent().getClassName());
		a.findViewById(R.id.topic_map_button).performClick();
		// The map gets the place's latitude as a float extra; the delta allows for float rounding.
		assertEquals(38.7139f, next(a).getFloatExtra("lat", 0), 0.001);
		a.findViewById(R.id.topic_nearby_hotels_btn).performClick();
		Intent nearby = next(a);
		// Nearby hotels passes the HOTELS type, and the place id as locationId.
		assertEquals((int) GogoGlobals.HOTELS, nearby.getIntExtra("type", 0));
		assertEquals("2001", nearby.getStringExtra("locationId"));
		a.findViewById(R.id.been_here_wrapper).performClick();
		assertEquals(BeenHereActivity.class.getName(), next(a).getComponent().getClassName());
	}

	@Test
	public void bookNowOpensTheHotelCalendarAndReserveTheRestaurantsSite() {
		Activity hotel = open("1001", "Hotel");
		hotel.findViewById(R.id.topic_book_button).performClick();
		Intent book = next(hotel);
		assertEquals(BookNowActivity.class.getName(), book.getComponent().getClassName());
		// The hotel id is read back as the hotel_id query parameter of the booking URL.
		assertEquals("1001", android.net.Uri.parse(book.getStringExtra("bookingUrl")).getQueryParameter("hotel_id"));

		Activity restaurant = open("2001", "Restaurant");
		restaurant.findViewById(R.id.topic_reserve_now_button).performClick();
		// Reserve starts an intent whose data is the restaurant's reservation site.
		assertEquals("http://reserve.example/2001", next(restaurant).getDataString());
	}

	@Test
	public void plusDialogTogglesBeenHereAndTheListShowsWhoOfMyNetworkWasThere() {
		TestBackend.login("ana@example.com", "secret1");
		Activity a = open("1003", "Hotel");
		// The first toggle turns been-here on and the second turns it off, each confirmed by its
		// toast.
		toggleBeenHere(a);
		assertEquals(a.getString(R.string.been_here_on), ShadowToast.getTextOfLatestToast());
		toggleBeenHere(a);
		assertEquals(a.getString(R.string.been_here_off), ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.been_here_wrapper).performClick();
		Activity list = Robolectric.buildActivity(BeenHereActivity.class, next(a)).setup().get();
		AdapterView<?> users = (AdapterView<?>) list.findViewById(R.id.been_here_listview);
		// The wait needs a child with a username view, so a row without one does not pass.
		TestBackend.waitFor(() -> users.getChildCount() > 0 && users.getChildAt(0).findViewById(R.id.user_row_username) != null);
		assertEquals("Chloe M.", ((TextView) users.getChildAt(0).findViewById(R.id.user_row_username)).getText().toString());
		assertEquals(1, ((ViewGroup) a.findViewById(R.id.been_here_wrapper)).getChildCount());
	}

	/** Taps "been here" in the plus dialog and waits for the page and its been-here list to reload. */
	private void toggleBeenHere(Activity a) {
		int beenHere = mServer.served("GET", beenHerePath(a.getIntent()));
		// The dialog fragment is shown through the main looper, which is run before the fragment
		// is looked up by its tag.
		a.findViewById(R.id.gogo_actionbar_plus_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment plus = (DialogFragment) ((FragmentActivity) a).getSupportFragmentManager()
				.findFragmentByTag(PlusDialogFragment.FRAGMENT_TAG);
		plus.getDialog().findViewById(R.id.topic_plus_dialog_been_here).performClick();
		// The tap makes the page reload, and this wait ends on the been-here request that reload
		// sends.
		TestBackend.waitForReply(mServer, "GET", beenHerePath(a.getIntent()), beenHere + 1);
	}

	@Test
	public void reviewsListShowsTheReviewsAndMyNewReviewAfterWritingIt() {
		TestBackend.login("chloe@example.com", "secret3");
		Activity a = open("2001", "Restaurant");
		a.findViewById(R.id.topic_review_small_btn).performClick();
		Activity reviews = Robolectric.buildActivity(TopicReviewsActivity.class, next(a)).setup().get();
		AdapterView<?> grid = (AdapterView<?>) reviews.findViewById(R.id.reviews_listview);
		TestBackend.waitFor(() -> "Best prawns in town, go early.".equals(firstRow(grid)));

		RatingBar bar = (RatingBar) reviews.findViewById(R.id.reviews_place_ratings);
		// The listener is called directly with fromUser true, as a user's rating of 4 would call
		// it, and it starts the review writer.
		bar.getOnRatingBarChangeListener().onRatingChanged(bar, 4f, true);
		Intent write = next(reviews);
		assertEquals(WriteReview2Activity.class.getName(), write.getComponent().getClassName());
		Activity editor = Robolectric.buildActivity(WriteReview2Activity.class, write).setup().get();
		((EditText) editor.findViewById(R.id.write_review_edit_text)).setText("Crowded but worth it.");
		editor.findViewById(R.id.write_review_publish).performClick();
		TestBackend.waitFor(editor::isFinishing);

		// Handing back RESULT_OK makes the reviews list reload, with the new review as its first
		// row.
		shadowOf(reviews).receiveResult(write, Activity.RESULT_OK, null);
		TestBackend.waitFor(() -> "Crowded but worth it.".equals(firstRow(grid)));
	}

	private static String firstRow(AdapterView<?> list) {
		// Returns null while the list has no child or its first child has no review text view, so
		// the waits keep going instead of failing.
		TextView row = list.getChildCount() == 0 ? null : (TextView) list.getChildAt(0).findViewById(R.id.review_row_text);
		return row == null ? null : row.getText().toString();
	}

	@Test
	public void galleryOpensAtTheTappedPhoto() {
		Activity a = open("2001", "Restaurant");
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) a.findViewById(R.id.topic_viewpager);
		// Tapping the pager's second child starts the gallery with position 1.
		pager.getChildAt(1).performClick();
		Intent intent = next(a);
		assertEquals(1, intent.getIntExtra("position", -1));

		Activity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
		android.support.v4.view.ViewPager photos = (android.support.v4.view.ViewPager) gallery.findViewById(R.id.gallery_viewpager);
		// The gallery opens at that position and pages through the place's three photos.
		assertEquals(1, photos.getCurrentItem());
		assertEquals(3, photos.getAdapter().getCount());
	}
}
