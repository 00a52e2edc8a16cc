package com.ibm.notes.client.ccm.dialogs.websrv;

import com.ibm.notes.client.ccm.CCMLogger;
import com.ibm.notes.client.ccm.util.IOUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class PluginResourceHandler implements HttpHandler {
	private static final String CLASS_NAME = PluginResourceHandler.class
			.getName();
	private static final Logger logger = CCMLogger.getLogger();
	Bundle bundle;
	String virtualContext;
	private HashMap<String, File> mapPathToFile = new HashMap<String, File>();

	public PluginResourceHandler(String bundleId, String context) {
		bundle = Platform.getBundle(bundleId);
		virtualContext = context;
	}

	
	/**
	 * open resource file
	 * opens jarPrefix + path if a jar prefix is given, otherwise looks the
	 * path up in the bundle
	 * 
	 * @param path resource path
	 * @param jarPrefix jar url prefix, or null
	 * @return the opened stream, or null if the resource was not found
	 * @throws IOException
	 */
	protected InputStream openStream(String path, String jarPrefix)
			throws IOException {
		logger.logp(Level.INFO, CLASS_NAME, "openStream", "opening " + path
				+ " jarPrefix " + (jarPrefix != null ? jarPrefix : ""));

		InputStream in = null;
		URL url;
		if (jarPrefix != null)
			url = new URL(jarPrefix + path);
		else
			url = FileLocator.find(bundle, new Path(path), null);

		if (url != null) {
			logger.logp(Level.INFO, CLASS_NAME, "openStream", "opening URL "
					+ url);
			in = url.openStream();
			if (in != null) {
				logger.logp(Level.INFO, CLASS_NAME, "openStream",
						"opened successfully. " + in);
			}
		}
		return in;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		final URI requestURI = exchange.getRequestURI();
		final String path = requestURI.getPath();

		String jarPrefix = null;
		
		/*
		 * if path looks like /jarPath/a.jar!/b/c/abc.js, we want this handler
		 * to opens resources from the bundle containing a.jar, so let's find
		 * the jar file, form the jar prefix like
		 * 	jar:file:/C:/CCMDevNote/Debug/plugins/com.ibm.prod.nsfutilities_1.0.0.201210121818.jar!/
		 * and then open resource with JarURLConnection
		 * 
		 * for example, we know for sure when we get path like /xsp.dojo.jar!/xsp/extlib/form/structure/ui/ie-region.js,
		 * it is part of xsp.dojo plugin, therefore we can translate the path to a jar url like 
		 * 	jar:file:/C:/CCMDevNote/Debug/plugins/com.ibm.xsp.dojo_1.0.0.v201201020610.jar!
		 * then open a stream from that jar url, like 
		 * 	jar:file:/C:/CCMDevNote/Debug/plugins/com.ibm.xsp.dojo_1.0.0.v201201020610.jar!/xsp/extlib/form/structure/ui/ie-region.js
		 */
		
		int idx = path.indexOf("!/");
		if (idx > 0) {
			String jarPath = path.substring(0, idx);
			
			Path bundlePath = new Path(jarPath);
			URL url = FileLocator.find(bundle, bundlePath, null);
			if (url == null) {
				exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
				return;
			}
			url = FileLocator.resolve(url);
			jarPrefix = "jar:" + url.toString() + "!/";
		}

		String[] files = IOUtils.getFilePaths( path.substring(virtualContext.length()), requestURI.getQuery()); 
		if (files.length > 0 && files[0].endsWith(".js")) {
			exchange.getResponseHeaders().add("Content-Type",
					"text/javascript; charset=UTF-8");
		}

		exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
		OutputStream os = exchange.getResponseBody();
		for (String file : files) {
			InputStream in = openStream(file, jarPrefix);
			IOUtils.copyStream(in, os, false);
		}
		os.close();
	}

	protected void registerFile(File file) {
		if (file != null && file.exists()) {
			String key = file.getAbsolutePath();
			mapPathToFile.put(key, file);
		}
	}

	protected File getRegisteredFile(String path) {
		File file = null;
		String key = new File(path).getAbsolutePath();
		if (key != null) {
			file = mapPathToFile.get(key);
		}
		return file;
	}	
}
