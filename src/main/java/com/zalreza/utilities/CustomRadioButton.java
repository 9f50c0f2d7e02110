package com.zalreza.utilities;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The data-carrying radio button under its older name; see
 * com.zalreza.utilities.ui.CustomRadioButton. Layouts name this class so both names can cast it.
 */
public class CustomRadioButton extends com.zalreza.utilities.ui.CustomRadioButton {

	public CustomRadioButton(Context context) {
		super(context);
	}

	public CustomRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
