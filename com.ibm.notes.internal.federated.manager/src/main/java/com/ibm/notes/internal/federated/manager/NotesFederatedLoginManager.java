/*
 * Runs a federated SAML login for Notes and hands its outcome to native Notes code.
 * setSAMLAccountSettings reads the IdP settings from a native XML response into fields,
 * initSAMLAuthenticator builds a SAMLAuthenticator from those fields, and doAuthentication runs it
 * in a JFace modal context. The token or an error marker is then sent with the chosen location
 * through NotesInitTerm.SendSAMLAndLocation, and the XML reply is parsed to set the final auth
 * state. These steps must run in that order, and the static authenticatedIDPUserName, once set,
 * lets later authenticate calls succeed at once.
 */
package com.ibm.notes.internal.federated.manager;

import com.ibm.notes.java.api.internal.federation.FederatedLoginStartupItem;
import com.ibm.notes.java.init.NotesInitTerm;
import com.ibm.notes.java.init.NotesInitTermHelper;
import com.ibm.rcp.internal.security.auth.samlsso.SAMLAuthenticator;
import com.ibm.rcp.security.auth.FederatedLoginManager;
import com.ibm.rcp.security.auth.SAMLAuthListener;
import com.ibm.rcp.security.auth.SAMLAuthState;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Holds the IdP settings and the current authenticator as instance fields that each login pass
 * overwrites; only the authenticated user name and the instance are static.
 */
@SuppressWarnings("restriction")
public class NotesFederatedLoginManager extends FederatedLoginManager {

    private static final String CLAZZ_NAME = NotesFederatedLoginManager.class.getName();
    private static Logger _logger = Logger.getLogger(NotesFederatedLoginManager.class.getPackage().getName());

    private static NotesFederatedLoginManager _instance = null;

    /**
     * Set to a SAML-named authenticator by the constructor and reassigned by authenticate and
     * reLaunchAuthenticate; every state check and listener call goes to whatever object it holds
     * at that moment.
     */
    protected SAMLAuthenticator _authenticator = null;

    protected String _authServer = null;

    protected String _authIdPUserName = null;

    protected String _token = null;

    /**
     * Passed to ModalContext.run as the progress monitor for the login runnable.
     */
    protected IProgressMonitor modalContextProgress = new NullProgressMonitor();

    /**
     * Maps a location name to its ID file, filled by setSAMLAccountSettings; doAuthentication
     * treats a switch target as valid only when its entry is non-empty.
     */
    protected Map<String, String> locations;

    protected String curLocation;

    /**
     * Default true until read from the response; it chooses KERBEROS or FORM as the IdP auth type
     * and whether trust sites are passed on.
     */
    protected boolean _isKerberosEnabled = true;

    /**
     * Becomes the authenticator's silent mode, which hides error dialogs and, after a failed
     * login, turns the notes.federatedlogin property off.
     */
    protected boolean _isSuppressErrorDisplay = false;

    /**
     * Sent to native code in place of a token on every failure path; NOTES_AUTH_CANCEL below is
     * sent only when the user quits.
     */
    protected static String NOTES_AUTH_ERROR = "Error";

    protected static String NOTES_AUTH_CANCEL = "ERR_CANCEL";

    public static final String DEFAULT_AUTHENTICATOR_NAME = "SAML";

    /**
     * Static, so it is shared by all instances; doAuthentication sets it to the IdP user name
     * after a successful platform login, and any non-empty value makes authenticate return true
     * without logging in again.
     */
    private static String authenticatedIDPUserName = "";

    /**
     * System property set to "true" when a native reply reports that the user roamed here.
     */
    private static final String ROAMED_HERE = "RoamedHere";

    protected boolean isSSLEnforced = true;

    /**
     * Replaced by the list from the response; it reaches the authenticator only when Kerberos is
     * enabled.
     */
    protected List<String> trustedSites = new ArrayList<String>();

