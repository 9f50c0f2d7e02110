/*
 * The tests check the local reminder schedule. They store a start date preference, broadcast
 * BOOT_COMPLETED and run the main looper so that the boot handling sets its alarms, then read them
 * back from the shadow alarm manager. The schedule helper lists each alarm as its action suffix
 * and trigger time in seconds, sorted by time. The alarm helper finds one alarm by action so it
 * can be fired. START and at express times relative to a Sunday at least a week ahead, and the
 * default locale is restored after each test because the first test changes it.
 */
package com.zalreza.gogodroid.localnotifications;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zalreza.gogodroid.GogoDroidApplication;
import com.zalreza.gogodroid.GogoGlobals;
import com.zalreza.gogodroid.MainActivity;
import com.zalreza.gogodroid.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The reminders' schedule as set after a restart, and each reminder as its alarm fires. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {

	/**
	 * Captured when the test instance is created, before a test changes the default, so that
	 * restoreLocale can put it back.
	 */
	private final Locale mLocale = Locale.getDefault();
	private GogoDroidApplication mApp;
	private ShadowAlarmManager mAlarms;

	@Before
	public void setUp() {
		mApp = GogoDroidApplication.getApp();
		// The shadow records every alarm set through the AlarmManager, which is what schedule and
		// alarm read.
		mAlarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
	}

	@After
	public void restoreLocale() {
		Locale.setDefault(mLocale);
	}

	/** A Sunday at least a week ahead, so that every alarm of its schedule is still to come. */
	private static final GregorianCalendar START = new GregorianCalendar();
	static {
		// For example, if today is a Tuesday, adding 7 days lands on the next Tuesday and the loop
		// then steps 5 more days to reach the Sunday 12 days ahead. If today is a Sunday, the
		// result is exactly 7 days ahead.
		START.add(Calendar.DATE, 7);
		while (START.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) START.add(Calendar.DATE, 1);
	}

	/** The time in seconds of the given hour, days after START. */
	private static long at(int days, int hour) {
		// Adding days to the day-of-month field relies on GregorianCalendar's lenient mode to roll
		// into the next month, so day 31 plus 1 becomes the 1st of the next month. The time is in
		// the default time zone and is divided down to whole seconds.
		return new GregorianCalendar(START.get(Calendar.YEAR), START.get(Calendar.MONTH), START.get(Calendar.DATE) + days,
				hour, 0, 0).getTimeInMillis() / 1000;
	}

	private void boot() {
		// Idling the main looper runs the queued broadcast handling, so the alarms are already set
		// when boot returns.
		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Action (without its prefix) and time in seconds of each alarm set, soonest first. */
	private List<String> schedule() {
		List<String> list = new ArrayList<>();
		for (ScheduledAlarm a : mAlarms.getScheduledAlarms()) {
			String action = shadowOf(a.operation).getSavedIntent().getAction();
			// The "zalreza.ln.ACTION_" prefix is removed by its length. For example, ACTION_D1
			// becomes "D1@" followed by the trigger time in seconds.
			list.add(action.substring("zalreza.ln.ACTION_".length()) + "@" + a.triggerAtTime / 1000);
		}
		// The sort compares the seconds after "@" as numbers rather than as strings, so times with
		// different digit counts still order correctly.
		list.sort((x, y) -> Long.compare(Long.parseLong(x.split("@")[1]), Long.parseLong(y.split("@")[1])));
		return list;
	}

	private ScheduledAlarm alarm(String action) {
		for (ScheduledAlarm a : mAlarms.getScheduledAlarms()) {
			if (shadowOf(a.operation).getSavedIntent().getAction().equals(action)) {
				return a;
			}
		}
		// Fails the test when no alarm with that action was set.
		throw new AssertionError(action + " not set");
	}

	@Test
	public void bootSetsTheScheduleFromTheStoredStartInAMondayFirstLocale() {
		// Locale.FRANCE makes Monday the first day of the week, so this test checks that a Sunday
		// start still yields the same schedule.
		Locale.setDefault(Locale.FRANCE);
		// a Sunday morning start
		mApp.setLongPreference("ln_schedule_start_date", at(0, 10) * 1000);

		boot();

		// With a Sunday 10:00 start, D1 is set for noon on day 1. Thursday 1 and Thursday 2 are at
		// noon on days 4 and 11, and Sunday 1 and Sunday 2 at 17:00 on days 7 and 14. REMINDER1 to
		// REMINDER6 then fall every 15 days at noon, from day 29 to day 104.
		assertEquals(List.of("D1@" + at(1, 12), "THURSDAY1@" + at(4, 12), "SUNDAY1@" + at(7, 17),
				"THURSDAY2@" + at(11, 12), "SUNDAY2@" + at(14, 17), "REMINDER1@" + at(29, 12),
				"REMINDER2@" + at(44, 12), "REMINDER3@" + at(59, 12), "REMINDER4@" + at(74, 12),
				"REMINDER5@" + at(89, 12), "REMINDER6@" + at(104, 12)), schedule());
	}

	@Test
	public void eachAlarmShowsItsReminderWhichOpensTheAppAndDayOneFiresOnce() throws Exception {
		mApp.setLongPreference("ln_schedule_start_date", at(0, 10) * 1000);
		boot();
		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);

		// Firing the alarm only queues its delivery, so the looper is idled before the
		// notification is read.
		mAlarms.fireAlarm(alarm(LocalNotificationUtils.ACTION_D1));
		shadowOf(Looper.getMainLooper()).idle();

		// Every reminder is posted under the same notification id, so each firing replaces the one
		// before it.
		Notification n = shadowOf(nm).getNotification(GogoGlobals.NOTIFICATION_LOCAL_REMINDER);
		assertEquals(mApp.getString(R.string.local_notif_d1), shadowOf(n).getContentText());
		// Sending the content intent records the start of MainActivity, which carries the
		// analytics label for that reminder.
		n.contentIntent.send();
		Intent opened = shadowOf(mApp).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("day 1 notif", opened.getStringExtra("mixpanel_notif_label"));

		mAlarms.fireAlarm(alarm(LocalNotificationUtils.ACTION_REMINDER6));
		shadowOf(Looper.getMainLooper()).idle();
		n = shadowOf(nm).getNotification(GogoGlobals.NOTIFICATION_LOCAL_REMINDER);
		assertEquals(mApp.getString(R.string.local_notif_reminder6), shadowOf(n).getContentText());
		n.contentIntent.send();
		assertEquals("day 90 notif", shadowOf(mApp).getNextStartedActivity().getStringExtra("mixpanel_notif_label"));

		boot();
		// D1 has already fired, so a second boot must not set it again.
		assertFalse(schedule().toString().contains("D1@"));

		// Clearing all notifications first means the null check below can only see something
		// posted by this firing.
		nm.cancelAll();
		// With this preference false, a firing alarm must post no reminder.
		mApp.mPrefs.edit().putBoolean("zalreza_announce", false).commit();
		mAlarms.fireAlarm(alarm(LocalNotificationUtils.ACTION_SUNDAY1));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(nm).getNotification(GogoGlobals.NOTIFICATION_LOCAL_REMINDER));
	}
}
