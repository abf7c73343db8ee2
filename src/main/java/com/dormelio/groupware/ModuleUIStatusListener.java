package com.dormelio.groupware;

/**
 * Interface definining an object that serves as a listener for module UI status
 * changed events sent by objects that implement the ModuleUIStatusNotifier
 * interface.  Objects of this type are intended to be registered for events via
 * the ModuleUIStatusRegistry interface.
 */
public interface ModuleUIStatusListener
{
    /**
     * Every method takes the same event type; which method is called, not the event itself, tells
     * which part of the module UI changed.
     */
    public void moduleContainerChanged(ModuleUIStatusEvent mue);

    public void moduleParentChanged(ModuleUIStatusEvent mue);

    public void moduleColumnChanged(ModuleUIStatusEvent mue);

    public void moduleMenuChanged(ModuleUIStatusEvent mue);

    public void moduleParticipantMenuChanged(ModuleUIStatusEvent mue);

    public void moduleToolbarChanged(ModuleUIStatusEvent mue);

    public void moduleStatusBarChanged(ModuleUIStatusEvent mue);

    public void moduleAuxControllerChanged(ModuleUIStatusEvent mue);

    public void moduleAuxContentChanged(ModuleUIStatusEvent mue);
}

// ModuleUIStatusListener
