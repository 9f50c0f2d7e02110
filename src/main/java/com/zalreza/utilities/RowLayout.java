package com.zalreza.utilities;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The wrapping row layout under its older name; see com.zalreza.utilities.ui.FlowLayout.
 */
public class RowLayout extends com.zalreza.utilities.ui.FlowLayout {

	public RowLayout(Context context) {
		super(context);
	}

	public RowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
