package com.zalreza.gogodroid;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * The custom-font TextView of com.zalreza.utilities.ui with two more abilities: it can shrink its
 * text to fit on one line of its width (fitText), never growing past a maximum size, and it can
 * spread its text out with a space between letters.
 */
public class TextViewPlus extends com.zalreza.utilities.ui.TextViewPlus {
	private boolean mFitText = false;
	private float mMaxTextSize = 0;
	private boolean mFitting = false;

	public TextViewPlus(Context context) {
		super(context);
	}

	public TextViewPlus(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttrs(context, attrs);
	}

	public TextViewPlus(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttrs(context, attrs);
	}

	private void readAttrs(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewPlus);
		mFitText = a.getBoolean(R.styleable.TextViewPlus_fitText, false);
		a.recycle();
	}

	public void setFitText(boolean fitText) {
		mFitText = fitText;
		requestLayout();
	}

	/**
	 * Largest text size in pixels that fitting may use.
	 */
	public void setMaxTextSize(int maxTextSize) {
		mMaxTextSize = maxTextSize;
		requestLayout();
	}

	/**
	 * Puts a space between every two characters of the current text.
	 */
	public void addLetterSpaces() {
		CharSequence text = getText();
		if (text == null || text.length() < 2) {
			return;
		}
		StringBuilder sb = new StringBuilder(text.length() * 2);
		for (int i = 0; i < text.length(); i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(text.charAt(i));
		}
		setText(sb.toString());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mFitText && !mFitting && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			fitText(MeasureSpec.getSize(widthMeasureSpec) - getCompoundPaddingLeft() - getCompoundPaddingRight());
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private void fitText(int availableWidth) {
		CharSequence text = getText();
		if (availableWidth <= 0 || text == null || text.length() == 0) {
			return;
		}
		mFitting = true;
		float size = (mMaxTextSize > 0) ? mMaxTextSize : getTextSize();
		float minSize = 6 * getResources().getDisplayMetrics().scaledDensity;
		android.text.TextPaint paint = new android.text.TextPaint(getPaint());
		paint.setTextSize(size);
		while (size > minSize && paint.measureText(text, 0, text.length()) > availableWidth) {
			size -= 1;
			paint.setTextSize(size);
		}
		if (size != getTextSize()) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
		mFitting = false;
	}
}
