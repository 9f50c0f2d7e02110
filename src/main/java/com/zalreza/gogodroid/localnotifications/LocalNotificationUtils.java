package com.zalreza.gogodroid.localnotifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.R;
import com.zalreza.utilities.GogoUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

public final class LocalNotificationUtils {

	private LocalNotificationUtils(){}; // utils class
	
	/** intent action values */
	public static final String ACTION_D1 = "zalreza.ln.ACTION_D1";
	public static final String ACTION_SUNDAY1 = "zalreza.ln.ACTION_SUNDAY1";
	public static final String ACTION_THURSDAY1 = "zalreza.ln.ACTION_THURSDAY1";
	public static final String ACTION_SUNDAY2 = "zalreza.ln.ACTION_SUNDAY2";
	public static final String ACTION_THURSDAY2 = "zalreza.ln.ACTION_THURSDAY2";
	public static final String ACTION_REMINDERX = "zalreza.ln.ACTION_REMINDER";
	/**
	 * The loop in scheduleAlarms builds these as ACTION_REMINDERX + (i + 1), so both spellings
	 * must stay equal for AlarmReceiver and cancelAllAlarms to match.
	 */
	public static final String ACTION_REMINDER1 = ACTION_REMINDERX + "1";
	public static final String ACTION_REMINDER2 = ACTION_REMINDERX + "2";
	public static final String ACTION_REMINDER3 = ACTION_REMINDERX + "3";
	public static final String ACTION_REMINDER4 = ACTION_REMINDERX + "4";
	public static final String ACTION_REMINDER5 = ACTION_REMINDERX + "5";
	public static final String ACTION_REMINDER6 = ACTION_REMINDERX + "6";
	
	private final static boolean LN_DEBUG_MODE = false;
	public final static String MIXPANEL_D1 = "day 1 notif";
	public final static String MIXPANEL_SUNDAY1 = "first sunday notif";
	public final static String MIXPANEL_SUNDAY2 = "second sunday notif";
	public final static String MIXPANEL_THURSDAY1 = "first thursday notif";
	public final static String MIXPANEL_THURSDAY2 = "second thursday notif";
	
	/**
	 * Raising this past 6 creates actions that cancelAllAlarms never cancels and AlarmReceiver has
	 * no message for.
	 */
	public final static int NUM_REMINDERS = 6; // max 6 reminder
	public final static int SOURCE_BOOT = 1;   // can pass these to method to change schedule behavior
	public final static int SOURCE_APP_OPEN = 2;
	
	public static NotificationCompat.Builder createNotificationBuilder(Context context, String title, String message,
			String ticker, PendingIntent pendingIntent) {
		return new NotificationCompat.Builder(context)
				.setContentTitle(title)
				.setContentText(message)
				.setTicker(ticker)
				.setColor(context.getResources().getColor(R.color.notification_bg))
				.setSmallIcon(R.drawable.status_bar_ic)
				.setSound(GogoUtils.getNotificationSound())
				.setContentIntent(pendingIntent);
	}

	public static Notification createNotification(Context context,
			String title, String strMessage, PendingIntent pendingIntent) {
		
		NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
		bigStyle.bigText(strMessage);
		
		// The ticker reuses the message, and auto-cancel drops the notification once tapped.
		NotificationCompat.Builder notificationBuilder = LocalNotificationUtils
				.createNotificationBuilder(context, title, strMessage,
						strMessage, pendingIntent).setStyle(bigStyle)
				.setWhen(0).setAutoCancel(true);
		
		return notificationBuilder.build();
	}
	
