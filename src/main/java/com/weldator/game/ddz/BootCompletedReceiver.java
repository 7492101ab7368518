/*
 * Starts BootService after the device boots. The boot-completed broadcast always starts it.
 * Media-scanner, media-mounted, connectivity and SIM-state broadcasts start it only if no start
 * has yet been recorded in this process. The static bootHandled flag records that a start has
 * happened.
 */
package com.weldator.game.ddz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weldator.game.net.AppUtil;

/**
 * 用于开机自动运行。
 */
public class BootCompletedReceiver extends BroadcastReceiver {

	private static String TAG = "cocos2d-x debug: BootCompletedReceiver";

	/**
	 * Static, so it lasts only as long as the process; once the process dies, the next matching
	 * system broadcast starts the service again.
	 */
	private static boolean bootHandled = false;

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		boolean needStart = false;

		AppUtil.logVerbose();

		// The boot broadcast starts the service even when bootHandled is already true.
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			needStart = true;
			bootHandled = true;
		} else if (("android.intent.action.MEDIA_SCANNER_STARTED".equals(action)
				|| "android.intent.action.MEDIA_SCANNER_FINISHED".equals(action)
				|| "android.intent.action.MEDIA_MOUNTED".equals(action)
				|| "android.net.conn.CONNECTIVITY_CHANGE".equals(action) || "android.intent.action.SIM_STATE_CHANGED".equals(action))
				&& !bootHandled) {
			// 未收到开机广播时，由其他系统广播启动一次服务
			needStart = true;
			bootHandled = true;
		}

		if (needStart) {
			context.startService(new Intent(context, BootService.class));
			AppUtil.logDebug();
		}

	}
}
