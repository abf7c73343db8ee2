/*
 * Runs a batch of Runnables on a lazily created two-thread pool and blocks until every one has
 * finished, handing each failure to the injected listener. The pool persists across execute calls
 * until cleanUpThreads discards it, after which the next execute builds a new one.
 */
package com.dormelio.framework.moduleloading.threadingengine;

import com.dormelio.util.event.ThrowableListener;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The default implementation of a threading engine
 */
public class ThreadingEngineImpl implements ThreadingEngine {
    private ExecutorService executor;
    private ThrowableListener errorListener;

    @Inject
    public void initThrowableListener(ThrowableListener errorListener) {
        this.errorListener = errorListener;
    }

    public void execute(List<Runnable> runnables) {
        initExecutor();
        List<Future> results = new ArrayList<>();

        for (Runnable r : runnables) {
            results.add(executor.submit(r));
        }

        // Waiting on each future in submission order makes execute return only after all tasks
        // end; one failure does not stop the remaining waits.
        for (Future f : results) {
            try {
                f.get();
            } catch (Exception e) {
                // The listener must be injected before any task fails, or this line throws
                // NullPointerException.
                errorListener.exceptionThrown(e);
            }
        }
    }

    public void cleanUpThreads() {
        if (executor == null) {
            return;
        }

        executor.shutdown();
        // Clearing the field lets initExecutor create a fresh pool; shutdown still lets
        // already-submitted tasks finish.
        executor = null;
    }

    private void initExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(2);
        }
    }
}
