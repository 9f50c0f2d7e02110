/*
 * Shows the comments on an item identified by the itemId and itemType extras and lets a logged-in
 * user add one, using a comment endless adapter in a grid with an empty view. Sending bumps
 * comments_count on the cached current moment, clears the field, adds the text locally, then posts
 * it to the server. Logged-out users are sent to the login upsell from both the text field and the
 * send button. With no extras nothing is set up.
 */
package com.zalreza.gogodroid;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalreza.utilities.AccountHelper;
import com.zalreza.utilities.GogoActivity;
import com.zalreza.utilities.Memcached;

import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.GridView;
import org.json.JSONException;
import org.json.JSONObject;

public class MomentCommentActivity extends GogoActivity {
	protected AQuery aq = null;
	protected MomentCommentEndlessAdapter adapter = null;
	protected GridView gridView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.comments);

		aq = new AQuery(this);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			final String itemId = extras.getString("itemId");
			final String itemType = extras.getString("itemType");
			adapter = new MomentCommentEndlessAdapter(this, aq, itemId,
					itemType);

			gridView = (GridView) findViewById(R.id.comments_listview);
			gridView.setEmptyView(findViewById(R.id.comments_empty));
			gridView.setAdapter(adapter);

			final EditText commentTextView = (EditText) findViewById(R.id.comments_editText);
			commentTextView
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {

						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							// Only gaining focus matters; losing focus is ignored.
							if (hasFocus == false) return;
							if(GogoUtils.isLoggedIn() == false) {
								AccountHelper.logInUpsell(MomentCommentActivity.this);
								InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(v.getWindowToken(),0);
								// Focus is cleared only when comments are listed; with an empty
								// list the field keeps focus, though the keyboard is still hidden.
								if (gridView.getCount() > 0) {
									v.clearFocus();
								}
							}
						}
					});
			

			ImageButton sendCommentButton = (ImageButton) findViewById(R.id.comments_send_button);
			sendCommentButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (GogoUtils.isLoggedIn() == false) {
						AccountHelper.logInUpsell(MomentCommentActivity.this);
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(),0);
					} else if (commentTextView.getText().toString().equals("") == false) {

						/**
						 * Update in Memorycache
						 */
						Object moment = Memcached.get(Memcached.Keys.CURRENTMOMENT.name());
						// The cached count becomes the adapter's count plus one, read before
						// addComment, e.g. 4 shown comments give 5; if the write fails the cached
						// moment is dropped rather than left with the old count.
						if(moment != null && moment instanceof JSONObject){
							try {
								((JSONObject)moment).put("comments_count", adapter.getCount()+1);
							} catch (JSONException e) {
								Memcached.remove(Memcached.Keys.CURRENTMOMENT.name());
							}
						}
						
						/**
						 * Add the comment to list
						 */
						String text = commentTextView.getText().toString();
						commentTextView.clearComposingText();
						commentTextView.setText("");

						InputMethodManager imm = (InputMethodManager)getSystemService(
							      Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(commentTextView.getWindowToken(), 0);
						// The comment is shown locally at once, before the server replies and
						// whatever the reply is.
						adapter.addComment(text);

						/**
						 * Send to server
						 */
						ZalrezaAPI.getInstance().postCommentToPostcardId(aq,
								itemId, itemType,
								text,
								new AjaxCallback<JSONObject>() {

									@Override
									public void callback(String url,
											JSONObject object, AjaxStatus status) {
									}
								});

					}
				}
			});

		}

	}

}
