/*
 * Downloads an update APK on a background thread and, if the file is a readable archive for this
 * same package signed with the installed app's certificates, opens the system installer on it. run
 * hands the URL to MainActivity's shared download manager when there is one and blocks in
 * waitForDownload. Without one, it streams the file itself in downloadFile. Progress is published
 * by writing a status code into the shared UpdateInfo and calling its listener, while pollTimer,
 * started by run, drives DownloadStateTask to act on that code. Each instance registers itself in
 * the static pendingTasks table under its package name when it is constructed.
 */
package com.weldator.game.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.RemoteException;

import com.weldator.game.config.Config;
import com.weldator.game.ddz.MainActivity;
import com.weldator.game.net.AppUtil;
import com.weldator.game.net.TimerHandler;
import com.weldator.gamedownload.download.DownloadManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;

public final class ApkDownloader implements Runnable {
    
    /**
     * Shared with DownloadStateTask and the listener; its status field carries the codes 104 to
     * 108 that the rest of the package reacts to.
     */
    public UpdateInfo info;
    Context context;
    /**
     * Outcome of whichever download path run took; run reads it afterwards to choose between the
     * install attempt and status 106.
     */
    boolean succeeded = false;
    /**
     * Built with DownloadStateTask and 2000; run starts it before any other work, and
     * DownloadStateTask stops it once a status handler says the task is finished.
     */
    TimerHandler pollTimer = new TimerHandler(new DownloadStateTask(this), 2000);
    int retryCount = 0;
    /**
     * Set by DownloadStateTask when it stops; downloadFile checks it after each chunk and gives up
     * with a false result, while the download-manager path never reads it.
     */
    boolean cancelled;
    
    /**
     * Keyed by package name, so a second downloader for the same package replaces the first entry;
     * DownloadStateTask removes the entry when it stops.
     */
    public static Hashtable pendingTasks = new Hashtable();
    TimerHandler clearTimer = new TimerHandler(new ClearTask(this), 500);   
    int downloadedBytes = 0;
    /**
     * 10 MiB threshold: when a direct download fails with an IOException and free space under
     * Config.sdcardPath is below it, a LowStorageTask is posted to the UI thread.
     */
    int minStorageBytes = 10 * 1024 * 1024;
    
