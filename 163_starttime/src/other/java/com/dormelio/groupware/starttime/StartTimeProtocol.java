package com.dormelio.groupware.starttime;

import com.dormelio.jinx.JinxProtocolAdapter;

import java.io.DataInputStream;

/**
 * This class encapsulates the communication protocol used by the StartTime
 * module.
 */

public class StartTimeProtocol
    extends JinxProtocolAdapter
{
    /**
     * Application channel priority.
     */
    public static final byte PRIORITY = 3;

    /**
     * The channel on which start time data is sent.
     */
    public static final String CHANNEL = "startTime";

    /**
     * The command ID for setting the start time.
     */
    public static final byte SET_START_TIME = 1;

    public StartTimeProtocol()
    {
        // Registers the channel at its fixed priority when the protocol is built, so it is defined
        // before the bean passes this protocol to setClient.
        defineChannel(CHANNEL, PRIORITY);
    }

    /**
     * Returns the text representation of the specified start time command
     * protocol value.
     *
     * @param cmd
     *            the command code.
     *
     * @return the string representing the protocol command.
     */
    @Override
    public String commandToString(byte cmd)
    {
        // Unknown codes still yield readable text instead of throwing, so any command byte can be
        // logged.
        switch(cmd){
            case SET_START_TIME:
                return "SetStartTime"; //NOI18N
            default:
                return "[ unknown start time command - " + cmd + " ]"; //NOI18N
        }
    }

    /**
     * @see com.dormelio.jinx.ChannelProtocol#messageToString(byte,DataInputStream)
     */
    @Override
    public String messageToString(byte cmd, DataInputStream input)
    {
        String msg = commandToString(cmd);

        if(cmd == SET_START_TIME){
            try{
                // The payload is one 8-byte long: an offset in milliseconds.
                long delta = input.readLong();
                msg +=
                           " - " + delta + "mSec"; //NOI18N
            }catch(Exception ex){
                // A short or unreadable payload is reported in the returned text instead of being
                // thrown.
                msg +=
                           " - [ Exception while paring message - " + ex + " ]"; //NOI18N
            }
        }
        return msg;
    }
}
