// Stand-in for ActionBarSherlock's com.actionbarsherlock.view.MenuItem: the Android menu item it
// wraps, seen through the Sherlock type.
package com.actionbarsherlock.view;

/**
 * A concrete wrapper class here, whereas ActionBarSherlock's MenuItem is an interface implemented
 * by its own menu classes.
 */
public class MenuItem {

	public static final int SHOW_AS_ACTION_NEVER = android.view.MenuItem.SHOW_AS_ACTION_NEVER;
	public static final int SHOW_AS_ACTION_IF_ROOM = android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM;
	public static final int SHOW_AS_ACTION_ALWAYS = android.view.MenuItem.SHOW_AS_ACTION_ALWAYS;

	private final android.view.MenuItem mItem;

	public MenuItem(android.view.MenuItem item) {
		mItem = item;
	}

	public android.view.MenuItem unwrap() {
		return mItem;
	}

	public int getItemId() {
		return mItem.getItemId();
	}

	public MenuItem setIcon(int iconRes) {
		mItem.setIcon(iconRes);
		return this;
	}

	public MenuItem setTitle(int titleRes) {
		mItem.setTitle(titleRes);
		return this;
	}

	public MenuItem setTitle(CharSequence title) {
		mItem.setTitle(title);
		return this;
	}

	public MenuItem setVisible(boolean visible) {
		mItem.setVisible(visible);
		return this;
	}

	public void setShowAsAction(int actionEnum) {
		mItem.setShowAsAction(actionEnum);
	}
}
