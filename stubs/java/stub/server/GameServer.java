// Stand-in for the game's server: a plain program (JDK only) bound to 127.0.0.1 that answers
// each request path with a response file from a folder and prints each request it gets.
// Path "/push/pull/" -> <folder>/push/pull (a directory -> its file "index"); the query never
// selects the file; no file -> 404, empty body. "<file>.headers" may hold extra "Name: value"
// lines. "Range: bytes=a-b" (or "a-") gets that part with 206, unless those lines hold
// "Accept-Ranges: none" (a server that does not take ranges). HEAD answers the headers only.
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GameServer {

	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final File folder;
	private HttpServer server;
	private ExecutorService executor;

	private GameServer(File folder) { this.folder = folder; }

	public static GameServer start(int port, File folder) throws IOException {
		GameServer gs = new GameServer(folder);
		gs.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		gs.executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "game-server");
			t.setDaemon(true);
			return t;
		});
		gs.server.setExecutor(gs.executor);
		gs.server.createContext("/", gs::handle);
		gs.server.start();
		return gs;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
			String line = "server <- " + method + " " + path + " ?" + (query == null ? "" : query) + " body=" + body;
			requests.add(line);
			System.out.println(line);

			File file = resolve(path);
			if (file == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			File headers = new File(file.getPath() + ".headers");
			if (headers.isFile()) {
				for (String h : Files.readAllLines(headers.toPath(), StandardCharsets.UTF_8)) {
					int colon = h.indexOf(':');
					if (colon > 0) {
						ex.getResponseHeaders().add(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
					}
				}
			}
			byte[] data = Files.readAllBytes(file.toPath());
			int code = 200;
			int from = 0;
			int to = data.length - 1;
			boolean ranges = !"none".equals(ex.getResponseHeaders().getFirst("Accept-Ranges"));
			String range = ranges ? ex.getRequestHeaders().getFirst("Range") : null;
			if (range != null && range.matches("bytes=\\d{1,9}-\\d{0,9}")) {
				String[] ab = range.substring(6).split("-", -1);
				from = Integer.parseInt(ab[0]);
				if (!ab[1].isEmpty()) {
					to = Math.min(to, Integer.parseInt(ab[1]));
				}
				if (from >= data.length || from > to) {
					ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
					ex.sendResponseHeaders(416, -1);
					return;
				}
				code = 206;
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
			}
			int length = to - from + 1;
			if (ranges) {
				ex.getResponseHeaders().set("Accept-Ranges", "bytes");
			}
			if ("HEAD".equals(method)) {
				ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
				ex.sendResponseHeaders(code, -1);
				return;
			}
			ex.sendResponseHeaders(code, length == 0 ? -1 : length);
			OutputStream out = ex.getResponseBody();
			out.write(data, from, length);
			out.close();
		} finally {
			ex.close();
		}
	}

	// the path without leading and trailing slashes, under the folder; a directory -> its "index"
	private File resolve(String path) throws IOException {
		String name = path == null ? "" : path.replaceAll("^/+", "").replaceAll("/+$", "");
		File file = name.isEmpty() ? folder : new File(folder, name);
		if (file.isDirectory()) {
			file = new File(file, "index");
		}
		String root = folder.getCanonicalPath() + File.separator;
		if (!file.isFile() || !file.getCanonicalPath().startsWith(root)) {
			return null;
		}
		return file;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) {
			bytes.write(buf, 0, n);
		}
		return bytes.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: GameServer <response folder> [port, default 8765]");
			System.exit(2);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
		File folder = new File(args[0]);
		start(port, folder);
		// runs until killed: the server's dispatcher thread keeps the program alive
		System.out.println("server: answering on http://127.0.0.1:" + port + "/ from " + folder.getAbsolutePath());
	}
}
