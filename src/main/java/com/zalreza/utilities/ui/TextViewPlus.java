/*
 * Reads the customFont attribute in the XML constructors and applies it through the public
 * setCustomFont, which code can also call later to change the font.
 */
package com.zalreza.utilities.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zalreza.gogodroid.R;

/**
 * A TextView that takes its font from the assets, named by the customFont attribute.
 */
public class TextViewPlus extends TextView {

	public TextViewPlus(Context context) {
		super(context);
	}

	public TextViewPlus(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomFont(context, attrs);
	}

	public TextViewPlus(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCustomFont(context, attrs);
	}

	private void setCustomFont(Context ctx, AttributeSet attrs) {
		TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.TextViewPlus);
		String customFont = a.getString(R.styleable.TextViewPlus_customFont);
		a.recycle();
		setCustomFont(ctx, customFont);
	}

	/**
	 * Returns false and leaves the typeface unchanged when the name is null or Typefaces.get
	 * returns no typeface; returns true once the typeface is set.
	 */
	public boolean setCustomFont(Context ctx, String asset) {
		if (asset == null) {
			return false;
		}
		Typeface tf = Typefaces.get(ctx, asset);
		if (tf == null) {
			return false;
		}
		setTypeface(tf);
		return true;
	}
}
