package com.zalreza.gogodroid;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The scroll view of the older place page: the same view as com.zalreza.utilities.ui.CustomScrollView
 * (including its OnScrollChangedListener) under the name that page uses.
 */
public class CustomScrollView extends com.zalreza.utilities.ui.CustomScrollView {

	public CustomScrollView(Context context) {
		super(context);
	}

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
