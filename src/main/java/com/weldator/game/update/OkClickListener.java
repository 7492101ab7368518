/*
 * Confirm-button handler: dismisses the dialog, attaches a listener that forwards progress to the
 * UI thread, starts an ApkDownloader for the offered update on a new thread and shows the
 * checker's progress dialog if it is hidden.
 */
package com.weldator.game.update;

import android.app.AlertDialog;
import android.view.View;

final class OkClickListener implements View.OnClickListener {
    final UpdateDialogTask parent;
    final AlertDialog dialog;
    OkClickListener(UpdateDialogTask task, AlertDialog dialog) {
        this.parent = task;
        this.dialog = dialog;
    }
    public final void onClick(View v) {
        dialog.dismiss();
        parent.info.listener = new UpdateDownloadListener(this);    
        ApkDownloader updateDownloader = new ApkDownloader(parent.task.checker.context, parent.info);
        new Thread(updateDownloader).start();
        if (!(parent.task.checker.progressDialog.isShowing())) {
            parent.task.checker.progressDialog.show();
        }
    }
}
