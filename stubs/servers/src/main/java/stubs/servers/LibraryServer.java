/*
 * Stand-in for the library (files) server that the library plug-in (com.ibm.notes.client.ccm) uploads to: an HTTP server on
 * 127.0.0.1 that stores each library's files in a folder of its own under ROOT and answers in Atom.
 * Two libraries: "personal" (type 1) and "team" (type 2, which also takes the multipart form).
 *   GET  /files/serviceconfigs                      -> Atom feed, entry "webresources" links to /files/web
 *   GET  /files/web/NAME                            -> the picker's script (with an ETag)
 *   GET  /files/libraries                           -> Atom feed of the libraries and their file feeds
 *   GET  FEED                                       -> Atom feed of the library's files
 *   POST FEED?&tag=T..[&replace=true&createVersion=true]  Slug: =?UTF-8?Q?..?=  body: the file
 *   POST FEED?..&nonce=N   multipart/form-data: file, tag..., (team only)
 *        -> 201 + the file's Atom entry; 409 when the name exists and no new version is asked; 400 without
 *           a name or file
 *   GET  .../document/UUID/media | .../document/UUID/entry | /files/app/file/UUID  -> bytes | entry | page
 * FEED is /files/basic/api/library/personal/feed or /dm/atom/library/team/feed.
 * Usage: LibraryServer PORT ROOT
 */
