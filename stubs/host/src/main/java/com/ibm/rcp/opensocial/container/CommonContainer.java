/*
 * Stand-in for the mail client's OpenSocial gadget container, over SWT's Browser. It shows an embedded
 * experience's page or gadget (see EEUtils); offers the names that its pages may call (addRPCHandler) as
 * browser functions; hands the page's DOM key, focus and context-menu events to Java listeners (a small
 * script in each page sends them, and cancels them when a listener does); runs the edit commands on the
 * page; and answers a gadget's social API requests (osapi) through Shindig's request handlers, with the social
 * services that plug-ins register (extension point stubs.host.socialServices).
 */
package com.ibm.rcp.opensocial.container;

import com.google.inject.Guice;
import com.ibm.rcp.browser.service.ContextMenuEvent;
import com.ibm.rcp.browser.service.ContextMenuListener;
import com.ibm.rcp.browser.service.DocumentCompleteEvent;
import com.ibm.rcp.browser.service.DocumentCompleteListener;
import com.ibm.rcp.browser.service.StatusTextEvent;
import com.ibm.rcp.browser.service.StatusTextListener;
import com.ibm.rcp.dombrowser.dom.JElement;
import com.ibm.rcp.dombrowser.dom.events.JKeyEvent;
import com.ibm.rcp.dombrowser.dom.html.JHTMLAnchorElement;
import com.ibm.rcp.dombrowser.dom.html.JHTMLButtonElement;
import com.ibm.rcp.dombrowser.dom.html.JHTMLInputElement;
import com.ibm.rcp.dombrowser.dom.html.JHTMLOptionElement;
import com.ibm.rcp.dombrowser.dom.html.JHTMLSelectElement;
import com.ibm.rcp.dombrowser.dom.html.JHTMLTextAreaElement;
import com.ibm.rcp.opensocial.container.cert.OpenSocialCertErrorListener;
import com.ibm.rcp.opensocial.container.renderparams.GadgetRenderParams;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;
import org.apache.shindig.auth.BasicSecurityToken;
import org.apache.shindig.auth.SecurityToken;
import org.apache.shindig.protocol.DefaultHandlerRegistry;
import org.apache.shindig.protocol.HandlerExecutionListener;
import org.apache.shindig.protocol.ProtocolException;
import org.apache.shindig.protocol.conversion.BeanJsonConverter;
import org.apache.shindig.social.opensocial.service.ActivityStreamHandler;
import org.apache.shindig.social.opensocial.service.AppDataHandler;
import org.apache.shindig.social.opensocial.service.GroupHandler;
import org.apache.shindig.social.opensocial.service.MessageHandler;
import org.apache.shindig.social.opensocial.service.PersonHandler;
import org.apache.shindig.social.opensocial.spi.ActivityStreamService;
import org.apache.shindig.social.opensocial.spi.AppDataService;
import org.apache.shindig.social.opensocial.spi.GroupService;
import org.apache.shindig.social.opensocial.spi.MessageService;
import org.apache.shindig.social.opensocial.spi.PersonService;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.json.JSONObject;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLDocument;
import stubs.host.mail.MailStore;

