// Stand-in for ActionBarSherlock's com.actionbarsherlock.view.MenuInflater: inflates menu
// resources into a Sherlock Menu through the Android MenuInflater it wraps.
package com.actionbarsherlock.view;

public class MenuInflater {

	private final android.view.MenuInflater mInflater;

	public MenuInflater(android.view.MenuInflater inflater) {
		mInflater = inflater;
	}

	public android.view.MenuInflater unwrap() {
		return mInflater;
	}

	public void inflate(int menuRes, Menu menu) {
		mInflater.inflate(menuRes, menu.unwrap());
	}
}
