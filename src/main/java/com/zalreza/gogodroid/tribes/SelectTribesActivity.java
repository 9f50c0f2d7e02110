package com.zalreza.gogodroid.tribes;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalreza.gogodroid.R;
import com.zalreza.utilities.GogoActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Tribe picker. Without extras it is the join screen (settings): a tap moves a tribe between
 * "my tribes" and the rest, and leaving saves the changed memberships. With mode 2 (review) or
 * 3 / Mode "Filter" (search filter) a tap tags a tribe, and leaving returns RESULT_OK with the
 * tagged tribes as a JSON array in "tagged_tribe_list".
 */
public class SelectTribesActivity extends GogoActivity {

	private SelectTribesAdapter mAdapter;
	private int mMode = SelectTribesAdapter.MODE_JOIN;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mixPanelScreenId = "select tribes";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_tribes);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if ("Filter".equals(extras.getString("Mode"))) {
				mMode = SelectTribesAdapter.MODE_FILTER;
			} else {
				mMode = extras.getInt("mode", SelectTribesAdapter.MODE_JOIN);
			}
		}

		mAdapter = new SelectTribesAdapter(this);
		mAdapter.setMode(mMode);
		if (extras != null && extras.containsKey("tagged_tribe_list")) {
			List<Tribe> tagged = new ArrayList<Tribe>();
			mAdapter.setTaggedTribes(tagged);
			try {
				JSONArray jsonTagged = new JSONArray(extras.getString("tagged_tribe_list"));
				for (int i = 0; i < jsonTagged.length(); i++) {
					Tribe tribe = new Tribe(jsonTagged.getJSONObject(i));
					// The review screen's list may hold a tribe twice; keep one tag per id
					if (!mAdapter.isTagged(tribe)) tagged.add(tribe);
				}
			} catch (JSONException e) {
			}
		}

		ListView list = (ListView) findViewById(R.id.select_tribes_list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onTribeClick(position);
			}
		});
		getSupportActionBar().setTitle(R.string.select_tribes);
	}

	/**
	 * Maps a list position to (section, position in section): each section starts with its header.
	 */
	private void onTribeClick(int listPosition) {
		int first = 0;
		for (int section = 0; section < mAdapter.getSectionCount(); section++) {
			int count = mAdapter.getCountForSection(section);
			int position = listPosition - first - 1;
			if (position < count) {
				if (position < 0) return;
				Tribe tribe = (Tribe) mAdapter.getItem(section, position);
				if (tribe == null || tribe.getId().equals(SelectTribesAdapter.EMPTY_TRIBE_ID)) return;
				if (mMode == SelectTribesAdapter.MODE_JOIN) {
					mAdapter.itemJoinUnjoin(section, position);
				} else {
					mAdapter.itemTagReview(tribe);
				}
				return;
			}
			first += count + 1;
		}
	}

	@Override
	public void onBackPressed() {
		if (mMode == SelectTribesAdapter.MODE_JOIN) {
			mAdapter.updateTribes();
		} else {
			JSONArray jsonTagged = new JSONArray();
			for (Tribe tribe : mAdapter.getTaggedTribes()) {
				jsonTagged.put(tribe.toJson());
			}
			Intent data = new Intent();
			data.putExtra("tagged_tribe_list", jsonTagged.toString());
			setResult(RESULT_OK, data);
		}
		super.onBackPressed();
	}
}
