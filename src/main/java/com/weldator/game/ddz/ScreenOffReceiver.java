/*
 * Starts the push service on every broadcast this receiver gets, whatever the action, because the
 * intent is never inspected.
 */
package com.weldator.game.ddz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weldator.game.net.AppUtil;
import com.weldator.game.push.WeldatorPushService;

/**
 * 锁屏时检查推送。
 */
final class ScreenOffReceiver extends BroadcastReceiver {

	final BootService service;

	ScreenOffReceiver(BootService service) {
		this.service = service;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		AppUtil.logDebug();
		WeldatorPushService.startPushService(context);
	}
}
