/*
 * Lifecycle of a polling type: setup before use, cleanup afterwards.
 */
package com.dormelio.groupware.polling.module;

public interface PollingType
{
    public void setup();

    public void cleanup();
}
