/*
 * Handles the dialog's confirm button: it launches the dialog's explicit open intent if one was
 * passed, otherwise the push intent when openMode is 0, and in every case closes the dialog.
 */
package com.weldator.game.push;

import android.view.View;

final class ConfirmClickListener implements View.OnClickListener {
	
	final WeldatorDdzDialog dialog;
	
	
	ConfirmClickListener(WeldatorDdzDialog dialog) {
		this.dialog = dialog;
	}


	/**
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 * @param v
	 */
	@Override
	public final void onClick(View v) {
		if (dialog.openIntent != null) {
			dialog.startActivity(dialog.openIntent);
		} else if (dialog.openMode == 0) {
			dialog.startActivity(PushUtils.createPushIntent(dialog, dialog.pushId));
		}
		dialog.finish();
	}

}
