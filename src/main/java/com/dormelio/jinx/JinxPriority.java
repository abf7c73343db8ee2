package com.dormelio.jinx;

/**
 * Priority constants for sending data on a channel.
 *
 */
public class JinxPriority
{
    /**
     * IMMEDIATE priority is for "immediate" transmission on a channel such as Keep Alive type
     * indicators.
     */
    public static final byte IMMEDIATE = 0;

    /**
     * HIGH priority messages are very sparse in number and are intended to take preference over
     * media traffic.
     */
    public static final byte HIGH = 1;

    /**
     * NORMAL priority messages are application messages.  They should be sporadic and relatively
     * compact.
     */
    public static final byte NORMAL = 2;

    /**
     * Low priority is slow application traffic.  Data transmission that will not occur all that
     * often.
     */
    public static final byte LOW = 3;

    /**
     * Background data is for large, dense traffic bursts that may not require immediate
     * transmission such as issuing large data structures.
     */
    public static final byte BACKGROUND = 4;

    /** Number of priority levels. */
    public static final int N_LEVELS = 5;

    /**
     * Array with names of priorities (as Strings) indexed similarly to the priority number.
     */
    public static final String[] PRIORITIES =
    {
        "Immediate",
        "High",
        "Normal",
        "low",
        "Background"
    };

    /**
     * Get the english name of a priority.
     *
     * @param pri the priority to get the name of.
     *
     * @return the English name of the priority number.
     */
    public static final String getPriorityName(byte pri)
    {
        // Negative values and values of N_LEVELS or above fall into the catch. For example, 7
        // yields "INVALID:7" rather than an exception.
        try {
            return PRIORITIES[pri];
        }
        catch (ArrayIndexOutOfBoundsException oobx) {
            return "INVALID:" + pri;
        }
    }
}

/* end of source file */
