/*
 * Runnable that calls the static CheckPayActivity.payWeixin on whichever thread runs it.
 */
package com.weldator.game.ddz;

/**
 * 微信支付：在后台线程发起
 */
final class WeixinPayTask implements Runnable {

	final CheckPayActivity activity;

	WeixinPayTask(CheckPayActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		CheckPayActivity.payWeixin();
	}

}
