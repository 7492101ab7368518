/*
 * Stand-in for the WeChat SDK's API factory (obfuscated name as the app uses it). Billing: the
 * API it gives reports WeChat as not installed and sends no pay request, so nothing is paid.
 */
package com.a.a.b.g;

import android.content.Context;

public class c {

	public static a a(Context context, String appId) {
		return new a();
	}

}
