/*
 * Extends Command with a mode setter, listed available modes and a key.
 */
package com.dormelio.engine.command;

public interface SetViewableProfilesCommand extends Command
{
    String PARAM_MODE = "mode"; // NOI18N


    String[] getAvailableModes();

    void setMode(String value);
}
