/*
 * Drives federated sign-in end to end in a fixed order against an identity provider started once
 * on a free local port. The BeforeAll sets the system properties the client core reads for user,
 * locations, trusted certificate file and IdP URL, then makes it fetch them again. Each sign-in
 * test starts authenticate() on a background thread and drives the Sign In and error dialogs,
 * found by title or label text, from the test thread. Tests that change notes.trustedcerts,
 * saml.timeout or the IdP URL restore them in finally blocks. The Order(10) test leaves the
 * manager signed in for the relaunch and location-switch tests after it.
 */
package tests.federated;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.X509TrustManager;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

import com.ibm.notes.internal.federated.manager.FederatedResponseXMLHandler;
import com.ibm.notes.internal.federated.manager.Messages;
import com.ibm.notes.internal.federated.manager.NotesFederatedLoginManager;
import com.ibm.notes.internal.federated.manager.X509TrustManageForNFLService;
import com.ibm.notes.java.init.NotesInitTermHelper;
import com.ibm.rcp.security.auth.FederatedLoginManager;
import com.ibm.rcp.security.auth.SAMLAuthState;

import stubs.host.HostLaunch;
import stubs.servers.IdpServer;
import tests.Ui;

/**
 * Federated login as the host joins it: its start-up item and daemon, the SAML sign-in dialog, the
 * client core stand-in and the identity provider stand-in, started here. In order, because a successful
 * sign-in is remembered for the rest of the run.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FederatedLoginTest {
    /**
     * Symbolic name used to reach the federated manager bundle and, through its context, the trust
     * manager service.
     */
    private static final String BUNDLE = "com.ibm.notes.internal.federated.manager";
    private static IdpServer idp;
    private static String idpUrl;
    /**
     * Passed to the IdP server, then read back as Base64 DER by idpChain and used as the default
     * value of notes.trustedcerts.
     */
    private static Path idpCert;
    /**
     * Left empty as created, so pointing notes.trustedcerts at it leaves the core with no trusted
     * certificate of its own.
     */
    private static Path noCerts;

    @BeforeAll
    static void startIdentityProvider() throws Exception {
        idpCert = Files.createTempFile("idp", ".cer");
        noCerts = Files.createTempFile("none", ".cer");
        // Port 0 lets the server take any free port, which idp.port() reports; jdoe/secret is the
        // only pair it accepts, the right pair in the tests below.
        idp = new IdpServer(0, idpCert, Map.of("jdoe", "secret"));
        idpUrl = "https://127.0.0.1:" + idp.port() + "/idp/sso";
        System.setProperty("notes.idp.user", "CN=jdoe/O=Org");
        System.setProperty("notes.locations", "Office=office.id,Home=home.id");
        System.setProperty("notes.trustedcerts", idpCert.toString());
        System.setProperty("notes.federatedlogin", "true");
        // Runs after every property above is set, because the core's settings are read only when
        // getIDPInformation is called.
        coreIdpUrl(idpUrl);
    }

    @AfterAll
    static void stopIdentityProvider() {
        idp.stop();
    }

    /** The core's IdP setting, then its settings fetched again as a relaunch does. */
    private static void coreIdpUrl(String url) {
        System.setProperty("notes.idp.url", url);
        new NotesInitTermHelper().getIDPInformation();
    }

    private static NotesFederatedLoginManager manager() {
        return NotesFederatedLoginManager.getInstance();
    }

    private static CompletableFuture<Boolean> authenticate() {
        // Runs on a pool thread so the test thread stays free to find and press the dialog; the
        // future's value is what authenticate returned.
        return CompletableFuture.supplyAsync(() -> manager().authenticate());
    }

    private static List<SAMLAuthState> listen() {
        // Copy-on-write because states are added on the manager's thread while waitFor polls the
        // list from the test thread.
        List<SAMLAuthState> states = new CopyOnWriteArrayList<>();
        // Each call registers a fresh list, so it only sees states raised after the call; tests
        // call it once the dialog is already showing.
        manager().addSAMLAuthListener(states::add);
        return states;
    }

    private static X509TrustManager trustManager() {
        BundleContext ctx = Platform.getBundle(BUNDLE).getBundleContext();
        // Of several X509TrustManager services, OSGi returns the reference with the highest
        // ranking, which the Order(1) test expects to be this bundle's.
        return ctx.getService(ctx.getServiceReference(X509TrustManager.class));
    }

    private static X509Certificate certificate(byte[] der) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    private static X509Certificate[] idpChain() throws Exception {
        // trim drops the trailing line break, since the basic Base64 decoder rejects anything
        // outside its alphabet.
        return new X509Certificate[] {certificate(Base64.getDecoder().decode(Files.readString(idpCert).trim()))};
    }

    private static Shell signInDialog() {
        Shell dialog = Ui.shell(s -> "Sign In".equals(s.getText()), 20000);
        assertNotNull(dialog, "no sign-in dialog");
        return dialog;
    }

    private static boolean noSignInDialog() {
        // A null here only shows no dialog appeared within 2 seconds, far shorter than the 20
        // seconds given to a dialog that is expected.
        return Ui.shell(s -> "Sign In".equals(s.getText()), 2000) == null;
    }

    private static void signIn(String user, String password) {
        Shell dialog = signInDialog();
        Ui.run(() -> {
            // Relies on the user field being the dialog's first Text and the password field its
            // second.
            List<Text> fields = Ui.all(dialog, Text.class);
            fields.get(0).setText(user);
            fields.get(1).setText(password);
        });
        Ui.press(dialog, "Sign In");
    }

    private static void closeError(String message) {
        // An unresolved message constant would hold the placeholder text, and the search below
        // would then wait for a label that never appears.
        assertFalse(message.startsWith("NLS missing"), message);
        // Any shell counts as the error dialog when one of its labels equals the message exactly.
        Shell error = Ui.shell(s -> Ui.all(s, Label.class).stream().anyMatch(l -> message.equals(l.getText())), 20000);
        assertNotNull(error, "no error dialog: " + message);
        Ui.press(error, IDialogConstants.OK_LABEL);
    }

    @Test
    @Order(1)
    void pluginStartRegistersTheTrustManagerService() {
        Bundle plugin = Platform.getBundle(BUNDLE);
        assertEquals(Bundle.ACTIVE, plugin.getState());
        ServiceReference<X509TrustManager> ref = plugin.getBundleContext().getServiceReference(X509TrustManager.class);
        assertSame(plugin, ref.getBundle());
        // The test expects ranking 2, so this service is the one picked over others registered
        // without a ranking.
        assertEquals(2, ref.getProperty(Constants.SERVICE_RANKING));
        assertTrue(trustManager() instanceof X509TrustManageForNFLService);
    }

    @Test
    @Order(2)
    void trustCheckTakesTheCoresAnswerForTheIdentityProvider() throws Exception {
        // No assertion is needed: checkServerTrusted passes silently and only a thrown
        // CertificateException would fail the test.
        trustManager().checkServerTrusted(idpChain(), "RSA");
    }

    @Test
    @Order(3)
    void trustCheckAsksTheJreStoreFirstAndRefusesWhatNoneTrusts() throws Exception {
        KeyStore cacerts = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts"))) {
            // A null password loads the store without checking its integrity.
            cacerts.load(in, null);
        }
        X509Certificate jreCa = null;
        for (String alias : Collections.list(cacerts.aliases())) {
            X509Certificate c = (X509Certificate) cacerts.getCertificate(alias);
            // Keeps the last alias whose certificate is still valid a day (86400000 ms) from now,
            // so expiry during the run cannot decide the outcome.
            if (c.getNotAfter().getTime() > System.currentTimeMillis() + 86400000L) jreCa = c;
        }
        // With the core's file empty, only the JRE store can vouch: the JRE CA passes through it,
        // while the IdP certificate is in neither and is refused.
        System.setProperty("notes.trustedcerts", noCerts.toString());
        try {
            trustManager().checkServerTrusted(new X509Certificate[] {jreCa}, "RSA");
            assertThrows(CertificateException.class, () -> trustManager().checkServerTrusted(idpChain(), "RSA"));
        } finally {
            System.setProperty("notes.trustedcerts", idpCert.toString());
        }
    }

    @Test
    @Order(4)
    void startUpItemInstallsTheManagerThatSignsIn() throws Exception {
        // Clearing the default first means the assertSame below proves the start-up items
        // installed the manager themselves.
        FederatedLoginManager.setDefault(null);
        // Start-up items block while the dialog is open, so they run on another thread and are
        // awaited only after Cancel.
        CompletableFuture<Void> startUp = CompletableFuture.runAsync(HostLaunch::runStartupItems);
        Ui.press(signInDialog(), IDialogConstants.CANCEL_LABEL);
        startUp.get(20, TimeUnit.SECONDS);
        assertSame(manager(), FederatedLoginManager.getDefault());
    }

    @Test
    @Order(5)
    void cancelledSignInIsRelaunchedByALaterStartWithFederatedLogin() throws Exception {
        CompletableFuture<Boolean> login = authenticate();
        Ui.press(signInDialog(), IDialogConstants.CANCEL_LABEL);
        assertFalse(login.get(20, TimeUnit.SECONDS));

        // The handed-over argument makes the running host show the dialog again, because the last
        // sign-in was cancelled.
        assertTrue(HostLaunch.handOver("-Dnotes.federatedlogin=true"));
        Shell again = signInDialog();
        List<SAMLAuthState> states = listen();
        Ui.press(again, IDialogConstants.CANCEL_LABEL);
        // No future covers the relaunched sign-in, so its cancellation is seen only as a
        // STATE_LoginCancelled event.
        assertTrue(Ui.waitFor(() -> states.contains(SAMLAuthState.STATE_LoginCancelled), 20000), states.toString());
    }

    @Test
    @Order(6)
    void wrongPairShowsLoginFailed() throws Exception {
        CompletableFuture<Boolean> login = authenticate();
        signIn("jdoe", "wrong");
        // The login_failed error must be found and dismissed with OK before the future is awaited.
        closeError(Messages.login_failed);
        assertFalse(login.get(20, TimeUnit.SECONDS));
        assertFalse(manager().isPlatformAuthenticated());

        assertTrue(HostLaunch.handOver("-Dnotes.federatedlogin=true"));
        // Unlike the Order(5) test, the last sign-in here failed rather than being cancelled, so
        // the same argument must bring up no dialog.
        assertTrue(noSignInDialog(), "-Dnotes.federatedlogin=true relaunches only a cancelled sign-in");
    }

    @Test
    @Order(7)
    void untrustedIdentityProviderIsNotSignedInTo() throws Exception {
        // With no trusted certificate the IdP's TLS connection is refused, so even the right pair
        // ends in false.
        System.setProperty("notes.trustedcerts", noCerts.toString());
        try {
            CompletableFuture<Boolean> login = authenticate();
            signIn("jdoe", "secret");
            assertFalse(login.get(20, TimeUnit.SECONDS));
        } finally {
            System.setProperty("notes.trustedcerts", idpCert.toString());
        }
        // Checked after the restore, so the result comes from the refused connection and not from
        // the setting.
        assertFalse(manager().isPlatformAuthenticated());
    }

    @Test
    @Order(8)
    void signInTimesOut() throws Exception {
        // A timeout of 1 lets the untouched dialog expire and show the timeout error.
        System.setProperty("saml.timeout", "1");
        try {
            CompletableFuture<Boolean> login = authenticate();
            closeError(Messages.login_timeout);
            assertFalse(login.get(20, TimeUnit.SECONDS));
        } finally {
            System.clearProperty("saml.timeout");
        }
        assertTrue(noSignInDialog(), "the timed-out dialog is closed");
    }

    @Test
    @Order(9)
    void withoutAnIdentityProviderThereIsNoSignIn() throws Exception {
        // An empty IdP URL, fetched again into the core, means authenticate returns false without
        // ever showing the dialog.
        coreIdpUrl("");
        try {
            CompletableFuture<Boolean> login = authenticate();
            assertTrue(noSignInDialog());
            assertFalse(login.get(20, TimeUnit.SECONDS));
        } finally {
            coreIdpUrl(idpUrl);
        }
    }

    @Test
    @Order(10)
    void rightPairUnlocksTheId() throws Exception {
        // The only sign-in expected to succeed; the later tests rely on the platform staying
        // authenticated.
        CompletableFuture<Boolean> login = authenticate();
        signIn("jdoe", "secret");
        assertTrue(login.get(20, TimeUnit.SECONDS));
        assertTrue(manager().isPlatformAuthenticated());
    }

    @Test
    @Order(11)
    void laterStartWithFederatedLoginLaunchSignsInAgain() {
        // Unlike -Dnotes.federatedlogin, this argument brings the dialog back even after a
        // successful sign-in.
        assertTrue(HostLaunch.handOver("-Dnotes.federatedloginlaunch=true"));
        signInDialog();
        List<SAMLAuthState> states = listen();
        signIn("jdoe", "secret");
        assertTrue(Ui.waitFor(() -> states.contains(SAMLAuthState.STATE_PlatformAuthenticated), 20000), states.toString());
    }

    @Test
    @Order(12)
    void switchLocationUnlocksWithTheOtherLocationsIdFile() {
        assertTrue(HostLaunch.handOver("-Dnotes.federatedloginlaunch=true"));
        Shell dialog = signInDialog();
        List<SAMLAuthState> states = listen();
        String other = Ui.ui(() -> {
            Combo locations = Ui.all(dialog, Combo.class).get(0);
            // Picks whichever of Office and Home is not current, and returns its name so the
            // core's reply can be checked against it.
            locations.select(locations.indexOf(locations.getText().equals("Home") ? "Office" : "Home"));
            return locations.getText();
        });
        Ui.press(dialog, "Switch Location");
        assertTrue(Ui.waitFor(() -> states.contains(SAMLAuthState.STATE_PlatformAuthenticated), 20000), states.toString());
        // A 0 return means the core gave its settings; slot 0 of the response buffer then holds
        // them as UTF-8 XML.
        assertEquals(0, new NotesInitTermHelper().getIDPInformation());
        String settings = new String((byte[]) NotesInitTermHelper.getNFLResponse()[0], StandardCharsets.UTF_8);
        assertTrue(settings.contains("CurrentLocation=\"" + other + "\""), settings);
    }

    @Test
    @Order(13)
    void switchLocationWithoutTheCoresReplyFails() {
        assertTrue(HostLaunch.handOver("-Dnotes.federatedloginlaunch=true"));
        Shell dialog = signInDialog();
        List<SAMLAuthState> states = listen();
        // With the core stopped, the location switch gets no reply and must end in
        // STATE_PlatformAuthenticationFailed; the finally block restarts the core for later tests.
        new NotesInitTermHelper().terminateNotes();
        try {
            Ui.run(() -> {
                Combo locations = Ui.all(dialog, Combo.class).get(0);
                // 1 minus the index swaps between entries 0 and 1, the only two locations set up.
                locations.select(1 - locations.getSelectionIndex());
            });
            Ui.press(dialog, "Switch Location");
            assertTrue(Ui.waitFor(() -> states.contains(SAMLAuthState.STATE_PlatformAuthenticationFailed), 20000), states.toString());
            assertFalse(manager().isPlatformAuthenticated());
        } finally {
            new NotesInitTermHelper().initializeNotes();
        }
    }

    @Test
    @Order(14)
    void responseWithLineBreaksBetweenItsElementsIsRead() {
        // Line breaks and indentation between elements must not keep the handler from finding the
        // Location and Site elements.
        FederatedResponseXMLHandler response = new FederatedResponseXMLHandler("<NFL>\n"
                + " <NFLResponse IDPurl=\"https://127.0.0.1/idp/sso\" CurrentLocation=\"Office\">\n"
                + "  <Locations>\n   <Location name=\"Office\" file=\"office.id\"/>\n   <Location name=\"Home\" file=\"home.id\"/>\n  </Locations>\n"
                + "  <TrustedSites>\n   <Site url=\"https://127.0.0.1/a\"/>\n   <Site url=\"https://127.0.0.1/b\"/>\n  </TrustedSites>\n"
                + " </NFLResponse>\n</NFL>\n");
        assertEquals(Map.of("Office", "office.id", "Home", "home.id"), response.getAllLocationsAndIDFile());
        assertEquals(List.of("https://127.0.0.1/a", "https://127.0.0.1/b"), response.getTrustSites());
    }

    @Test
    @Order(15)
    void cutOffResponseHasNoLocationsNorTrustedSites() {
        // The response stops inside Locations; the handler is expected to give an empty map and
        // list rather than throw.
        FederatedResponseXMLHandler response = new FederatedResponseXMLHandler("<NFL><NFLResponse IDPurl=\"https://127.0.0.1/idp/sso\"><Locations>");
        assertEquals(Map.of(), response.getAllLocationsAndIDFile());
        assertEquals(List.of(), response.getTrustSites());
    }
}
