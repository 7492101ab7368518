/*
 * The constructor binds the handler to the main looper, so SDK log messages are handled on the
 * main thread whichever thread creates it. Each message is logged at info level with its what code
 * and object.
 */
package com.weldator.game.ddz;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.weldator.game.net.AppUtil;

/**
 * 记录支付宝支付（经支付 SDK）发来的日志消息（what + 文本）
 */
final class AlipayLogHandler extends Handler {

	AlipayLogHandler() {
		super(Looper.getMainLooper());
	}

	@Override
	public final void handleMessage(Message msg) {
		AppUtil.logInfo();
		Log.i("AlipayLogHandler", "alipay sdk " + msg.what + ": " + msg.obj);
	}

}
