/*
 * Reads the phone number from the clicked view and opens the dialer with a tel: URI. The view must
 * be a TextView, since it is cast without a check.
 */
package com.weldator.game.ddz;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.weldator.game.net.AppUtil;

/**
 * 点击客服电话：打开拨号界面
 */
final class CallServiceClickListener implements View.OnClickListener {

	final CheckPayActivity activity;

	CallServiceClickListener(CheckPayActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		// Trimming keeps spaces around the displayed number out of the URI.
		String number = ((TextView) v).getText().toString().trim();
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			AppUtil.logWarning();
		}
	}

}