    /**
     * Returns null only when no authenticator is held; otherwise returns the live state, which
     * changes as doAuthentication runs.
     */
    SAMLAuthState getSAMLAuthState() {
        if (_authenticator != null)
            return _authenticator.getAuthState();
        return null;
    }

    /**
     * True only for STATE_PlatformAuthenticated, the state doAuthentication sets after native code
     * accepted the login.
     */
    public boolean isPlatformAuthenticated() {
        if (_authenticator != null) {
            if (SAMLAuthState.STATE_PlatformAuthenticated == _authenticator.getAuthState())

                return true;

            return false;
        }

        return false;

    }

    /**
     * Creates the shared instance lazily on first call; since the constructor is public, other
     * instances can still be made, but they share the static user name.
     */
    public static NotesFederatedLoginManager getInstance() {
        if (_instance == null) {
            _instance = new NotesFederatedLoginManager();
        }

        return _instance;
    }

    /**
     * Should be a singleton
     */
    public NotesFederatedLoginManager() {
        // This authenticator is never scheduled; authenticate and reLaunchAuthenticate replace it
        // before doAuthentication runs.
        _authenticator = new SAMLAuthenticator(DEFAULT_AUTHENTICATOR_NAME);
    }

    /**
     * this method is read the authentication information from authenticator to
     * initialize
     * 
     * @return the configured authenticator
     */
    protected SAMLAuthenticator initSAMLAuthenticator() {
        // Reads _authServer, locations, curLocation and the flags, so it gives useful results only
        // after setSAMLAccountSettings has filled them; with the defaults it would use a null
        // server and Kerberos.
        _logger.entering(CLAZZ_NAME, "initSAMLAuthenticator");

        SAMLAuthenticator authenticator = null;

        if (_isKerberosEnabled) {

            authenticator = SAMLAuthenticator.getAuthenticater(_authServer, SAMLAuthenticator.SAMLAuthRequestor.NOTES,
                    SAMLAuthenticator.SAMLIdPAuthType.KERBEROS);

        } else {
            authenticator = SAMLAuthenticator.getAuthenticater(_authServer, SAMLAuthenticator.SAMLAuthRequestor.NOTES,
                    SAMLAuthenticator.SAMLIdPAuthType.FORM);
        }

        // Login view locations are passed on only when both the map and the current location were
        // found in the response.
        if (locations != null && curLocation != null) {
            authenticator.setLoginViewLocations(locations, curLocation);
        }

        authenticator.setSSLEnforced(isSSLEnforced);

        // With Kerberos on, the trust sites are set; with it off, Kerberos is disabled on the
        // authenticator as well as being left out of the auth type.
        if (_isKerberosEnabled) {
            authenticator.setTrustSites(trustedSites);
        } else {
            authenticator.setKerberosEnabled(false);
        }

        authenticator.setSilentMode(_isSuppressErrorDisplay);

        _logger.exiting(CLAZZ_NAME, "initSAMLAuthenticator");

        return authenticator;
    }

    /**
     * this method receives all the information needed to proceed the
     * authentication and initialize _authenticator
     * 
     * @return true if the user is already authenticated, false if federated
     *         login is disabled or the IdP information had errors, otherwise
     *         the result of doAuthentication()
     */
    public boolean authenticate() {
        // The checks run cheapest first: a known user returns true, then the system property, then
        // the native settings, and only then is a new authenticator built and run.
        _logger.entering(CLAZZ_NAME, "authenticate");

        if (authenticatedIDPUserName.length() > 0) {
            _logger.logp(Level.FINEST, CLAZZ_NAME, "authenticate", "user already authenticated"
                    + authenticatedIDPUserName);
            return true;
        }

        if (!isFederatedEnabled()) {
            _logger.exiting(CLAZZ_NAME, "authenticate", "NotesFederatedLogin not enabled!");
            return false;
        }

        // Returns false when native code gave no response or the response had no IdP URL; in that
        // case no authenticator is built.
        boolean isSAMLAccountSet = setSAMLAccountSettings();

        if (!isSAMLAccountSet) {
            _logger.exiting(CLAZZ_NAME, "authenticate", "IdP information had errors!");
            return false;
        }

        _authenticator = initSAMLAuthenticator();

        return doAuthentication();
    }

