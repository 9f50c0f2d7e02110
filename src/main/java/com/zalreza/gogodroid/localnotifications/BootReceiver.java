/*
 * After boot, rebuilds the reminder alarms from the stored schedule start date, because alarms do
 * not survive a reboot, then rechecks failed postcards.
 */
package com.zalreza.gogodroid.localnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalreza.gogodroid.postcards.PostcardService;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		LocalNotificationUtils.scheduleAlarms(context, LocalNotificationUtils.SOURCE_BOOT);
		PostcardService.recreateFailedNotification(context); // check failed postcards
	}
}
