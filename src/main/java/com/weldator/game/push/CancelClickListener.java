/*
 * Click listener that closes the dialog it holds by calling WeldatorDdzDialog.finish.
 */
package com.weldator.game.push;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {

	final WeldatorDdzDialog dialog;

	CancelClickListener(WeldatorDdzDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		dialog.finish();
	}
}
