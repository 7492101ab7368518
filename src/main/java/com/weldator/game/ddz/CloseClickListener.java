/*
 * Routes the on-screen back button to onBackPressed, so tapping it behaves the same as pressing
 * the device back key.
 */
package com.weldator.game.ddz;

import android.view.View;

/**
 * 返回按钮：同返回键（发送 paypadclose 广播并关闭）
 */
final class CloseClickListener implements View.OnClickListener {

	final CheckPayActivity activity;

	CloseClickListener(CheckPayActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.onBackPressed();
	}

}
