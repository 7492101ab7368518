/*
 * Runs on the looper of the thread that creates it and turns each message code into work. Lua
 * results and callbacks are wrapped in tasks queued with runOnGLThread, while the dialogs and the
 * update check run here directly. MSG_LUA_RESULT and MSG_LUA_CALLBACK take the Lua function id
 * from arg1, but profile results read the static mProfileCallback instead. Unknown codes are
 * ignored.
 */
package com.weldator.game.ddz;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

import com.weldator.game.update.UpdateChecker;

/**
 * MainActivity 的消息处理: 每个消息生成对应的任务或监听器，交给 Lua 的任务在 GL 线程执行。
 */
final class MainHandler extends Handler {

	final MainActivity mainActivity;

	MainHandler(MainActivity activity) {
		this.mainActivity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case MainActivity.MSG_PAY_TIMEOUT:
			mainActivity.runOnGLThread(new PayTimeoutTask());
			break;
		case MainActivity.MSG_SERVER_MESSAGE:
			// The dialog cannot be cancelled, so the button is the only way out, and it ends the
			// login through ServerMessageClickListener.
			new AlertDialog.Builder(mainActivity).setMessage((String) msg.obj)
					.setCancelable(false)
					.setPositiveButton("确定", new ServerMessageClickListener(this)).show();
			break;
		case MainActivity.MSG_LUA_RESULT:
			mainActivity.runOnGLThread(new LuaResultTask(msg.arg1,
					(String) msg.obj));
			break;
		case MainActivity.MSG_PROFILE_UPDATED:
			mainActivity.runOnGLThread(new LuaResultTask(
					MainActivity.mProfileCallback, MainActivity.mPlayerInfo));
			break;
		case MainActivity.MSG_PROFILE_FAILED:
			mainActivity.runOnGLThread(new LuaResultTask(
					MainActivity.mProfileCallback, "failed"));
			break;
		case MainActivity.MSG_LUA_CALLBACK:
			mainActivity.runOnGLThread(new LuaCallbackTask(msg.arg1));
			break;
		case MainActivity.MSG_CHAT_CLOSED:
			mainActivity.runOnGLThread(new ChatClosedTask());
			break;
		case MainActivity.MSG_LEAVE_GAME:
			// The negative button has no listener and only closes the dialog.
			new AlertDialog.Builder(mainActivity).setMessage("确定要退出游戏吗?")
					.setPositiveButton("确定", new LeaveGameClickListener())
					.setNegativeButton("取消", null).show();
			break;
		case MainActivity.MSG_CHECK_UPDATE:
			// Passes true, while UpdateHandler passes false for its check.
			new UpdateChecker(mainActivity).checkUpdate(true);
			break;
		default:
			break;
		}
	}
}
