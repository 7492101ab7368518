/*
 * Routes broadcasts by action. Immediate display requests become a full-screen dialog or a
 * notification, and reminder alarms are fired or refreshed. Boot, unlock and connectivity events
 * re-arm the repeating push alarm, and that alarm's own broadcast then starts WeldatorPushService.
 * Notification clicks are counted and open the push target in a new task.
 */
package com.weldator.game.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.skymobi.payjar.R;
import com.weldator.game.net.AppUtil;

public class WeldatorDdzReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	AppUtil.logDebug();
    	if (intent.getAction().equals("com.weldator.game.push.ACTION_DISPLAY_IMMEDIATE")) {
    		String title = intent.getStringExtra("title");
    		String message = intent.getStringExtra("message");
        	int mode = intent.getIntExtra("mode", 0);
        	// Unlike the dialog's own defaults, ring and vibrate stay off here unless the sender
        	// sets them.
        	boolean ring = intent.getBooleanExtra("ring", false);
        	boolean vibrate = intent.getBooleanExtra("vibrate", false);
        	// A missing or empty message drops the request, and an empty title falls back to the
        	// app name.
        	if (PushUtils.isEmpty(message)) {
        		AppUtil.logDebug();
        		return;
        	}
        	if (PushUtils.isEmpty(title)) {
        		title = context.getString(R.string.app_name);
        	}
        	
        	AppUtil.logDebug();
    		// Only mode 1 shows the full-screen dialog; any other value, including the default 0,
    		// posts a notification with a fresh request code from PushPrefs.
    		if (mode == 1) {//全屏
    			PushUtils.sendDialogBroadcast(context, 0, title, message, ring, vibrate, 
    					intent.getBooleanExtra("discancel", true), null);
    		} else {
    			PushUtils.showDefaultNotification(context, 0, title, message, ring, vibrate,  PushPrefs.nextRequestCode(context), null);
    		}
    	} 
    	else if (intent.getAction().equals("com.weldator.game.push.ACTION_DISPLAY_QUERY")) {
    		String name = intent.getStringExtra("name");
    		AppUtil.logDebug();
    		PushAlarmScheduler.getInstance().fireReminder(context, name);
    	}
    	else if (intent.getAction().equals("com.weldator.game.remind.ACTION_INIT")) {  		
    		PushAlarmScheduler.getInstance().refreshAlarms(context);
    	}
    	else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {   
    		// Alarms do not survive a reboot, so both the reminder alarms and the push alarm are
    		// registered again here.
    		PushAlarmScheduler.getInstance().refreshAlarms(context);
    		WeldatorPushService.scheduleAlarm(context);
    	} 
    	else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) { 
    		WeldatorPushService.scheduleAlarm(context);
    	}
    	else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {   
    		WeldatorPushService.scheduleAlarm(context);
		}	
    	else if (intent.getAction().equals("com.weldator.game.push.ACTION_PUSH")) {   
    		WeldatorPushService.startPushService(context);
		}	
    	else if (intent.getAction().equals("com.weldator.game.push.ACTION_NOTIFICATION_CLICKED")) {
    		PushUtils.incrementStat(context, 2);
    		int pushId = intent.getIntExtra("pushId", 0);
    		// FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an activity.
    		context.startActivity(PushUtils.createPushIntent(context, pushId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    	}
    	else if (intent.getAction().equals("com.weldator.game.push.ACTION_REMIND")) {  
    		PushAlarmScheduler.getInstance().showImmediate(context, "Hello, AAAA", "AAAAAAAAAAAAAAAAAAAA");
    	}
    } 
}
