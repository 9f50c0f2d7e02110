/*
 * In the constructors that receive XML attributes, reads the customFont attribute and sets the
 * typeface that Typefaces.get returns for it. The one-argument constructor leaves the default
 * typeface.
 */
package com.zalreza.utilities.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.zalreza.gogodroid.R;

/**
 * A Button that takes its font from the assets, named by the customFont attribute.
 */
public class CustomFontButton extends Button {

	public CustomFontButton(Context context) {
		super(context);
	}

	public CustomFontButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomFont(context, attrs);
	}

	public CustomFontButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCustomFont(context, attrs);
	}

	private void setCustomFont(Context ctx, AttributeSet attrs) {
		TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.CustomFontButton);
		String customFont = a.getString(R.styleable.CustomFontButton_customFont);
		a.recycle();
		// A missing attribute, or a name for which no typeface comes back, leaves the typeface
		// that the button's style gave it.
		if (customFont != null) {
			Typeface tf = Typefaces.get(ctx, customFont);
			if (tf != null) {
				setTypeface(tf);
			}
		}
	}
}
