/*
 * Stand-in for the mail client's base of its asynchronous viewers: a JFace structured viewer whose subclass makes
 * its control in the parent it is given, and its find hooks.
 */
package com.ibm.rcp.jface.viewers;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class AsyncStructuredViewer extends StructuredViewer {
    protected Composite _parent;

    public AsyncStructuredViewer(Composite parent) {
        _parent = parent;
    }

    protected abstract void updateAllItems(Object[] items, boolean full);

    public abstract Object find(String text, Object element, FindOptions options);

    public abstract Object findAgain(String text, Object element, FindOptions options);

    public abstract Object quickFindInColumn(String[] pattern, String columnName);

    @Override
    protected void internalRefresh(Object element) {
    }

    /** False while the subclass has made no control yet; true once its control is gone. */
    public boolean isDisposed() {
        try {
            Control control = getControl();
            return control != null && control.isDisposed();
        } catch (SWTException e) {
            // the subclass reached its control through a widget that is disposed already
            return true;
        }
    }
}
