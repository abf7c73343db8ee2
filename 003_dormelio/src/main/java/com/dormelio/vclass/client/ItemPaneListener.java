package com.dormelio.vclass.client;

import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

/**
 * Tell the scroller to refresh its geometry when items are added to or
 * removed from the status item pane.
 */
class ItemPaneListener implements ContainerListener
{
    /** The status bar we are attached to */
    private final VClass.StatusBar statusBar;

    /**
     * Construct the Listener.  This places it on the specified status bar.
     *
     * @param statusBar the status bar we are attached to.
     */
    ItemPaneListener(VClass.StatusBar statusBar)
    {
        // Both additions and removals revalidate the marquee scroller so its size follows the item
        // pane. The scroller is read from the status bar at each event.
        this.statusBar = statusBar;
    }

    /**
     * This method is called when an item has been added to the status
     * scroller.
     *
     * @param ev the event that triggered the call (ignored)
     */
    public void componentAdded(ContainerEvent ev)
    {
        // new item added, revalidate the scroller to use new geometry
        statusBar.statusScroller.revalidate();
    }

    /**
     * This method is called when an item has been removed from the status
     * scroller.
     *
     * @param ev the event that triggered the call (ignored)
     */
    public void componentRemoved(ContainerEvent ev)
    {
        // item removed, revalidate the scroller to use new geometry
        statusBar.statusScroller.revalidate();
    }
}
