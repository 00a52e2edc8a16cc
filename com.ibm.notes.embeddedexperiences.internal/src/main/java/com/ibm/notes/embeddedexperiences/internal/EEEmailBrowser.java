/*
 * Hosts an embedded experience inside the Notes email browser control it extends, by building an
 * IE-based or XUL-based container wrapper and routing page events back to Notes. setBrowserUrl
 * records the data model path, and setBrowserMimeContent then parses the MIME data as JSON or XML
 * according to that path's suffix, picks a wrapper, and loads the content. DOM key, focus, blur
 * and context menu listeners, handed out through getters, turn page events into SWT key events or
 * Notes commands and keep the inherited focus flag in step. Editing commands are delegated to the
 * current wrapper and do nothing while none exists.
 */
package com.ibm.notes.embeddedexperiences.internal;

import com.ibm.rcp.browser.service.ContextMenuEvent;
import com.ibm.rcp.browser.service.ContextMenuListener;
import com.ibm.rcp.dombrowser.dom.JElement;
import com.ibm.rcp.dombrowser.dom.events.JKeyEvent;
import com.ibm.rcp.dombrowser.dom.html.JHTMLAnchorElement;
import com.ibm.rcp.dombrowser.dom.html.JHTMLButtonElement;
import com.ibm.rcp.dombrowser.dom.html.JHTMLInputElement;
import com.ibm.rcp.dombrowser.dom.html.JHTMLOptionElement;
import com.ibm.rcp.dombrowser.dom.html.JHTMLSelectElement;
import com.ibm.rcp.dombrowser.dom.html.JHTMLTextAreaElement;
import com.ibm.rcp.opensocial.container.NewWindowBrowserPreference;
import com.ibm.rcp.opensocial.container.ee.EEUtils;
import com.ibm.rcp.opensocial.container.renderparams.EERenderParams;
import com.ibm.rcp.opensocial.container.renderparams.GadgetRenderParams;
import com.ibm.rcp.opensocial.container.renderparams.URLRenderParams;
import com.ibm.rcp.toolbox.Widget;
import com.ibm.rcp.toolbox.internal.stores.CapabilitiesRegistry;
import com.ibm.rcp.toolbox.internal.stores.EETrustRegistry;
import com.ibm.rcp.toolbox.internal.stores.PalleteStore;
import com.ibm.rcp.toolbox.web.provider.WebService;
import com.ibm.workplace.notes.ipc.xml.parser.ParserException;
import com.ibm.workplace.noteswc.browser.EmailBrowser;
import com.ibm.workplace.noteswc.menus.NotesMenus;
import com.ibm.workplace.noteswc.swt.AbstractNotesControl;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.ie.dom.events.JEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.progress.UIJob;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class EEEmailBrowser extends EmailBrowser {

    /**
     * Class name used as the source class in log calls made by this class's own methods.
     */
    private static final String CLAZZ = EEEmailBrowser.class.getName();
    
    /**
     * The data model path's suffix picks the parser in getEEUrls; both checks are case-sensitive,
     * so a path ending in ".JSON" matches neither.
     */
    private static final String XML_EXTENSION = ".xml"; //$NON-NLS-1$
    private static final String JSON_EXTENSION = ".json"; //$NON-NLS-1$
    
    /**
     * Command code sent to Notes for select all when the browser wrongly believes it has focus;
     * see executeCommand.
     */
    private static final int COMMON_CMD_EDIT_SELECT_ALL = 0x60000006;
    /**
     * Menu command run on release of Alt+Enter.
     */
    private static final int DOCUMENT_PROPERTIES = 0x60020015;
    /**
     * Both render sizes make the view fill the whole container; used by getRenderParams.
     */
    private static final String HEIGHT_VALUE = "100%"; //$NON-NLS-1$
    private static final String WIDTH_VALUE = "100%"; //$NON-NLS-1$
    /**
     * ARIA role values are compared case-insensitively with the role attribute, so an element with
     * role="Button" counts as a button.
     */
    private static final String ARIA_COMBOBOX = "combobox";
    private static final String ARIA_OPTION = "option";
    private static final String ARIA_LINK = "link";    
    private static final String ARIA_BUTTON = "button";
    private static final String ARIA_ROLE = "role";
    private static final String ARIA_MULTILINE = "aria-multiline";
    /**
     * Attribute and value that mark an input element as a button in isButton; an input with
     * type="submit" does not match.
     */
    private static final String TYPE = "type";
    private static final String BUTTON = "button";
    /**
     * DOM keyCode of the Delete key; SWT.DEL is 127, and since character is only the keyCode cast
     * to char, the key-up handler checks for both values.
     */
    private static final int XULRUNNER_DELETE_KEYCODE = 46;

    
    private static Logger logger = EEPlugin.getLogger();
    
    // Path of the data model file
    private String dataModelFilePath;

    /**
     * Wrapper for the current content; null until setBrowserMimeContent builds one, and disposed
     * and replaced on each later call, so the delegating methods below check it for null.
     */
    private AbstractEEContainerWrapper containerWrapper;
    /**
     * Copy of the tab-move flag that is also passed to the superclass; both key listeners read it
     * to decide whether Shift+Tab leaves the page backwards.
     */
    private boolean tabRO;
    
    /**
     * Armed by the key-press listener on Shift+Tab while tabRO is set, and consumed by the blur
     * listener, which clears it and activates the control.
     */
    private boolean shiftTabKeydown = false;
    
    /**
     * Sends status before handing the menu coordinates to doRightClick.
     */
    private ContextMenuListener contextMenuListener = new ContextMenuListener() {
        public void show(ContextMenuEvent event) {
            sendStatus();
            doRightClick(event.getX(), event.getY());
        }
    };
    
    /**
     * Sets the focus flag and sends status only on the change from unfocused to focused, so a
     * focus event while already flagged does nothing.
     */
    private EventListener focusListener = new EventListener() {
        // Shadows the outer CLAZZ, so these log entries name EventListener as their source class.
        private final String CLAZZ = EventListener.class.getName();
        public void handleEvent(Event event) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.logp(Level.FINEST, CLAZZ, "handleEvent", "Focus listener fired."); //$NON-NLS-1$ //$NON-NLS-2$
            }
    		if (!hasDocFocus()) {
    	        if (logger.isLoggable(Level.FINEST)) {
    	            logger.logp(Level.FINEST, CLAZZ, "handleEvent", "Setting focus on the browser."); //$NON-NLS-1$ //$NON-NLS-2$
    	        }
    			setHasFocus(true);
    			sendStatus();
    		}
        }        
    };
    
    /**
     * Clears the focus flag and sends status only when the flag was set. The event argument is
     * never read, which lets executeCommand call this with null.
     */
    private EventListener blurListener = new EventListener() {
        private final String CLAZZ = EventListener.class.getName();
        public void handleEvent(Event event) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.logp(Level.FINEST, CLAZZ, "handleEvent", "Blur listener fired."); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (hasDocFocus()) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.logp(Level.FINEST, CLAZZ, "handleEvent", "Taking focus away from the browser."); //$NON-NLS-1$ //$NON-NLS-2$
                }
                setHasFocus(false);
                // When the key-press listener armed the Shift+Tab flag, the flag is cleared and
                // the control from getControl is activated, completing the backward tab out of the
                // page.
                if (!hasDocFocus() && shiftTabKeydown) {
                    shiftTabKeydown = false;
                    getControl().activate();
                }
                sendStatus();
            }
        }        

    };
    
    /**
     * Converts each DOM key event to an SWT event, handles Shift+Tab, Esc and plain Enter
     * specially, then forwards it to the inherited SWT key listener lKeys. Events that are not
     * JKeyEvent are ignored.
     */
    private EventListener keyPressedListener = new EventListener() {
        public void handleEvent(Event event) {
            org.eclipse.swt.widgets.Event swtEvent = new org.eclipse.swt.widgets.Event();
            if (event instanceof JKeyEvent) {
                JKeyEvent keyEvent = (JKeyEvent) event;
                swtEvent = createSwtEvent(keyEvent);

                // This is Shift alone with Tab while
                // tabRO is set. It only arms a flag for the blur listener, and Esc and Enter
                // handling is skipped for it.
                if ((swtEvent.stateMask == SWT.SHIFT) && (swtEvent.character == SWT.TAB) && (tabRO == true)) {
                    shiftTabKeydown = true;
                }
                else {
                    // Enter counts only without modifiers,
                    // so Shift+Enter and similar keys still reach the page.
                    if (swtEvent.character == SWT.ESC) {
                        // Esc is cancelled in the page and sent to Notes as a command instead.
                        event.preventDefault();
                        event.stopPropagation();
                        notesCmd(1610743827);
                    } else if (swtEvent.character == SWT.CR && swtEvent.stateMask == 0) {
                        //Enter on a link, button, combo, or something meant to
                        //be multiline is left to the browser; otherwise it is
                        //passed to Notes as a command.
                        EventTarget target = event.getTarget();
                        if (!isLink(target) &&
                            !isButton(target) &&
                            !isCombobox(target) &&
                            !isMultiLine(target)) {
                            event.preventDefault();
                            event.stopPropagation();
                            notesCmd(1610612761);
                        }
                    }
                } 
                
                // Modifiers are dropped before forwarding, so Ctrl+Enter reaches lKeys as keyCode
                // 13 with stateMask 0. If that listener sets doit to false, the page never sees
                // the key.
                swtEvent.stateMask = 0;
                KeyEvent lKey = new KeyEvent(swtEvent);
                lKeys.keyPressed(lKey);
                if (!lKey.doit) {
                	event.preventDefault();
                	event.stopPropagation();
                }
            }
        }
    };
    
    /**
     * Handles key releases that need Notes or the container. stateMask is matched exactly, so
     * Ctrl+Shift+Enter hits no case. An event of neither DOM type leaves a blank SWT event with
     * stateMask 0 and character 0, which falls through to the release forwarding.
     */
    private EventListener keyUpListener = new EventListener() {
        public void handleEvent(Event event) {
            org.eclipse.swt.widgets.Event swtEvent = new org.eclipse.swt.widgets.Event();
            if (event instanceof JKeyEvent) {
                JKeyEvent keyEvent = (JKeyEvent) event;
                swtEvent = createSwtEvent(keyEvent);
            } else if (event instanceof JEvent) {
            	JEvent jEvent = (JEvent) event;
            	swtEvent = createSwtEvent(jEvent);
            }

            switch (swtEvent.stateMask) {
                case 0:
                    // A plain Delete goes to the container as a delete command and is cancelled,
                    // so no release reaches lKeys.
                    if ((swtEvent.character == SWT.DEL) || (swtEvent.keyCode == XULRUNNER_DELETE_KEYCODE)) {
                        containerWrapper.executeCommand("delete", true, null);
                        event.preventDefault();
                        event.stopPropagation();
                        return;
                    } else if (swtEvent.character == SWT.ESC) {
                        // Releases of Esc and Backspace are cancelled in the page and not
                        // forwarded to lKeys.
                        event.preventDefault();
                        event.stopPropagation();
                        return;
                    } else if (swtEvent.character == SWT.CR) {
                        // An Enter release returns without cancelling, so the page still receives
                        // it while lKeys does not.
                        return;
                    } else if (swtEvent.character == SWT.BS) {
                        event.preventDefault();
                        event.stopPropagation();
                        return;
                    }
                    break;
                case SWT.ALT:
                    if (swtEvent.character == SWT.CR) {
                        // Alt+Enter first moves focus backwards out of the container, then opens
                        // document properties through the Notes menu.
                        containerWrapper.getContainer().traverse(SWT.TRAVERSE_TAB_PREVIOUS);
                        NotesMenus.executeMenuCommand(DOCUMENT_PROPERTIES);
                        event.stopPropagation();
                        event.preventDefault();
                        return;
                    }
                    break;
                case SWT.SHIFT:
                    if ((swtEvent.character == SWT.TAB) && (tabRO == true)) {
                        // Releasing Shift+Tab with tabRO set moves focus backwards out of the
                        // container instead of letting the page tab.
                        containerWrapper.getContainer().traverse(SWT.TRAVERSE_TAB_PREVIOUS);
                        event.stopPropagation();
                        event.preventDefault();
                        return;
                    }
                    break;
            }

            
            KeyEvent lKey = new KeyEvent(swtEvent);
            // All other releases reach lKeys only while the focus flag is set.
            if (hasDocFocus()) {
                lKeys.keyReleased(lKey);
            }

        }
    };

    
    /**
     * True for select or option elements of either DOM implementation, or for any element whose
     * role is combobox or option.
     */
    private boolean isCombobox(EventTarget target) {
        String role = null;

        role = getRole(target);
    	
        if ((target instanceof JHTMLSelectElement) || (target instanceof org.eclipse.swt.browser.ie.dom.html.JHTMLSelectElement) ||
        	(target instanceof JHTMLOptionElement) || (target instanceof org.eclipse.swt.browser.ie.dom.html.JHTMLOptionElement)) {
        	return true;
        } else if ((role != null) && (role.equalsIgnoreCase(ARIA_COMBOBOX) || (role.equalsIgnoreCase(ARIA_OPTION)))) {
        	return true;
        }
        
        return false;
	}

    /**
     * True for button elements, for input elements with type button, or for role button; an input
     * of type submit counts only if it also has role button.
     */
    private boolean isButton(EventTarget target) {
        String role = null;
        
        role = getRole(target);

        if ((target instanceof JHTMLButtonElement) || (target instanceof org.eclipse.swt.browser.ie.dom.html.JHTMLButtonElement) ||
            ((target instanceof JHTMLInputElement) && BUTTON.equalsIgnoreCase(getType(target))) ||
            ((target instanceof org.eclipse.swt.browser.ie.dom.html.JHTMLInputElement) && BUTTON.equalsIgnoreCase(getType(target)))) {
            return true;
        } else {
            if ((role != null) && role.equalsIgnoreCase(ARIA_BUTTON)) {
                return true;
            }
        }
    	
        return false;
		
	}

    /**
     * True for textarea elements, or for any element whose aria-multiline attribute is "true" in
     * any letter case.
     */
    private boolean isMultiLine(EventTarget target) {
        String multiLine = null;
        
        multiLine = getAttributeValue(target, ARIA_MULTILINE);

        if ((target instanceof JHTMLTextAreaElement) || (target instanceof org.eclipse.swt.browser.ie.dom.html.JHTMLTextAreaElement)) {
            return true;
        } else {
            if ((multiLine != null) && (multiLine.equalsIgnoreCase("true"))) {
                return true;
            }
        }
    	
        return false;
	}
    
    /**
     * True for anchor elements of either DOM implementation, or for elements with role link.
     */
    private boolean isLink(EventTarget target) {
        String role = null;

        role = getRole(target);
    	
        if ((target instanceof JHTMLAnchorElement) || (target instanceof org.eclipse.swt.browser.ie.dom.html.JHTMLAnchorElement)) {
        	return true;
        } else if ((role != null) && (role.equalsIgnoreCase(ARIA_LINK))) {
        	return true;
        }
        
        return false;
	}
    
    private String getRole(EventTarget target) {
        return getAttributeValue(target, ARIA_ROLE);
    }   
    
    private String getType(EventTarget target) {
        return getAttributeValue(target, TYPE);
    }   
    
    /**
     * Reads an attribute through either DOM implementation's element type; a target that is
     * neither yields null, which every caller treats as no match.
     */
    private String getAttributeValue(EventTarget target, String attribute) {
    	String attributeValue = null;
        if (target instanceof JElement) {
            attributeValue = ((JElement) target).getAttribute(attribute);
        } else if (target instanceof org.eclipse.swt.browser.ie.dom.JElement) {
            attributeValue = ((org.eclipse.swt.browser.ie.dom.JElement) target).getAttribute(attribute);
        }   
    	
    	return attributeValue;
    }
    
    /**
     * Modifier flags map to SWT bits and character is the DOM keyCode cast to char, so Enter gives
     * 13 (SWT.CR), Esc 27 (SWT.ESC), Tab 9 (SWT.TAB) and Backspace 8 (SWT.BS).
     */
    private org.eclipse.swt.widgets.Event createSwtEvent(JKeyEvent keyEvent) {
        org.eclipse.swt.widgets.Event swtEvent = new org.eclipse.swt.widgets.Event();
        swtEvent.stateMask = 0;
        if (keyEvent.getCtrlKey()) {
            swtEvent.stateMask = swtEvent.stateMask | SWT.CTRL;
        }
        if (keyEvent.getShiftKey()) {
            swtEvent.stateMask = swtEvent.stateMask | SWT.SHIFT;
        }
        if (keyEvent.getAltKey()) {
            swtEvent.stateMask = swtEvent.stateMask | SWT.ALT;
        }
        swtEvent.character = (char) keyEvent.getKeyCode();
        swtEvent.keyCode = keyEvent.getKeyCode();
        swtEvent.widget = this;
        return swtEvent;
    }

    /**
     * Same mapping for the other DOM implementation's event type, used only by the key-up
     * listener.
     */
    private org.eclipse.swt.widgets.Event createSwtEvent(JEvent keyEvent) {
        org.eclipse.swt.widgets.Event swtEvent = new org.eclipse.swt.widgets.Event();
        swtEvent.stateMask = 0;
        if (keyEvent.getCtrlKey()) {
            swtEvent.stateMask = swtEvent.stateMask | SWT.CTRL;
        }
        if (keyEvent.getShiftKey()) {
            swtEvent.stateMask = swtEvent.stateMask | SWT.SHIFT;
        }
        if (keyEvent.getAltKey()) {
            swtEvent.stateMask = swtEvent.stateMask | SWT.ALT;
        }
        swtEvent.character = (char) keyEvent.getKeyCode();
        swtEvent.keyCode = keyEvent.getKeyCode();
        swtEvent.widget = this;
        return swtEvent;
    }
    
    /**
     * tabRO is kept here as well as in the superclass because both key listeners read it.
     */
    public EEEmailBrowser(Composite parent, AbstractNotesControl parentNotesControl, boolean tabRO, boolean rightDoubleClickEnabled) {
        super(parent, parentNotesControl, tabRO, rightDoubleClickEnabled);
        this.tabRO = tabRO;
    }
    
    /*
     * Return the Java SWT keylistener added to this class
     */
    public KeyListener getKeyListener() {
        return lKeys;
    }

    /*
     * Return the W3C contextMenuListener added to this class
     */
    public EventListener getContextMenuListener() {
        return lContextMenu;
    }
    
    /*
     * Return the W3C key up listener added to this class
     */
    public EventListener getKeyUpListener() {
        return keyUpListener;
    }
    
    public EventListener getKeyPressedListener() {
        return keyPressedListener;
    }
    
    public EventListener getBlurListener() {
        return blurListener;
    }
    
    public EventListener getFocusListener() {
        return focusListener;
    }
    
    public ContextMenuListener getBrowserContextMenuListener() {
        return contextMenuListener;
    }
    
    public void dispose() {
        super.dispose();
    }

    /**
     * This and the delegating methods that follow forward to the current wrapper and do nothing,
     * or return false, while none has been built.
     */
    protected void copy() {
        if (containerWrapper != null) {
            containerWrapper.copy();
        }
    }

    protected boolean doesSelectionExists() {
        if (containerWrapper != null) {
            return containerWrapper.doesSelectionExists();
        }
        return false;
    }

    protected boolean executeCommand(String commandId, boolean doDefault, String value) {
        if (containerWrapper != null) {
            return containerWrapper.executeCommand(commandId, doDefault, value);
        }
        return false;
    }

    protected void executeDeselect() {
        if (containerWrapper != null) {
            containerWrapper.executeDeselect();
        }

    }

    protected void executeFind() {
        if (containerWrapper != null) {
            containerWrapper.executeFind();
        }
    }

    protected void executePrint() {
        if (containerWrapper != null) {
            containerWrapper.executePrint();
        }
    }

    protected void executePrintPreview() {
        // Print preview is not offered; an information dialog is shown instead, whether or not a
        // container exists.
        MessageDialog.openInformation(this.getShell(), MessageKeys.PRINT_PREVIEW_TITLE, MessageKeys.PRINT_PREVIEW_NOT_SUPPORTED);
    }

    protected void executeRefresh() {
        if (containerWrapper != null) {
            containerWrapper.executeRefresh();
        }
    }
    
    protected void executeSelectAll() {
        if (containerWrapper != null) {
            containerWrapper.executeSelectAll();
            //Selecting all in the browser fires no blur event to core Notes,
            //so the focus flag is cleared here.
            setHasFocus(false);
        }
    }

    /**
     * Returns null while no container wrapper exists.
     */
    public Composite getComposite() {
        if (containerWrapper == null) {
            return null;
        }
        return containerWrapper.getComposite();
    }

    public String getSelectedText() {
        if (containerWrapper == null) {
            // An empty string, not null, is returned when no container wrapper exists.
            return "";
        }
        return containerWrapper.getSelectedText();
    }

    /**
     * Only records the path; nothing is loaded here. getEEUrls reads it to choose a parser and
     * returns null if it was never set.
     */
    protected void setBrowserUrl(String url) {
        dataModelFilePath = url;
    }

    /**
     * Replaces any current wrapper, chooses an IE or XUL container through shouldUseIEContainer,
     * builds it, applies the new-window preference, lays out, and loads content. The IE path loads
     * the URL directly, while the XUL path hands the whole MIME data to EEUtils for navigation.
     */
    protected void setBrowserMimeContent(String mime) {
        if (containerWrapper != null) {
            // The old wrapper is nulled here so that, if creating the new one fails, the catch
            // below sees null and builds a fresh one.
            containerWrapper.dispose();
            containerWrapper = null;
        }

        try {
            EEUtils.EmbeddedExperienceUrls embeddedExperienceUrls = getEEUrls(mime);
            NewWindowBrowserPreference.Preference preferences = EEUtils.getNewWindowBrowserPreference(embeddedExperienceUrls,NewWindowBrowserPreference.Preference.USE_PREFERENCES);
            
            if (shouldUseIEContainer(embeddedExperienceUrls)) {
            	//If the widget has a com.ibm.rcp.toolbox.web.provider.IEWebPageView then use an IE browser control
            	if (logger.isLoggable(Level.FINEST)) {
                    logger.logp(Level.FINEST, CLAZZ, "setBrowserMimeContent", "Rendering {0} with IE", new Object[] { embeddedExperienceUrls.getUrl() }); //$NON-NLS-1$
                }            	
                containerWrapper = new IEEEContainerWrapper(this, embeddedExperienceUrls.getUrl());
                containerWrapper.buildContainer();
                containerWrapper.setNewWindowBrowserPreference(preferences);
                layout();
                containerWrapper.getContainer().getBrowser().setUrl(embeddedExperienceUrls.getUrl());
            } else {
                containerWrapper = new XULEEContainerWrapper(this);
                containerWrapper.buildContainer();
                containerWrapper.setNewWindowBrowserPreference(preferences);
                layout();
                EEUtils.navigateEmbeddedExperience(mime, containerWrapper.getContainer(), embeddedExperienceUrls, getRenderParams(), true, null);
            }
        }
        catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, MessageKeys.ERR_EEEMAILBROWSER_RENDER, e);
            }
            // Show error message if embedded experience container could not be created
            if (containerWrapper == null) {
                // If the failure came before a wrapper was assigned, a plain XUL wrapper is built
                // only to show the error; if it came later, the new wrapper shows it.
                containerWrapper = new XULEEContainerWrapper(this);
                containerWrapper.buildContainer();
                layout();
            }
            containerWrapper.showContainerError(e);
		} 
    }

    /**
     * Returns true only when both this control and the wrapper accept focus; the wrapper is not
     * asked when super.setFocus fails or no wrapper exists.
     */
    public boolean setFocus() {
        // Try to set focus on the control first.
        if (super.setFocus() && containerWrapper != null && containerWrapper.setFocus()) {
            return true;
        }
        return false;
    }
    

    /**
     * Chooses the IE container only on Windows, for a non-null URL that the trust registry allows
     * and whose registered widget uses the IE web page view, and only when there is no gadget URL
     * or that gadget URL is not allowed. For example, a trusted gadget URL sends even a matching
     * URL down the XUL path.
     */
    private boolean shouldUseIEContainer (EEUtils.EmbeddedExperienceUrls embeddedExperienceUrls) {
        if ((Platform.getOS().equalsIgnoreCase(Platform.OS_WIN32)) && 
        	(embeddedExperienceUrls.getUrl() != null) && 
            (EETrustRegistry.getInstance().allowEERender(embeddedExperienceUrls.getUrl())) &&
            (doesWidgetUsesIE(embeddedExperienceUrls.getUrl())) &&
            (((embeddedExperienceUrls.getGadgetUrl() == null) ||
              (!EETrustRegistry.getInstance().allowEERender(embeddedExperienceUrls.getGadgetUrl()))))) {
        	return true;
        } else {
        	return false;
        }
    }
    
    /**
     * Looks up each widget ID registered for the URL and stops at the first web service widget
     * whose view id equals the IE page view id, ignoring case; an empty ID list gives false.
     */
    private boolean doesWidgetUsesIE (String url) {
    	boolean doesWidgetUsesIE = false;
    	
    	for (String widgetId : CapabilitiesRegistry.getInstance().getWidgetIds(url)) {
    		Widget widget = PalleteStore.getInstance().getPalleteItem(widgetId);
    		if (widget instanceof WebService) {
    			if (((WebService) widget).getViewId().equalsIgnoreCase("com.ibm.rcp.toolbox.web.provider.IEWebPageView")) {
    				doesWidgetUsesIE = true;
    				break;
    			}
    		}
    	}
    	
    	return doesWidgetUsesIE;
    }    

    
    /**
     * Parses the MIME data according to the path's suffix: .json uses the JSON parser and .xml the
     * XML parser, while a null path or any other suffix returns null. Parse errors propagate to
     * the catch in setBrowserMimeContent.
     */
    private EEUtils.EmbeddedExperienceUrls getEEUrls(String mime) throws ParserException, JSONException {
        EEUtils.EmbeddedExperienceUrls embeddedExperienceUrls = null;

        // Check if DataModel file is XML or JSON
        if (dataModelFilePath != null) {
            if (dataModelFilePath.endsWith(JSON_EXTENSION)) {
                embeddedExperienceUrls = EEUtils.getEEUrlsFromJsonDataModel(mime);
            }
            if (dataModelFilePath.endsWith(XML_EXTENSION)) {
                embeddedExperienceUrls = EEUtils.getEEUrlsFromXMLDataModel(mime);
            }
        }

        return embeddedExperienceUrls;
    }

    /**
     * Builds render params that size both the URL view and the gadget view to 100%, with empty
     * gadget view params. On JSONException it logs a warning and returns default params with none
     * of these set.
     */
    private EERenderParams getRenderParams() {
        try {
            URLRenderParams urlRenderParams = new URLRenderParams();
            urlRenderParams.setHeight(HEIGHT_VALUE);
            urlRenderParams.setWidth(WIDTH_VALUE);

            GadgetRenderParams gadgetRenderParams = new GadgetRenderParams();
            gadgetRenderParams.setHeight(HEIGHT_VALUE);
            gadgetRenderParams.setWidth(WIDTH_VALUE);

            EERenderParams eeRenderParams = new EERenderParams();
            eeRenderParams.setUrlRenderParams(urlRenderParams);
            eeRenderParams.setGadgetViewParams(new JSONObject());
            eeRenderParams.setGadgetRenderParams(gadgetRenderParams);
            return eeRenderParams;
        }
        catch (JSONException e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, MessageKeys.WAR_EEEMAILBROWSER_RENDERPARAMS, e);
            }

            return new EERenderParams();
        }
    }
    
    /**
     * Executes the actionId on this object.
     * 
     * <p>On Windows, if the browser thinks it has focus while none of its
     * children has it, a UI job fires the blur listener and sends copy and
     * select all to core Notes; other commands go to the browser. If focus
     * has come back to the browser by the time the job runs, the command
     * is handled as normal.</p>
     * 
     * @param actionId the action to execute
     */
    public void executeCommand(String actionId) {
        logger.entering(CLAZZ, "executeCommand", actionId); //$NON-NLS-1$
        
        // Off Windows the superclass handles every command unchanged.
        if (!Platform.getOS().equalsIgnoreCase(Platform.OS_WIN32)) {
            super.executeCommand(actionId);
            logger.exiting(CLAZZ, "executeCommand"); //$NON-NLS-1$
            return;
        }
        // On Windows a null or empty id is dropped without reaching the superclass.
        if (actionId == null || actionId.length() == 0) {
            logger.exiting(CLAZZ, "executeCommand"); //$NON-NLS-1$
            return;
        }
        
        boolean hasChildFocus;

    	// Checked once here; the job checks both flags again when it runs, because focus may
    	// change before then.
    	hasChildFocus = hasChildFocus();
        //If the browser thinks it has focus and it doesn't then fire the blur listener
        //directly before handling the command.
        if (hasDocFocus() && !hasChildFocus) {
            if (logger.isLoggable(Level.FINEST)) {
                logger.logp(Level.FINEST, CLAZZ, "executeCommand", "The EEEmailBrowser control thinks it has focus when it doesn't firing blur listener to tell core Notes the browser no longer has focus."); //$NON-NLS-1$ //$NON-NLS-2$
            }
            
            // The job runs later on the UI thread, so this method returns before the command is
            // handled.
            UIJob job = new UIJob("Execute Command") { //$NON-NLS-1$
    
                public IStatus runInUIThread(IProgressMonitor monitor) {
                    //If focus has come back to the browser since scheduling this job then handle the command as normal
                    if (hasDocFocus() && hasChildFocus()) {
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.logp(Level.FINEST, CLAZZ, "executeCommand", "Focus has changed back to the browser since scheduling the job, handling the command as normal."); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        // Re-entering executeCommand now fails the mismatch check, because both
                        // flags are set, and so takes the superclass path.
                        executeCommand(actionId);
                        return Status.OK_STATUS;
                    }
                    
                    // Null is passed because the blur listener ignores its event; clearing the
                    // focus flag here is what lets the re-entry below reach the superclass.
                    blurListener.handleEvent(null);
                    if ("copy".equalsIgnoreCase(actionId)) {
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.logp(Level.FINEST, CLAZZ, "executeCommand", "Sending core Notes a copy command."); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        notesCmd(1610612738);
                    } else if ("selectall".equalsIgnoreCase(actionId)) {
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.logp(Level.FINEST, CLAZZ, "executeCommand", "Sending core Notes a select all command."); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        notesCmd(COMMON_CMD_EDIT_SELECT_ALL);
                    } else {
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.logp(Level.FINEST, CLAZZ, "executeCommand", "Core Notes can't do anything useful with this command so let the browser handle it."); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        // With the focus flag now cleared, re-entry fails the focus check and goes
                        // to super.executeCommand instead of scheduling another job.
                        executeCommand(actionId);
                    }
                    return Status.OK_STATUS;
                }
            };
            job.schedule();
        } else {
            super.executeCommand(actionId);
        }
        logger.exiting(CLAZZ, "executeCommand"); //$NON-NLS-1$
    }
}
