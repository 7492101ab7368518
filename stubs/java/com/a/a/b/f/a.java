/*
 * Stand-in for the WeChat SDK's pay request (obfuscated name as the app uses it): appId,
 * partnerId, prepayId, nonceStr, timeStamp, package, sign in c ... i. Billing: the stand-in
 * API never sends it, so it answers unpaid.
 */
package com.a.a.b.f;

public class a {

	public String c;
	public String d;
	public String e;
	public String f;
	public String g;
	public String h;
	public String i;

}
