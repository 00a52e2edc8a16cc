/*
 * Stand-in for the mail client's message icon: a focusable image whose tool tip shows a title and a text.
 */
package com.ibm.rcp.csiviews.dialogbox;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class MessageIcon extends Canvas {
    private Image image;

    public MessageIcon(Composite parent, int style) {
        super(parent, style);
        addPaintListener(e -> {
            if (image != null) e.gc.drawImage(image, 0, 0);
        });
    }

    public void setImage(Image image) {
        this.image = image;
        redraw();
    }

    public void setToolTipText(String title, String text) {
        setToolTipText(title + "\n" + text);
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        return image == null ? new Point(16, 16) : new Point(image.getBounds().width, image.getBounds().height);
    }
}