public class CommonContainer extends Composite {
    /** Run in each loaded page: its DOM events go to Java, which answers whether to cancel them. */
    private static final String BRIDGE = "(function(){if(window.__containerBridge)return;window.__containerBridge=1;"
            + "function send(e,type,code){var t=e.target,a=[];"
            + "if(t&&t.getAttribute)['role','type','aria-multiline'].forEach(function(n){var v=t.getAttribute(n);if(v!=null)a.push(n,v);});"
            + "if(__containerEvent(type,code,!!e.ctrlKey,!!e.shiftKey,!!e.altKey,e.clientX||0,e.clientY||0,t&&t.tagName||'',a)){e.preventDefault();e.stopPropagation();}}"
            + "function on(n,f){document.addEventListener(n,f,true);}"
            // a key press carries the key code of keys that type no character (as the client's engine does)
            // Delete is the client's (its browser command delete, on the key's release), not the page's
            + "on('keydown',function(e){if(e.keyCode==46)e.preventDefault();send(e,'keypress',e.key&&e.key.length==1?0:e.keyCode);});"
            + "on('keyup',function(e){send(e,'keyup',e.keyCode);});"
            + "['focus','blur','focusin','focusout','contextmenu'].forEach(function(n){on(n,function(e){send(e,n,0);});});})();";
    /**
     * The gadget API of a gadget's page: load and context listeners, gadgets.rpc, and osapi's services by the social
     * API's names. The browser functions exist once the page has loaded: then gadgets.__loaded runs the listeners and
     * sends the requests made so far.
     */
    private static final String GADGET_API = "var gadgets={__ready:[],__context:[],"
            + "util:{registerOnLoadHandler:function(f){gadgets.__ready.push(f);}},"
            + "ee:{registerContextListener:function(f){gadgets.__context.push(f);}},"
            + "rpc:{call:function(target,name,callback){var r=window[name].apply(null,Array.prototype.slice.call(arguments,3));if(callback)callback(r);}},"
            + "__loaded:function(){var m=gadgets.__model,c=null;try{if(m.trim().charAt(0)=='<'){"
            + "var x=new DOMParser().parseFromString(m,'text/xml').documentElement.getElementsByTagName('context')[0];"
            + "if(x){c={};for(var i=0;i<x.children.length;i++)c[x.children[i].tagName]=x.children[i].textContent;}}"
            + "else c=JSON.parse(m).context;}catch(e){}"
            + "gadgets.__ready.forEach(function(f){f();});gadgets.__context.forEach(function(f){f(c);});"
            + "osapi.__open=1;for(var id in osapi.__calls)osapi.__send(id);}};"
            + "var osapi={__calls:{},__next:0,__send:function(id){var c=osapi.__calls[id];__osapi(c[0],c[1],+id);},"
            + "__answer:function(id,r){var c=osapi.__calls[id];delete osapi.__calls[id];c[2](r);}};"
            + "[['people','get','update'],['groups','get'],['activitystreams','get','create','update','delete'],['appdata','get','update','delete'],"
            + "['messages','get','create','modify','delete']].forEach(function(s){osapi[s[0]]={};s.slice(1).forEach(function(m){"
            + "osapi[s[0]][m]=function(p){return{execute:function(cb){var id=++osapi.__next;"
            + "osapi.__calls[id]=[s[0]+'.'+m,JSON.stringify(p||{}),cb];if(osapi.__open)osapi.__send(id);}};};});});"
            + "osapi.people.getViewer=function(p){p=p||{};p.userId='@viewer';return osapi.people.get(p);};"
            + "osapi.people.getOwner=function(p){p=p||{};p.userId='@owner';return osapi.people.get(p);};";
    /** The social API's request handlers (Shindig's), over the registered social services; and their JSON converter. */
    private static DefaultHandlerRegistry handlers;
    private static final BeanJsonConverter JSON_CONVERTER = new BeanJsonConverter(Guice.createInjector());
    private static Map<String, Object> services;

    private final ContainerBrowser browser;
    private final List<StatusTextListener> statusTextListeners = new CopyOnWriteArrayList<>();
    private final List<DocumentCompleteListener> documentCompleteListeners = new CopyOnWriteArrayList<>();
    private final List<ContextMenuListener> contextMenuListeners = new CopyOnWriteArrayList<>();
    private final Map<String, BrowserFunction> rpcFunctions = new HashMap<>();
    private PageDocument document;
    private int pageCalls;
    private SecurityToken token;
    /** Shows the gadget or the error page shown again (Refresh); null when none was shown. */
    private Runnable gadget;

