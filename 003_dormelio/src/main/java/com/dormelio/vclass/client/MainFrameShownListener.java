package com.dormelio.vclass.client;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * A component listener that hides the mini-controller whenever the main
 * frame is shown.
 */
class MainFrameShownListener extends ComponentAdapter
{
    /* The outer class */
    private final VClass outer;

    /**
     * Construct the listener.
     *
     * @param outer the outer class
     */
    MainFrameShownListener(VClass outer)
    {
        this.outer = outer;
    }


    /**
     * This listener is added only when the mini-controller exists, so auxapi is set before the
     * frame is shown.
     */
    public void componentShown(ComponentEvent e)
    {
        // hide the mini-controller
        outer.auxapi.hideAuxiliary();
    }
}
