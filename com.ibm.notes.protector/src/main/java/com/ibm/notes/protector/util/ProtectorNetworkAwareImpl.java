/*
 * When the network returns, pending block-sender email ids are read from the local store, and if
 * any exist, a BlockSenderJob is scheduled with them against the protector server address. Reading
 * the store deletes its file after a successful parse, so a list handed to a job is not read
 * again.
 */
package com.ibm.notes.protector.util;

import com.ibm.rcp.offline.api.service.NetworkAwareBase;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Shell;

public class ProtectorNetworkAwareImpl extends NetworkAwareBase {
	
	private static final Logger _logger = Logger.getLogger(ProtectorNetworkAwareImpl.class.getName(),
	"com.ibm.notes.protector.protectormsgs");
	
	private Shell shell = null;

	@Override
	public void reconnected() {
		if(_logger.isLoggable(Level.FINEST)){
			_logger.log(Level.FINEST, "Notes is back on network");
		}
		// Null means no pending list: the file is missing, holds no entries, or could not be
		// parsed.
		ArrayList<String> emailIdList = this.getEmailIdListFromLocalStore();
		if(emailIdList != null){
			if(_logger.isLoggable(Level.INFO)){
				_logger.log(Level.INFO, "Synchronizing List from Protector's Offline local store.");
			}
			String protectorUri = new StringBuilder().append("https://").append(this.getProtectorLocation()).append("/").toString();
			Job blockSenderJob = new BlockSenderJob(protectorUri, shell, emailIdList); 
			blockSenderJob.setPriority(Job.SHORT);
			blockSenderJob.schedule();
			}else{

				if(_logger.isLoggable(Level.INFO)){
					_logger.log(Level.INFO, "No Pending List in Protector's Offline local store.");
					}
			}
		
	}
	
	/**
	 * This shell is passed to the job; it is null unless set here first.
	 */
	public void setShell(Shell shell){
		this.shell = shell;
	}
	
	private String getProtectorLocation(){
		return System.getProperty("$PROTECTOR_LOCATION");
	}
	
	private ArrayList<String> getEmailIdListFromLocalStore(){
		return ProtectorLocalStoreManager.getInstance().getEmailIdListFromLocalStore();
	}

}
