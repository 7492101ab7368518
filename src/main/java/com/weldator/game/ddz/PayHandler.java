/*
 * Bound to the main looper, it relays pay screen messages to MainActivity.mHandler under the same
 * codes. A timeout is forwarded as an empty message, and a server message keeps its text in obj.
 * Other codes are dropped.
 */
package com.weldator.game.ddz;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.weldator.game.net.AppUtil;

/**
 * 支付界面的消息处理：20 支付超时，24 服务器消息，都转给 MainActivity.mHandler
 */
final class PayHandler extends Handler {

	final CheckPayActivity activity;

	PayHandler(CheckPayActivity activity) {
		super(Looper.getMainLooper());
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		// Read for each message, so MainActivity must have been created before any pay message
		// arrives.
		Handler mainHandler = MainActivity.mHandler;
		switch (msg.what) {
		case MainActivity.MSG_PAY_TIMEOUT:
			// 支付超时
			AppUtil.logDebug();
			mainHandler.sendEmptyMessage(MainActivity.MSG_PAY_TIMEOUT);
			break;
		case MainActivity.MSG_SERVER_MESSAGE:
			// 服务器消息（error_message）
			AppUtil.logDebug();
			mainHandler.obtainMessage(MainActivity.MSG_SERVER_MESSAGE, msg.obj).sendToTarget();
			break;
		default:
			break;
		}
	}

}
