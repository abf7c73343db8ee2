package com.dormelio.jinx;

import java.util.EventObject;

/** Describes activity events on a {@link Transceiver}, such as state changes,
 * and failure events.  Used to synchronously notify {@link TransceiverListener}s
 * of status changes in the {@link Transceiver}.
 */
public class TransceiverEvent extends EventObject
{
    /** Transceiver action code used when connection is established */
    public static final byte ESTABLISHED = 0x1;
    /** Transceiver action code used when transceiver becomes enabled */
    public static final byte ENABLED    = 0x2;
    /** Transceiver action code used when network connection is disconnected */
    public static final byte DISCONNECTED = 0x3;
    /** Reason code when no particular reason applies */
    public static final byte REASON_NONE = 0x0;
    /** Reason code if action caused by user command */
    public static final byte REASON_COMMAND  = 0x1;
    /** Reason code if action caused by network disconnect by remote site */
    public static final byte REASON_REMOTE   = 0x2;
    /** Reason code if action caused by network IO exception */
    public static final byte REASON_ERROR    = 0x3;
    /** Reason code if action caused by expired watchdog timer */
    public static final byte REASON_WATCHDOG = 0x4;

    /** Text equivalents for the reason codes */
    public static final String[] REASONS =
    {
        "none",
        "command",
        "remote",
        "error",
        "watchdog"
    };

    /** {@link Transceiver} the event was generated on. */
    private Transceiver transceiver = null;
    /** {@link Transceiver} action being reported. */
    private byte action = ESTABLISHED;
    /** The previous {@link Transceiver} state. */
    private byte previous = DISCONNECTED;
    /** Reason code behind the state change reported by the event. */
    private byte reason = REASON_NONE;


    /**
     * Creates a transceiver event for the given status
     * change described by <i>action</i>.  Note that
     * the event may be generated from a separate object from
     * the transceiver responsible for the state change.
     *
     * @param src the object that initiated the event.
     * @param who the transceiver that experienced the state change
     * @param what the action code for the next state
     * @param prev the state being transitioned from
     */
    public TransceiverEvent (Object src,
                            Transceiver who,
                            byte what,
                            byte prev)
    {
        // Events built without a reason carry REASON_NONE.
        this (src, who, what, prev, REASON_NONE);
    }
    /**
     * Creates a transceiver event for the given status
     * change described by <i>action</i>.  Note that
     * the event may be generated from a separate object from
     * the transceiver responsible for the state change.
     *
     * @param src the object that initiated the event.
     * @param who the transceiver that experienced the state change
     * @param what the action code for the next state
     * @param prev the state being transitioned from
     * @param why the reason code for the event
     */
    public TransceiverEvent (Object src,
                            Transceiver who,
                            byte what,
                            byte prev,
                            byte why)
    {
        // The source may differ from the transceiver. EventObject rejects a null source with
        // IllegalArgumentException.
        super (src);

        this.action = what;
        this.previous = prev;
        this.reason = why;
        this.transceiver = who;
    }
    /**
     * Returns the transceiver that is generating the event.
     *
     * @return the transceiver that is generating the event.
     */
    public Transceiver getTransceiver ()
    {
        return transceiver;
    }
    /**
     * Returns the action code describing the state being
     * transitioned to..
     *
     * @return the next transceiver state's action code.
     */
    public byte getAction ()
    {
        // Action codes double as transceiver states. TransceiverAdapter stores them in state and
        // compares against ENABLED and DISCONNECTED.
        return action;
    }
    /**
     * Returns the state the transceiver is transitioning
     * from as a result of the event.
     *
     * @return the previous state
     */
    public byte getPreviousState ()
    {
        return previous;
    }
    /**
     * Returns the reason code for the transceiver event.
     *
     * @return the transceiver event's reason code
     */
    public byte getReason ()
    {
        // Reason codes 0 to 4 index REASONS. For example, REASON_WATCHDOG (4) gives "watchdog".
        return reason;
    }
    /**
     * Returns the class name, the action and the transceiver's
     * name and address.
     *
     * @return String representation of the event.
     */
    public String toString ()
    {
        String result = getClass ().getName () + " - ";

        switch (action)
        {
        case ESTABLISHED:
            result += "Established ";
            break;
        case ENABLED:
            result += "Enabled ";
            break;
        case DISCONNECTED:
            result += "Disconnect ";
            break;
        default:
            // Any other action code prints as "???".
            result += "??? ";
        }
        // The transceiver must not be null here. A null name prints as "null".
        result += transceiver.getName () + "(" + transceiver.getAddress () + ")";

        return result;
    }
}
