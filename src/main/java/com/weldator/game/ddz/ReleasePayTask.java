package com.weldator.game.ddz;

/**
 * 微信支付：在后台线程发起
 */
final class ReleasePayTask implements Runnable {

	final CheckPayActivity activity;

	ReleasePayTask(CheckPayActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		CheckPayActivity.payWeixin();
	}

}
