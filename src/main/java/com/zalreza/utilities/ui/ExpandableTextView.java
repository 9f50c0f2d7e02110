package com.zalreza.utilities.ui;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zalreza.gogodroid.R;

/**
 * A TextView that shows a long text cut to a few lines with a "more" mark; a tap shows all of it,
 * and another tap folds it again.
 */
public class ExpandableTextView extends TextView {
	private static final int TRIM_LENGTH = 200;

	private String mOriginalText = "";
	private boolean mTrim = true;

	public ExpandableTextView(Context context) {
		this(context, null);
	}

	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTrim = !mTrim;
				updateText();
			}
		});
	}

	public void setText(String text) {
		mOriginalText = (text != null) ? Html.fromHtml(text).toString().trim() : "";
		mTrim = true;
		updateText();
	}

	private void updateText() {
		if (mTrim && mOriginalText.length() > TRIM_LENGTH) {
			super.setText(mOriginalText.substring(0, TRIM_LENGTH).trim() + "\u2026 "
					+ getResources().getString(R.string.expandable_more), BufferType.NORMAL);
		} else {
			super.setText(mOriginalText, BufferType.NORMAL);
		}
	}
}
