/*
 * Checks the editor's round trip. A review goes in as a JSON string extra and is shown in the text
 * box and the tribe slots. It is then changed through the rating bar, the text box and the tribe
 * picker, and on done it comes back as JSON in the result intent. A local test backend is started
 * before and stopped after the test.
 */
package com.zalreza.gogodroid;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.zalreza.gogodroid.tribes.SelectTribesActivity;

import stubserver.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The older review editor: edits a review handed in as JSON and hands it back. */
@RunWith(RobolectricTestRunner.class)
public class WriteReviewActivityTest {

	private BackendServer mServer;

	@Before
	public void startServer() {
		mServer = TestBackend.start();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	@Test
	public void editedRatingTextAndTaggedTribesComeBackAsTheReview() throws Exception {
		JSONObject review = new JSONObject().put("rating", 3).put("description", "Good tarts.")
				.put("tribes", new JSONArray().put(new JSONObject().put("id", "1").put("short_name", "Foodie")));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WriteReviewActivity.class)
				.putExtra("placeId", "2003").putExtra("placeType", "Restaurant").putExtra("placeName", "Pastelaria Belem")
				.putExtra("review", review.toString());
		Activity editor = Robolectric.buildActivity(WriteReviewActivity.class, intent).setup().get();
		EditText text = (EditText) editor.findViewById(R.id.write_review_edit_text);
		assertEquals("Good tarts.", text.getText().toString());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.write_review_tribe_1).getVisibility());
		// One tagged tribe in the input fills only the first slot; the second slot stays hidden
		// until a second tribe is tagged.
		assertEquals(View.GONE, editor.findViewById(R.id.write_review_tribe_2).getVisibility());

		RatingBar rating = (RatingBar) editor.findViewById(R.id.write_review_rating);
		// A rating of 0 reads back as 1, so the bar keeps a floor of one star before the half-star
		// value is set.
		rating.setRating(0);
		assertEquals(1f, rating.getRating(), 0);
		rating.setRating(4.5f);
		text.setText("Best tarts, long queue.");
		editor.findViewById(R.id.write_review_tribes_wrapper).performClick();
		IntentForResult tribes = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(SelectTribesActivity.class.getName(), tribes.intent.getComponent().getClassName());
		// The picker receives the current tags as a JSON string. The test appends a second tribe
		// to that same list and returns it as the picker would, which must reveal the second slot.
		JSONArray tagged = new JSONArray(tribes.intent.getStringExtra("tagged_tribe_list"));
		tagged.put(new JSONObject().put("id", "5").put("short_name", "Family"));
		shadowOf(editor).receiveResult(tribes.intent, Activity.RESULT_OK, new Intent().putExtra("tagged_tribe_list", tagged.toString()));
		assertEquals(View.VISIBLE, editor.findViewById(R.id.write_review_tribe_2).getVisibility());

		editor.findViewById(R.id.actionbar_done).performClick();
		// Done must set RESULT_OK and put the edited review in the "review" extra: the half-star
		// rating, the new text and both tribes, so the array has 2 entries.
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		JSONObject result = new JSONObject(shadowOf(editor).getResultIntent().getStringExtra("review"));
		assertEquals(4.5, result.getDouble("rating"), 0);
		assertEquals("Best tarts, long queue.", result.getString("description"));
		assertEquals(2, result.getJSONArray("tribes").length());
	}
}
