/*
 * Fetches a URI and either relays the answer to the caller or, in proxy mode, only writes a good
 * answer into a cache file. The static handle does the work and returns the status, which callers
 * can use to decide on a retry. The instance handle relays the request's own URI with no cache
 * file. Any exception is logged and yields 500.
 */
package com.ibm.notes.client.ccm.dialogs.websrv;

import com.ibm.notes.client.ccm.CCMLogger;
import com.ibm.notes.client.ccm.util.IOUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

public class ProxyHandler implements HttpHandler {
	private static final String CLASS_NAME = ProxyHandler.class.getName();
	private static final Logger logger = CCMLogger.getLogger();

	public static String context = "/proxy";

	public static int handle(HttpExchange exchange, URI requestURI,
			boolean isProxy, File cacheFile) throws IOException {
		OutputStream os = null;
		String target = requestURI.toString();
		try {
			HttpURLConnection con = IOUtils.openConnection(target);
			IOUtils.forwardRequestHeaders(exchange.getRequestHeaders(), con);

			if (con == null) {
				return HttpURLConnection.HTTP_INTERNAL_ERROR;
			}

			int status;
			// A failure to read the status counts as 500, and the steps below still run.
			try {
				status = con.getResponseCode();
			} catch (FileNotFoundException e) {
				status = HttpURLConnection.HTTP_INTERNAL_ERROR;
			} catch (IOException e) {
				status = HttpURLConnection.HTTP_INTERNAL_ERROR;
			}

			if (logger.isLoggable(Level.INFO)) {
				logger.logp(Level.INFO, CLASS_NAME, "handle", "status="
						+ status);
			}
			
			File cacheFileToBeSaved = null;
			// Only a 200 answer may be cached; on any other status the cache file passed on stays
			// null.
			if (status == HttpURLConnection.HTTP_OK) {
				cacheFileToBeSaved = cacheFile;
			}
			
			if(isProxy) {
				if (cacheFileToBeSaved != null) {
					String contentEncoding = con.getHeaderField("Content-Encoding");
					// A missing Content-Length reads as 0, so such an answer is not cached. A
					// Content-Encoding containing "gzip" is unpacked first, so the file holds
					// plain content.
					int length = con.getHeaderFieldInt("Content-Length", 0);
					if (length > 0) {
						InputStream is = con.getInputStream();
						if (contentEncoding != null && contentEncoding.contains("gzip")) {
							is = new GZIPInputStream(is);
						}
						IOUtils.copyStream(is, new FileOutputStream(cacheFileToBeSaved));
					}
				}
			}
			else {
				IOUtils.forwardResponseHeaders(exchange, con);
				// A 304 is sent with length -1, meaning no body. Other statuses use 0, which
				// streams the body chunked.
				exchange.sendResponseHeaders(status,
						status == HttpURLConnection.HTTP_NOT_MODIFIED ? -1 : 0);

				// HEAD request.
				if (exchange.getRequestMethod().equalsIgnoreCase("head")) {
					return status;
				}

				InputStream is = con.getInputStream();
				os = exchange.getResponseBody();
				IOUtils.copyStream(is, os, cacheFileToBeSaved, true);
			}
			return status;

		} catch (Exception e) {
			logger.logp(java.util.logging.Level.WARNING, CLASS_NAME, "handle",
					e.getMessage(), e);
		} finally {
			// The response body is closed on every path, proxy mode included, which ends the
			// exchange.
			if (exchange != null) {
				os = exchange.getResponseBody();
				os.close();
			}
		}
		return HttpURLConnection.HTTP_INTERNAL_ERROR;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		handle(exchange, exchange.getRequestURI(), false, null);
	}
}
