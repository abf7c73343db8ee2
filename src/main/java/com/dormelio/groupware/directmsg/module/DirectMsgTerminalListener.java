package com.dormelio.groupware.directmsg.module;

import com.dormelio.groupware.directmsg.DirectMessage;

import java.util.Date;

/**
 * Callbacks from DirectMsgTerminal. An exception from goodbye is logged and does not stop
 * connectionChanged.
 */
public interface DirectMsgTerminalListener
{
    /*
      * Called when the terminal's connection status has changed
      */
    public void connectionChanged(boolean connected);


    /*
      * Called when a message is received
      */
    public void messageRecieved(DirectMessage msg);


    /*
      * Called when the welcome message has been recieved
      */
    public void welcome(Date date);


    /*
      * Called when the goodbye message has been recieved
      */
    public void goodbye(Date date);
}
