/*
 * Startup job that builds a `ProtectorNetworkAwareImpl`, gives it the parent shell and initialises
 * it. It triggers `reconnected` at once only if the offline manager already reports the client as
 * online. The shell must be set before `init`, and it may be null when no window was active at
 * plugin start. Any exception is logged at SEVERE and turns the result into `CANCEL_STATUS`.
 */
package com.ibm.notes.protector.util;

import com.ibm.notes.protector.ProtectorPlugin;
import com.ibm.rcp.offline.api.manager.IOfflineManagerFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Shell;

public class BlockSenderStartupJob extends Job {
	
	public static String JOB_NAME = "BlockSenderStartupJob";
	private static final Logger _logger = Logger.getLogger(BlockSenderStartupJob.class.getName(), ProtectorPlugin.RESOURCE_BUNDLE);
	private Shell shell = null;
	public BlockSenderStartupJob(String name, Shell parentShell) {
		super(name);
		this.shell = parentShell;
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) 
	{
		if (_logger.isLoggable(Level.FINEST)) 
		{
			_logger.log(Level.FINEST,"Entered method run");
		}
		
		try
		{
			ProtectorNetworkAwareImpl pnai = new ProtectorNetworkAwareImpl();
			pnai.setShell(shell);
			pnai.init();
			
			// Check the current network status, if it is online, do our network aware processing 
			if(IOfflineManagerFactory.INSTANCE.create().isOnline())
			{	
				pnai.reconnected();
			}
			
			
			return Status.OK_STATUS;

		}
		
		catch( Exception e ) {
			if ( _logger.isLoggable(Level.SEVERE)) {
				_logger.log(Level.SEVERE, new StringBuilder("Message: ").append(e.getMessage()).toString(), e );
			}
		}
		
		// Reached only after an exception was caught above.
		return Status.CANCEL_STATUS;
	}
}
