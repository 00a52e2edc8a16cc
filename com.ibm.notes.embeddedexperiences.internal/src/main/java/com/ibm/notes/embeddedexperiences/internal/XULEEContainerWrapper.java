/*
 * Adapts the shared embedded-experience wrapper to a plain CommonContainer laid out to fill its
 * parent. Rather than adding a link or DOM listeners, it registers named RPC handlers on the
 * container: one reloads the experience, and the other enables experiences for up to two string
 * ids sent by the gadget and then reloads. Certificate errors go to a listener that calls back
 * into reload(), and focus and blur serve as the focus event names.
 */
package com.ibm.notes.embeddedexperiences.internal;

import com.google.common.collect.Lists;
import com.ibm.rcp.opensocial.container.BrowserRPCHandler;
import com.ibm.rcp.opensocial.container.CommonContainer;
import com.ibm.rcp.opensocial.container.cert.OpenSocialCertErrorListener;
import com.ibm.rcp.opensocial.container.cert.Reloadable;
import com.ibm.workplace.noteswc.ee.EEEnablement;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Layout;

/**
 * The container wrapper for XULRunner.
 */
public class XULEEContainerWrapper extends AbstractEEContainerWrapper implements Reloadable {
  /**
   * Name of the RPC handler.
   */
  private static final String SHOW_ORIG_EMAIL = "notesdomino_container_show_orig_email"; //$NON-NLS-1$

  /**
   * Name of the RPC handler.
   */
  private static final String RELOAD_HANDLER = "notesdomino_container_reload"; //$NON-NLS-1$

  /**
   * Focus event.
   */
  private static final String FOCUS = "focus"; //$NON-NLS-1$

  /**
   * Creates a new container wrapper.
   * 
   * @param browser the underlying EEEmailBrowser.
   */
  public XULEEContainerWrapper(EEEmailBrowser browser) {
    super(browser);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected CommonContainer createContainer() {
    return new CommonContainer(this.getBrowser(), SWT.NONE);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void addContainerListeners() {
    super.addContainerListeners();

    // removeListeners detaches whatever the same getter returns, so removal only matches if that
    // getter yields the same listener instance each time.
    this.getContainer().addContextMenuListener(this.getBrowser().getBrowserContextMenuListener());
    // The certificate listener receives this wrapper as its Reloadable, so it can trigger reload()
    // and thus reloadEE().
    this.getContainer().getBrowser().addCertificateErrorListener(
        new OpenSocialCertErrorListener(this));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void removeListeners() {
    super.removeListeners();

    // Remove the Gadget Context Menu Listener
    this.getContainer().removeContextMenuListener(
        this.getBrowser().getBrowserContextMenuListener());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void addReloadHandler() {
    // The handler ignores its arguments and always returns null as the RPC result.
    this.getContainer().addRPCHandler(RELOAD_HANDLER, new BrowserRPCHandler() {

      @Override
      public Object handle(Object[] args) {
        XULEEContainerWrapper.this.reloadEE();
        return null;
      }
    });
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void addShowOriginalEmailHandler() {
    BrowserRPCHandler handler = new BrowserRPCHandler() {
      @Override
      public Object handle(Object[] arg) {
        List<String> ids = Lists.newArrayList();

        // With fewer than two arguments, nothing is enabled and no reload happens.
        if (arg.length < 2) {
          return null; // should not happen
        }
        Object firstValue = arg[0];
        Object secondValue = arg[1];

        // Entries that are not strings are dropped, so ids holds zero, one or two values; for
        // example, arguments ("a", 5) give ["a"], and setEEEnablement is still called when ids is
        // empty.
        if (firstValue != null && firstValue instanceof String) {
          ids.add((String) firstValue);
        }
        if (secondValue != null && secondValue instanceof String) {
          ids.add((String) secondValue);
        }
        EEEnablement.setEEEnablement(ids, true);
        XULEEContainerWrapper.this.reloadEE();
        return null;
      }
    };
    this.getContainer().addRPCHandler(SHOW_ORIG_EMAIL, handler);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void removeReloadHandler() {
    // Removal is by name, matching the key used in addReloadHandler.
    this.getContainer().removeRPCHandler(RELOAD_HANDLER);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void removeShowOriginalEmailHandler() {
    this.getContainer().removeRPCHandler(SHOW_ORIG_EMAIL);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getFocusInEventName() {
    return FOCUS;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getFocusOutEventName() {
    return BLUR;
  }

  /**
   * Event name for onblur event.
   */
  private static final String BLUR = "blur"; //$NON-NLS-1$

  /**
   * {@inheritDoc}
   */
  @Override
  protected Layout createLayout() {
    return new FillLayout();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void reload() {
    // Entry point for the Reloadable interface, reached from the certificate error listener
    // registered in addContainerListeners; it delegates to the shared reload.
    this.reloadEE();
  }
}
