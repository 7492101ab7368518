/*
 * Holds the game's global settings as public static fields that other classes read. The server
 * host and port come from system properties when the class loads, with fixed defaults. The
 * fallback arrays are built from those values, so index 0 is always the chosen host and port.
 */
package com.weldator.game.config;

import android.os.Environment;

/**
 * 游戏的全局配置。服务器地址与端口可由系统属性 ddz.server.host / ddz.server.port 指定。
 */
public final class Config {

	/**
	 * This is read once when the class loads. MainActivity.onCreate builds mServerUrl from it and
	 * serverPort, so a later change only reaches URLs built afterwards.
	 */
	public static String serverHost = System.getProperty("ddz.server.host", "127.0.0.1");
	public static String serverPort = System.getProperty("ddz.server.port", "8765");
	// 备用服务器，按下标与端口对应; 备用主机与首选的不同
	public static String[] serverHosts = { serverHost,
			"localhost".equals(serverHost) ? "127.0.0.1" : "localhost" };
	/**
	 * Both entries repeat serverPort, so each host index pairs with the same port.
	 */
	public static String[] serverPorts = { serverPort, serverPort };

	public static boolean debugMode = false;

	/**
	 * The path is fixed at class load from external storage. MainActivity.getSDCardDirectory
	 * appends share/ to it, and BackgroundTask clears that folder.
	 */
	public static String sdcardPath = Environment.getExternalStorageDirectory()
			.getPath() + "/weldator/ddz/";
	public static String apkSuffix = ".apk";
	public static String versionType = "normal";
	public static String resourceVersion = "1.0.0";
	public static String featureId = "0";
	public static String dataPathPrefix = "/data/data/";
	public static String dataPathSuffix = "/files/";
	public static String updateCheckPath = "/update/check/?version_code=";

	// 本版本支持的支付方式: 0 短信, 1 支付宝, 13/14 银联, 52 微信
	public static String payChannels = "0,1,13,14,52";
}
