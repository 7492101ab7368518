/*
 * Runnable that bumps the stored click counter, then sends a click report for one push id, on
 * whichever thread runs it.
 */
package com.weldator.game.push;

import android.content.Context;

final class ClickReportTask implements Runnable {

	final Context context;
	final int pushId;

	ClickReportTask(final Context context, final int pushId) {
		this.context = context;
		this.pushId = pushId;
	}

	public void run() {
		PushUtils.incrementStat(this.context, 2);	
		PushUtils.reportPushAction(this.context, this.pushId, "click");
	}
}
