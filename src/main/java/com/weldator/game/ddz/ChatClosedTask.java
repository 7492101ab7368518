/*
 * Passes "CLICKED" to the stored Lua chat-close callback, then releases that callback.
 */
package com.weldator.game.ddz;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

class ChatClosedTask implements Runnable {

    @Override
    public void run() {
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(MainActivity.mChatCloseCallback, "CLICKED");
        Cocos2dxLuaJavaBridge.releaseLuaFunction(MainActivity.mChatCloseCallback);
        // Setting the id to -1 marks that no chat-close callback is held any more.
        MainActivity.mChatCloseCallback = -1;
    }
    
}
