/*
 * Passes version-dependent Android calls through one place. The two window calls run only on
 * Lollipop (API 21) or later and do nothing on older devices, which keep the default window. The
 * view calls pass straight through with no version check.
 */
package com.zalreza.utilities;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

/**
 * Calls whose form depends on the Android version.
 */
public class CompatibilityHelper {

	/**
	 * Turns on window content transitions (shared elements); call before setContentView.
	 */
	public static void requestActivityTransitions(Activity activity) {
		// On API 21+ requestFeature must run before any content is added, or the window throws;
		// older versions skip it entirely.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			activity.getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
		}
	}

	public static void setStatusBarColor(Activity activity, int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			activity.getWindow().setStatusBarColor(color);
		}
	}

	public static void setBackgroundForView(View view, Drawable drawable) {
		view.setBackground(drawable);
	}

	public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
		view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
	}
}
