/*
 * Stand-in for the protection service that the protector plug-in talks to: an HTTPS server on 127.0.0.1
 * that issues auth tokens to the users of its users file (user=password lines, read on each login like a
 * directory), validates them, keeps each user's block list from the PUTs and shows it on its web page.
 * Failures answer >= 400 with the error code as body. Its key is the default SSL context's
 * (javax.net.ssl.keyStore).
 *   GET /protector/rest/authtoken?username=B64&password=B64   -> 200 token
 *   GET /protector/rest/authtoken/validate?auth_token=T       -> 200
 *   PUT /protector/rest/blocklist?auth_token=T  <balist><item pattern_base64="B64"/>...</balist> -> 201
 *   GET /protector/...?auth_token=T                           -> the user's block list as a page
 * Usage: ProtectionService PORT USERS_FILE
 */
package stubs.servers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ProtectionService {
    private final HttpsServer server;
    private final Path usersFile;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> blockLists = new ConcurrentHashMap<>();

    public ProtectionService(int port, Path usersFile) throws IOException, GeneralSecurityException {
        this.usersFile = usersFile;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/protector/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        new ProtectionService(Integer.parseInt(args[0]), Paths.get(args[1]));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The patterns the user has blocked, in the order they came. */
    public synchronized Set<String> blockList(String user) {
        return new LinkedHashSet<>(blockLists.getOrDefault(user, Set.of()));
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        try {
            if (path.equals("/protector/rest/authtoken") && method.equals("GET")) {
                Http.answer(ex, 200, "text/plain", login(query.get("username"), query.get("password")));
                return;
            }
            String user = query.get("auth_token") == null ? null : tokens.get(query.get("auth_token"));
            if (user == null) throw new Failure(401, "ERROR_INVALID_TOKEN");
            if (path.equals("/protector/rest/authtoken/validate") && method.equals("GET")) {
                Http.answer(ex, 200, "text/plain", "OK");
            } else if (path.equals("/protector/rest/blocklist") && method.equals("PUT")) {
                Set<String> added = parseBlockList(ex.getRequestBody().readAllBytes());
                synchronized (this) {
                    blockLists.computeIfAbsent(user, u -> new LinkedHashSet<>()).addAll(added);
                }
                Http.answer(ex, 201, "text/plain", "CREATED " + added.size());
            } else if (!path.startsWith("/protector/rest/") && method.equals("GET")) {
                Http.answer(ex, 200, "text/html; charset=UTF-8", page(user));
            } else {
                throw new Failure(404, "ERROR_UNKNOWN_ERROR");
            }
        } catch (Failure f) {
            Http.answer(ex, f.status, "text/plain", f.getMessage());
        }
    }

    /** Checks the Base64 user name and password against the users file and issues a new token. */
    private String login(String username, String password) throws Failure {
        String user = decode(username, "ERROR_USERNAME_IS_INVALID");
        String pass = decode(password, "ERROR_PASSWORD_EMPTY");
        if (user.isBlank()) throw new Failure(400, "ERROR_USERNAME_IS_INVALID");
        if (pass.isEmpty()) throw new Failure(400, "ERROR_PASSWORD_EMPTY");
        Properties users = new Properties();
        try (var in = Files.newInputStream(usersFile)) {
            users.load(in);
        } catch (IOException e) {
            throw new Failure(503, "ERROR_LDAP_CONNECTION_FAILED");
        }
        if (users.getProperty(user) == null) throw new Failure(401, "ERROR_USER_UNKNOWN");
        if (!users.getProperty(user).equals(pass)) throw new Failure(401, "ERROR_WRONG_PASSWORD");
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        return token;
    }

    private static String decode(String base64, String error) throws Failure {
        try {
            return new String(Base64.getDecoder().decode(base64 == null ? "" : base64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Failure(400, error);
        }
    }

    private static Set<String> parseBlockList(byte[] body) throws Failure {
        Set<String> patterns = new LinkedHashSet<>();
        try {
            NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body)).getElementsByTagName("item");
            for (int i = 0; i < items.getLength(); i++) {
                patterns.add(decode(((Element) items.item(i)).getAttribute("pattern_base64"), "ERROR_UNKNOWN_ERROR"));
            }
        } catch (Failure f) {
            throw f;
        } catch (Exception e) {
            throw new Failure(400, "ERROR_UNKNOWN_ERROR");
        }
        return patterns;
    }

    private String page(String user) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><title>Protection service</title></head><body>");
        html.append("<h1>Blocked senders of ").append(Http.escape(user)).append("</h1><ul id=\"blocklist\">");
        for (String pattern : blockList(user)) html.append("<li>").append(Http.escape(pattern)).append("</li>");
        return html.append("</ul></body></html>").toString();
    }

    private static class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Failure(int status, String code) {
            super(code);
            this.status = status;
        }
    }
}
