/*
 * Handles federated-login events from the Notes core by parsing their XML payload with
 * FederatedResponseXMLHandler and updating the shared NotesFederatedLoginManagerForMAC. A payload
 * that carries an IdP URL is a configuration message: its settings are copied into the manager and
 * authentication is run on the SWT display thread. A payload without one answers an earlier
 * request (location switch or ID unlock), and only the manager's auth state changes. When
 * authentication yields a SAML token, the token and the location chosen in the login view go back
 * to the core as a request XML, posted synchronously to the id in the event's refData.
 */
package com.ibm.notes.internal.federated.manager;

import com.ibm.notes.java.init.NotesInitTermDispatcherService;
import com.ibm.notes.java.init.NotesInitTermEvent;
import com.ibm.notes.java.init.NotesInitTermListener;
import com.ibm.rcp.security.auth.SAMLAuthState;
import com.ibm.workplace.notes.ipc.xml.util.XMLElement;
import com.ibm.workplace.notes.ipc.xml.util.XMLText;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.widgets.Display;

public class NotesFederatedLoginListener implements NotesInitTermListener {
	private static final String CLASSNAME = NotesFederatedLoginListener.class.getName();
	private static Logger _logger = Logger.getLogger(NotesFederatedLoginListener.class.getPackage().getName());

	private boolean isAuthSuccess = false;
	private boolean isSwitchLocationSuccess = false;

	private static final String REQUEST = "request";
	private static final String NFLREQUEST = "NFLRequest";
	private static final String SAMLTOKEN = "SamlToken";
	private static final String LOCATION = "Location";
	private NotesFederatedLoginManagerForMAC nflManager;
	/**
	 * Last token read from the manager, kept across events; an empty value here lets a later
	 * successful location switch count as platform authenticated.
	 */
	private String samlToken;

