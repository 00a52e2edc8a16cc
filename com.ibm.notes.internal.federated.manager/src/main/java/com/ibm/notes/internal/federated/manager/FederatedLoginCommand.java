/*
 * Handles a daemon command by scanning its arguments for two flags. The federated-login flag sets
 * a system property and installs a default FederatedLoginManager, using the OS-specific Notes
 * manager when none is set. It also requests re-authentication when that Notes manager reports a
 * cancelled or failed SAML state, and the launch flag requests it directly. After the loop, a
 * request schedules relaunched authentication on the SWT display thread.
 */
package com.ibm.notes.internal.federated.manager;

import com.ibm.rcp.core.daemon.RcpDCommand;
import com.ibm.rcp.security.auth.FederatedLoginManager;
import com.ibm.rcp.security.auth.SAMLAuthState;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;

public class FederatedLoginCommand implements RcpDCommand
{
  private static final String CLAZZ_NAME = FederatedLoginCommand.class.getName();
  private Logger _logger = Logger.getLogger(FederatedLoginCommand.class.getPackage().getName());
  
  /**
   * Each argument must equal one of these strings in full, ignoring case, so an argument such as
   * "-Dnotes.federatedlogin=false" matches neither.
   */
  final String NFL_VMARG = "-Dnotes.federatedlogin=true";
  final String NFL_LAUNCH_VMARG = "-Dnotes.federatedloginlaunch=true";
  
  /**
   * launchAuthentication is only ever set to true inside the loop, so repeated or combined flags
   * still lead to one reAuthenticateNotes call at the end.
   */
  public void execute(String[] args, int initialPauseTimeout, IConfigurationElement command)
  {
    boolean launchAuthentication = false;
	_logger.entering(CLAZZ_NAME, "execute");
    
    for (int i = 0; i < args.length; i++) 
    {
      if(NFL_VMARG.equalsIgnoreCase(args[i]))
          {
    	  if(_logger.isLoggable(Level.FINEST))
	    	{
	    	_logger.logp(Level.FINEST, CLAZZ_NAME, "execute", NFL_VMARG + " founded!");
	    	}
        System.setProperty("notes.federatedlogin", "true");
        
        FederatedLoginManager defaultLoginManager = FederatedLoginManager.getDefault();    
		
	    // fall back to this platform's manager when no default is set
	    if (defaultLoginManager == null)
        {
    	  defaultLoginManager = getNFLManagerInstance();
        }
        
        // Runs even when a default already existed, in which case that same default is simply set
        // again.
        FederatedLoginManager.setDefault(defaultLoginManager);
        // The SAML state is read from the OS-specific Notes manager, which can differ from the
        // default when another default was already installed.
        NotesFederatedLoginManager loginManager = getNFLManagerInstance();
        
      //we can check the state to see if it is from cancelling login previously. 
	    SAMLAuthState nflStatus = loginManager.getSAMLAuthState();
	    if(_logger.isLoggable(Level.FINEST) && nflStatus != null)
	    {
	      _logger.logp(Level.FINEST, CLAZZ_NAME, "execute", "state when notes federated login " + nflStatus);
	    }

	    // Null or any other state leaves the flag as it was rather than clearing it, so an earlier
	    // launch flag still counts.
	    if (nflStatus != null && (nflStatus.equals(SAMLAuthState.STATE_LoginCancelled) || nflStatus.equals(SAMLAuthState.STATE_LoginFailed)))
	    {
	      launchAuthentication = true;
	    }
	    if(_logger.isLoggable(Level.FINEST)){
			_logger.logp(Level.FINEST, CLAZZ_NAME, "execute", "get default federated login manager: " + defaultLoginManager);
		}  
	  }
      else if(NFL_LAUNCH_VMARG.equalsIgnoreCase(args[i]))
      {
    	if(_logger.isLoggable(Level.FINEST))
        {
          _logger.logp(Level.FINEST, CLAZZ_NAME, "execute", NFL_LAUNCH_VMARG + " founded!");
        }

        launchAuthentication = true;
      }
    }
	
    if (launchAuthentication)
    {
      reAuthenticateNotes();
    }
	    
    _logger.exiting(CLAZZ_NAME, "execute");
	}

  private void reAuthenticateNotes()
  {
    // Set before scheduling, so the property is already present when the queued runnable runs.
    System.setProperty("notes.federatedloginlaunch","true");
    final NotesFederatedLoginManager manager = getNFLManagerInstance();
 
    //authenticate asynchronously on the display thread so that this won't block the caller
    Display display = Display.getDefault();
    display.asyncExec(new Runnable()
		{
			public void run()
			{
			  manager.reLaunchAuthenticate();
			}
		});
  }
  
  /**
   * Picks NotesFederatedLoginManagerForMAC's singleton when the platform OS equals macOS ignoring
   * case, and NotesFederatedLoginManager's singleton otherwise.
   */
  private NotesFederatedLoginManager getNFLManagerInstance()
  {
    NotesFederatedLoginManager loginManager = null;
    if (Platform.getOS().equalsIgnoreCase(Platform.OS_MACOSX))
    {
      loginManager = NotesFederatedLoginManagerForMAC.getInstance();
      if(_logger.isLoggable(Level.FINEST))
      {
        _logger.logp(Level.FINEST, CLAZZ_NAME, "getFederatedLoginManagerInstance", "Get " + "NotesFederatedLoginManagerForMAC instance: " + loginManager);
      }
    }
    else
    {
      loginManager = NotesFederatedLoginManager.getInstance();
      if(_logger.isLoggable(Level.FINEST))
      {
        _logger.logp(Level.FINEST, CLAZZ_NAME, "getFederatedLoginManagerInstance", "Get " + "NotesFederatedLoginManager instance: " + loginManager);
      }
    }
    return loginManager;
  }
}
