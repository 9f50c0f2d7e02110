/*
 * Shows a dialog asking the user to rate the app, with three buttons. mApp is set when the dialog
 * is built, before any button can be tapped, and two of the handlers use it to store the user's
 * choice and when it was made.
 */
package com.zalreza.gogodroid;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.widget.Button;

public class NudgeDialogFragment extends DialogFragment {
	private GogoDroidApplication mApp = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		mApp = (GogoDroidApplication) getSupportActivity()
				.getApplicationContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(
				getSupportActivity());
		View v = getSupportActivity().getLayoutInflater().inflate(
				R.layout.nudge_widget, null);
		Button rateUs = (Button) v.findViewById(R.id.rate_us_button);
		rateUs.setOnClickListener(onRateUsClicked);
		Button notNow = (Button) v.findViewById(R.id.not_now_button);
		notNow.setOnClickListener(onNotNowClicked);
		Button dismiss = (Button) v.findViewById(R.id.dismiss_button);
		dismiss.setOnClickListener(onDismissClicked);
		builder.setView(v);
		builder.setTitle(R.string.nudge_message1);
		return builder.create();
	}

	View.OnClickListener onRateUsClicked = new View.OnClickListener() {
		public void onClick(View v) {
			// Opens the store page for this app's package; the new-task flag opens the store in
			// its own task.
			Uri marketUri = Uri.parse("market://details?id="
					+ getSupportActivity().getPackageName());
			Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, marketUri);
			myAppLinkToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(myAppLinkToMarket);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getSupportActivity(), getString(R.string.couldnt_find_google_play),
						Toast.LENGTH_LONG).show();
			}
			mApp.setNudgeRated(true);
			mApp.setLastNudgeDateToNow();
			dismiss();
		}
	};

	/**
	 * Closes the dialog without storing a choice or a time.
	 */
	View.OnClickListener onNotNowClicked = new View.OnClickListener() {
		public void onClick(View v) {
			dismiss();
		}
	};

	View.OnClickListener onDismissClicked = new View.OnClickListener() {
		public void onClick(View v) {
			// Unlike the not-now button, this stores the dismissal along with the current time.
			mApp.setNudgeDismissed(true);
			mApp.setLastNudgeDateToNow();
			dismiss();
		}
	};
}