	@Override
	public void handleEvent(NotesInitTermEvent event)
	{
		if(_logger.isLoggable(Level.FINEST)){
			_logger.logp(Level.FINEST, CLASSNAME, "handleEvent", "enter, event.type: " + event.type);
		}
		switch(event.type)
		{
		case NotesInitTermDispatcherService.NOTES_FEDERATED_LOGIN_INFO:
			// Events whose data is not a byte array are ignored and fall through to the break.
			if (event.data instanceof byte[]) {
				byte[] idpInfo = (byte[]) event.data;
				if(_logger.isLoggable(Level.FINEST)){
					// An empty payload is logged as a placeholder rather than an empty string.
					_logger.logp(Level.FINEST, CLASSNAME, "handleEvent", "Get IDP info from NotesCore, Authentication event :" +
							(idpInfo.length>0?new String(idpInfo):"BAD EVENT DATA!"));
				}
				if(idpInfo == null)
					return;
				nflManager = NotesFederatedLoginManagerForMAC.getInstance();
				FederatedResponseXMLHandler parser = new FederatedResponseXMLHandler(idpInfo);
				String authServer = parser.getIDPURL();
				// A non-empty IdP URL marks a configuration message; null or empty means the
				// payload is a reply to a prior request and is handled in the else branch, which
				// always returns.
				if(authServer != null && authServer.length() != 0)
				{
					nflManager.setAuthServer(authServer);
					if(_logger.isLoggable(Level.FINEST)){
						_logger.logp(Level.FINEST, CLASSNAME, "handleEvent", "_authServer: " + authServer);
					}
				}
				else
				{
					isSwitchLocationSuccess = parser.isSwitchLocationSuccess();
					// Needs a token that is non-null yet empty, as left by an earlier
					// authentication; a null token (none yet) or a non-empty one goes on to the
					// unlock check instead.
					if(isSwitchLocationSuccess && samlToken != null && samlToken.length() == 0)
					{
						if(_logger.isLoggable(Level.FINEST)){
							_logger.logp(Level.FINEST, CLASSNAME, "handleEvent", "SwitchLocation with id file when NFL enabled is success, STATE_PlatformAuthenticated");
						}
						nflManager.setAuthState( SAMLAuthState.STATE_PlatformAuthenticated);
						nflManager.getSAMLAuthenticator().setAuthState( SAMLAuthState.STATE_PlatformAuthenticated);
						return;
					}
					else
					{
						// Replies that are neither a qualifying location switch nor an ID-unlock
						// result leave the auth state untouched.
						if(!parser.isResponseForUnlockIDSuccess()){
							if(_logger.isLoggable(Level.FINEST)){
								_logger.logp(Level.FINEST, CLASSNAME, "handleEvent", "This response is not for UnlockID, ignore it");
							}
							return;
						}
						isAuthSuccess = parser.isUnlockIDSuccess();
						if(isAuthSuccess)
						{
							if(_logger.isLoggable(Level.FINEST)){
								_logger.logp(Level.FINEST, CLASSNAME, "handleEvent", "IDUnlock TRUE, STATE_PlatformAuthenticated");
							}
							nflManager.setAuthState( SAMLAuthState.STATE_PlatformAuthenticated);
						}
						else
						{
							if(_logger.isLoggable(Level.FINEST)){
								_logger.logp(Level.FINEST, CLASSNAME, "handleEvent", "IDUnlock FALSE, STATE_PlatformAuthenticationFailed");
							}
							nflManager.setAuthState( SAMLAuthState.STATE_PlatformAuthenticationFailed);
						}

						return;
					}
				}

				// Every setting is pushed to the manager before doAuthentication is called below;
				// null locations or current location are still stored, and the null check only
				// guards the logging.
				Map allLocationsAndIDFile = parser.getAllLocationsAndIDFile();
				nflManager.setLocations(allLocationsAndIDFile);

				String currentLocation = parser.getCurrentLocation();
				nflManager.setCurrentLocation(currentLocation);

				if(allLocationsAndIDFile!= null && currentLocation != null)
				{
					if(_logger.isLoggable(Level.FINEST)){
						_logger.logp(Level.FINEST, CLASSNAME, "handleEvent", "currentLocation:" + currentLocation);
						Set keySet = allLocationsAndIDFile.keySet();
						Iterator it = keySet.iterator();

						while(it.hasNext())
						{
							String location = (String) it.next();
							String idFileName = (String) allLocationsAndIDFile.get(location);
							_logger.logp(Level.FINEST, CLASSNAME, "handleEvent", "location:" + location + ", IDFile:" + idFileName);
						}
					}
				}

				boolean isKerberosEnabled = parser.isKerberosEnabled();
				nflManager.setIsKerberosEnabled(isKerberosEnabled);

				boolean isSSLEnforced = parser.isSSLEnforced();
				nflManager.setIsSSLEnforced(isSSLEnforced);
				
				List trustedSites = parser.getTrustSites();
				nflManager.setTrustedSites(trustedSites);

				String authIdPUserName = parser.getIDPUserName();
				nflManager.setAuthIdPUserName(authIdPUserName);

				boolean isSuppressErrorDisplay = parser.isSuppressErrorDisplay();
				nflManager.setIsSuppressErrorDisplay(isSuppressErrorDisplay);
				if(_logger.isLoggable(Level.FINEST)){
					_logger.logp(Level.FINEST, CLASSNAME, "handleEvent", "_authServer:" + authServer);
					_logger.logp(Level.FINEST, CLASSNAME, "handleEvent", "_isKerberosEnabled:" + isKerberosEnabled);
					_logger.logp(Level.FINEST, CLASSNAME, "handleEvent", "isSSLEnforced:" + isSSLEnforced);
					_logger.logp(Level.FINEST, CLASSNAME, "handleEvent", "trustedSites:" + trustedSites);
					_logger.logp(Level.FINEST, CLASSNAME, "handleEvent", "_authIdPUserName:" + authIdPUserName);
					_logger.logp(Level.FINEST, CLASSNAME, "handleEvent", "_isSuppressErrorDisplay:" + isSuppressErrorDisplay);
				}
				// syncExec blocks this thread until doAuthentication finishes on the UI thread, so
				// the token read right after reflects this authentication.
				Display.getDefault().syncExec(new Runnable(){
					@Override
					public void run() {
						nflManager.doAuthentication();
					}
				});
				samlToken = nflManager.getSAMLToken();
				if(_logger.isLoggable(Level.FINEST)){
					// the token itself is a credential and is not written to the log
					_logger.logp(Level.FINEST, CLASSNAME, "handleEvent", "get Saml Token: " + (samlToken != null ? "<present>" : "null"));
				}
				if(samlToken != null)
				{
					// The result has the shape of a request root with one NFLRequest child holding
					// the token and, optionally, the location.
					XMLText text = new XMLText(REQUEST);  
					XMLElement nflRequest  = text.addChild(NFLREQUEST);
					// Whitespace is stripped from the token before it becomes an attribute value,
					// so "ab c\n" is sent as "abc".
					samlToken = replaceBlank(samlToken);
					nflRequest.addAttr(SAMLTOKEN, samlToken);
					String location_send_back = nflManager.getSAMLAuthenticator().getLoginViewChosenLocation();
					// The location attribute is omitted when the login view chose none.
					if(location_send_back!=null && location_send_back.length()!=0)
						nflRequest.addAttr(LOCATION, location_send_back);
					String samlTokenXML = text.toString();
					if(_logger.isLoggable(Level.FINEST)){
						_logger.logp(Level.FINEST, CLASSNAME, "handleEvent", "Send back SamlToken to NotesCore, request length: " + samlTokenXML.length());
					}
					byte[] samlTokenByte = samlTokenXML.getBytes();
					// Without a byte-array refData there is no target id, so the token is built
					// but not sent.
					if (event.refData instanceof byte[]) {
						byte[] postId = (byte[]) event.refData;
						if(_logger.isLoggable(Level.FINEST)){
							_logger.logp(Level.FINEST, CLASSNAME, "handleEvent", "Calling postSynchMessage to send back SamlToken to: "+ new String(postId));
						}
						NFLManagerPlugin.getDefault().getNotesInitTermDispatcherService().postSynchMessage(postId,samlTokenByte);
					}
				}
			}
			break;
		default:
			if(_logger.isLoggable(Level.FINEST)){
				_logger.logp(Level.FINEST, CLASSNAME, "handleEvent", "Unknown event.. " + event.type);
			}
			break;
		}
	}


	/**
	 * Returns the input with every space, tab, carriage return and newline removed, or an empty
	 * string for null. The zero-length matches that \s* allows are replaced by nothing and change
	 * nothing, so "a b\tc" becomes "abc".
	 */
	private String replaceBlank(String str) {  
		String dest = "";  
		if (str!=null) {  
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");  
			Matcher m = p.matcher(str);  
			dest = m.replaceAll("");  
		}  
		return dest;  
	}  

}
