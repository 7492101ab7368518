/*
 * Hosts the game's Cocos2d-x screen and exposes public static methods that Lua calls, sending
 * results back to Lua through Cocos2dxLuaJavaBridge on the GL thread. onCreate fills the static
 * fields that the static methods depend on (mContext, mHandler, the server URLs), so they must not
 * be called before it runs. Lua callback ids are kept in static fields and handed to MainHandler
 * as message arguments, and the callback tasks release each id after calling it. Pay outcomes
 * arrive either as broadcasts to PayReceiver or as handler messages from the pay callbacks.
 */
package com.weldator.game.ddz;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.weldator.game.config.Config;
import com.weldator.game.ddz.pay.WxPay;
import com.weldator.game.ddz.share.BitmapLoader;
import com.weldator.game.ddz.share.ShareManager;
import com.weldator.game.httpserver.EmbeddedHttpServer;
import com.weldator.game.net.AppUtil;
import com.weldator.game.net.DeviceInfo;
import com.weldator.game.net.MiuiDetector;
import com.weldator.game.push.PushAlarmScheduler;
import com.weldator.game.push.PushPrefs;
import com.weldator.game.push.PushUtils;
import com.weldator.gamedownload.download.DownloadManager;
import com.weldator.gamedownload.service.DownloadService;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 游戏主界面。Lua 通过本类的 public static 方法调用 Java，结果经 Cocos2dxLuaJavaBridge 回到 Lua。
 */
public class MainActivity extends Cocos2dxActivity {
	static String TAG = "cocos2d-x debug: MainActivity";

	// mHandler 的消息
	static final int MSG_PAY_TIMEOUT = 20;
	/**
	 * PayHandler, PayResultCallback and MainHandler all use these constants by name, so the values
	 * only need to stay distinct from one another.
	 */
	static final int MSG_SERVER_MESSAGE = 24;
	/**
	 * For MSG_LUA_RESULT and MSG_LUA_CALLBACK, arg1 carries the Lua function id, and for
	 * MSG_LUA_RESULT obj carries the result text.
	 */
	static final int MSG_LUA_RESULT = 30;
	static final int MSG_PROFILE_UPDATED = 42;
	static final int MSG_PROFILE_FAILED = 46;
	static final int MSG_LUA_CALLBACK = 50;
	static final int MSG_CHAT_CLOSED = 60;
	static final int MSG_LEAVE_GAME = 70;
	static final int MSG_CHECK_UPDATE = 80;

