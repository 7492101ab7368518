/*
 * Logs each pay SDK message at debug level with its what code and object, on the main looper set
 * in the constructor.
 */
package com.weldator.game.ddz;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.weldator.game.net.AppUtil;

/**
 * 记录短信支付 SDK 发来的日志消息（what + 文本）
 */
final class PayLogHandler extends Handler {

	PayLogHandler() {
		super(Looper.getMainLooper());
	}

	@Override
	public final void handleMessage(Message msg) {
		AppUtil.logDebug();
		Log.d("PayLogHandler", "pay sdk " + msg.what + ": " + msg.obj);
	}

}
