package com.weldator.game.ddz;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

class MainActivity$6$3 implements Runnable {
    
	final MainActivity$6 outer;
	
	final int luaFunctionId;
	final String result;
	
	MainActivity$6$3(MainActivity$6 owner,int functionId,String value){
		outer = owner;
		luaFunctionId = functionId;
		result = value;
	}
	

    @Override
    public void run() {
        // Clicks are re-enabled before the result reaches Lua, and both ids are released after one
        // use.
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(MainActivity.mLuaFunctionIdClickEnable, "");
        Cocos2dxLuaJavaBridge.releaseLuaFunction(MainActivity.mLuaFunctionIdClickEnable);
        // Concatenating with "" passes the text "null" when result is null.
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunctionId, "" + result);
        Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunctionId);
    }
}
