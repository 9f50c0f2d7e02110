package com.zalreza.utilities.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.zalreza.gogodroid.R;

/**
 * A radio button that carries a string from its layout (the data attribute), such as the cuisine
 * id of a filter choice.
 */
public class CustomRadioButton extends org.holoeverywhere.widget.RadioButton {
	private String mData;

	public CustomRadioButton(Context context) {
		super(context);
	}

	public CustomRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		readData(context, attrs);
	}

	public CustomRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readData(context, attrs);
	}

	private void readData(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomRadioButton);
		mData = a.getString(R.styleable.CustomRadioButton_data);
		a.recycle();
	}

	public String getData() {
		return mData;
	}
}
