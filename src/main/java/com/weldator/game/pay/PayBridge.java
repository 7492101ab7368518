/*
 * Calls a static method of the pay SDK's PayEntry, chosen by name at run time, passing the
 * activity, argument map, log handler and result listener. If the lookup or the call fails, the
 * error is logged and reported to the listener, when one is given, as result -1 with a message.
 */
package com.weldator.game.pay;

import android.app.Activity;
import android.os.Handler;

import com.skymobi.pay.sdk.PayEntry;
import com.skymobi.pay.sdk.PayResultListener;
import com.weldator.game.net.AppUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * 支付 SDK 桥：按名字调用 SDK 入口的静态方法（短信、支付宝订单，由 forcetype 区分）
 */
public final class PayBridge {

	/** 调用失败时回给回调的结果码（非 0 = 未支付） */
	private static final int RESULT_FAILED = -1;

	private PayBridge() {
	}

	public static void invoke(String methodName, Activity activity,
			Map<String, String> args, Handler logHandler,
			PayResultListener callback) {
		AppUtil.logDebug();
		String error;
		try {
			// The method must take exactly (Activity, Map, Handler, PayResultListener); a name
			// with another signature ends in the "no pay method" branch.
			Method method = PayEntry.class.getMethod(methodName, Activity.class,
					Map.class, Handler.class, PayResultListener.class);
			method.invoke(null, activity, args, logHandler, callback);
			return;
		} catch (NoSuchMethodException e) {
			error = "no pay method " + methodName;
		} catch (InvocationTargetException e) {
			// The SDK's own exception is unwrapped from the reflection wrapper so the message
			// names its real cause.
			error = methodName + " failed: " + e.getCause();
		} catch (Exception e) {
			error = methodName + " failed: " + e;
		}
		AppUtil.logError();
		if (callback != null) {
			callback.onPayResult(RESULT_FAILED, error);
		}
	}

}