	/**
	 * Schedules the local notification alarms, replacing any existing ones.
	 */
	public static void scheduleAlarms(Context context, int iSource) {
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// Cancelling first keeps alarms that the after() checks below skip from lingering from an
		// earlier schedule.
		cancelAllAlarms(alarmManager, context); // cancel all (replaces existing)
		GregorianCalendar calToday = new GregorianCalendar();
		GogoDroidApplication app = GogoDroidApplication.getApp();
		GregorianCalendar calSchedule = new GregorianCalendar();
		// Weeks run Sunday to Saturday whatever the locale, so setting THURSDAY below stays in the
		// start's week.
		calSchedule.setFirstDayOfWeek(Calendar.SUNDAY);
		// App open restarts the schedule from now; any other source reuses the stored start, and 0
		// means none was stored yet, so now is stored.
		if (iSource == SOURCE_APP_OPEN) {
			long lInstallMillis = calSchedule.getTimeInMillis();
			app.setLongPreference("ln_schedule_start_date",
					lInstallMillis);
		} else {
			long lInstallMillis = app.getLongPreference("ln_schedule_start_date");
			if (lInstallMillis == 0) {
				lInstallMillis = calSchedule.getTimeInMillis();
				app.setLongPreference("ln_schedule_start_date", lInstallMillis);
			}
			calSchedule.setTimeInMillis(lInstallMillis);
		}
		
		boolean bD1Done = app.getBooleanPreference("day1done");
		// Read the hour before it is overwritten; it decides below whether a Wednesday start
		// counts as before or after noon.
		int iHourOfDay = calSchedule.get(Calendar.HOUR_OF_DAY);
		calSchedule.set(Calendar.HOUR_OF_DAY, 12); // get rid of time part
		calSchedule.set(Calendar.MINUTE, 0);
		calSchedule.set(Calendar.SECOND, 0);
		// Milliseconds are left as they are, but calD1 is cloned from this calendar, so the two
		// compare exactly equal when they land on the same day.
		GregorianCalendar calD1 = (GregorianCalendar) calSchedule.clone();
		calD1.add(Calendar.DAY_OF_MONTH, 1);
		
		int iDayOfWeek = calSchedule.get(Calendar.DAY_OF_WEEK);
		// DAY_OF_WEEK runs from 1 = Sunday to 7 = Saturday, so 4 is Wednesday. Example: a Tuesday
		// 15:00 start gives Thursday in 2 days; a Wednesday 14:00 start gives Thursday 8 days
		// later.
		if (iDayOfWeek >= 5 || (iDayOfWeek == 4 && iHourOfDay >= 12)) {//if wednesday after 12pm or thursday through saturday
			calSchedule.add(Calendar.WEEK_OF_MONTH, 1); // this makes it force thursday of next week
		}
		
		// thursday (notif 1 of 2)
		calSchedule.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
		// after(calToday) drops dates already past, which happens on boot with an old stored
		// start; the same check guards every alarm below.
		if (calSchedule.after(calToday)) {
			logAlarm("Thursday1", calSchedule);
			long lScheduleMillis = calSchedule.getTimeInMillis();
			setAlarm(alarmManager, context, ACTION_THURSDAY1, MIXPANEL_THURSDAY1, lScheduleMillis);
		}

		// D1 - must be after today, not done yet, and cannot be on schedule date
		if (!bD1Done && calD1.after(calToday) &&
				calD1.compareTo(calSchedule) != 0) { // if not done and Schedule is future and is not calD1, schedule D1
			logAlarm("Day1", calD1);
			long lScheduleMillis = calD1.getTimeInMillis();
			setAlarm(alarmManager, context, ACTION_D1, MIXPANEL_D1, lScheduleMillis); // D1 call
		}
		
		// sunday (notif 1 of 2)
		calSchedule.add(Calendar.DAY_OF_MONTH, 3); // add 3 days to move from dow thursday to dow sunday
		calSchedule.set(Calendar.HOUR_OF_DAY, 17); // 5pm
		if (calSchedule.after(calToday)) {
			logAlarm("Sunday1", calSchedule);
			long lScheduleMillis = calSchedule.getTimeInMillis();
			setAlarm(alarmManager, context, ACTION_SUNDAY1, MIXPANEL_SUNDAY1, lScheduleMillis);
		}

		// thursday (notif 2 of 2)
		calSchedule.add(Calendar.DAY_OF_MONTH, 4); // add 4 days to move from dow sunday to dow thursday
		calSchedule.set(Calendar.HOUR_OF_DAY, 12); // noon
		if (calSchedule.after(calToday)) {
			logAlarm("Thursday2", calSchedule);
			long lScheduleMillis = calSchedule.getTimeInMillis();
			setAlarm(alarmManager, context, ACTION_THURSDAY2, MIXPANEL_THURSDAY2, lScheduleMillis);
		}

		// sunday (notif 2 of 2)
		calSchedule.add(Calendar.DAY_OF_MONTH, 3); // add 3 days to move from dow thursday to dow sunday
		calSchedule.set(Calendar.HOUR_OF_DAY, 17); // 5pm
		if (calSchedule.after(calToday)) {
			logAlarm("Sunday2", calSchedule);
			long lScheduleMillis = calSchedule.getTimeInMillis();
			setAlarm(alarmManager, context, ACTION_SUNDAY2, MIXPANEL_SUNDAY2, lScheduleMillis);
		}

		calSchedule.set(Calendar.HOUR_OF_DAY, 12); // resetting hour to noon for reminders
		for (int i = 0; i < NUM_REMINDERS; i++) { // 6 possible reminders
			// Reminders step 15 days from Sunday2's date at noon, so the 6th lands 90 days after
			// it; the "day N notif" label counts from Sunday2, not from the start date.
			calSchedule.add(Calendar.DAY_OF_MONTH, 15); // add 15 days

			if (calSchedule.after(calToday)) {
				String strAction = ACTION_REMINDERX + (i + 1);
				String strMixpanel = "day " + ( (i + 1) * 15) + " notif"; 
				logAlarm(strAction, calSchedule);
				long lScheduleMillis = calSchedule.getTimeInMillis();
				setAlarm(alarmManager, context, strAction, strMixpanel, lScheduleMillis);
			}
		}
	} // scheduleAlarms


