package com.ibm.notes.protector.util;

import com.ibm.notes.protector.ProtectorPlugin;
import com.ibm.notes.protector.viewer.AltProtectorViewer;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Blocks the given senders once ProtectorJob has obtained an authorization token. When the token
 * request fails with a message, the list is saved for later.
 */
public class BlockSenderJob extends ProtectorJob {
	private static final Logger _logger = Logger.getLogger(BlockSenderJob.class.getName(), ProtectorPlugin.RESOURCE_BUNDLE);
	private static String blockSenderJobTitle = "Protector's Block Sender Job";
	private ArrayList<String> emailIdList = null;
		
	public BlockSenderJob(String uriString, Shell parentShell, ArrayList<String> emailIdList) 
	{
		super(blockSenderJobTitle, uriString, parentShell);
		this.emailIdList = emailIdList;
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor)
	{
		if (_logger.isLoggable(Level.FINEST)) 
		{
			_logger.log(Level.FINEST,"entered method run");
		}
		// super.run fetches the token and sets errorMessage. Its status decides the branch below.
		IStatus tmpStatus = super.run(monitor);
		if(_logger.isLoggable(Level.INFO))
		{
			_logger.log(Level.INFO, new StringBuilder("Status for getting Auth Token From ProtectorJob is ").append(tmpStatus).toString());
		}
		if(tmpStatus.equals(Status.OK_STATUS)){
			
			/* a valid access token is available to block senders*
			 * hence invoking blockSenders method in restUtil
			 */
			restUtil.blockSenders(emailIdList, AltProtectorViewer.AUTHORIZATION_TOKEN);
			
			return Status.OK_STATUS;
		}
		//Did not get a valid access token
		else if(tmpStatus.equals(Status.CANCEL_STATUS)){
			
			/*If failed because of some communication issue with authentication url, then in this 
			 *case, we cannot differentiate between a bad authorization code & server/network issues
			 *So initiating offline job & opening popup for bad auth code and server/network issue  
			 */
			if(!errorMessage.equals(NO_MESSAGE)){
								
				/* save the emailIdList to the local store and return
				 */
				if(_logger.isLoggable(Level.WARNING))
					_logger.log(Level.WARNING, new StringBuilder("Failed to get a valid authorization Token due to following reason: ").append(errorMessage).toString());				
			
				// The senders are kept in the local store instead of being dropped.
				Job job = new BlockSenderOfflineJob(emailIdList);
				job.setPriority(Job.SHORT);
				job.schedule();
			
				//open popup to inform the user of the failure
		        PlatformUI.getWorkbench().getDisplay().asyncExec
		    	(new WarningMessageDialog
		    	(errorMessage));
			}
			return Status.CANCEL_STATUS;

		}
		// Any other status means nothing is blocked and nothing is saved.
		return Status.CANCEL_STATUS;
	}
}
