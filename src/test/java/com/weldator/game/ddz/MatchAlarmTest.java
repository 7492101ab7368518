/*
 * Tests the match alarm paths. scheduleMatchAlarm stores the time under a token in the match
 * preferences and sets an RTC_WAKEUP alarm. The AlarmReceiver broadcast opens AlarmActivity only
 * when MainActivity is not on top. The alarm dialog has buttons and a 59 s time-out. Boot-time
 * receivers start BootService, which re-arms stored alarms. Helpers fake the top running task
 * through the ActivityManager shadow, read alarms from the AlarmManager shadow, and press dialog
 * buttons and then idle the looper so the click's effects run.
 */
package com.weldator.game.ddz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.weldator.game.TestSupport;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MatchAlarmTest extends TestSupport {
	final Application app = RuntimeEnvironment.getApplication();

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void topTask(String cls) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, cls);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
	}

	ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * 0 means no time is stored under the token; the alarm clears the entry when it fires.
	 */
	long time(String token) {
		return app.getSharedPreferences("match", Context.MODE_PRIVATE).getLong(token, 0);
	}

	ActivityController<AlarmActivity> alarm(Intent intent) {
		return Robolectric.buildActivity(AlarmActivity.class, intent).setup();
	}

	void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	@Test
	public void luaAlarmRingsAndEntersMatch() throws Exception {
		startApp();
		long when = System.currentTimeMillis() + 600000;
		// All arguments arrive as strings; "2" and "5" reach Lua again at the end joined as "2,5".
		MainActivity.scheduleMatchAlarm("tk1", "" + when, "2", "5");
		assertEquals(when, time("tk1"));
		ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals(when, alarm.triggerAtTime);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);

		// With another app on top, the fired alarm must open AlarmActivity; the in-game case below
		// opens nothing.
		topTask("com.other.Home");
		// Fires the scheduled PendingIntent as the system would at triggerAtTime.
		alarm.operation.send();
		idle();
		assertEquals(0, time("tk1"));
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmActivity.class.getName(), open.getComponent().getClassName());
		// ShadowMediaPlayer plays only data sources it has media info for, so the default alarm
		// ringtone is registered first.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo());
		List<ShadowMediaPlayer> tones = new ArrayList<ShadowMediaPlayer>();
		// Captures each player the activity creates, to check that the tone starts and reaches END
		// once the activity is destroyed.
		ShadowMediaPlayer.setCreateListener((p, s) -> tones.add(s));
		ActivityController<AlarmActivity> c = alarm(open);
		assertEquals(ShadowMediaPlayer.State.STARTED, tones.get(0).getState());
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(c.get().isFinishing());
		c.destroy();
		assertEquals(ShadowMediaPlayer.State.END, tones.get(0).getState());
		// The positive button started MainActivity; launching with that intent must pass the match
		// values to Lua's onMatchAlarm.
		startApp(shadowOf(app).getNextStartedActivity());
		assertTrue(luaGot("onMatchAlarm\", \"2,5\""));
	}

	@Test
	public void alarmInGameOpensNothingAndClosesOnCancelOrAfter59s() throws Exception {
		topTask(MainActivity.class.getName());
		// The alarm for token tk2 arrives while MainActivity is on top, so no activity is started.
		app.sendBroadcast(new Intent("com.weldator.game.ddz.AlarmReceiver").putExtra("token", "tk2"));
		idle();
		assertNull(shadowOf(app).getNextStartedActivity());

		// The same intent serves two launches: one closed with the negative button, which starts
		// nothing, and one left to its time-out.
		Intent intent = new Intent(app, AlarmActivity.class).putExtra("mode", "1");
		ActivityController<AlarmActivity> c = alarm(intent);
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(c.get().isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());

		long start = System.currentTimeMillis();
		ActivityController<AlarmActivity> t = alarm(intent);
		// The time-out lives in a private field, read by reflection so the test can check its
		// schedule and run it at once instead of waiting 59 s.
		java.lang.reflect.Field f = AlarmActivity.class.getDeclaredField("timerTask");
		f.setAccessible(true);
		TimerTask timeout = (TimerTask) f.get(t.get());
		// Subtracting the 59 s delay gives the moment it was scheduled, which must lie between
		// start and now; a launch at t=1000 ms gives a due time of 60000.
		long due = timeout.scheduledExecutionTime() - 59000;
		assertTrue(due >= start && due <= System.currentTimeMillis());
		assertFalse(t.get().isFinishing());
		// The idle that follows runs anything the task posted to the main looper before
		// isFinishing is checked.
		timeout.run();
		idle();
		assertTrue(t.get().isFinishing());
		c.destroy();
		t.destroy();
	}

	@Test
	public void bootStartsServiceOnceThatReschedulesMatches() throws Exception {
		// bootHandled is static and limits the non-boot broadcasts to starting BootService once.
		// It is reset before and after so that test order does not matter.
		java.lang.reflect.Field handled = BootCompletedReceiver.class.getDeclaredField("bootHandled");
		handled.setAccessible(true);
		handled.set(null, false);
		try {
			// Two broadcasts start BootService a single time (the second getNextStartedService is
			// null), while ACTION_BOOT_COMPLETED below starts it again.
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
			idle();
			assertEquals(BootService.class.getName(),
					shadowOf(app).getNextStartedService().getComponent().getClassName());
			assertNull(shadowOf(app).getNextStartedService());
			app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			idle();
			assertEquals(BootService.class.getName(),
					shadowOf(app).getNextStartedService().getComponent().getClassName());
		} finally {
			handled.set(null, false);
		}

		long when = System.currentTimeMillis() + 900000;
		// Token a has a time 15 min ahead; token b is in the set but has no stored time. Exactly
		// two alarms are expected: one for a, and one push alarm.
		app.getSharedPreferences("match", Context.MODE_PRIVATE).edit().putLong("a", when)
				.putStringSet("tokenset", new HashSet<String>(Arrays.asList("a", "b"))).commit();
		Robolectric.buildService(BootService.class).create();
		idle();
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "com.weldator.game.remind.ACTION_INIT".equals(i.getAction())));
		List<String> set = new ArrayList<String>();
		for (ScheduledAlarm s : alarms().getScheduledAlarms()) {
			Intent i = shadowOf(s.operation).getSavedIntent();
			// Each alarm is summarised as the action, token extra and trigger time of its
			// PendingIntent's saved intent.
			set.add(i.getAction() + " " + i.getStringExtra("token") + " " + s.triggerAtTime);
		}
		assertEquals(2, set.size());
		assertTrue(set.contains("com.weldator.game.ddz.AlarmReceiver a " + when));
		assertTrue(set.get(0).startsWith("com.weldator.game.push.ACTION_PUSH")
				|| set.get(1).startsWith("com.weldator.game.push.ACTION_PUSH"));

		// Screen off must start the push service, checked by class name.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertEquals("com.weldator.game.push.WeldatorPushService",
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
