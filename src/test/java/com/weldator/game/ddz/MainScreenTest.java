/*
 * Drives the static MainActivity entry points that Lua calls, with GameServer answering, and
 * checks the server requests, recorded Lua calls, dialogs and Analytics logs that follow. Each
 * test starts from a launched app whose update check has already reached Lua, with a login token
 * set and the Lua call list cleared. The static login state is reset afterwards so the next test
 * starts logged out.
 */
package com.weldator.game.ddz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.widget.TextView;

import com.weldator.game.TestSupport;
import com.weldator.game.net.AppUtil;

import java.time.Duration;
import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends TestSupport {
	MainActivity main;

	@Before
	public void start() throws Exception {
		// An empty JSON array answers the launch's update check, so the wait for onUpdateRes below
		// can finish.
		respond("update/check", "[]");
		main = startApp();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		waitFor("the update check", () -> luaGot("onUpdateRes"));
		// The profile test expects callback 1 to be called with "" and then released, so this id
		// must match that asserted list.
		MainActivity.mLuaFunctionIdClickEnable = 1;
		MainActivity.setLoginToken("token=abc");
		Cocos2dxLuaJavaBridge.calls.clear();
	}

	@After
	public void reset() {
		MainActivity.mToken = "";
		MainActivity.mPlayerInfo = "";
		AppUtil.sessionCookie = null;
	}

	private static boolean logged(String event) {
		// Compares the whole message, so other events that share the prefix do not count.
		return ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.equals("event: " + event));
	}

	@Test
	public void profileUpdateRereadsTheProfile() throws Exception {
		respond("player/update_profile", "OK");
		respond("player/profile", "{\"nick\":\"阿牌\"}");
		MainActivity.updatePlayerProfile("nick=阿牌", 5);
		// Four calls are expected: callback 1 run with "" and released, then callback 5 run with
		// the profile and released.
		waitFor("the profile", () -> lua().size() == 4);
		// The update is a POST whose body carries the token set in start(), followed by the
		// profile text.
		assertTrue(serverGot("POST /player/update_profile/ ? body=token=abc&profile=nick=阿牌"));
		assertEquals("{\"nick\":\"阿牌\"}", MainActivity.mPlayerInfo);
		assertEquals(Arrays.asList("Lua <- callLuaFunctionWithString(1, \"\")", "Lua <- releaseLuaFunction(1)",
				"Lua <- callLuaFunctionWithString(5, \"{\"nick\":\"阿牌\"}\")", "Lua <- releaseLuaFunction(5)"), lua());
	}

	@Test
	public void failedProfileUpdatesKeepThePlayerInfo() throws Exception {
		MainActivity.mPlayerInfo = "old";
		// Three cases: no canned answer, an ERROR body, and OK. Each must end with callback 6 told
		// "failed" and mPlayerInfo unchanged. Only after OK is the profile requested; it has no
		// canned answer here, so that case fails too.
		String[][] replies = { {}, { "ERROR" }, { "OK" } };
		for (String[] reply : replies) {
			// Both shared lists are cleared in each round so that serverGot and luaGot see only
			// that round.
			server.requests.clear();
			Cocos2dxLuaJavaBridge.calls.clear();
			if (reply.length > 0) {
				respond("player/update_profile", reply[0]);
			}
			MainActivity.updatePlayerProfile("nick=x", 6);
			waitFor("the failure", () -> luaGot("(6, \"failed\")"));
			assertEquals("old", MainActivity.mPlayerInfo);
			// True only for the OK reply, because the profile is fetched only after a successful
			// update.
			assertEquals("OK".equals(reply.length > 0 ? reply[0] : null), serverGot("GET /player/profile/"));
		}
	}

	@Test
	public void backKeyAsksThenLeavesTheGame() {
		// Set beforehand so the test can see the exit path clear it.
		GameApplication.mHasShowBulltin = true;
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出游戏吗?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(GameApplication.mHasShowBulltin);
		assertTrue(GameApplication.mUserLeaveMain);
		assertTrue(logged("logoutInLoginView"));
		// Robolectric records the kill instead of ending the JVM, so this assertion can run.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void serverMessageEndsTheLogin() {
		// Confirming the dialog for message 24 must clear this cookie and the token, and must tell
		// Lua's onLoginErrorOrCancelAuth.
		AppUtil.sessionCookie = "sessionid=s1";
		MainActivity.mHandler.obtainMessage(24, "账号在别处登录").sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("账号在别处登录", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(logged("show_server_message"));
		assertEquals("", MainActivity.mToken);
		assertEquals(null, AppUtil.sessionCookie);
		assertEquals(Arrays.asList("Lua <- callLuaGlobalFunctionWithString(\"onLoginErrorOrCancelAuth\", \"\")"), lua());
	}

	@Test
	public void closingTheChatCallsLuaOnce() {
		// 8 is the Lua callback to run when the chat is closed.
		MainActivity.openChat("http://127.0.0.1/chat", 8);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog chat = ShadowDialog.getLatestDialog();
		assertTrue(chat.isShowing());
		assertTrue(MainActivity.isDisplayMaintenancePage);
		chat.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(MainActivity.isDisplayMaintenancePage);
		// After the first close the callback id is reset to -1. The full-screen page closed below
		// therefore calls nothing, and the final list holds callback 8 only once.
		assertEquals(-1, MainActivity.mChatCloseCallback);
		MainActivity.displayFullScreenWebView("http://127.0.0.1/maintain");
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Lua <- callLuaFunctionWithString(8, \"CLICKED\")", "Lua <- releaseLuaFunction(8)"), lua());
	}
}
