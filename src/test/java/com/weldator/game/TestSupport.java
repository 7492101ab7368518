/*
 * Base for the Robolectric tests. Before each test it clears the recorded Lua bridge calls, picks
 * a response folder and starts GameServer on Config.serverPort. After each test it destroys the
 * activities the test started, stops the server and puts Config's host and port back to their
 * first entries. Tests write answers with respond, launch MainActivity with startApp and poll with
 * waitFor, which keeps draining the main looper while other threads do their work. lua and
 * serverGot read the shared lists under each list's own lock.
 */
package com.weldator.game;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.weldator.game.config.Config;
import com.weldator.game.ddz.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import stub.server.GameServer;

/** Starts the game-server stand-in on Config's host and port for each test. */
public abstract class TestSupport {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected GameServer server;
	protected File responses;
	private final List<ActivityController<MainActivity>> games = new ArrayList<ActivityController<MainActivity>>();

	/**
	 * Default for subclasses: a fresh empty folder per test, so a path with no respond call has no
	 * canned answer.
	 */
	protected File responseFolder() throws Exception {
		return tmp.newFolder("responses");
	}

	@Before
	public void startServer() throws Exception {
		// The call list is static and outlives a test, so it is emptied before the app starts and
		// a test sees only its own calls.
		Cocos2dxLuaJavaBridge.calls.clear();
		responses = responseFolder();
		server = GameServer.start(Integer.parseInt(Config.serverPort), responses);
	}

	@After
	public void stopServer() {
		stopApps();
		server.stop();
		// Tests may switch servers, so Config is restored here; the next test's startServer reads
		// Config.serverPort.
		Config.serverHost = Config.serverHosts[0];
		Config.serverPort = Config.serverPorts[0];
	}

	/** Writes the stand-in's answer for a request path. */
	protected File respond(String path, String body) throws Exception {
		// path is relative to the response folder. For a nested path such as update/check the
		// parent folders are created, and an existing answer is overwritten.
		File file = new File(responses, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	protected MainActivity startApp() {
		return startApp(null);
	}

	protected MainActivity startApp(Intent intent) {
		// setup() runs the whole launch through resume; the controller is kept so that stopApps
		// can destroy it.
		ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class, intent).setup();
		games.add(game);
		return game.get();
	}

	/** Closes the games this test started, which frees the web server's port. */
	protected void stopApps() {
		games.forEach(ActivityController::destroy);
		games.clear();
	}

	/** Runs the main looper until the condition holds, at most 15 s. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// This is a wall-clock deadline, not the looper's: each pass drains due main-thread tasks,
		// then sleeps 20 ms so work on other threads can progress.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			// The condition is checked before the deadline, so a condition that already holds
			// never fails.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static List<String> lua() {
		synchronized (Cocos2dxLuaJavaBridge.calls) {
			// A copy is returned so callers can stream it after the lock is released.
			return new ArrayList<String>(Cocos2dxLuaJavaBridge.calls);
		}
	}

	protected static boolean luaGot(String text) {
		return lua().stream().anyMatch(c -> c.contains(text));
	}

	protected boolean serverGot(String text) {
		synchronized (server.requests) {
			return server.requests.stream().anyMatch(r -> r.contains(text));
		}
	}
}
