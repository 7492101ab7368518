/*
 * Runs on a Timer thread and passes the timeout to the activity's handler rather than finishing
 * the activity itself.
 */
package com.weldator.game.ddz;

import java.util.TimerTask;

final class AlarmTimeoutTask extends TimerTask {

	final AlarmActivity activity;

	AlarmTimeoutTask(AlarmActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.handler.sendEmptyMessage(AlarmHandler.TIMEOUT);
	}
}
