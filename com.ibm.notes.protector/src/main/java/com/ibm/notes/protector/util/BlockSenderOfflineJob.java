/*
 * Background job that saves a list of sender addresses through the `ProtectorLocalStoreManager`
 * singleton instead of sending them. The list is fixed when the job is built, and `run` passes it
 * on unchanged. `run` always reports OK, whatever the save does.
 */
package com.ibm.notes.protector.util;

import com.ibm.notes.protector.ProtectorPlugin;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class BlockSenderOfflineJob extends Job {
	
	private static String blockSenderOfflineJobTitle = "Protector's Block Sender Offline Job";
	private static final Logger _logger = Logger.getLogger(BlockSenderOfflineJob.class.getName(), ProtectorPlugin.RESOURCE_BUNDLE);
	
	/**
	 * Holds the caller's list reference, so changes the caller makes before the job runs are what
	 * gets saved.
	 */
	private ArrayList<String> emailIdList = null;
	
	public BlockSenderOfflineJob(ArrayList<String> emailIdList)
	{
		super(blockSenderOfflineJobTitle);		
		this.emailIdList = emailIdList;
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		
		if (_logger.isLoggable(Level.INFO)) {
			_logger.log(Level.INFO, new StringBuilder("Entered run of ").append(this).toString());
		}
		
        ProtectorLocalStoreManager.getInstance().saveEmailIdListInLocalStore(emailIdList);
       
		return Status.OK_STATUS;
	}
}
