package com.weldator.game.update;

import android.app.ProgressDialog;

/**
 * Runs on the UI thread: shows one progress report in the checker's shared progress dialog,
 * and closes the dialog once the download failed (106) or the installer was opened (108).
 * The values are taken when the report is made, as the download thread goes on changing info.
 */
final class DownloadProgressTask implements Runnable {
    final UpdateDownloadListener listener;
    final UpdateInfo info;
    final int status;
    final int totalSize;
    final int downloadedSize;

    DownloadProgressTask(UpdateDownloadListener listener, UpdateInfo info) {
        this.listener = listener;
        this.info = info;
        this.status = info.status;
        this.totalSize = info.totalSize;
        this.downloadedSize = info.downloadedSize;
    }

    public final void run() {
        ProgressDialog dialog = listener.parent.parent.task.checker.progressDialog;
        if (status == 106 || status == 108) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            return;
        }
        if (status == 104 && downloadedSize > 0) {
            String message;
            if (totalSize > 0) {
                int percent = (int) ((long) downloadedSize * 100 / totalSize);
                message = "下载中.. " + percent + "% (" + (downloadedSize / 1024) + "KB/"
                        + (totalSize / 1024) + "KB)";
            } else {
                // the server sent no length
                message = "下载中.. " + (downloadedSize / 1024) + "KB";
            }
            dialog.setMessage(message);
        } else if (status == 105) {
            dialog.setMessage("下载完成, 正在校验..");
        }
    }
}
