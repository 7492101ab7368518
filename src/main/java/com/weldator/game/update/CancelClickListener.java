/*
 * Cancel-button handler for the update dialog: dismisses it and passes the dialog task's resource
 * map, which may be null, to MainActivity.handleUpdateRes.
 */
package com.weldator.game.update;

import android.app.AlertDialog;
import android.view.View;

import com.weldator.game.ddz.MainActivity;

final class CancelClickListener implements View.OnClickListener {
    final UpdateDialogTask parent;
    final AlertDialog dialog;
    CancelClickListener(UpdateDialogTask task, AlertDialog dialog) {
        this.parent = task;
        this.dialog = dialog;
    }
    public final void onClick(View v) {
        dialog.dismiss();
        MainActivity.handleUpdateRes(parent.resultMap);
    }
}
