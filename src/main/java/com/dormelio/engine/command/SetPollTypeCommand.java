/*
 * Extends Command with a type setter, listed available types and a key.
 */
package com.dormelio.engine.command;

public interface SetPollTypeCommand extends Command
{
    String PARAM_TYPE = "type"; // NOI18N


    String[] getAvailableTypes();

    void setType(String value);
}
