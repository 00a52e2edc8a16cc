/*
 * Stand-in for the mail client's SAML sign-in to an identity provider (IdP), a Job. Its run asks for user
 * and password in a plain dialog (with the client's locations, when it has them) and posts them over HTTPS as
 * the form fields username and password to the IdP URL, trusting what the registered OSGi service
 * javax.net.ssl.X509TrustManager trusts; the body of a 200 answer is the SAML token. A sign-in ends in
 * LoginSuccess, LoginFailed (refused, unreachable, or not https while SSL is enforced), SSLCertValidateFailed
 * (server not trusted), LoginCancelled (Cancel), LoginQuit (dialog closed), SwitchLocation (Switch Location),
 * or Timeout after -Dsaml.timeout seconds (default 300). Kerberos is not offered: every sign-in uses the form.
 * Silent mode only tells the caller to show no errors. Each authenticator signs in once.
 */
package com.ibm.rcp.internal.security.auth.samlsso;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

import com.ibm.rcp.security.auth.SAMLAuthListener;
import com.ibm.rcp.security.auth.SAMLAuthState;

public class SAMLAuthenticator extends Job {
    public enum SAMLAuthRequestor { NOTES }

    public enum SAMLIdPAuthType { KERBEROS, FORM }

    private static final int SWITCH_ID = IDialogConstants.CLIENT_ID + 1;
    private static final int QUIT_ID = IDialogConstants.CLIENT_ID + 2;

    private String idpUrl;
    private Map<String, String> locations = Collections.emptyMap();
    private String chosenLocation;
    private boolean sslEnforced;
    private boolean silentMode;
    private String username = "";
    private char[] password = new char[0];
    private volatile String token;
    private volatile SAMLAuthState state = SAMLAuthState.STATE_Initialize;
    private final CountDownLatch done = new CountDownLatch(1);
    private final List<SAMLAuthListener> listeners = new CopyOnWriteArrayList<>();
    private volatile SignInDialog dialog;

    public SAMLAuthenticator(String name) {
        super(name);
    }

    public static SAMLAuthenticator getAuthenticater(String idpUrl, SAMLAuthRequestor requestor, SAMLIdPAuthType type) {
        SAMLAuthenticator authenticator = new SAMLAuthenticator("SAML");
        authenticator.idpUrl = idpUrl;
        return authenticator;
    }

    public void setLoginViewLocations(Map<String, String> locationToIdFile, String currentLocation) {
        locations = locationToIdFile;
        chosenLocation = currentLocation;
    }

    public String getLoginViewChosenLocation() {
        return chosenLocation;
    }

    public void setSSLEnforced(boolean enforced) {
        sslEnforced = enforced;
    }

    public void setTrustSites(List<String> sites) {
    }

    public void setKerberosEnabled(boolean enabled) {
    }

    public void setSilentMode(boolean silent) {
        silentMode = silent;
    }

    public boolean isSilentMode() {
        return silentMode;
    }

    public void setUsername(String name) {
        username = name;
    }

    public void setPassword(char[] pw) {
        password = pw;
    }

    public String getSamlToken() {
        return token;
    }

    public SAMLAuthState getAuthState() {
        return state;
    }

    public void setAuthState(SAMLAuthState newState) {
        state = newState;
        for (SAMLAuthListener l : listeners) l.authStateChanged(newState);
    }

    public void addAuthStateListener(SAMLAuthListener l) {
        listeners.add(l);
    }

    public void removeAuthStateListener(SAMLAuthListener l) {
        listeners.remove(l);
    }

    /** Blocks until the sign-in has ended, at the latest after the time-out. */
    public void waitForSAML() throws InterruptedException {
        if (!done.await(Long.getLong("saml.timeout", 300), TimeUnit.SECONDS)) {
            finish(SAMLAuthState.STATE_Timeout);
            SignInDialog d = dialog;
            if (d != null) Display.getDefault().asyncExec(d::close);
        }
    }