	/**
	 * Create Alarm
	 * @param alarmManager
	 * @param context
	 * @param strAction
	 * @param strMixpanelNotifLabel
	 * @param lWakeupTime
	 */
    public static void setAlarm(AlarmManager alarmManager, Context context, String strAction, String strMixpanelNotifLabel, long lWakeupTime) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(strAction);
        intent.putExtra("mixpanel_notif_label", strMixpanelNotifLabel);

        // The action keeps alarms apart: PendingIntent matching compares action and component but
        // not extras, so request code 0 is shared and FLAG_UPDATE_CURRENT only refreshes the
        // label.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Setting an alarm on an existing PendingIntent replaces its previous time.
        alarmManager.set(AlarmManager.RTC_WAKEUP, lWakeupTime, pendingIntent);
    }

    /**
     * Cancels all the registered reminders.
     */
    public static void cancelAllAlarms(AlarmManager alarmManager, Context context) {
    	// Every action scheduleAlarms can set must be listed here, or its alarm survives a
    	// reschedule.
    	cancelAlarm(alarmManager, context, ACTION_D1);
    	cancelAlarm(alarmManager, context, ACTION_THURSDAY1);
    	cancelAlarm(alarmManager, context, ACTION_SUNDAY1);
    	cancelAlarm(alarmManager, context, ACTION_THURSDAY2);
    	cancelAlarm(alarmManager, context, ACTION_SUNDAY2);
    	cancelAlarm(alarmManager, context, ACTION_REMINDER1);
    	cancelAlarm(alarmManager, context, ACTION_REMINDER2);
    	cancelAlarm(alarmManager, context, ACTION_REMINDER3);
    	cancelAlarm(alarmManager, context, ACTION_REMINDER4);
    	cancelAlarm(alarmManager, context, ACTION_REMINDER5);
    	cancelAlarm(alarmManager, context, ACTION_REMINDER6);
    }
    
    public static void cancelAlarm(AlarmManager alarmManager, Context context, String strAction) {
    	// Needs the same component and action as setAlarm to match; the label extra plays no part
    	// in matching.
    	Intent intentCancel = new Intent(context, AlarmReceiver.class);
		intentCancel.setAction(strAction);
        PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(context, 0, intentCancel, PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pendingIntentCancel);
    }

    public static void logAlarm(final String strTag, final GregorianCalendar cal) {
    }
}
