/*
 * Defines the "www" channel for the web tour module: the constructors register the channel with
 * its priority and two boolean properties, and the string methods turn command codes and their
 * payloads into readable text for tracing. messageToString reads each command's payload from the
 * stream in order: one UTF string for PUSH_URL and TOUR_MOVE, two for TOUR_FRM_MOVE, and a short
 * for TOUR_GUIDE. Read failures are added to the text rather than thrown. getResponder returns a
 * new WebResponder bound to this protocol.
 */
package com.dormelio.groupware.web;

import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.jinx.ProtocolResponder;

import java.io.DataInputStream;

/**
 * Protocol definition for the web tour module.
 *
 */
public class WebProtocol
    extends JinxProtocolAdapter
{
    public static final String CHANNEL = "www";
    public static final byte PRIORITY = 2;

    public static final String ACCESS_PROPERTY = "webTourFloor";
    public static final String ACTIVE_PROPERTY = "webTourActive";

    /**
     * Command codes 1 to 5; both commandToString and messageToString switch on these values, so a
     * new code needs a case in each.
     */
    public static final byte PUSH_URL = 1;
    public static final byte TOUR_MOVE = 2;
    public static final byte TOUR_CLOSE = 3;
    public static final byte TOUR_FRM_MOVE = 4;
    public static final byte TOUR_GUIDE = 5;

    /**
     * Create a protocol instance that assumes no floor access by default.
     */
    public WebProtocol()
    {
        // Delegates with false, so ACCESS_PROPERTY defaults to false.
        this(Boolean.FALSE.booleanValue());
    }

    /**
     * Create a protocol instance.
     *
     * @param dftAccess the default floor access permission.
     */
    public WebProtocol(boolean dftAccess)
    {
        defineChannel(CHANNEL, PRIORITY);
        defineProperty(ACCESS_PROPERTY, (byte) 0, dftAccess);
        defineProperty(ACTIVE_PROPERTY, (byte) 0, Boolean.FALSE);
    }

    public String commandToString(byte cmd)
    {
        switch (cmd) {
            case PUSH_URL:
                return "PushURL";
            case TOUR_MOVE:
                return "TourMove";
            case TOUR_CLOSE:
                return "TourClose";
            case TOUR_FRM_MOVE:
                return "TourFrameMove";
            case TOUR_GUIDE:
                return "TourGuide";
            default:
                // Unknown codes give text instead of an exception, e.g. 9 yields "[ Invalid www
                // protocol code - 9 ]".
                return "[ Invalid www protocol code - " + cmd + " ]";
        }
    }

    public String messageToString(byte cmd, DataInputStream stream)
    {
        String msg = commandToString(cmd);

        if (cmd == PUSH_URL || cmd == TOUR_MOVE) {
            try {
                msg += " - " + stream.readUTF();
            } catch (Exception ex) {
                msg += " - Exception while reading message - " + ex;
            }
        } else if (cmd == TOUR_FRM_MOVE) {
            try {
                // Reads two strings in turn: the first is shown in brackets, the second after it.
                msg += " - [" + stream.readUTF() + "] " + stream.readUTF();
            } catch (Exception ex) {
                msg += " - Exception while reading message - " + ex;
            }
        } else if (cmd == TOUR_GUIDE) {
            try {
                // A short of 3 yields "TourGuide - 3"; TOUR_CLOSE reads nothing from the stream.
                msg += " - " + stream.readShort();
            } catch (Exception ex) {
                msg += " - Exception while reading message - " + ex;
            }
        }

        return msg;
    }

    public ProtocolResponder getResponder()
    {
        return new WebResponder(this);
    }
}
