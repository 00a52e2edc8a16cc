/*
 * Stand-in for the mail client's view part of its view framework, as the host's mail view: the mails of the
 * user's mail database in a list (From, Subject, Date) and the selected mail below it (its items, its body,
 * its attachments). Its rows are NotesUIDocumentEntry objects (DocumentSummary, IDocumentKey): they are the
 * workbench selection, the active viewer's selection, and what the runtime delegate hands on. Attachments
 * picked in the preview (click, Ctrl+click to add) are the workbench selection until the list is used again.
 */
package com.ibm.rcp.csiviews.viewpart;

import com.ibm.csi.keys.IDocumentStoreKey;
import com.ibm.csi.types.DocumentSummary;
import com.ibm.csi.types.ServiceException;
import com.ibm.notes.java.ui.views.NotesUIDocumentEntry;
import com.ibm.workplace.noteswc.browser.EmailBrowser;
import com.ibm.workplace.noteswc.browser.NotesEmailBrowserURL;
import com.ibm.workplace.noteswc.ee.EEEnablement;
import com.ibm.workplace.noteswc.selection.NotesFileAttachment;
import com.ibm.workplace.noteswc.selection.NotesOpenDocumentSummary;
import com.ibm.workplace.noteswc.selection.api.INotesAttachment;
import com.ibm.workplace.noteswc.selection.api.INotesAttachmentSelection;
import com.ibm.workplace.noteswc.swt.AbstractNotesControl;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;
import stubs.host.mail.Cd;
import stubs.host.mail.Composer;
import stubs.host.mail.MailStore;

/**
 * Lists the mails of MailStore's mail database in a table whose rows are NotesUIDocumentEntry
 * objects built from each note's id in upper-case hex, and shows the first selected mail below as
 * generated HTML, or, when EEEnablement allows its EmbeddedExperience item, as an EmailBrowser in
 * a document control stacked over that HTML. A store listener re-reads the list on the UI thread.
 * The part's own SelectionProvider passes the workbench either the table selection or the
 * attachments that the preview's script reports through the pickAttachments browser function. A
 * mouse-down in the table restores the table selection and clears the picks. The selected list is
 * volatile for Delegate's readers. Controller defers its refresh to the display queue and shows
 * the mail again only if it is still selected. deleteDocuments refuses any store but this view's
 * database and skips rows whose note is gone.
 */
public class CSIViewPart extends ViewPart {
    public static final String ID = "stubs.host.mailView";
    private static final String FOLDER = "Inbox";
    private final MailStore.Db db = MailStore.get().mailDatabase();
    private final Delegate delegate = new Delegate();
    private final Runnable storeListener = () -> getSite().getShell().getDisplay().asyncExec(this::refresh);
    private volatile List<DocumentSummary> selected = List.of();
    private final Controller controller = new Controller();
    private final SelectionProvider selection = new SelectionProvider();
    private TableViewer viewer;
    private Browser preview;
    private Composite previewArea;
    private AbstractNotesControl eeControl;
    private MailStore.Note eeNote;
    private boolean needRefreshPreview;

