/*
 * Stand-in for the mail client's embedded mail-store view control. Its URL names a database of the mail store
 * and one of its views, notes://[server]/PATH.nsf/VIEW[?flags] (the store is local, and has no view design: every
 * view of a database lists its documents). It shows the documents (who, subject, date), with a preview of the
 * selected one when the flags hold "showpreview", and then tells its listeners with event 128, doit true when
 * the database was found.
 */
package com.ibm.workplace.noteswc.swt;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import stubs.host.mail.MailStore;

public class NotesSashControl extends Composite {
    private final Table table;

    public NotesSashControl(Composite parent, int style, String url, int id, Object context) {
        super(parent, style);
        setLayout(new FillLayout());
        SashForm sash = new SashForm(this, SWT.VERTICAL);
        table = new Table(sash, SWT.FULL_SELECTION | SWT.BORDER);
        table.setHeaderVisible(true);
        for (String column : new String[] { "Who", "Subject", "Date" }) {
            TableColumn c = new TableColumn(table, SWT.NONE);
            c.setText(column);
            c.setWidth(column.equals("Subject") ? 400 : 180);
        }
        int query = url.indexOf('?');
        List<String> flags = Arrays.asList(query < 0 ? new String[0] : url.substring(query + 1).split("&"));
        MailStore.Db db = database(query < 0 ? url : url.substring(0, query));
        if (db != null) {
            for (MailStore.Note note : db.notes()) {
                TableItem item = new TableItem(table, SWT.NONE);
                MailStore.Item posted = note.item("PostedDate");
                item.setText(new String[] { note.text("From"), note.text("Subject"), posted == null || posted.dates().isEmpty() ? ""
                        : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(posted.dates().get(0)) });
                item.setData(note);
            }
        }
        if (flags.contains("showpreview")) {
            Text preview = new Text(sash, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
            table.addListener(SWT.Selection, e -> {
                MailStore.Note note = (MailStore.Note) e.item.getData();
                preview.setText("From: " + note.text("From") + "\nSubject: " + note.text("Subject") + "\n\n" + note.text("Body"));
            });
        }
        // listeners are added after the constructor returns, so the notice comes later
        getDisplay().asyncExec(() -> {
            if (isDisposed()) return;
            Event event = new Event();
            event.doit = db != null;
            notifyListeners(128, event);
        });
    }

    /** The database of notes://[server]/PATH.nsf/VIEW, null when the store has none. */
    private static MailStore.Db database(String url) {
        String path = URLDecoder.decode(url, StandardCharsets.UTF_8);
        int nsf = path.toLowerCase().indexOf(".nsf");
        if (!path.toLowerCase().startsWith("notes://") || nsf < 0 || path.indexOf('/', 8) < 0) return null;
        return MailStore.get().database(path.substring(path.indexOf('/', 8) + 1, nsf + 4), false);
    }

    /** Gives the view the focus. */
    public void activate() {
        table.setFocus();
    }

    /** The native handle of the view, once it exists. */
    public long getHandleNative() {
        return table.isDisposed() ? 0 : table.handle;
    }
}
