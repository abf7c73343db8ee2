/*
 * Describes the start-time channel for logging. The constructor defines the channel with its fixed
 * priority, and the two methods turn a command byte and its payload into readable text.
 */
package com.dormelio.groupware.starttime;

import com.dormelio.jinx.JinxProtocolAdapter;

import java.io.DataInputStream;
import java.util.Date;

public class StartTimeProtocol extends JinxProtocolAdapter
{
    public static final byte SET_START_TIME = 1;

    public static final String CHANNEL = "startTime";

    public static final byte PRIORITY = 3;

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
                // Unknown commands still show their raw byte value.
                return "[ unknown start time command - " + cmd + " ]";
        }
    }

    /**
     * For SET_START_TIME the payload is read as two longs in order: a millisecond offset, then a
     * base time shown as a Date. A read failure is appended to the text rather than thrown. Other
     * commands give only the name.
     */
    public String messageToString(byte cmd, DataInputStream str)
    {
        String msg = commandToString(cmd);
		long delta, base;
        switch (cmd)
        {
            case SET_START_TIME:
            {
                try
                {
                    delta = str.readLong();
					base = str.readLong();
					Date start = new Date(base);
					msg+=" - "+delta+"mSec ("+start+")";
                }
                catch (Exception ex)
                {
                    msg += " - [ Exception while parsing message - " + ex + " ]";
                }
                break;
            }
        }
        return msg;
    }
}
