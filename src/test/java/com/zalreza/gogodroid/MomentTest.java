/*
 * Tests the moment screen for a postcard and the screens it opens, each built with Robolectric
 * from the intent the previous screen started. A local test backend is started before each test
 * and stopped after it. openMoment goes the way a notification tap does: the notification activity
 * finishes, and the moment is built from the intent it started. After taps, the tests wait on the
 * server's own reply read through http, so they check what reached the backend and not only the
 * screen. The last two tests start the edit and comments screens directly, with the extras their
 * callers pass.
 */
package com.zalreza.gogodroid;

import java.util.ArrayList;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.zalreza.gogodroid.writereview.WriteReview2Activity;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MomentTest {

	/**
	 * Set in startServer and stopped in stopServer, so each test talks to its own server.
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

	private String http(String path, String post) throws Exception {
		// Unlike the home tests, the path is used as given, "api/" included, and the reply stays
		// text, checked with contains. post is a form body such as "comment_text=c1", or null for
		// a read.
		return TestBackend.call(mServer, path, post);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Opens a postcard's moment as its notification does. */
	private static Activity openMoment(String postcardId) {
		Intent tap = new Intent(RuntimeEnvironment.getApplication(), PostcardNotificationActivity.class).putExtra("postcardId", postcardId);
		Activity notification = Robolectric.buildActivity(PostcardNotificationActivity.class, tap).setup().get();
		// The notification screen finishes once it has started the moment, so this wait makes sure
		// the intent is queued before it is read.
		TestBackend.waitFor(notification::isFinishing);
		// The moment's intent is read from the application's queue, not from the notification
		// activity.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(MomentActivity.class, intent).setup().get();
	}

	@Test
	public void momentLikeWhoLikedFollowCommentAndPlusDialogReachTheServer() throws Exception {
		TestBackend.login("dev@example.com", "secret4");
		Activity moment = openMoment("6001");
		assertEquals("Ana C.", text(moment, R.id.moment_username));
		// The postcard starts with two likes; the tap below must show three at once.
		assertEquals("2", text(moment, R.id.moment_item_like_tv));

		moment.findViewById(R.id.moment_like_btn).performClick();
		assertEquals("3", text(moment, R.id.moment_item_like_tv));
		TestBackend.waitFor(() -> {
			try {
				// The wait ends when the likers reply holds id 14. A failed request counts as not
				// yet, so the wait keeps going instead of ending the test.
				return http("api/items/Postcard/6001/likers", null).contains("\"id\":\"14\"");
			} catch (Exception e) {
				return false;
			}
		});

		// who liked: Ben's row offers follow
		assertEquals(View.VISIBLE, moment.findViewById(R.id.moment_view_liked_button).getVisibility());
		moment.findViewById(R.id.moment_view_liked_button).performClick();
		Activity likers = Robolectric.buildActivity(LikersActivity.class, shadowOf(moment).getNextStartedActivity()).setup().get();
		ListView list = (ListView) likers.findViewById(android.R.id.list);
		// Both the adapter count and the laid-out children must reach two before the rows are
		// searched.
		TestBackend.waitFor(() -> list.getAdapter().getCount() >= 2 && list.getChildCount() >= 2);
		View benRow = null;
		// The loop keeps the last row whose name starts with the prefix. With no match, benRow
		// stays null and the test stops on the next line.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView name = (TextView) row.findViewById(R.id.user_row_username);
			if (name != null && name.getText().toString().startsWith("Ben")) {
				benRow = row;
			}
		}
		View follow = benRow.findViewById(R.id.user_row_follow_button);
		TestBackend.waitFor(() -> follow.getVisibility() == View.VISIBLE);
		// The follow request is for user 12, whose follow state the server then reports as true.
		follow.performClick();
		TestBackend.waitFor(() -> {
			try {
				return http("api/users/12/follow", null).contains("true");
			} catch (Exception e) {
				return false;
			}
		});

		// comments: post one, back on the moment the count is refreshed from the server
		moment.findViewById(R.id.moment_comment_btn).performClick();
		// The comments screen is started for a result. Its intent is kept so the result can be
		// handed back to the moment below.
		IntentForResult open = shadowOf(moment).getNextStartedActivityForResult();
		Activity comments = Robolectric.buildActivity(MomentCommentActivity.class, open.intent).setup().get();
		GridView grid = (GridView) comments.findViewById(R.id.comments_listview);
		// the pending row counts as one before the first page is in: wait for the comment, pending row gone
		TestBackend.waitFor(() -> grid.getAdapter().getCount() == 1
				&& ((EndlessAdapter) grid.getAdapter()).getWrappedAdapter().getCount() == 1);
		((EditText) comments.findViewById(R.id.comments_editText)).setText("Going next week!");
		comments.findViewById(R.id.comments_send_button).performClick();
		// Sending adds the new comment to the grid at once, before the server confirms it.
		assertEquals(2, grid.getAdapter().getCount());
		TestBackend.waitFor(() -> {
			try {
				return http("api/items/Postcard/6001/comments", null).contains("Going next week!");
			} catch (Exception e) {
				return false;
			}
		});
		// The result is RESULT_CANCELED with no data, yet the moment still reloads its comment
		// count.
		shadowOf(moment).receiveResult(open.intent, Activity.RESULT_CANCELED, null);
		TestBackend.waitFor(() -> "2".equals(text(moment, R.id.gogo_actionbar_comments_count)));

		// plus dialog: been here
		moment.onOptionsItemSelected(new RoboMenuItem(1003));
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment plus = (DialogFragment) ((FragmentActivity) moment).getSupportFragmentManager().findFragmentByTag("fragment_plus_dialog");
		plus.getDialog().findViewById(R.id.topic_plus_dialog_been_here).performClick();
		// The been-here toast comes first. The server's reply for restaurant 2001, the place of
		// postcard 6001, then shows the flag set.
		assertEquals(moment.getString(R.string.been_here_on), ShadowToast.getTextOfLatestToast());
		TestBackend.waitFor(() -> {
			try {
				return http("api/places/Restaurant/2001", null).contains("\"user_been_here\":true");
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void editingMyMomentRewritesMyReviewWithoutTheSuccessScreen() throws Exception {
		TestBackend.login("ana@example.com", "secret1");
		// The user info is downloaded and awaited before the moment is built, so the moment is
		// created with it already in place.
		GogoDroidApplication.getApp().downloadUserInfo(null);
		TestBackend.waitFor(() -> GogoDroidApplication.getApp().userInfo != null);
		Activity moment = openMoment("6004");
		moment.findViewById(R.id.edit_moment_button).performClick();
		Intent intent = shadowOf(moment).getNextStartedActivity();
		assertEquals(WriteReview2Activity.class.getName(), intent.getComponent().getClassName());
		Activity editor = Robolectric.buildActivity(WriteReview2Activity.class, intent).setup().get();
		EditText text = (EditText) editor.findViewById(R.id.write_review_edit_text);
		// The editor fills in the existing review text. New text set before that load ends could
		// be replaced by it, so the wait comes first.
		TestBackend.waitFor(() -> text.getText().length() > 0);

		text.setText("Views all the way to the river.");
		editor.findViewById(R.id.write_review_publish).performClick();
		TestBackend.waitFor(editor::isFinishing);
		// The new text is read back from the user's review of attraction 3001, the place of
		// postcard 6004.
		assertTrue(http("api/places/Attraction/3001/reviews/mine", null).contains("Views all the way to the river."));
		// No activity was started after publishing, so the editor finished without a success
		// screen.
		assertEquals(null, shadowOf(editor).getNextStartedActivity());
	}

	@Test
	public void momentEditScreenDropsThePhotoAndQueuesTheNewText() throws Exception {
		TestBackend.login("ana@example.com", "secret1");
		// The adapter parses the postcard reply into items. Item 0, turned back into a JSON
		// string, is what the edit screen takes as its momentObject extra.
		FeedAdapter feed = new FeedAdapter(RuntimeEnvironment.getApplication(), null, null, true);
		feed.setLatestJSON(new JSONObject(http("api/postcards/6004", null)));
		feed.processLatestJSON();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MomentEditActivity.class)
				.putExtra("momentObject", feed.getItem(0).toString());
		Activity edit = Robolectric.buildActivity(MomentEditActivity.class, intent).setup().get();
		assertEquals("Sao Jorge Castle", text(edit, R.id.edit_moment_place_name));

		((EditText) edit.findViewById(R.id.edit_moment_review_text)).setText("Go at sunset.");
		ArrayList<View> delete = new ArrayList<View>();
		// The delete-photo control is found by its visible text, taken from the string resource.
		edit.getWindow().getDecorView().findViewsWithText(delete, edit.getString(R.string.delete_photo), View.FIND_VIEWS_WITH_TEXT);
		delete.get(0).performClick();
		edit.findViewById(R.id.actionbar_done).performClick();

		// Done returns to the home, and the success toast appears once the update is in.
		assertEquals(MainTabActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
		TestBackend.waitFor(() -> edit.getString(R.string.moment_successfully_updated).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(http("api/places/Attraction/3001/reviews/mine", null).contains("Go at sunset."));
		// After the photo is dropped, the place reply no longer contains pc6004.
		assertTrue(!http("api/places/Attraction/3001", null).contains("pc6004"));
	}

	@Test
	public void commentsListLoadsThePageAfterTheFirst() throws Exception {
		TestBackend.login("ben@example.com", "secret2");
		// Twenty-two comments on postcard 6003 are more than the first page the comments screen
		// loads.
		for (int i = 1; i <= 22; i++) {
			http("api/items/Postcard/6003/comments", "comment_text=c" + i);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MomentCommentActivity.class)
				.putExtra("itemId", "6003").putExtra("itemType", "Postcard");
		Activity comments = Robolectric.buildActivity(MomentCommentActivity.class, intent).setup().get();
		GridView grid = (GridView) comments.findViewById(R.id.comments_listview);
		TestBackend.waitFor(() -> {
			// Laying the grid out this tall makes it ask for rows down to the end, which is what
			// makes the endless adapter load the next page. The wait ends when the grid counts all
			// 22.
			grid.measure(0, 0);
			grid.layout(0, 0, 480, 40000);
			return grid.getAdapter().getCount() == 22;
		});
	}
}
