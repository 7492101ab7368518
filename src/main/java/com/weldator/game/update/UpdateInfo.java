package com.weldator.game.update;

import com.weldator.game.net.AppUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One update download: what the update check found and how far ApkDownloader has got.
 * status: 104 downloading, 105 downloaded, 106 failed, 107 starting, 108 installer launched.
 * The handle* methods are called by DownloadStateTask while polling and return whether
 * polling stops.
 */
public final class UpdateInfo {

    public int status;
    public DownloadListener listener;
    public String packageName;
    public String version;
    public String downloadUrl;
    public String description;
    public boolean mustUpdate;
    public int totalSize;
    public int downloadedSize;
    /** Cleared by DownloadStateTask, under this list's own lock, once polling stops. */
    public final List<Object> entries = new ArrayList<Object>();

    public boolean handleDownloading() {
        AppUtil.debugLog();
        return false;
    }

    public boolean handleDownloaded() {
        AppUtil.debugLog();
        return false;
    }

    public boolean handleError() {
        AppUtil.logWarning();
        return true;
    }

    public boolean handleWaiting() {
        AppUtil.debugLog();
        return false;
    }

    // the installer is open: leave the "needupdate" marker and stop polling
    public boolean handleInstalled() {
        AppUtil.debugLog();
        UpdateChecker.createNeedUpdateFlag();
        return true;
    }
}
