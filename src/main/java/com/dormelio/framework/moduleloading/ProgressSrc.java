package com.dormelio.framework.moduleloading;

/**
 * A named piece of work of a number of steps.
 */
public interface ProgressSrc
{
    String getName();

    int getMax();
}
