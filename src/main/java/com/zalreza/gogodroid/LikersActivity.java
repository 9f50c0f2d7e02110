/*
 * Lists the users who liked an item, identified by the itemId and itemType intent extras, through
 * an endless adapter. Without extras no adapter is created or set.
 */
package com.zalreza.gogodroid;

import android.os.Bundle;

import com.androidquery.AQuery;
import com.zalreza.utilities.GogoListActivity;

public class LikersActivity extends GogoListActivity {

	protected AQuery aq = null;
	protected LikersEndlessAdapter adapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		aq = new AQuery(this);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String itemId = extras.getString("itemId");
			String itemType = extras.getString("itemType");
			adapter = new LikersEndlessAdapter(this, aq, itemId, itemType);
			setListAdapter(adapter);
		}
		
	}
}
