package com.dormelio.groupware.chat.module;

import com.dormelio.groupware.chat.Chat;

import java.util.Date;

/**
 * Callbacks from ChatTerminal. An exception from goodbye is logged and does not stop
 * connectionChanged.
 */
public interface ChatTerminalListener
{
    /**
     * Called when the terminal's connection status has changed.
     */
    public void connectionChanged(boolean connected);

    /**
     * Called when a message is received, including the sender's own copy.
     */
    public void messageRecieved(Chat msg);

    /**
     * Called when the welcome message has been received.
     */
    public void welcome(Date date);

    /**
     * Called when the chat channel has closed.
     */
    public void goodbye(Date date);
}
