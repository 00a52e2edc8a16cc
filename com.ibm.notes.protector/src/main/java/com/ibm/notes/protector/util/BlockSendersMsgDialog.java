package com.ibm.notes.protector.util;

import com.ibm.csi.types.DocumentSummary;
import com.ibm.csi.types.ServiceException;
import com.ibm.notes.protector.ProtectorPlugin;
import com.ibm.rcp.csiviews.CSIViewsPlugin;
import com.ibm.rcp.csiviews.dialogbox.MessageIcon;
import com.ibm.rcp.csiviews.viewpart.CSIViewPart;
import com.ibm.rcp.offline.api.manager.IOfflineManagerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.NotesException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Dialog that asks whether to block the selected senders or their domains.
 * Being a Runnable, it can be handed to the display to be opened on the UI thread.
 * 
 */
public class BlockSendersMsgDialog extends Dialog implements Runnable{

	private ArrayList<String> 		   emailIds 		 = null;
	private ArrayList<String> 		   domains 			 = null; 
	/**
	 * Filtered copy of domains, rebuilt each time the domain option is selected; it stays null
	 * until then and is read only when isBlockSenderSelected is false.
	 */
	private ArrayList<String>   	   domainList 		 = null;
	private IWorkbenchWindow	       window  			 = null;
	private String						uriString		 = null;
	private CSIViewPart viewPart = null;
	/**
	 * Starts true because the list is first filled with emailIds; run() uses it to pick which list
	 * is sent for blocking.
	 */
	private boolean isBlockSenderSelected = true;
	
	private static final String DOMAIN_NOT_FOUND="Domain not found";
	private static final String DELETE_BLOCKEDMAIL_JOB = "Delete blocked mail Job";


	private static final Logger _logger = Logger.getLogger(BlockSendersMsgDialog.class.getName(), "com.ibm.notes.protector.protectormsgs");

	/**
	 * Dialog Box properties constructor
	 * 
	 * @param parentWindow Parent window
	 * @param emailIds email Ids to display
	 */
	public BlockSendersMsgDialog(ArrayList<String> emailIds,ArrayList<String> domains,String uriString, IWorkbenchWindow parentWindow) {
		super(parentWindow.getShell());
		this.emailIds 				= emailIds;
		this.domains				= domains;
		this.window 				= parentWindow;
        this.uriString				= uriString;
        // Only a CSIViewPart active at construction time is kept; otherwise viewPart stays null
        // and deleteSelectedDocuments deletes nothing.
        IWorkbenchPart epart = parentWindow.getActivePage().getActivePart();
	    if ( epart instanceof CSIViewPart){
	    	this.viewPart = (CSIViewPart) epart;
	    }
	}

	@Override
	protected void configureShell(Shell shell){
		super.configureShell(shell);
		shell.setText(ProtectorPlugin.getResourceString("str.notes.protector.blocksender.msgdialog.title"));
	}

