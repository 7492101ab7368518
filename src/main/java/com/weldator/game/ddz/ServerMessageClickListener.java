/*
 * Handles a click on the server-message dialog: logs a "show_server_message" event, then calls the
 * activity's loginErrorOrCancelAuth, whichever button was pressed.
 */
package com.weldator.game.ddz;

import android.content.DialogInterface;

class ServerMessageClickListener implements DialogInterface.OnClickListener {
    
	
    /**
     * Gives each click its mainActivity.
     */
    final MainHandler handler;

    ServerMessageClickListener(MainHandler owner){
    	handler = owner;
    }
    

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Analytics.logEvent(handler.mainActivity, "show_server_message");
        handler.mainActivity.loginErrorOrCancelAuth();
    }
}