    private synchronized void finish(SAMLAuthState end) {
        if (done.getCount() == 0) return;
        setAuthState(end);
        done.countDown();
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        int[] code = {QUIT_ID};
        Display display = Display.getDefault();
        display.syncExec(() -> {
            if (done.getCount() == 0) return;
            dialog = new SignInDialog(display.getActiveShell());
            code[0] = dialog.open();
        });
        if (done.getCount() == 0) return Status.OK_STATUS;
        if (code[0] == IDialogConstants.OK_ID) signIn();
        else if (code[0] == SWITCH_ID) finish(SAMLAuthState.STATE_SwitchLocation);
        else if (code[0] == IDialogConstants.CANCEL_ID) finish(SAMLAuthState.STATE_LoginCancelled);
        else finish(SAMLAuthState.STATE_LoginQuit);
        return Status.OK_STATUS;
    }

    private void signIn() {
        try {
            if (sslEnforced && !idpUrl.startsWith("https:")) {
                finish(SAMLAuthState.STATE_LoginFailed);
                return;
            }
            HttpURLConnection c = (HttpURLConnection) new URL(idpUrl).openConnection();
            if (c instanceof HttpsURLConnection) ((HttpsURLConnection) c).setSSLSocketFactory(sslContext().getSocketFactory());
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            String form = "username=" + URLEncoder.encode(username, StandardCharsets.UTF_8)
                    + "&password=" + URLEncoder.encode(new String(password), StandardCharsets.UTF_8);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                finish(SAMLAuthState.STATE_LoginFailed);
                return;
            }
            token = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            finish(SAMLAuthState.STATE_LoginSuccess);
        } catch (SSLHandshakeException e) {
            finish(SAMLAuthState.STATE_SSLCertValidateFailed);
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            finish(SAMLAuthState.STATE_LoginFailed);
        }
    }

    /** TLS that trusts what the registered X509TrustManager service trusts (the JRE's default without one). */
    private static SSLContext sslContext() throws GeneralSecurityException {
        BundleContext ctx = FrameworkUtil.getBundle(SAMLAuthenticator.class).getBundleContext();
        ServiceReference<X509TrustManager> ref = ctx.getServiceReference(X509TrustManager.class);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, ref == null ? null : new TrustManager[] {ctx.getService(ref)}, null);
        return ssl;
    }

    private class SignInDialog extends Dialog {
        private Text user;
        private Text pass;
        private Combo location;

        SignInDialog(Shell parent) {
            super(parent);
        }

        @Override
        protected void configureShell(Shell shell) {
            super.configureShell(shell);
            shell.setText("Sign In");
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite area = (Composite) super.createDialogArea(parent);
            area.setLayout(new GridLayout(2, false));
            Label title = new Label(area, SWT.NONE);
            title.setText("Sign in to " + idpUrl);
            title.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
            user = field(area, "User name:", SWT.BORDER);
            user.setText(username);
            pass = field(area, "Password:", SWT.BORDER | SWT.PASSWORD);
            pass.setText(new String(password));
            if (!locations.isEmpty()) {
                new Label(area, SWT.NONE).setText("Location:");
                location = new Combo(area, SWT.READ_ONLY);
                location.setItems(new TreeSet<>(locations.keySet()).toArray(new String[0]));
                location.setText(chosenLocation == null ? location.getItem(0) : chosenLocation);
            }
            return area;
        }

        private Text field(Composite area, String label, int style) {
            new Label(area, SWT.NONE).setText(label);
            Text text = new Text(area, style);
            text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            return text;
        }

        @Override
        protected void createButtonsForButtonBar(Composite parent) {
            createButton(parent, IDialogConstants.OK_ID, "Sign In", true);
            if (location != null) createButton(parent, SWITCH_ID, "Switch Location", false);
            createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        }

        @Override
        protected void buttonPressed(int id) {
            username = user.getText();
            password = pass.getTextChars();
            if (location != null) chosenLocation = location.getText();
            setReturnCode(id);
            close();
        }

        @Override
        protected void handleShellCloseEvent() {
            setReturnCode(QUIT_ID);
            close();
        }
    }
}
