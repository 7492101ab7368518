/*
 * Finishes the match reminder activity when a TIMEOUT message arrives, which AlarmTimeoutTask
 * posts from its timer thread; other codes are ignored.
 */
package com.weldator.game.ddz;

import android.os.Handler;
import android.os.Message;

/**
 * 比赛提醒超时后关闭提醒。
 */
final class AlarmHandler extends Handler {

	static final int TIMEOUT = 1;

	final AlarmActivity activity;

	AlarmHandler(AlarmActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (msg.what == TIMEOUT) {
			activity.finish();
		}
	}
}
