/*
 * Stand-in for the mail client's part that shows an open document: here the host's composer of a new mail
 * (File > New Mail), whose control's document takes HTML at the caret.
 */
package com.ibm.workplace.noteswc.views;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;
import stubs.host.mail.Composer;

public class NotesView extends ViewPart {
    public static final String ID = "stubs.host.composer";
    private Composer control;

    @Override
    public void createPartControl(Composite parent) {
        control = new Composer(parent);
    }

    public Composer getNotesControl() {
        return control;
    }

    @Override
    public void setFocus() {
        control.setFocus();
    }
}
