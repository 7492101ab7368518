/*
 * Tests GameApplication directly. It covers onCreate resetting the webviewstatus preference and
 * mHasShowBulltin and cleaning the share folder under Config.sdcardPath, the folder check called
 * on its own, and the handler messages a MainActivity launch leaves queued with and without
 * Config.debugMode. Static Config fields changed here are restored in finally blocks, since later
 * tests share them.
 */
package com.weldator.game.ddz;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.weldator.game.TestSupport;
import com.weldator.game.config.Config;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameApplicationTest extends TestSupport {
	/**
	 * One day in milliseconds. The marker folder is placed a minute past this age in one test and
	 * a minute short of it in another.
	 */
	static final long DAY = 86400000;
	final GameApplication app = (GameApplication) RuntimeEnvironment.getApplication();

	/**
	 * Builds <tmp>/share holding old.png. When marker is given, it also adds a marker subfolder
	 * whose modification time is set age ms in the past; with a null marker only the file is
	 * there.
	 */
	File share(String marker, long age) throws Exception {
		File share = new File(tmp.newFolder(), "share/");
		new File(share, "old.png").getParentFile().mkdirs();
		new File(share, "old.png").createNewFile();
		if (marker != null) {
			new File(share, marker).mkdir();
			new File(share, marker).setLastModified(System.currentTimeMillis() - age);
		}
		return share;
	}

	@Test
	public void onCreateResetsFlagsAndCleansOldShareFolder() throws Exception {
		String path = Config.sdcardPath;
		File share = share("temp", DAY + 60000);
		// Points the app at the temporary tree, so the share folder it cleans is the one built
		// above.
		Config.sdcardPath = share.getParent() + "/";
		SharedPreferences status = app.getSharedPreferences("webviewstatus", Context.MODE_PRIVATE);
		status.edit().putString("hasShow", "true").commit();
		GameApplication.mHasShowBulltin = true;
		try {
			app.onCreate();
			assertEquals("false", status.getString("hasShow", null));
			assertFalse(GameApplication.mHasShowBulltin);
			File temp = new File(share, "temp");
			// The clean-up may finish after onCreate returns, so the test polls until old.png is
			// gone and temp still exists; the next line checks that temp's timestamp was renewed.
			waitFor("the clean-up", () -> !new File(share, "old.png").exists() && temp.exists());
			assertTrue(temp.lastModified() > System.currentTimeMillis() - 60000);
		} finally {
			Config.sdcardPath = path;
		}
	}

	@Test
	public void cleanUpKeepsFolderWithNewerMarkerAndMakesMissingOne() throws Exception {
		// The marker is a minute younger than a day, so nothing is deleted.
		File share = share("temp", DAY - 60000);
		app.checkAndDeleteFolder(share.getPath() + "/");
		assertTrue(new File(share, "old.png").exists());
		// With no marker the file stays and a temp folder is created.
		share = share(null, 0);
		app.checkAndDeleteFolder(share.getPath() + "/");
		assertTrue(new File(share, "old.png").exists());
		assertTrue(new File(share, "temp").isDirectory());
	}

	@Test
	public void mainActivityStartsPayAndPostsUpdateCheck() {
		startApp();
		assertFalse(ShadowLog.getLogsForTag("PayApplication").isEmpty());
		// Message 1 is queued on every launch; message 4 is queued only with Config.debugMode set,
		// as the second launch shows.
		assertTrue(app.mHandler.hasMessages(1));
		assertFalse(app.mHandler.hasMessages(4));
		app.onTerminate();
		Config.debugMode = true;
		try {
			startApp();
		} finally {
			Config.debugMode = false;
		}
		assertTrue(app.mHandler.hasMessages(1));
		assertTrue(app.mHandler.hasMessages(4));
		// onTerminate must remove both queued messages.
		app.onTerminate();
		assertFalse(app.mHandler.hasMessages(1));
		assertFalse(app.mHandler.hasMessages(4));
	}
}
