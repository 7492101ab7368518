/*
 * Handles a dialog button press by resetting the bulletin flag, logging and flushing an analytics
 * event, and marking the user as leaving before ending its own process.
 */
package com.weldator.game.ddz;

import android.content.DialogInterface;
import android.os.Process;

class LeaveGameClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        GameApplication.mHasShowBulltin = false;
        Analytics.logEvent(MainActivity.mContext, "logoutInLoginView");
        Analytics.flush(MainActivity.mContext);
        GameApplication.mUserLeaveMain = true;
        Process.killProcess(Process.myPid());
    }
}
