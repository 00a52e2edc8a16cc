/*
 * Base for an action whose toolbar or menu entry opens a drop-down listing the actions that a
 * subclass supplies through getActions. The action registers itself as its own menu creator. Both
 * getMenu variants rebuild their entries from getActions every time, so the list follows current
 * state. One MenuManager is created on demand and serves the control path; the workbench pulldown
 * delegate methods do nothing.
 */
package com.ibm.notes.notesviews.action;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate2;

public abstract class DropDownAction extends Action implements IMenuCreator, IWorkbenchWindowPulldownDelegate2 {


	private MenuManager menuManager;


	public DropDownAction(String text) {
		super(text, AS_DROP_DOWN_MENU);
		setMenuCreator(this);
	}

	public DropDownAction(String text, ImageDescriptor imageDescriptor) {
		super(text, imageDescriptor);
		setMenuCreator(this);
	}


	public void dispose() {
		// Only the menu held by the shared manager is disposed, and only if it exists and is not
		// yet disposed.
		if (null != menuManager && null != menuManager.getMenu() && !menuManager.getMenu().isDisposed()) {
			menuManager.getMenu().dispose();
		}
	}

	private void createMenuManager() {
		if (menuManager == null) {
			menuManager = new MenuManager(getText());
			// Entries are cleared before each showing and re-added by the listener below, so the
			// menu never keeps old actions.
			menuManager.setRemoveAllWhenShown(true);
			menuManager.addMenuListener(new IMenuListener() {
				public void menuAboutToShow(IMenuManager manager) {
					IAction[] actions = getActions();
					for (int i = 0; i < actions.length; i++) {
						manager.add(actions[i]);
					}
				}
			});
		}
	}

	public Menu getMenu(Control parent) {
		createMenuManager();
		menuManager.createContextMenu(parent);
		return menuManager.getMenu();
	}

	public Menu getMenu(Menu parent) {
		createMenuManager();
		// A new Menu is built on every call; each item is filled at index 0, above the ones added
		// before it, so the actions appear in reverse order.
		Menu menu = new Menu(parent);
		IAction[] actions = getActions();
		for (int i = 0; i < actions.length; i++) {
			ActionContributionItem item = new ActionContributionItem(actions[i]);
			item.fill(menu, 0);
		}

		return menu;
	}


	public void init(IWorkbenchWindow window) {
	}

	public void run(IAction action) {}

	public void selectionChanged(IAction action, ISelection selection) {}

	/**
	 * Called whenever a menu is built or shown; the loops read its length, so it must return an
	 * array, possibly empty.
	 */
	protected abstract IAction[] getActions();
}
