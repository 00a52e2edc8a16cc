/*
 * Answers script requests from a per-locale cache directory and falls back to copies packed in the
 * bundle. It also refreshes that cache from the remote server. A request is reduced to a file name
 * and the request's locale. A cached file is served directly; otherwise the bundle's init copies
 * are tried. When nothing was served, or cache updates are switched on, the request is rebuilt as
 * a remote URL and fetched through ProxyHandler, which either relays the answer or only rewrites
 * the cache file.
 */
package com.ibm.notes.client.ccm.dialogs.websrv;

import com.ibm.notes.client.ccm.CCMLogger;
import com.ibm.notes.client.ccm.preference.Preferences;
import com.ibm.notes.client.ccm.util.IOUtils;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RemoteJavaScriptHandler extends PluginResourceHandler {
	private static final String CLASS_NAME = RemoteJavaScriptHandler.class
			.getName();
	private static final Logger logger = CCMLogger.getLogger();

	public RemoteJavaScriptHandler(String bundleId, String context) {
		// local resource handler
		super(bundleId, context);
		registerFiles(new File(Preferences.getBrowserCacheDir()));
	}

	public static String context = "/remote/js/";

	/**
	 * Walks the cache directory depth first and registers every existing entry, directories
	 * included, keyed by absolute path. This way handle can look up the files present at
	 * construction.
	 */
	private void registerFiles(File file) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				registerFiles(files[i]);
			}
		}
		registerFile(file);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		long start = new Date().getTime();
		final URI requestURI = exchange.getRequestURI();
		String path = requestURI.getPath();
		logger.logp(Level.INFO, CLASS_NAME, "handle",
				"handling " + requestURI);
		// The prefix is removed only when present, since this handler is also reached for other
		// paths.
		if (path.startsWith(context))
			path = path.substring(context.length());
		String query = requestURI.getQuery();
		String[] files = IOUtils.getFilePaths(path, query);
		if (files.length == 0) {
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
			return;
		}
		String file = files[0];
		{ // remove path
			// Keeps only the last path segment: "lib/a/b.js" becomes "b.js". A path ending in "/"
			// is left whole.
			int i = file.lastIndexOf("/");
			if (i >= 0 && i < file.length() - 1) {
				file = file.substring(i + 1);
			}
		}

		// locale
		Locale locale = IOUtils.getRequestLocale(exchange);
		String language = locale.getLanguage();
		if (language != null)
			language = language.toLowerCase(Locale.ENGLISH);
		String country = locale.getCountry();
		if (country != null)
			country = country.toLowerCase(Locale.ENGLISH);
		// A locale of English, United States gives "en-us"; a locale with no country gives just
		// "en".
		String localeDir = language + (country != null && country.length() != 0 ? "-" + country : "");

		// find cache file
		String fileSep = System.getProperty("file.separator");
		String filePath = Preferences.getBrowserCacheDir() + fileSep
				+ localeDir;
		File cacheFile = getRegisteredFile(filePath + fileSep + file);
		// Only the files found at start are registered; a file not cached yet is the one the fetch
		// below writes.
		if (cacheFile == null)
			cacheFile = new File(filePath + fileSep + file);
		InputStream in = null;

		if (cacheFile == null || !cacheFile.exists()) {
			// Bundle copies are tried from most to least specific. For "en-us" the order is
			// .../en-us/b.js, then .../en/b.js, then .../b.js. The middle step is skipped when the
			// locale has no country.
			String prefix = "/WEB-INF/js/js.cache.init/";
			in = openStream(prefix + localeDir + "/" + file, null);
			if (in == null && language != null && !language.equals(localeDir)) {
				in = openStream(prefix + language + "/" + file, null);
			}
			if (in == null) {
				in = openStream(prefix + file, null);
			}

			// The locale directory is created so that a later fetch can write the cache file into
			// it.
			new File(filePath).mkdirs();
		} else {
			logger.logp(Level.INFO, CLASS_NAME, "handle",
					"cacheFile found " + cacheFile);

			in = new FileInputStream(cacheFile);
		}

		if (in != null) {
			// The content type echoes the request's Accept header.
			exchange.getResponseHeaders().add("Content-Type",
					exchange.getRequestHeaders().getFirst("Accept"));
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
			IOUtils.copyStream(in, exchange.getResponseBody());
			if (logger.isLoggable(Level.INFO)) {
				long end = new Date().getTime();
				logger.logp(Level.INFO, CLASS_NAME, "handle",
						"Spent " + (end - start) + " ms to process " + file);
			}
		}

		// refresh the cache file if no cache file found, or update cache
		// upon request.
		if (in == null || Preferences.getUpdateCache()) {
			// For path "a/b.js" with query "v=1" the URL is "a/b.js?v=1", followed by the locale
			// parameters and "&etag=" with the stored etag.
			String remoteUrl = path + "?" +
					(query != null ? query : "")
					+
					// Locale
					IOUtils.getLocaleParms(localeDir)
					+
					"&etag=" + Preferences.get(Preferences.etag);

			if (logger.isLoggable(Level.INFO)) {
				logger.logp(Level.INFO, CLASS_NAME, "handle",
						remoteUrl + " missing from cache.");
			}
			// If content was already sent, the fetch runs in proxy mode and only rewrites the
			// cache file; otherwise its answer goes to the caller.
			refreshCache(exchange, remoteUrl, cacheFile, in != null);
		}
	}

	/**
	 * A path that begins with the name of the script server or resource URL preference has that
	 * leading name replaced by the preference's value. Other paths are returned unchanged.
	 */
	private String replaceVariables(final String path) {
		for (String key : new String[] {
				Preferences.scriptServerUrl, 
				Preferences.resourceUrl }) {
			if (path.startsWith(key)) {
				String val = (String) Preferences.get(key, true);
				return path.replaceFirst(key, val);
			}
		}
		return path;
	}

	private void refreshCache(HttpExchange exchange, String path, File cacheFile,
			boolean isProxy) throws IOException {
		try {
			path = replaceVariables(path);
			URI uri = new URI(path);
			int status = ProxyHandler.handle(exchange, uri, isProxy, cacheFile);
			if (status != HttpURLConnection.HTTP_OK
					&& status != HttpURLConnection.HTTP_NOT_MODIFIED) {
				// On a status other than 200 or 304 the fetch is retried once. The first "dojo.js"
				// becomes "main" and every ".js" is removed, so "x/dojo.js?v=1" becomes
				// "x/main?v=1".
				path = path.replaceFirst("dojo\\.js", "main").replaceAll(
						"\\.js", "");
				uri = new URI(path);
				ProxyHandler.handle(exchange, uri, isProxy, cacheFile);
			}
		} catch (URISyntaxException e) {

		} catch (IOException e) {

		}
		// A fetch that failed before it could answer (an address it can't form or open) leaves
		// the request without an answer: it gets an error.
		if (exchange.getResponseCode() == -1)
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_INTERNAL_ERROR, -1);
	}
}
