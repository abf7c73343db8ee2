package com.dormelio.jinx;

/**
 * JinxConstants provides some number constants used to configure the "Jinx" networking package by
 * the dormelio classes such as Connection.
 *
 */
public class JinxConstants
{
    // -- constructor is private

    private JinxConstants()
    {
    }

    /**
     * SEGMENT_SIZE defines the number of data octets to be sent in a segmented data send operation
     */
    public static final int SEGMENT_SIZE = 400;


    /**
     * MAX_PACKET_SIZE is the maximum packet size in octets on a datagram packet.
     */
    public static final int MAX_PACKET_SIZE = 500;
}

/* end of source file */
