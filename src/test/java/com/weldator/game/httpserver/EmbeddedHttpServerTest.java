package com.weldator.game.httpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.weldator.game.TestSupport;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmbeddedHttpServerTest extends TestSupport {

	private static HttpURLConnection get(String path) throws IOException {
		// "Connection: close" gives each request its own connection. Calling getResponseCode sends
		// the request here, so a refused connection throws inside the caller's retry loop.
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:7766" + path).openConnection();
		conn.setRequestProperty("Connection", "close");
		conn.getResponseCode();
		return conn;
	}

	@Test
	public void gameServesItsFilesUntilClosed() throws Exception {
		File assets = new File(startApp().getFilesDir(), "assets");
		assets.mkdirs();
		byte[] page = "<p>斗地主</p>".getBytes("UTF-8");
		Files.write(new File(assets, "index.html").toPath(), page);

		HttpURLConnection conn = null;
		// The server comes up in the background, so connecting is retried every 50 ms, up to 100
		// times (about 5 s), before the last refusal is rethrown.
		for (int i = 0; conn == null; i++) {
			try {
				conn = get("/assets/index.html");
			} catch (ConnectException notYet) {
				if (i == 100) throw notYet;
				Thread.sleep(50);
			}
		}
		assertEquals(200, conn.getResponseCode());
		assertEquals(page.length, conn.getContentLength());
		assertEquals(new String(page, "UTF-8"), new String(conn.getInputStream().readAllBytes(), "UTF-8"));
		assertEquals("WebServer/1.1", conn.getHeaderField("Server"));
		assertNotNull(conn.getHeaderField("Date"));
		assertEquals(404, get("/missing.html").getResponseCode());

		stopApps();
		// the listening socket goes once the blocked accept() has been woken
		for (int i = 0;; i++) {
			try {
				new Socket("127.0.0.1", 7766).close();
			} catch (ConnectException closed) {
				break;
			}
			// Allows about one second (20 tries of 50 ms) for the port to stop accepting.
			if (i == 20) fail("the port answered after the game closed");
			Thread.sleep(50);
		}
	}
}