    /**
     * Runs one login pass and maps its result to an auth state, returning true only for
     * STATE_PlatformAuthenticated. For example, a LoginSuccess whose reply reports a cancelled
     * login returns early and leaves the state at LoginSuccess, so the method returns false and
     * the silent-mode property reset does not happen.
     */
    public boolean doAuthentication() {
        _logger.entering(CLAZZ_NAME, "doAuthentication");

        boolean authenticated = false;

        if (_authenticator == null) {
            _logger.exiting(CLAZZ_NAME, "doAuthentication", "SAMLAuthenticator is null!");
            return authenticated;
        }

        // Starts the authenticator's work; the modal runnable calls waitForSAML before it reads
        // any state.
        _authenticator.schedule();

        // for the result from native code for authenticate or switch local
        final Object[] results = new Object[1];

        try {
            // With fork set to true, the runnable runs off the UI thread while the default display
            // keeps handling events; exceptions thrown by it come back through ModalContext.run
            // and reach the catch below.
            ModalContext.run(new IRunnableWithProgress() {
                public void run(final IProgressMonitor monitor) throws java.lang.reflect.InvocationTargetException,
                        InterruptedException {

                    String loginViewChosenLocation = null;
                    String loginViewChosenLocationIDFile = null;

                    _authenticator.waitForSAML();

                    loginViewChosenLocation = _authenticator.getLoginViewChosenLocation();

                    // This ID file lookup only feeds the FINEST log and does not affect the login.
                    if (_logger.isLoggable(Level.FINEST) && locations != null && loginViewChosenLocation != null) {
                        loginViewChosenLocationIDFile = locations.get(loginViewChosenLocation);

                        if (loginViewChosenLocationIDFile != null) {
                            _logger.logp(Level.FINEST, CLAZZ_NAME, "doAuthentication", "location:"
                                    + loginViewChosenLocation);
                            _logger.logp(Level.FINEST, CLAZZ_NAME, "doAuthentication", "locationIDFile:"
                                    + loginViewChosenLocationIDFile);
                        }
                    }

                    // After this branch the state is PlatformAuthenticated,
                    // PlatformAuthenticationFailed or still LoginSuccess, and the else-if chain
                    // below matches none of these, so that chain only handles states set by the
                    // authenticator itself.
                    if (_authenticator.getAuthState().equals(SAMLAuthState.STATE_LoginSuccess)) {

                        if (_logger.isLoggable(Level.FINEST)) {
                            _logger.logp(Level.FINEST, CLAZZ_NAME, "doAuthentication", "state out of loop:"
                                    + _authenticator.getAuthState());
                        }

                        _token = _authenticator.getSamlToken();

                        // A null token leaves the state at LoginSuccess, so nothing more happens
                        // here and the method returns false.
                        if (_token != null) {

                            if (_logger.isLoggable(Level.FINEST)) {
                                _logger.logp(Level.FINEST, CLAZZ_NAME, "doAuthentication", "SAML Token received, length:"
                                        + _token.length());
                            }

                            NotesInitTerm.SendSAMLAndLocation(_token, loginViewChosenLocation, results);

                            // No reply means the ID could not be unlocked, so native code is also
                            // sent the error marker so that it can start a new login.
                            if (results[0] == null) {
                                // Unlock ID is failed, a new login should be
                                // initiated
                                NotesInitTerm.SendSAMLAndLocation(NOTES_AUTH_ERROR, loginViewChosenLocation, results);

                                _authenticator.setAuthState(SAMLAuthState.STATE_PlatformAuthenticationFailed);

                                _logger.exiting(CLAZZ_NAME, "doAuthentication", Messages.id_unlock_failed
                                        + ", result from server side is null");
                                return;

                            }

                            // Decodes the reply with the platform default charset before XML
                            // parsing.
                            String notesResult = new String((byte[]) results[0]);
                            if (_logger.isLoggable(Level.FINEST)) {
                                _logger.logp(Level.FINEST, CLAZZ_NAME, "doAuthentication", "Platform authentication result:"
                                        + notesResult);
                            }

                            FederatedResponseXMLHandler domParser = new FederatedResponseXMLHandler(notesResult);

                            // Checked before the unlock result, so a reply can set the roamed
                            // property even when the unlock fails.
                            if (domParser.isRoamedHere()) {
                                System.setProperty(ROAMED_HERE, "true");
                            }

                            if (!domParser.isUnlockIDSuccess()) {

                                // wait for another try if cancelled
                                if (domParser.isLoginCancelled()) {

                                    _logger.exiting(CLAZZ_NAME, "doAuthentication",
                                            "Login is failed, wait for another try");
                                    return;
                                }

                                _logger.logp(Level.WARNING, CLAZZ_NAME, "doAuthentication", Messages.id_unlock_failed);

                                showErrorMessage(Messages.id_unlock_failed);

                                _authenticator.setAuthState(SAMLAuthState.STATE_PlatformAuthenticationFailed);
                            } else {
                                _authenticator.setAuthState(SAMLAuthState.STATE_PlatformAuthenticated);

                                // Recording the name here makes later authenticate calls return
                                // true at once.
                                authenticatedIDPUserName = _authIdPUserName;
                            }
                        }
                    }

                    if (_authenticator.getAuthState().equals(SAMLAuthState.STATE_LoginFailed)) {
                        // display an error dialog
                        showErrorMessage(Messages.login_failed);

                        NotesInitTerm.SendSAMLAndLocation(NOTES_AUTH_ERROR, loginViewChosenLocation, results);
                        _authenticator.setAuthState(SAMLAuthState.STATE_PlatformAuthenticationFailed);

                    } else if (_authenticator.getAuthState().equals(SAMLAuthState.STATE_LoginCancelled)) {

                        // Native code is told about the cancel first; only if its reply also says
                        // cancelled does the state stay LoginCancelled, and otherwise it becomes a
                        // failure.
                        NotesInitTerm.SendSAMLAndLocation(NOTES_AUTH_ERROR, loginViewChosenLocation, results);

                        if (results[0] != null) {
                            String notesResult = new String((byte[]) results[0]);
                            if (_logger.isLoggable(Level.FINEST)) {
                                _logger.logp(Level.FINEST, CLAZZ_NAME, "doAuthentication", "Platform authentication result:"
                                        + notesResult);
                            }

                            FederatedResponseXMLHandler domParser = new FederatedResponseXMLHandler(notesResult);

                            // wait for another try if cancelled
                            if (domParser.isLoginCancelled()) {

                                _logger.exiting(CLAZZ_NAME, "doAuthentication",
                                        "Login is cancelled, wait for another try");
                                return;
                            }
                        }

                        _authenticator.setAuthState(SAMLAuthState.STATE_PlatformAuthenticationFailed);
                    } else if (_authenticator.getAuthState().equals(SAMLAuthState.STATE_Timeout)) {

                        // display an error dialog
                        showErrorMessage(Messages.login_timeout);

                        NotesInitTerm.SendSAMLAndLocation(NOTES_AUTH_ERROR, loginViewChosenLocation, results);

                        _authenticator.setAuthState(SAMLAuthState.STATE_PlatformAuthenticationFailed);
                    }

                    else if (_authenticator.getAuthState().equals(SAMLAuthState.STATE_LoginQuit)) {

                        // A quit sends the cancel marker and keeps the LoginQuit state, so the
                        // method returns false without the silent-mode reset.
                        NotesInitTerm.SendSAMLAndLocation(NOTES_AUTH_CANCEL, loginViewChosenLocation, results);

                    } else if (_authenticator.getAuthState().equals(getSSLValidationFailedState())) {

                        NotesInitTerm.SendSAMLAndLocation(NOTES_AUTH_ERROR, loginViewChosenLocation, results);

                        _authenticator.setAuthState(SAMLAuthState.STATE_PlatformAuthenticationFailed);
                    }
                }

            }, true, modalContextProgress, Display.getDefault());

        } catch (Throwable t) {
            // Catches anything from ModalContext.run, such as a wrapped exception from the
            // runnable or an interrupt, and handles it as a failed login with the same error
            // marker.
            String loginViewChosenLocation = _authenticator.getLoginViewChosenLocation();

            // Platform Authentication failed
            _logger.logp(Level.SEVERE, CLAZZ_NAME, "doAuthentication", Messages.error_nfl_authenticate, t);

            showErrorMessage(Messages.login_failed);

            NotesInitTerm.SendSAMLAndLocation(NOTES_AUTH_ERROR, loginViewChosenLocation, results);
            _authenticator.setAuthState(SAMLAuthState.STATE_PlatformAuthenticationFailed);

        }

        // A switch sends no token, only the new location, so native code can move to that
        // location's ID file. If the name is empty or has no non-empty ID file entry, nothing is
        // sent and the state stays SwitchLocation, so false is returned.
        if (_authenticator.getAuthState().equals(SAMLAuthState.STATE_SwitchLocation)) {
            final Object[] results2 = new Object[1];
            String switchedLocation = _authenticator.getLoginViewChosenLocation();

            if (switchedLocation != null && switchedLocation.length() > 0 && locations.get(switchedLocation) != null
                    && locations.get(switchedLocation).length() > 0) {
                NotesInitTerm.SendSAMLAndLocation(null, switchedLocation, results2);

                // No reply means the switch failed, as for a token without a reply above.
                String notesResult = results2[0] == null ? null : new String((byte[]) results2[0]);
                if (_logger.isLoggable(Level.FINEST)) {
                    _logger.logp(Level.FINEST, CLAZZ_NAME, "doAuthentication",
                            "return from switching to location with ID file:" + notesResult);
                }

                FederatedResponseXMLHandler domParser = new FederatedResponseXMLHandler(notesResult);

                if (domParser.isUnlockIDSuccess()) {
                    _logger.logp(Level.FINEST, CLAZZ_NAME, "doAuthentication", "unexpected success from Notes core.");
                }
                // The platform is marked authenticated whatever a reply says; a reported unlock
                // success is only logged.
                if (notesResult == null) {
                    // Only a missing reply counts as failure here; any reply at all marks the
                    // platform authenticated.
                    _authenticator.setAuthState(SAMLAuthState.STATE_PlatformAuthenticationFailed);
                } else {
                    _authenticator.setAuthState(SAMLAuthState.STATE_PlatformAuthenticated);
                    authenticatedIDPUserName = _authIdPUserName;
                }
            }

        }

        // reset the notes.federatedlogin property to false
        if (_authenticator.getAuthState().equals(SAMLAuthState.STATE_PlatformAuthenticationFailed)
                && _authenticator.isSilentMode()) {
            System.setProperty("notes.federatedlogin", "false");
            _logger.logp(Level.FINEST, CLAZZ_NAME, "doAuthentication",
                    "NFLEnablement Round Trip Verification failed, reset notes.federatedlogin to false");
        }

        _logger.exiting(CLAZZ_NAME, "doAuthentication");
        // Enum constants are single objects, so the identity check matches the equals checks
        // above.
        return _authenticator.getAuthState() == SAMLAuthState.STATE_PlatformAuthenticated;
    }

