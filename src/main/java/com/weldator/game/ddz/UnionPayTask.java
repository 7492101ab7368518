/*
 * Runnable that calls CheckPayActivity.createOrder on whichever thread runs it.
 */
package com.weldator.game.ddz;

/**
 * 银联支付：在后台线程创建订单并启动插件
 */
final class UnionPayTask implements Runnable {

	final CheckPayActivity activity;

	UnionPayTask(CheckPayActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		CheckPayActivity.createOrder();
	}

}
