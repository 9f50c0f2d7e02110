// Stand-in for ActionBarSherlock's com.actionbarsherlock.view.Menu: the Android menu it wraps,
// seen through the Sherlock types. The old base classes and HoloEverywhere fragments hand it on
// from the Android callbacks.
package com.actionbarsherlock.view;

public class Menu {

	public static final int NONE = android.view.Menu.NONE;

	private final android.view.Menu mMenu;

	public Menu(android.view.Menu menu) {
		mMenu = menu;
	}

	public android.view.Menu unwrap() {
		return mMenu;
	}

	public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
		return new MenuItem(mMenu.add(groupId, itemId, order, title));
	}

	public MenuItem add(int groupId, int itemId, int order, int titleRes) {
		return new MenuItem(mMenu.add(groupId, itemId, order, titleRes));
	}

	public MenuItem findItem(int id) {
		android.view.MenuItem item = mMenu.findItem(id);
		return item == null ? null : new MenuItem(item);
	}
}