    public CommonContainer(Composite parent, int style) {
        super(parent, style);
        setLayout(new FillLayout());
        browser = new ContainerBrowser(this, SWT.NONE);
        browser.addStatusTextListener(e -> {
            StatusTextEvent event = new StatusTextEvent(this, e.text);
            for (StatusTextListener l : statusTextListeners) l.changed(event);
        });
        browser.addProgressListener(ProgressListener.completedAdapter(e -> pageLoaded()));
        Listener keys = e -> {
            Event key = new Event();
            key.character = e.character;
            key.keyCode = e.keyCode;
            key.stateMask = e.stateMask;
            notifyListeners(e.type, key);
            e.doit = key.doit;
            if (e.type == SWT.KeyDown && e.keyCode == SWT.ESC && e.doit) {
                // SWT's WebKit keeps Escape from the page (it only sends it to SWT): hand it to the page too
                browser.execute("var t=document.activeElement||document.body;t.dispatchEvent(new KeyboardEvent('keydown',"
                        + "{key:'Escape',keyCode:27,bubbles:true,cancelable:true}));");
            }
        };
        browser.addListener(SWT.KeyDown, keys);
        browser.addListener(SWT.KeyUp, keys);
        new BrowserFunction(browser, "__containerEvent") {
            @Override
            public Object function(Object[] args) {
                return pageCall(() -> domEvent(args));
            }
        };
        new BrowserFunction(browser, "__osapi") {
            @Override
            public Object function(Object[] args) {
                request((String) args[0], (String) args[1], ((Number) args[2]).intValue());
                return null;
            }
        };
    }

