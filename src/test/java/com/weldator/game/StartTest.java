/*
 * Launches the app under Robolectric against GameServer, which serves the folder named by the
 * ddz.responses system property. It checks the state MainActivity sets on launch, then waits for
 * the update-check request and for either an onUpdateRes call to Lua or a dialog. Which outcome
 * came is not asserted. The test prints the server's requests, the recorded Lua calls and any
 * dialog or toast, so the output shows what the chosen response folder led to.
 */
package com.weldator.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import com.weldator.game.config.Config;
import com.weldator.game.ddz.MainActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start as Android runs it: GameApplication, then the launcher MainActivity, against the
 * game-server stand-in serving the folder named by -Dddz.responses (stubs/responses by default).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends TestSupport {

	@Override
	protected File responseFolder() {
		// Replaces TestSupport's empty temporary folder, so canned answers on disk drive this run;
		// a relative path resolves against the test run's working directory.
		return new File(System.getProperty("ddz.responses", "stubs/responses"));
	}

	@Test
	public void startLoadsEngineAndAsksForUpdates() {
		MainActivity activity = startApp();
		assertEquals("false", activity.getSharedPreferences("webviewstatus", Context.MODE_PRIVATE)
				.getString("hasShow", null));
		assertSame(activity, MainActivity.mContext);
		assertNotNull(MainActivity.mHandler);
		assertEquals("http://" + Config.serverHost + ":" + Config.serverPort, MainActivity.mServerUrl);

		// Messages posted with a delay at launch run only once the paused main looper's clock
		// moves, and waitFor's idle() runs only tasks already due, hence this 300 ms advance
		// first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// The query must match exactly as the server logs it, including the space before '?'.
		waitFor("the update check", () -> serverGot("GET /update/check/ ?version_code=1&channel=ddz_default"
				+ "&pkgname=com.weldator.game.ddz&version_type=normal&resource_version_no=1.0.0"));
		// Either outcome ends the wait, because what the app does next depends on the content of
		// the response folder.
		waitFor("an answer to Lua or a dialog", () -> luaGot("onUpdateRes")
				|| ShadowAlertDialog.getLatestAlertDialog() != null);

		System.out.println("== the server was asked:");
		server.requests.forEach(System.out::println);
		System.out.println("== Lua was told:");
		lua().forEach(System.out::println);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("== the app showed: " + (dialog == null ? "no dialog" : "a dialog")
				+ ", toast: " + ShadowToast.getTextOfLatestToast());
	}
}
