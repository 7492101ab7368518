/*
 * Runs on the UI thread to show the update dialog with the version text and wire its two buttons.
 * A mandatory update hides the cancel button. An optional update found by an automatic check is
 * skipped when resources came back, and those are handled at once instead.
 */
package com.weldator.game.update;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.weldator.game.ddz.MainActivity;
import com.weldator.game.ddz.R;

import java.util.HashMap;

final class UpdateDialogTask implements Runnable {
    final UpdateCheckTask task;
    final UpdateInfo info;
    final HashMap resultMap;
    UpdateDialogTask(UpdateCheckTask task, UpdateInfo info, HashMap resultMap) {
        this.task = task;
        this.info = info;
        this.resultMap = resultMap;
    }
    public final void run() {
        AlertDialog dialog = new AlertDialog.Builder(task.checker.context)
                                .create();
        dialog.setCancelable(false);
        dialog.show();
        dialog.getWindow().setContentView(R.layout.umeng_update_dialog);
        ((TextView)dialog.getWindow().findViewById(R.id.umeng_update_content))
                                .setText(info.description);                
        if (info.mustUpdate) {
            dialog.getWindow().findViewById(R.id.umeng_update_id_cancel)
                                .setVisibility(View.GONE);
        }
        else {
            // The dialog is already showing at this point, so skipping it means dismissing it
            // before handing the resources on.
            if (!task.forceCheck) {
                if (resultMap != null && resultMap.size() != 0) {
                    dialog.dismiss();
                    MainActivity.handleUpdateRes(resultMap);
                    return;
                }
            }
        }
        // The cancel listener is attached even when the button is hidden, so the wiring is the
        // same for both update kinds.
        dialog.getWindow().findViewById(R.id.umeng_update_id_cancel)
                            .setOnClickListener(new CancelClickListener(this, dialog));
        dialog.getWindow().findViewById(R.id.umeng_update_id_ok)
                            .setOnClickListener(new OkClickListener(this, dialog));
    }
}
