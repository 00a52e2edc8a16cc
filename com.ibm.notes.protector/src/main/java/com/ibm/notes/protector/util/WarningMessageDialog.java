package com.ibm.notes.protector.util;

import com.ibm.notes.protector.ProtectorPlugin;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Shows a modal warning with a single OK button. It touches the workbench window, so it must run
 * on the UI thread, for example through syncExec as the blocking job does.
 */
public class WarningMessageDialog implements Runnable {

	private String	warningMsg	= null;

	public WarningMessageDialog(String msg) {
		this.warningMsg = msg;
	}

	@Override
	public void run() {

		IWorkbenchWindow win = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		Shell shell = win.getShell();
		String title = ProtectorPlugin
				.getResourceString("str.notes.protector.authtoken.problem.msgdialog.title");
		MessageDialog msgdlg = new MessageDialog(shell, title, null,
				warningMsg, MessageDialog.WARNING, new String[] { ProtectorPlugin
				.getResourceString("str.notes.protector.msgdialog.ok") }, 0);
		// open blocks until the user presses OK (index 0, the default button) or closes the
		// dialog.
		msgdlg.open();

	}

}
