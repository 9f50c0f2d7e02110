/*
 * Exposes the rounded image view under this package's name, forwarding the three standard View
 * constructors so layouts naming this class still inflate.
 */
package com.zalreza.utilities;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The round avatar view under its older name; see com.zalreza.utilities.ui.RoundedImageView.
 */
public class RoundedImageView extends com.zalreza.utilities.ui.RoundedImageView {

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
