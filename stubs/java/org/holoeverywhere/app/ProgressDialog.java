// Stand-in for HoloEverywhere's org.holoeverywhere.app.ProgressDialog: a thin subclass of
// android.app.ProgressDialog whose show() returns this type.
package org.holoeverywhere.app;

import android.content.Context;

public class ProgressDialog extends android.app.ProgressDialog {

	public ProgressDialog(Context context) {
		super(context);
	}

	public static ProgressDialog show(Context context, CharSequence title, CharSequence message) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.show();
		return dialog;
	}
}
