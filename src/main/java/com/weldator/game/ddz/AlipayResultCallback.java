/*
 * Reuses PayResultCallback as it is; the channel passed in only changes the failure text, channel
 * plus _failed.
 */
package com.weldator.game.ddz;

/**
 * 支付宝支付结果，与短信支付相同：取消超时(20)，把结果交给 Lua。
 */
final class AlipayResultCallback extends PayResultCallback {

	AlipayResultCallback(String channel) {
		super(channel);
	}

}
