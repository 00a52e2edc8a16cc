/*
 * Stand-in for the identity provider (IdP) of federated (SAML) login: an HTTPS server on 127.0.0.1 with its
 * own self-signed key, made by the JDK's keytool at each start and kept in memory only. Its certificate goes
 * to a file as one Base64 DER line, which the client core stand-in reads as its trusted certificates. A POST
 * of the form fields username and password to /idp/sso that match one of its users is answered 200 with the
 * token BASE64(user) "." BASE64(SHA256withRSA signature of user, made with its key); anything else with 401.
 * Usage: IdpServer PORT CERT_FILE USER:PASSWORD...
 */
package stubs.servers;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class IdpServer {
    private final HttpsServer server;
    private final PrivateKey key;
    private final Map<String, String> users;

    public IdpServer(int port, Path certFile, Map<String, String> users) throws IOException, GeneralSecurityException {
        this.users = users;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        char[] pw = UUID.randomUUID().toString().toCharArray();
        KeyStore ks = newKey(pw);
        key = (PrivateKey) ks.getKey("idp", pw);
        Files.writeString(certFile, Base64.getEncoder().encodeToString(ks.getCertificate("idp").getEncoded()) + "\n");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/idp/sso", this::signIn);
        server.start();
    }

    private static KeyStore newKey(char[] pw) throws IOException, GeneralSecurityException {
        Path dir = Files.createTempDirectory("idp");
        Path store = dir.resolve("idp.p12");
        try {
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", new String(pw),
                    "-alias", "idp", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                    "-ext", "SAN=ip:127.0.0.1", "-validity", "30").redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) throw new IOException("keytool could not make the IdP's key");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) {
                ks.load(in, pw);
            }
            return ks;
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            Files.deleteIfExists(store);
            Files.delete(dir);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void signIn(HttpExchange x) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String field : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = field.indexOf('=');
            if (eq > 0) form.put(field.substring(0, eq), URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String user = form.get("username");
        byte[] body = "sign-in refused".getBytes(StandardCharsets.UTF_8);
        int status = 401;
        if ("POST".equals(x.getRequestMethod()) && user != null && users.containsKey(user) && users.get(user).equals(form.get("password"))) {
            try {
                Signature s = Signature.getInstance("SHA256withRSA");
                s.initSign(key);
                s.update(user.getBytes(StandardCharsets.UTF_8));
                Base64.Encoder b64 = Base64.getEncoder();
                body = (b64.encodeToString(user.getBytes(StandardCharsets.UTF_8)) + "." + b64.encodeToString(s.sign())).getBytes(StandardCharsets.UTF_8);
                status = 200;
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        Http.answer(x, status, "text/plain", body);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> users = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            int colon = args[i].indexOf(':');
            users.put(args[i].substring(0, colon), args[i].substring(colon + 1));
        }
        IdpServer idp = new IdpServer(Integer.parseInt(args[0]), Paths.get(args[1]), users);
        System.out.println("[idp] https://127.0.0.1:" + idp.port() + "/idp/sso, certificate in " + args[1]);
    }
}
