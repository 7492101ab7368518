/*
 * Serves HTTP on a fixed local port using Apache HttpCore, routing every request path to a
 * WebRequestHandler rooted at the given directory. run() is meant to execute on its own thread: it
 * builds the response interceptor chain and connection parameters once, then loops accepting
 * sockets and binding each one to a connection served by a separate daemon WorkerThread. stop()
 * shares the running flag and the server socket with that loop, and closing the socket unblocks
 * accept(), which then throws and ends run().
 */
package com.weldator.game.httpserver;

import com.weldator.game.net.AppUtil;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public final class EmbeddedHttpServer implements Runnable{
	private static String serverName = "WebServer";
	/**
	 * Set by run() and cleared by stop() from another thread; it is null before run() starts and
	 * after stop() has closed it.
	 */
	ServerSocket serverSocket = null;
	private boolean running = false;
	private int port = 7766;
	private String rootDir;
	
	
	public EmbeddedHttpServer(String rootDir){
		this.rootDir = rootDir;
	}
	
	/**
	 * Clearing the flag alone would leave run() blocked in accept(); closing the socket makes
	 * accept() throw an IOException, which run() catches to leave the loop.
	 */
	public final void stop(){
		running = false;
		if (serverSocket != null) {
			try {
				serverSocket.close();		
				serverSocket = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public final void run(){
		try {
			serverSocket = new ServerSocket(port);
			
			BasicHttpProcessor basicHttpProcessor = new BasicHttpProcessor();
			basicHttpProcessor.addInterceptor(new ResponseDate());
			// The Server header becomes the static name with "/1.1" appended.
			basicHttpProcessor.addInterceptor(new ResponseServer(serverName + "/1.1"));
			basicHttpProcessor.addInterceptor(new ResponseContent());
			basicHttpProcessor.addInterceptor(new ResponseConnControl());
			
			HttpService httpService = new HttpService(basicHttpProcessor,
					new DefaultConnectionReuseStrategy(),
					new DefaultHttpResponseFactory());
			
			HttpParams httpParams = new BasicHttpParams();
			// These parameters are bound to each accepted connection below, so every client socket
			// gets a 5000 ms read timeout and an 8192-byte buffer.
			httpParams.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5 * 1000)
					.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
					.setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK,
							false)
					.setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
					.setParameter(CoreProtocolPNames.ORIGIN_SERVER, "WebServer/1.1");
			
			httpService.setParams(httpParams);
			
			HttpRequestHandlerRegistry httpRequestHandlerRegistry = new HttpRequestHandlerRegistry();
			// The "*" pattern matches any request URI, so this one handler serves all paths.
			httpRequestHandlerRegistry.register("*", new WebRequestHandler(rootDir));
			
			httpService.setHandlerResolver(httpRequestHandlerRegistry);
			
			running = true;
			
			while (running && !Thread.interrupted()) {
				Socket socket = serverSocket.accept();
				AppUtil.logInfo();
				DefaultHttpServerConnection _conn = new DefaultHttpServerConnection();
				_conn.bind(socket, httpParams);
				
				Thread t = new WorkerThread(httpService, _conn);
				// Daemon workers do not keep the JVM alive once the non-daemon threads have ended.
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			running = false;
			e.printStackTrace();		
		} finally {
			try {
				if (serverSocket != null) {
					serverSocket.close();				
				}
			} catch (IOException e) {

			}
		}
	}

}
