package com.ibm.notes.client.ccm.dialogs;

import com.ibm.notes.client.ccm.CCMLogger;
import com.ibm.notes.client.ccm.preference.Preferences;
import com.ibm.rcp.dombrowser.browser.BrowserFunction;
import com.ibm.rcp.dombrowser.browser.DOMBrowser;
import com.ibm.rcp.dombrowser.browser.LocationEvent;
import com.ibm.rcp.dombrowser.browser.LocationListener;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Modal dialog hosting a browser page.
 *
 * open() returns WebDialog.SERVER_UNCONFIGURED_ERROR_ID if no server URL is configured.
 * Otherwise it runs the event loop until the shell is disposed, or until the network
 * timeout elapses without the shell having been shown.
 *
 * The result is the value of "dialogResult" if that value is present in postData.
 * WebDialog.NETWORK_ERROR_ID is returned if no postData has been received, or if the
 * shell is still undisposed but was never made visible.
 *
 */

public abstract class WebDialog extends org.eclipse.swt.widgets.Dialog {
	
	private static final String CLASS_NAME = WebDialog.class.getName();
	private static final Logger logger = CCMLogger.getLogger();
	
	DOMBrowser browser;
	String title;
	IProgressMonitor progress;
	Map <String, Object> postData;
	
	public static final int NETWORK_ERROR_ID = 1025;
	public static final int SERVER_UNCONFIGURED_ERROR_ID = 1026;
	
	boolean inOpen = false;
	/**
	 * Holds the most recently constructed dialog, whether or not it is open.
	 */
	static WebDialog activeDialog;
	
	/**
	 * Constructor for WebDialog.
	 * 
	 * @param parent
	 */
	public WebDialog (Shell parent, String title) {
		super(parent);
		this.title = title;
		activeDialog = this;
	}
	
	public static WebDialog getActiveDialog () {
		return activeDialog;
	}
	
	protected abstract String getDlgUrl();
	
	protected abstract Point getInitialSize();
	
	protected Control createDialogArea(Composite parent) {
		logger.entering(CLASS_NAME, "createDialogArea");
				
		browser = new DOMBrowser (parent, SWT.NONE);
		browser.setSize (parent.getSize ());
		browser.addLocationListener (new LocationListener() {
			public void changed(LocationEvent event) {
				// Reinstalled after every completed navigation so each loaded page can call log().
				installJSLogger(browser);
			}
			public void changing(LocationEvent event) {
			}
		});
		
		// The page loads asynchronously. The shell becomes visible only when the page sends
		// "resize" or "show" to handle().
		browser.setUrl (getDlgUrl());
		
		browser.addKeyListener(new KeyListener(){
		    public void keyPressed(KeyEvent e){
		        
		    }
		    public void keyReleased(KeyEvent e){
		        if(e.keyCode == SWT.ESC)
		        	browser.getShell().close();
		    }
		});
		
		logger.exiting(CLASS_NAME, "createDialogArea");
		// Returns the parent shell itself, because the browser fills it through FillLayout.
		return parent;
	}

	public int open() {
		logger.entering(CLASS_NAME, "open");
		
		// Stays 1 if the page never posts a dialogResult.
		int result = 1;
		
		String serverUrl = Preferences.getServerUrl();
		if (serverUrl == null || serverUrl.length() == 0) {
			return WebDialog.SERVER_UNCONFIGURED_ERROR_ID;
		}
		
		inOpen = true;

		{
			Shell parent = getParent();
			Shell shell = new Shell(parent, SWT.APPLICATION_MODAL);
			
			Point initialSize = getInitialSize();
			int width = initialSize.x, height = initialSize.y;
			shell.setSize(width, height);
			Point p = parent.getLocation();
			Point parentSize = parent.getSize();
			// Centres the dialog on the parent. For example, a parent at (100,50) with size
			// 800x600 and a dialog of 400x300 gives (300,200).
			shell.setLocation(
				p.x + (parentSize.x-width)/2,
				p.y + (parentSize.y-height)/2);
			Display display = parent.getDisplay();
			shell.setLayout(new FillLayout());

			createDialogArea(shell);

			int maxWait = Preferences.getNetworkTimeout();
			long start = System.currentTimeMillis();
			while (!shell.isDisposed()) {
				// Once the shell is visible, the loop waits indefinitely. Before that, it waits at
				// most maxWait milliseconds.
				if (shell.isVisible() || System.currentTimeMillis()-start<=maxWait) {
					if (!display.readAndDispatch()) display.sleep();
				} else {
					//shell.open() has not been called within the network timeout.
					if (logger.isLoggable(Level.INFO)) logger.logp(Level.INFO, CLASS_NAME, "open", "shell.open() has never been called.");
					break;
				}
			}

			// Cleared before results are read, so later handle() calls are ignored.
			inOpen = false;
			if (postData != null) {
				Integer res = (Integer)postData.get("dialogResult");
				if (logger.isLoggable(Level.INFO)) {
					logger.logp(Level.INFO, CLASS_NAME, "open", "dialogResult "+((res!=null)?res.toString():"null"));
				}
				if (res != null) {
					result = res.intValue();
				}
			}
			
			// Overrides any dialogResult when the page never showed the shell or never posted
			// data.
			if ((!shell.isDisposed() && !shell.isVisible()) || postData==null) {
				result = WebDialog.NETWORK_ERROR_ID;
			}
			// A shell the page never showed is still there when the wait ends; it goes with its
			// browser.
			if (!shell.isDisposed()) {
				shell.dispose();
			}
		}
		
		logger.exiting(CLASS_NAME, "open");
		return result;
	}

	/**
	 * Installs a JavaScript "log" function into the browser that writes
	 * its first argument to the logger.
	 * 
	 * @param browser
	 */
	private void installJSLogger(DOMBrowser browser) {
		new BrowserFunction (browser, "log") {
			public Object function (Object[] arguments) {
				if (logger.isLoggable(Level.INFO)) {
					String message = (arguments.length>0) ? arguments[0].toString() : "";
					String logTag = "JSLogger" + ":";
					logger.logp(Level.INFO, CLASS_NAME, "installJSLogger", logTag+message);
				}
				return null;
			}
		};
	}
	
	/**
	 * Returns the object value for the given id.
	 * 
	 * @param id
	 */
	public Object get (String id) {
		if (id.equals("preference")) {
			return Preferences.getData();
		}
		return null;
	}

	
	/**
	 * Handles user interface events from this dialog.
	 * 
	 * @param id
	 * @param postData
	 */
	public void handle (String id, Map <String, Object> postData) {
			// The first map is kept and later maps are merged into it, so a later value for a key
			// replaces the earlier one.
			if (!inOpen)
				return;
			if(this.postData == null)
				this.postData = postData;
			else
				this.postData.putAll(postData);
			// Data is still recorded after the browser is disposed. Only the UI actions are
			// skipped.
			if (browser.isDisposed())
				return;
			if (id.equals("close")) {
				browser.getShell().close();
			} else if (id.equals("resize")) {
				Shell shell = browser.getShell();
				// Reads the size from this call's map and needs Integer values under width and
				// height.
				shell.setSize(
					((Integer)postData.get(Preferences.width)).intValue(),
					((Integer)postData.get(Preferences.height)).intValue());
				if (!shell.isDisposed() && !shell.isVisible())
					shell.open();
			} else if (id.equals("show")) {
				Shell shell = browser.getShell();
				if (!shell.isDisposed() && !shell.isVisible())
					shell.open();
			}
	}
}
