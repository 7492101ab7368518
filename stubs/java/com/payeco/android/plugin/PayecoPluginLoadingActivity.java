/*
 * Stand-in for the UnionPay plug-in activity (billing; it always answers unpaid). It reads the
 * request extras, sends the broadcast named in "Broadcast" with an "upPay.Rsp" XML response that
 * says not paid, and finishes.
 */
package com.payeco.android.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class PayecoPluginLoadingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		String request = in.getStringExtra("upPay.Req");
		String broadcast = in.getStringExtra("Broadcast");
		String environment = in.getStringExtra("Environment");
		Log.d("PayecoPlugin", "env " + environment + " request " + request);
		if (broadcast != null) {
			String response = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ "<UpPay><Application>UpPay.Rsp</Application>"
					+ "<RespCode>9999</RespCode>"
					+ "<RespDesc>not paid</RespDesc></UpPay>";
			Intent result = new Intent(broadcast);
			result.putExtra("upPay.Rsp", response);
			sendBroadcast(result);
		}
		finish();
	}

}
