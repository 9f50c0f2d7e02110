package com.zalreza.utilities;

import android.util.DisplayMetrics;

/**
 * The round score drawable under its older name; see com.zalreza.utilities.ui.HistoCircle.
 */
public class HistoCircle extends com.zalreza.utilities.ui.HistoCircle {

	public HistoCircle(DisplayMetrics dm) {
		super(dm);
	}
}
