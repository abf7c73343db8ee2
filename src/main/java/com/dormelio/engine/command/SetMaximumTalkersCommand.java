/*
 * Extends Command with an integer talker count and its key.
 */
package com.dormelio.engine.command;

public interface SetMaximumTalkersCommand extends Command
{
    String PARAM_TALKER_COUNT = "talkerCount"; // NOI18N


    void setTalkerCount(int c);
}
