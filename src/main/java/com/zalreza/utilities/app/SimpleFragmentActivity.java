/*
 * Hosts a single fragment named in the intent. It applies the intent's theme before the base
 * onCreate, sets the intent's title, and adds the fragment to the content view on first creation
 * only. IntentBuilder writes those extras, and subclasses can give a fallback theme through
 * getDefaultTheme.
 */
package com.zalreza.utilities.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * A screen that shows one fragment, named in its intent together with an optional title and
 * theme (see IntentBuilder). All the intent's extras reach the fragment as its arguments.
 */
public class SimpleFragmentActivity extends GogoActivity {
	static final String EXTRA_FRAGMENT = "SimpleFragmentActivity.fragment";
	static final String EXTRA_TITLE = "SimpleFragmentActivity.title";
	static final String EXTRA_THEME = "SimpleFragmentActivity.theme";
	private static final String FRAGMENT_TAG = "SimpleFragmentActivity.fragment";

	public static class IntentBuilder {
		private final Intent mIntent;

		public IntentBuilder(Context context, Class<? extends Fragment> fragmentClass) {
			this(context, SimpleFragmentActivity.class, fragmentClass);
		}

		/**
		 * Lets a subclass of this activity be the target while still naming the fragment it hosts.
		 */
		public IntentBuilder(Context context, Class<? extends Activity> activityClass, Class<? extends Fragment> fragmentClass) {
			mIntent = new Intent(context, activityClass);
			mIntent.putExtra(EXTRA_FRAGMENT, fragmentClass.getName());
		}

		public IntentBuilder setTitle(String title) {
			mIntent.putExtra(EXTRA_TITLE, title);
			return this;
		}

		public IntentBuilder setTheme(int themeResId) {
			mIntent.putExtra(EXTRA_THEME, themeResId);
			return this;
		}

		public Intent create() {
			return mIntent;
		}
	}

	/**
	 * Theme used when the intent names none; 0 keeps the manifest's.
	 */
	protected int getDefaultTheme() {
		return 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// A theme extra wins over the subclass default, and 0 means no theme is applied.
		int theme = intent.getIntExtra(EXTRA_THEME, getDefaultTheme());
		if (theme != 0) {
			// This has to come before super.onCreate so the views created there use the theme.
			setTheme(theme);
		}
		super.onCreate(savedInstanceState);

		String title = intent.getStringExtra(EXTRA_TITLE);
		if (title != null) {
			setTitle(title);
		}

		// On recreation the fragment manager restores the tagged fragment itself, so adding it
		// again would stack a second copy.
		if (savedInstanceState == null) {
			// The copy includes the builder's own keys, so the fragment sees every extra as an
			// argument.
			Bundle args = (intent.getExtras() != null) ? new Bundle(intent.getExtras()) : new Bundle();
			Fragment fragment = Fragment.instantiate(this, intent.getStringExtra(EXTRA_FRAGMENT), args);
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, fragment, FRAGMENT_TAG)
					.commit();
		}
	}
}
