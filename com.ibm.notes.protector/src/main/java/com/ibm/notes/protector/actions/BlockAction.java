package com.ibm.notes.protector.actions;

import com.ibm.csi.keys.IDocumentKey;
import com.ibm.csi.keys.IDocumentStoreKey;
import com.ibm.csi.types.ServiceException;
import com.ibm.notes.protector.ProtectorPlugin;
import com.ibm.notes.protector.util.BlockSendersMsgDialog;
import com.ibm.notes.protector.util.WarningMessageDialog;
import com.ibm.notes.runtimemap.types.INotesDocumentStore;
import com.ibm.rcp.csiviews.viewpart.CSIViewPart;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.NotesThread;
import lotus.domino.Session;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

public class BlockAction  implements IWorkbenchWindowActionDelegate 
{
	private final static Logger _logger = Logger.getLogger(BlockAction.class.getName(), ProtectorPlugin.RESOURCE_BUNDLE);

	private IWorkbenchWindow window;
	/**
	 * Written by `getSelectedSendersMail` and read right after it by the job, so it always holds
	 * the domains of the latest selection; each run replaces it and never appends to it.
	 */
	private ArrayList<String> domainList;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
	 */
	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
	 */
	public void dispose() {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(final IAction action) 
	{
		if (_logger.isLoggable(Level.FINEST)) 
		{
			_logger.log(Level.FINEST, "Entered method run");
		}
		
		String tmpProtectorLocation = getProtectorLocation();
		
		// An unset property gives null and a whitespace-only value counts as blank; either one
		// ends the action with only a log entry and no dialog.
		if (tmpProtectorLocation == null || tmpProtectorLocation.trim().equals("")) 
		{
	 		if (_logger.isLoggable(Level.WARNING)) 
	 		{
	 			_logger.logp(Level.WARNING, BlockAction.class.getName(), "run", ProtectorPlugin.getResourceString("warn.protectorlocation.notfound"));
	 		}
			return;
			
		}
		else
		{
	 		if (_logger.isLoggable(Level.FINE)) 
	 		{
	 			_logger.log(Level.FINE, new StringBuilder("Protector Location from INI file is: ").append(tmpProtectorLocation).toString());
	 		}
		}
		
		final String uriString = new StringBuilder("https://").append(tmpProtectorLocation).append("/").toString();
		
		final Job job = new Job("Block Action Job") 
		{
			@Override
			protected IStatus run(IProgressMonitor monitor) 
			{
				try 
				{
					ArrayList<String> emailIds = getSelectedSendersMail();
					
					// The list is empty when the active part is not a `CSIViewPart`, nothing is
					// selected, the store is not a Notes store, or every document lookup failed.
					if (emailIds == null || emailIds.isEmpty()) 
					{
						PlatformUI.getWorkbench().getDisplay().syncExec(new WarningMessageDialog(ProtectorPlugin.getResourceString("str.notes.protector.blocksender.warning.message")));
					} 
					else 
					{	
						// `domainList` has already been refreshed by `getSelectedSendersMail` on
						// the line above, so the dialog gets the domains for these same addresses.
						PlatformUI.getWorkbench().getDisplay().asyncExec(new BlockSendersMsgDialog(emailIds, domainList, uriString, window));
					}
				} 
				catch (NotesException e) 
				{
					if (_logger.isLoggable(Level.WARNING)) 
					{
						_logger.logp(Level.WARNING, BlockAction.class.getName(), "run.run",ProtectorPlugin.getResourceString("warn.bloackaction.execfailed"), e);
					}
					PlatformUI.getWorkbench().getDisplay().syncExec(new WarningMessageDialog(ProtectorPlugin.getResourceString("warn.bloackaction.execfailed")));

				}
				catch (ServiceException e) 
				{
					if (_logger.isLoggable(Level.WARNING)) 
					{
						_logger.logp(Level.WARNING, BlockAction.class.getName(), "run.run",ProtectorPlugin.getResourceString("warn.bloackaction.execfailed"), e);
					}					
					PlatformUI.getWorkbench().getDisplay().syncExec(new WarningMessageDialog(ProtectorPlugin.getResourceString("warn.bloackaction.execfailed")));
				}
				
				// Always reports OK. Notes and service failures are logged and shown in a warning.
				return Status.OK_STATUS;
			}
		};

		// A system job is kept out of the progress views. `INTERACTIVE` priority runs it ahead of
		// longer background work.
		job.setSystem(true);
		job.setPriority(Job.INTERACTIVE);
		job.schedule();

	}


    /**
     * retrieve information of selected Senders from Mail view
     */
	private ArrayList<String> getSelectedSendersMail() throws ServiceException, NotesException
	{		
		Set<String> emailIdSet = new HashSet<String>();
		Set<String> domainSet = new HashSet<String>();
		
		IWorkbenchPart activePart = window.getActivePage().getActivePart();
		
		if (activePart instanceof CSIViewPart) 
		{
			CSIViewPart csiPart = (CSIViewPart) activePart;
			IDocumentStoreKey storeKey = csiPart.getDocumentStoreKey();
			
			
			// Returns the selected entries as a raw list; the cast below assumes every entry is an
			// `IDocumentKey`.
			List<?> selectDocs = csiPart.getRuntimeDelegate().getSelectedDocumentsList(csiPart.getRuntimeFolder());
			
			if (selectDocs != null && !selectDocs.isEmpty() )
			{
			
				if (storeKey instanceof INotesDocumentStore) 
				{
					Session session = null;
					Database database = null;
					Document doc = null;
					
					try 
					{	
						// Each `sinitThread` must be paired with the `stermThread` in the finally
						// block on this same thread, or the Notes thread state leaks.
						NotesThread.sinitThread();
						session = NotesFactory.createSession();
						database = session.getDatabase(((INotesDocumentStore) storeKey).getServerName(), ((INotesDocumentStore) storeKey).getDatabaseName());
	
						List<IDocumentKey> docKeys = (List<IDocumentKey>) selectDocs;							
						for (IDocumentKey docKey : docKeys) 
						{
							String uid = docKey.getUniqueId();
							
							try 
							{
								doc = database.getDocumentByID(uid);
							} 
							catch (NotesException e) 
							{
								if (_logger.isLoggable(Level.WARNING)) 
								{
									_logger.log(Level.WARNING, ProtectorPlugin.getResourceString("warn.blockaction.doc.notfound", uid));
								}
								// A document that cannot be opened is skipped, so the rest of the
								// selection is still processed.
								continue;
							}
		
	
							//check for INetFrom item value
							String emailId = doc.getItemValueString("INetFrom");
							
							//if empty, check for From item value
							if (emailId == null || ".".equals(emailId) || "".equals(emailId))
							{
								emailId = doc.getItemValueString("From");
																					
								if (emailId.matches(".*<.+>"))
								{
									emailId = emailId.substring(emailId.indexOf('<') + 1, emailId.indexOf('>'));									
								}
	 							
							} 
							
							String domain = "";
							if (emailId.indexOf('@') != -1)
							{
								domain = emailId.substring(emailId.indexOf('@') + 1);
							}
							else
							{
								domain = "Domain not found";
							}
							
							doc.recycle();
							// Clearing the reference stops the finally block from recycling a
							// document that has already been recycled.
							doc = null;
		
	
							//Use set to ensure we don't have duplicates
							emailIdSet.add(emailId);
							// Both sets are hash sets, so duplicates collapse and the returned
							// lists have no set order; the two lists are not index-aligned.
							domainSet.add(domain);
						} // next selected doc
					}
					finally // ensure all cleanup occurs but don't lose original exception
					{
						if (doc != null) { doc.recycle(); }
						if (database != null) { database.recycle(); }
						if (session != null) { session.recycle(); }
						
						// Runs even when an exception escapes, after the Notes objects have been
						// recycled in the order doc, database, session.
						NotesThread.stermThread();
						
					}
				}
			}
			
		}
		
		
		domainList = new ArrayList<String>(domainSet);
		
		return new ArrayList<String>(emailIdSet);

	}
	   
    private String getProtectorLocation() 
    {
    	// The property name includes the leading `$`; the result is null when it is not set.
    	return System.getProperty("$PROTECTOR_LOCATION");
	}
    
    /**
     * `run` reads the selection from the active part instead, so changes here need no tracking.
     */
    public void selectionChanged(IAction action, ISelection selection) {
		//no processing required
	}
	
	
}
