/*
 * Forwards each progress report, made on the download thread, to the UI thread as a
 * DownloadProgressTask.
 */
package com.weldator.game.update;

import android.app.Activity;

final class UpdateDownloadListener implements DownloadListener {
    final OkClickListener parent;
    UpdateDownloadListener(OkClickListener listener) {
        this.parent = listener;
    }
    @Override
    public final void onProgress(UpdateInfo info) {
        (((Activity)parent.parent.task.checker.context)).runOnUiThread(new DownloadProgressTask(this, info));
    }

}
