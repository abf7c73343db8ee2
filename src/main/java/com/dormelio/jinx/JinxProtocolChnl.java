package com.dormelio.jinx;

/**
 * Package up a channel definition. This is used by protocol implementations.
 *
 */
public class JinxProtocolChnl
{
    /** The name of the channel to open. */
    private String nm;

    /** The priority of the channel. */
    private byte pri;

    /**
     * Constructor.
     *
     * @param name The name of the channel.
     * @param priority The priority of the channel.
     *
     * @see JinxPriority For definitions of priority constants.
     */
    public JinxProtocolChnl(String name, byte priority)
    {
        // Any byte is accepted as priority. JinxPriority.getPriorityName reports values outside 0
        // to 4 as INVALID.
        nm = name;
        pri = priority;
    }

    /** Return the channel name. */
    public String getName()
    {
        return nm;
    }

    /** Return the priority of the channel. */
    public byte getPriority()
    {
        return pri;
    }
}

/* end of source file */
