/*
 * Dialog button handler that starts MainActivity with the match mode and level as extras, then
 * finishes the alarm activity. MainActivity.handleStartIntent reads these extras and passes them
 * on to Lua as one "mode,level" string.
 */
package com.weldator.game.ddz;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * 进入比赛: 打开 MainActivity 并带上比赛的 mode 与 level。
 */
final class LaunchMainClickListener implements DialogInterface.OnClickListener {

	final AlarmActivity activity;
	final boolean inKukuDdz;
	final String mode;
	final String level;

	LaunchMainClickListener(AlarmActivity activity, boolean inKukuDdz, String mode,
			String level) {
		this.activity = activity;
		this.inKukuDdz = inKukuDdz;
		this.mode = mode;
		this.level = level;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(activity, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("mode", mode);
		intent.putExtra("level", level);
		activity.startActivity(intent);
		// Finishing comes after startActivity, so the reminder closes only once the game screen
		// has been requested.
		activity.finish();
	}
}
