/*
 * Broadcasts the reminder ACTION_INIT action first, then asks WeldatorPushService to schedule its
 * alarm, using only the given Context.
 */
package com.weldator.game.ddz;

import android.content.Context;
import android.content.Intent;

import com.weldator.game.push.WeldatorPushService;

/**
 * 重新载入本地提醒，并设置推送的闹钟。
 */
final class AppInitializer {

	static void initialize(Context context) {
		context.sendBroadcast(new Intent("com.weldator.game.remind.ACTION_INIT"));
		WeldatorPushService.scheduleAlarm(context);
	}
}
