package com.dormelio.framework.moduleloading;

/**
 * Receives the {@link ProgressEvent}s of module loading and unloading.
 */
public interface ProgressListener
{
    void progressUpdated(ProgressEvent e);
}
