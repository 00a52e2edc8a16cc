/*
 * Stand-in for the mail client's control of an open document: a plain composer of a new mail (To, Subject
 * and an editable HTML body), the control of the host's NotesView.
 */
package stubs.host.mail;

import com.ibm.workplace.noteswc.selection.NotesOpenDocumentSummary;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class Composer extends Composite {
    private final Browser body;
    private final NotesOpenDocumentSummary document;

    public Composer(Composite parent) {
        super(parent, SWT.NONE);
        setLayout(new GridLayout(2, false));
        for (String field : new String[] {"To", "Subject"}) {
            new Label(this, SWT.NONE).setText(field);
            new Text(this, SWT.BORDER).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        }
        body = new Browser(this, SWT.BORDER);
        body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        body.setText("<html><body contenteditable='true' style='font-family:sans-serif;font-size:10pt'></body></html>");
        document = new NotesOpenDocumentSummary(null, html -> insertHtml(body, html));
    }

    public NotesOpenDocumentSummary getDocument() {
        return document;
    }

    /** Inserts the HTML as it is (an empty table too, which ends the line) at the page's caret, or at its end. */
    public static void insertHtml(Browser body, String html) {
        String js = "'" + html.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") + "'";
        body.getDisplay().syncExec(() -> body.execute("var s=getSelection(),b=document.body;if(!s.rangeCount||!b.contains(s.anchorNode)){"
                + "var r=document.createRange();r.selectNodeContents(b);r.collapse(false);s.removeAllRanges();s.addRange(r);}"
                + "r=s.getRangeAt(0);r.deleteContents();var f=r.createContextualFragment(" + js + "),l=f.lastChild;r.insertNode(f);"
                + "if(l){r.setStartAfter(l);r.collapse(true);s.removeAllRanges();s.addRange(r);}"));
    }
}
