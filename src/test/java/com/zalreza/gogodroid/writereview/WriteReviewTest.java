/*
 * Robolectric tests that drive the review editor end to end against a backend server started
 * before each test and stopped after it. openEditor logs in, waits for the user's data, fetches
 * the place summary and opens WriteReview2Activity through the same launchReview call the place
 * page uses. One test rates a place, types text and tags tribes, then publishes, and reads the
 * stored review back from the server before following the success screen. The other adds a gallery
 * photo through the picker and customize screens, shares it and publishes. It then waits for the
 * upload notification and the moment's reply and opens the notification.
 */
package com.zalreza.gogodroid.writereview;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zalreza.gogodroid.CustomizeActivity;
import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.MomentActivity;
import com.zalreza.gogodroid.PostcardNotificationActivity;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.TestBackend;
import com.zalreza.gogodroid.exploresearch.ExploreSearchActivity;
import com.zalreza.gogodroid.postcards.PostcardService;
import com.zalreza.gogodroid.topic2.Topic2Utils;
import com.zalreza.utilities.app.SimpleFragmentActivity;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WriteReviewTest {

	/**
	 * Set for each test by startServer; get() and the served/waitForReply counts all go through
	 * this instance.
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

	private String get(String path) throws Exception {
		// Reads the backend directly, so a test can check what publishing stored without going
		// through any screen.
		return TestBackend.call(mServer, path, null);
	}

	/**
	 * Throws ClassCastException if the view is not a TextView, and NullPointerException if the id
	 * is not in the activity's layout.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Logs in as Ana and opens the editor for a Porto place as the place page's rating bar does. */
	private Activity openEditor(String type, String id) throws Exception {
		TestBackend.login("ana@example.com", "secret1");
		GogoDroidApplication app = GogoDroidApplication.getApp();
		app.downloadUserInfo(null);
		// Blocks until both the tribe list and the user info are non-null, so the editor is built
		// from loaded data rather than racing downloadUserInfo.
		TestBackend.waitFor(() -> app.mAllTribes != null && app.userInfo != null);
		JSONObject summary = new JSONObject(get("api/places/" + type + "/" + id)).getJSONObject("result");
		// launchReview needs a host Activity to start the editor from; Robolectric records that
		// start instead of running it, which is why the intent is read back from this activity's
		// shadow.
		Activity page = Robolectric.buildActivity(Activity.class).setup().get();
		Topic2Utils.launchReview(0, 4, page, null, summary);
		Intent intent = shadowOf(page).getNextStartedActivity();
		return Robolectric.buildActivity(WriteReview2Activity.class, intent).setup().get();
	}

	@Test
	public void aReviewWithTribesIsStoredAndTheSuccessScreenShowsPointsBadgeAndLevelUp() throws Exception {
		Activity editor = openEditor("Attraction", "3101");
		assertEquals("How was it, Ana? Review Livraria Lello", text(editor, R.id.action_bar_title));
		// Before any text is typed 75 characters remain; the 20-character text typed below leaves
		// 75 - 20 = 55.
		assertTrue(text(editor, R.id.write_review_chars_left).contains("75"));

		RatingBar bar = (RatingBar) editor.findViewById(R.id.write_review_rating);
		// Calls the listener directly with fromUser true, since no touch on the bar is simulated.
		bar.getOnRatingBarChangeListener().onRatingChanged(bar, 3f, true);
		// Runs main-looper tasks due within 300 ms, so any delayed update from the rating change
		// lands before the title is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// A rating of 3 selects entry 3 of rating_messages.
		assertEquals(editor.getResources().getStringArray(R.array.rating_messages)[3], text(editor, R.id.rating_title));
		((EditText) editor.findViewById(R.id.write_review_edit_text)).setText("Stairs like a dream.");
		assertTrue(text(editor, R.id.write_review_chars_left).contains("55"));

		ViewGroup tribes = (ViewGroup) editor.findViewById(R.id.write_review_tribes_wrapper);
		assertEquals(5, tribes.getChildCount());
		// Clicks all five tribes; the fifth click is refused with the max_tagged_tribes toast and
		// stays unselected, which leaves the 4 tribes checked on the server below.
		for (int i = 0; i < 5; i++) {
			tribes.getChildAt(i).findViewById(R.id.tribe_btn).performClick();
		}
		assertEquals(editor.getString(R.string.max_tagged_tribes), ShadowToast.getTextOfLatestToast());
		assertFalse(tribes.getChildAt(4).findViewById(R.id.tribe_btn).isSelected());

		editor.findViewById(R.id.write_review_publish).performClick();
		// Publishing replies asynchronously; the editor finishing marks that the review was sent.
		TestBackend.waitFor(editor::isFinishing);

		JSONObject mine = new JSONObject(get("api/places/Attraction/3101/reviews/mine")).getJSONObject("result");
		assertEquals("Stairs like a dream.", mine.getString("description"));
		// A delta of 0 demands exactly 3.0.
		assertEquals(3.0, mine.getDouble("rating"), 0);
		assertEquals(4, mine.getJSONArray("tribes").length());

		Intent next = shadowOf(editor).getNextStartedActivity();
		assertEquals(SuccessActivity.class.getName(), next.getComponent().getClassName());
		Activity success = Robolectric.buildActivity(SuccessActivity.class, next).setup().get();
		// Runs main-looper tasks due within 3 s, so the delayed success panels exist before they
		// are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		ViewGroup badges = (ViewGroup) success.findViewById(R.id.success_panel_holder);
		assertTrue(((TextView) badges.findViewById(R.id.success_badge_title)).getText().toString().contains("First review in Porto"));
		assertEquals("You are now a Scout", text(success, R.id.exp_levelup_line2));
		ViewGroup points = (ViewGroup) success.findViewById(R.id.success_points_holder);
		// Only the last row of the points list is checked for +30.
		assertEquals("+30", ((TextView) points.getChildAt(points.getChildCount() - 1).findViewById(R.id.points_row_points)).getText().toString());

		success.findViewById(R.id.write_another_review).performClick();
		assertEquals(ExploreSearchActivity.class.getName(), shadowOf(success).getNextStartedActivity().getComponent().getClassName());
		assertTrue(success.isFinishing());
	}

	@Test
	public void aCustomizedGalleryPhotoIsSharedUploadedThroughTheQueueAndOpensFromItsNotification() throws Exception {
		// Write permission, mounted external storage and a png MIME mapping are set up before the
		// picker runs; the 640x480 png written below is the picked file.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Activity editor = openEditor("Attraction", "3102");

		// the photo: gallery picker, then the customize screen with a filter and a caption
		editor.findViewById(R.id.write_review_image_wrapper).performClick();
		// The chain is editor → gallery (for result) → system chooser → customize screen; each
		// result is handed back by hand below.
		IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
		Activity gallery = Robolectric.buildActivity(SimpleFragmentActivity.class, pick.intent).setup().get();
		IntentForResult chooser = shadowOf(gallery).getNextStartedActivityForResult();
		shadowOf(gallery).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		IntentForResult customizeIntent = shadowOf(gallery).getNextStartedActivityForResult();
		CustomizeActivity customize = Robolectric.buildActivity(CustomizeActivity.class, customizeIntent.intent).setup().get();
		assertEquals("Dom Luis I Bridge", customize.placeTextView.getText().toString());
		customize.placeTextView.setText("Bridge at dusk");
		customize.findViewById(R.id.customize_filters_button).performClick();
		assertEquals(View.VISIBLE, customize.findViewById(R.id.customize_filter_tab).getVisibility());
		ViewGroup thumbs = (ViewGroup) customize.findViewById(R.id.customize_thumbs_scroll_layout);
		assertEquals(4, thumbs.getChildCount());
		// The second thumbnail (index 1) is expected to come back as filter_type 2 in the result.
		thumbs.getChildAt(1).findViewById(R.id.postcard_thumbnail_image_button).performClick(); // sunlit
		// Applying a filter runs in the background; the progress bar going away marks that the
		// preview was replaced.
		TestBackend.waitFor(() -> customize.postcardProgressBar.getVisibility() == View.GONE);
		// The 640-pixel-wide source is expected as a 512-pixel-wide preview.
		assertEquals(512, ((BitmapDrawable) customize.previewImageView.getDrawable()).getBitmap().getWidth());
		customize.findViewById(R.id.customize_review_button).performClick();
		assertEquals("Bridge at dusk", shadowOf(customize).getResultIntent().getStringExtra("postcard_location_name"));
		assertEquals(2, shadowOf(customize).getResultIntent().getIntExtra("filter_type", 0));
		// Results travel back in reverse order, customize to gallery, then gallery to editor,
		// because Robolectric does not pass results between activities it built separately.
		shadowOf(gallery).receiveResult(customizeIntent.intent, Activity.RESULT_OK, shadowOf(customize).getResultIntent());
		shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());

		assertTrue(((ImageView) editor.findViewById(R.id.write_review_image)).getDrawable() instanceof BitmapDrawable);
		CheckBox share = (CheckBox) editor.findViewById(R.id.write_review_share_on_facebook);
		assertTrue(share.isEnabled());
		share.performClick();
		// Checking the share box may finish asynchronously, so the test waits for the checked
		// state.
		TestBackend.waitFor(share::isChecked);

		// Counts earlier moment posts, so the wait below targets exactly the one this publish
		// sends.
		int moments = mServer.served("POST", "/api/places/Attraction/3102/moments");
		editor.findViewById(R.id.write_review_publish).performClick();
		NotificationManager nm = (NotificationManager) editor.getSystemService(Context.NOTIFICATION_SERVICE);
		TestBackend.waitFor(() -> shadowOf(nm).getNotification(PostcardService.NOTIFICATION_UPLOADED) != null);
		// the upload's reply may come before the moment's, which is the one that closes the editor
		TestBackend.waitForReply(mServer, "POST", "/api/places/Attraction/3102/moments", moments + 1);
		assertTrue(editor.isFinishing());
		JSONObject place = new JSONObject(get("api/places/Attraction/3102")).getJSONObject("result");
		// Undoes any escaped slashes in the JSON text before looking for the uploaded image path.
		assertTrue(place.getJSONArray("medias").toString().replace("\\/", "/").contains("/img/up/"));

		// Unpacks the notification's PendingIntent into the Intent it would send.
		Intent open = shadowOf(shadowOf(nm).getNotification(PostcardService.NOTIFICATION_UPLOADED).contentIntent).getSavedIntent();
		Activity postcard = Robolectric.buildActivity(PostcardNotificationActivity.class, open).setup().get();
		TestBackend.waitFor(postcard::isFinishing);
		// The moment screen is started through the application context, so it is read from the
		// application's shadow, not the postcard activity's.
		Intent moment = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MomentActivity.class.getName(), moment.getComponent().getClassName());
	}
}
