package com.zalreza.gogodroid;

import android.os.Bundle;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.zalreza.utilities.GogoFragmentActivity;
import com.zalreza.utilities.GogoUIUtils;

/**
 * Lists the people of the user's network who have been at a place (extras placeId, placeType),
 * page by page.
 */
public class BeenHereActivity extends GogoFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();
		String placeId = extras != null ? extras.getString("placeId") : null;
		String placeType = extras != null ? extras.getString("placeType") : null;
		setTheme(GogoUIUtils.getCategoryTheme(placeType));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.been_here);

		ListView listView = (ListView) findViewById(R.id.been_here_listview);
		listView.setEmptyView(findViewById(R.id.been_here_empty));
		listView.setAdapter(new BeenHereEndlessAdapter(this, new AQuery(this), placeId, placeType));
	}
}
