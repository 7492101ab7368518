package com.weldator.game.ddz;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

class MainActivity$6$5 implements Runnable {
    
	final MainActivity$6 outer;
	
	final int luaFunctionId;
	
	MainActivity$6$5(MainActivity$6 owner,int functionId){
		outer = owner;
		luaFunctionId = functionId;
	}
	

    @Override
    public void run() {
        // The callback gets an empty string and is released, so it fires once.
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunctionId, "");
        Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunctionId);
    }
}
