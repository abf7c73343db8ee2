package com.dormelio.groupware.participant.module;

import com.google.inject.Provider;

/**
* Provides the java <code>Runtime</code> object.
*
* @see Runtime
*/

public class ParticipantRuntimeProvider implements Provider<Runtime>
{
    /**
     * Always the single JVM-wide Runtime, so every call yields the same instance.
     */
    public Runtime get()
    {
        return Runtime.getRuntime();
    }
}
