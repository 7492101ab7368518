/*
 * Stand-in for the SMS pay SDK's entry (billing): it keeps the last order it got, logs it to
 * the caller's log handler and answers "not paid" through the listener, posted on the main
 * looper as an SDK would. Only a test's own answerPaidForTest(true) makes it answer paid; no app
 * code calls that.
 */
package com.skymobi.pay.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.skymobi.pay.app.PayApplication;

import java.util.HashMap;
import java.util.Map;

public final class PayEntry {

	/** The last order startPay got (a copy), so a run can see its fields and forcetype. */
	public static Map<String, String> lastOrder = null;

	private static volatile boolean answerPaid = false;

	private PayEntry() {
	}

	/** For tests only: whether the next payments answer paid (default false). */
	public static void answerPaidForTest(boolean paid) {
		answerPaid = paid;
	}

	public static void startPay(Activity activity, Map<String, String> order,
			Handler logHandler, final PayResultListener listener) {
		lastOrder = (order == null) ? null : new HashMap<String, String>(order);
		final int code;
		final String text;
		if (!PayApplication.isStarted()) {
			code = 2;
			text = "pay SDK not started";
		} else if (answerPaid) {
			code = 0;
			text = "paid (test)";
		} else {
			code = 1;
			text = "not paid (stand-in)";
		}
		String forcetype = (order == null) ? null : order.get("forcetype");
		String logText = "startPay " + forcetype + ": " + text;
		Log.d("PayEntry", logText);
		if (logHandler != null) {
			logHandler.obtainMessage(code, logText).sendToTarget();
		}
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onPayResult(code, text);
				}
			});
		}
	}

}
