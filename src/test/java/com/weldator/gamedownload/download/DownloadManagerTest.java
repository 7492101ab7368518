/*
 * Robolectric tests that run DownloadManager and DownloadThread against the local test server on
 * Config.serverPort, whose answers are files written through respond(). Manager tasks report their
 * end through the callback in add() into `ended`, and the tests poll with waitFor until that map,
 * the saved files or the thread list reach the expected state. threadsAlive scans every live JVM
 * thread for DownloadThread instances, both to wait for paused threads to exit and to cut retry
 * back-offs short.
 */
package com.weldator.gamedownload.download;

import static org.junit.Assert.*;

import com.weldator.game.TestSupport;
import com.weldator.game.config.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest extends TestSupport {
	final DownloadManager manager = new DownloadManager(RuntimeEnvironment.getApplication());
	/**
	 * A concurrent map because the task callbacks write it while waitFor reads it from the test
	 * thread.
	 */
	final Map<String, Integer> ended = new ConcurrentHashMap<>(); // id -> 0 done, else the error code
	byte[] data;

	String url(String name) {
		return "http://127.0.0.1:" + Config.serverPort + "/" + name;
	}

	void add(String id) {
		manager.addTask(id, url("f"), tmp.getRoot() + "/" + id, (t, status, value) -> {
			if (status == DownloadManager.STATUS_DONE || status == DownloadManager.STATUS_ERROR) {
				ended.put(t, status == DownloadManager.STATUS_DONE ? 0 : value);
			}
		});
	}

	void serve() throws Exception {
		// Seeded with 1, so the 600000 served bytes are the same on every run and saved() can be
		// compared to them byte for byte.
		data = new byte[600000];
		new Random(1).nextBytes(data);
		Files.write(respond("f", "").toPath(), data);
	}

	byte[] saved(String id) {
		try {
			return Files.readAllBytes(new File(tmp.getRoot(), id).toPath());
		} catch (Exception e) {
			// A missing or unreadable file gives null, which makes Arrays.equals false, so waitFor
			// keeps polling instead of failing.
			return null;
		}
	}

	static boolean threadsAlive(boolean interrupt) {
		boolean alive = false;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof DownloadThread) {
				alive = true;
				if (interrupt) {
					t.interrupt(); // skips the back-off before the next try
				}
			}
		}
		return alive;
	}

	@Test
	public void failedTaskLetsTheNextOneRun() throws Exception {
		serve();
		// A directory already sits at task a's target path, so its file cannot be opened; the test
		// expects error code 1000 for a while b still finishes with the full data.
		tmp.newFolder("a"); // the file cannot be opened
		add("a");
		add("b");
		waitFor("both tasks", () -> ended.size() == 2);
		assertEquals(1000, (int) ended.get("a"));
		assertEquals(0, (int) ended.get("b"));
		assertArrayEquals(data, saved("b"));
	}

	@Test
	public void pausedTaskResumesFromItsBlocks() throws Exception {
		serve();
		add("a");
		waitFor("both blocks written", () -> Arrays.equals(data, saved("a")));
		manager.pauseAll();
		assertEquals(DownloadManager.STATUS_PAUSED, manager.getTaskStatus("a"));
		waitFor("the paused threads", () -> !threadsAlive(false));
		assertTrue(manager.resumeTask("a"));
		waitFor("the task", () -> ended.containsKey("a"));
		// The server must log exactly three requests across the first run and the resumed one.
		assertEquals(3, server.requests.size());
		assertArrayEquals(data, saved("a"));
	}

	@Test
	public void rangesResumeFromTheirPositionsAndAfterAShortAnswer() throws Exception {
		respond("f", "0123456789");
		respond("g", "01234567"); // shorter than the ten bytes the thread asks for
		List<String> done = new CopyOnWriteArrayList<>();
		DownloadThread.DownloadListener listener = new DownloadThread.DownloadListener() {
			public void onFinished(DownloadThread task) {
				done.add(task.getName());
			}

			public void onError(int error) {
				done.add("error " + error);
			}
		};
		DownloadDispatcher task = new DownloadDispatcher(manager, "t", url("f"), tmp.getRoot().getPath(), "t", null);
		File out = tmp.newFile(), last = tmp.newFile(), shortAnswer = tmp.newFile();
		// the last block (6-9) resumed at 8; a block (0-4) with only its last byte left
		new DownloadThread(task, url("f"), last, 6, 8, 2, 10, listener).start();
		new DownloadThread(task, url("f"), out, 5, 4, 1, 10, listener).start();
		new DownloadThread(task, url("g"), shortAnswer, 10, 0, 1, 10, listener).start();
		waitFor("the short answer", () -> shortAnswer.length() == 8);
		respond("g", "0123456789");
		waitFor("three ranges", () -> done.size() == 3);
		assertFalse(done.toString(), done.stream().anyMatch(d -> d.startsWith("error")));
		// Only the bytes from position 8 are checked, where this thread resumed.
		assertEquals("89", new String(Files.readAllBytes(last.toPath())).substring(8));
		assertEquals("4", new String(Files.readAllBytes(out.toPath())).substring(4));
		assertEquals("0123456789", new String(Files.readAllBytes(shortAnswer.toPath())));
	}

	@Test
	public void retriesEndInAnErrorCode() throws Exception {
		List<Integer> errors = new CopyOnWriteArrayList<>();
		DownloadThread.DownloadListener listener = new DownloadThread.DownloadListener() {
			public void onFinished(DownloadThread task) {
			}

			public void onError(int error) {
				errors.add(error);
			}
		};
		File out = tmp.newFile();
		// No response file exists for "gone", so the server answers 404 with an empty body to
		// every try.
		new DownloadThread(null, url("gone"), out, -1, 0, 1, 10, listener).start();
		new DownloadThread(null, url("gone"), out, 5, 0, 1, 10, listener).start();
		waitFor("both threads to give up", () -> {
			// Interrupts on each poll so that the 22 tries finish within the wait.
			threadsAlive(true);
			return errors.size() == 2;
		});
		assertTrue(errors.containsAll(Arrays.asList(1003, 1004)));
		assertEquals(22, server.requests.size()); // 11 tries each
	}
}