    public ApkDownloader(Context context, UpdateInfo info) {        
        this.context = context;
        this.info = info;
        // Registration happens in the constructor, before run, so the entry exists even if the
        // thread is never started.
        pendingTasks.put(info.packageName, this);
        cancelled = false;
    }
    /**
     * Blocks until the download manager reports a state outside 1 to 3. Status 3 is resumed, and
     * it keeps polling once per second like 1 and 2. Status 0 sets succeeded, 4 returns with
     * succeeded as run left it, and any other value or a failed query clears it.
     */
    private void waitForDownload() {
        while (true) {
            try {
                // Queried by package name, the same key run passed to addTask.
                int status = MainActivity.mDowmloadManager.getTaskStatus(info.packageName);
                if (status == DownloadManager.STATUS_PAUSED) {
                    MainActivity.mDowmloadManager.resumeTask(info.packageName);
                }
                if (status == DownloadManager.STATUS_REMOVED) {
                    return;
                } else if (status >= DownloadManager.STATUS_WAITING && status <= DownloadManager.STATUS_PAUSED) {
                    // Resets the status to downloading on every poll, so DownloadStateTask keeps
                    // treating the task as in progress while the manager works.
                    info.status = 104;
                    if (info.listener != null) {
                        info.listener.onProgress(info);
                    }
                    Thread.sleep(1000);
                } else {
                    if(status == DownloadManager.STATUS_DONE){
                        this.succeeded = true;
                    }else{
                        this.succeeded = false;                    
                    }
                    return;
                } 
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (RemoteException e) {
                e.printStackTrace();
                this.succeeded = false;
                return;
            }
        }
    }
    
    /**
     * Accepts any path the package manager can parse as an archive; a null result or any exception
     * gives false, and neither package name nor signature is checked here.
     */
    public static boolean isValidApk(Context context, String path) {
        try {
            PackageManager pm = context.getPackageManager();
            AppUtil.debugLog();
            PackageInfo pi = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // the archive must be the installed package, signed with the same certificates
    private boolean matchesInstalledSignature(String path) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            // Any missing or empty piece, or a package name other than info.packageName, rejects
            // the file before the installed package is even looked up.
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || info.packageName == null || !info.packageName.equals(archive.packageName)) {
                return false;
            }
            // getPackageInfo throws NameNotFoundException when the package is not installed, and
            // the catch below turns that into false.
            PackageInfo installed = pm.getPackageInfo(info.packageName, PackageManager.GET_SIGNATURES);
            if (installed == null || installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            // Compared as sets, so certificate order and repeats don't matter but both sides must
            // hold the same ones: archive {A,B} against installed {B,A} passes, {A} against {A,B}
            // fails.
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Streams fUrl into filePath in 16 KiB chunks with 30 s connect and read timeouts, updating
     * info.totalSize and info.downloadedSize and calling the listener after each chunk. Returns
     * true when the stream ends normally; a cancel returns false, and a malformed URL or any I/O
     * error returns false with status 106.
     */
    private boolean downloadFile(String fUrl, String filePath) {
        HttpURLConnection urlConnection = null;        
        InputStream in = null;
        FileOutputStream fout = null;
        boolean result = true;
        try {
            int bufferSize = 16 * 1024;
            byte[] buffer = new byte[bufferSize];
            // setFollowRedirects is a static setting, so it applies to every HttpURLConnection
            // created afterwards in the process, not just this one.
            HttpURLConnection.setFollowRedirects(true);
            URL url = new URL(fUrl);
            urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            urlConnection.connect();
            in = new BufferedInputStream(urlConnection.getInputStream());
            File file = new File(filePath);
            if(!file.exists()){
                if(!file.createNewFile()){
                    AppUtil.deleteFile(filePath);
                }
            }
            // FileOutputStream truncates the file, so bytes left by an earlier attempt are
            // overwritten rather than appended to.
            fout = new FileOutputStream(filePath);
            // getContentLength gives -1 when the server sends no length, and that value is stored
            // as the total as it is.
            int contentLength = urlConnection.getContentLength();
            info.totalSize = contentLength;
            int total = 0;
            while (true) {
                int length = in.read(buffer);
                if (length == -1) {
                    break;
                } else {
                    total += length;
                    fout.write(buffer, 0, length);
                    info.downloadedSize = total;
                    if (info.listener != null) {
                        info.listener.onProgress(info);
                    }
                    // Checked only after the chunk is written, so a cancelled download leaves the
                    // bytes already received on disk.
                    if (cancelled) {
                        result = false;
                        break;
                    }
                }
            }
        } catch (MalformedURLException e) {            
            result = false;
            info.status = 106;           
            e.printStackTrace();
        } catch (IOException e) {
            result = false;
            info.status = 106;          
            // The low-storage notice casts context to Activity, so this path needs the downloader
            // to have been built with an Activity.
            if(AppUtil.getAvailableSize(Config.sdcardPath) < this.minStorageBytes){
                ((Activity)context).runOnUiThread(new LowStorageTask(this));                  
            }
            e.printStackTrace();
        } finally {
            // Both streams are closed and the connection dropped on every path, including cancel
            // and errors.
            try {
                if (fout != null) {
                    fout.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }            
        }
        return result;
    }


    /**
     * Sets status 107 and reports it, downloads through the manager or directly, then on success
     * sets 105. If the archive passes both checks, it changes the file mode, starts the installer
     * and ends at 108. Every failing branch ends at 106, and the listener is told the final
     * status.
     */
    public final void run() {
        try {
            String fileName;
            info.status = 107;
            // Started first so DownloadStateTask sees status 107 before any download work begins.
            this.pollTimer.start();
            File updateDir = new File(AppUtil.getDownloadDir());
            updateDir.mkdirs();                
            // One file per package and version: package "a.b" with version "2.1" gives the
            // download directory followed by "a.b2.1" and the APK suffix.
            fileName = AppUtil.getDownloadDir() + info.packageName + info.version + Config.apkSuffix; 
            if (info.listener != null) {
                info.listener.onProgress(info);
            }
            // Set before the manager call; waitForDownload keeps resetting it to this same value
            // while it polls.
            info.status = 104;
            
            if (MainActivity.mDowmloadManager != null) {
                // When addTask returns false, a paused task for this package is resumed, and in
                // any other state the task is removed and added once more.
                this.succeeded = MainActivity.mDowmloadManager.addTask(info.packageName, info.downloadUrl, fileName, null);
                if(!succeeded){
                    if (MainActivity.mDowmloadManager.getTaskStatus(info.packageName) == DownloadManager.STATUS_PAUSED) {
                        this.succeeded = MainActivity.mDowmloadManager.resumeTask(info.packageName);
                    }
                    else{
                        // remove the task and try again
                        MainActivity.mDowmloadManager.removeTask(info.packageName, true);
                        this.succeeded = MainActivity.mDowmloadManager.addTask(info.packageName, info.downloadUrl, fileName, null);
                    }
                }
                // Called even when the resume or re-add returned false; the manager's later status
                // then decides succeeded.
                waitForDownload();
            }else{
                // without the download manager service, download directly
                this.succeeded = downloadFile(info.downloadUrl, fileName);
            }          
            
            if (succeeded) {
                info.status = 105;
                // Both checks must pass; a file failing either one is deleted so it is not offered
                // again.
                if (isValidApk(context, fileName) && matchesInstalledSignature(fileName)) {   
                    Activity dialogContext = (Activity) this.context;
                    try {
                        // Gives the file mode 775, which lets other users read it, before it is
                        // handed to the installer by a file URI.
                        Runtime.getRuntime().exec("chmod 775 " + fileName);
                        Intent apkIntent = new Intent();
                        // NEW_TASK makes the installer start in its own task.
                        apkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        apkIntent.setAction(Intent.ACTION_VIEW);
                        apkIntent.setDataAndType(Uri.fromFile(new File(fileName)), "application/vnd.android.package-archive");
                        dialogContext.startActivity(apkIntent);
                        // 108 is set only if startActivity returned without throwing.
                        info.status = 108;
                    } catch (Exception e) {
                        e.printStackTrace();
                        info.status = 106;
                    }
                }
                else { 
                    // the apk file is invalid, delete it
                    AppUtil.deleteFile(fileName);
                    AppUtil.debugLog();
                    info.status = 106;
                }
            } else {
                info.status = 106;
            }

            // Reports the final status; DownloadStateTask also picks it up on its next tick.
            if (info.listener != null) {
                info.listener.onProgress(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // e.g. the download manager service went away while the download was tracked
            info.status = 106;
            if (info.listener != null) {
                info.listener.onProgress(info);
            }
        }
    }


}
