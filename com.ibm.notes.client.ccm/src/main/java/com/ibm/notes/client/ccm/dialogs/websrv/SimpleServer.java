/*
 * Runs one shared HTTP server on the loopback address, port 8080, and routes requests to handlers
 * by path. The longest matching context wins. Paths under /WEB-INF/js/ and /xsp.dojo.jar!/ are
 * served from bundles, /jsbridge/ and /proxy go to their own handlers, and anything else falls to
 * the remote script handler at "/". start does nothing while a server exists, and stop clears it
 * so start can create a new one.
 */
package com.ibm.notes.client.ccm.dialogs.websrv;

import com.ibm.notes.client.ccm.CCMLogger;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SimpleServer {
	private static final String CLASS_NAME = SimpleServer.class.getName();
	private static final Logger logger = CCMLogger.getLogger();

	static int port = 8080;
	static HttpServer server;

	public static void start() {
		if (server != null)
			return;
		try {
			// create a server bound to the loopback address and port
			server = HttpServer.create(new InetSocketAddress(
					InetAddress.getLoopbackAddress(), port), 0);
		} catch (IOException e) {
			logger.logp(Level.SEVERE, CLASS_NAME, "start",
					e.getMessage(), e);
			// If binding fails, the server stays null, so a later start tries again.
			return;
		}

		server.createContext(
				"/WEB-INF/js/",
				new PluginResourceHandler("com.ibm.notes.client.ccm", ""));
		server.createContext("/xsp.dojo.jar!/", new PluginResourceHandler(
				"com.ibm.xsp.dojo", "/xsp.dojo.jar!/"));

		server.createContext(DlgDataHandler.context, new DlgDataHandler());
		server.createContext(ProxyHandler.context, new ProxyHandler());

		server.createContext(
				"/",
				new RemoteJavaScriptHandler("com.ibm.notes.client.ccm", null));

		// run each request on its own thread
		server.setExecutor(new Executor() {
			// Each request runs on a new thread, so handlers may run at the same time.
			public void execute(Runnable command) {
				(new Thread(command)).start();
			}
		});
		server.start();
	}
	
	public static void stop() {
		if (server == null)
			return;
		server.stop(0);
		server = null;
	}

	public static int getPort() {
		// Starts the server if needed; the port is returned even when binding failed.
		start();
		return port;
	}
}