    @Override
    public void createPartControl(Composite parent) {
        SashForm sash = new SashForm(parent, SWT.VERTICAL);
        viewer = new TableViewer(sash, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
        viewer.getTable().setHeaderVisible(true);
        column("From", 220, n -> n.text("From"));
        column("Subject", 400, n -> n.text("Subject"));
        column("Date", 160, n -> date(n));
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        previewArea = new Composite(sash, SWT.NONE);
        previewArea.setLayout(new StackLayout());
        preview = new Browser(previewArea, SWT.NONE);
        sash.setWeights(35, 65);
        viewer.addSelectionChangedListener(e -> {
            selected = ((IStructuredSelection) e.getSelection()).toList();
            selection.setSelection(e.getSelection());
            showPreview();
        });
        viewer.getControl().addListener(SWT.MouseDown, e -> {
            selection.setSelection(viewer.getSelection());
            preview.execute("document.querySelectorAll('.picked').forEach(function(e){e.className=''})");
        });
        new BrowserFunction(preview, "pickAttachments") {
            @Override
            public Object function(Object[] args) {
                NotesOpenDocumentSummary mail = new NotesOpenDocumentSummary(((NotesUIDocumentEntry) selected.get(0)).getDocumentData(),
                        html -> Composer.insertHtml(preview, html), true);
                INotesAttachment[] files = Arrays.stream((Object[]) args[0]).map(n -> new NotesFileAttachment(mail, (String) n)).toArray(INotesAttachment[]::new);
                selection.setSelection(files.length == 0 ? viewer.getSelection() : new StructuredSelection((INotesAttachmentSelection) () -> files));
                return null;
            }
        };
        getSite().setSelectionProvider(selection);
        MailStore.get().addListener(storeListener);
        refresh();
    }

    private void column(String title, int width, Function<MailStore.Note, String> text) {
        TableViewerColumn c = new TableViewerColumn(viewer, SWT.NONE);
        c.getColumn().setText(title);
        c.getColumn().setWidth(width);
        c.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object row) {
                MailStore.Note note = note((DocumentSummary) row);
                return note == null ? "" : text.apply(note);
            }
        });
    }

    private MailStore.Note note(DocumentSummary row) {
        return db.note(Integer.parseInt(row.getUniqueId(), 16));
    }

    private static String date(MailStore.Note note) {
        for (String name : new String[] {"PostedDate", "DeliveredDate"}) {
            MailStore.Item i = note.item(name);
            if (i != null && !i.dates().isEmpty()) return format(i.dates().get(0));
        }
        return format(note.created);
    }

    private static String format(long date) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(date));
    }

    private void refresh() {
        if (viewer.getControl().isDisposed()) return;
        viewer.setInput(db.notes().stream().map(n -> new NotesUIDocumentEntry(db, Integer.toHexString(n.id).toUpperCase())).toArray());
        showPreview();
    }

    /** The first selected mail: its embedded experience, else its items, its rich text, its attachments. */
    private void showPreview() {
        MailStore.Note note = selected.isEmpty() ? null : note(selected.get(0));
        if (showEmbeddedExperience(note)) return;
        ((StackLayout) previewArea.getLayout()).topControl = preview;
        previewArea.layout();
        StringBuilder html = new StringBuilder("<html><style>body,td{font:10pt sans-serif}li{cursor:pointer}.picked{background:#cde}</style>"
                + "<script>function pick(li,add){document.querySelectorAll('li').forEach(function(e){if(e==li)e.className=add&&e.className?'':'picked';"
                + "else if(!add)e.className=''});getSelection().removeAllRanges();"
                + "pickAttachments(Array.from(document.querySelectorAll('.picked'),function(e){return e.title}))}</script><body>");
        if (note != null) {
            StringBuilder body = new StringBuilder(), files = new StringBuilder();
            html.append("<table>");
            for (MailStore.Item i : note.items()) {
                if (i.type() == MailStore.RICH_TEXT) body.append(Cd.render(i.value, true)).append("<br>");
                else if (i.type() == MailStore.ATTACHMENT) files.append("<li onclick='pick(this,event.ctrlKey)' title='").append(Cd.escape(Cd.fileObjectName(i.value))).append("'>")
                        .append(Cd.escape(Cd.fileObjectName(i.value))).append(" (").append(i.file.length).append(" bytes)</li>");
                else if (!i.name.startsWith("$")) {
                    String v = i.type() == MailStore.NUMBER ? String.valueOf(i.number()) : i.type() == MailStore.DATE ? i.dates().stream().map(CSIViewPart::format).collect(Collectors.joining("; ")) : String.join("; ", i.texts());
                    html.append("<tr><td><b>").append(Cd.escape(i.name)).append("</b></td><td>").append(Cd.escape(v)).append("</td></tr>");
                }
            }
            html.append("</table><hr>").append(body);
            if (files.length() > 0) html.append("<hr><b>Attachments</b><ul>").append(files).append("</ul>");
        }
        preview.setText(html.append("</body></html>").toString());
    }

    /**
     * Shows the mail's embedded-experience part (item EmbeddedExperience: the name of its attached data model,
     * .json or .xml) in the e-mail browser registered for its content type, inside a document control, unless
     * EEEnablement says to show the mail itself. The same mail's browser is kept until a refresh is needed.
     */
    private boolean showEmbeddedExperience(MailStore.Note note) {
        String part = note == null ? "" : note.text("EmbeddedExperience");
        MailStore.Item file = part.isEmpty() ? null : note.attachment(part);
        String model = file == null ? null : new String(file.file, StandardCharsets.UTF_8);
        if (model == null || !EEEnablement.isEnabled(part, model)) {
            if (eeControl != null) eeControl.dispose();
            eeControl = null;
            return false;
        }
        if (eeControl == null || eeNote != note || needRefreshPreview) {
            if (eeControl != null) eeControl.dispose();
            needRefreshPreview = false;
            eeNote = note;
            eeControl = new AbstractNotesControl(previewArea, SWT.NONE) {
            };
            eeControl.setLayout(new FillLayout());
            try {
                EmailBrowser.create(part.endsWith(".xml") ? "application/embed+xml" : "application/embed+json",
                        new NotesEmailBrowserURL(part, true, false), model, eeControl, eeControl);
            } catch (CoreException e) {
                Platform.getLog(getClass()).log(e.getStatus());
            }
        }
        ((StackLayout) previewArea.getLayout()).topControl = eeControl;
        previewArea.layout(true, true);
        return true;
    }

    /** The view's preview: shows a mail again. */
    public Controller getController() {
        return controller;
    }

    public class Controller {
        /** Shows the mail in the preview again, once the current event is done. */
        public void refreshPreview(DocumentSummary summary) {
            getSite().getShell().getDisplay().asyncExec(() -> {
                if (!viewer.getControl().isDisposed() && selected.contains(summary)) showPreview();
            });
        }

        /** With true, the preview's next showing builds the mail's embedded experience anew. */
        public void setNeedRefreshPreview(boolean need) {
            needRefreshPreview = need;
        }
    }

    /** The view's selection: the mails selected in the list, or the attachments picked in the preview. */
    private static class SelectionProvider implements ISelectionProvider {
        private final ListenerList<ISelectionChangedListener> listeners = new ListenerList<>();
        private ISelection selection = StructuredSelection.EMPTY;

        @Override
        public void addSelectionChangedListener(ISelectionChangedListener listener) {
            listeners.add(listener);
        }

        @Override
        public void removeSelectionChangedListener(ISelectionChangedListener listener) {
            listeners.remove(listener);
        }

        @Override
        public ISelection getSelection() {
            return selection;
        }

        @Override
        public void setSelection(ISelection selection) {
            this.selection = selection;
            for (ISelectionChangedListener l : listeners) l.selectionChanged(new SelectionChangedEvent(this, selection));
        }
    }

    @Override
    public void setFocus() {
        viewer.getControl().setFocus();
    }

    @Override
    public void dispose() {
        MailStore.get().removeListener(storeListener);
        super.dispose();
    }

    public IDocumentStoreKey getDocumentStoreKey() {
        return db;
    }

    public String getRuntimeFolder() {
        return FOLDER;
    }

    public Delegate getRuntimeDelegate() {
        return delegate;
    }

    public Delegate getContentDelegate() {
        return delegate;
    }

    public Viewer getActiveViewer() {
        return viewer;
    }

    public String getDocStoreUrl() {
        return "notes:///" + db.path + "/" + FOLDER;
    }

    /** Whether the URL addresses a folder of the user's mail database. */
    public boolean isMailUrl(String url) {
        return url != null && url.toLowerCase().startsWith(("notes:///" + MailStore.get().setting("MailFile") + "/").toLowerCase());
    }

    /** The host's views show no calendar. */
    public boolean isCalendarUrl(String url) {
        return false;
    }

    /** The view's runtime and content services: its selection and the deletion of documents. */
    public class Delegate {
        /** The selected documents (any thread), when the folder is the one shown. */
        public List<DocumentSummary> getSelectedDocumentsList(String folder) throws ServiceException {
            return FOLDER.equals(folder) ? selected : List.of();
        }

        /** Removes the documents from the store (it has no trash, whatever the flag). */
        public void deleteDocuments(IDocumentStoreKey store, List<DocumentSummary> documents, boolean flag) throws ServiceException {
            if (store != db) throw new ServiceException("Unknown document store " + store);
            List<MailStore.Note> notes = documents.stream().map(d -> note(d)).filter(Objects::nonNull).collect(Collectors.toList());
            if (!notes.isEmpty()) db.delete(notes);
        }
    }
}
