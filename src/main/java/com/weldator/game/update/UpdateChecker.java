/*
 * Builds the update-check URL from the server config, the device version code, the channel and the
 * resource version read from an installed config file, then runs UpdateCheckTask on a new thread.
 * Its static helpers do the HTTP GET with the shared cookie, an optional proxy, gzip handling and
 * the maintenance-header check. retryWithOtherHost walks Config.serverHosts, rewriting the global
 * server URLs that other screens use, until a response looks like a bracketed list. The progress
 * dialog built here is shown later by OkClickListener.
 */
package com.weldator.game.update;

import android.app.ProgressDialog;
import android.content.Context;

import com.weldator.game.config.Config;
import com.weldator.game.ddz.CheckPayActivity;
import com.weldator.game.ddz.MainActivity;
import com.weldator.game.net.AppUtil;
import com.weldator.game.net.DeviceInfo;
import com.weldator.game.push.PushUrls;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public final class UpdateChecker {

    /**
     * Not cancelable, so the user cannot dismiss it while an update downloads.
     */
    ProgressDialog progressDialog;
    Context context;
    

    public UpdateChecker(Context context) {
        this.context = context;
        progressDialog = new ProgressDialog(this.context);
        progressDialog.setMessage("下载中..");
        progressDialog.setCancelable(false);
    }

    // recreates the empty "needupdate" marker file in the download directory
    static void createNeedUpdateFlag() {
        File flagFile = new File(AppUtil.getDownloadDir() + "needupdate");
        // Deleted first because createNewFile returns false and creates nothing when the file
        // already exists.
        flagFile.delete();
        try {
            flagFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wrapper over downloadBytes; null stands for any failure, a non-200 reply or a maintenance
     * header.
     */
    static byte[] fetchBytes(String url) {        
        AppUtil.debugLog();   
        byte[] bytes = downloadBytes(url);
        if(bytes == null){
            AppUtil.debugLog();
        }
        AppUtil.debugLog();
        return bytes;
    }
    /**
     * Keeps the first ";"-separated part that starts with "sessionid" in any letter case: from
     * "sessionid=abc; Path=/" it stores "sessionid=abc". A null header or one without that part
     * leaves the stored value unchanged.
     */
    private static void saveSessionCookie(String rawCookie) {
        if( rawCookie != null) {
         String []parts = rawCookie.split(";");
         for(int i = 0; i< parts.length; i++) {
            String onePart = parts[i];
            if(onePart.toLowerCase().startsWith("sessionid")) {
                AppUtil.sessionCookie = onePart;
                AppUtil.debugLog();
                return;
            }
         }
        }
     }
    /**
     * GETs destUrl with 20 s timeouts and returns the whole body, gunzipped when Content-Encoding
     * names gzip; a non-200 code, a maintenance header or any exception gives null.
     */
    private static byte[] downloadBytes(String destUrl) {
        System.out.println("real destUrl:" + destUrl);
        byte[] data = null;
        HttpURLConnection urlConnection = null;
        int bufferSize = 8 * 1024;
        byte[] buffer = new byte[bufferSize];
        try {
            HttpURLConnection.setFollowRedirects(true);
            URL url = new URL(destUrl);
            // AppUtil.getProxy decides whether the request goes through a proxy or connects
            // directly.
            Proxy wapProxy = AppUtil.getProxy();
            if(wapProxy == null){
                urlConnection = (HttpURLConnection)url.openConnection();
            }
            else{
                urlConnection = (HttpURLConnection)url.openConnection(wapProxy);
            }
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.setUseCaches(false);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setConnectTimeout(20000);
            urlConnection.setReadTimeout(20000);
            // Sends baseCookie alone until a reply has set a session part, then both joined as
            // base + "; sessionid=abc".
            if(AppUtil.sessionCookie != null){
                urlConnection.setRequestProperty("Cookie", AppUtil.baseCookie+"; "+AppUtil.sessionCookie);
            }
            else{
                urlConnection.setRequestProperty("Cookie", AppUtil.baseCookie);
            }
            
            urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");  
            urlConnection.setRequestProperty("Connection", "Keep-Alive"); // 维持长连接  
            urlConnection.connect();
            int responeCode = urlConnection.getResponseCode();
            //检查是否处于维护期,如果是, 需要在webview中显示维护页面.
            String maintainUrl = urlConnection.getHeaderField("DDZ-MAINTAIN-URL");
            if (maintainUrl != null) {
            	MainActivity.displayFullScreenWebView(maintainUrl);
            	return null;//在return之前关闭连接.
            }
            if(responeCode == HttpURLConnection.HTTP_OK){
                // Only a 200 reply can update the saved session cookie.
                String rawCookie = urlConnection.getHeaderField("Set-Cookie");
                saveSessionCookie(rawCookie);  
                byte[] result;
                BufferedInputStream in;
                //处理gzip的情况
                String encoding = urlConnection.getHeaderField("Content-Encoding");  
                boolean isGZipEncoding = false;
                // indexOf matches "gzip" anywhere in the header value, so a list of encodings that
                // includes gzip also counts.
                if (encoding != null && encoding.indexOf("gzip") != -1) {  
                    isGZipEncoding = true;
                }  
                if (isGZipEncoding) {
                    GZIPInputStream gZipInputStream = new GZIPInputStream(urlConnection.getInputStream());  
                    in = new BufferedInputStream(gZipInputStream);  
                }else{
                    in = new BufferedInputStream(urlConnection.getInputStream());
                }
                
                ByteArrayOutputStream bt = new ByteArrayOutputStream();
                int count = -1;
                while ((count = in.read(buffer)) != -1) {
                    bt.write(buffer, 0, count);
                }
                result = bt.toByteArray();
                bt.close();
                in.close();
                data = result;
            }
            else{
                AppUtil.debugLog();
            }
               
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The disconnect in finally runs on every path, including the early maintenance
            // return.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return data;
    }   

    /**
     * Moves all server URLs to the host after the one found in url, reading serverHosts and
     * serverPorts by the same index, and fetches again. It recurses until a body looks like
     * "[...]" and returns null once the last host is reached, going back to the first host.
     */
    final String retryWithOtherHost(String url) {
                
        String result = null;
        String sendUrl = null;
                       
        // 获取新的host
        int number = Config.serverHosts.length;
        // The old host and port are kept so they can be located and cut out of url after the
        // globals are switched.
        String oldHost = Config.serverHost;
        String oldPort = Config.serverPort;
        for (int m = 0; m < number; m++) {
            if (url.contains(Config.serverHosts[m])) {
                if  (m < number - 1) {                    
                    Config.serverPort = Config.serverPorts[m + 1];
                    Config.serverHost = Config.serverHosts[m + 1];                                
                    // Each global base URL is rebuilt from the new host and port, so requests made
                    // later elsewhere in the app go to this host as well.
                    MainActivity.mServerUrl = "http://" + Config.serverHost + ":" + Config.serverPort;
                    MainActivity.mAddFriendServerUrl = "http://" + Config.serverHost + ":" + Config.serverPort+"/friend/friend-request/";
                    CheckPayActivity.baseUrl = "http://"+Config.serverHost+":"+Config.serverPort;
                    CheckPayActivity.createOrderUrl = "http://"+Config.serverHost+":"+Config.serverPort+"/xpay/create_payeco_order/";
                    PushUrls.PREFIX = "http://"+Config.serverHost+":"+Config.serverPort;
                    PushUrls.PULL = "http://"+Config.serverHost+":"+Config.serverPort+"/push/pull/";
                    PushUrls.REPORT = "http://"+Config.serverHost+":"+Config.serverPort+"/push/report/";
                    AppUtil.debugLog();
                    break;                    
                } else if (m == number - 1) {
                    System.out.println("重试所有url失败");
                    // the next check starts again from the first host
                    Config.serverHost = Config.serverHosts[0];
                    Config.serverPort = Config.serverPorts[0];
                    return null;
                }
            }
        }
                           
        String header = url.substring(0, url.indexOf(oldHost));
        String tail = url.substring(url.indexOf(oldHost) + oldHost.length());
                   	
        AppUtil.debugLog();		
        AppUtil.debugLog();
        tail = tail.substring(oldPort.length() + 1);						
        sendUrl = header + Config.serverHost + ":" + Config.serverPort + tail;
        AppUtil.debugLog();
        // Each recursion level moves one host further along, so the depth is bounded by the number
        // of hosts.
        byte[] bytes = fetchBytes(sendUrl);
        if (bytes != null) {
            result = new String(bytes);
            if (!result.startsWith("[") || !result.endsWith("]")) {
                result = retryWithOtherHost(sendUrl);
            }
        } else {
            result = retryWithOtherHost(sendUrl);
        }
        
        return result;
    }

    /**
     * Reads resource_version_no, version_type and feature_id from the installed assets/config.txt,
     * deletes that assets directory when its version_type differs from this build's, and starts
     * the check with the resulting URL on a background thread.
     */
    public final void checkUpdate(boolean isUserClick) {
        File updateDir = new File(AppUtil.getDownloadDir());
        updateDir.mkdirs();        
        String assetsPath = Config.dataPathPrefix + MainActivity.mContext.getPackageName() + Config.dataPathSuffix
                                + "assets/config.txt";
        File assetsFile = new File(assetsPath);
        AppUtil.debugLog();
        // Stays the built-in value when the file is absent or has no resource_version_no line.
        String resourceVersion = Config.resourceVersion; //默认为源代码的版本号
        String versionType = null;
        InputStreamReader assetStreamReader = null;
        BufferedReader bufReader = null;
        // Any error while reading is swallowed, keeping the values found so far.
        try{
            if(assetsFile.isFile() && assetsFile.exists()){
                assetStreamReader = new InputStreamReader(new FileInputStream(assetsFile), "UTF-8");
                bufReader = new BufferedReader(assetStreamReader);
                String line = "";               
                while((line=bufReader.readLine()) != null){
                    // Each value is the trimmed text between the first "<" and ">" on a line
                    // naming the key: "resource_version_no <12>" yields "12".
                    if(line.contains("resource_version_no") && line.contains("<")){
                        AppUtil.debugLog();
                        resourceVersion = line.substring(line.indexOf("<")+1, line.indexOf(">")).trim();
                        AppUtil.debugLog();              
                    }  
                    if(line.contains("version_type") && line.contains("<")){
                        AppUtil.debugLog();
                        versionType = line.substring(line.indexOf("<")+1, line.indexOf(">")).trim();
                        AppUtil.debugLog();
                    } 
                    if(line.contains("feature_id") && line.contains("<")){
                        AppUtil.debugLog();
                        Config.featureId = line.substring(line.indexOf("<")+1, line.indexOf(">")).trim();
                        AppUtil.debugLog();                         
                    } 
                }
                assetStreamReader.close();
            }
        }
        catch(Exception ex){}
        // Assets written for another version type are deleted, so they are not reported as this
        // build's resource version on later checks.
        if(versionType != null && !versionType.equalsIgnoreCase(Config.versionType)){
            AppUtil.debugLog();
            AppUtil.deleteDir(Config.dataPathPrefix+MainActivity.mContext.getPackageName()+Config.dataPathSuffix+"assets");                                
        }
        
        AppUtil.debugLog();
        // Uses the current Config host, which retryWithOtherHost may have moved during an earlier
        // check.
        String getUrl = "http://" + Config.serverHost + ":" + Config.serverPort
                + Config.updateCheckPath + DeviceInfo.getVersionCode(context)
                +"&channel=" + AppUtil.getChannel(context)                
                +"&pkgname="+context.getPackageName()
                +"&version_type="+Config.versionType
                +"&resource_version_no="+resourceVersion;

        try {
            // The network work runs on its own thread; results reach the UI through runOnUiThread
            // or MainActivity.handleUpdateRes.
            Thread updateCheckThread = new Thread(new UpdateCheckTask(this, getUrl, isUserClick));
            updateCheckThread.start();
        } catch (Exception e) { }
    }
}
