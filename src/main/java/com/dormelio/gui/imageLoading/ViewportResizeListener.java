package com.dormelio.gui.imageLoading;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * JScrollPane resize listener. Given a component event, resize the contained 
 * Harbour object to fit the viewport.
 * 
 * @see com.dormelio.gui.imageLoading.ImageInputDialog
 * @see com.dormelio.gui.imageLoading.ImageTable
 */
class ViewportResizeListener extends ComponentAdapter {
    
    private final ImageInputDialog dialog;

    /**
     * Create and reference the dialog.
     * 
     * @param dialog the dialog that contains the Harbour as a direct 
     *     descendent.
     */
    ViewportResizeListener(ImageInputDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Called whenever the scroll pane is resized. Resize the harbour, if there 
     * is one.
     * 
     * @see java.awt.event.ComponentListener#componentResized(java.awt.event.ComponentEvent)
     */
    public void componentResized(ComponentEvent e)
    {
        // This listener is only added to scroll panes, so the cast holds.
        JScrollPane scrollPane = (JScrollPane)e.getSource();
        JViewport viewPort = scrollPane.getViewport();
        // Child 0 of the viewport is its view.
        Component comp = viewPort.getComponent(0);
        if (comp instanceof ImageTable) {
            ((ImageTable)comp).resizeHarbour(
                viewPort.getBounds().width, viewPort.getBounds().height);
        }
    }

}
