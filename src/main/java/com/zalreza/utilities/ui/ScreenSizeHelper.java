/*
 * Fills a new DisplayMetrics from the activity's default display and returns one of its pixel
 * sizes. Each call asks the display again, so the values follow rotation.
 */
package com.zalreza.utilities.ui;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen size of the activity's display, in pixels.
 */
public class ScreenSizeHelper {

	public static int getScreenHeight(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}

	public static int getScreenWidth(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}
}
