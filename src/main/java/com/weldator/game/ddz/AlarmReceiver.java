/*
 * Handles a fired match alarm. It deletes the alarm's token entry from the "match" preferences. It
 * then checks whether the top activity of the most recent task is MainActivity, and only when it
 * is not does it launch AlarmActivity in a new task with the mode, level and in-game flag. Any
 * exception is printed and dropped.
 */
package com.weldator.game.ddz;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.weldator.game.net.AppUtil;

/**
 * 定时闹铃的消息广播接收器
 */
public class AlarmReceiver extends BroadcastReceiver {
	private static String TAG = "cocos2d-x debug: AlarmReceiver";

	@Override
	public void onReceive(final Context context, final Intent intent) {

		try {
			final String token = intent.getStringExtra("token");
			final String mode = intent.getStringExtra("mode");
			final String level = intent.getStringExtra("level");
			final SharedPreferences sub = context.getSharedPreferences("match",
					Activity.MODE_PRIVATE);
			final Editor editor = sub.edit();
			// Once the token's time is removed, getLong returns 0 for it, so
			// BootService.rescheduleAlarms skips this token and will not rearm the alarm.
			editor.remove(token);
			editor.commit();
			AppUtil.logDebug();
			
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// getRunningTasks(1) returns at most one task; an empty list makes get(0) throw, which
			// the outer catch absorbs.
			RunningTaskInfo info = am.getRunningTasks(1).get(0);
			String calssName = info.topActivity.getClassName();
			System.out.println("calssName"+calssName);
			// 判断当前运行环境
			final boolean inKukuDdz = "com.weldator.game.ddz.MainActivity"
					.equals(calssName);
			if (!inKukuDdz) { // 当前不在MainActivity时，弹出提示
				final Intent msgIntent = new Intent();
				msgIntent.setComponent(new ComponentName("com.weldator.game.ddz",
						"com.weldator.game.ddz.AlarmActivity"));
				// NEW_TASK is required because a receiver's context is not an activity.
				msgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// inKukuDdz is always false here, since this branch only runs when it is false.
				msgIntent.putExtra("isInKuKuDDZ", inKukuDdz);
				msgIntent.putExtra("mode", mode);
				msgIntent.putExtra("level", level);
				context.startActivity(msgIntent);
				AppUtil.logDebug();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
}