    /**
     * Looks up the constant by name so that a missing constant gives null, via the caught
     * IllegalArgumentException, instead of an error. The catch blocks also turn a class that can't
     * be loaded into null.
     */
    protected SAMLAuthState getSSLValidationFailedState() {
        final String methodName = "getSSLValidationFailedState";
        SAMLAuthState state = null;

        try {
            Class stateClass = Class.forName("com.ibm.rcp.security.auth.SAMLAuthState");

            if (stateClass != null) {
                // Get the state enumerator STATE_SSLCertValidateFailed
                state = (SAMLAuthState) Enum.valueOf(stateClass, "STATE_SSLCertValidateFailed");
            }
        } catch (NullPointerException e) {
            state = null;
            _logger.logp(Level.FINEST, CLAZZ_NAME, methodName,
                    "NullPointerException, can not get SSL validation failed state.");
        } catch (Exception e) {
            state = null;
            _logger.logp(Level.FINEST, CLAZZ_NAME, methodName, "can not get SSL validation failed state");
        }

        return state;
    }

    /**
     * Always logs a warning; a dialog appears only outside silent mode. syncExec waits until the
     * UI thread finishes, and the dialog is modal, so the login thread stays blocked until the
     * user closes it.
     */
    protected void showErrorMessage(final String msg) {
        _logger.logp(Level.WARNING, CLAZZ_NAME, "showErrorMessage", msg);

        if (!_authenticator.isSilentMode()) {
            Display.getDefault().syncExec(new Runnable() {
                @Override
                public void run() {
                    if (PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null) {

                        MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), Platform.getProduct()
                                .getName(), msg);
                    } else {
                        // No workbench window is open, so a temporary shell is made to parent the
                        // dialog and is disposed once the dialog closes.
                        Shell shell = new Shell(Display.getDefault());

                        _logger.logp(Level.FINEST, CLAZZ_NAME, "showErrorMessage",
                                "PlatformUI.getWorkbench().getActiveWorkbenchWindow() is null, so create a new shell");
                        MessageDialog.openError(shell, Platform.getProduct().getName(), msg);
                        shell.dispose();
                    }

                }
            });

        }
    }

    /**
     * Boolean.getBoolean is true only when the system property exists and equals "true" ignoring
     * case, so a missing property means disabled.
     */
    public boolean isFederatedEnabled() {
        return Boolean.getBoolean("notes.federatedlogin");
    }

    /**
     * @return false if no authentication server URL could be found in the
     *         response, otherwise true
     */
    private boolean setSAMLAccountSettings() {
        // Reads the IdP settings from the native NFL response into fields used by
        // initSAMLAuthenticator and doAuthentication. When the response lacks an IdP URL it
        // returns before any other field changes, so settings from an earlier call stay in place.
        _logger.entering(CLAZZ_NAME, "setSAMLAccountSettings");

        Object[] returnedText = null;

        if (_logger.isLoggable(Level.FINEST)) {
            _logger.logp(Level.FINEST, CLAZZ_NAME, "setSAMLAccountSettings", "getting account data from NotesInitTermHelper..");

        }

        returnedText = NotesInitTermHelper.getNFLResponse();
        // With no response yet, the Notes jar startup is run and the response is read once more; a
        // second null makes this method return false.
        if (returnedText[0] == null) {
            FederatedLoginStartupItem.handleNotesJarStartup();
            returnedText = NotesInitTermHelper.getNFLResponse();
        }

        if (returnedText[0] != null) {
            if (_logger.isLoggable(Level.FINEST)) {
                _logger.logp(Level.FINEST, CLAZZ_NAME, "setSAMLAccountSettings", "NFL Response XML from native code:"
                        + new String((byte[]) returnedText[0]));
            }

            FederatedResponseXMLHandler domParser = new FederatedResponseXMLHandler((byte[]) returnedText[0]);

            // provide the authentication server with a valid URL
            _authServer = domParser.getIDPURL();

            // An empty URL counts as missing because the authenticator needs a server to contact.
            if (_authServer == null || _authServer.length() == 0) {
                // Unable to get authentication server info for the user
                _logger.logp(Level.SEVERE, CLAZZ_NAME, "setSAMLAccountSettings", Messages.error_no_authentication_server);
                return false;
            }

            locations = domParser.getAllLocationsAndIDFile();

            curLocation = domParser.getCurrentLocation();

            if (_logger.isLoggable(Level.FINEST)) {
                _logger.logp(Level.FINEST, CLAZZ_NAME, "setSAMLAccountSettings", "currentLocation:" + curLocation);

                // Runs only when FINEST logging is on.
                for (String location : locations.keySet()) {

                    String locationIDFile = locations.get(location);
                    _logger.logp(Level.FINEST, CLAZZ_NAME, "setSAMLAccountSettings", "location:" + location + ", IDFile:"
                            + locationIDFile);
                }
            }

            _isKerberosEnabled = domParser.isKerberosEnabled();

            isSSLEnforced = domParser.isSSLEnforced();

            trustedSites = domParser.getTrustSites();

            _authIdPUserName = domParser.getIDPUserName();

            _isSuppressErrorDisplay = domParser.isSuppressErrorDisplay();

            if (_logger.isLoggable(Level.FINEST)) {
                _logger.logp(Level.FINEST, CLAZZ_NAME, "setSAMLAccountSettings", "_authServer:" + _authServer);
                _logger.logp(Level.FINEST, CLAZZ_NAME, "setSAMLAccountSettings", "_isKerberosEnabled:"
                        + _isKerberosEnabled);
                _logger.logp(Level.FINEST, CLAZZ_NAME, "setSAMLAccountSettings", "isSSLEnforced:" + isSSLEnforced);
                _logger.logp(Level.FINEST, CLAZZ_NAME, "setSAMLAccountSettings", "trustedSites:" + trustedSites);
                _logger.logp(Level.FINEST, CLAZZ_NAME, "setSAMLAccountSettings", "_authIdPUserName:" + _authIdPUserName);
                _logger.logp(Level.FINEST, CLAZZ_NAME, "setSAMLAccountSettings", "_isSuppressErrorDisplay:"
                        + _isSuppressErrorDisplay);

            }
        }

        _logger.exiting(CLAZZ_NAME, "setSAMLAccountSettings");
        // By this point a present response has passed the URL check, so this is true exactly when
        // native code gave a response.
        return returnedText[0] != null;
    }

    /**
     * Invoked when Login is failed / cancelled / or switch from one location
     * doc to another.
     */
    public void reLaunchAuthenticate() {
        // Starts a fresh login after a failure, a cancel or a location switch. Unlike
        // authenticate, it skips the stored-user and system property checks and discards the
        // result of doAuthentication.
        _logger.entering(CLAZZ_NAME, "reLaunchAuthenticate");

        // get most recent IdP info
        long ret = new NotesInitTermHelper().getIDPInformation();

        // getIDPInformation returns 0 on success; any other value is logged and no new login is
        // started.
        if (ret != 0) {
            _logger.exiting(CLAZZ_NAME, "reLaunchAuthenticate",
                    "Get IdP information from Server Side had errors : " + ret);
            return;
        }

        // store the IDP info
        boolean isSAMLAccountSet = setSAMLAccountSettings();
        if (!isSAMLAccountSet) {
            _logger.exiting(CLAZZ_NAME, "reLaunchAuthenticate", "IdP information had errors!");
            return;
        }

        // re-init authenticator for switch locations case
        _authenticator = initSAMLAuthenticator();

        // reset authenticator
        _authenticator.setPassword(new char[0]);

        _authenticator.setUsername("");

        // based on the idp authentication be specified, perform authentication
        doAuthentication();

        _logger.exiting(CLAZZ_NAME, "reLaunchAuthenticate");
    }

    /**
     * Adds the listener to the authenticator held at call time; authenticate and
     * reLaunchAuthenticate later reassign that field.
     */
    public void addSAMLAuthListener(SAMLAuthListener listener) {
        _authenticator.addAuthStateListener(listener);
    }

    public void removeSAMLAuthListener(SAMLAuthListener listener) {
        _authenticator.removeAuthStateListener(listener);
    }
}
