package com.dormelio.compatibility.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.AbstractUI;
import com.dormelio.groupware.whiteboard.tools.PointerToolModel;
import com.dormelio.groupware.whiteboard.tools.PointerUIInterface;
import com.dormelio.java2d.Graphics2D;
import java.awt.geom.Rectangle2D;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Draws the pointer's image icon at the origin of the tool's bounds.
 */
public class PointerUI extends AbstractUI implements PointerUIInterface {
    /**
     * Defines the behavior of this tool's user interface states, including
     * actual drawing to the graphics context given.
     *
     * @param g  the graphics context in which to draw
     * @param tm the tool model which owns this UI
     */
    public void draw(Graphics g, AbstractToolModel tm) {
        // Deleted models and models that are not pointers draw nothing, and their UI data is left
        // untouched.
        if (tm instanceof PointerToolModel && !tm.isDeleted()) {
            PointerToolModel pointerTool = (PointerToolModel) tm;
            Rectangle2D uiData = (Rectangle2D) tm.getUIData();
            if (uiData == null) {
                tm.setUIData(uiData = new Rectangle2D.Double());
            }
            // The normalised rectangle is cached, but the icon is painted at the raw bounds
            // origin, not at this rectangle.
            if (tm.isUIInvalid()) {
                Rectangle completerect = tm.getBounds();
                int rectx =
                        (completerect.width < 0) ? completerect.x +
                                completerect.width : completerect.x;
                int recty =
                        (completerect.height < 0) ? completerect.y +
                                completerect.height : completerect.y;
                int rectwidth =
                        (completerect.width < 0) ? -completerect.width : completerect.width;
                int rectheight =
                        (completerect.height < 0) ? -completerect.height : completerect.height;
                uiData.setFrame(rectx, recty, rectwidth, rectheight);
                tm.setUIInvalid(false);
            }
            // The graphics context is cast directly here rather than wrapped, so it must already
            // be a Graphics2D.
            Graphics2D g2 = (Graphics2D) g;
            if (pointerTool.getPointerImageData() != null) {
                // A hidden pointer still has its cached rectangle refreshed but paints nothing.
                if (pointerTool.isVisible() && (pointerTool.getPointerImageData() != null)) {
                    try {
                        pointerTool.getPointerImageData().getImage().paintIcon(null, g2,
                                tm.getBounds().x, tm.getBounds().y);
                    } catch (Throwable problem) {
                        // Ignore potential graphics rendering exceptions as it simply
                        // indicates a problem displaying this part of the graphic.
                    }
                }
            }
        }
    }
}
