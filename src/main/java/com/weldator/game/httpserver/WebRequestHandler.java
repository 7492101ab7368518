/*
 * Serves static files for an Apache HttpCore server. handle maps the request URI path onto a file
 * under rootDir and answers 200 with the file as the body, or 404 with a plain-text message. The
 * query string is dropped and the path percent-decoded first, and the resolved file must lie
 * inside rootDir.
 */
package com.weldator.game.httpserver;

import com.weldator.game.net.AppUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.net.URLDecoder;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

// 以 rootDir 下与请求路径对应的文件作答, 没有则 404
public final class WebRequestHandler implements HttpRequestHandler {
	private String rootDir;

	public WebRequestHandler(String rootDir) {
		this.rootDir = rootDir;
	}

	@Override
	public final void handle(HttpRequest request, HttpResponse response,
			HttpContext context) throws HttpException, IOException {
		String target = request.getRequestLine().getUri();
		// Only the path part names a file, so "/a.png?v=2" looks up "/a.png".
		int query = target.indexOf('?');
		if (query >= 0) {
			target = target.substring(0, query);
		}
		String path;
		try {
			// URLDecoder also turns '+' into a space; a malformed escape such as "%zz" throws, and
			// the raw path is then used as it is.
			path = URLDecoder.decode(target, "UTF-8");
		} catch (IllegalArgumentException e) {
			path = target;
		}
		AppUtil.logDebug();

		File root = new File(rootDir);
		File file = new File(root, path);
		// Appending the separator stops a sibling like "/data/www2" from passing a prefix test for
		// "/data/www". Comparing canonical paths rejects paths with ".." that resolve outside the
		// root. Directories and missing files also get 404.
		String rootPath = root.getCanonicalPath() + File.separator;
		if (!file.isFile() || !file.getCanonicalPath().startsWith(rootPath)) {
			AppUtil.logWarning();
			response.setStatusCode(HttpStatus.SC_NOT_FOUND);
			response.setEntity(new StringEntity("404 Not Found: " + path,
					ContentType.create("text/plain", "UTF-8")));
			return;
		}

		// The type is guessed from the file name's extension only; unknown extensions are sent as
		// generic binary.
		String mimeType = URLConnection.guessContentTypeFromName(file.getName());
		if (mimeType == null) {
			mimeType = "application/octet-stream";
		}
		response.setStatusCode(HttpStatus.SC_OK);
		response.setEntity(new FileEntity(file, ContentType.create(mimeType)));
	}
}
