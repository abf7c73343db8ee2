package com.dormelio.compatibility;

/**
 * A mouse wheel listener interface that can also be proxied if
 * the <code>java.awt.event.MouseWheelListener</code> class is not
 * available.
 *
 */
public interface CMouseWheelListener
{
    /**
     * Invoked when a mouse wheel event occurs.
     *
     * @param e the mouse wheel event.
     */
    public abstract void mouseWheelMoved(CMouseWheelEvent e);
}
