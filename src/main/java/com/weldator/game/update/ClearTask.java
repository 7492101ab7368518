package com.weldator.game.update;

/**
 * Callback of ApkDownloader.clearTimer: drops the downloader's pending entry, clears
 * info.entries under that list's own lock, and stops the timer. The downloader's fields are
 * read when it runs, since this task is made before the downloader's constructor sets info.
 */
final class ClearTask implements Runnable {
    final ApkDownloader owner;

    ClearTask(ApkDownloader downloader) {
        this.owner = downloader;
    }

    public final void run() {
        UpdateInfo info = owner.info;
        if (info != null) {
            if (info.packageName != null) {
                ApkDownloader.pendingTasks.remove(info.packageName);
            }
            synchronized (info.entries) {
                info.entries.clear();
            }
        }
        owner.clearTimer.stop();
    }
}
