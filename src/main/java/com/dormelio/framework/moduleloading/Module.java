package com.dormelio.framework.moduleloading;

/**
 * A module that a {@link ModuleContainer} creates and takes through its states: start and attach
 * while loading, detach and stop while unloading.
 */
public interface Module
{
    void start();

    void attach();

    void detach();

    void stop();
}
