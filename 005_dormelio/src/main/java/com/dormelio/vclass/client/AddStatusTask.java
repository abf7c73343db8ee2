/*
 * Runnable that adds one component to the owner's statusModules container.
 */
package com.dormelio.vclass.client;

import java.awt.Component;

/**
 * Runnable to add a status component.
 */
class AddStatusTask
    implements Runnable
{
    private final VClass owner;
    private final Component comp;

    AddStatusTask(
        VClass owner,
        Component comp)
    {
        this.owner = owner;
        this.comp = comp;
    }

    public void run()
    {
        // The null constraint leaves placement to that container's layout.
        owner.statusModules.add(comp, null);
    }
}