	@Override
	protected Control createDialogArea(Composite parent){
		/* To correctly break the warning message string into proper lines and not hide them, 
		 we set the width of the dialog box. This way, the text box that contains the displayed 
		 message adjusts its size to accommodate the hidden message too.
		 */
		GridData gData = (GridData)parent.getLayoutData();
		GC gc = new GC(parent.getDisplay());
		// Fixes the width at about 70 average characters, e.g. 7 pixel characters give a 490 pixel
		// hint, so the wrapping warning label has a bounded width once shown.
		gData.widthHint = 70 * gc.getFontMetrics().getAverageCharWidth();
		parent.setLayoutData(gData);
		gc.dispose();

		GridLayout dialogLayout = (GridLayout)parent.getLayout();
		dialogLayout.marginHeight = 10;
		dialogLayout.marginWidth = 10;
		parent.setLayout(dialogLayout);

		Label messageLabel = new Label(parent, SWT.NONE);
		messageLabel.setText(ProtectorPlugin.getResourceString("str.notes.protector.blocksender.msgdialog.message"));

		//Add custom composite containing the radio-buttons
		final RadioControl radioControl = new RadioControl(parent);
		radioControl.setDefaultOption();

		//Add List box containing the EmailIds
		final List list = new List(parent,  SWT.BORDER | SWT.V_SCROLL);
		GridData listData = new GridData(GridData.FILL_HORIZONTAL);
		// Five rows high whatever the number of entries; longer lists scroll.
		listData.heightHint = list.getItemHeight()*5;
		list.setLayoutData(listData);
		list.setItems(emailIds.toArray(new String[emailIds.size()]));

		//Create a composite to host the warning message
		final Composite warningComp = new Composite(parent, SWT.NONE);    
		GridLayout warningLayout = new GridLayout(3, false);
		warningLayout.marginWidth = 0;
		warningLayout.marginHeight = 5;
		warningComp.setLayout(warningLayout);

		//The warning message should be hidden by default
		GridData warningData = new GridData(GridData.GRAB_HORIZONTAL);
		// exclude keeps the hidden composite from taking space; hiding it alone would still leave
		// a gap in the layout.
		warningData.exclude = true;
		warningComp.setLayoutData(warningData);

		Label info = new Label(warningComp, SWT.NONE);
		info.setImage(CSIViewsPlugin.getDefault().getImageRegistry().get("com.ibm.rcp.csiviews.Infoicon"));
		info.setLayoutData(new GridData());

		Label warningMesg = new Label(warningComp, SWT.WRAP);
		warningMesg.setText(ProtectorPlugin.getResourceString("str.notes.protector.blocksender.msgdialog.warnmsg.tooltip"));
		warningMesg.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL));

		MessageIcon messageIcon = new MessageIcon(warningComp, SWT.NONE);
		messageIcon.setImage(CSIViewsPlugin.getDefault().getImageRegistry().get("com.ibm.rcp.csiviews.Helpicon"));
		messageIcon.setToolTipText(ProtectorPlugin.getResourceString("str.notes.protector.blocksender.msgdialog.warnmsg.title"),
				ProtectorPlugin.getResourceString("str.notes.protector.blocksender.msgdialog.warnmsg.tooltip"));
		messageIcon.setLayoutData(new GridData());
		// Only the help icon is in the tab order, so the FocusIn handler always finds an element
		// at index 0.
		warningComp.setTabList(new Control[]{messageIcon});

		Listener listener = new Listener(){
			public void handleEvent(Event event){
				switch(event.type){
				case SWT.Selection:
					if (radioControl.isBlockSenders()){
						isBlockSenderSelected = true;
						getButton(IDialogConstants.OK_ID).setEnabled(true);
						list.setItems(emailIds.toArray(new String[emailIds.size()]));

						//Since the warning message should be exclude from the layout, we modify its layout
						GridData gData = (GridData)warningComp.getLayoutData();
						gData.exclude  = true;
						warningComp.setLayoutData(gData);
						warningComp.setVisible(false);

						// Re-layout and pack so the dialog shrinks back once the warning is
						// excluded again.
						parent.layout(true);
						getShell().pack(true);
					}
					else{
						isBlockSenderSelected = false;
						// Work on a copy so that the domains list stays intact
						domainList = new ArrayList<String>(domains);
						boolean blockDomainAction=false; 
						//if domains contains message "Domain not found" then remove that message from domainList 
						if(domains.contains(DOMAIN_NOT_FOUND)){
							domainList.remove(DOMAIN_NOT_FOUND);
							// if size of domains list is 1 , that means only message DOMAIN_NOT_FOUND is present
							if(domains.size()==1){
								blockDomainAction=true;
							}
							//Modify the layout to make the warning message visible with valid text
							GridData gData = (GridData)warningComp.getLayoutData();
							gData.exclude = false;
							warningComp.setLayoutData(gData);
							warningComp.setVisible(true);
							parent.layout(true);
							getShell().pack(true);
						}
						list.setItems(domainList.toArray(new String[domainList.size()]));
						// if domain not found then disable OK button
						if(blockDomainAction){
							// Choosing the sender option again re-enables OK.
							getButton(IDialogConstants.OK_ID).setEnabled(false);
						}
					}
					break;
					
				case SWT.Dispose:
					//Remove the registered listeners when the widget is disposed
					if (event.widget instanceof Composite){
						((Composite)event.widget).removeListener(SWT.FocusIn, this);
					}
					else if (event.widget instanceof Button){
						((Control)event.widget).removeListener(SWT.Selection,this);
					}

					((Control)event.widget).removeListener(SWT.Dispose, this);
					break;

				case SWT.FocusIn:
					//Move the focus to the first control of the tab list
					((Composite)event.widget).getTabList()[0].forceFocus();
					if (SWT.getPlatform().equalsIgnoreCase("carbon")) { //$NON-NLS-1$
						/* On Carbon the focus event is forwarded as well. */
						((Composite)event.widget).getTabList()[0].notifyListeners(SWT.FocusIn, event);
					}
					break;

				}
			}
		};
		// One listener serves focus, dispose and radio selection; the switch on event.type tells
		// them apart.
		warningComp.addListener(SWT.FocusIn, listener);
		warningComp.addListener(SWT.Dispose, listener);
		radioControl.addListener(SWT.Selection, listener);
		radioControl.addListener(SWT.Dispose,listener);
		return parent;
	}

	// Opens the dialog; on OK, schedules the blocking job and the job deleting the selected mail.
	@Override
	public void run() {
		// open() blocks until the dialog closes and returns the button id; OK_ID is 0 and
		// CANCEL_ID is 1.
		final int  value = open(); //returns the selected option value
		if(_logger.isLoggable(Level.FINE)){
			_logger.log(Level.FINE, "selected option value is: "+value);
		}
		switch(value){
		case IDialogConstants.OK_ID:
			if(_logger.isLoggable(Level.FINEST)){
				_logger.log(Level.FINEST, "User clicked on Ok Button. ");
			}
			// Only the job type depends on the offline state; both jobs get the list chosen by the
			// radio option when OK was pressed.
			boolean isOffLine =IOfflineManagerFactory.INSTANCE.create().isOffline();
			if(_logger.isLoggable(Level.FINE)){
				_logger.log(Level.FINE, "isOffLine is :: "+isOffLine);
			}
			if (isOffLine){
				Job job = new BlockSenderOfflineJob(isBlockSenderSelected ? emailIds : domainList);
				job.setPriority(Job.SHORT);
				job.schedule(); 
			}
			else{
				Job job = new BlockSenderJob(uriString, window.getShell(),isBlockSenderSelected ? emailIds : domainList);
				job.setPriority(Job.SHORT);
				job.schedule(); 
			}
			//Delete the selected document(s)
			Job job = new Job(DELETE_BLOCKEDMAIL_JOB) {

				protected IStatus run(IProgressMonitor monitor) {
					try{
						// A failed delete is only logged; the job still reports OK and the block
						// request is not affected.
						deleteSelectedDocuments();
					} catch (NotesException e) {
						if (_logger.isLoggable(Level.WARNING)) {
							_logger.logp(Level.WARNING,BlockSendersMsgDialog.class.getName(),DELETE_BLOCKEDMAIL_JOB,
							ProtectorPlugin.getResourceString("warn.bloackaction.deletemailfailed"),e);
						}
					}
					catch (ServiceException e) {
						if (_logger.isLoggable(Level.WARNING)) {
							_logger.logp(Level.WARNING,BlockSendersMsgDialog.class.getName(),DELETE_BLOCKEDMAIL_JOB,
							ProtectorPlugin.getResourceString("warn.bloackaction.deletemailfailed"),e);
						}

					}
					
					return Status.OK_STATUS;

				} 

			};
			// Deletion runs as a hidden system job at interactive priority, scheduled
			// independently of the blocking job, so the two are not ordered.
			job.setSystem(true);
			job.setPriority(Job.INTERACTIVE);
			job.schedule();

			break;

		case IDialogConstants.CANCEL_ID:
			if(_logger.isLoggable(Level.FINEST)){
				_logger.log(Level.FINEST, "User clicked on Cancel Button. Request for blocking emailIds won't be made");
			}
			break;
		case -1:
			if(_logger.isLoggable(Level.FINEST)){
				_logger.log(Level.FINEST, "User closed the dialog without clicking any button. Request for blocking emailIds won't be made");
			}
		}
	}

	/**
	 * Delete the selected mail from the current CSIViewPart
	 * @throws NotesException 
	 */
	private void deleteSelectedDocuments () throws ServiceException, NotesException{
		final ArrayList<DocumentSummary> docSummaries = new ArrayList<DocumentSummary>();
		// The viewer selection must be read on the UI thread, so it is copied synchronously into
		// docSummaries before deletion runs on the job thread.
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
			public void run() {
				if(null != viewPart && null != viewPart.getActiveViewer()){
					ISelection selection = viewPart.getActiveViewer().getSelection();
					if(selection instanceof IStructuredSelection){
						IStructuredSelection structuredSelection = (IStructuredSelection)selection;
						// Only the first element's type is checked; every element is then cast to
						// DocumentSummary.
						if (null != structuredSelection && structuredSelection.getFirstElement() instanceof DocumentSummary){
							for (Iterator iterator = structuredSelection.iterator(); iterator.hasNext();) {
								DocumentSummary docSummary= (DocumentSummary) iterator.next();
								docSummaries.add(docSummary);
							}
						}
					}
				}
			}
		});
		// Nothing is deleted when the part, its store key or the collected selection is missing.
		if(null != viewPart && null != viewPart.getDocumentStoreKey() && docSummaries.size()>0){
			viewPart.getContentDelegate().deleteDocuments(viewPart.getDocumentStoreKey(), docSummaries, false); 
		}
	}
}
