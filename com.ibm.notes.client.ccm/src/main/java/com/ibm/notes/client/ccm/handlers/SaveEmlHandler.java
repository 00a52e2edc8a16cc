/*
 * Command handler for saving as EML. Its execute runs the inherited attachment-saving execute,
 * after the constructor has called setEmlDialog. Whether it is enabled is decided once, on the
 * first isEnabled call, from the EML dialog preference and the managed desktop setting
 * $CCMInstall. When either of them rules it out, the handler stays disabled for good. In that case
 * the saveasToEml entry in the active shell's first menu is hidden, along with the separator after
 * it.
 */
package com.ibm.notes.client.ccm.handlers;

import com.ibm.notes.client.ccm.CCMLogger;
import com.ibm.notes.client.ccm.preference.Preferences;
import com.ibm.rcp.managedsettings.ManagedSettingsScope;

import java.util.logging.Logger;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.menus.CommandContributionItem;

public class SaveEmlHandler extends SaveAttachmentsHandler {

	private static final String CLASS_NAME = SaveEmlHandler.class.getName();
	@SuppressWarnings("unused")
	private static final Logger logger = CCMLogger.getLogger();

	/**
	 * Runs the inherited setEmlDialog once per handler instance, before any execute or isEnabled
	 * call can reach it.
	 */
	public SaveEmlHandler() {
		setEmlDialog();
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		// All work is done by the inherited execute; its return value is dropped and null is
		// returned.
		super.execute(event);
		return null;
	}

	/**
	 * Cached result of isEnabled, valid only once initialize has become false.
	 */
	private boolean enabled = false;
	@SuppressWarnings("unused")
	private boolean handled = false;
	/**
	 * True until the first isEnabled call has computed enabled; the preference and the managed
	 * setting are never read again after that.
	 */
	private boolean initialize = true;
	private static final boolean contextEnabled = false;

	/**
	 * Managed settings node read once by isEnabled; a missing $CCMInstall key reads as 0.
	 */
	private static final IEclipsePreferences desktopPrefs = new ManagedSettingsScope().getNode("com.ibm.notes.desktopsets"); //$NON-NLS-1$
	private static final String CCMINSTALL = "$CCMInstall"; //$NON-NLS-1$

	private void hideSaveasEmlMenu() {

		// hide the "save as EML" entry and its following separator in the first menu of the menu bar
		Display display = null;
		display = Display.getDefault();
		Shell activeShell = null;
		Menu mb = null;
		MenuItem[] mis = null;
		Menu menu = null;
		// Each lookup step runs only if the previous one found something, so a null display,
		// shell, menu bar or item list leaves the menu untouched.
		if (display != null) {
			activeShell = display.getActiveShell();
		}
		if (activeShell != null) {
			mb = activeShell.getMenuBar();
		}
		if (mb != null) {
			mis = mb.getItems();
		}
		if (mis != null) {
			// Only the first top-level menu of the menu bar is searched.
			menu = mis[0].getMenu();
		}

		MenuItem[] subs = null;
		if (menu != null) {
			subs = menu.getItems();
		}
		if (subs != null) {
			for (int i = 0; i < subs.length; i++) {
				// hide the saveasToEml entry and the separator after it
				Object object = subs[i].getData();
				// The entry is matched by id through the contribution item that the menu item
				// holds as its data.
				if (object instanceof CommandContributionItem) {
					CommandContributionItem cci = (CommandContributionItem) object;
					if (cci.getId().compareTo("saveasToEml") == 0) {
						cci.setVisible(false);
						// The pre-increment also advances the loop index, so the item right after
						// the hidden entry is checked for the separator; the loop ends once that
						// separator is hidden.
						object = subs[++i].getData();
						if (object instanceof Separator) {
							((Separator) object).setVisible(false);
							break;
						}
					}
				}
			}
		}
	}

	public boolean isEnabled() {
		if (initialize) {
			enabled = Preferences.getEmlDlgEnabled();
			// With $CCMInstall absent or 0, or the EML dialog preference off, the entry is hidden
			// and false is cached; e.g. preference true but setting 0 gives false on every later
			// call.
			if (desktopPrefs.getInt(CCMINSTALL, 0) == 0 || !enabled) {
				hideSaveasEmlMenu();
				enabled = false;
			}
			initialize = false;
		}
		return enabled;
	}

}
