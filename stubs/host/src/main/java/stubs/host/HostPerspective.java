/*
 * Stand-in for the mail client's main window layout: the mail view (with the composer's place, the Viewer view and
 * the pop-up web pages beside it) above the search view.
 */
package stubs.host;

import com.ibm.rcp.csiviews.viewpart.CSIViewPart;
import com.ibm.workplace.noteswc.views.NotesView;
import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class HostPerspective implements IPerspectiveFactory {
    @Override
    public void createInitialLayout(IPageLayout layout) {
        layout.setEditorAreaVisible(false);
        IFolderLayout main = layout.createFolder("stubs.host.main", IPageLayout.LEFT, 0.95f, layout.getEditorArea());
        main.addView(CSIViewPart.ID);
        main.addPlaceholder(NotesView.ID);
        main.addView(AltViewerView.ID);
        main.addPlaceholder(EmbeddedBrowserView.ID + ":*");
        layout.addView(SearchView.ID, IPageLayout.BOTTOM, 0.7f, "stubs.host.main");
    }
}
