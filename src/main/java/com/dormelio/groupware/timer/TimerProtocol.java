package com.dormelio.groupware.timer;

import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.util.DebugFlag;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * A codec for timer management.
 */
public class TimerProtocol extends JinxProtocolAdapter
{
    /**
     * This protocol's channel ID.
     */
    public static final String CHANNEL = "timer";

    /**
     * Debug flag for the timer's channel traffic.
     */
    public static final DebugFlag DEBUG = DebugFlag.get("timer");

    /**
     * This protocol's channel priority
     */
    public static final byte PRIORITY = 2;

    /**
     * Command: Start the timer
     */
    public static final byte START_TIMER = 'B';

    /**
     * Command: Stop the timer
     */
    public static final byte STOP_TIMER = 'E';

    /**
     * Command: Pause the timer
     */
    public static final byte PAUSE_TIMER = 'P';

    /**
     * Command: Resume the timer
     */
    public static final byte RESUME_TIMER = 'R';

    /**
     * Command: Update the UI for a new timer user just logging in
     */
    public static final byte JOIN_PAUSED_TIMER = 'J';


    /**
     * Packet part code: timer type.  It is formatted as a TIMER_TYPE
     * followed by a short.
     */
    public static final byte TIMER_TYPE = 'Y';

    /**
     * Packet part code: timer visibility.  Timer can be set to be
     * visible to chairs or to all.
     */
    public static final byte TIMER_VISIBILITY = 'W';

    /**
     * Packet part code: timer visual alert
     */
    public static final byte TIMER_VISUAL_ALERT = 'V';

    /**
     * Packet part code: timer audible alert
     */
    public static final byte TIMER_AUDIBLE_ALERT = 'A';

    /**
     * Packet part code: timer time
     */
    public static final byte TIMER_TIME = 'T';

    /**
     * Packet part code: the timer's message (its memo line), a UTF string
     */
    public static final byte TIMER_MESSAGE = 'M';

    /**
     * State property of the shared timer object.
     */
    public static final String PROPERTY = CHANNEL + ".state";

    /**
     * the timer is running
     */
    public static final byte STATE_PROPERTY_RUNNING = 'S';

    /**
     * the timer is timed out (count down to 0 and
     * continue (will show in negative number).
     */
    public static final byte STATE_PROPERTY_TIMED_OUT = 'T';

    /**
     * the timer is forced closed
     */
    public static final byte STATE_PROPERTY_FORCE_CLOSED = 'F';

    /**
     * the timer is paused
     */
    public static final byte STATE_PROPERTY_PAUSED = 'P';


    /**
     * Assigns the timer channel ID to the protocol instance.
     */
    public TimerProtocol()
    {

        super();

        // Registers the "timer" channel at priority 2.
        defineChannel(CHANNEL,PRIORITY);
        // The state property starts as FORCE_CLOSED, the same initial state TimerController holds,
        // so nothing counts as showing until a state is set.
        defineProperty(
                        PROPERTY,
                        (byte) 1,
                        new Byte(STATE_PROPERTY_FORCE_CLOSED)
                      );
    }

    /**
     * Returns a human readable String for the protocol command code.
     *
     * @param  command  protocol command code
     * @return          human readable String for the command
     */
    public String commandToString(byte command)
    {
        // Command codes and state values reuse letters: 'P' is both PAUSE_TIMER and
        // STATE_PROPERTY_PAUSED, and 'T' is both TIMER_TIME and STATE_PROPERTY_TIMED_OUT. This
        // switch maps only command codes.
        switch (command)
        {
        case START_TIMER:
            return "StartTimer";

        case STOP_TIMER:
            return "StopTimer";

        case PAUSE_TIMER:
            return "PauseTimer";

        case RESUME_TIMER:
            return "ResumeTimer";

        case JOIN_PAUSED_TIMER:
            return "JoinPausedTimer";

        default:
            return "[ Invalid timer protocol code - "+command+" ]";
        }
    }

    /**
     * Encodes the contents of a timer wrapper object in a data stream.
     *
     * @param  command  command code to encode
     * @param  out      stream to encode onto
     * @param  wrapper  timer wrapper that holds the data
     * @throws  IOException  if an I/O error occurs during encoding
     */
    public static void encode(
                             byte command,
                             DataOutputStream out,
                             TimerInfo wrapper
                             ) throws IOException
    {
        // Each field is written as a one-byte part code followed by its value, so decode can
        // accept the fields in any order.
        switch (command)
        {
        // START and JOIN carry the full info, 19 bytes in all: type 1+2, visibility 1+2, visual
        // alert 1+1, audible alert 1+1, time 1+8; then the message, if there is one.
        case START_TIMER:
        case JOIN_PAUSED_TIMER:

            out.writeByte(TIMER_TYPE);
            out.writeShort(wrapper.getTimerType());

            out.writeByte(TIMER_VISIBILITY);
            out.writeShort(wrapper.getTimerVisibility());

            out.writeByte(TIMER_VISUAL_ALERT);
            out.writeBoolean(wrapper.isVisibleAlert());

            out.writeByte(TIMER_AUDIBLE_ALERT);
            out.writeBoolean(wrapper.isAudibleAlert());

            out.writeByte(TIMER_TIME);
            out.writeLong(wrapper.getTime());

            if (wrapper.getConfigurableString() != null)
            {
                out.writeByte(TIMER_MESSAGE);
                out.writeUTF(wrapper.getConfigurableString());
            }

            break;

        // Pause and resume carry only the time, 9 bytes. STOP_TIMER and any other command write
        // nothing.
        case PAUSE_TIMER:
        case RESUME_TIMER:

            out.writeByte(TIMER_TIME);
            out.writeLong(wrapper.getTime());

            break;

        }
    }

    /**
     * Decodes the contents of a data stream to produce a timer wrapper
     * object.
     *
     * @param  in                   stream to decode from
     * @return                      timer wrapper that holds the decoded data
     * @throws  IOException         if an I/O error occurs during decoding
     */
    public static TimerInfo decode(DataInputStream in) throws IOException
    {

        // Fields absent from the stream keep the TimerInfo defaults, so a pause or resume packet
        // decodes with only its time set.
        TimerInfo wrapper = new TimerInfo();

        byte partIndicator;
        try
        {
            partIndicator = in.readByte();
            // readByte is signed, so the loop also stops at the first byte of 0x80 or above. Every
            // defined part code is an ASCII letter, and so positive.
            while (partIndicator > -1)
            {
                // A repeated part code overwrites the earlier value. An unrecognized code reads no
                // value bytes before the next indicator is read.
                if (partIndicator == TIMER_TYPE)
                {
                    wrapper.setTimerType(in.readShort());
                } else
                if (partIndicator == TIMER_VISIBILITY)
                {
                    wrapper.setTimerVisibility(in.readShort());
                } else
                if (partIndicator == TIMER_VISUAL_ALERT)
                {
                    wrapper.setIsVisibleAlert(in.readBoolean());
                } else
                if (partIndicator == TIMER_AUDIBLE_ALERT)
                {
                    wrapper.setIsAudibleAlert(in.readBoolean());
                } else
                if (partIndicator == TIMER_TIME)
                {
                    wrapper.setTime(in.readLong());
                } else
                if (partIndicator == TIMER_MESSAGE)
                {
                    wrapper.setConfigurableString(in.readUTF());
                }

                partIndicator = in.readByte();
            }
        } catch (EOFException ex)
        {
            // end of stream ends the packet
        }

        return wrapper;
    }
}
