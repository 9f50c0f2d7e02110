// Stand-in for HoloEverywhere's org.holoeverywhere.app.DialogFragment: a support-v4
// DialogFragment whose dialog is a HoloEverywhere Dialog, with the one-argument show().
package org.holoeverywhere.app;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

public class DialogFragment extends android.support.v4.app.DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new Dialog(getActivity(), getTheme());
	}

	public Activity getSupportActivity() {
		return (Activity) getActivity();
	}

	public void show(FragmentManager manager) {
		show(manager, getClass().getName());
	}
}
