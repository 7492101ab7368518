/*
 * Holds one reminder: its text, fire time, alert flags, display mode and launch target. fromCursor
 * rebuilds an event from a database row whose column names match getColumnNames, and setTime keeps
 * hour and minute in step with the epoch time. show turns an event into either a dialog broadcast
 * or a notification, then reports the display on a background thread through DisplayTask. getTime
 * gives the scheduling time, and createQueryIntent builds a broadcast keyed by the event name.
 */
package com.weldator.game.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.weldator.game.net.AppUtil;
import com.skymobi.payjar.R;

import java.util.Calendar;

/**
 * 定义提醒事件.
 */
public final class RemindEvent {
    String name;
    /**
     * Passed to PushUtils for intents, notifications and reporting; show reports a display only
     * when this is above zero.
     */
    int remindId;
    String title;
    String message;

    /**
     * Epoch milliseconds; hour and minute mirror its local-time fields through setTime or
     * fromCursor.
     */
    long time;
    int hour;
    int minute;

    boolean ring = true;
    boolean vibrate = true;
    /**
     * 1 makes show send a dialog broadcast; any other value posts a default notification.
     */
    int mode = 0;
    boolean discancel = true;
    /**
     * Read only when mode is 1: 0 opens the push intent, 1 launches packageName (or the push
     * intent if that is empty), and other values give the dialog no intent.
     */
    int openMode = 0;
    /**
     * Passed to the default notification; it stays 0 unless the Context constructor or fromCursor
     * sets it.
     */
    int requestCode;
    String packageName = "";

    /**
     * When true, show does nothing while this app is in the foreground.
     */
    boolean shouldJudge = false;

