package com.dormelio.groupware;

import java.util.EventObject;

/**
 * A change in the user interface state of a module. The type tells which part changed, in the
 * order of the {@link ModuleUIStatusListener} methods: 1 container, 2 parent, 3 column, 4 menu,
 * 5 participant menu, 6 tool bar, 7 status bar, 8 auxiliary controller, 9 auxiliary content.
 */
public class ModuleUIStatusEvent extends EventObject
{
    private int oldState;
    private int newState;
    private int type;
    private boolean available;

    public ModuleUIStatusEvent(Object source, int oldState, int newState, int type,
        boolean available)
    {
        super(source);
        this.oldState = oldState;
        this.newState = newState;
        this.type = type;
        this.available = available;
    }

    public int getOldState()
    {
        return oldState;
    }

    public int getNewState()
    {
        return newState;
    }

    public int getType()
    {
        return type;
    }

    /**
     * Whether the changed part is available to the user after the change.
     */
    public boolean isAvailable()
    {
        return available;
    }
}
