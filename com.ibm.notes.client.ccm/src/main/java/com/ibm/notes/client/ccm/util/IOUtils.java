/*
 * Static helpers for a desktop client that reaches a remote server through a local proxy. They
 * copy streams, write and read JSON, turn upload responses into link arrays, rewrite and open
 * URLs, parse queries and locales, and forward headers between a local HttpExchange server and
 * outbound HttpURLConnections. openConnection passes every URL through fixUrl, which reads server
 * URLs from Preferences and turns paths under the proxy context into absolute http(s) URLs;
 * loadXML and getServiceUrl build on it. Shared state is the logger, the socket factory captured
 * at class load, and Preferences, which forwardResponseHeaders updates with the etag.
 */
package com.ibm.notes.client.ccm.util;

import com.ibm.notes.client.ccm.CCMLogger;
import com.ibm.notes.client.ccm.dialogs.websrv.ProxyHandler;
import com.ibm.notes.client.ccm.preference.Preferences;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.json.JSON;
import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class IOUtils {
	private static final String CLASS_NAME = IOUtils.class.getName();
	private static final Logger logger = CCMLogger.getLogger();

	/**
	 * MAXLINKS is the length of the array that getLinkFromUploadResponse returns, and DOWNLOAD,
	 * VIEW, SMART and EDITHTML are slot indexes into it, so each of them must stay below MAXLINKS.
	 */
	public static final int MAXLINKS = 4;
	public static final int DEFAULT_LINKS = 3;
	public static final int DOWNLOAD= 0;
	public static final int VIEW = 1;
	public static final int SMART = 2;
	public static final int EDITHTML = 3;

	/**
	 * <p>Utilities for reading/writing streams<p>
	 **/
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		// Closes the output once the copy ends, and writes no mirror file.
		copyStream(in,out,null,true);
	}

	public static void copyStream(InputStream in, OutputStream out, boolean closeOut) throws IOException {
		copyStream(in,out,null,closeOut);
	}

	/**
	 * The read loop stops when read returns 0 or -1. The input and the mirror file are always
	 * closed at the end, also when the copy fails, but the output only when closeOut is set.
	 */
	public static void copyStream(InputStream in, OutputStream out, File writeTo, boolean closeOut) throws IOException {
		// Each pass moves at most 1024 bytes, the same chunk going to both the output and the
		// mirror file.
		byte[] buf = new byte[1024];
		int len;
		FileOutputStream writeOut = null;

		// If the mirror file can't be created or opened, the error is swallowed and writeOut stays
		// null, so the copy goes on without a mirror.
		if(writeTo != null) {
		   try {
		      if(!writeTo.exists())
		         writeTo.createNewFile();
		      writeOut = new FileOutputStream(writeTo);
		   }
		   catch(IOException e) {}
		}

		try {
			while(0 < (len = in.read(buf))) {

				out.write(buf,0,len);

				// A failed mirror write is ignored for that chunk only, so the main copy is never
				// broken by the mirror, and later chunks are still tried.
				try {
					if(writeOut != null)
						writeOut.write(buf,0,len);
				}
				catch(IOException e) {}
			}

			// The flush happens even when closeOut is false, so a caller that keeps the stream
			// open still sees all copied bytes.
			out.flush();
			if(closeOut) {
				out.close();
			}
		}
		finally {
			in.close();
			if(writeOut != null) {
				try {
					writeOut.close();
				}
				catch(IOException e) {}
			}
		}
	}

	/**
	 * <p>
	 * Convert Java objects to JSON format.  Converts String, Integer, Boolean, other numbers, null, Object[], Map
	 * and objects with public fields. Strings and keys are escaped, so quotes, backslashes and line breaks in
	 * names and texts keep the JSON valid.
	 */
	@SuppressWarnings("boxing")
	public static void toJson(Object obj, final PrintWriter out) {
		if(obj instanceof String)
			out.print(jsonString((String)obj));
		else if(obj instanceof Integer)
			out.print((Integer)obj);
		else if(obj instanceof Object[]) {
			// Elements are joined with commas; the line breaks from println are plain JSON
			// whitespace. Example: {"a", 1} prints [, then "a",1, then ].
			out.println("[");

			int count = 0;
			for(Object rec : (Object[])obj) {
				if(0 != count++)
					out.print(',');
				toJson(rec, out);
			}

			out.println("]");
		}
		else if(obj instanceof Map) {
			Map<?,?> mapObj = (Map<?,?>)obj;
			out.println("{");

			int count = 0;
			// Pairs come out in the map's own key order, and each key passes through
			// String.valueOf, so a null key is written as "null".
			for(Object attrName : mapObj.keySet()) {
				if(0 != count++)
					out.print(',');

				out.print(jsonString(String.valueOf(attrName))+":");
				toJson((mapObj.get(attrName)), out);
			}

			out.println("}");
		}
		// Written as they are: a Boolean or Number would go to the public-fields branch, whose static
		// fields (Boolean.TRUE holds itself) it would follow without end.
		else if(obj == null || obj instanceof Boolean || obj instanceof Number)
			out.print(String.valueOf(obj));
		else {
			// getFields returns every public field, inherited and static ones included, so static
			// fields are written as members as well.
			Field[] fields = obj.getClass().getFields();

			// An object with no public fields is printed as its toString text, without quotes.
			if(0 == fields.length)
				out.print(String.valueOf(obj));
			else {
				out.println("{");

				int attrCount = 0;
				for(Field field : fields) {
					if(0 != attrCount++)
						out.print(',');

					String attrName = field.getName();

					// Field names are Java identifiers, which hold no quotes or backslashes, so
					// they are written without escaping.
					out.print("\""+attrName+"\":");

					try {
						toJson(field.get(obj),out);
					}
					catch(IllegalArgumentException e) {}
					catch(IllegalAccessException e) {}
				}

				out.println("}");
			}
		}
	}

	private static String jsonString(String s) {
		// The backslash is escaped first, so the backslashes added for quotes and control
		// characters are not doubled. Example: a"b becomes "a\"b".
		return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
				.replace("\t", "\\t") + '"';
	}

	/**
	 * Flushes but never closes the writer, so the caller's stream stays open; if UTF-8 can't be
	 * used, the platform default encoding is used instead.
	 */
	public static void toJson(Object obj, OutputStream out) {
		OutputStreamWriter buf = null;
		try {
			buf = new OutputStreamWriter(out,"UTF-8");
		}
		catch(Exception e) {
			logger.logp(Level.INFO,CLASS_NAME, "toJson", "failed to create OutputStreamWriter with UTF-8 encoding.", e);
			buf = new OutputStreamWriter(out);
		}
		PrintWriter writer = new PrintWriter(buf);

		toJson(obj,writer);

		writer.flush();
	}

	/**
	 * Gives the parsed top-level object, or null after a logged warning when parsing fails or the
	 * input is null.
	 */
	public static Map<String,Object> fromJson(InputStream in) {
		try {
			return (JSONObject)JSON.parse(in);
		}
		catch(NullPointerException e)
		{
			logger.logp(Level.WARNING,CLASS_NAME, "fromJson", e.getMessage(), e);
		}
		catch(JSONException e)
		{
			logger.logp(Level.WARNING,CLASS_NAME, "fromJson", e.getMessage(), e);
		}
		return null;
	}

	@SuppressWarnings("boxing")
	public static int[] toArray(Object jsonArrayObj) {
		JSONArray jsonArray = (JSONArray)jsonArrayObj;

		Integer[] resultsAsInt = new Integer[jsonArray.length()];
		jsonArray.toArray(resultsAsInt);

		int[] results = new int[resultsAsInt.length];
		for(int ai = 0; ai < results.length; ai++)
			results[ai] = resultsAsInt[ai];

		return results;
	}

	public static String[] toStringArray(Object jsonArrayObj) {
		JSONArray jsonArray = (JSONArray)jsonArrayObj;

		String[] results = new String[jsonArray.length()];
		jsonArray.toArray(results);

		return results;
	}

	/**
	 * The content type picks the parser: XML is read as a DOM, text/html has its body read as
	 * JSON, and any other type gives an array of MAXLINKS nulls. Slots whose relation is never
	 * found stay null.
	 */
	public static String[] getLinkFromUploadResponse(InputStream in, String contentType)
			throws IOException, SAXException{
		String[] links = new String[MAXLINKS];
		String tag = null;
		if(contentType.contains("xml")) {

			// External general and parameter entities and external DTD loading are turned off, so
			// parsing reads only the response stream itself.
			DOMParser parser = new DOMParser();
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.parse(new InputSource(in));
			Document doc = parser.getDocument();
			NodeList linkNodes = doc.getElementsByTagName("link");

			// In this branch a later link with the same relation overwrites an earlier one in its
			// slot.
			for(int li = 0; li < linkNodes.getLength(); li++) {
				Node link = linkNodes.item(li);

				// A link element without a rel attribute matches none of the relations below.
				Node relNode = link.getAttributes().getNamedItem("rel");
				String rel = (null != relNode) ? relNode.getNodeValue() : null;


				if("via".equalsIgnoreCase(rel) || "alternate".equalsIgnoreCase(rel)) {
					Node node = link.getAttributes().getNamedItem("href");

					if(null != node)
						links[IOUtils.VIEW] = node.getNodeValue();

				}
				else if ("enclosure".equalsIgnoreCase(rel)) {
					Node node = link.getAttributes().getNamedItem("href");

					if(null != node)
						links[IOUtils.DOWNLOAD] = node.getNodeValue();
				}
				else if ("edit".equalsIgnoreCase(rel)) {
					Node node = link.getAttributes().getNamedItem("href");

					if(null != node)
						links[IOUtils.EDITHTML] = node.getNodeValue();
				}
			}


			// The first entry that holds a td:uuid element with text sets the tag, and the scan
			// stops there.
			NodeList nodes = doc.getElementsByTagName("entry");
			for(int i = 0; i < nodes.getLength(); i++) {
				Element element = (Element)nodes.item(i);

				Node node = element.getElementsByTagName("td:uuid").item(0);

				if(null != node) {
					tag = node.getTextContent();
					if(tag != null)
						break;
				}
			}
		}
		else if (contentType.contains("text/html")) {
			// The HTML form carries the JSON in the body with quotes escaped as &quot;, so they
			// are unescaped before parsing.
			Pattern bodyPattern = Pattern.compile("(.*)<body>(.*)</body>", Pattern.DOTALL);
			// Both groups are greedy, so group 2 runs from the last literal <body> to the last
			// </body>; a body tag with attributes does not match, and then no links are read.
			Matcher bodyMatch = bodyPattern.matcher(readString(in));
			if(bodyMatch.find()){
				// Only &quot; is turned back into a quote; any other entity stays in the text.
				String body = bodyMatch.group(2).replaceAll("&quot;", "\"");
				Map<String,Object> jsonResult = IOUtils.fromJson(new ByteArrayInputStream(body.getBytes("UTF-8")));
				// A body that is not JSON, or lacks links or extensions, gives no links.
				JSONArray jsonLinks = (null != jsonResult) ? (JSONArray)jsonResult.get("links") : null;
				// A JSONException, for example from a link without rel or href, ends the scan but
				// keeps the links and tag found so far.
				try {
					for(int l = 0; null != jsonLinks && l < jsonLinks.length(); l++) {
						JSONObject link = jsonLinks.getJSONObject(l);
						String rel = link.getString("rel");
						// Here VIEW keeps the first via or alternate href, while DOWNLOAD and
						// EDITHTML take the last one seen.
						if("via".equalsIgnoreCase(rel) || "alternate".equalsIgnoreCase(rel)) {
							if(null == links[IOUtils.VIEW])
								links[IOUtils.VIEW] = link.getString("href");
						}
						else if ("enclosure".equalsIgnoreCase(rel)) {
							links[IOUtils.DOWNLOAD] = link.getString("href");
						}
						else if ("edit".equalsIgnoreCase(rel)) {
							links[IOUtils.EDITHTML] = link.getString("href");
						}
					}

					JSONArray jsonExtensions = (null != jsonResult) ? (JSONArray)jsonResult.get("extensions") : null;
					for(int e = 0; null != jsonExtensions && e < jsonExtensions.length(); e++) {
						JSONObject extension = jsonExtensions.getJSONObject(e);
						// The first non-null child of the first td:uuid extension becomes the tag,
						// and both loops stop there.
						if("td:uuid".equalsIgnoreCase(extension.getString("name"))) {
							JSONArray tdUuids = (JSONArray)extension.get("children");
							for(int u = 0; u < tdUuids.length(); u++) {
								tag = tdUuids.getString(u);
								if(null != tag)
									break;
							}
						}
						if(null != tag)
							break;
					}
				}
				catch(JSONException e){}
			}
		}

		if(null != tag ) {
			// When the tag holds braces, only the text between them is kept: for x{abc}, nsStart
			// is 2 and nsEnd is 5, which gives abc. Without a brace, indexOf gives -1, nsStart
			// becomes 0, and the whole tag is used.
			int nsStart = tag.indexOf("{")+"{".length();
			int nsEnd = tag.indexOf("}");

			if(0 < nsStart && 0 < nsEnd && nsEnd > nsStart) {
				tag = tag.substring(nsStart, nsEnd);
			}

			// The SMART link is built only when a tag was found; action and server parameters are
			// always appended at the end.
			links[IOUtils.SMART] = "ibmscp" + "://" + "com.ibm.connections"
					+ "/files" + "?uid=" + tag;

			// For library type 2 with a non-empty library id, the library and community ids go in
			// before the action.
			if(2 == Preferences.getLibraryType()) {
				String libraryId = Preferences.getLibraryId();

				if(0 != libraryId.length()) {
					links[IOUtils.SMART] += ("&libraryuid="+ libraryId
							+ "&communityuid=" + Preferences.get(Preferences.communityId));
				}
			}

			links[IOUtils.SMART] += ("&action=" + "Open"
					+ "&accountserver=" + Preferences.getServerUrl());
		}
		return links;
	}

	private static String readString(InputStream in) {
		// The \A delimiter matches only at the start of input, so next() returns the whole stream,
		// read with the platform default charset; an empty stream gives "".
		java.util.Scanner s = new java.util.Scanner(in).useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	public static String getErrorFromUploadResponse(InputStream response) {
		return null;
	}

	/**
	 * Only server-relative URLs, those starting with '/', are rewritten; any other URL is returned
	 * unchanged.
	 */
	private static String fixUrl(String url) throws MalformedURLException {
		if(!url.startsWith("/"))
			return url;

		if(logger.isLoggable(Level.INFO))
			logger.logp(Level.INFO,CLASS_NAME, "fixUrl", "url before fixUrl "+url);

		// The main server is the default target; if the first file the URL names ends in .js or
		// .css, the script server is used instead.
		String server = Preferences.getServerUrl();

		// scripts and stylesheets are served by the script server
		try {
			URI uri = new URI(url);
			// getFilePaths reads an include= query value when there is one, so for a combined
			// request the first included module decides the server.
			String[] urlPaths = IOUtils.getFilePaths(uri.getPath(), uri.getQuery());

			if(0 < urlPaths.length) {
				String urlPath = urlPaths[0];

				if(urlPath.endsWith(".js") || urlPath.endsWith(".css"))
					server = Preferences.getScriptServerUrl();
			}
		}
		catch(URISyntaxException e) {}

		// URLs under the proxy context carry the target scheme and host in their path; other
		// relative URLs fall to the else branch at the end.
		String proxy = ProxyHandler.context;

		if(url.startsWith(proxy)) {
			String proxiedHost = null;
			String proxiedPort = null;
			String proxiedType = null;

			StringTokenizer tokens = new StringTokenizer(server, "/");

			while(tokens.hasMoreTokens()) {
				String token = tokens.nextToken();

				if("http:".equals(token)
						|| "https:".equals(token)) {
					proxiedType = token.substring(0,token.length()-1);

					if(tokens.hasMoreTokens()) {
						String proxiedHostPort = tokens.nextToken();
						StringTokenizer hostPortTokens = new StringTokenizer(proxiedHostPort, ":");
						if(hostPortTokens.hasMoreTokens())
							proxiedHost = hostPortTokens.nextToken();
						if(hostPortTokens.hasMoreTokens())
							proxiedPort = hostPortTokens.nextToken();
					}
					break;
				}
			}

			if(url.startsWith(proxy+"//")) {
				String originalUrl = url.substring((new String(proxy+"//")).length());

				if(!originalUrl.startsWith("/"))
					originalUrl = "/"+originalUrl;

				if(null != proxiedType && null != proxiedHost)
					url = proxy+"/"+proxiedType+"/"+proxiedHost
							+ ((null != proxiedPort) ? (":"+proxiedPort) : "")
							+ originalUrl;
			}

			// The URL is rebuilt from the first http or https path token on; tokens before it, the
			// proxy context among them, are dropped. If no such token is found, the URL stays as
			// it is.
			StringBuffer fixedUrl = new StringBuffer();
			tokens = new StringTokenizer(url,"/");

			while(tokens.hasMoreTokens()) {
				String token = tokens.nextToken();

				if("https".equals(token)
						|| "http".equals(token)) {
					fixedUrl.append(token);
					fixedUrl.append("://");

					if(tokens.hasMoreTokens()) {
						String proxyServer = tokens.nextToken();
						String proxyHost = null;
						String proxyPort = null;

						// The host and port in the path may be split by an encoded %3A or by a
						// plain colon.
						int proxyIndex = proxyServer.indexOf("%3A");

						if(0 < proxyIndex) {
							proxyHost = proxyServer.substring(0,proxyIndex);
							proxyPort = proxyServer.substring(proxyIndex+3);
						}
						else {
							proxyIndex = proxyServer.indexOf(':');

							if(0 < proxyIndex) {
								proxyHost = proxyServer.substring(0,proxyIndex);
								proxyPort = proxyServer.substring(proxyIndex+1);
							}
						}

						fixedUrl.append(proxiedHost);

						logger.logp(Level.INFO,CLASS_NAME, "fixUrl", "domainInUrl " + proxyHost + "\n") ;
						logger.logp(Level.INFO,CLASS_NAME, "fixUrl", "portInUrl " + proxyPort + "\n") ;
						logger.logp(Level.INFO,CLASS_NAME, "fixUrl", "domain " + proxiedHost + "\n") ;
						logger.logp(Level.INFO,CLASS_NAME, "fixUrl", "port " + proxiedPort + "\n") ;

						if(null == proxyHost || !proxyHost.equals(proxiedHost)) {
							if(null != proxiedPort && 0 < proxiedPort.length()) {
								fixedUrl.append(":");
								fixedUrl.append(proxiedPort);
							}
						}
						else {
							if(null != proxyPort && 0 < proxyPort.length()) {
								fixedUrl.append(":");
								fixedUrl.append(proxyPort);
							}
						}

						// StringTokenizer skips empty tokens, so repeated and trailing slashes are
						// lost when the rest of the path is joined again.
						while(tokens.hasMoreTokens()) {
							fixedUrl.append('/');
							fixedUrl.append(tokens.nextToken());
						}
					}
				}
			}

			if(0 < fixedUrl.length())
				url = fixedUrl.toString();
		}
		else
			url = Preferences.getScriptServerUrl()+url;

		if(logger.isLoggable(Level.INFO))
			logger.logp(Level.INFO,CLASS_NAME, "fixUrl", "url after fixUrl "+url);

		return url;
	}

	/**
	 * Taken once when the class loads, and then set on every HTTPS connection that openConnection
	 * opens.
	 */
	private static SSLSocketFactory sslFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

	public static HttpURLConnection openConnection( String url)
			throws MalformedURLException, IOException {

		// The connection is only created here, not connected, so callers can still add request
		// properties.
		url = fixUrl(url);

		if(logger.isLoggable(Level.INFO))
			logger.logp(Level.INFO,CLASS_NAME, "openConnection", "fixUrl returned url "+url);

		HttpURLConnection urlCon = (HttpURLConnection)(new URL(url)).openConnection();

		if(urlCon instanceof HttpsURLConnection){
			((HttpsURLConnection)urlCon).setSSLSocketFactory(sslFactory);
		}
		if(logger.isLoggable(Level.INFO))
			logger.logp(Level.INFO,CLASS_NAME, "openConnection", "openConnection() returned "+urlCon);

		return urlCon;
	}

	/**
	 * Turns a dotted module name into a path and keeps the extension: a.b.c.js becomes a/b/c.js,
	 * and a.b.js.uncompressed.js becomes a/b.js.uncompressed.js. Names not ending in .js are
	 * returned unchanged.
	 */
	protected static String moduleToPath(final String module) {
		final String UNCOMPRESSED = ".js.uncompressed.js", JAVASCRIPT = ".js";
		if(!module.endsWith(JAVASCRIPT)){return module;}

		int ext = module.endsWith(UNCOMPRESSED) ? UNCOMPRESSED.length() : JAVASCRIPT.length();
		int dot = module.length() - ext;
		return module.substring(0,dot).replaceAll("\\.","/") + module.substring(dot);
	}

	/**
	 * Example: path /r/ctx/combo with query include=a.b.js~c.d.js&x=1 gives /r/ctx/a/b.js and
	 * /r/ctx/c/d.js. Without include, the last path segment is used; a path with no '/' gets an
	 * empty context root.
	 */
	public static String[] getFilePaths(String url, String query) {
		int pathOffset = url.lastIndexOf('/');
		String contextRoot = url.substring(0,pathOffset+1);
		String filePath = url.substring(pathOffset+1);

		final String INCLUDE_ATTRIBUTE = "include=";
		int qofs = query != null ? query.indexOf(INCLUDE_ATTRIBUTE) : -1;
		if(0 <= qofs) {
			int vofs = qofs + INCLUDE_ATTRIBUTE.length();
			int vend = query.indexOf('&', vofs);
			if(0> vend) vend = query.length();
			filePath = query.substring(vofs, vend);
		} //work around for "include"

		String[] filePathElements = filePath.split("~");

		for(int feIndex = 0; feIndex < filePathElements.length; feIndex++) {
			filePathElements[feIndex] = contextRoot+moduleToPath(filePathElements[feIndex]);
		} //compute Urls

		return filePathElements;
	}

	public static String getProxiedUrl(String url) {
		return ProxyHandler.context + url.replaceFirst("://", "/");
	}

	public static Document loadXML(String url)
			throws MalformedURLException, IOException, ParserConfigurationException, SAXException {
		HttpURLConnection con = IOUtils.openConnection(url);
		// The Accept header must be added before getInputStream, which sends the request; setting
		// it after the connection is made throws IllegalStateException.
		con.addRequestProperty("Accept", "application/atom+xml");
		InputStream in = con.getInputStream();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		Document doc = factory.newDocumentBuilder().parse(in);

		in.close();
		return doc;
	}

	/**
	 * Overwrites or creates the file with the UTF-8 bytes of data, and closes it even when the
	 * write fails.
	 */
	public static void saveFile(String path, String data) throws UnsupportedEncodingException, IOException {
		FileOutputStream out = new FileOutputStream(path);
		try {
			out.write(data.getBytes("UTF-8"));
		}
		finally {
			out.close();
		}
	}

	public static Map<String,String> splitQuery(URI uri) {
		Map<String,String> resultParms = new HashMap<String,String>();

		// The raw query is split, so an encoded '&' or '=' stays inside its value, and each part is
		// decoded once.
		String query = uri.getRawQuery();
		// Pairs need a key before '=', so a or =v alone is skipped, and for a repeated key the
		// last value wins. Example: q=a%26b&x=1 gives q=a&b and x=1.
		if(null != query) {
			for(String keyValue : query.split("&")) {
				int ofs = keyValue.indexOf('=');

				if(0 < ofs) {
					try
					{
						resultParms.put(
								URLDecoder.decode(keyValue.substring(0, ofs), "UTF-8"),
								URLDecoder.decode(keyValue.substring(ofs+1), "UTF-8")
						);
					}
					catch(UnsupportedEncodingException e1) {}
				}
			}
		}
		return resultParms;
	}

	/**
	 * Keeps header order and ignores weights: en-US,de;q=0.8 gives en_US then de. An empty entry
	 * has no tokens and is skipped.
	 */
	public static Locale[] getAcceptLanguages(final HttpExchange exchange) {
		ArrayList<Locale> locales = new ArrayList<Locale>();

		String acceptedLanguages = exchange.getRequestHeaders().getFirst("Accept-Language");

		if(null != acceptedLanguages) {
			for(StringTokenizer locale = new StringTokenizer(acceptedLanguages, ",");
			    locale.hasMoreTokens();)
			{
				// The quality weight (";q=0.8") and the spaces around an entry are dropped.
				String language = locale.nextToken().split(";")[0].trim();
				if(null != language) {
					StringTokenizer localeParms = new StringTokenizer(language, "-");

					if(localeParms.hasMoreTokens()) {
						String lang = localeParms.hasMoreTokens() ? localeParms.nextToken() : null;
						String country = localeParms.hasMoreTokens() ? localeParms.nextToken() : null;
						String variant = localeParms.hasMoreTokens() ? localeParms.nextToken() : null;

						Locale loc = null;
						if(null != lang && null != country && null != variant)
							loc = new Locale(lang, country, variant);
						else if(null != lang && null != country)
							loc = new Locale(lang, country);
						else if(null != lang)
							loc = new Locale(lang);

						if(null != loc)
							locales.add(loc);
					}
				}
			}
		}

		logger.logp(Level.INFO,CLASS_NAME, "getAcceptLanguages", "locales: "+locales);
		return locales.toArray(new Locale[0]);
	}

	/**
	 * A lang query parameter, with country if present, comes first; after it the first
	 * Accept-Language locale, and last the JVM default, so the result is never null.
	 */
	public static Locale getRequestLocale(final HttpExchange exchange) {
		Locale locale = null;
		Map<String,String> parms = splitQuery(exchange.getRequestURI());
		String lang = parms.get("lang");
		if(null != lang) {
			String country = parms.get("country");
			if(null != country)
				locale = new Locale(lang,country);
			else
				locale = new Locale(lang);
		}

		if(null == locale) {
			Locale[] accepted = IOUtils.getAcceptLanguages(exchange);
			if(0 < accepted.length)
				locale = accepted[0];
		}

		if(null == locale)
			locale = Locale.getDefault();

		logger.logp(Level.INFO,CLASS_NAME, "getRequestLocale", "locale: "+(null != locale ? locale.toString() : ""));
		return locale;
	}

	public static boolean isSecure(String url) {
		// Requires a URL of at least five characters, since the first five are compared without a
		// length check.
		return "https".equalsIgnoreCase(url.substring(0, 5));
	}

	/**
	 * Takes two letters for the language and the characters at 3 to 5 for the country: de_CH gives
	 * &lang=de&country=CH, fr gives &lang=fr, and anything shorter than two characters gives en
	 * and us.
	 */
	public static String getLocaleParms(String locale) {
		if(locale.length() < 2)
			return "&lang=en&country=us";

		String localeParms = "&lang="+locale.substring(0,2);
		if(5 <= locale.length())
			localeParms += "&country="+locale.substring(3,5);

		return localeParms;
	}

	/**
	 * Returns "" when the configuration can't be loaded and null when nothing matches. In the
	 * first entry whose title matches the name, ignoring case, it takes the first link whose rel
	 * ends in ssl exactly when the script server uses https.
	 */
	private static String getServiceUrl(String serviceName) {
		Document configDoc = null;

		try {configDoc = loadXML(Preferences.getServiceConfigUrl());}
		catch(MalformedURLException e) {logger.logp(Level.WARNING,CLASS_NAME, "getServiceUrl", e.getMessage(), e); }
		catch(IOException e) {logger.logp(Level.WARNING,CLASS_NAME, "getServiceUrl", e.getMessage(), e); }
		catch(ParserConfigurationException e) {logger.logp(Level.WARNING,CLASS_NAME, "getServiceUrl", e.getMessage(), e); }
		catch(SAXException e) {logger.logp(Level.WARNING,CLASS_NAME, "getServiceUrl", e.getMessage(), e); }

		if(null == configDoc)
			return "";

		boolean secure = isSecure(Preferences.getScriptServerUrl());

		NodeList nodes = configDoc.getElementsByTagName("entry");
		for(int i = 0; i < nodes.getLength(); i++) {
			Element entry = (Element)nodes.item(i);
			NodeList title = entry.getElementsByTagName("title");
			if(serviceName.equalsIgnoreCase(title.item(0).getTextContent())) {
				NodeList links = entry.getElementsByTagName("link");
				for(int linkI = 0; linkI < links.getLength(); linkI++) {
					NamedNodeMap linkAttrs = links.item(linkI).getAttributes();
					Node rel = linkAttrs.getNamedItem("rel");

					if(null != rel && rel.getNodeValue().endsWith("ssl") == secure) {
						return linkAttrs.getNamedItem("href").getNodeValue();
					}
				}
			}
		}

		return null;
	}

	public static String getResourceUrl() {
		return getServiceUrl("webresources");
	}

	/**
	 * addRequestProperty keeps every value of a header that has several, instead of replacing
	 * earlier ones.
	 */
	public static void forwardRequestHeaders(Map<String, List<String>> requestHeaders, HttpURLConnection serverCon) {
		for(String headerName : requestHeaders.keySet()){
			for(String value : requestHeaders.get(headerName)){
				if(logger.isLoggable(Level.INFO))
					logger.logp(Level.INFO,CLASS_NAME, "forwardRequestHeaders", "adding "+headerName+"=" + value);
				serverCon.addRequestProperty(headerName, value);
			}
		}
	}

	/**
	 * getHeaderFields lists the status line under a null key, which is forwarded as Status. An
	 * etag value is stored in Preferences with its quotes removed, and also forwarded unchanged.
	 */
	public static void forwardResponseHeaders(HttpExchange exchange, HttpURLConnection urlCon) {
		Map<String,List<String>> headers = urlCon.getHeaderFields();

		for(String headerName : headers.keySet()) {
			List<String> headerValues = headers.get(headerName);

			for(String headerValue : headerValues) {
				if(null == headerName)
					headerName = "Status";
				else if(headerName.equalsIgnoreCase(Preferences.etag))
					Preferences.update(Preferences.etag, headerValue.replaceAll("\"", ""));

				exchange.getResponseHeaders().add(headerName,headerValue);
			}
		}
	}
}
