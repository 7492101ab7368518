// Stand-in for the cocos2d-x Lua-Java bridge: no Lua runs here. Each call is
// printed as one line ("Lua <- call(args)") and kept in order in `calls`, so a run or a test can see what Lua was told.
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cocos2dxLuaJavaBridge {

	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	private static int record(String call) {
		String line = "Lua <- " + call;
		calls.add(line);
		System.out.println(line);
		return 0;
	}

	private static String quote(String s) {
		return s == null ? "null" : "\"" + s + "\"";
	}

	public static int callLuaFunctionWithString(int luaFunctionId, String value) {
		return record("callLuaFunctionWithString(" + luaFunctionId + ", " + quote(value) + ")");
	}

	public static int releaseLuaFunction(int luaFunctionId) {
		return record("releaseLuaFunction(" + luaFunctionId + ")");
	}

	public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
		return record("callLuaGlobalFunctionWithString(" + quote(luaFunctionName) + ", " + quote(value) + ")");
	}
}
