package com.weldator.gamedownload.download;

import com.weldator.gamedownload.http.HttpConnection;
import com.weldator.gamedownload.service.DownloadService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * One download task. It asks the server for the file's length and range support once, splits the
 * file into blocks for a few DownloadThreads (one thread with block -1 without ranges) and reports
 * to the manager through its DownloadHandler: 1 done, 2 error (arg1 = code), 5 state changed,
 * 6 progress (arg1 = percent). Block positions are kept in memory, so a paused task resumes from
 * them.
 */
public final class DownloadDispatcher implements DownloadThread.DownloadListener {
    static final int THREAD_COUNT = 3;
    static final int MIN_BLOCK = 256 * 1024; // smaller files use fewer threads
    static final int ERROR_NO_ANSWER = 1001; // the server never answered the length request (3 tries)

    final DownloadManager manager;
    final String taskId;
    final String url;
    final String saveDir;
    final String fileName;
    final DownloadManager.TaskListener listener;

    private int status = DownloadManager.STATUS_WAITING;
    private int generation = 0; // a new value on every start and stop; stale work checks it
    private List<DownloadThread> threads = new ArrayList<>();
    private int totalSize = -1;
    private int blockSize = 0; // 0 = not asked yet, -1 = no range support
    private int threadCount = 1;
    private int[] positions; // absolute position of each block (index threadId - 1)
    private int downloaded = 0;
    private int lastPercent = -1;

    DownloadDispatcher(DownloadManager manager, String taskId, String url, String saveDir, String fileName,
            DownloadManager.TaskListener listener) {
        this.manager = manager;
        this.taskId = taskId;
        this.url = url;
        this.saveDir = saveDir;
        this.fileName = fileName;
        this.listener = listener;
    }

    synchronized int getStatus() {
        return status;
    }

    synchronized int getProgress() {
        return totalSize > 0 ? (int) ((long) downloaded * 100 / totalSize) : -1;
    }

    synchronized void setWaiting() {
        status = DownloadManager.STATUS_WAITING;
        manager.handler.obtainMessage(5, this).sendToTarget();
    }

    /** Starts (or resumes) the task; the network work runs on a thread of its own. */
    synchronized void start() {
        status = DownloadManager.STATUS_RUNNING;
        final int run = ++generation;
        manager.handler.obtainMessage(5, this).sendToTarget();
        new Thread() {
            @Override
            public void run() {
                launch(run);
            }
        }.start();
    }

    /** Cancels the threads and keeps the positions; newStatus is paused or removed. */
    synchronized void stop(int newStatus) {
        generation++;
        for (DownloadThread t : threads) {
            t.cancel();
        }
        threads = new ArrayList<>();
        status = newStatus;
        manager.handler.obtainMessage(5, this).sendToTarget();
    }

    private void launch(int run) {
        boolean ask;
        synchronized (this) {
            if (run != generation) {
                return;
            }
            ask = blockSize == 0;
        }
        if (ask && !probe(run)) {
            fail(run, ERROR_NO_ANSWER);
            return;
        }
        synchronized (this) {
            if (run != generation || status != DownloadManager.STATUS_RUNNING) {
                return;
            }
            File out = new File(saveDir, fileName);
            new File(saveDir).mkdirs();
            boolean fresh = blockSize == -1 || positions == null;
            if (fresh) {
                // Drops what an earlier file of that name left beyond the new content.
                try {
                    RandomAccessFile raf = new RandomAccessFile(out, "rw");
                    raf.setLength(blockSize == -1 ? 0 : totalSize);
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    fail(run, 1000);
                    return;
                }
            }
            List<DownloadThread> list = new ArrayList<>();
            threads = list;
            if (blockSize == -1) {
                // Without ranges the whole file is fetched again from byte 0.
                downloaded = 0;
                list.add(new DownloadThread(this, url, out, -1, 0, 1, totalSize, this));
            } else {
                if (fresh) {
                    positions = new int[threadCount];
                    for (int i = 0; i < threadCount; i++) {
                        positions[i] = i * blockSize;
                    }
                }
                downloaded = 0;
                for (int id = 1; id <= threadCount; id++) {
                    int begin = (id - 1) * blockSize;
                    int end = Math.min(id * blockSize, totalSize);
                    int pos = positions[id - 1];
                    if (pos < end) {
                        list.add(new DownloadThread(this, url, out, blockSize, pos, id, totalSize, this));
                    }
                    downloaded += Math.min(pos, end) - begin;
                }
            }
            // A thread that could not open the file has already reported error 1000.
            if (status != DownloadManager.STATUS_RUNNING) {
                return;
            }
            DownloadService.log();
            if (list.isEmpty()) {
                finish();
                return;
            }
            for (DownloadThread t : list) {
                t.start();
            }
        }
    }

