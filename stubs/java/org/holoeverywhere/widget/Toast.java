// Stand-in for HoloEverywhere's org.holoeverywhere.widget.Toast: an android.widget.Toast whose
// makeText builds the platform's text toast and shows that one, so the message is the platform's.
package org.holoeverywhere.widget;

import android.content.Context;

/**
 * Calls pass to a wrapped platform text toast, except setView and setMargin, which, unlike
 * android.widget.Toast, never reach the toast shown.
 */
public class Toast extends android.widget.Toast {

	private final android.widget.Toast mToast;

	private Toast(Context context, android.widget.Toast toast) {
		super(context);
		mToast = toast;
	}

	public static Toast makeText(Context context, CharSequence text, int duration) {
		return new Toast(context, android.widget.Toast.makeText(context, text, duration));
	}

	public static Toast makeText(Context context, int resId, int duration) {
		return makeText(context, context.getResources().getText(resId), duration);
	}

	@Override
	public void show() {
		mToast.show();
	}

	@Override
	public void cancel() {
		mToast.cancel();
	}

	@Override
	public void setDuration(int duration) {
		mToast.setDuration(duration);
	}

	@Override
	public int getDuration() {
		return mToast.getDuration();
	}

	@Override
	public void setText(CharSequence text) {
		mToast.setText(text);
	}

	@Override
	public void setText(int resId) {
		mToast.setText(resId);
	}

	@Override
	public void setGravity(int gravity, int xOffset, int yOffset) {
		mToast.setGravity(gravity, xOffset, yOffset);
	}
}
