/*
 * Follows screen-off and screen-on broadcasts in a static flag. It ends the session on screen off
 * and starts a new one on screen on.
 */
package com.selralor.io;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ScreenReceiver extends BroadcastReceiver {

	public static boolean wasScreenOn = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		try	{
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				wasScreenOn = false;
				
				DebugLogger.debug(EIOAnalytics.test, "ScreenReceiver.onReceive()", "ScreenON = FALSE");
				
				EIOAnalytics.logSessionEventEndOnStandBy();
				
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				// The flag is set only after this call, so it still reads false while the call
				// runs.
				EIOAnalytics.logSessionEventStartOnStandBy();
				wasScreenOn = true;
				
				DebugLogger.debug(EIOAnalytics.test, "ScreenReceiver.onReceive()", "ScreenON = TRUE");
			}
		}
		catch(Throwable t)	{
			EIOAnalytics.logSdkError(context, t);
		}
	}
}
