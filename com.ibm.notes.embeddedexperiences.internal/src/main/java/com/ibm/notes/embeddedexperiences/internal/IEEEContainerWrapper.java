package com.ibm.notes.embeddedexperiences.internal;

import com.ibm.rcp.opensocial.container.CommonContainer;
import com.ibm.rcp.opensocial.container.IECommonContainer;
import com.ibm.workplace.noteswc.ee.EEEnablement;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Link;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * This class represent a container wrapper specifically created for IE.
 */
public class IEEEContainerWrapper extends AbstractEEContainerWrapper {

  /**
   * Name of the event which is fired when an element inside the container obtained focus.
   */
  private static final String FOCUS_IN = "focusin"; //$NON-NLS-1$

  /**
   * Name of the event which is fired when an element inside the container lost focus.
   */
  private static final String FOCUS_OUT = "focusout"; //$NON-NLS-1$

  /**
   * Context menu event name.
   */
  private static final String CONTEXT_MENU = "contextmenu"; //$NON-NLS-1$

  /**
   * Stores the URL related to the current container.
   */
  private String url;

  /**
   * The link to show the original email.
   */
  private Link showOrigEmail;

  /**
   * Creates a new container wrapper.
   * 
   * @param browser the underlying EEEmailBrowser.
   * @param url the URL related to the current container.
   */
  public IEEEContainerWrapper(EEEmailBrowser browser, String url) {
    super(browser);
    this.url = url;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void addEventListeners(EventTarget target) {
    super.addEventListeners(target);
    // Registered in the capture phase, so it runs before the page's own handlers. Removal must
    // pass the same capture flag or the DOM keeps the listener.
    target.addEventListener(CONTEXT_MENU, this.contextMenuListener, true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void removeListeners() {
    // Remove the base listeners
    super.removeListeners();

    // Remove context menu listener
    for (EventTarget target : this.getEventTargets()) {
      // The true flag has to match the one used in addEventListeners, since DOM removal matches on
      // type, listener and capture flag.
      target.removeEventListener(CONTEXT_MENU, this.contextMenuListener, true);
    }

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void dispose() {
    super.dispose();

    // The link may already be disposed, for example together with its parent browser, so the check
    // skips it then.
    if (this.showOrigEmail != null && !this.showOrigEmail.isDisposed()) {
      this.showOrigEmail.dispose();
    }

  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected CommonContainer createContainer() {
    // Created before the container so the one-column grid places the link in the row above it.
    // addShowOriginalEmailHandler relies on this field being set here.
    this.showOrigEmail = new Link(this.getBrowser(), SWT.NONE);
    this.showOrigEmail.setText(MessageKeys.EEEMAILBROWSER_ORIGEMAIL);
    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    // Indent in pixels from the left edge of the cell.
    gd.horizontalIndent = 110;
    this.showOrigEmail.setLayoutData(gd);

    IECommonContainer container = new IECommonContainer(
        this.getBrowser(), SWT.NONE);
    // FILL_BOTH lets the container take all space left below the link.
    container.setLayoutData(new GridData(GridData.FILL_BOTH));
    return container;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void addReloadHandler() {
    // Do nothing.
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void addShowOriginalEmailHandler() {
    this.showOrigEmail.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Only this wrapper's URL is passed, so only that one entry's enablement changes. The
        // reload then rebuilds the view with it.
        List<String> ids = new ArrayList<String>();
        ids.add(IEEEContainerWrapper.this.url);
        EEEnablement.setEEEnablement(ids, true);
        IEEEContainerWrapper.this.reloadEE();
      }
    });
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getFocusInEventName() {
    return IEEEContainerWrapper.FOCUS_IN;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getFocusOutEventName() {
    return IEEEContainerWrapper.FOCUS_OUT;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void removeReloadHandler() {
    // Do nothing.
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void removeShowOriginalEmailHandler() {
    // Do nothing.
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Layout createLayout() {
    final GridLayout layout = new GridLayout();
    // One column stacks the link and the container vertically, in creation order.
    layout.numColumns = 1;
    return layout;
  }

  /**
   * Listener which overrides the default OpenSocial context menu handler.
   */
  private EventListener contextMenuListener = new EventListener() {

    @Override
    public void handleEvent(Event event) {
      // Suppresses the browser's default menu, then hands the event to the EEEmailBrowser's
      // context menu listener instead.
      event.preventDefault();
      IEEEContainerWrapper.this.getBrowser().getContextMenuListener().handleEvent(event);
    }
  };
}
