/*
 * Drives periodic push polling. scheduleAlarm sets a repeating wake-up alarm whose broadcast
 * WeldatorDdzReceiver turns into startPushService. Each start reaches onStart, which posts message
 * 8212 to a ServiceHandler built with this service. runPushIfDue runs the shared PushPullTask
 * unless it is busy, and while push is disabled it also throttles runs using a timestamp kept in
 * PushPrefs.
 */
package com.weldator.game.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.IBinder;

import com.weldator.game.net.AppUtil;

/** push service handler */
public class WeldatorPushService extends Service {
	
	private Handler handler = new ServiceHandler(this);
	
	public static void scheduleAlarm(Context context) {
		AppUtil.logDebug();
		AlarmManager alm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent();
		intent.setAction("com.weldator.game.push.ACTION_PUSH");
		
		int requestCode = 50;
	    // The same request code and action identify the same PendingIntent, so the cancel below
	    // removes any earlier schedule and repeated calls never stack alarms.
	    PendingIntent pintent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		long firstTime = System.currentTimeMillis();
		firstTime += 2 * 60 * 1000;// wait 2 minutes

		alm.cancel(pintent);
        // The first alarm fires two minutes out, then every 30 s when push is enabled or every 300
        // s otherwise.
        alm.setRepeating(AlarmManager.RTC_WAKEUP, 
        		firstTime, PushPrefs.isPushEnabled() ? 30000L : 300000L, pintent);
	}
	
	public static void startPushService(Context context) {
		Intent intent = new Intent(context, WeldatorPushService.class);
		intent.setAction("com.weldator.game.push.ACTION_START_PUSH");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startService(intent);
	}
	
	public final void runPushIfDue() {
		AppUtil.logDebug();
		PushPullTask task = PushPullTask.getInstance(this);
		boolean brun = !task.isBusy();
		if (brun){
			//如果推送的开关关了，先比较一下时间，然后再决定执不执行
			if (!PushPrefs.isPushEnabled()) {
				// 先取出来上一次执行的时间
				long executeTime = PushPrefs.getLongPref(this, "executeTime");
				
				long currentTime = System.currentTimeMillis();
				// 分钟乘以60秒乘以1000毫秒
				long intervalTime = PushPrefs.getIntPref(this, "pia", 15) - 5;
				intervalTime = intervalTime * 60 * 1000;
				AppUtil.logDebug();
				
				// An unset executeTime reads as 0, so with the default interval a first run passes
				// this check.
				if (currentTime - executeTime > intervalTime) {
					brun = true;
				} else {
					brun = false;
				}				
			}

			if (brun) {
				if (!PushPrefs.isPushEnabled()) {
					// 记录上一次执行的时间
					PushPrefs.putLongPref(this, "executeTime", System.currentTimeMillis());
				}
				task.run();
			} else {
				AppUtil.logDebug();
			}
		}else{
			AppUtil.logDebug();
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		AppUtil.logDebug();
		return null;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppUtil.logDebug();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AppUtil.logDebug();
		scheduleAlarm(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppUtil.logDebug();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		AppUtil.logDebug();
		handler.sendEmptyMessage(8212);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppUtil.logDebug();
		// The base implementation calls onStart, which is how each start request reaches the
		// handler.
		return super.onStartCommand(intent, START_STICKY, startId);
	}
}
