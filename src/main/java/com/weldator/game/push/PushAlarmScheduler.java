/*
 * Schedules, refires and cancels stored reminders through AlarmManager, and can also show a
 * message at once by broadcast. Reminders are saved by name through RemindDbHelper. Each alarm is
 * a broadcast PendingIntent built from the event's request code and query intent, so every
 * schedule or cancel must rebuild that same pair to reach the same alarm. refreshAlarms re-arms
 * the saved set, fireReminder shows and removes one that is due, and cancelReminder removes both
 * the row and the alarm.
 */
package com.weldator.game.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.weldator.game.net.AppUtil;

import java.util.List;

public final class PushAlarmScheduler {
	private static PushAlarmScheduler instance = null;

	/**
	 * Returns false without broadcasting when context is null or message is empty. A null title is
	 * sent as an empty string, and the mode, ring, vibrate and dismiss-button extras are always
	 * the fixed values below.
	 */
	public static boolean showImmediate(Context context, String title,
			String message) {
		final boolean DISPLAY_RING = true;
		final boolean DISPLAY_VIBRATE = true;
		final boolean DISPLAY_DISMISS_BUTTON = true;
		final int DISPLAY_MODE = 0;
		if (context == null || PushUtils.isEmpty(message)) {
			AppUtil.logDebug();
			return false;
		}

		AppUtil.logDebug();

		Intent newInent = new Intent();
		newInent.setAction("com.weldator.game.push.ACTION_DISPLAY_IMMEDIATE");
		newInent.putExtra("title", title == null ? "" : title);
		newInent.putExtra("message", message);
		newInent.putExtra("mode", DISPLAY_MODE);
		newInent.putExtra("ring", DISPLAY_RING);
		newInent.putExtra("vibrate", DISPLAY_VIBRATE);
		newInent.putExtra("discancel", DISPLAY_DISMISS_BUTTON);

		context.sendBroadcast(newInent);
		return true;
	}

	private PushAlarmScheduler() {
	}

	/**
	 * The instance is created lazily on the first call; every other member is static, so it
	 * carries no state.
	 */
	public static PushAlarmScheduler getInstance() {
		if (instance == null) {
			instance = new PushAlarmScheduler();
		}
		return instance;
	}

	public static void refreshAlarms(Context context) {
		AppUtil.logDebug();
		final List<RemindEvent> reminders = RemindDbHelper
				.loadAllReminds(context);
		if (reminders == null)
			return;
		if (reminders.size() <= 0)
			return;

		final long now = System.currentTimeMillis();
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		for (int i = 0; i < reminders.size(); ++i) {
			// An event is dropped only when its time has passed and shouldJudge is set. A past
			// event without shouldJudge is re-armed, and an alarm set for a past time fires as
			// soon as possible.
			RemindEvent event = reminders.get(i);

			AppUtil.logDebug();

			// Expired reminders are dropped, the rest are rescheduled
			if ((now > event.getTime()) && (event.shouldJudge)) {
				AppUtil.logDebug();
				cancelAlarm(context, event);
				RemindDbHelper.deleteRemind(context, event.name);
			} else {
				Intent query = event.createQueryIntent();
				final PendingIntent pendingIntent = PendingIntent
						.getBroadcast(context, event.requestCode, query, 0);

				// Cancelling the matching PendingIntent first keeps each reminder to one pending
				// alarm before it is set again at its stored time.
				alarmManager.cancel(pendingIntent);
				alarmManager.set(AlarmManager.RTC_WAKEUP, event.getTime(),
						pendingIntent);
			}
		}
	}

	/**
	 * Returns true once a cancel is issued, even if no alarm was pending; it returns false only
	 * for a null context or event.
	 */
	private static boolean cancelAlarm(Context context, RemindEvent event) {
		boolean result = false;
		if ((context != null) && (event != null)) {
			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			Intent query = event.createQueryIntent();
			final PendingIntent pendingIntent = PendingIntent.getBroadcast(
					context, event.requestCode, query, 0);

			alarmManager.cancel(pendingIntent);
			result = true;
		}
		return result;
	}

	/**
	 * Returns true only when the reminder was saved and its alarm set. A null context or an empty
	 * name or message saves nothing. The row is saved before the alarm is armed so that
	 * fireReminder can find it by name.
	 */
	public static boolean addRemindAndSchedule(Context context, String name,
			String title, String message, long time, int mode,
			boolean playRing, boolean virbate, boolean cancelBtn,
			boolean shouldJudge) {
		boolean result = false;

		if ((context == null) || ((PushUtils.isEmpty(name)))
				|| (PushUtils.isEmpty(message))) {
			AppUtil.logDebug();
		} else {
			RemindEvent event = new RemindEvent(context);
			event.name = name;
			event.title = title;
			event.message = message;
			event.setTime(time);
			event.mode = mode;
			event.ring = playRing;
			event.vibrate = virbate;
			event.discancel = cancelBtn;
			event.shouldJudge = shouldJudge;

			AppUtil.logDebug();

			if (event.hasName()) {
				RemindDbHelper.saveRemind(context, event);

				if (context == null) {
					result = false;
				} else {
					AlarmManager alarmManager = (AlarmManager) context
							.getSystemService(Context.ALARM_SERVICE);
					PendingIntent pendingIntent = PendingIntent.getBroadcast(
							context, event.requestCode,
							event.createQueryIntent(), 0);

					alarmManager.set(AlarmManager.RTC_WAKEUP, event.getTime(),
							pendingIntent);
					result = true;
				}
			} else {
				AppUtil.logDebug();
			}
		}

		return result;
	}

	public static boolean fireReminder(Context context, String name) {
		RemindEvent event = RemindDbHelper.findRemind(context, name);
		boolean result = false;
		if ((event != null) && (event.hasName())) {
			// The row is deleted only when show reports success, so a failed show leaves it for
			// the next refreshAlarms pass.
			result = event.show(context);
			if (result)
				RemindDbHelper.deleteRemind(context, event.name);
		}
		return result;
	}

	public static boolean cancelReminder(Context context, String name) {
		if (PushUtils.isEmpty(name)) {
			return false;
		}
		// The event is looked up before its row is deleted because cancelAlarm needs its request
		// code and query intent. When no row exists, nothing is cancelled and false is returned.
		RemindEvent event = RemindDbHelper.findRemind(context, name);
		RemindDbHelper.deleteRemind(context, name);
		return cancelAlarm(context, event);
	}
}
