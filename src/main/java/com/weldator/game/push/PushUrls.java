/*
 * Builds the pull and report URLs for the push server. The host prefix is fixed from Config when
 * the class loads. A pull URL adds a query with the player id, version code and name, device id,
 * subscriber id and channel. A report URL adds the player id, message id and action. Where a
 * lookup catches errors, it falls back to a default instead of failing.
 */
package com.weldator.game.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.weldator.game.config.Config;

public final class PushUrls
{
    /**
     * Computed once at class initialisation, so later changes to Config.serverHost or
     * Config.serverPort do not reach these strings unless the fields are reassigned.
     */
    public static String PREFIX =
       "http://" + Config.serverHost + ":" + Config.serverPort;
    public static String PULL = PREFIX + "/push/pull/";
    public static String REPORT = PREFIX + "/push/report/";

    public static String buildPullUrl(Context context) {
        StringBuilder url = new StringBuilder();
        url.append(PULL);
        url.append(formatUrlContent(context));
        return url.toString();
    }
    
    public static String buildReportUrl(Context context, int msgId, String action) {
        StringBuilder url = new StringBuilder();
        url.append(REPORT);
        url.append(formatUrlContent(context, msgId, action));
        return url.toString();
    }

    /**
     * Example: with no stored player id, version code 3, version name 1.2 and no telephony ids,
     * the query reads ?format=json&uuid=0&vc=3&vn=1.2&imei=&imsi=&pid= followed by the channel.
     */
    private static String formatUrlContent(Context context) {
        StringBuffer sb = new StringBuffer();
        sb.append("?format=json");
        sb.append("&uuid=").append(getPlayerId(context));
        sb.append("&vc=").append(getVersionCode(context));
        sb.append("&vn=").append(getVersionName(context));
        sb.append("&imei=").append(getDeviceId(context));
        sb.append("&imsi=").append(getSubscriberId(context));
        sb.append("&pid=").append(getChannel(context));
        return sb.toString();
    }

    /**
     * For example, message 7 with action click gives ?uuid=0&message_id=7&action=click when no
     * player id is stored.
     */
    private static String formatUrlContent(Context context, int msgId, String action) {
        StringBuffer sb = new StringBuffer();
        sb.append("?uuid=").append(getPlayerId(context));
        sb.append("&message_id=").append(msgId);
        sb.append("&action=").append(action);
        return sb.toString();
    }

    private static String getPlayerId(Context context) {
        String playerId = PushPrefs.getStringPref(context, "playerId");
        return (PushUtils.isEmpty(playerId)) ? "0" : playerId;
    }

    /**
     * Reads the channel from the application's meta-data; a missing package or an empty value
     * yields an empty string.
     */
    private static String getChannel(Context context) {
        String channel = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            channel = bundle.getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (PushUtils.isEmpty(channel)) channel = "";
        return channel;
    }

    private static int getVersionCode(Context context) {
        int code = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (packageInfo != null) code = packageInfo.versionCode;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Returns null when the package info can't be read, and StringBuffer then appends it as the
     * text null.
     */
    private static String getVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (packageInfo != null) return packageInfo.versionName;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Any exception from the telephony lookup, such as a missing permission, is swallowed, and an
     * empty string is returned.
     */
    private static String getSubscriberId(Context context)
    {
        if (context == null) return "";
        String subscriberId = null;
        try {
            subscriberId = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (subscriberId == null) ? "" : subscriberId;
    }

    private static String getDeviceId(Context context) {
        if (context == null) return "";
        String id = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        return (id == null) ? "" : id;
    }
}