	/**
	 * Set in onCreate. A static method called before that finds it null.
	 */
	public static Activity mContext = null;
	public static MainHandler mHandler = null;
	/**
	 * Becomes the start of the profile POST body in ProfileUpdateTask, and loginErrorOrCancelAuth
	 * resets it to an empty string.
	 */
	public static String mToken = "";
	public static String mServerUrl = null;
	public static String mUpdateProfileUrl = null;
	public static String mPlayerProfileUrl = null;
	public static String mAddFriendServerUrl = null;
	/**
	 * ProfileUpdateTask replaces this only after both of its requests succeed; MainHandler reads
	 * it for MSG_PROFILE_UPDATED.
	 */
	public static String mPlayerInfo = "";
	/**
	 * -1 means no callback is set. startPay stores both ids, and PayTimeoutTask, LuaResultTask or
	 * LuaCallbackTask calls and releases them.
	 */
	public static int mLuaFunctionIdClickEnable = -1;
	public static int mLuaFunctionIdFAILED = -1;
	/**
	 * Checked against -1 when the web dialog closes, and reset to -1 by ChatClosedTask after the
	 * release.
	 */
	public static int mChatCloseCallback = -1;
	static int mProfileCallback = -1;
	static int mShareCallback = -1;
	public static DownloadManager mDowmloadManager = null;
	public static boolean isDisplayMaintenancePage = false;
	public static String mOtherVersionUrl = null;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it receives pay broadcasts only
	 * while the activity exists.
	 */
	private final BroadcastReceiver payReceiver = new PayReceiver();
	private EmbeddedHttpServer webServer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		GameApplication.mTopActivity = this;
		mHandler = new MainHandler(this);
		// Built once here. updatePlayerProfile derives its URLs from it, so Config changes made
		// after this point are not seen.
		mServerUrl = "http://" + Config.serverHost + ":" + Config.serverPort;
		mAddFriendServerUrl = mServerUrl + "/friend/friend-request/";
		GameApplication.initSkyPay(this);
		((GameApplication) getApplication()).startCheckUpdate();
		startService(new Intent(this, DownloadService.class));
		// Three actions are registered. PayReceiver checks the first two by name and handles any
		// other action as the payeco broadcast.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.weldator.game.ddz.payfail");
		filter.addAction("com.weldator.game.ddz.paypadclose");
		filter.addAction("com.payeco.broadcast");
		registerReceiver(payReceiver, filter);
		PushUtils.reportPendingStats(this);
		webServer = new EmbeddedHttpServer(getFilesDir().getPath());
		// The server gets its own thread, so onCreate does not wait on it; onDestroy stops it.
		new Thread(webServer).start();
		// Handles the launching intent; intents sent later to this activity arrive through
		// onNewIntent.
		handleStartIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleStartIntent(intent);
	}

	@Override
	protected void onDestroy() {
		// Stops the server and unregisters the receiver before the superclass tears the activity
		// down, the reverse of their setup in onCreate.
		webServer.stop();
		unregisterReceiver(payReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and turned into MSG_LEAVE_GAME, which shows a confirm dialog instead of
		// leaving at once; other keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mHandler.sendEmptyMessage(MSG_LEAVE_GAME);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** 从推送打开时上报点击；比赛提醒打开时把 mode 与 level 交给 Lua */
	private void handleStartIntent(Intent intent) {
		// pushId falls back to 0 when the extra is missing.
		if (intent.getBooleanExtra("fromPush", false)) {
			PushUtils.reportClickAsync(this, intent.getIntExtra("pushId", 0));
		}
		String mode = intent.getStringExtra("mode");
		// Only match reminder intents carry mode. Lua gets one string: mode 2 and level 5 give
		// "2,5", and a missing level gives "2,null".
		if (mode != null) {
			runOnGLThread(new LuaGlobalTask("onMatchAlarm", mode + ","
					+ intent.getStringExtra("level")));
		}
	}

	/** 登录出错或取消授权: 清除会话并通知 Lua */
	public void loginErrorOrCancelAuth() {
		// The token and session cookie are cleared before Lua is told, so whatever Lua does next
		// starts without the old session.
		mToken = "";
		AppUtil.sessionCookie = null;
		runOnGLThread(new LuaGlobalTask("onLoginErrorOrCancelAuth", ""));
	}

	// ---------- Lua 调用的方法 ----------

	public static void setLoginToken(String token) {
		mToken = token;
	}

	public static void updatePlayerProfile(String profile, int callbackId) {
		// The id lives in one static field that MainHandler reads when the result arrives, so only
		// the latest pending update's callback is answered.
		mProfileCallback = callbackId;
		// Rebuilt on each call from mServerUrl and read by ProfileUpdateTask on its own thread.
		mUpdateProfileUrl = mServerUrl + "/player/update_profile/";
		mPlayerProfileUrl = mServerUrl + "/player/profile/";
		// The network requests run off the calling thread, and the task reports back with
		// MSG_PROFILE_UPDATED or MSG_PROFILE_FAILED.
		new Thread(new ProfileUpdateTask(profile)).start();
	}

	/** 打开支付方式选择界面; order 为订单的 JSON */
	public static void startPay(String order, int clickEnableId, int failedId) {
		// Kept globally so that PayReceiver and PayTimeoutTask can reach these ids after
		// CheckPayActivity has started.
		mLuaFunctionIdClickEnable = clickEnableId;
		mLuaFunctionIdFAILED = failedId;
		Intent intent = new Intent(mContext, CheckPayActivity.class);
		try {
			JSONObject json = new JSONObject(order);
			// Each JSON key becomes an extra of the same name, with static_waresid as an int and
			// every other key as a string. For example, {"price":6,"static_waresid":3} gives price
			// "6" and static_waresid 3.
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				if ("static_waresid".equals(key)) {
					intent.putExtra(key, json.getInt(key));
				} else {
					intent.putExtra(key, json.getString(key));
				}
			}
		} catch (Exception e) {
			// If the order fails to parse, copying stops at the failing key, but the activity
			// still starts with the extras added so far.
			AppUtil.logError();
		}
		// These are added after the order keys, so they overwrite any order key with the same
		// name.
		intent.putExtra("mLuaFunctionIdClickEnable", clickEnableId);
		intent.putExtra("mLuaFunctionIdFAILED", failedId);
		mContext.startActivity(intent);
	}

	/** 分享; image 为本地图片路径或网络图片地址 */
	public static void share(String platform, String title, String text, String link,
			String image, int callbackId) {
		mShareCallback = callbackId;
		mContext.runOnUiThread(new ShareTask(platform, title, text, link, image));
	}

	public static void scheduleMatchAlarm(String token, String time, String mode,
			String level) {
		// time is wall-clock milliseconds as text. A non-numeric value throws
		// NumberFormatException before anything is saved.
		long when = Long.parseLong(time);
		SharedPreferences sub = mContext.getSharedPreferences("match", Context.MODE_PRIVATE);
		// getStringSet's result must not be modified, so it is copied first. The token set and the
		// token's time are then written in one commit.
		Set<String> tokenset = new HashSet<String>(sub.getStringSet("tokenset",
				new HashSet<String>()));
		tokenset.add(token);
		sub.edit().putStringSet("tokenset", tokenset).putLong(token, when).commit();
		Intent intent = new Intent(mContext, AlarmReceiver.class);
		intent.setAction("com.weldator.game.ddz.AlarmReceiver");
		intent.putExtra("token", token);
		intent.putExtra("mode", mode);
		intent.putExtra("level", level);
		// The request code is the token's hash, so scheduling the same token again cancels and
		// replaces its earlier alarm.
		PendingIntent pending = PendingIntent.getBroadcast(mContext, token.hashCode(), intent, 0);
		AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pending);
		// On MIUI the alarm uses RTC, which does not wake the device; everywhere else it uses
		// RTC_WAKEUP.
		am.set(MiuiDetector.isMiui() ? AlarmManager.RTC : AlarmManager.RTC_WAKEUP, when, pending);
	}

	public static void openChat(String url, int closeCallbackId) {
		// Stored before the page opens, so WebViewDismissListener sees the id when the dialog
		// closes.
		mChatCloseCallback = closeCallbackId;
		displayFullScreenWebView(url);
	}

	/** 玩家主动检查更新: 在 UI 线程执行 */
	public static void checkUpdate() {
		// Posting to mHandler moves the check onto the main thread, whichever thread Lua calls
		// from.
		mHandler.sendEmptyMessage(MSG_CHECK_UPDATE);
	}

	/** 本地提醒; time 为毫秒时间 */
	public static boolean addRemindAndSchedule(String name, String title, String message,
			String time, int mode, boolean ring, boolean vibrate, boolean cancelBtn,
			boolean shouldJudge) {
		// time is parsed as milliseconds here; a non-numeric string throws before the scheduler is
		// reached.
		return PushAlarmScheduler.addRemindAndSchedule(mContext, name, title, message,
				Long.parseLong(time), mode, ring, vibrate, cancelBtn, shouldJudge);
	}

	public static boolean cancelReminder(String name) {
		return PushAlarmScheduler.cancelReminder(mContext, name);
	}

	public static boolean showImmediate(String title, String message) {
		return PushAlarmScheduler.showImmediate(mContext, title, message);
	}

	/** 登录玩家的 id, 推送拉取与上报以它为 uuid */
	public static void savePlayerId(String playerId) {
		PushPrefs.savePlayerId(mContext, playerId);
	}

	// ---------- 其他类调用的方法 ----------

	public static String getSDCardDirectory() {
		// This is the same folder that BackgroundTask passes to checkAndDeleteFolder.
		return Config.sdcardPath + "share/";
	}

	public static void delFolder(String path) {
		AppUtil.deleteDir(path);
	}

	public static void umengOnEvent(String id, String label) {
		Analytics.trackEvent(mContext, id, label);
	}

	public static void WeixinPayAction(Map<String, String> params) {
		// Adds the local IP and device info to the caller's own map before handing it to WxPay.
		params.put("ip", DeviceInfo.getLocalIpAddress());
		params.put("deviceInfo", DeviceInfo.getDeviceInfo(mContext));
		WxPay.getInstance(mContext).startPay(params);
	}

	public static void showWeixinPayResult(int code) {
		// The code reaches Lua as text through the failure callback, for example -2 becomes "-2".
		// LuaResultTask re-enables clicks first.
		mHandler.obtainMessage(MSG_LUA_RESULT, mLuaFunctionIdFAILED, 0,
				String.valueOf(code)).sendToTarget();
	}

	public static void toShareCallback() {
		// The -1 check and reset mean the share callback is called at most once, and is not called
		// at all after resetToShareCallback.
		if (mShareCallback != -1) {
			mHandler.obtainMessage(MSG_LUA_CALLBACK, mShareCallback, 0).sendToTarget();
			mShareCallback = -1;
		}
	}

	public static void resetToShareCallback() {
		// Releases the pending id on the GL thread without calling it.
		if (mShareCallback != -1) {
			((Cocos2dxActivity) mContext).runOnGLThread(new LuaReleaseTask(mShareCallback));
			mShareCallback = -1;
		}
	}

	/** 把资源更新 (没有时为空串) 交给 Lua */
	public static void handleUpdateRes(HashMap map) {
		// A null map sends an empty string; otherwise the map becomes one JSON object, for example
		// {version=2} gives {"version":2}.
		String res = map == null ? "" : new JSONObject(map).toString();
		((Cocos2dxActivity) mContext).runOnGLThread(new LuaGlobalTask("onUpdateRes", res));
	}

	/** 全屏显示网页 (维护页面或聊天页面)，可在非 UI 线程调用 */
	public static void displayFullScreenWebView(String url) {
		// The flag is raised before the dialog exists and cleared by WebViewDismissListener; chat
		// pages set it too.
		isDisplayMaintenancePage = true;
		mContext.runOnUiThread(new WebViewTask(url));
	}

	/**
	 * Calls a global Lua function by name with one string. Every use in this class queues it with
	 * runOnGLThread.
	 */
	static final class LuaGlobalTask implements Runnable {
		final String function;
		final String value;

		LuaGlobalTask(String function, String value) {
			this.function = function;
			this.value = value;
		}

		@Override
		public void run() {
			Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(function, value);
		}
	}

	static final class LuaReleaseTask implements Runnable {
		final int luaFunctionId;

		LuaReleaseTask(int id) {
			this.luaFunctionId = id;
		}

		@Override
		public void run() {
			Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunctionId);
		}
	}

	static final class ShareTask implements Runnable {
		final String platform, title, text, link, image;

		ShareTask(String platform, String title, String text, String link, String image) {
			this.platform = platform;
			this.title = title;
			this.text = text;
			this.link = link;
			this.image = image;
		}

		@Override
		public void run() {
			// An image starting with http is passed on as a link and no bitmap is loaded. Any
			// other value, null included, goes to BitmapLoader as a local path.
			boolean remote = image != null && image.startsWith("http");
			ShareManager manager = ShareManager.init(mContext,
					remote ? null : BitmapLoader.loadBitmap(image));
			String remoteImage = remote ? image : null;
			// Platform names must match exactly; an unknown name does nothing after
			// ShareManager.init.
			if ("SinaWeibo".equals(platform)) {
				manager.shareToWeibo(text, link, remoteImage);
			} else if ("WechatMoments".equals(platform)) {
				manager.shareToWechatMoments(title, text, link, remoteImage);
			} else if ("Wechat".equals(platform)) {
				manager.shareToWechat(title, text, link, remoteImage);
			} else if ("QZone".equals(platform)) {
				manager.shareToQZone(title, text, link, remoteImage);
			} else if ("QQ".equals(platform)) {
				manager.shareToQQ(title, text, link, remoteImage);
			}
		}
	}

	static final class WebViewTask implements Runnable {
		final String url;

		WebViewTask(String url) {
			this.url = url;
		}

		@Override
		public void run() {
			// The dialog and WebView are built on mContext, which is why displayFullScreenWebView
			// posts this task to the UI thread.
			Dialog dialog = new Dialog(mContext, android.R.style.Theme_NoTitleBar_Fullscreen);
			WebView webView = new WebView(mContext);
			webView.loadUrl(url);
			dialog.setContentView(webView);
			// The dismiss listener is what clears isDisplayMaintenancePage and triggers the chat
			// close callback.
			dialog.setOnDismissListener(new WebViewDismissListener());
			dialog.show();
		}
	}

	static final class WebViewDismissListener implements DialogInterface.OnDismissListener {
		@Override
		public void onDismiss(DialogInterface dialog) {
			isDisplayMaintenancePage = false;
			// The id is -1 unless openChat set it, so closing a maintenance page sends nothing.
			if (mChatCloseCallback != -1) {
				mHandler.sendEmptyMessage(MSG_CHAT_CLOSED);
			}
		}
	}

	static final class PayReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// paypadclose only re-enables clicks, and payfail reports "failed". Any other action
			// reports the upPay.Rsp extra; if that extra is missing, Lua receives the text "null".
			if ("com.weldator.game.ddz.paypadclose".equals(action)) {
				mHandler.obtainMessage(MSG_LUA_CALLBACK, mLuaFunctionIdClickEnable, 0).sendToTarget();
			} else if ("com.weldator.game.ddz.payfail".equals(action)) {
				mHandler.obtainMessage(MSG_LUA_RESULT, mLuaFunctionIdFAILED, 0, "failed").sendToTarget();
			} else {
				mHandler.obtainMessage(MSG_LUA_RESULT, mLuaFunctionIdFAILED, 0,
						intent.getStringExtra("upPay.Rsp")).sendToTarget();
			}
		}
	}
}
