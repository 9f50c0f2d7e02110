package com.zalreza.utilities.app;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.zalreza.utilities.MixPanelHelper;

/**
 * Base of the AppCompat screens: the action bar's home button closes the screen, and a screen
 * that names itself with setMixPanelScreenId reports a screen view each time it comes to the
 * front. It is a HoloEverywhere activity (itself an AppCompatActivity), so the older fragments and
 * adapters these screens host find the context they expect.
 */
public class GogoActivity extends org.holoeverywhere.app.Activity {
	private String mMixPanelScreenId = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mMixPanelScreenId != null) {
			MixPanelHelper.sendScreenView(mMixPanelScreenId, null, false, null, null, null, 0, 0);
		}
	}

	public void setMixPanelScreenId(String screenId) {
		mMixPanelScreenId = screenId;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
