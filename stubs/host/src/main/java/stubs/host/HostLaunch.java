/*
 * Stand-in for the mail client's launch handling. At start-up the host runs the federated-login start-up
 * items (extension point stubs.host.federatedLogin): an enabled item installs its login manager, which the
 * host then asks to authenticate; the client core it starts is stopped at shut down. The running host listens
 * on 127.0.0.1 (its port in .metadata/.daemon of its workspace); a later start of the host on the same
 * workspace hands it its arguments (the JVM's -D settings, then the program's arguments) and ends, and the
 * running host passes them to each daemon command (extension point stubs.host.daemonCommands).
 */
package stubs.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

import com.ibm.notes.java.api.internal.federation.FederatedLoginStartupItem;
import com.ibm.notes.java.init.NotesInitTermHelper;
import com.ibm.rcp.core.daemon.RcpDCommand;
import com.ibm.rcp.security.auth.FederatedLoginManager;

public final class HostLaunch {
    private HostLaunch() {
    }

    /** Whether the client core was started in this run (FederatedLoginStartupItem.handleNotesJarStartup). */
    private static boolean coreStarted;

    public static void coreStarted() {
        coreStarted = true;
    }

    /** Stops the client core as the client shuts down, once, when it was started in this run. */
    static void stopCore() {
        if (coreStarted) {
            coreStarted = false;
            new NotesInitTermHelper().terminateNotes();
        }
    }

    public static void runStartupItems() {
        for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("stubs.host.federatedLogin")) {
            try {
                FederatedLoginStartupItem item = (FederatedLoginStartupItem) e.createExecutableExtension("class");
                if (item.isFederatedEnabled()) {
                    item.registerFederatedManager();
                    FederatedLoginManager.getDefault().authenticate();
                }
            } catch (CoreException ex) {
                Platform.getLog(HostLaunch.class).error("start-up item not run", ex);
            }
        }
    }

    public static void runCommands(String[] args) {
        for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("stubs.host.daemonCommands")) {
            try {
                ((RcpDCommand) e.createExecutableExtension("class")).execute(args, 0, e);
            } catch (CoreException ex) {
                Platform.getLog(HostLaunch.class).error("daemon command not run", ex);
            }
        }
    }

    /** This start's arguments as a later start hands them over. */
    static String[] launchArgs() {
        List<String> args = new ArrayList<>(ManagementFactory.getRuntimeMXBean().getInputArguments());
        args.addAll(Arrays.asList(Platform.getApplicationArgs()));
        return args.toArray(new String[0]);
    }

    private static File portFile() {
        return new File(Platform.getInstanceLocation().getURL().getFile(), ".metadata/.daemon");
    }

    /** Hands the arguments to the host running on this workspace; false when none answers. */
    public static boolean handOver(String... args) {
        try (Socket s = new Socket()) {
            int port = Integer.parseInt(Files.readString(portFile().toPath()).trim());
            s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 2000);
            s.setSoTimeout(5000);
            PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
            for (String a : args) out.println(a);
            s.shutdownOutput();
            return "ok".equals(new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine());
        } catch (IOException | NumberFormatException e) {
            return false;
        }
    }

    /** Takes the arguments of later starts, for as long as this host runs. */
    static void listen() {
        try {
            ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            File file = portFile();
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), Integer.toString(server.getLocalPort()));
            file.deleteOnExit();
            Thread t = new Thread(() -> {
                while (true) {
                    List<String> args = new ArrayList<>();
                    try (Socket s = server.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                        for (String line; (line = in.readLine()) != null;) args.add(line);
                        s.getOutputStream().write("ok\n".getBytes(StandardCharsets.UTF_8));
                    } catch (IOException e) {
                        continue;
                    }
                    runCommands(args.toArray(new String[0]));
                }
            }, "host daemon");
            t.setDaemon(true);
            t.start();
        } catch (IOException e) {
            Platform.getLog(HostLaunch.class).error("later starts cannot hand over their arguments", e);
        }
    }
}
