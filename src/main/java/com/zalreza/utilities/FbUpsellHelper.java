package com.zalreza.utilities;

import android.app.Activity;

/**
 * Facebook connect upsell: records a successful connect.
 */
public class FbUpsellHelper {

	public static void trackFacebookConnect(Activity activity) {
		MixPanelHelper.sendMixpanelAction("Mobile facebook connect", activity.getClass().getSimpleName());
	}
}
