/*
 * Holds one Lua function id so that a Runnable can call it with an empty string and then release
 * it.
 */
package com.weldator.game.ddz;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

class LuaCallbackTask implements Runnable {
    
	final int luaFunctionId;
	
	LuaCallbackTask(int functionId){
		luaFunctionId = functionId;
	}
	

    @Override
    public void run() {
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunctionId, "");
        Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunctionId);
    }
}
