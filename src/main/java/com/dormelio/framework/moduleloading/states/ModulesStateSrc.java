package com.dormelio.framework.moduleloading.states;

import com.dormelio.framework.moduleloading.states.ModulesState.Status;

/**
 * A source of module states that listeners can follow.
 */
public interface ModulesStateSrc
{
    void addStateListener(ModulesStateListener listener);

    /**
     * @return The state of the given name and status, or null if no such state is known
     */
    ModulesState getState(String name, Status status);
}
