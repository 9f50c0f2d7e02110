/*
 * Turns alarm broadcasts, set by LocalNotificationUtils.setAlarm and told apart by their intent
 * action, into one local notification, but only while the application's announce flag is on.
 * getMessage picks the text from the action. The label extra set when scheduling is copied onto
 * the intent that opens MainActivity when the notification is tapped. The day-one action also
 * records "day1done", which scheduleAlarms reads so that later reschedules skip that alarm.
 */
package com.zalreza.gogodroid.localnotifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.TaskStackBuilder;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.GogoGlobals;
import com.zalreza.gogodroid.MainActivity;
import com.zalreza.gogodroid.R;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		GogoDroidApplication app = GogoDroidApplication.getApp();
		// When this is false, the broadcast is dropped whole, so "day1done" is not recorded
		// either.
		boolean bSendNotfis = app.getZalrezaAnnounceFlag();
		if (bSendNotfis) {
			// Expects a non-null action; setAlarm always sets one.
			String strAction = intent.getAction();
			
			// mark day 1 done - no more pings
			if (strAction.equals(LocalNotificationUtils.ACTION_D1)) {
				// Set before posting, so a reschedule from boot or app open after this point
				// leaves D1 out.
				app.setBooleanPreference("day1done", true);
			}
			
			// Null for any action getMessage does not list.
			String strMessage = getMessage(context, strAction);
			String strMixPanelNotifLabel = intent.getStringExtra("mixpanel_notif_label");
			
			// Creates an Intent for the Activity
			Intent resultIntent = new Intent(context, MainActivity.class);
			resultIntent.putExtra("mixpanel_notif_label", strMixPanelNotifLabel);
			
			// The stack builder object will contain an artificial back
			// stack for the started Activity.
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
			// PendingIntent, whose extras are replaced by the latest label.
			stackBuilder.addNextIntent(resultIntent);
			// Gets a PendingIntent containing the entire back stack
			PendingIntent resultPendingIntent =
			        stackBuilder.getPendingIntent(
			            0,
			            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
			        );
		    
		    Notification notification = LocalNotificationUtils.createNotification(
		    		context,
		    		context.getString(R.string.app_name),
		    		strMessage,
		    		resultPendingIntent);
		    
		    NotificationManager notificationManager = (NotificationManager) context
		            .getSystemService(Context.NOTIFICATION_SERVICE);
		    // A fixed id, so a new reminder replaces one still showing instead of stacking beside
		    // it.
		    notificationManager.notify(GogoGlobals.NOTIFICATION_LOCAL_REMINDER, notification);
	    }
	}
	
	/**
	 * Maps each known action to its string resource; for example, ACTION_REMINDER3 gives
	 * local_notif_reminder3.
	 */
	private String getMessage(Context context, String strAction) {
		String strMessage = null;
		Resources resources = context.getResources();
		
		switch(strAction) {
		case LocalNotificationUtils.ACTION_D1:
			strMessage = resources.getString(R.string.local_notif_d1);
			break;
		case LocalNotificationUtils.ACTION_THURSDAY1:
			strMessage = resources.getString(R.string.local_notif_thursday1);
			break;
		case LocalNotificationUtils.ACTION_SUNDAY1:
			strMessage = resources.getString(R.string.local_notif_sunday1);
			break;
		case LocalNotificationUtils.ACTION_THURSDAY2:
			strMessage = resources.getString(R.string.local_notif_thursday2);
			break;
		case LocalNotificationUtils.ACTION_SUNDAY2:
			strMessage = resources.getString(R.string.local_notif_sunday2);
			break;
		case LocalNotificationUtils.ACTION_REMINDER1:
			strMessage = resources.getString(R.string.local_notif_reminder1);
			break;
		case LocalNotificationUtils.ACTION_REMINDER2:
			strMessage = resources.getString(R.string.local_notif_reminder2);
			break;
		case LocalNotificationUtils.ACTION_REMINDER3:
			strMessage = resources.getString(R.string.local_notif_reminder3);
			break;
		case LocalNotificationUtils.ACTION_REMINDER4:
			strMessage = resources.getString(R.string.local_notif_reminder4);
			break;
		case LocalNotificationUtils.ACTION_REMINDER5:
			strMessage = resources.getString(R.string.local_notif_reminder5);
			break;
		case LocalNotificationUtils.ACTION_REMINDER6:
			strMessage = resources.getString(R.string.local_notif_reminder6);
			break;
		// Unknown actions leave the message null.
		default:
			break;
		}
		
		return strMessage;
	}
}
