/*
 * Runs the update check off the UI thread: fetches the server's update list, falling back to other
 * hosts when the body is missing or not bracketed, parses it and fills an UpdateInfo from the
 * entry whose version_type matches Config.versionType. With no update needed, the resource map
 * goes straight to MainActivity.handleUpdateRes unless the user asked for the check. Otherwise
 * UpdateDialogTask is posted to the UI thread. A null or empty response and any exception end in
 * handleUpdateRes(null).
 */
package com.weldator.game.update;

import android.app.Activity;

import com.weldator.game.config.Config;
import com.weldator.game.ddz.GameApplication;
import com.weldator.game.ddz.MainActivity;
import com.weldator.game.ddz.R;
import com.weldator.game.ddz.ResponseParser;
import com.weldator.game.net.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;

final class UpdateCheckTask implements Runnable {
    final UpdateChecker checker;
    final String url;
    /**
     * True when the user started the check: a no-update result then reaches no handler, and
     * UpdateDialogTask never skips the dialog.
     */
    final boolean forceCheck;
    UpdateCheckTask(UpdateChecker checker, String url, boolean forceCheck) {
        this.checker = checker;
        this.url = url;
        this.forceCheck = forceCheck;
    }
    public final void run() {
        try {
            String result = null;
            String event = "start_check_resupdate_new";
            // The start of the check is recorded as an event before any network work.
            MainActivity.umengOnEvent("login_conversion", event);
            byte[] bytes = UpdateChecker.fetchBytes(url);
            if (bytes != null) {
                result = new String(bytes);
                // Only a body that starts with "[" and ends with "]" counts as a list; any other
                // body triggers the host fallback.
                if (!result.startsWith("[") || !result.endsWith("]")) {
                    result = checker.retryWithOtherHost(url);
                }
            } else if (!MainActivity.isDisplayMaintenancePage) {
                result = checker.retryWithOtherHost(url);
            }
            if (result == null) {
                event = "check_resupdate_fail_json_null_fail";
                MainActivity.umengOnEvent("login_conversion", event);
                MainActivity.handleUpdateRes(null);
            } else {
                AppUtil.debugLog(); 
                ResponseParser responseParser = new ResponseParser();
                HashMap resHashMap = responseParser.parse(result);
                // A parse that yields no keys is handled like having no response.
                if (resHashMap.size() == 0) {
                    AppUtil.debugLog();
                    MainActivity.handleUpdateRes(null);
                } else {
                    UpdateInfo info = new UpdateInfo();
                    HashMap resHashMap2 = null;
                    // The loop keeps going after a match, so if several entries match, the last
                    // one fills info; each non-matching entry overwrites
                    // MainActivity.mOtherVersionUrl with its download_url.
                    ArrayList fakelist = (ArrayList) resHashMap.get("fakelist");
                    int size = fakelist.size();
                    for (int i = 0; i < size; i++) {
                        HashMap resUpdateHashMap = (HashMap)fakelist.get(i);
                        String versionType = Config.versionType;
                        if (versionType.equals(resUpdateHashMap.get("version_type"))) {
                            AppUtil.debugLog();
                            // Static flag read after the loop; if no entry matches, the value left
                            // by an earlier check is what decides below.
                            GameApplication.mNeedUpdate = (Boolean)resUpdateHashMap.get("is_need_update");
                            info.downloadUrl = (String)resUpdateHashMap.get("download_url");
                            // The package name is this app's own, so ApkDownloader later compares
                            // the archive against the installed copy of this app.
                            info.packageName = checker.context.getPackageName();                            
                            info.mustUpdate = (Boolean)resUpdateHashMap.get("is_must_update");
                            GameApplication.mMustUpdate = info.mustUpdate;
                            // A resource value printing as "[]" is an empty list and leaves
                            // resHashMap2 null.
                            if ((resUpdateHashMap.get("resource") != null) && 
                                !(resUpdateHashMap.get("resource").toString().equalsIgnoreCase("[]")))  {
                                
                                resHashMap2 = (HashMap) resUpdateHashMap.get("resource");
                            }
                            
                            info.description = checker.context.getResources().getString(R.string.UMNewVersion)+(String)resUpdateHashMap.get("version") + "\n"
                                    + checker.context.getResources().getString(R.string.UMTargetSize) +(String)resUpdateHashMap.get("size") + "\n"
                                    + checker.context.getResources().getString(R.string.UMUpdateContent) + ":\n"+(String)resUpdateHashMap.get("memo");
                            info.version = (String)resUpdateHashMap.get("version");
                        }
                        else {
                            AppUtil.debugLog();
                            MainActivity.mOtherVersionUrl = (String)resUpdateHashMap.get("download_url");
                            event = "check_resupdate_fail_version_diff_fail";
                            MainActivity.umengOnEvent("login_conversion", event);
                        }
                    }
                    // With an update needed, the resource map travels with the dialog task, which
                    // decides whether to handle it first.
                    if (!GameApplication.mNeedUpdate) {
                        AppUtil.debugLog();
                        if (!forceCheck) { // 不是用户主动检查时, 直接处理资源更新
                            MainActivity.handleUpdateRes(resHashMap2);
                        }
                        return;
                    } // 如果需要更新, 就弹框通知用户更新
                    else {                        
                        ((Activity)checker.context).runOnUiThread(new UpdateDialogTask(this,info,resHashMap2));
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception, such as a missing key or a value of an unexpected type in a cast, is
            // reported as null.
            MainActivity.handleUpdateRes(null);
        }
    }
}
