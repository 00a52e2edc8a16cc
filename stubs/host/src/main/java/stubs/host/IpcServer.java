/*
 * Stand-in for the mail client core's requests to Java: an HTTP server on 127.0.0.1 whose port is the
 * setting ipc.port (started at early start-up when that is given). "POST /TYPE" with the request as body
 * becomes an IpcEvent(TYPE, body bytes) handed to every listener registered at stubs.host.ipcListeners.
 */
package stubs.host;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IStartup;

import com.ibm.workplace.notes.ipc.listener.IpcEvent;
import com.ibm.workplace.notes.ipc.listener.IpcListener;
import com.sun.net.httpserver.HttpServer;

public class IpcServer implements IStartup {
    private static HttpServer server;
    private static List<IpcListener> listeners;

    @Override
    public void earlyStartup() {
        String port = System.getProperty("ipc.port");
        if (port != null) start(Integer.parseInt(port));
    }

    /** Starts the server (once) and returns its port. */
    public static synchronized int start(int port) {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            } catch (IOException e) {
                throw new IllegalStateException("IPC port " + port + ": " + e, e);
            }
            server.createContext("/", exchange -> {
                int type = Integer.parseInt(exchange.getRequestURI().getPath().substring(1));
                int n = dispatch(new IpcEvent(type, exchange.getRequestBody().readAllBytes()));
                byte[] answer = ("handed to " + n + " listeners\n").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            });
            server.start();
        }
        return server.getAddress().getPort();
    }

    private static synchronized int dispatch(IpcEvent event) {
        if (listeners == null) {
            listeners = new ArrayList<>();
            for (IConfigurationElement e : Platform.getExtensionRegistry()
                    .getConfigurationElementsFor("stubs.host.ipcListeners")) {
                try {
                    listeners.add((IpcListener) e.createExecutableExtension("class"));
                } catch (CoreException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
        for (IpcListener listener : listeners) listener.handleEvent(event);
        return listeners.size();
    }
}
