package com.weldator.game.ddz;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

import com.weldator.game.update.UpdateChecker;

/**
 * MainActivity 的消息处理: 每个消息生成对应的任务或监听器，交给 Lua 的任务在 GL 线程执行。
 */
final class MainActivity$6 extends Handler {

	final MainActivity mainActivity;

	MainActivity$6(MainActivity activity) {
		this.mainActivity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case MainActivity.MSG_PAY_TIMEOUT:
			mainActivity.runOnGLThread(new MainActivity$6$1(this));
			break;
		case MainActivity.MSG_SERVER_MESSAGE:
			new AlertDialog.Builder(mainActivity).setMessage((String) msg.obj)
					.setCancelable(false)
					.setPositiveButton("确定", new MainActivity$6$6(this)).show();
			break;
		case MainActivity.MSG_LUA_RESULT:
			mainActivity.runOnGLThread(new MainActivity$6$3(this, msg.arg1,
					(String) msg.obj));
			break;
		case MainActivity.MSG_PROFILE_UPDATED:
			mainActivity.runOnGLThread(new MainActivity$6$3(this,
					MainActivity.mProfileCallback, MainActivity.mPlayerInfo));
			break;
		case MainActivity.MSG_PROFILE_FAILED:
			mainActivity.runOnGLThread(new MainActivity$6$3(this,
					MainActivity.mProfileCallback, "failed"));
			break;
		case MainActivity.MSG_LUA_CALLBACK:
			mainActivity.runOnGLThread(new MainActivity$6$5(this, msg.arg1));
			break;
		case MainActivity.MSG_CHAT_CLOSED:
			mainActivity.runOnGLThread(new MainActivity$6$7(this));
			break;
		case MainActivity.MSG_LEAVE_GAME:
			new AlertDialog.Builder(mainActivity).setMessage("确定要退出游戏吗?")
					.setPositiveButton("确定", new MainActivity$6$8(this))
					.setNegativeButton("取消", null).show();
			break;
		case MainActivity.MSG_CHECK_UPDATE:
			new UpdateChecker(mainActivity).checkUpdate(true);
			break;
		default:
			break;
		}
	}
}
