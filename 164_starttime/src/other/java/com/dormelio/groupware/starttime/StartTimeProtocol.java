package com.dormelio.groupware.starttime;

import com.dormelio.jinx.JinxProtocolAdapter;

import java.io.DataInputStream;

/**
 *  Contains the command, channel and priority definitions for StartTimeProtocol.<p>
 *
 */
public class StartTimeProtocol extends JinxProtocolAdapter {

    /**
     * Channel identifier, used internally.
     */
    static public final String CHANNEL = "startTime";

    /**
     * Command value. Sends the session start time in milliseconds.
     * <p>
     * <h2>Binary Format</h2>
     * <p>
     * set-start-time command body:<br>
     * <code>startTime is long.</code><br>
     * <br>
     * <h2>Text Format</h2>
     * <p>
     * <code>commandName param</code>
     * <pre>
     *   commandName   must be "SetStartTime"
     *   param         must be a long, the start time
     * </pre>
     * <br>
     */
    static public final byte SET_START_TIME = 1;

    /**
     * Constant for the Priority of messages within this module.
     */
    static public final byte PRIORITY = 3;


    /**
     * Creates a new StartTimeProtocol object.
     */
    public StartTimeProtocol() {
        // Registers the startTime channel at PRIORITY so this protocol is used for the bean's
        // start-time messages.
        defineChannel(CHANNEL, PRIORITY);
    }

    /**
     * @param command the message that is to be converted to a string
     * @return the string representation of the given command
     */
    public String commandToString(byte command) {
        switch (command) {
            case SET_START_TIME:
                return "SetStartTime";
            default:
                // An unknown command byte gives a descriptive string instead of throwing, so
                // formatting a message never fails.
                return "[ unknown start time command - " + command + " ]";
        }
    }

    /**
     * @param command the message that is to be converted to a string
     * @param params the rest of the data to be written into the command
     * @return the string representation of the given command
     */
    public String messageToString(byte command, DataInputStream params) {
        String data = commandToString(command);

        // Only SET_START_TIME has a body, so any other command returns just its name and leaves
        // the stream unread.
        if (command == SET_START_TIME) {
            try {
                // The body is exactly one long. A short or empty stream throws, and the error is
                // shown in the text instead of being passed on.
                long startTime = params.readLong();

                data = data + " - " + startTime + "mSec";
            } catch (Exception e) {
                data = data + " - [ Exception while paring message - " + e + " ]";
            }
        }

        return data;
    }
}
