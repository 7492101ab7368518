package com.weldator.game.update;

/**
 * Receives the progress of an update download. ApkDownloader calls it from its download thread.
 */
public interface DownloadListener {
    void onProgress(UpdateInfo info);
}
