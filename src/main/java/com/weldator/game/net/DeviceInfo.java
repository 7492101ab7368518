package com.weldator.game.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public final class DeviceInfo {

	public static int getVersionCode(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			// Any failure, such as the package not being found, makes the result 0.
			return info.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/** 本机的 IPv4 地址，取不到时为 127.0.0.1 */
	public static String getLocalIpAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					// A 4-byte raw address is IPv4. The first non-loopback one in interface
					// enumeration order wins, so with several networks up the choice depends on
					// that order.
					if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			AppUtil.logError();
		}
		return "127.0.0.1";
	}

	/** 设备标识: IMEI，取不到时为机型 */
	public static String getDeviceInfo(Context context) {
		String id = null;
		try {
			id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
			AppUtil.logError();
		}
		// A missing telephony service or a refused call leaves id null, and the model name is
		// returned instead.
		return id == null ? Build.MODEL : id;
	}
}