    RemindEvent() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        time = c.getTimeInMillis();
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
    }

    RemindEvent(Context context) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        time = c.getTimeInMillis();
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);

        // Draws requestCode from PushPrefs.nextRequestCode, where the no-arg constructor leaves it
        // 0.
        requestCode = PushPrefs.nextRequestCode(context);
    }

    /**
     * Reads the row the cursor currently points at, so the caller must first move it onto a row; a
     * null or closed cursor gives null.
     */
    public static RemindEvent fromCursor(Cursor c) {
        if (c == null || c.isClosed()) {
            return null;
        }

        // query fields
        int nameColumn = c.getColumnIndex("name");
        int idColumn = c.getColumnIndex("id");
        int titleColumn = c.getColumnIndex("title");
        int messageColumn = c.getColumnIndex("message");
        int timeColumn = c.getColumnIndex("time");
        int hourColumn = c.getColumnIndex("hour");
        int minuteColumn = c.getColumnIndex("minute");
        int ringColumn = c.getColumnIndex("ring");
        int vibrateColumn = c.getColumnIndex("vibrate");
        int modeColumn = c.getColumnIndex("mode");
        int discancelColumn = c.getColumnIndex("discancel");
        int requestCodeColumn = c.getColumnIndex("requestCode");
        int openModeColumn = c.getColumnIndex("openMode");
        int packageNameColumn = c.getColumnIndex("packageName");
        int shouldJudgeColumn = c.getColumnIndex("shouldJudge");

        RemindEvent event = new RemindEvent();
        event.name = c.getString(nameColumn);
        event.remindId = c.getInt(idColumn);
        event.title = c.getString(titleColumn);
        event.message = c.getString(messageColumn);
        // setTime derives hour and minute from the stored time, then the stored hour and minute
        // columns override them and time is rebuilt. For example, a stored time of 10:15:30 with
        // hour 8 and minute 45 gives 08:45:30 on the same day, with the seconds kept.
        event.setTime(c.getLong(timeColumn));
        event.hour = c.getInt(hourColumn);
        Calendar cc = Calendar.getInstance();
        cc.setTimeInMillis(event.time);
        cc.set(Calendar.HOUR_OF_DAY, event.hour);
        event.time = cc.getTimeInMillis();
        event.minute = c.getInt(minuteColumn);
        Calendar ccc = Calendar.getInstance();
        ccc.setTimeInMillis(event.time);
        ccc.set(Calendar.MINUTE, event.minute);
        event.time = ccc.getTimeInMillis();
        // A stored 0 reads as true and any other value as false; discancel and shouldJudge below
        // follow the same rule.
        event.ring = c.getInt(ringColumn) == 0;
        event.vibrate = c.getInt(vibrateColumn) == 0;
        event.mode = c.getInt(modeColumn);
        event.discancel = c.getInt(discancelColumn) == 0;
        event.requestCode = c.getInt(requestCodeColumn);
        event.openMode = c.getInt(openModeColumn);
        event.packageName = c.getString(packageNameColumn);
        event.shouldJudge = c.getInt(shouldJudgeColumn) == 0;
        return event;
    }

    /**
     * Lists the same fifteen column names that fromCursor looks up, in the same order.
     */
    public static String[] getColumnNames() {
        return new String[] {"name", "id", "title", "message", "time", "hour", "minute", "ring",
                "vibrate", "mode", "discancel", "requestCode", "openMode", "packageName",
                "shouldJudge",};
    }

    /**
     * Recomputes hour and minute from the new epoch time in the default time zone, so the three
     * fields stay consistent.
     */
    public final void setTime(long time) {
        this.time = time;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        this.hour = c.get(Calendar.HOUR_OF_DAY);
        this.minute = c.get(Calendar.MINUTE);
    }

    /**
     * Returns false only when message is empty; an empty title is replaced by the app name on this
     * object, so the change persists.
     */
    public final boolean show(Context context) {
        if (PushUtils.isEmpty(message)) {
            AppUtil.logDebug();
            return false;
        }
        if (PushUtils.isEmpty(title)) {
            title = context.getString(R.string.app_name);
        }
        // In the foreground case show still returns true, even though nothing is shown or
        // reported.
        if (shouldJudge) {
            if (PushUtils.isAppInForeground(context, context.getPackageName())) {
                AppUtil.logDebug();
                return true;
            }
        }
        AppUtil.logDebug();
        switch (mode) {
            case 1: {
                // what the dialog's confirm button opens
                Intent openIntent = null;

                // openMode values other than 0 and 1 leave openIntent null.
                if (openMode == 0) {
                    openIntent = PushUtils.createPushIntent(context, remindId);
                } else if (openMode == 1) {
                    if (PushUtils.isEmpty(packageName)) {
                        openIntent = PushUtils.createPushIntent(context, remindId);
                    } else {
                        final PackageManager packageManager = context.getPackageManager();
                        final Intent intent = packageManager.getLaunchIntentForPackage(packageName);
                        // the package may not be installed
                        if (intent != null) {
                            intent.putExtra("fromPush", true);
                            intent.putExtra("pushId", remindId);
                        }
                        // Null when the package has no launch intent, and it is then passed on as
                        // null.
                        openIntent = intent;
                    }
                }
                PushUtils.sendDialogBroadcast(context, remindId, title, message, ring, vibrate,
                        discancel, openIntent);
                break;
            }
            default:
                PushUtils.showDefaultNotification(context, remindId, title, message, ring,
                        vibrate, requestCode, PushUtils.createPushIntent(context, remindId));
                break;
        }

        AppUtil.logDebug();
        // Reporting runs on a new thread; ids of zero or below are never reported.
        if (remindId > 0) {
            (new Thread(new DisplayTask(this, context, remindId))).start();
        } else {
            AppUtil.logDebug();
        }
        return true;
    }

    /**
     * Only the returned value shifts and the time field is unchanged, so an event at 12:00:00
     * returns 11:55:00.
     */
    public final long getTime() {
        // fire five minutes early when PushUtils.isXiaomi() holds
        return PushUtils.isXiaomi() ? time - 300000 : time;
    }

    public final boolean hasName() {
        return !PushUtils.isEmpty(name);
    }

    /**
     * Carries only the name, so an event without one (see hasName) sends a null extra.
     */
    public final Intent createQueryIntent() {
        Intent intent = new Intent();
        intent.setAction("com.weldator.game.push.ACTION_DISPLAY_QUERY");
        intent.putExtra("name", name);
        return intent;
    }

    @Override
    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("==========RemindEvent==========\n");
        buffer.append("id       :" + remindId + "\n");
        buffer.append("name     :" + name + "\n");
        buffer.append("title    :" + title + "\n");
        buffer.append("message  :" + message + "\n");
        buffer.append("time     :" + time + "\n");
        buffer.append("hour     :" + hour + "\n");
        buffer.append("minute   :" + minute + "\n");
        buffer.append("ring     :" + ring + "\n");
        buffer.append("vibrate  :" + vibrate + "\n");
        buffer.append("mode     :" + mode + "\n");
        buffer.append("discancel:" + discancel + "\n");
        buffer.append("requestCode:" + requestCode + "\n");
        buffer.append("openMode :" + openMode + "\n");
        buffer.append("packageName:" + packageName + "\n");
        buffer.append("shouldjudge:" + shouldJudge + "\n");
        buffer.append("==========    END    ==========\n");
        return buffer.toString();
    }
}
