package com.dormelio.framework.moduleloading.states;

/**
 * Receives every state that the modules enter and exit.
 */
public interface ModulesStateListener
{
    void moduleStateChanged(ModulesState state);
}
