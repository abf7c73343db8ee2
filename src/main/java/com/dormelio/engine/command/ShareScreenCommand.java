/*
 * Extends Command with a presenting flag and its parameter key.
 */
package com.dormelio.engine.command;

public interface ShareScreenCommand extends Command
{
    String PARAM_PRESENTING = "presenting"; // NOI18N


    void setPresenting(boolean enable);
}
