/*
 * Reports whether the ro.miui.ui.version.name system property holds a non-empty value.
 */
package com.weldator.game.net;

import java.lang.reflect.Method;

/** 判断系统是否为 MIUI: 其闹钟只能以 RTC 方式设置 */
public final class MiuiDetector {

	public static boolean isMiui() {
		try {
			Class<?> props = Class.forName("android.os.SystemProperties");
			Method get = props.getMethod("get", String.class, String.class);
			// The hidden SystemProperties.get is reached by reflection; the empty default and any
			// reflection failure both give false.
			String version = (String) get.invoke(null, "ro.miui.ui.version.name", "");
			return version != null && version.length() > 0;
		} catch (Exception e) {
			return false;
		}
	}
}
