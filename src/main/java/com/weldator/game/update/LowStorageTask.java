package com.weldator.game.update;

import android.widget.Toast;

/**
 * Runs on the UI thread when a download failed with little free space left: tells the player.
 */
final class LowStorageTask implements Runnable {
    final ApkDownloader downloader;

    LowStorageTask(ApkDownloader downloader) {
        this.downloader = downloader;
    }

    public final void run() {
        Toast.makeText(downloader.context, "存储空间不足，请清理后重试", Toast.LENGTH_LONG).show();
    }
}
