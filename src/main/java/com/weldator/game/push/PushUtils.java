/*
 * Helpers shared by the push code. They show a message as a notification or as a dialog activity,
 * count shows and clicks in preferences and later send those counts to analytics, report actions
 * to the server, and read JSON fields with fallback values. Notifications rotate through a fixed
 * pool of five ids, so a sixth replaces the oldest, and cancelAllNotifications clears them by id.
 */
package com.weldator.game.push;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.weldator.game.ddz.Analytics;
import com.weldator.game.ddz.MainActivity;
import com.weldator.game.ddz.R;
import com.weldator.game.net.AppUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushUtils {
	private static int notificationIndex = 0;
	public static int[] notificationIds = { R.id.notification_id_first,
			R.id.notification_id_second, R.id.notification_id_third,
			R.id.notification_id_fourth, R.id.notification_id_fifth };

	/**
	 * Performs a blocking network fetch; reportClickAsync runs it off the caller's thread through
	 * ClickReportTask. Failures are only logged.
	 */
	public static void reportPushAction(Context ctxt, int msgId, String action) {
		String report = PushUrls.buildReportUrl(ctxt, msgId, action);
		AppUtil.logDebug();
		if (isEmpty(report)) {
			AppUtil.logWarning();
		} else {
			try {
				byte[] result = AppUtil.fetchUrl(report, false);
				if (result == null) {
					AppUtil.logError();
				} else {
					AppUtil.logDebug();
				}

			} catch (Exception e) {
				AppUtil.logError();
			}
		}
	}

	/**
	 * Does nothing unless the notification-cancel preference is set, and it cancels only ids from
	 * the pool.
	 */
	public static void cancelAllNotifications(Context context) {
		if (!PushPrefs.isNotificationCancel(context)) {
			return;
		}

		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		for (int i = 0; i < notificationIds.length; ++i) {
			nm.cancel(notificationIds[i]);
		}
	}

	public static boolean isEmpty(final String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * A null title or empty message is replaced by a default string resource. A null intent is
	 * replaced by one that opens MainActivity with the push id. Each call counts as one shown
	 * notification.
	 */
	public static void showDefaultNotification(Context context, int msgId,
			String title, String msg, boolean playSound, boolean vibrate,
			int requestCode, Intent intent) {
		AppUtil.logDebug();
		Notification notification = new Notification();
		notification.icon = R.drawable.ic_launcher;

		if (title == null) {
			title = context.getResources().getString(
					R.string.notification_default_title);
		}
		if (msg == null || msg.length() <= 0) {
			msg = context.getResources().getString(
					R.string.notification_default_message);
		}

		notification.tickerText = msg;

		notification.when = System.currentTimeMillis() + 2000L;
		if (playSound) {
			notification.defaults |= Notification.DEFAULT_SOUND;
		}
		if (vibrate) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		if (intent == null) {
			intent = createPushIntent(context, msgId);
		}

		// requestCode tells apart PendingIntents whose intents are otherwise equal, because extras
		// are not compared when the platform matches them.
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				requestCode, intent, 0);
		notification.setLatestEventInfo(context, title, msg, contentIntent);

		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		incrementStat(context, 1);

		// Cycle through the fixed pool of notification ids
		if (notificationIndex < 0
				|| notificationIndex >= notificationIds.length) {
			notificationIndex = 0;
		}
		// Example: index 4 picks the fifth id and moves to 5. The next call resets to 0 and reuses
		// the first id, which replaces that notification.
		int id = notificationIds[notificationIndex];
		++notificationIndex;

		nm.notify(id, notification);
	}

	public static void sendDialogBroadcast(Context context, int msgId,
			String title, String message, boolean playSound, boolean vibrate,
			boolean cancelBtn, Intent openIntent) {
		Intent dialogIntent = new Intent("com.weldator.game.push.WELDATOR_DDZ_DIALOG_ACTION");
		// NEW_TASK is needed because the context that starts the activity may not be an activity.
		// The dialog counts as a shown notification before it starts.
		dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		dialogIntent.putExtra("title", title);
		dialogIntent.putExtra("message", message);
		dialogIntent.putExtra("ring", playSound);
		dialogIntent.putExtra("vibrate", vibrate);
		dialogIntent.putExtra("disCancel", cancelBtn);
		dialogIntent.putExtra("pushId", msgId);
		dialogIntent.putExtra("openIntent", openIntent);

		incrementStat(context, 1);
		context.startActivity(dialogIntent);
	}

	/**
	 * Returns the foreground state of the first running process whose name equals the package
	 * name, and false when none matches.
	 */
	public static boolean isAppInForeground(Context context, String packageName) {
		if ((context == null) || ((isEmpty(packageName))))
			return false;
		ActivityManager activityManger = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = activityManger
				.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo process : procInfos) {
			if (process.processName.equals(packageName)) {
				return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}

	// type 1 counts a shown notification, type 2 a clicked one
	public static boolean incrementStat(Context context, int type) {
		// Each counter is read, incremented and written back. Any type other than 1 or 2 returns
		// false and changes nothing.
		boolean success = true;
		switch (type) {
		case 1:
			int nshow = PushPrefs.getIntPref(context, "pushNshow", 0);
			PushPrefs.putIntPref(context, "pushNshow", ++nshow);
			break;
		case 2:
			int nclick = PushPrefs.getIntPref(context, "pushNclick", 0);
			PushPrefs.putIntPref(context, "pushNclick", ++nclick);
			break;
		default:
			success = false;
		}
		
		return success;
	}

	/**
	 * Ids of zero or below are skipped. Otherwise a new thread runs ClickReportTask, which keeps
	 * the network fetch off the caller's thread.
	 */
	public static void reportClickAsync(Context context, int messageId) {
		if (messageId <= 0) {
			AppUtil.logDebug();
			return;
		}
		new Thread(new ClickReportTask(context, messageId)).start();
	}

	/**
	 * Sends one analytics event per counted show, then one per counted click, and resets each
	 * counter to zero after its loop. For example, pushNshow 3 and pushNclick 1 send three show
	 * events and one click event.
	 */
	public static void reportPendingStats(Context context) {
		int n = PushPrefs.getIntPref(context, "pushNshow", 0);
		for (int i = 0; i < n; ++i) {
			AppUtil.logDebug();
			Analytics.trackEvent(context, "PushAction", "PushNotificationShow");
		}

		PushPrefs.putIntPref(context, "pushNshow", 0);
		n = PushPrefs.getIntPref(context, "pushNclick", 0);
		for (int i = 0; i < n; ++i) {
			AppUtil.logDebug();
			Analytics.trackEvent(context, "PushAction", "PushNotificationClick");
		}

		PushPrefs.putIntPref(context, "pushNclick", 0);
	}

	public static boolean isXiaomi() {
		return Build.FINGERPRINT.contains("Xiaomi");
	}

	/**
	 * The JSON getters below swallow JSONException and return a fallback: -1 for ints, false for
	 * booleans and null for the rest. A null object or array is not caught here and throws.
	 */
	public static int getJsonInt(JSONObject jobject, String name) {
		int value = -1;
		try {
			value = jobject.getInt(name);
		} catch (JSONException e) {
		}
		return value;
	}

	public static String getJsonString(JSONObject jobject, String name) {
		String value = null;
		try {
			value = jobject.getString(name);
		} catch (JSONException e) {
		}
		return value;
	}

	public static boolean getJsonBoolean(JSONObject jobject, String name) {
		boolean value = false;
		try {
			value = jobject.getBoolean(name);
		} catch (JSONException e) {
		}
		return value;
	}

	public static JSONArray getJsonArray(JSONObject jobject, String name) {
		JSONArray value = null;
		try {
			value = jobject.getJSONArray(name);
		} catch (JSONException e) {
		}
		return value;
	}

	public static JSONObject getJsonObject(JSONArray jarray, int index) {
		JSONObject value = null;
		try {
			value = jarray.getJSONObject(index);
		} catch (JSONException e) {
		}
		return value;
	}

	/**
	 * Builds an explicit intent to MainActivity marked fromPush and carrying the message id; it is
	 * used when a notification has no intent of its own.
	 */
	public static Intent createPushIntent(Context context, int msgId) {
		AppUtil.logDebug();
		Intent intent = new Intent();
		intent.setClass(context, MainActivity.class);
		intent.putExtra("fromPush", true);
		intent.putExtra("pushId", msgId);
		return intent;
	}
}
