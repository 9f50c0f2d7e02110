/*
 * Watches keys in onKeyPreIme, before the input method handles them. When back is released, it
 * passes the field and its current text to the one KeyboardDismissedListener.
 */
package com.zalreza.utilities.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText that tells a listener when the back key closes the soft keyboard.
 */
public class EditTextBackEvent extends EditText {

	public interface KeyboardDismissedListener {
		void onKeyboardDismissed(EditTextBackEvent ctrl, String text);
	}

	private KeyboardDismissedListener mKeyboardDismissedListener;

	public EditTextBackEvent(Context context) {
		super(context);
	}

	public EditTextBackEvent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditTextBackEvent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setKeyboardDismissedListener(KeyboardDismissedListener listener) {
		mKeyboardDismissedListener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the ACTION_UP half of the back press is reported, so one press gives one call. The
		// key still goes on to the superclass, so the keyboard's own handling is unchanged.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
				&& mKeyboardDismissedListener != null) {
			mKeyboardDismissedListener.onKeyboardDismissed(this, getText().toString());
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
