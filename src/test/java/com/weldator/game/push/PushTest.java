/*
 * Covers push pulling, notification and dialog display, click statistics and reports, and local
 * reminders, driven through AlarmManager, services, broadcasts and activities under Robolectric. A
 * fake HTTP server from TestSupport supplies replies with respond and records requests, which
 * serverGot and waitFor check. Pull outcomes are read back through PushPrefs values and the
 * NotificationManager shadow. After each test, PushPullTask's static instance is cleared so no
 * state carries over.
 */
package com.weldator.game.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.weldator.game.TestSupport;
import com.weldator.game.ddz.BootService;
import com.weldator.game.ddz.MainActivity;
import com.weldator.game.ddz.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends TestSupport {
	Application app = RuntimeEnvironment.getApplication();
	AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

	@After
	public void forgetTask() throws Exception {
		// PushPullTask keeps a static singleton in a private field named instance. Resetting it by
		// reflection keeps one test's pull state out of the next.
		java.lang.reflect.Field f = PushPullTask.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	List<String> shown() {
		List<String> texts = new ArrayList<String>();
		// Each notification is rendered as title/text/defaults and the list is sorted, so the
		// order of posting does not matter. defaults is the Notification bitmask: 1 is sound only,
		// 3 is sound plus vibrate.
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			texts.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + "/" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "/" + n.defaults);
		}
		Collections.sort(texts);
		return texts;
	}

	int pref(String key) {
		// -9 is returned for an absent key, so it cannot be confused with a stored 0.
		return PushPrefs.getIntPref(app, key, -9);
	}

	/**
	 * Builds one pushed message. In these tests mode 0 becomes a notification and mode 1 becomes a
	 * dialog.
	 */
	static String msg(int id, String text, int mode) {
		return "{\"id\":" + id + ",\"title\":\"T" + id + "\",\"message\":\"" + text + "\",\"mode\":" + mode
				+ ",\"ring\":true,\"viberate\":false,\"cancelbtn\":true}";
	}

	/**
	 * Sets the next push/pull reply: a result code, a check_interval and the given messages.
	 */
	void reply(int code, int interval, String... msgs) throws Exception {
		respond("push/pull", "{\"code\":" + code + ",\"check_interval\":" + interval + ",\"messages\":["
				+ String.join(",", msgs) + "]}");
	}

	long pulls() {
		// Counts the pull requests the fake server has received so far.
		return server.requests.stream().filter(r -> r.contains("/push/pull/")).count();
	}

	/**
	 * Schedules the repeating pull alarm, which must fire every 300000 ms (5 minutes). The alarm's
	 * service intent is then built and started by hand, since Robolectric does not create services
	 * from startService.
	 */
	WeldatorPushService startFromAlarm() {
		WeldatorPushService.scheduleAlarm(app);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		assertEquals(300000L, alarm.interval);
		shadowOf(am).fireAlarm(alarm);
		idle();
		Intent start = shadowOf(app).getNextStartedService();
		WeldatorPushService service = Robolectric.buildService(WeldatorPushService.class, start).create().startCommand(0, 1).get();
		idle();
		return service;
	}

	@Test
	public void alarmPullsAndShowsMessages() throws Exception {
		ComponentName other = new ComponentName("com.other.game", "com.other.game.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, launcher);
		// Message 0 uses mode 1 and names a package with openmode 1. The package is registered
		// with a launcher filter above so that the dialog's confirm can resolve it.
		reply(1, 20, msg(7, "M7", 0), msg(0, "M0", 1).replace("}", ",\"openmode\":1,\"packagename\":\"com.other.game\"}"));
		startFromAlarm();
		// uuid is 0 before any player id is saved, and imei and imsi are sent empty.
		assertTrue(serverGot("GET /push/pull/ ?format=json&uuid=0&vc=1&vn=1.0&imei=&imsi=&pid=ddz_default"));
		// Only message 7 becomes a notification. ring true with viberate false gives defaults 1,
		// sound only.
		assertEquals(Collections.singletonList("T7/M7/1"), shown());
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromPush", false));
		assertEquals(7, open.getIntExtra("pushId", 0));
		Intent dialog = shadowOf(app).getNextStartedActivity();
		assertEquals(WeldatorDdzDialog.class.getName(), app.getPackageManager().resolveActivity(dialog, 0).activityInfo.name);
		assertEquals("M0", dialog.getStringExtra("message"));
		// The message's cancelbtn true arrives as disCancel true.
		assertTrue(dialog.getBooleanExtra("disCancel", false));
		// its confirm opens the package that the message names
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.warningtone),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		WeldatorDdzDialog shownDialog = Robolectric.buildActivity(WeldatorDdzDialog.class, dialog).setup().get();
		shownDialog.findViewById(R.id.ddz_dialog_confirm_btn).performClick();
		assertEquals(other, shadowOf(shownDialog).getNextStartedActivity().getComponent());
		// pia holds the reply's check_interval of 20. pushNshow counts both displays, the
		// notification and the dialog.
		assertEquals(20, pref("pia"));
		assertEquals(2, pref("pushNshow"));
		// Only message 7 is reported as displayed; the dialog message 0 gets no display report.
		waitFor("display report", () -> serverGot("GET /push/report/ ?uuid=0&message_id=7&action=display"));
		assertFalse(serverGot("message_id=0"));
	}

	@Test
	public void pullRulesAndErrors() throws Exception {
		startApp();
		// A reply with code -1 shows nothing, and its message 13 is never reported.
		reply(-1, 30, msg(13, "M3", 0));
		WeldatorPushService service = startFromAlarm();
		// Message 15 has empty text, so nothing is shown for it.
		reply(1, 10, msg(15, "", 0));
		again(service, 0);
		assertEquals(2, pulls());
		assertEquals(Collections.emptyList(), shown());
		// A check_interval of 10 leaves pia at 15. Intervals of 3 and 40 below also leave it at
		// 15, while 20 in the first test is stored as is.
		assertEquals(15, pref("pia"));
		MainActivity.savePlayerId("p42");
		// Of six messages only five are shown, and m1 is the one left out.
		reply(1, 3, msg(1, "m1", 0), msg(2, "m2", 0), msg(3, "m3", 0), msg(4, "m4", 0), msg(5, "m5", 0), msg(6, "m6", 0));
		again(service, 0);
		// Once a player id is saved, it replaces the 0 uuid in the pull query.
		assertTrue(serverGot("GET /push/pull/ ?format=json&uuid=p42&"));
		assertEquals(15, pref("pia"));
		assertEquals(5, shown().size());
		assertFalse(shown().contains("T1/m1/1"));
		reply(1, 40);
		// A run whose last executeTime is 9 minutes back does not pull, while one 11 minutes back
		// does.
		again(service, System.currentTimeMillis() - 9 * 60000);
		assertEquals(3, pulls());
		again(service, System.currentTimeMillis() - 11 * 60000);
		assertEquals(4, pulls());
		assertEquals(15, pref("pia"));
		waitFor("reports", () -> serverGot("message_id=6&action=display"));
		assertFalse(serverGot("message_id=13&") || serverGot("message_id=15&"));
	}

	/**
	 * Sets the last run time and reruns the service with a null intent. Passing executeTime 0
	 * makes the last run look long past, so a pull is made.
	 */
	void again(WeldatorPushService service, long executeTime) {
		PushPrefs.putLongPref(app, "executeTime", executeTime);
		service.onStartCommand(null, 0, 2);
		idle();
	}

	@Test
	public void pushDialogRingsVibratesAndCloses() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Collects every MediaPlayer shadow in creation order, so index 0 belongs to the first
		// dialog and index 1 to the second.
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.warningtone),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		// With all three flags false, the ringtone player is only prepared and never started,
		// nothing vibrates, cancel stays visible and closes the dialog without starting anything.
		PushUtils.sendDialogBroadcast(app, 7, "标题", "内容", false, false, false, null);
		WeldatorDdzDialog quiet = Robolectric.buildActivity(WeldatorDdzDialog.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals("内容", ((TextView) quiet.findViewById(R.id.ddz_dialog_content)).getText().toString());
		assertEquals(ShadowMediaPlayer.State.PREPARED, players.get(0).getState());
		assertFalse(shadowOf((android.os.Vibrator) quiet.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		View cancel = quiet.findViewById(R.id.ddz_dialog_cancel_btn);
		assertEquals(View.VISIBLE, cancel.getVisibility());
		cancel.performClick();
		assertTrue(quiet.isFinishing());
		assertNull(shadowOf(quiet).getNextStartedActivity());

		// With all flags true, the tone starts, the vibrator gets the fixed pattern and cancel is
		// hidden. Confirm opens MainActivity with pushId 7 and finishes the dialog.
		PushUtils.sendDialogBroadcast(app, 7, "标题", "内容", true, true, true, null);
		WeldatorDdzDialog loud = Robolectric.buildActivity(WeldatorDdzDialog.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals("标题", ((TextView) loud.findViewById(R.id.ddz_dialog_title)).getText().toString());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
		assertArrayEquals(new long[] {1000, 50, 50, 100, 50}, shadowOf((android.os.Vibrator) loud.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		assertEquals(View.GONE, loud.findViewById(R.id.ddz_dialog_cancel_btn).getVisibility());
		loud.findViewById(R.id.ddz_dialog_confirm_btn).performClick();
		Intent game = shadowOf(loud).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(7, game.getIntExtra("pushId", 0));
		assertTrue(loud.isFinishing());
	}

	@Test
	public void clicksAreReportedCountedAndSentAtStart() throws Exception {
		// A click broadcast raises pushNclick to 1 and opens MainActivity carrying the clicked
		// pushId.
		app.sendBroadcast(new Intent("com.weldator.game.push.ACTION_NOTIFICATION_CLICKED").putExtra("pushId", 4));
		idle();
		assertEquals(1, pref("pushNclick"));
		Intent game = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(4, game.getIntExtra("pushId", 0));
		// Adds one pending show, so the start below has one show and one click to log.
		PushUtils.incrementStat(app, 1);
		// the game's start sends the counts; the click that started it counts for the next start
		startApp(PushUtils.createPushIntent(app, 9));
		List<String> events = new ArrayList<String>();
		ShadowLog.getLogsForTag("Analytics").forEach(l -> events.add(l.msg));
		assertEquals(List.of("event: PushAction label: PushNotificationShow",
				"event: PushAction label: PushNotificationClick"), events);
		waitFor("click report", () -> serverGot("GET /push/report/ ?uuid=0&message_id=9&action=click"));
		// After the start, pushNshow is back to 0 while pushNclick is 1 again, from the click
		// carried by the starting intent.
		assertEquals(0, pref("pushNshow"));
		assertEquals(1, pref("pushNclick"));
	}

	List<String> alarmNames() {
		List<String> names = new ArrayList<String>();
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			// Each scheduled alarm is rendered as "triggerTime:name", with the name read from the
			// alarm's saved intent, and the list is sorted.
			names.add(a.triggerAtTime + ":" + shadowOf(a.operation).getSavedIntent().getStringExtra("name"));
		}
		Collections.sort(names);
		return names;
	}

	@Test
	public void reminderAlarmShowsItOnceUnlessCancelledOrInForeground() throws Exception {
		long at = System.currentTimeMillis() + 60000;
		ShadowActivityManager sam = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
		ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		// Importance 400 is ActivityManager's background level, so the game is not in the
		// foreground when r1 fires.
		game.importance = 400;
		sam.setProcesses(List.of(game));
		startApp();
		assertTrue(MainActivity.addRemindAndSchedule("r1", "开赛", "比赛开始", "" + at, 0, true, false, true, true));
		assertTrue(MainActivity.addRemindAndSchedule("r2", "t", "m", "" + (at + 1), 0, true, true, true, false));
		assertEquals(List.of(at + ":r1", at + 1 + ":r2"), alarmNames());
		assertTrue(MainActivity.cancelReminder("r2"));
		// reloading the reminders does not bring the cancelled one back
		app.sendBroadcast(new Intent("com.weldator.game.remind.ACTION_INIT"));
		idle();
		assertEquals(List.of(at + ":r1"), alarmNames());
		shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
		idle();
		// r1 fires as a notification with sound only and is removed from the reminder store.
		assertEquals(List.of("开赛/比赛开始/1"), shown());
		assertNull(RemindDbHelper.findRemind(app, "r1"));

		PushAlarmScheduler.addRemindAndSchedule(app, "r3", "t3", "m3", at, 1, true, true, true, false);
		// The second add under the same name replaces the first: the dialog then shows ring false,
		// vibrate true and disCancel false.
		PushAlarmScheduler.addRemindAndSchedule(app, "r3", "t3", "m3", at, 1, false, true, false, true);
		shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
		idle();
		Intent dialog = shadowOf(app).getNextStartedActivity();
		assertEquals("m3", dialog.getStringExtra("message"));
		assertFalse(dialog.getBooleanExtra("ring", true));
		assertTrue(dialog.getBooleanExtra("vibrate", false));
		assertFalse(dialog.getBooleanExtra("disCancel", true));

		// Importance 100 is the foreground level. The display query for r4 then shows nothing,
		// starts no dialog and still deletes r4.
		game.importance = 100;
		PushAlarmScheduler.addRemindAndSchedule(app, "r4", "t4", "m4", at, 0, true, true, true, true);
		app.sendBroadcast(new Intent("com.weldator.game.push.ACTION_DISPLAY_QUERY").putExtra("name", "r4"));
		idle();
		assertEquals(1, shown().size());
		assertNull(RemindDbHelper.findRemind(app, "r4"));
		assertNull(shadowOf(app).getNextStartedActivity());

		// A reminder with an empty message is refused. showImmediate with empty text also shows
		// nothing, while a null title falls back to "斗地主" with defaults 3.
		assertFalse(PushAlarmScheduler.addRemindAndSchedule(app, "r5", "t", "", at, 0, true, true, true, false));
		PushAlarmScheduler.showImmediate(app, "t", "");
		MainActivity.showImmediate(null, "马上");
		idle();
		assertEquals(List.of("开赛/比赛开始/1", "斗地主/马上/3"), shown());
	}

	@Test
	public void bootReloadsRemindersDroppingExpiredJudgedOnes() throws Exception {
		long now = System.currentTimeMillis();
		// "late" and "kept" are both an hour past due. "kept" is then re-added with the last flag
		// false, which makes it survive the reload.
		PushAlarmScheduler.addRemindAndSchedule(app, "late", "t", "m", now - 3600000, 0, true, true, true, true);
		PushAlarmScheduler.addRemindAndSchedule(app, "kept", "t", "m", now - 3600000, 0, true, true, true, true);
		PushAlarmScheduler.addRemindAndSchedule(app, "kept", "t", "m", now - 3600000, 0, true, true, true, false);
		PushAlarmScheduler.addRemindAndSchedule(app, "next", "t", "m", now + 3600000, 0, true, true, true, true);
		// All alarms are cancelled, so whatever is scheduled afterwards comes from BootService's
		// reload.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			am.cancel(a.operation);
		}
		Robolectric.buildService(BootService.class).create();
		idle();
		assertEquals(3, alarmNames().size());
		assertTrue(alarmNames().containsAll(List.of(now - 3600000 + ":kept", now + 3600000 + ":next")));
		assertNull(RemindDbHelper.findRemind(app, "late"));
		assertNotNull(RemindDbHelper.findRemind(app, "kept"));
	}
}
