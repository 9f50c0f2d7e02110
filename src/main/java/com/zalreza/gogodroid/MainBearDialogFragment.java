/*
 * Shows a dialog with camera and check-in buttons; a tap reports option 0 or 1 to the hosting
 * MainTabActivity and closes the dialog.
 */
package com.zalreza.gogodroid;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.DialogFragment;
import org.holoeverywhere.widget.Button;

public class MainBearDialogFragment extends DialogFragment {
	/**
	 * Public so a caller can set it; replaced in onCreateDialog whenever the current host is a
	 * MainTabActivity.
	 */
	public MainTabActivity parent = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Retained across rotation, so the parent set by the caller may be the destroyed activity.
		if (getActivity() instanceof MainTabActivity) {
			parent = (MainTabActivity) getActivity();
		}
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent because the builder attaches the view to the dialog.
		View view = inflater.inflate(R.layout.super_create_dialog, null);
		

		Button cameraBtn = (Button) view.findViewById(R.id.super_create_camera);
		Button checkinBtn = (Button) view
				.findViewById(R.id.super_create_checkin);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		builder.setTitle(getActivity().getString(
				R.string.create_moment));

		cameraBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Option 0 means camera and 1 means check-in; the parent acts on the choice, and
				// the dialog is then dismissed.
				parent.didSelectBearOption(0);
				dismiss();
			}
		});
		checkinBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				parent.didSelectBearOption(1);
				dismiss();
			}
		});
		return builder.create();
	}
}
