package com.weldator.game.ddz;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

class MainActivity$6$1 implements Runnable {
    
	final MainActivity$6 outer;
	
	MainActivity$6$1(MainActivity$6 owner){
		outer = owner;
	}
	

    @Override
    public void run() {
        // Clicks are re-enabled before "timeout_failed" is reported. Each callback is released
        // right after its single call.
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(MainActivity.mLuaFunctionIdClickEnable, "");
        Cocos2dxLuaJavaBridge.releaseLuaFunction(MainActivity.mLuaFunctionIdClickEnable);
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(MainActivity.mLuaFunctionIdFAILED, "timeout_failed");
        Cocos2dxLuaJavaBridge.releaseLuaFunction(MainActivity.mLuaFunctionIdFAILED);
    }
}
