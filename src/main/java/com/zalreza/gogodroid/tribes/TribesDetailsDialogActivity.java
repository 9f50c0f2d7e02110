/*
 * Builds a list of tribe rows from the string lists in the launching intent, inflating one row per
 * name and loading each row's icon through AQuery. The title text depends on the boolean extra.
 */
package com.zalreza.gogodroid.tribes;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.zalreza.gogodroid.R;

import java.util.ArrayList;

/**
 * Dialog-styled screen listing tribes: extras "icons" and "names" (parallel lists of icon URLs
 * and full names) and "is_user_tribe" (the reviewer's own tribes rather than the review's tags).
 * A tap anywhere closes it.
 */
public class TribesDetailsDialogActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tribes_details_dialog);

		ArrayList<String> icons = getIntent().getStringArrayListExtra("icons");
		ArrayList<String> names = getIntent().getStringArrayListExtra("names");
		boolean isUserTribe = getIntent().getBooleanExtra("is_user_tribe", false);

		((TextView) findViewById(R.id.tribes_details_title)).setText(
				isUserTribe ? R.string.tribes_details_user_title : R.string.tribes_details_review_title);

		LinearLayout list = (LinearLayout) findViewById(R.id.tribes_details_list);
		AQuery aq = new AQuery(this);
		// The names list sets the row count; when it is missing, the screen shows only the title.
		int count = names == null ? 0 : names.size();
		for (int i = 0; i < count; i++) {
			// Passing the list as parent with attach false gives the row the LinearLayout's layout
			// params; addView below attaches it.
			View row = getLayoutInflater().inflate(R.layout.tribes_details_row, list, false);
			((TextView) row.findViewById(R.id.tribes_details_row_name)).setText(names.get(i));
			ImageView icon = (ImageView) row.findViewById(R.id.tribes_details_row_icon);
			// Icons may be shorter than names or missing; with 3 names and 2 icons, the third row
			// gets a null URL.
			String url = icons != null && i < icons.size() ? icons.get(i) : null;
			aq.id(icon).image(url, true, true, 0, R.drawable.default_image);
			list.addView(row);
		}

		findViewById(R.id.tribes_details_root).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
