package com.dormelio.groupware.starttime;

import com.dormelio.jinx.JinxProtocolAdapter;

import java.io.DataInputStream;

/**
 * Jinx protocol for start-time sync functionality
 *
 */
public class StartTimeProtocol extends JinxProtocolAdapter
{
    /**
     * Message sent to clients by server defining the client-connect-time when
     * the session will start. Message content is a long representing the
     * number of milliseconds from client-connect-time. Client should calculate
     * the exact start time by adding it to the current client-connect-time,
     * then start a client-side timer tied to that start.
     */
    public static final byte SET_START_TIME = 1;

    public static final String CHANNEL = "startTime";

    public static final byte PRIORITY = 3;

    /**
     * Constructor
     */
    public StartTimeProtocol()
    {
        defineChannel(CHANNEL, PRIORITY);
    }

    public String commandToString(byte cmd)
    {
        switch (cmd)
        {
            case SET_START_TIME:
                return "SetStartTime";

            default:
                // Unknown codes still yield text, including the raw byte value.
                return "[ unknown start time command - " + cmd + " ]";
        }
    }

    public String messageToString(byte cmd, DataInputStream msgIn)
    {
        String msg = commandToString(cmd);

        if (cmd == SET_START_TIME)
        {
            try
            {
                // The payload is one long: the start time's offset in milliseconds from
                // client-connect-time, the same value the bean adds to its connect clock.
                long delta = msgIn.readLong();
                msg += " - " + delta + "mSec";
            }
            catch (Exception ex)
            {
                // Parse failures are folded into the returned text, so describing a malformed
                // message never throws.
                msg += " - [ Exception while paring message - " + ex + " ]";
            }
        }

        return msg;
    }
}
