/*
 * Stand-in for the mail client's views plug-in (the activator of the host stand-in bundle): its shared
 * instance and its image registry with the info and help icons.
 */
package com.ibm.rcp.csiviews;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class CSIViewsPlugin extends AbstractUIPlugin {
    private static CSIViewsPlugin plugin;

    public CSIViewsPlugin() {
        plugin = this;
    }

    public static CSIViewsPlugin getDefault() {
        return plugin;
    }

    @Override
    protected void initializeImageRegistry(ImageRegistry reg) {
        reg.put("com.ibm.rcp.csiviews.Infoicon", JFaceResources.getImageRegistry().getDescriptor(Dialog.DLG_IMG_MESSAGE_INFO));
        reg.put("com.ibm.rcp.csiviews.Helpicon", JFaceResources.getImageRegistry().getDescriptor(Dialog.DLG_IMG_HELP));
    }
}
