/*
 * Thread that serves one HTTP server connection. It hands the connection to the shared HttpService
 * for one request and response per pass, each with a fresh context, until the peer closes it, the
 * thread is interrupted, or an error occurs. The connection is then shut down.
 */
package com.weldator.game.httpserver;

import com.weldator.game.net.AppUtil;

import java.io.IOException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpService;

// 处理一个连接上的请求, 直到连接关闭
public final class WorkerThread extends Thread {
	private final HttpService httpService;
	private final HttpServerConnection conn;

	public WorkerThread(HttpService httpService, HttpServerConnection conn) {
		super();
		this.httpService = httpService;
		this.conn = conn;
	}

	@Override
	public final void run() {
		AppUtil.logDebug();
		try {
			while (!Thread.interrupted() && conn.isOpen()) {
				httpService.handleRequest(conn, new BasicHttpContext());
			}
		} catch (ConnectionClosedException e) {
			AppUtil.logDebug();
		} catch (IOException e) {
			AppUtil.logWarning();
		} catch (HttpException e) {
			AppUtil.logWarning();
		} finally {
			try {
				// Runs on every exit path; a failure while shutting down is ignored because the
				// thread is ending anyway.
				conn.shutdown();
			} catch (IOException e) {
			}
		}
	}
}
