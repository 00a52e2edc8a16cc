/*
 * Stand-in for the mail client's gadget container on its Windows (IE) browser engine. That engine exists
 * only on Windows; elsewhere the container is the common one.
 */
package com.ibm.rcp.opensocial.container;

import org.eclipse.swt.widgets.Composite;

public class IECommonContainer extends CommonContainer {
    public IECommonContainer(Composite parent, int style) {
        super(parent, style);
    }
}
