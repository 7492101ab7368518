/*
 * Process-wide Application. onCreate resets static UI flags, records the instance and loads the
 * native "game" library. Only if loading succeeds does it write the web view's hasShow flag as
 * "false" and start a BackgroundTask thread. Update checks and memory logging go through mHandler
 * message codes: startCheckUpdate posts them and onTerminate removes them. Other classes read the
 * static fields such as mTopActivity and the update booleans directly or through the accessors.
 */
package com.weldator.game.ddz;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Debug;
import android.os.Handler;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.weldator.game.net.AppUtil;
import com.weldator.game.config.Config;
import com.skymobi.pay.app.PayApplication;

import java.io.File;
import java.util.List;

/**
 * 该应用程序的全局Application类，用于持有刚刚启动的app实例
 */
public class GameApplication extends Application {
	public static final String TAG = "cocos2d-x debug: GameApplication";

	/**
	 * Message codes for mHandler; UPDATE_MESSAGE and PRINT_MEMINFO are package-visible, the rest
	 * private.
	 */
	static final int UPDATE_MESSAGE = 1;

	private static final int CHECK_UMENG_UPDATE = 2;
	private static final int MUST_UPDATE_NOTICE = 3;
	static final int PRINT_MEMINFO = 4;
	private static final int LUAUPDATE_MESSAGE = 5;
	public static Activity mTopActivity = null;
	private static GameApplication mApplication = null;
	public static boolean mHandleUpdate = false;
	public static boolean mHasShowBulltin = false;
	public static boolean mHandleCheckUpdate = false;
	public static boolean mMustUpdate = false;
	public static boolean mNeedUpdate = false;
	public static boolean mUserLeaveMain = false;
	private static PayApplication mPayApplication = null;
	private ProgressDialog mProgressDialog = null;

	Handler mHandler = new UpdateHandler(this);

	final void checkAndDeleteFolder(String oldPath) {
		/*
		 * temp文件的修改时间距今大于24小时则删除目录
		 */
		if (!"".equals(oldPath)) {
			// "temp" is appended directly, so oldPath needs a trailing separator: "/a/b/" gives
			// "/a/b/temp", while "/a/b" gives "/a/btemp".
			File filePath = new File(oldPath + "temp");
			long timeTemp = 0;
			if (filePath.exists()) {
				timeTemp = filePath.lastModified();
				long nowTime = System.currentTimeMillis();
				// Example: temp last modified 25 hours ago exceeds DAY_IN_MILLIS (86,400,000 ms),
				// so the whole oldPath folder is deleted and temp is recreated, which resets its
				// timestamp. A missing temp is simply created, starting a fresh 24-hour window.
				if ((nowTime - timeTemp) > DateUtils.DAY_IN_MILLIS) {
					MainActivity.delFolder(oldPath);
					filePath.mkdirs();
				}
			} else {
				filePath.mkdirs();
			}
		}
	}

	public static boolean getHasShowBulltin()

	{
		return mHasShowBulltin;
	}

	public static boolean getNeedUpdate()

	{
		return mNeedUpdate;
	}

	public static void initSkyPay(final Context context)

	{
		// Each call replaces the stored pay application with a new one initialized with the given
		// context.
		GameApplication.mPayApplication = new PayApplication();
		GameApplication.mPayApplication.applicationOnCreat(context);
	}

	private void reportError(final String content)

	{
		Analytics.reportError(this, content);
	}

	public static void setHasShowBulltin(final boolean hasShowBulltin)

	{
		GameApplication.mHasShowBulltin = hasShowBulltin;
	}

	private void startBackgroundThread()

	{
		final Thread bgThread = new Thread(new BackgroundTask(this));
		bgThread.start();
	}

	private void toastMakeText(final String buff)

	{
		final Toast toast = Toast.makeText(this, buff, Toast.LENGTH_SHORT);
		toast.show();
	}

	public void printMemInfo() {
		// Needs mTopActivity to be non-null. It finds the process named after the package and
		// reads its total PSS, which is reported in kilobytes.
		ActivityManager mActivityManager = (ActivityManager) GameApplication.mTopActivity
				.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = mActivityManager
				.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo appInfo : list) {
			if (appInfo.processName.equals(getPackageName())) {

				Debug.MemoryInfo[] memoryInfo = mActivityManager
						.getProcessMemoryInfo(new int[] { appInfo.pid });

				int t = memoryInfo[0].getTotalPss();
				StringBuffer buff = new StringBuffer();
				buff.append(" proccess Name:").append(appInfo.processName)
						.append(" TotalPss:").append(t);
				AppUtil.logInfo();

			}
		}
	}

	@Override
	public void onCreate()

	{
		GameApplication.mHasShowBulltin = false;
		GameApplication.mTopActivity = null;
		super.onCreate();
		GameApplication.mApplication = this;
		try {
			// On a load failure onCreate returns early: mApplication is already set, but the
			// preference write and the background thread are skipped.
			System.loadLibrary("game");
		} catch (UnsatisfiedLinkError error) {
			error.printStackTrace();
			return;
		}
		SharedPreferences sub = getSharedPreferences("webviewstatus",
				Context.MODE_PRIVATE);
		Editor editor = sub.edit();
		editor.putString("hasShow", "false");
		editor.commit();
		startBackgroundThread();
	}

	@Override
	public void onTerminate()

	{
		GameApplication.mHasShowBulltin = false;
		GameApplication.mTopActivity = null;
		// Removes pending messages so none run after termination; the platform calls onTerminate
		// only in emulated processes.
		mHandler.removeMessages(UPDATE_MESSAGE);
		mHandler.removeMessages(CHECK_UMENG_UPDATE);
		mHandler.removeMessages(MUST_UPDATE_NOTICE);
		mHandler.removeMessages(PRINT_MEMINFO);
		super.onTerminate();
	}

	public void startCheckUpdate() {

		// Both messages are delivered 300 ms later; PRINT_MEMINFO is posted only when
		// Config.debugMode is set.
		mHandler.sendEmptyMessageDelayed(UPDATE_MESSAGE, 300);

		if (Config.debugMode) {
			// 打印内存信息
			mHandler.sendEmptyMessageDelayed(PRINT_MEMINFO, 300);
		}
	}

}
