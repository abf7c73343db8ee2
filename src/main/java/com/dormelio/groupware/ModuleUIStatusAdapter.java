/*
 * Supplies empty bodies for nine module status callbacks; the class is abstract though none of its
 * methods is, so a listener subclasses it and overrides only the callbacks it needs.
 */
package com.dormelio.groupware;

/**
 * Empty implementation of {@link ModuleUIStatusListener}, for listeners that handle only some of
 * the changes.
 */
public abstract class ModuleUIStatusAdapter implements ModuleUIStatusListener
{
    /**
     * Container changes arrive with event type 1 and are dropped unless a subclass overrides this.
     */
    public void moduleContainerChanged(ModuleUIStatusEvent mue)
    {
    }

    public void moduleParentChanged(ModuleUIStatusEvent mue)
    {
    }

    public void moduleColumnChanged(ModuleUIStatusEvent mue)
    {
    }

    public void moduleMenuChanged(ModuleUIStatusEvent mue)
    {
    }

    public void moduleParticipantMenuChanged(ModuleUIStatusEvent mue)
    {
    }

    public void moduleToolbarChanged(ModuleUIStatusEvent mue)
    {
    }

    public void moduleStatusBarChanged(ModuleUIStatusEvent mue)
    {
    }

    public void moduleAuxControllerChanged(ModuleUIStatusEvent mue)
    {
    }

    /**
     * Content changes arrive with event type 9, the last in the event's ordering.
     */
    public void moduleAuxContentChanged(ModuleUIStatusEvent mue)
    {
    }
}
