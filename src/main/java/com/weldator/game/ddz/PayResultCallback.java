/*
 * Receives the pay SDK result, removes the pending pay timeout from CheckPayActivity's handler,
 * and posts the outcome to MainActivity.mHandler. The Lua callback ids it uses come from
 * CheckPayActivity.
 */
package com.weldator.game.ddz;

import android.os.Handler;

import com.skymobi.pay.sdk.PayResultListener;
import com.weldator.game.net.AppUtil;

/**
 * 短信支付结果 (支付宝见 AlipayResultCallback)：取消超时(20)，把结果交给 Lua。
 * resultCode 0 = 已支付，其它 = 未支付
 */
class PayResultCallback implements PayResultListener {

	final String channel;

	PayResultCallback(String channel) {
		this.channel = channel;
	}

	@Override
	public final void onPayResult(int resultCode, String message) {
		AppUtil.logDebug();
		// Removing the timeout first stops PayTimeoutTask from also reporting a failure after a
		// real result has arrived.
		CheckPayActivity.handler.removeMessages(MainActivity.MSG_PAY_TIMEOUT);
		Handler mainHandler = MainActivity.mHandler;
		if (resultCode == 0) {
			// 已支付：点击恢复回调（一次性）
			mainHandler.obtainMessage(MainActivity.MSG_LUA_CALLBACK, CheckPayActivity.clickEnableFunctionId, 0)
					.sendToTarget();
		} else {
			AppUtil.logWarning();
			// The failure text is the channel plus _failed; for example, channel "sms" gives
			// "sms_failed".
			mainHandler.obtainMessage(MainActivity.MSG_LUA_RESULT, CheckPayActivity.failedFunctionId, 0,
					channel + "_failed").sendToTarget();
		}
	}

}
