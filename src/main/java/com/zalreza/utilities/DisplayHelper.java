package com.zalreza.utilities;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Whether the screen is a tablet's (smallest width 600 dp or more) and how it is turned.
 */
public class DisplayHelper {
	private final Context mContext;

	public DisplayHelper(Context context) {
		mContext = context;
	}

	private boolean isTablet() {
		return mContext.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	private boolean isLandscape() {
		return mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public boolean isTabletLandscape() {
		return isTablet() && isLandscape();
	}

	public boolean isTabletPortrait() {
		return isTablet() && !isLandscape();
	}
}
