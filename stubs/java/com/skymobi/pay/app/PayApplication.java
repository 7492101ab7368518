/*
 * Stand-in for the SMS pay SDK's application part (billing; nothing is ever charged, every
 * payment answers unpaid). applicationOnCreat only marks the SDK stand-in as started and keeps
 * the application context; com.skymobi.pay.sdk.PayEntry checks isStarted().
 */
package com.skymobi.pay.app;

import android.content.Context;
import android.util.Log;

public class PayApplication {

	private static volatile Context appContext = null;

	public PayApplication() {
	}

	public void applicationOnCreat(Context context) {
		Context app = context.getApplicationContext();
		appContext = (app != null) ? app : context;
		Log.d("PayApplication", "pay SDK stand-in started");
	}

	public static boolean isStarted() {
		return appContext != null;
	}

}
