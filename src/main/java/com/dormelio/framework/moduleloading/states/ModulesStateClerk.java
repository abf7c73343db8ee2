package com.dormelio.framework.moduleloading.states;

import com.dormelio.framework.moduleloading.states.ModulesState.Grouping;
import com.dormelio.framework.moduleloading.states.ModulesState.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the named module states: "init" and "create" in the INIT grouping, the load states in
 * STARTUP and the unload states in SHUTDOWN. Each name has one state per {@link Status}.
 */
public class ModulesStateClerk
{
    private final Map<String, ModulesState[]> states = new HashMap<>();
    private int count;

    public ModulesStateClerk()
    {
        addState("init", Grouping.INIT, ++count);
        addState("create", Grouping.INIT, ++count);
    }

    /**
     * Load states run in the order they are added.
     */
    public synchronized void addLoadState(String name)
    {
        addState(name, Grouping.STARTUP, ++count);
    }

    /**
     * Unload states run in the reverse of the order they are added, so a later one sorts first.
     */
    public synchronized void addUnloadState(String name)
    {
        addState(name, Grouping.SHUTDOWN, -(++count));
    }

    /**
     * @return The state of the given name and status, or null if no state of that name was added
     */
    public synchronized ModulesState getState(String name, Status status)
    {
        ModulesState[] pair = states.get(name);
        return pair == null ? null : pair[status.ordinal()];
    }

    private void addState(String name, Grouping grouping, int order)
    {
        ModulesState[] pair = states.get(name);
        if (pair != null)
        {
            // A name that is added again keeps its state, but only within its own grouping.
            pair[0].throwExceptionIfInvalidGrouping(grouping);
            return;
        }
        pair = new ModulesState[Status.values().length];
        for (Status status : Status.values())
        {
            pair[status.ordinal()] = new ModulesState(name, status, grouping, order);
        }
        states.put(name, pair);
    }
}
