package com.dormelio.groupware.caption;

import com.dormelio.jinx.JinxProtocolAdapter;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * This class defines the caption protocol - it is a sub-class of {@link
 * JinxProtocolAdapter} and contains constants and methods used by other
 * classes to send and receive caption related messages.
 * <p>
 * This class defines the caption channel name ("caption") and priority.  It
 * also defines the properties used to manage the captioning process:
 * <ul>
 * <li> CaptionProtocol.ACCESS_PROP
 * <li> CaptionProtocol.SENDING_PROP
 * <li> CaptionProtocol.VIEWING_PROP
 * </ul>
 * and the caption commands:
 * <ul>
 * <li> CaptionProtocol.CAPTION_TEXT
 * </ul>
 * The protocol communicates updates to captions from the captioner to the
 * client.
 *
 */
public class CaptionProtocol
        extends JinxProtocolAdapter
{
    /** The well-known channel for this protocol. */
    public static final String CHANNEL = "caption";

    /** The priority for this protocol. */
    public static final byte PRIORITY = 1;

    /** Caption access property. */
    public static final String ACCESS_PROP  = CHANNEL + ".access";

    /** The property used to indicate who is sending captions. */
    public static final String SENDING_PROP = CHANNEL + ".sending";

    /** The property used to indicate who is viewing captions. */
    public static final String VIEWING_PROP = CHANNEL + ".viewing";

    /** The command for receiving caption text. */
    public static final byte CAPTION_TEXT           = 1;

    /**
     * Creates a new <code>CaptionProtocol</code> instance.
     */
    public CaptionProtocol()
    {
        // All three caption properties start as false. A client with no explicit value therefore
        // has no caption access and is neither sending nor viewing.
        defineChannel(CHANNEL, PRIORITY);
        defineProperty(ACCESS_PROP, (byte) 0, Boolean.FALSE);
        defineProperty(SENDING_PROP, (byte) 0, Boolean.FALSE);
        defineProperty(VIEWING_PROP, (byte) 0, Boolean.FALSE);
    }


    /**
     * @inheritDoc
     *
     */
    public String commandToString(byte cmd)
    {
        // Only CAPTION_TEXT is recognised. Any other byte gets a fixed placeholder instead of an
        // exception, so logging an unexpected command never fails.
        if (cmd == CAPTION_TEXT)
            return "Caption";
        else
            return "<<< UNKNOWN CAPTION MESSAGE >>>";
    }

    /**
     * Converts the given caption protocol message into a human-readable
     * line of text.
     *
     *
     * @param  cmd             The command that must be understood by this
     *                         protocol - the first byte of the message.
     * @param  in              The stream from which the remainder of
     *                         the message can be read.
     * @return                 The human-readable line of text.
     */
    public String messageToString(byte cmd,
                                  DataInputStream in)
    {
        String result       = commandToString(cmd);

        // Only CAPTION_TEXT carries a payload. For other commands the stream is left unread.
        if (cmd == CAPTION_TEXT)
        {
            try
            {
                // The payload is one writeUTF string: a two-byte length followed by modified UTF-8
                // bytes.
                String caption = in.readUTF();

                result += "(" + caption + ")";
            }
            catch (IOException iox)
            {
                // A truncated or malformed payload is reported inline rather than thrown, e.g.
                // "Caption[ERROR - java.io.EOFException]".
                result += "[ERROR - " + iox + "]";
            }
        }

        return (result);
    }
}
