// Stand-in for HoloEverywhere's org.holoeverywhere.app.AlertDialog: a HoloEverywhere Dialog that
// lays out a title, a message, an optional view and up to three buttons (ids android.R.id.button1
// positive, button2 negative, button3 neutral). A button calls its listener, then dismisses.
package org.holoeverywhere.app;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class AlertDialog extends Dialog implements DialogInterface {

	private static final int[] BUTTON_IDS = { android.R.id.button1, android.R.id.button2, android.R.id.button3 };

	private CharSequence mTitle;
	private CharSequence mMessage;
	private View mView;
	private final CharSequence[] mButtonTexts = new CharSequence[3];
	private final DialogInterface.OnClickListener[] mButtonListeners = new DialogInterface.OnClickListener[3];
	private final Button[] mButtons = new Button[3];

	protected AlertDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	public void setTitle(CharSequence title) {
		// Only stored: the title view is built in onCreate, so a title set after the dialog has
		// first been shown never appears, whereas the platform's AlertDialog also updates a title
		// already on screen.
		mTitle = title;
	}

	@Override
	public void setTitle(int titleId) {
		setTitle(getContext().getText(titleId));
	}

	public void setMessage(CharSequence message) {
		// Like the title, a message set after the first show is not displayed here, whereas the
		// platform's AlertDialog updates its message view in place.
		mMessage = message;
	}

	public void setView(View view) {
		mView = view;
	}

	/** which is BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL. */
	public void setButton(int which, CharSequence text, DialogInterface.OnClickListener listener) {
		int index = indexOf(which);
		mButtonTexts[index] = text;
		mButtonListeners[index] = listener;
	}

	/** The button, once the dialog has been shown; null before or when it has none. */
	public Button getButton(int which) {
		return mButtons[indexOf(which)];
	}

	private static int indexOf(int which) {
		return which == BUTTON_POSITIVE ? 0 : which == BUTTON_NEGATIVE ? 1 : 2;
	}

	private static int whichOf(int index) {
		return index == 0 ? BUTTON_POSITIVE : index == 1 ? BUTTON_NEGATIVE : BUTTON_NEUTRAL;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context context = getContext();
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		if (mTitle != null) {
			TextView title = new TextView(context);
			title.setId(android.R.id.title);
			title.setText(mTitle);
			title.setTextSize(20);
			title.setPadding(pad, pad, pad, pad / 2);
			root.addView(title);
		}
		if (mMessage != null) {
			ScrollView scroll = new ScrollView(context);
			TextView message = new TextView(context);
			message.setId(android.R.id.message);
			message.setText(mMessage);
			message.setPadding(pad, pad / 2, pad, pad / 2);
			scroll.addView(message);
			root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		}
		if (mView != null) {
			if (mView.getParent() instanceof ViewGroup) {
				((ViewGroup) mView.getParent()).removeView(mView);
			}
			root.addView(mView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}
		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setGravity(Gravity.END);
		// neutral, negative, positive from left to right
		for (int index : new int[] { 2, 1, 0 }) {
			if (mButtonTexts[index] == null) {
				continue;
			}
			final int which = whichOf(index);
			Button button = new Button(context);
			button.setId(BUTTON_IDS[index]);
			button.setText(mButtonTexts[index]);
			final DialogInterface.OnClickListener listener = mButtonListeners[index];
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(AlertDialog.this, which);
					}
					dismiss();
				}
			});
			mButtons[index] = button;
			buttons.addView(button);
		}
		root.addView(buttons);
		setContentView(root);
	}

	public static class Builder {

		private final Context mContext;
		private CharSequence mTitle;
		private CharSequence mMessage;
		private View mView;
		private final CharSequence[] mButtonTexts = new CharSequence[3];
		private final DialogInterface.OnClickListener[] mButtonListeners = new DialogInterface.OnClickListener[3];

		public Builder(Context context) {
			mContext = context;
		}

		public Context getContext() {
			return mContext;
		}

		public Builder setTitle(CharSequence title) {
			mTitle = title;
			return this;
		}

		public Builder setTitle(int titleId) {
			return setTitle(mContext.getText(titleId));
		}

		public Builder setMessage(CharSequence message) {
			mMessage = message;
			return this;
		}

		public Builder setMessage(int messageId) {
			return setMessage(mContext.getText(messageId));
		}

		public Builder setView(View view) {
			mView = view;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			return setButton(0, mContext.getText(textId), listener);
		}

		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			return setButton(0, text, listener);
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			return setButton(1, mContext.getText(textId), listener);
		}

		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			return setButton(1, text, listener);
		}

		private Builder setButton(int index, CharSequence text, DialogInterface.OnClickListener listener) {
			mButtonTexts[index] = text;
			mButtonListeners[index] = listener;
			return this;
		}

		public AlertDialog create() {
			AlertDialog dialog = new AlertDialog(mContext);
			dialog.setTitle(mTitle);
			dialog.setMessage(mMessage);
			dialog.setView(mView);
			for (int i = 0; i < 3; i++) {
				if (mButtonTexts[i] != null) {
					dialog.setButton(whichOf(i), mButtonTexts[i], mButtonListeners[i]);
				}
			}
			return dialog;
		}

		public AlertDialog show() {
			AlertDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}
}
