/*
 * Handles download events that arrive as Messages, one at a time on the looper thread the handler
 * was built on, switching on msg.what. Code 1 moves a finished DownloadDispatcher from
 * runningTasks to finishedTasks, notifies the manager and asks the media scanner to index the
 * saved file. Code 2 reports an error code carried in arg1. Codes 5 and 6 forward state changes,
 * with 6 also passing arg1, while codes 3 and 4 only print.
 */
package com.weldator.gamedownload.download;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.File;

final class DownloadHandler extends Handler {
    final DownloadManager manager;

    DownloadHandler(DownloadManager m) {
        manager = m;
    }

    @Override
    public final void handleMessage(final Message msg) {
        switch (msg.what) {
            case 1:
                final DownloadDispatcher dispatcher = (DownloadDispatcher) msg.obj;
                manager.runningTasks.remove(dispatcher.taskId);
                manager.finishedTasks.put(dispatcher.taskId, dispatcher);
                manager.onFinished(dispatcher);
                // The scanned path is saveDir joined with fileName, which is where the dispatcher
                // saved the file.
                Uri uri = Uri.fromFile(new File(dispatcher.saveDir, dispatcher.fileName));
                manager.context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                System.out.println("toast download task finished");
                // startNext runs after both success and file error, so one failing task does not
                // stall the queue; codes 3 to 6 do not advance it.
                manager.startNext();
                break;
            case 2:
                System.out.println("toast download task file error");
                manager.onError((DownloadDispatcher) msg.obj, msg.arg1);
                manager.startNext();
                break;
            case 3:
                System.out.println("toast download task arg error");
                break;
            case 4:
                System.out.println("++++++toast " + msg.arg1);
                System.out.println("++++++toast" + msg.obj);
                break;
            case 5:
                manager.onStateChanged((DownloadDispatcher) msg.obj);
                break;
            case 6:
                manager.onStateChanged((DownloadDispatcher) msg.obj, msg.arg1);
                break;
        }
    }
}
