package com.dormelio.groupware.recorder;

import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.util.DebugFlag;

import java.io.DataInputStream;

/**
 * Identifies the <em>Jinx</em> protocol data used by the recorder module.
 */
public class RecorderProtocol extends JinxProtocolAdapter
{
    public static final String ENABLED_PROPERTY = "recorder.enabled";
    public static final String FORCED_PROPERTY = "recorder.forced";

    public static final DebugFlag DEBUG = DebugFlag.get("recorder");
    public static final DebugFlag INDEX = DebugFlag.get("recorder.index");
    public static final DebugFlag VCR_FILE = DebugFlag.get("recorder.vcrfile");
    public static final DebugFlag WATCHDOG = DebugFlag.get("recorder.watchdog");
    public static final DebugFlag WATCHDOG_STATUS = DebugFlag.get("recorder.watchdogStatus");

    /** protocol channel used by the recorder functionality */
    public static final String CHANNEL = "recorder";

    /** priority of {@code recorder} channel data messages */
    public static final byte PRIORITY = 2;

    /** command: clear recording */
    public static final byte CLEAR_RECORDING = 1;

    /** command: clear error */
    public static final byte CLEAR_ERROR = 2;

    /** command: add an index entry; the message carries the index text */
    public static final byte ADD_INDEX = 3;

    /**
     * Creates the recorder protocol handler with the recorder initially disabled and not forced.
     */
    public RecorderProtocol()
    {
        this(false, false);
    }

    /**
     * Creates the recorder protocol handler with the specified initial enabled and forced state.
     * 
     * @param forced
     *        initial value of the forced property
     * @param enabled
     *        initial value of the enabled property
     */
    public RecorderProtocol(boolean forced, boolean enabled)
    {
        defineChannel(CHANNEL, PRIORITY);

        defineProperty(ENABLED_PROPERTY, (byte) 1,
                       enabled ? Boolean.TRUE : Boolean.FALSE);
        defineProperty(FORCED_PROPERTY, (byte) 1,
                       forced ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Creates a human-readable language-insensitive description of the
     * specified Jinx protocol command for debugging.
     * 
     * @param cmd
     *        {@inheritDoc}
     * 
     * @return {@inheritDoc}
     */
    @Override
    public String commandToString(byte cmd)
    {
        // Each label ends with the numeric code, so CLEAR_ERROR gives "ClearError#2" and unknown
        // codes are left to the superclass.
        switch (cmd) {
            case CLEAR_RECORDING :
                return "ClearRecording#" + cmd;
            case CLEAR_ERROR :
                return "ClearError#" + cmd;
            case ADD_INDEX :
                return "AddIndex#" + cmd;
            default :
                return super.commandToString(cmd);
        }
    }

    /**
     * Creates a human-readable language-insensitive description of the
     * attributes in the specified message data for debugging.
     * 
     * @param cmd
     *        {@inheritDoc}
     * @param strm
     *        {@inheritDoc}
     * 
     * @return {@inheritDoc}
     */
    @Override
    public String messageToString(byte cmd, DataInputStream strm)
    {
        // Only ADD_INDEX carries a payload described here, and reading it consumes the text from
        // the stream.
        if (cmd == ADD_INDEX) {
            String text = null;

            try {
                // readUTF expects a two-byte length followed by modified UTF-8 bytes, so a short
                // or malformed message fails here.
                text = strm.readUTF();
            } catch (Throwable t) {
                // Any failure is folded into the text so a bad message still yields a description
                // instead of throwing.
                text = "N/A (" + t + ")";
            }

            return "cmd=" + commandToString(cmd) +
                   ", text=" + text;
        }

        return super.messageToString(cmd, strm);
    }
}
