package com.dormelio.compatibility;

import java.awt.Component;
import java.awt.event.MouseEvent;

/**
 * A copy of a mouse event whose point has been moved to another coordinate
 * space, e.g. by {@link CompatibleUIUtilities#scaleMouse}.
 */
public class TranslatedMouseEvent
    extends MouseEvent
{
    /**
     * Copies the event; the copy is then translated with translatePoint.
     *
     * @param e the event to copy
     */
    public TranslatedMouseEvent(MouseEvent e)
    {
        super((Component)e.getSource(), e.getID(), e.getWhen(), e.getModifiersEx(),
            e.getX(), e.getY(), e.getXOnScreen(), e.getYOnScreen(), e.getClickCount(),
            e.isPopupTrigger(), e.getButton());
    }
}