package stubs.servers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LibraryServer {
    private static final String[][] LIBRARIES = { // id, title, type, path of its feed and documents
            { "personal", "My Files", "1", "/files/basic/api/library/personal/" },
            { "team", "Team Files", "2", "/dm/atom/library/team/" } };
    private static final Pattern LIBRARY_PATH = Pattern
            .compile("/(?:files/basic/api|dm/atom)/library/([^/]+)/(?:feed|document/([^/]+)/(media|entry))");
    private final HttpServer server;
    private final File root;
    private final String base;
    private final Map<String, Integer> versions = new ConcurrentHashMap<>();
    private final Map<String, List<String>> tags = new ConcurrentHashMap<>();

    public LibraryServer(int port, File root) throws IOException {
        this.root = root;
        for (String[] library : LIBRARIES) new File(root, library[0]).mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
                Http.answer(exchange, 500, "text/plain", String.valueOf(e));
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new LibraryServer(Integer.parseInt(args[0]), new File(args[1]));
    }

    /** The server's address, e.g. http://127.0.0.1:8082 */
    public String getBaseUrl() {
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher m = LIBRARY_PATH.matcher(path);
        if (path.equals("/files/serviceconfigs")) {
            Http.answer(exchange, 200, "application/atom+xml", "<feed xmlns=\"http://www.w3.org/2005/Atom\"><entry>"
                    + "<title>webresources</title><link rel=\"service-location\" href=\"" + base + "/files/web\"/>"
                    + "</entry></feed>");
        } else if (path.startsWith("/files/web/")) {
            InputStream in = LibraryServer.class.getResourceAsStream("library/" + path.substring(11));
            if (in == null) {
                Http.answer(exchange, 404, "text/plain", "not found");
                return;
            }
            byte[] script = in.readAllBytes();
            exchange.getResponseHeaders().set("ETag", "\"" + Integer.toHexString(Arrays.hashCode(script)) + "\"");
            Http.answer(exchange, 200, "text/javascript; charset=UTF-8", script);
        } else if (path.equals("/files/libraries")) {
            StringBuilder feed = new StringBuilder("<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:td=\"urn:td\">");
            for (String[] library : LIBRARIES) {
                feed.append("<entry><title>").append(library[1]).append("</title><td:libraryType>").append(library[2])
                        .append("</td:libraryType><link rel=\"feed\" href=\"").append(feedUrl(library))
                        .append("\"/></entry>");
            }
            Http.answer(exchange, 200, "application/atom+xml", feed.append("</feed>").toString());
        } else if (path.startsWith("/files/app/file/")) {
            File file = find(path.substring(16));
            if (file == null) {
                Http.answer(exchange, 404, "text/plain", "not found");
                return;
            }
            String[] library = library(file.getParentFile().getName());
            Http.answer(exchange, 200, "text/html; charset=UTF-8", "<html><body><h1>" + Http.escape(file.getName()) + "</h1><p>"
                    + file.length() + " bytes in " + Http.escape(library[1]) + "</p><a href=\"" + documentUrl(library, file)
                    + "media\">Download</a></body></html>");
        } else if (m.matches() && library(m.group(1)) != null) {
            String[] library = library(m.group(1));
            if (m.group(2) == null && exchange.getRequestMethod().equals("POST")) {
                upload(exchange, library);
            } else if (m.group(2) == null) {
                StringBuilder feed = new StringBuilder("<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:td=\"urn:td\">"
                        + "<title>" + Http.escape(library[1]) + "</title>");
                File[] files = new File(root, library[0]).listFiles();
                Arrays.sort(files);
                for (File file : files) feed.append(entry(library, file));
                Http.answer(exchange, 200, "application/atom+xml", feed.append("</feed>").toString());
            } else {
                File file = find(m.group(2));
                if (file == null) {
                    Http.answer(exchange, 404, "text/plain", "not found");
                } else if (m.group(3).equals("media")) {
                    Http.answer(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                } else {
                    Http.answer(exchange, 200, "application/atom+xml", entry(library, file));
                }
            }
        } else {
            Http.answer(exchange, 404, "text/plain", "not found");
        }
    }

    /** Stores a posted file: its name from the Slug header or the multipart form's file part. */
    private void upload(HttpExchange exchange, String[] library) throws IOException {
        Map<String, List<String>> query = new ConcurrentHashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.computeIfAbsent(decode(pair.substring(0, eq)), k -> new ArrayList<>())
                    .add(decode(pair.substring(eq + 1)));
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String name = exchange.getRequestHeaders().getFirst("Slug");
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data") && library[2].equals("2")) {
            name = null;
            body = multipart(body, type.substring(type.indexOf("boundary=") + 9), query);
            if (body != null) name = query.get("filename").get(0);
        } else if (name != null && name.startsWith("=?UTF-8?Q?") && name.endsWith("?=")) {
            name = qDecode(name.substring(10, name.length() - 2));
        }
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\")) {
            Http.answer(exchange, 400, "text/plain", "a file name is needed");
            return;
        }
        File file = new File(new File(root, library[0]), name);
        String uuid = uuid(library, name);
        boolean newVersion = "true".equals(first(query, "replace")) && "true".equals(first(query, "createVersion"));
        synchronized (this) {
            if (file.exists() && !newVersion) {
                Http.answer(exchange, 409, "text/plain", "the file " + name + " exists");
                return;
            }
            versions.merge(uuid, 1, (a, b) -> file.exists() ? a + b : 1);
            Files.write(file.toPath(), body);
            tags.put(uuid, query.getOrDefault("tag", List.of()));
        }
        Http.answer(exchange, 201, "application/atom+xml", entry(library, file));
    }

    /** Returns the file part of a multipart form and puts the other fields (and "filename") into fields. */
    private static byte[] multipart(byte[] body, String boundary, Map<String, List<String>> fields) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] file = null;
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(data, delimiter, headersStart);
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) break;
            String headers = new String(data, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(data, headersEnd + 4, next);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (filename.find()) {
                file = content;
                fields.put("filename", List.of(filename.group(1)));
            } else if (name.find()) {
                fields.computeIfAbsent(name.group(1), k -> new ArrayList<>())
                        .add(new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
        return file;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer: for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Decodes the text of a "Q" encoded word: =XX (one or two hex digits) is a byte, _ a space. */
    private static String qDecode(String q) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < q.length(); i++) {
            char c = q.charAt(i);
            if (c == '=') {
                int end = i + 1;
                while (end < q.length() && end < i + 3 && Character.digit(q.charAt(end), 16) >= 0) end++;
                bytes.write(Integer.parseInt(q.substring(i + 1, end), 16));
                i = end - 1;
            } else {
                bytes.write(c == '_' ? ' ' : c);
            }
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    private String entry(String[] library, File file) {
        String uuid = uuid(library, file.getName());
        StringBuilder entry = new StringBuilder("<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:td=\"urn:td\">"
                + "<id>urn:uuid:" + uuid + "</id><title>" + Http.escape(file.getName()) + "</title><td:uuid>" + uuid
                + "</td:uuid><td:versionLabel>" + versions.getOrDefault(uuid, 1) + "</td:versionLabel>");
        for (String tag : tags.getOrDefault(uuid, List.of())) entry.append("<category term=\"").append(Http.escape(tag)).append("\"/>");
        return entry.append("<link rel=\"enclosure\" length=\"").append(file.length()).append("\" href=\"")
                .append(documentUrl(library, file)).append("media\"/><link rel=\"alternate\" href=\"").append(base)
                .append("/files/app/file/").append(uuid).append("\"/><link rel=\"edit\" href=\"")
                .append(documentUrl(library, file)).append("entry\"/></entry>").toString();
    }

    private File find(String uuid) {
        for (String[] library : LIBRARIES) {
            for (File file : new File(root, library[0]).listFiles()) {
                if (uuid(library, file.getName()).equals(uuid)) return file;
            }
        }
        return null;
    }

    private static String[] library(String id) {
        for (String[] library : LIBRARIES) if (library[0].equals(id)) return library;
        return null;
    }

    private String feedUrl(String[] library) {
        return base + library[3] + "feed" + (library[2].equals("2") ? "?pageSize=10" : "");
    }

    private String documentUrl(String[] library, File file) {
        return base + library[3] + "document/" + uuid(library, file.getName()) + "/";
    }

    private static String uuid(String[] library, String name) {
        return UUID.nameUUIDFromBytes((library[0] + "/" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static String first(Map<String, List<String>> query, String key) {
        List<String> values = query.get(key);
        return values == null ? null : values.get(0);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