    /** Asks for the length and range support with "Range: bytes=0-"; false when no answer came. */
    private boolean probe(int run) {
        for (int attempt = 1; attempt <= 3; attempt++) {
            synchronized (this) {
                if (run != generation) {
                    return false;
                }
            }
            HttpConnection conn = new HttpConnection();
            try {
                InputStream in = conn.request(url, "GET", new HttpConnection.HttpHeader[] {
                        new HttpConnection.HttpHeader("Range", "bytes=0-")
                });
                if (in != null) {
                    long total;
                    boolean ranges = conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
                    if (ranges) {
                        // Content-Range: bytes 0-999/1000
                        String range = conn.getHeaderField("Content-Range");
                        int slash = range == null ? -1 : range.lastIndexOf('/');
                        total = slash < 0 ? -1 : parseLength(range.substring(slash + 1));
                    } else {
                        total = parseLength(conn.getHeaderField("Content-Length"));
                    }
                    in.close();
                    synchronized (this) {
                        if (run != generation) {
                            return false;
                        }
                        totalSize = total > Integer.MAX_VALUE ? -1 : (int) total;
                        blockSize = ranges && totalSize > 0 ? splitBlocks(totalSize) : -1;
                        positions = null;
                    }
                    DownloadService.log();
                    return true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                conn.disconnect();
            }
            try {
                Thread.sleep(2000L * attempt);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private static long parseLength(String value) {
        try {
            return value == null ? -1 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Picks the block size for up to THREAD_COUNT threads; a small file gets one block. */
    private int splitBlocks(int total) {
        for (int n = THREAD_COUNT; n > 1; n--) {
            int block = (int) (((long) total + n - 1) / n);
            if (block >= MIN_BLOCK) {
                threadCount = n;
                return block;
            }
        }
        threadCount = 1;
        return total;
    }

    private synchronized void fail(int run, int code) {
        if (run == generation && status == DownloadManager.STATUS_RUNNING) {
            reportError(code);
        }
    }

    private void reportError(int code) {
        status = DownloadManager.STATUS_ERROR;
        for (DownloadThread t : threads) {
            t.cancel();
        }
        DownloadService.log();
        manager.handler.obtainMessage(2, code, 0, this).sendToTarget();
    }

    private void finish() {
        status = DownloadManager.STATUS_DONE;
        if (totalSize < 0) {
            totalSize = downloaded;
        }
        DownloadService.log();
        manager.handler.obtainMessage(1, this).sendToTarget();
    }

    /** True for a thread of the current run, or a caller that is not a download thread. */
    private boolean isCurrent() {
        Thread t = Thread.currentThread();
        return !(t instanceof DownloadThread) || threads.contains(t);
    }

    synchronized void updateThreadPosition(int threadId, int pos) {
        // Old threads report bytes they really wrote, so every report may only move a block on.
        if (positions != null && threadId >= 1 && threadId <= positions.length && pos > positions[threadId - 1]) {
            positions[threadId - 1] = pos;
        }
    }

    synchronized void onBytesDownloaded(int length) {
        if (!isCurrent() || status != DownloadManager.STATUS_RUNNING) {
            return;
        }
        downloaded += length;
        if (totalSize > 0) {
            int percent = (int) ((long) downloaded * 100 / totalSize);
            if (percent != lastPercent) {
                lastPercent = percent;
                manager.handler.obtainMessage(6, percent, 0, this).sendToTarget();
            }
        }
    }

    @Override
    public synchronized void onFinished(DownloadThread task) {
        if (!threads.contains(task) || status != DownloadManager.STATUS_RUNNING) {
            return;
        }
        for (DownloadThread t : threads) {
            if (!t.isFinished()) {
                return;
            }
        }
        finish();
    }

    @Override
    public synchronized void onError(int error) {
        if (!isCurrent() || status != DownloadManager.STATUS_RUNNING) {
            return;
        }
        reportError(error);
    }
}
