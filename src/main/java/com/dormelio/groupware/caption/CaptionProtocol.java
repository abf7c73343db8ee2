package com.dormelio.groupware.caption;

import com.dormelio.jinx.JinxProtocolAdapter;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * CaptionProtocol specifies the protocol used to manage the captioning
 * of the words spoken during the presentation.
 */
public class CaptionProtocol extends JinxProtocolAdapter
{
    /** The caption channel. */
    public static final String CHANNEL = "caption";

    /** The default channel priority for the caption channel. */
    public static final byte PRIORITY = 1;

    /** The access property, a boolean */
    public static final String ACCESS_PROP = "caption.access";

    /** The active status property, a boolean */
    public static final String ACTIVE_PROP = "caption.active";

    /** The active sending property, a boolean */
    public static final String SENDING_PROP = "caption.sending";

    /** The active viewing property, a boolean */
    public static final String VIEWING_PROP = "caption.viewing";

    // caption commands

    public static final byte CAPTION_TEXT = 1;

    /**
     * Defines the caption channel.
     */
    public CaptionProtocol()
    {
        defineChannel(CHANNEL, PRIORITY);
        // All four caption properties start out false.
        defineProperty(ACCESS_PROP, (byte) 0, Boolean.FALSE);
        defineProperty(ACTIVE_PROP, (byte) 0, Boolean.FALSE);
        defineProperty(SENDING_PROP, (byte) 0, Boolean.FALSE);
        defineProperty(VIEWING_PROP, (byte) 0, Boolean.FALSE);
    }

    /**
     * Translates a command from the caption channel into a string.
     *
     * @param  command the command to translate
     * @return the string representation of the command
     */
    public String commandToString(byte command)
    {
        String name;

        switch (command) {
            case CAPTION_TEXT:
                name = "Caption";
                break;
            default:
                // Unknown codes get a marker instead of null, so callers can always concatenate
                // the result.
                name = "<<< UNKNOWN CAPTION MESSAGE >>>";
                break;
        }

        return name;
    }

    /**
     * Translates a message from the caption channel into a string.
     *
     * @param  command the command to translate
     * @param  in the data input stream to read from
     * @return the string representation of the message
     */
    public String messageToString(byte command, DataInputStream in)
    {
        String msg = commandToString(command);

        // Other command codes are described by name only, and their payload is left unread.
        switch (command) {
            case CAPTION_TEXT:

                try {
                    // readUTF expects a two-byte length followed by modified UTF-8 text. A short
                    // or malformed payload is shown as error text in the result rather than
                    // thrown.
                    msg += "(" + in.readUTF() + ")";
                } catch (IOException e) {
                    msg += "[ERROR - " + e + "]";
                }

                break;
        }

        return msg;
    }
}
