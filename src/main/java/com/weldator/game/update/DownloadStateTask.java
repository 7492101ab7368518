/*
 * Run by ApkDownloader's poll timer, it dispatches on the shared UpdateInfo status code to the
 * matching UpdateInfo handler, whose boolean result says whether polling should stop.
 */
package com.weldator.game.update;

final class DownloadStateTask implements Runnable {
    final ApkDownloader owner;
    DownloadStateTask(ApkDownloader downloader) {
        this.owner = downloader;
    }
    public final void run() {
        boolean shouldStop = true;
        UpdateInfo info = owner.info;
        switch (info.status) {
            case 104 : // downloading
                shouldStop = info.handleDownloading();
                break;
            case 105 : // downloaded
                shouldStop = info.handleDownloaded();
                break;
            case 106 : // failed
                shouldStop = info.handleError();
                break;
            case 107 : // starting
                shouldStop = info.handleWaiting();
                break;
            case 108 : // installer launched
                shouldStop = info.handleInstalled();
                break;
            // An unknown status code stops polling at once.
            default :
                shouldStop = true;
                break;
        }
        // Stopping sets the cancel flag that downloadFile checks, drops the downloader from
        // pendingTasks, empties the info's entries while holding their lock and stops the timer so
        // no further ticks run.
        if(shouldStop) {
            try {
                owner.cancelled = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            ApkDownloader.pendingTasks.remove(owner.info.packageName);
            synchronized(owner.info.entries) {
                 owner.info.entries.clear();
            }
                owner.pollTimer.stop();
        }
    }
}
