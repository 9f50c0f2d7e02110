/*
 * Stand-in for the Facebook SDK 3.x WebDialog (Facebook's web dialogs, a service not served from
 * a registry). Instead of Facebook's page it shows a plain dialog with the action, the message
 * and the addressee of the request, and Send and Cancel buttons. Send completes with the values
 * the service would return ("request", a new request id, and "to[0]"); Cancel, Back or a
 * dismissal completes with a FacebookOperationCanceledException. Nothing is sent.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog extends Dialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class Builder {
		private final Context mContext;
		private final String mAction;
		private final Bundle mParameters;
		private OnCompleteListener mListener;

		public Builder(Context context, Session session, String action, Bundle parameters) {
			mContext = context;
			mAction = action;
			mParameters = parameters != null ? parameters : new Bundle();
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			mListener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(mContext, mAction, mParameters, mListener);
		}
	}

	private final OnCompleteListener mListener;
	private boolean mCompleted;

	private WebDialog(Context context, String action, final Bundle parameters, OnCompleteListener listener) {
		super(context);
		mListener = listener;
		setTitle("Facebook: " + action);

		int pad = Math.round(16 * context.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad, pad, pad);
		TextView message = new TextView(context);
		String to = parameters.getString("to");
		message.setText((to != null ? "To: " + to + "\n" : "") + (parameters.getString("message") != null ? parameters.getString("message") : ""));
		layout.addView(message);
		Button send = new Button(context);
		send.setText("Send");
		send.setOnClickListener(v -> {
			Bundle values = new Bundle();
			values.putString("request", Long.toString(System.currentTimeMillis()));
			if (to != null) {
				values.putString("to[0]", to);
			}
			complete(values, null);
			dismiss();
		});
		layout.addView(send);
		Button cancel = new Button(context);
		cancel.setText("Cancel");
		cancel.setOnClickListener(v -> dismiss());
		layout.addView(cancel);
		setContentView(layout);

		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				complete(null, new FacebookOperationCanceledException());
			}
		});
	}

	private void complete(Bundle values, FacebookException error) {
		if (!mCompleted) {
			mCompleted = true;
			if (mListener != null) {
				mListener.onComplete(values, error);
			}
		}
	}
}
