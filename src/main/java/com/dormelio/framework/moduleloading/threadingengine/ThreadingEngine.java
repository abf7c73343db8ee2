package com.dormelio.framework.moduleloading.threadingengine;

import com.google.inject.ImplementedBy;

import java.util.List;

/**
 * Runs the tasks of a module state.
 */
@ImplementedBy(ThreadingEngineImpl.class)
public interface ThreadingEngine
{
    /**
     * Runs the given tasks and returns when all of them have finished.
     */
    void execute(List<Runnable> runnables);

    /**
     * Releases the threads kept for the tasks.
     */
    void cleanUpThreads();
}
