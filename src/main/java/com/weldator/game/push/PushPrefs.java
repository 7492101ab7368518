/*
 * Static helpers around one shared-preferences file named "kdc", opened in multi-process mode so
 * values can be read across processes. Every getter returns its default and every setter does
 * nothing when the context is null or the key is empty. Writes use commit(), which persists
 * synchronously before returning. nextRequestCode combines getIntPref and putIntPref to hand out
 * increasing request codes.
 */
package com.weldator.game.push;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 推送设置
 */
public final class PushPrefs {
	/**
	 * Held only in memory: isPushEnabled reads this field rather than a stored preference, and the
	 * push service uses it to pick alarm intervals and throttling.
	 */
	private static boolean pushEnabled = false; 
	
	/**
	 * Returns the stored counter and saves it plus one. With nothing stored, the first call
	 * returns 100 and saves 101, and the next call returns 101. The read and the write are
	 * separate steps.
	 */
	public static int nextRequestCode(Context context) {
		int code = getIntPref(context, "requestCode", 100);
		putIntPref(context, "requestCode", code + 1);
		return code;
	}
	
	/**
	 * 获得Preference中保存的一个String类型值
	 * 
	 * @param context
	 * @param key
	 * @return String 返回一个String类型的值
	 */
	public static String getStringPref(Context context, String key) {
		if (context == null || PushUtils.isEmpty(key)) {
			return null;
		}
		
		SharedPreferences sf = context.getSharedPreferences("kdc", Context.MODE_MULTI_PROCESS);  
		return sf.getString(key, null); 
	}
	
	/**
	 * 保存一个int类型的值
	 * 
	 * @param context
	 * @param key
	 * @param value int类型值
	 */
	public static void putIntPref(Context context, String key, int value) {
		if (context == null || PushUtils.isEmpty(key)) {
			return ;
		}
		
		SharedPreferences prefs = context.getSharedPreferences("kdc", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();		
	}
	
	/**
	 * 保存一个long类型的值
	 * 
	 * @param context
	 * @param key
	 * @param value long类型值
	 */
	public static void putLongPref(Context context, String key, long value) {
		if (context == null || PushUtils.isEmpty(key)) {
			return ;
		}
		
		SharedPreferences prefs = context.getSharedPreferences("kdc", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.commit();		
	}
	
	public static boolean isPushEnabled() {
		return pushEnabled;
	}
	
	/**
	 * 获得Preference中保存的一个int类型值
	 * 
	 * @param context
	 * @param key
	 * @param defValue
	 *            如果没存过，返回默认值
	 * @return int 返回一个int类型的值
	 */
	public static int getIntPref(Context context, String key, int defValue) {
		if (context == null || PushUtils.isEmpty(key)) {
			return defValue;
		}
		
		SharedPreferences sf = context.getSharedPreferences("kdc", Context.MODE_MULTI_PROCESS);  
		return sf.getInt(key, defValue); 
	}
	
	/**
	 * 获得Preference中保存的一个long类型值
	 * 
	 * @param context
	 * @param key
	 * @return long 返回一个long类型的值
	 */
	public static long getLongPref(Context context, String key) {
		// Absent keys read as 0, so an unset timestamp compares as far in the past.
		if (context == null || PushUtils.isEmpty(key)) {
			return 0;
		}
		
		SharedPreferences sf = context.getSharedPreferences("kdc", Context.MODE_MULTI_PROCESS);  
		return sf.getLong(key, 0); 
		
	}
	
	/**
	 * 通知是否取消
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isNotificationCancel(Context context) {
		// A missing value reads as false.
		if (context == null || PushUtils.isEmpty("notificationCancel")) {
			return false;
		}
		SharedPreferences sf = context.getSharedPreferences("kdc", Context.MODE_MULTI_PROCESS);  
		return sf.getBoolean("notificationCancel", false);
	}
	
	/**
	 * 保存用户的playerId
	 * 
	 * @param context
	 * @param playerid
	 */
	public static void savePlayerId(Context context, String playerid) {
		// Empty ids are ignored, so this method can never clear an id that is already stored.
		if (PushUtils.isEmpty(playerid)) {
			return ;
		}
		if (context == null || PushUtils.isEmpty("playerId")) {
			return ;
		}
		if (playerid == null) {
			return ;
		}
		SharedPreferences prefs = context.getSharedPreferences("kdc", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("playerId", playerid);
		editor.commit();
	}

}
