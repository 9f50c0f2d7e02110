package com.zalreza.utilities;

import android.support.v4.app.FragmentActivity;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.nudge.NudgeDialogFragment;

/**
 * Asks for a store rating after the user did something they liked (a review, a share, a
 * bookmark), unless they rated or dismissed the prompt already or saw it in the last 30 days.
 */
public class NudgeHelper {
	private static final String TAG = "NudgeDialogFragment";
	private static final int MIN_DAYS_BETWEEN_NUDGES = 30;

	public static void nudgeRatingAfterReview(FragmentActivity activity) {
		nudgeRating(activity);
	}

	public static void nudgeRatingAfterShare(FragmentActivity activity) {
		nudgeRating(activity);
	}

	public static void nudgeRatingAfterBookmark(FragmentActivity activity) {
		nudgeRating(activity);
	}

	private static void nudgeRating(FragmentActivity activity) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		GogoDroidApplication app = GogoDroidApplication.getApp();
		if (app.isNudgeRated() || app.isNudgeDismissed()
				|| app.getDaysSinceLastNudge() <= MIN_DAYS_BETWEEN_NUDGES) {
			return;
		}
		if (activity.getSupportFragmentManager().findFragmentByTag(TAG) != null) {
			return;
		}
		NudgeDialogFragment nudge = new NudgeDialogFragment();
		nudge.setFinishActivity(false);
		nudge.show(activity.getSupportFragmentManager(), TAG);
	}
}
