/*
 * Sticky service started at boot. It registers a screen-off receiver, runs AppInitializer, and
 * rearms every stored match alarm. Alarm data lives in the "match" preferences: a string set under
 * "tokenset" lists the tokens, and each token maps to a wall-clock trigger time in milliseconds,
 * which AlarmReceiver removes when the alarm fires. onDestroy unregisters the same receiver
 * instance that onCreate registered.
 */
package com.weldator.game.ddz;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.weldator.game.net.AppUtil;
import com.weldator.game.net.MiuiDetector;

import java.util.HashSet;

/**
 * 开机启动后运行的服务
 */
public class BootService extends Service {

	static String TAG = "cocos2d-x debug: BootService";

	private BootBinder binder = new BootBinder();

	private BroadcastReceiver screenOffReceiver = new ScreenOffReceiver(this);

	/**
	 * Rebuilds each alarm's PendingIntent with the same receiver, action and request code
	 * (token.hashCode()), so am.cancel matches any earlier alarm for that token before set
	 * replaces it.
	 */
	private void rescheduleAlarms() {

		try {
			// getStringSet exists only from API 11, so on older devices no alarm is rearmed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				final SharedPreferences sub = getSharedPreferences("match", Context.MODE_PRIVATE);
				final Editor editor = sub.edit();
				final HashSet<String> tokenset = (HashSet<String>) sub.getStringSet("tokenset", null);
				AppUtil.logDebug();
				if (tokenset != null) {
					for (final String i : tokenset) {
						final long time = sub.getLong(i, 0);
						// A time of 0 means the token has no stored time, for example because it
						// already fired, so it is skipped. Example: with tokenset {"a","b"} and
						// only "a" still holding a time, only "a" is rearmed. A stored time
						// already in the past is delivered at once by AlarmManager.
						if (time != 0) {
							Intent intent = new Intent(this, AlarmReceiver.class);
							intent.setAction("com.weldator.game.ddz.AlarmReceiver");
							intent.putExtra("token", i);
							PendingIntent pending = PendingIntent.getBroadcast(this, i.hashCode(), intent, 0);
							final AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
							am.cancel(pending);
							// When MiuiDetector.isMiui() is true, RTC is used, which does not wake
							// a sleeping device and delivers at its next wake; otherwise
							// RTC_WAKEUP wakes it.
							if (MiuiDetector.isMiui()) {
								am.set(AlarmManager.RTC, time, pending);
							} else {
								am.set(AlarmManager.RTC_WAKEUP, time, pending);
							}
							AppUtil.logInfo();
						}
					}
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		IntentFilter screenOffFilter = new IntentFilter(
				"android.intent.action.SCREEN_OFF");
		// Registered before rescheduleAlarms runs; onDestroy unregisters this same instance.
		registerReceiver(screenOffReceiver, screenOffFilter);
		AppUtil.logInfo();
		AppInitializer.initialize(this);

		AppUtil.logDebug();

		rescheduleAlarms();
	}

	@Override
	public void onDestroy() {
		AppUtil.logInfo();
		super.onDestroy();
		unregisterReceiver(screenOffReceiver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand " + intent);
		// START_STICKY has the system recreate the service after it is killed, which runs onCreate
		// and rescheduleAlarms again.
		return START_STICKY;
	}

	public final class BootBinder extends Binder {
	}

}
