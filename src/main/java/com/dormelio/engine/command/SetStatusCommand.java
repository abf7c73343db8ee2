/*
 * Extends Command with an availability flag and a message chosen from listed available messages,
 * with keys for both.
 */
package com.dormelio.engine.command;

public interface SetStatusCommand extends Command
{
    String PARAM_AVAILABLE = "available"; // NOI18N
    String PARAM_MESSAGE = "message"; // NOI18N


    void setAvailable(boolean value);

    String[] getAvailableMessages();

    void setMessage(String value);
}
