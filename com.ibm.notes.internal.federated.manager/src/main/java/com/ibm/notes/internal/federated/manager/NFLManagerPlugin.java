/*
 * Bundle activator that on start registers an X509TrustManageForNFLService as an X509TrustManager
 * service at ranking 2, and unregisters it on stop. On macOS, start also registers the
 * NotesInitTermDispatcherService singleton and attaches a listener for NOTES_FEDERATED_LOGIN_INFO
 * to the dispatcher it then looks up; stop detaches it. The dispatcher lookup is retried on each
 * getNotesInitTermDispatcherService call until one is found.
 */
package com.ibm.notes.internal.federated.manager;

import com.ibm.notes.java.init.NotesInitTermDispatcherService;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.X509TrustManager;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * The activator class controls the plug-in life cycle
 */
public class NFLManagerPlugin extends Plugin {

	//The shared instance
	private static NFLManagerPlugin plugin; 
	
	public static final String CLAZZ_NAME = NFLManagerPlugin.class.getName();	
	private static Logger _logger = Logger.getLogger(NFLManagerPlugin.class.getPackage().getName());

	private NotesInitTermDispatcherService m_Dispatcher = null;
	
	private BundleContext m_context;
	/**
	 * One listener instance is kept so the same object that was added can be removed in stop.
	 */
	private NotesFederatedLoginListener m_NotesFederatedLoginListener = new NotesFederatedLoginListener();
	
	private ServiceRegistration nflTrustManagerServiceReg = null;
	
	/**
	 * OSGi prefers the higher service ranking, so a single-reference lookup chooses any
	 * X509TrustManager ranked above 2 over this one.
	 */
	private static Integer CERT_TRUST_SERVICE_RANKING_SMALLER_THAN_NOTES_X509 = 2;
	
	
	/**
	 * The constructor
	 */
	public NFLManagerPlugin() {
		plugin = this;
	}

	/**
	 * Null before the constructor runs and after stop.
	 */
	public static NFLManagerPlugin getDefault() {
		return plugin;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {		
		super.start(context);
		_logger.entering(CLAZZ_NAME, "start");	
		// Kept for initDispatchService, which may run later from
		// getNotesInitTermDispatcherService.
		this.m_context = context;
		X509TrustManageForNFLService tms = new X509TrustManageForNFLService();
		Hashtable rankingHash = new Hashtable();
		
		rankingHash.put(Constants.SERVICE_RANKING, CERT_TRUST_SERVICE_RANKING_SMALLER_THAN_NOTES_X509);
		String serviceName = X509TrustManager.class.getName();
		nflTrustManagerServiceReg = this.m_context.registerService(serviceName, tms, rankingHash);
		_logger.logp(Level.FINEST,CLAZZ_NAME,"start", "NFL X509TrustManagerService is registered");
		
		if (Platform.getOS().equalsIgnoreCase(Platform.OS_MACOSX)){
			//on Mac, register the dispatcher service here and hook up the federated login listener
			this.m_context.registerService(NotesInitTermDispatcherService.class.getName(), NotesInitTermDispatcherService.getInstance(), null);
			initDispatchService();
		}
	}

		
	/**
	 * Looks up only while m_Dispatcher is null, so the listener is added once. If no reference is
	 * found, m_Dispatcher stays null and a later call tries again.
	 */
	private void initDispatchService(){
		if (m_Dispatcher == null)
			{
        	if (_logger.isLoggable(Level.FINEST))
	    	{
    			_logger.logp(Level.FINEST, CLAZZ_NAME,
    					"initDispatchService", "Looking for NotesInitTermDispacherService...");
    		}
			ServiceReference serviceRef = m_context.getServiceReference(NotesInitTermDispatcherService.class.getName());
			if (serviceRef != null)
				{
	        	if (_logger.isLoggable(Level.FINEST))
		    	{
    				_logger.logp(Level.FINEST, CLAZZ_NAME, "initDispatchService", "Got service reference...");
    			}
				Object service = m_context.getService(serviceRef);
				if (service != null)
					{
					m_Dispatcher = (NotesInitTermDispatcherService)service;
			    	m_Dispatcher.addListener(NotesInitTermDispatcherService.NOTES_FEDERATED_LOGIN_INFO, m_NotesFederatedLoginListener);
					}
				return;
				}
			}
		else
			{
        	if (_logger.isLoggable(Level.FINEST))
	    	{
    			_logger.logp(Level.FINEST, CLAZZ_NAME, "initDispatchService", "NotesInitTermDispatcherService already initialized");
    		}
			return;
			}
		}
	
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		if(nflTrustManagerServiceReg != null){
			nflTrustManagerServiceReg.unregister();
			nflTrustManagerServiceReg = null;
		}
		// Removes the listener only when a dispatcher was found, then clears it so a later start
		// looks it up again.
		if(m_Dispatcher != null){
			m_Dispatcher.removeListener(NotesInitTermDispatcherService.NOTES_FEDERATED_LOGIN_INFO, m_NotesFederatedLoginListener);
			m_Dispatcher = null;
		}
		plugin = null;	
		super.stop(context);
	}
	

	/**
	 * Get the Notes Dispatcher service.
	 */
	public NotesInitTermDispatcherService getNotesInitTermDispatcherService()
	{
		
		// Returns null when no dispatcher service is registered yet.
		initDispatchService();
		return m_Dispatcher;
		
	}
	
	
}
