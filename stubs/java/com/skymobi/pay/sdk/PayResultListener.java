/*
 * Stand-in for the SMS pay SDK's result listener (billing; the stand-in answers unpaid).
 * resultCode 0 = paid, anything else = not paid; message is a text for the log.
 */
package com.skymobi.pay.sdk;

public interface PayResultListener {

	void onPayResult(int resultCode, String message);

}
