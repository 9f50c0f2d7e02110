package com.zalreza.utilities;

import org.holoeverywhere.app.Activity;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import roboguice.RoboGuice;

/**
 * Base of the older screens (HoloEverywhere widgets, ActionBarSherlock menus and bar). The
 * RoboGuice members are injected before onCreate and the @InjectView fields each time the content
 * view is set. A screen that names itself in mixPanelScreenId has a screen view sent on each
 * resume.
 */
public class GogoActivity extends Activity {

	/** Screen name for the screen-view event; null sends none. */
	protected String mixPanelScreenId = null;
	/** Whether the screen shows the signed-in user's own content; null while unknown. */
	protected Boolean ownByMe = null;

	private android.support.v7.app.ActionBar mAppCompatBar;
	private ActionBar mActionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		RoboGuice.getInjector(this).injectMembersWithoutViews(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		RoboGuice.getInjector(this).injectViewMembers(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mixPanelScreenId != null) {
			Bundle extras = getIntent().getExtras();
			MixPanelHelper.sendScreenView(mixPanelScreenId,
					extras != null ? extras.getString("previous_screen") : null,
					ownByMe != null && ownByMe.booleanValue(), null, null, null, 0, 0);
		}
	}

	public void setOwnByMe(boolean ownByMe) {
		this.ownByMe = ownByMe;
	}

	/** AppCompat's bar, seen as the Sherlock one: the same object as long as the bar is the same. */
	@Override
	public ActionBar getSupportActionBar() {
		android.support.v7.app.ActionBar bar = super.getSupportActionBar();
		if (bar != mAppCompatBar) {
			mAppCompatBar = bar;
			mActionBar = ActionBar.wrap(bar);
		}
		return mActionBar;
	}

	public MenuInflater getSupportMenuInflater() {
		return new MenuInflater(getMenuInflater());
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		return onCreateOptionsMenu(new Menu(menu));
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu.unwrap());
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		return onOptionsItemSelected(new MenuItem(item));
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item.unwrap());
	}
}
