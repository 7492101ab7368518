/*
 * Static helpers for networking and housekeeping. They cover caller-location logging (active only
 * in debug mode), blocking HTTP GET and form POST, manifest and config lookups, recursive deletion
 * and free-space checks. GET and POST go through one request method that sends the shared cookies
 * and can use the carrier proxy. They return the body bytes or null and never throw, so callers
 * must test for null.
 */
package com.weldator.game.net;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.StatFs;
import android.util.Log;

import com.weldator.game.config.Config;
import com.weldator.game.push.PushUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import org.json.JSONObject;

public final class AppUtil {
	static String TAG = "cocos2d-x debug";

	/**
	 * Sent in the Cookie header of every request; when sessionCookie is set the header becomes
	 * "client=android; " followed by it.
	 */
	public static String baseCookie = "client=android";
	public static String sessionCookie = null;

	/** 记录调用处的类、方法与行号 */
	private static void log(int priority) {
		if (Config.debugMode) {
			// Index 0 is this method and index 1 the public logX wrapper, so index 2 is the code
			// that called the wrapper.
			StackTraceElement caller = new Throwable().getStackTrace()[2];
			Log.println(priority, TAG, caller.getClassName() + "."
					+ caller.getMethodName() + ":" + caller.getLineNumber());
		}
	}

	public static void logDebug() {
		log(Log.DEBUG);
	}

	public static void debugLog() {
		log(Log.DEBUG);
	}

	public static void logInfo() {
		log(Log.INFO);
	}

	public static void logVerbose() {
		log(Log.VERBOSE);
	}

	public static void logWarning() {
		log(Log.WARN);
	}

	public static void logError() {
		log(Log.ERROR);
	}

	public static byte[] fetchUrl(String url, boolean useProxy) {
		return httpGet(url, useProxy);
	}

	/** GET 请求，返回码为200时返回内容，否则返回null */
	public static byte[] httpGet(String url, boolean useProxy) {
		return request(url, null, useProxy);
	}

	/** 表单 POST 请求，返回码为200时返回内容，否则返回null */
	public static byte[] httpPost(String url, String data) {
		// A null body is sent as an empty string so the call still goes out as a POST, because
		// request treats only null as GET.
		return request(url, data == null ? "" : data, false);
	}

	private static byte[] request(String destUrl, String postData, boolean useProxy) {
		HttpURLConnection conn = null;
		try {
			Proxy proxy = useProxy ? getProxy() : null;
			URL url = new URL(destUrl);
			conn = (HttpURLConnection) (proxy == null ? url.openConnection()
					: url.openConnection(proxy));
			// Connecting and each read give up after 20 seconds, which ends in the exception
			// branch and a null result.
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			conn.setUseCaches(false);
			conn.setRequestProperty("Cookie", sessionCookie == null ? baseCookie
					: baseCookie + "; " + sessionCookie);
			if (postData != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(postData.getBytes("UTF-8"));
				out.close();
			}
			// Any status other than 200, including 204 or 206, counts as failure and yields null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				logWarning();
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8 * 1024];
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
			in.close();
			return bytes.toByteArray();
		} catch (Exception e) {
			logError();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static String getJsonString(JSONObject json, String key) {
		return PushUtils.getJsonString(json, key);
	}

	/** 渠道号: AndroidManifest.xml 中的 UMENG_CHANNEL */
	public static String getChannel(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// metaData is null when the manifest declares no meta-data, which also gives null.
			if (ai.metaData != null) {
				return ai.metaData.getString("UMENG_CHANNEL");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String getPayChannels() {
		return Config.payChannels;
	}

	public static String getDownloadDir() {
		return Config.sdcardPath + "download/";
	}

	public static void deleteFile(String path) {
		new File(path).delete();
	}

	/** 删除目录及其中的全部内容 */
	public static void deleteDir(String path) {
		File dir = new File(path);
		// listFiles returns null for a plain file or a missing path, so the recursion stops there
		// and the entry itself is deleted. Children go first because a directory can only be
		// removed once it is empty.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child.getPath());
			}
		}
		dir.delete();
	}

	/** 路径所在存储的可用字节数 */
	public static long getAvailableSize(String path) {
		try {
			StatFs stat = new StatFs(path);
			// Widening to long before multiplying avoids int overflow: 1,000,000 free blocks of
			// 4096 bytes is 4,096,000,000, above Integer.MAX_VALUE.
			return (long) stat.getAvailableBlocks() * stat.getBlockSize();
		} catch (Exception e) {
			return 0;
		}
	}

	/** 运营商的 wap 代理，未设置时返回 null */
	public static Proxy getProxy() {
		String host = android.net.Proxy.getDefaultHost();
		int port = android.net.Proxy.getDefaultPort();
		// No default proxy host, or a negative port, means a direct connection is used.
		if (host == null || port < 0) {
			return null;
		}
		return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
	}
}
