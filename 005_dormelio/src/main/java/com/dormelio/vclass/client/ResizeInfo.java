package com.dormelio.vclass.client;

import java.awt.Rectangle;

import javax.swing.JInternalFrame;

/**
 * This class represents the information to perform a specific layout
 * operation on an internal frame.
 */
class ResizeInfo
{

    //~ Instance fields --------------------------------------------------------

    /** Internal frame to apply the layout to. */
    JInternalFrame frm;

    /** Bounding rectangle of the frame. */
    Rectangle      bounds;

    //~ Constructors -----------------------------------------------------------

    /**
     * Create a new ResizeInfo with the given internal frame and bounding
     * rectangle.
     *
     * @param   frm      internal frame to apply the layout to
     * @param   bounds   the bounds for the internal frame
     */
    public ResizeInfo(
        JInternalFrame frm,
        Rectangle      bounds)
    {
        // The rectangle is stored, not copied, so changes made to it before exec() are applied.
        this.frm     = frm;
        this.bounds  = bounds;
    }

    //~ Methods ----------------------------------------------------------------

    /** (Re)layout the internal frame with the given information. */
    public void exec()
    {
        // Sets only the bounds, on the calling thread. ResizeUI is the Runnable form that also
        // sets the layer.
        frm.setBounds(bounds);
    }
}
