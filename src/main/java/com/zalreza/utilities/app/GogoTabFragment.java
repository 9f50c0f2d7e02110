package com.zalreza.utilities.app;

import android.os.Bundle;

/**
 * A page of a tabbed fragment; its tab title travels in its arguments.
 */
public class GogoTabFragment extends GogoFragment {
	private static final String ARG_TITLE = "tab_title";

	public static Bundle createBundleWithTitle(String title) {
		Bundle bundle = new Bundle();
		bundle.putString(ARG_TITLE, title);
		return bundle;
	}

	public String getTitle() {
		Bundle args = getArguments();
		return (args != null) ? args.getString(ARG_TITLE) : null;
	}
}
