package com.ibm.notes.protector.util;

import com.ibm.notes.protector.viewer.AltProtectorViewer;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.PlatformUI;

/**
 * This class is responsible to fetch authToken value and setting the URL with AuthToken so that it can be opened in browser widget UI
 * 
 **/
public class BrowserJob extends ProtectorJob {

	private AltProtectorViewer viewer = null;
	private static final Logger _logger = Logger.getLogger(BrowserJob.class.getName(), "com.ibm.notes.protector.protectormsgs");
	
/**
 * constructor for the class
 * 
 * @param name
 * @param uriString
 * @param viewer
 */
	public BrowserJob (String name, String uriString, AltProtectorViewer viewer) {
		super(name, uriString, viewer.getComposite().getShell());
		this.viewer = viewer;
	}
	
	/**
	 * this method will fetch the authToken value and set the url with auth Token
	 */
	protected IStatus run(IProgressMonitor monitor) {
		
		if(_logger.isLoggable(Level.FINEST)){
			_logger.log(Level.FINEST, "entered method run");
		}
		String browserUrl = null;
		
		// The superclass run does the token fetch; only its returned status is used here.
		IStatus status = super.run(monitor);
		
		if (_logger.isLoggable(Level.INFO)) {
			_logger.log(Level.INFO, "status for fetching authToken is "+status );
		}
		
		if (status.equals(Status.OK_STATUS)) {
			// The token is added with "?", so uriString must carry no query part of its own.
			browserUrl = uriString + "?auth_token=" + AltProtectorViewer.AUTHORIZATION_TOKEN;
			if (_logger.isLoggable(Level.INFO)) {	
				// The log masks the token value.
				_logger.log(Level.INFO, "setting browserURL as::"+ uriString + "?auth_token=***");
			}
		 	if (_logger.isLoggable(Level.INFO)) {	
				_logger.log(Level.INFO, "running syncExec job for opening the browser");
			}
			PlatformUI.getWorkbench().getDisplay().syncExec(new BrowserHelper(viewer, browserUrl));

			return Status.OK_STATUS;
		}
		else if(status.equals(Status.CANCEL_STATUS)){
			// NO_MESSAGE marks a cancel chosen by the user in the credential dialog, so no warning
			// dialog is shown then.
			if(errorMessage != null && ! errorMessage.equals(NO_MESSAGE)){
				if (_logger.isLoggable(Level.WARNING)) {	
					_logger.log(Level.WARNING,
							"Failed to get a valid authorization Token due to following reason: "+ errorMessage );
				}
				PlatformUI.getWorkbench().getDisplay().syncExec(
						new WarningMessageDialog(errorMessage));
			}
			// Both failure paths signal the viewer with event -2, asynchronously so the job does
			// not wait on the UI thread.
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				public void run () {
					viewer.fireEvent (-2);
				}
			});
			return Status.CANCEL_STATUS;
		} else {
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				public void run () {
					viewer.fireEvent (-2);
				}
			});

			return Status.CANCEL_STATUS;
		}
	}
	
	/* Class that opens the url in the viewer's browser
	 */
	private class BrowserHelper implements Runnable {
		private AltProtectorViewer viewer = null;
		private String qualifiedURL = null;
		
		public BrowserHelper (AltProtectorViewer viewer, String url) {
			this.viewer = viewer;
			this.qualifiedURL = url;
		}
		
		public void run() {
			this.viewer.openBrowser(this.qualifiedURL);
		}
		
	}

}
