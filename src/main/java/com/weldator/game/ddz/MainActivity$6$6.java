package com.weldator.game.ddz;

import android.content.DialogInterface;

class MainActivity$6$6 implements DialogInterface.OnClickListener {
    
	
    final MainActivity$6 outer;

    MainActivity$6$6(MainActivity$6 owner){
    	outer = owner;
    }
    

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The button index is ignored, so any button logs the event and then ends login.
        Analytics.logEvent(outer.mainActivity, "show_server_message");
        outer.mainActivity.loginErrorOrCancelAuth();
    }
}
