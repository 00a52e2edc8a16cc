/*
 * Stand-in for the mail client's DOM browser function: a global JavaScript function of that name on the
 * browser's pages that calls function(arguments) here.
 */
package com.ibm.rcp.dombrowser.browser;

public class BrowserFunction {
    public BrowserFunction(DOMBrowser browser, String name) {
        new org.eclipse.swt.browser.BrowserFunction(browser.browser, name) {
            @Override
            public Object function(Object[] arguments) {
                return BrowserFunction.this.function(arguments);
            }
        };
    }

    public Object function(Object[] arguments) {
        return null;
    }
}
