/*
 * Writes each event to the Android log under one tag: reportError at error level, the others at
 * info level. trackEvent appends the label to the event name, and flush only logs that it was
 * called.
 */
package com.weldator.game.ddz;

import android.content.Context;
import android.util.Log;

/**
 * 游戏的事件统计: 每个事件写入 Android 日志。
 */
public final class Analytics {
	static String TAG = "Analytics";

	public static void reportError(Context context, String content) {
		Log.e(TAG, "error: " + content);
	}

	public static void logEvent(Context context, String event) {
		Log.i(TAG, "event: " + event);
	}

	public static void trackEvent(Context context, String event, String label) {
		Log.i(TAG, "event: " + event + " label: " + label);
	}

	public static void flush(Context context) {
		Log.i(TAG, "flush");
	}
}
