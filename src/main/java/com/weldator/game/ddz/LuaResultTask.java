/*
 * Sends a result string to the given Lua function. It first calls and releases the shared
 * click-enable callback held on MainActivity.
 */
package com.weldator.game.ddz;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

class LuaResultTask implements Runnable {
    
	final int luaFunctionId;
	final String result;
	
	LuaResultTask(int functionId,String value){
		luaFunctionId = functionId;
		result = value;
	}
	

    @Override
    public void run() {
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(MainActivity.mLuaFunctionIdClickEnable, "");
        Cocos2dxLuaJavaBridge.releaseLuaFunction(MainActivity.mLuaFunctionIdClickEnable);
        // Concatenating with "" turns a null result into the text "null" instead of passing null.
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunctionId, "" + result);
        Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunctionId);
    }
}
