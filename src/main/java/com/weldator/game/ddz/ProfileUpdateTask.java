/*
 * Posts a new profile to the server, then fetches the player info again. The outcome goes to
 * MainActivity's handler as an updated or failed message.
 */
package com.weldator.game.ddz;

import com.weldator.game.net.AppUtil;

final class ProfileUpdateTask implements Runnable {
	
	final String profile;
	
    ProfileUpdateTask(String p){
    	profile = p;
    }

    @Override
    public final void run() {
        try {
            // The body is the token string followed by "&profile=" and the profile value exactly
            // as given.
            byte[] updateResponse = AppUtil.httpPost(MainActivity.mUpdateProfileUrl, MainActivity.mToken + "&profile=" + profile);
            if (updateResponse == null) {
                MainActivity.mHandler.sendEmptyMessage(MainActivity.MSG_PROFILE_FAILED);
                return;
            }
            
            String result = new String(updateResponse);
            AppUtil.logDebug();
            // Any response text that lacks "OK" counts as a failed update, so the fetch is
            // skipped.
            if (!result.contains("OK")) {
                MainActivity.mHandler.sendEmptyMessage(MainActivity.MSG_PROFILE_FAILED);
                return;
            }
            
            byte[] profileResponse = AppUtil.httpGet(MainActivity.mPlayerProfileUrl, false);
            if (profileResponse == null) {
                MainActivity.mHandler.sendEmptyMessage(MainActivity.MSG_PROFILE_FAILED);
                return;
            }
            
            // The info is stored before the success message is sent, so the handler can read it.
            MainActivity.mPlayerInfo = new String(profileResponse);
            AppUtil.logDebug();
            MainActivity.mHandler.sendEmptyMessage(MainActivity.MSG_PROFILE_UPDATED);
            
        } catch (Exception e) {
            MainActivity.mHandler.sendEmptyMessage(MainActivity.MSG_PROFILE_FAILED);
            e.printStackTrace();
        }
       
    }
}
