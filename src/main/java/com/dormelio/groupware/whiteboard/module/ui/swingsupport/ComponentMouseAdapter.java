/*
 * Re-targets mouse and mouse-motion events to a fixed destination component. Each handler builds a
 * copy of the event translated into the destination's coordinates and passes that copy, instead of
 * the original, to the ControllerMultiCaster superclass.
 */
package com.dormelio.groupware.whiteboard.module.ui.swingsupport;

import com.dormelio.groupware.whiteboard.module.ui.ControllerMultiCaster;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public class ComponentMouseAdapter extends ControllerMultiCaster
{
    protected Component destination;

    /**
     * Leaves destination null. Since translateEvent uses destination as the new event's source, it
     * must be set before any events arrive.
     */
    protected ComponentMouseAdapter()
    {

    }

    /**
     * Pass in the destination component the mouse events are converted to
     * @param destination
     */
    public ComponentMouseAdapter(Component destination)
    {
           this();
           this.destination = destination;

    }

    public void mouseClicked(MouseEvent e)
    {
        super.mouseClicked(translateEvent(e));
    }

    public void mouseEntered(MouseEvent e)
    {
        super.mouseEntered(translateEvent(e));
    }

    public void mouseExited(MouseEvent e)
    {
        super.mouseExited(translateEvent(e));
    }

    public void mousePressed(MouseEvent e)
    {
        super.mousePressed(translateEvent(e));
    }

    public void mouseReleased(MouseEvent e)
    {
        super.mouseReleased(translateEvent(e));
    }

    public void mouseDragged(MouseEvent e)
    {
        super.mouseDragged(translateEvent(e));
    }

    public void mouseMoved(MouseEvent e)
    {
        super.mouseMoved(translateEvent(e));
    }

    protected MouseEvent translateEvent(MouseEvent e)
    {
        // The event source must be a Component. If the source sits at (10, 20) inside the
        // destination, a point at (5, 5) becomes (15, 25).
        Point transPoint = SwingUtilities.convertPoint((Component)e.getSource(),
                                                        e.getPoint(),
                                                        destination);
        // Every other field is copied unchanged, so only the source and the x/y position differ
        // from the original event.
        MouseEvent me = new MouseEvent(destination,
                                        e.getID(),
                                        e.getWhen(),
                                        e.getModifiers(),
                                        transPoint.x,
                                        transPoint.y,
                                        e.getClickCount(),
                                        e.isPopupTrigger(),
                                        e.getButton()
                                        );

        return me;
    }

}
