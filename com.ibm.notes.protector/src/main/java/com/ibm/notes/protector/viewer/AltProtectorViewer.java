package com.ibm.notes.protector.viewer;

import com.ibm.notes.notesviews.viewers.AltWebBrowserViewer;
import com.ibm.notes.protector.util.BrowserJob;
import com.ibm.notes.protector.util.ProtectorAccountManager;
import com.ibm.notes.protector.util.ProtectorJob;
import com.ibm.rcp.accounts.AccountsException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.widgets.Composite;

/**
 * AltProtectorViewer extends AltWebBrowserViewer, it implements
 * getActions(), setURL() and fireEvent() method. We should not show any address
 * and status bar in AltProtectorViewer therefore methods showAddressBar() and
 * showStatussBar() will return false value.
 * 
 */
public class AltProtectorViewer extends AltWebBrowserViewer {

    private static final Logger _logger = Logger.getLogger(
            AltProtectorViewer.class.getName(),
            "com.ibm.notes.protector.protectormsgs"); //$NON-NLS-1$
    
    public static String AUTHORIZATION_TOKEN = null;
    /**
     * Constructor for viewer
     * 
     * @param composite
     */
    public AltProtectorViewer(Composite composite) {
        super(composite);
    }

    /**
     * Exposes the parent composite kept by the superclass.
     */
    public Composite getComposite() {
        return _parent;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.ibm.notes.notesviews.viewers.AltWebBrowserViewer#setURL(java
     * .lang.String)
     */
    public void setURL(String url) {
        if (_logger.isLoggable(Level.FINEST)) {
            _logger.log(Level.FINEST,
                    "Entered method setURL with url as: " + url); //$NON-NLS-1$
        }

        if (url != null) {
            // Replace the scheme of the given URL with https
            String httpsUrl = "https"+ url.substring(url.indexOf(":")); //$NON-NLS-1$ //$NON-NLS-2$
            
            
            if (_logger.isLoggable(Level.INFO)) {
                _logger.log(Level.INFO, "Protector URL modified from: " + url + " to: " + httpsUrl); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            }
            // Loading happens in a scheduled job rather than on this call's thread, so setURL
            // returns before the page is requested.
            Job job = new BrowserJob("Protector's Browser Job", httpsUrl, this); //$NON-NLS-1$
            // SHORT priority makes the job run ahead of longer background jobs waiting in the
            // queue.
            job.setPriority(Job.SHORT);
            job.schedule();
        }
        else {
            // A null URL only logs; no job is scheduled and the current page stays.
            if (_logger.isLoggable(Level.WARNING)) {
                _logger.log(Level.WARNING, "Got URL as null");  //$NON-NLS-1$
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.rcp.csiviews.providers.IAltViewer#getActions()
     */
    public IContributionItem[] getActions() {
        return super.getActions();
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.rcp.csiviews.providers.IAltViewer#fireEvent(int)
     */
    public void fireEvent(int event) {
        super.fireEvent(event);
    }

    /**
     * This method opens the browser with a URL which is passed as a parameter
     * 
     * @param url - a URL to be opened in the browser
     */
    public void openBrowser(String url) {
        if (_logger.isLoggable(Level.FINEST)) {
            _logger.log(Level.FINEST, "entered method openBrowser"); //$NON-NLS-1$
        }
        // Calls the superclass directly so the URL is loaded as given, without the https rewrite
        // and job scheduling done by this class's setURL.
        super.setURL(url);
    }

    /**
     * This method forcefully clean-up all Protector related Account information.
     */
    private void cleanAccountInformation() {
        if (_logger.isLoggable(Level.WARNING)) {
            _logger.log(Level.WARNING,
                    "Forcefully cleaning Protector related Account information when setURL() request is made to AltProtectorViewer. \n" +
                    "This should be used only for debugging purpose" ); //$NON-NLS-1$
        }
        try {
            ProtectorAccountManager.getInstance().deleteAccount(ProtectorJob.PROTECTOR_ACCOUNT_NAME);
            AUTHORIZATION_TOKEN = null;
        } catch (AccountsException e) {
            // Failures are ignored.
        }
    }

    /**
     * switching OFF showing addressbar in the browser
     */
    protected boolean showAddressBar() {
        return false;
    }

    /**
     * switching OFF showing status bar in the browser (the superclass's hook is named showStatussBar)
     */
    protected boolean showStatussBar() {
        return false;
    }

}
