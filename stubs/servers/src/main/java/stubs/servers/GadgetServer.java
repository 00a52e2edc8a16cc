/*
 * Stand-in for the web application whose embedded experience the seeded mail carries: an HTTP server on
 * 127.0.0.1 that serves the application's gadget spec and page (the files under ee/ in this jar).
 *   GET /ee/<file>   -> 200 the file, else 404
 * Usage: GadgetServer PORT
 */
package stubs.servers;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GadgetServer {
    private final HttpServer server;

    public GadgetServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ee/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new GadgetServer(Integer.parseInt(args[0]));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try (InputStream in = path.contains("..") ? null : GadgetServer.class.getResourceAsStream(path)) {
            if (in == null) Http.answer(exchange, 404, "text/plain", "");
            else Http.answer(exchange, 200, path.endsWith(".xml") ? "application/xml" : "text/html; charset=utf-8", in.readAllBytes());
        }
    }
}
