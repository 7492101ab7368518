package com.weldator.gamedownload.download;

import android.content.Context;
import android.os.RemoteException;

import com.weldator.gamedownload.service.DownloadService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Queues download tasks by id and runs MAX_RUNNING of them at a time; a task that finishes or
 * fails lets the next waiting one start. Must be created on a thread with a looper (the service's
 * main thread), where DownloadHandler delivers the tasks' reports.
 */
public final class DownloadManager {
    public static final int STATUS_UNKNOWN = -1; // no task with that id
    public static final int STATUS_DONE = 0;
    public static final int STATUS_WAITING = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_PAUSED = 3;
    public static final int STATUS_REMOVED = 4;
    public static final int STATUS_ERROR = 5;

    static final int MAX_RUNNING = 1;

    /** Told of a task's changes; value is the percent done (-1 when unknown) or, for STATUS_ERROR, the error code. */
    public interface TaskListener {
        void onStateChanged(String taskId, int status, int value);
    }

    final Context context;
    final DownloadHandler handler;
    // Changed by DownloadHandler on the looper thread as well, hence concurrent maps.
    final Map<String, DownloadDispatcher> runningTasks = new ConcurrentHashMap<>();
    final Map<String, DownloadDispatcher> finishedTasks = new ConcurrentHashMap<>();
    final LinkedList<DownloadDispatcher> waitingTasks = new LinkedList<>();
    // Every known task (waiting, running, paused, done or failed), guarded by this.
    private final Map<String, DownloadDispatcher> tasks = new HashMap<>();

    public DownloadManager(Context context) {
        this.context = context;
        this.handler = new DownloadHandler(this);
    }

    /** Queues a download of url into file; false when the id is already known or an argument is bad. */
    public synchronized boolean addTask(String id, String url, String file, TaskListener listener) {
        if (id == null || url == null || file == null) {
            handler.sendEmptyMessage(3);
            return false;
        }
        if (tasks.containsKey(id)) {
            return false;
        }
        File f = new File(file);
        String dir = f.getParent();
        if (dir == null || f.getName().length() == 0) {
            handler.sendEmptyMessage(3);
            return false;
        }
        DownloadDispatcher d = new DownloadDispatcher(this, id, url, dir, f.getName(), listener);
        tasks.put(id, d);
        waitingTasks.add(d);
        DownloadService.log();
        startNext();
        return true;
    }

    /** One of the STATUS_ values; STATUS_UNKNOWN for an id that is not (or no longer) known. */
    public synchronized int getTaskStatus(String id) throws RemoteException {
        DownloadDispatcher d = tasks.get(id);
        return d == null ? STATUS_UNKNOWN : d.getStatus();
    }

    /** Queues a paused task again; true when the task is now waiting or running. */
    public synchronized boolean resumeTask(String id) throws RemoteException {
        DownloadDispatcher d = tasks.get(id);
        if (d == null) {
            return false;
        }
        int status = d.getStatus();
        if (status == STATUS_PAUSED) {
            d.setWaiting();
            waitingTasks.add(d);
            startNext();
            return true;
        }
        return status == STATUS_WAITING || status == STATUS_RUNNING;
    }

    /** Forgets the task, stopping it if it runs, and deletes its file when asked. */
    public synchronized void removeTask(String id, boolean deleteFile) {
        DownloadDispatcher d = tasks.remove(id);
        if (d == null) {
            return;
        }
        waitingTasks.remove(d);
        finishedTasks.remove(id);
        boolean wasRunning = runningTasks.remove(id) != null;
        d.stop(STATUS_REMOVED);
        if (deleteFile) {
            new File(d.saveDir, d.fileName).delete();
        }
        DownloadService.log();
        if (wasRunning) {
            startNext();
        }
    }

    /** Pauses every waiting or running task (the service is going away). */
    public synchronized void pauseAll() {
        for (DownloadDispatcher d : new ArrayList<>(tasks.values())) {
            int status = d.getStatus();
            if (status == STATUS_WAITING || status == STATUS_RUNNING) {
                d.stop(STATUS_PAUSED);
            }
        }
        waitingTasks.clear();
        runningTasks.clear();
    }

    synchronized void startNext() {
        while (runningTasks.size() < MAX_RUNNING && !waitingTasks.isEmpty()) {
            DownloadDispatcher d = waitingTasks.poll();
            if (d.getStatus() != STATUS_WAITING || tasks.get(d.taskId) != d) {
                continue;
            }
            runningTasks.put(d.taskId, d);
            d.start();
        }
    }

    synchronized void onFinished(DownloadDispatcher d) {
        if (tasks.get(d.taskId) != d) {
            // Removed while its report was queued: DownloadHandler took the id out of
            // runningTasks, so a newer task running under the same id is put back.
            finishedTasks.remove(d.taskId, d);
            DownloadDispatcher current = tasks.get(d.taskId);
            if (current != null && current.getStatus() == STATUS_RUNNING) {
                runningTasks.put(d.taskId, current);
            }
            return;
        }
        DownloadService.log();
        notifyListener(d, STATUS_DONE, 100);
    }

    synchronized void onError(DownloadDispatcher d, int code) {
        // DownloadHandler leaves a failed task in runningTasks; its slot is freed here before
        // startNext.
        runningTasks.remove(d.taskId, d);
        DownloadService.log();
        if (tasks.get(d.taskId) == d) {
            notifyListener(d, STATUS_ERROR, code);
        }
    }

    void onStateChanged(DownloadDispatcher d) {
        notifyListener(d, d.getStatus(), d.getProgress());
    }

    void onStateChanged(DownloadDispatcher d, int progress) {
        notifyListener(d, d.getStatus(), progress);
    }

    private static void notifyListener(DownloadDispatcher d, int status, int value) {
        if (d.listener != null) {
            d.listener.onStateChanged(d.taskId, status, value);
        }
    }
}
