package com.dormelio.vclass.client;

import java.awt.Rectangle;

import javax.swing.JInternalFrame;

/**
 * Runnable that actually performs the resizing/layout of an internal
 * frame.
 */
class ResizeUI
    implements Runnable
{

    //~ Instance fields --------------------------------------------------------

    /** Internal frame to lay out */
    private JInternalFrame frm;

    /** New boundaries of the frame */
    private Rectangle      bounds;

    /** New layer of the frame */
    private int            layer;

    //~ Constructors -----------------------------------------------------------

    /**
     * Create a new ResizeUI.
     *
     * @param   frm       internal frame to lay out.
     * @param   bounds    the new bounds for the frame.
     * @param   layer     the new layer for the frame.
     */
    public ResizeUI(
        JInternalFrame frm,
        Rectangle      bounds,
        int            layer)
    {
        this.frm     = frm;
        this.bounds  = bounds;
        this.layer   = layer;
    }

    //~ Methods ----------------------------------------------------------------

    public void run()
    {
        // Bounds and layer change together in this one run, bounds first.
        frm.setBounds(bounds);
        // JInternalFrame.setLayer takes an Integer, so the int layer is boxed here.
        frm.setLayer(new Integer(layer));
    }
}
