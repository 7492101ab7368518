/*
 * Handles two message codes from GameApplication. UPDATE_MESSAGE runs an update check with
 * GameApplication.mTopActivity, so an activity must have been recorded first, and PRINT_MEMINFO
 * asks the application to print memory information.
 */
package com.weldator.game.ddz;

import android.os.Handler;
import android.os.Message;

import com.weldator.game.update.UpdateChecker;

/**
 * 1: 用当前的 Activity 检查更新; 4: 打印内存信息。
 */
final class UpdateHandler extends Handler {

	final GameApplication application;

	UpdateHandler(GameApplication app) {
		this.application = app;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case GameApplication.UPDATE_MESSAGE:
			// Passes false, where MainHandler's check passes true.
			new UpdateChecker(GameApplication.mTopActivity).checkUpdate(false);
			break;
		case GameApplication.PRINT_MEMINFO:
			application.printMemInfo();
			break;
		default:
			break;
		}
	}
}