    /** The social service of that interface that a plug-in registered, null when none did. */
    public static synchronized <T> T getSocialService(Class<T> type) {
        if (services == null) {
            services = new HashMap<>();
            for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("stubs.host.socialServices")) {
                try {
                    services.put(e.getAttribute("interface"), e.createExecutableExtension("class"));
                } catch (CoreException x) {
                    throw new IllegalStateException(x);
                }
            }
        }
        return type.cast(services.get(type.getName()));
    }

    public ContainerBrowser getBrowser() {
        return browser;
    }

    /** Shows a gadget's content with the gadget API, for the current user, in the given size. */
    public void renderGadget(String gadgetUrl, String content, String dataModel, GadgetRenderParams size) {
        String user = MailStore.get().setting("InternetAddress");
        gadget = () -> renderGadget(gadgetUrl, content, dataModel, size);
        token = new BasicSecurityToken(user, user, gadgetUrl, "", gadgetUrl, "0", "ee", gadgetUrl, null);
        browser.setText("<!DOCTYPE html><html><head><meta charset='utf-8'><base href='" + gadgetUrl + "'><script>" + GADGET_API
                + "gadgets.__model=" + js(dataModel) + ";</script></head><body style='margin:0'><div style='width:" + size.getWidth()
                + ";height:" + size.getHeight() + "'>" + content + "</div></body></html>");
    }

    public void showContainerError(Exception e) {
        gadget = () -> showContainerError(e);
        browser.setText("<html><body style='font-family:sans-serif'><h3>The embedded experience can't be shown</h3><p>"
                + String.valueOf(e).replace("&", "&amp;").replace("<", "&lt;") + "</p></body></html>");
    }

    /** Runs an edit command on the page: copy (to the clipboard), find (asks for the text when showUI), else the page's own. */
    public boolean executeCommand(String name, boolean showUI, String value) {
        if ("copy".equals(name)) {
            String text = getSelectedText();
            if (text.isEmpty()) return false;
            Clipboard clipboard = new Clipboard(getDisplay());
            try {
                clipboard.setContents(new Object[] {text}, new Transfer[] {TextTransfer.getInstance()});
            } finally {
                clipboard.dispose();
            }
            return true;
        }
        if ("find".equals(name)) {
            if (showUI) {
                InputDialog dialog = new InputDialog(getShell(), "Find", "Find in the page:", value, null);
                if (dialog.open() != Window.OK) return false;
                value = dialog.getValue();
            }
            return Boolean.TRUE.equals(browser.evaluate("return window.find(" + js(value) + ");"));
        }
        // the browser command delete removes the selection or the character after the caret
        String command = "document.execCommand(" + js("delete".equals(name) ? "forwardDelete" : name) + "," + showUI + "," + js(value) + ");";
        if (pageCalls > 0) {
            // inside a call of the page: run the command after it
            getDisplay().asyncExec(() -> {
                if (!browser.isDisposed()) browser.execute(command);
            });
            return true;
        }
        return Boolean.TRUE.equals(browser.evaluate("return " + command));
    }

    public String getSelectedText() {
        Object text = browser.evaluate("return window.getSelection().toString();");
        return text instanceof String ? (String) text : "";
    }

    public boolean doesSelectionExist() {
        return !getSelectedText().isEmpty();
    }

    public void print() {
        // window.print() returns when the print dialog closes: from a timer, execute does not wait for it
        browser.execute("setTimeout(function(){window.print();});");
    }

    /** The stand-in's browser has no print preview: prints. */
    public void printPreview() {
        print();
    }

    /** A gadget or the error page (shown by its content, at about:blank) is shown again, a page shown by its address reloaded. */
    public void refresh() {
        if (gadget != null && "about:blank".equals(browser.getUrl())) gadget.run();
        else browser.refresh();
    }

    /** Ignored: the stand-in's browser opens no new windows. */
    public void setNewWindowBrowserPreference(NewWindowBrowserPreference.Preference preference) {
    }

    /** Lets the container's pages call the handler by that name; its result is the call's result. */
    public void addRPCHandler(String name, BrowserRPCHandler handler) {
        removeRPCHandler(name);
        rpcFunctions.put(name, new BrowserFunction(browser, name) {
            @Override
            public Object function(Object[] args) {
                return pageCall(() -> handler.handle(args));
            }
        });
    }

    public void removeRPCHandler(String name) {
        BrowserFunction f = rpcFunctions.remove(name);
        if (f != null && !f.isDisposed()) f.dispose();
    }

    public void addStatusTextListener(StatusTextListener l) {
        statusTextListeners.add(l);
    }

    public void removeStatusTextListener(StatusTextListener l) {
        statusTextListeners.remove(l);
    }

    public void addDocumentCompleteListener(DocumentCompleteListener l) {
        documentCompleteListeners.add(l);
    }

    public void removeDocumentCompleteListener(DocumentCompleteListener l) {
        documentCompleteListeners.remove(l);
    }

    public void addContextMenuListener(ContextMenuListener l) {
        contextMenuListeners.add(l);
    }

    public void removeContextMenuListener(ContextMenuListener l) {
        contextMenuListeners.remove(l);
    }

    /** Runs a call of the page into Java (the page waits for it, so it runs no script meanwhile). */
    private Object pageCall(Supplier<Object> call) {
        pageCalls++;
        try {
            return call.get();
        } finally {
            pageCalls--;
        }
    }

    private void pageLoaded() {
        browser.execute(BRIDGE + "if(window.gadgets&&gadgets.__loaded&&!gadgets.__done){gadgets.__done=1;gadgets.__loaded();}");
        document = new PageDocument();
        DocumentCompleteEvent event = new DocumentCompleteEvent(this, document.proxy);
        for (DocumentCompleteListener l : documentCompleteListeners) l.changed(event);
    }

    /** An event of the page: type, key code, ctrl, shift, alt, x, y, target tag, target attributes (name, value, ...). */
    private Object domEvent(Object[] a) {
        String type = (String) a[0];
        boolean cancel = false;
        if ("contextmenu".equals(type) && !contextMenuListeners.isEmpty()) {
            ContextMenuEvent event = new ContextMenuEvent(this, ((Number) a[5]).intValue(), ((Number) a[6]).intValue());
            for (ContextMenuListener l : contextMenuListeners) l.show(event);
            cancel = true;
        }
        if (document != null) {
            Map<String, String> attributes = new HashMap<>();
            Object[] pairs = (Object[]) a[8];
            for (int i = 0; i + 1 < pairs.length; i += 2) attributes.put((String) pairs[i], (String) pairs[i + 1]);
            JKeyEvent event = new JKeyEvent(type, element((String) a[7], attributes), ((Number) a[1]).intValue(), (Boolean) a[2],
                    (Boolean) a[3], (Boolean) a[4]);
            document.dispatch(event);
            cancel |= event.isCancelled();
        }
        return cancel;
    }

    private static JElement element(String tag, Map<String, String> attributes) {
        switch (tag.toLowerCase()) {
        case "a":
            return new JHTMLAnchorElement(attributes);
        case "button":
            return new JHTMLButtonElement(attributes);
        case "input":
            return new JHTMLInputElement(attributes);
        case "option":
            return new JHTMLOptionElement(attributes);
        case "select":
            return new JHTMLSelectElement(attributes);
        case "textarea":
            return new JHTMLTextAreaElement(attributes);
        default:
            return new JElement(attributes);
        }
    }

    /** A gadget's request (method, JSON parameters, call id): answered later to osapi.__answer in the page. */
    private void request(String method, String params, int id) {
        SecurityToken t = token;
        Display display = getDisplay();
        CompletableFuture.supplyAsync(() -> answer(method, params, t)).thenAccept(json -> display.asyncExec(() -> {
            if (!browser.isDisposed()) browser.execute("osapi.__answer(" + id + "," + json + ");");
        }));
    }

    private static String answer(String method, String params, SecurityToken t) {
        try {
            Object result = handlers().getRpcHandler(new JSONObject().put("method", method).put("params", new JSONObject(params)))
                    .execute(Map.of(), t, JSON_CONVERTER).get();
            return result == null ? "null" : JSON_CONVERTER.convertToString(result);
        } catch (ExecutionException e) {
            return e.getCause() instanceof ProtocolException p ? error(p.getCode(), p.getMessage()) : error(500, String.valueOf(e.getCause()));
        } catch (Exception e) {
            return error(500, String.valueOf(e));
        }
    }

    private static String error(int code, String message) {
        return "{\"error\":{\"code\":" + code + ",\"message\":" + js(message) + "}}";
    }

    private static synchronized DefaultHandlerRegistry handlers() {
        if (handlers == null) {
            handlers = new DefaultHandlerRegistry(null, JSON_CONVERTER, new HandlerExecutionListener.NoOpHandler());
            handlers.addHandlers(Set.of(new PersonHandler(getSocialService(PersonService.class), null),
                    new GroupHandler(getSocialService(GroupService.class)), new MessageHandler(getSocialService(MessageService.class)),
                    new ActivityStreamHandler(getSocialService(ActivityStreamService.class), null),
                    new AppDataHandler(getSocialService(AppDataService.class))));
        }
        return handlers;
    }

    /** A JavaScript (and JSON) string literal, or null. */
    private static String js(String s) {
        if (s == null) return "null";
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20 || c == '<' || c == 0x2028 || c == 0x2029) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    /** The container's browser: SWT's Browser with the certificate-error hook of the client's browser. */
    public static class ContainerBrowser extends Browser {
        ContainerBrowser(Composite parent, int style) {
            super(parent, style);
        }

        @Override
        protected void checkSubclass() {
        }

        /** SWT's WebKit asks the user about an untrusted certificate itself and then loads the page again. */
        public void addCertificateErrorListener(OpenSocialCertErrorListener listener) {
        }
    }

    /** The page's document as the DOM listeners see it: it keeps their registrations and dispatches the page's events. */
    private static final class PageDocument implements InvocationHandler {
        final HTMLDocument proxy = (HTMLDocument) Proxy.newProxyInstance(CommonContainer.class.getClassLoader(),
                new Class<?>[] {HTMLDocument.class, EventTarget.class}, this);
        private final List<Object[]> listeners = new CopyOnWriteArrayList<>();

        @Override
        public Object invoke(Object self, Method m, Object[] a) {
            switch (m.getName()) {
            case "addEventListener":
                if (listeners.stream().noneMatch(l -> same(l, a))) listeners.add(a);
                return null;
            case "removeEventListener":
                listeners.removeIf(l -> same(l, a));
                return null;
            case "dispatchEvent":
                JKeyEvent event = (JKeyEvent) a[0];
                dispatch(event);
                return !event.isCancelled();
            case "equals":
                return self == a[0];
            case "hashCode":
                return System.identityHashCode(self);
            case "toString":
                return "page document";
            default:
                throw new UnsupportedOperationException(m.getName());
            }
        }

        private static boolean same(Object[] a, Object[] b) {
            return a[0].equals(b[0]) && a[1] == b[1] && a[2].equals(b[2]);
        }

        void dispatch(JKeyEvent event) {
            for (Object[] l : listeners) {
                if (l[0].equals(event.getType())) ((EventListener) l[1]).handleEvent(event);
            }
        }
    }
}
