package com.dormelio.vclass.client;

import java.awt.Component;

import javax.swing.JInternalFrame;

/**
 * Runnable task to add an external internal frame.
 */
class AddLayerTask
    implements Runnable
{
    private final VClass owner;
    private final Component added;

    /**
     * Create the task.
     *
     * @param owner the owning VClass.
     * @param added the new component to add.
     */
    AddLayerTask(
        VClass owner,
        Component added)
    {
        this.owner = owner;
        this.added = added;
    }

    /**
     * Add the component and pack the internal frame.
     */
    public void run()
    {
        // Only internal frames are packed to their preferred size; other components are added as
        // they are.
        owner.layers.add(added);
        if (added instanceof JInternalFrame) {
            ((JInternalFrame)added).pack();
        }
    }
}
