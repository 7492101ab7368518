/*
 * Downloads one byte range of a remote file, or the whole file when the server has no range
 * support, into a shared output file on its own thread. The constructor works out where the range
 * resumes and how many bytes it owes. run then either loops whole-file requests or calls
 * downloadRange, which sends a Range header, writes at startPos, reports each chunk to the
 * dispatcher and records progress with updateThreadPosition. Retries wait two seconds times the
 * attempt count, and results reach the listener as onFinished or an error code.
 */
package com.weldator.gamedownload.download;

import com.weldator.gamedownload.http.HttpConnection;
import com.weldator.gamedownload.service.DownloadService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public final class DownloadThread extends Thread {
    private DownloadDispatcher downloader;
    private String url;
    private int blockSize;
    private int downLength;
    private int startPos; // 开始点
    private RandomAccessFile file;
    private int threadId = -1;
    private boolean finished = false;
    private boolean cancelled = false;
    private DownloadListener listener = null;
    private int threadDownloadSize = -1;
    private int totalSize;

    public DownloadThread(DownloadDispatcher downloader, String url, File out, int block, int pos,
            int id, int totalSize, DownloadListener listener) {
        this.downloader = downloader;
        this.url = url;
        this.blockSize = block;
        this.startPos = pos;
        this.threadId = id;
        // 对于断点继续，downLength 不是从0 开始
        this.downLength = pos - (id - 1) * block;
        this.listener = listener;
        this.totalSize = totalSize;
        // A block of -1 marks whole-file mode, which run handles; threadDownloadSize then stays
        // -1.
        if (block != - 1) {
            // Only the last block can run past totalSize, so its size is taken from totalSize and
            // its start instead of block.
            if (block * id > totalSize) {
                // Example: totalSize 2500, block 1000, id 3: 3000 exceeds 2500, so this block owes
                // 2500 - 2000 = 500 bytes.
                this.threadDownloadSize = totalSize - (id - 1) * block; // 对于最后一块
            } else {
                this.threadDownloadSize = block;
            }
            
            DownloadService.log();
        }
        
        if (listener == null) {
            throw new NullPointerException("listener should never be null in download thread");
        }
        
        try {
            this.file = new RandomAccessFile(out, "rw");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Error code 1000 goes to the listener and the constructor still returns normally.
            listener.onError(1000);
        }
        DownloadService.log();
    }

    /**
     * Each retry is a recursive call with a higher count; once the count passes 10, downLength
     * becomes -1 and error 1004 is reported.
     */
    private void downloadRange(int retryCount) {
        if (retryCount > 10) {
            downLength = -1;
            listener.onError(1004);
            return;
        }
        
        HttpConnection conn = new HttpConnection();
        int bufferSize = 1024;
        try {
            // Example: id 3, block 1000 gives 2999, which the next check lowers to 2499 when
            // totalSize is 2500.
            int endPos = threadId * blockSize -1;// 设置本线程文件结束位置
            if (endPos > totalSize - 1) {
                endPos = totalSize - 1;
            }
            
            DownloadService.log();
            if (startPos > endPos) {
                //要读取的开始位置已经大于读取的结束位置,表示本段已经下载完了
            } else {
                HttpConnection.HttpHeader[] headers = new HttpConnection.HttpHeader[] {
                        new HttpConnection.HttpHeader("Range", "bytes=" + startPos + "-" + endPos),
                        new HttpConnection.HttpHeader("Connection", "Keep-Alive")
                };
                InputStream inStream = conn.request(url, "GET", headers);
                
                // A null stream on a cancelled thread skips the retry and falls through to the
                // position update below.
                if (inStream == null && !cancelled) {
                    DownloadService.log();
                    retryCount++;
                    conn.disconnect();
                    waitBeforeRetry(retryCount);
                    downloadRange(retryCount);
                    return;
                }
                
                if (inStream != null) {
                    // The buffer is the smaller of 1024 and blockSize, so a tiny block never reads
                    // past its end.
                    bufferSize = blockSize > bufferSize ? bufferSize : blockSize;
                    byte[] buffer = new byte[bufferSize];
                    int length = bufferSize;
                    file.seek(startPos);
                    // The loop ends when the block is full, the stream ends (as on a short last
                    // block), or cancel is called.
                    while ((downLength < blockSize)
                            && ((length = inStream.read(buffer, 0,bufferSize)) != -1) && !cancelled) {
                        retryCount = 0; //毕竟已经重连成功了
                        file.write(buffer, 0, length);
                        downLength += length;
                        startPos += length;
                        downloader.onBytesDownloaded(length);
                        // Shrinking bufferSize to the bytes left keeps the final read inside this
                        // block.
                        int remaining = blockSize -downLength;
                        if (remaining < bufferSize) {
                            bufferSize = remaining;
                        }
                    }

                    // Forcing to disk before the position is recorded means a saved position never
                    // points past data that is actually written.
                    file.getChannel().force(true);
                    inStream.close();
                    
                    try {
                        Thread.sleep(2 * 1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            
            DownloadService.log();
            // Stores the absolute offset, e.g. 2000 + 400 = 2400 for id 3, which the constructor
            // later takes back as pos.
            downloader.updateThreadPosition(threadId, blockSize * (threadId - 1) + downLength);
            
            // A size of 0 arises when totalSize ends exactly where this block starts, so there is
            // nothing to fetch.
            if ((downLength == threadDownloadSize) || (threadDownloadSize == 0)) {
                DownloadService.log();
                finished = true;
                listener.onFinished(this);
            } else {
                if (!cancelled) {
                    DownloadService.log();
                    retryCount++;
                    conn.disconnect();
                    waitBeforeRetry(retryCount);
                    downloadRange(retryCount);
                }
            }
        } catch (Exception e) {
            // The finally block disconnects this attempt's connection once the nested retry
            // returns.
            if (!cancelled) {
                DownloadService.log();
                retryCount++;
                waitBeforeRetry(retryCount);
                downloadRange(retryCount);
            }
        } finally {
            conn.disconnect();
            // every retry has returned by now, so this range writes no more
            try {
                file.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The wait grows linearly: attempt 1 waits 2 seconds, attempt 3 waits 6.
     */
    private static void waitBeforeRetry(int retryCount) {
        try {
            Thread.sleep(2 * 1000 * retryCount );
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        DownloadService.log();
    }

    public final void cancel() {
        cancelled = true;
    }

    public final int getThreadId() {
        return threadId;
    }

    public final boolean isFinished() {
        return finished;
    }

    @Override
    public final void run() {
        // Whole-file mode restarts from offset 0 on every attempt, since no Range header can
        // resume it.
        if (blockSize == -1) { //不支持range
            int retry = 0;
            while (retry <= 10) {
                HttpConnection conn = new HttpConnection();
                try {
                    InputStream inStream = conn.request(url, "GET", new HttpConnection.HttpHeader[] {
                            new HttpConnection.HttpHeader("Connection", "Keep-Alive")
                    });
                    
                    if (inStream != null) {
                        byte[] buffer = new byte[1024];
                        int length = 1024;
                        file.seek(0);
                        while (((length = inStream.read(buffer, 0, 1024)) != -1)
                                && !cancelled) {
                            file.write(buffer, 0, length);
                            downLength += length;
                            downloader.onBytesDownloaded(length);
                        }

                        file.close();
                        inStream.close();
                        
                        // length is -1 only when the stream ran out; a cancelled loop leaves it at
                        // the last chunk size and reports nothing.
                        if (length == -1) { //写完了全部内容
                            DownloadService.log();
                            finished = true;
                            listener.onFinished(this);
                        }
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    conn.disconnect();
                }
                // The next attempt rewrites the file from offset 0, so the count starts over.
                downLength = 0;
                retry++;
                waitBeforeRetry(retry);
            }
            // Reached after attempts 0 through 10 all fail, eleven in total.
            downLength = -1;
            try {
                file.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            listener.onError(1003);
        } else {
            // A resumed block that is already full needs no request.
            if (downLength < blockSize) { // 未下载完成
                downloadRange(0);
            }
        }
    }
    
    /**
     * onError receives numeric codes: 1000 when the file cannot be opened, 1003 when whole-file
     * mode fails, 1004 when a range fails.
     */
    public interface DownloadListener {
        public void onFinished(DownloadThread task);
        public void onError(int error);
    }
}
