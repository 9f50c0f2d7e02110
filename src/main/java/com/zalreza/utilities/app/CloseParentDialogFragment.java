package com.zalreza.utilities.app;

import android.app.Activity;
import android.support.v4.app.DialogFragment;

/**
 * A dialog that can close the screen that showed it when it goes away (setFinishActivity).
 */
public class CloseParentDialogFragment extends DialogFragment {
	protected boolean mFinishActivity = false;

	public CloseParentDialogFragment() {
	}

	public void setFinishActivity(boolean finishActivity) {
		mFinishActivity = finishActivity;
	}

	/**
	 * Finishes the host activity when this dialog was told to.
	 */
	protected void finishActivity() {
		Activity activity = getActivity();
		if (mFinishActivity && activity != null) {
			activity.finish();
		}
	}
}
