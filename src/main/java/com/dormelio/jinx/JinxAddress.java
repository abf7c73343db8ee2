package com.dormelio.jinx;

/**
 * Constants that define message destinations.
 *
 */
public final class JinxAddress
{
    /** An address object that is always invalid (we use a negative number to show it). */
    public static final short NULL_ADDRESS = -32767;

    /** The server address is always client list index 0. */
    public static final short SERVER_ADDRESS = 0;

    /** The recorder address is nominally client list index 1. */
    public static final short RECORDER_ADDRESS = 1;

    /** Send command to all addresses. */
    public static final short BROADCAST_ALL = -1;

    /** Send to everyone, but ourselves. */
    public static final short BROADCAST_OTHERS = -2;

    /** Send to all in our group. */
    public static final short BROADCAST_ALL_IN_GROUP = -3;

    /** Send to everyone in our group, but ourselves. */
    public static final short BROADCAST_OTHERS_IN_GROUP = -4;

    /**
     * First valid client address.
     */
    public static final short FIRST_CLIENT = 2;

    /**
     * Last valid client address.
     */
    public static final short LAST_CLIENT = Short.MAX_VALUE;

    /**
     * Client is not in a group.
     */
    public static final short NO_GROUP = NULL_ADDRESS;

    /**
     * Main group is always number zero.
     */
    public static final short MAIN_GROUP = 0;

    /**
     * Special group number that represents the set of all groups.
     */
    public static final short ALL_GROUPS = -1;

    /**
     * The command channel is always 0.
     */
    public static final byte CONTROL_CHANNEL = 0;

    /** The standard 'no-op' op-code for command messages. */
    public static final byte NO_OPERATION = 0;

    /** Hide the constructor. This class should be treated as abstract even though it isn't. */
    private JinxAddress()
    {
    }
}

/* end of source file */
