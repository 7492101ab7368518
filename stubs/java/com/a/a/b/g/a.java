/*
 * Stand-in for the WeChat SDK's API (obfuscated name as the app uses it). Billing: it answers
 * unpaid: WeChat is not installed (API level 0) and a pay request is never sent (false).
 */
package com.a.a.b.g;

import android.util.Log;

public class a {

	/** The installed WeChat's API level; 0 = not installed. */
	public int a() {
		return 0;
	}

	/** Sends a pay request; the stand-in does not send it. */
	public boolean a(com.a.a.b.f.a req) {
		Log.d("WxApi", "pay request not sent (stand-in)");
		return false;
	}

}
