package com.dormelio.groupware.caption;

import com.dormelio.jinx.JinxProtocolAdapter;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Transmits captioning related properties and commands.
 */
public class CaptionProtocol extends JinxProtocolAdapter
{
    /** Channel identifier */
    public static final String CHANNEL = "caption";

    /** Channel priority */
    public static final byte PRIORITY = 1;

    /** Client property indicating whether a participant can send captions */
    public static final String ACCESS_PROP = CHANNEL + ".access";

    /** Client property indicating whether a participant is sending captions */
    public static final String SENDING_PROP = CHANNEL + ".sending";

    /** Client property indicating whether a participant is viewing captions */
    public static final String VIEWING_PROP = CHANNEL + ".viewing";

    /** Command for caption text */
    public static final byte CAPTION_TEXT = 1;

    /**
     * Constructs a CaptionProtocol
     */
    public CaptionProtocol()
    {
        // define the channel
        defineChannel(CHANNEL, PRIORITY);

        // define the properties
        defineProperty(ACCESS_PROP, (byte)0, Boolean.FALSE);
        // All three caption properties start out false, which matches the false defaults
        // CaptionColumn and CaptionModule pass when reading them back.
        defineProperty(SENDING_PROP, (byte)0, Boolean.FALSE);
        defineProperty(VIEWING_PROP, (byte)0, Boolean.FALSE);
    }

    /** Returns a readable name for the given command. */
    public String commandToString(byte cmd)
    {
        // Caption text is the only command this channel defines; any other byte is reported as
        // unknown rather than rejected.
        if (cmd == CAPTION_TEXT)
        {
            return "Caption";
        }
        else
        {
            return "<<< UNKNOWN CAPTION MESSAGE >>>";
        }

    } // end commandToString()

    /**
     * Describes a message in a readable form.
     *
     * @param cmd the command identifier.
     * @param in  an input stream containing the message content, positioned
     *            beyond the command identifier.
     * @return command and message contents in a readable format.
     */
    public String messageToString(byte cmd, DataInputStream in)
    {
        String desc = commandToString(cmd);

        // Only caption text carries a payload, a single UTF string that follows the command byte.
        if (cmd == CAPTION_TEXT)
        {
            try
            {
                desc = desc + "(" + in.readUTF() + ")";
            }
            catch (IOException iox)
            {
                // A read failure is folded into the description rather than thrown, so a truncated
                // message still produces readable text.
                desc = desc + "[ERROR - " + iox + "]";
            }
        }

        return desc;

    } // end messageToString()

} // end class CaptionProtocol
