package com.weldator.gamedownload.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.weldator.game.ddz.MainActivity;
import com.weldator.game.net.AppUtil;
import com.weldator.gamedownload.download.DownloadManager;

/**
 * Runs the download manager while the service lives and publishes it as
 * MainActivity.mDowmloadManager.
 */
public class DownloadService extends Service {
    private DownloadManager manager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created on the main thread, so the manager's handler runs there.
        manager = new DownloadManager(this);
        MainActivity.mDowmloadManager = manager;
        log();
    }

    @Override
    public void onDestroy() {
        if (MainActivity.mDowmloadManager == manager) {
            MainActivity.mDowmloadManager = null;
        }
        // Stops the download threads; nothing can resume them once the manager is gone.
        manager.pauseAll();
        log();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void log() {
        AppUtil.logDebug();
    }
}
