package com.zalreza.utilities.app;

import com.zalreza.gogodroid.R;

/**
 * A SimpleFragmentActivity with a see-through window, so the screen underneath stays visible
 * around the fragment (used for dialog-like screens that return a result).
 */
public class TranslucentFragmentActivity extends SimpleFragmentActivity {

	@Override
	protected int getDefaultTheme() {
		return R.style.Utilities_Translucent;
	}
}
