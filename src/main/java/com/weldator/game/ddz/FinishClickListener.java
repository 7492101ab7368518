/*
 * Dialog button handler that finishes the alarm activity, whichever button index is passed.
 */
package com.weldator.game.ddz;

import android.content.DialogInterface;

final class FinishClickListener implements DialogInterface.OnClickListener {

	final AlarmActivity activity;

	FinishClickListener(AlarmActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
