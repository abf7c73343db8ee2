package com.dormelio.jinx;

/**
 * JinxAddress is a constants class that specifies the network address
 * that is assigned to the JINX hub server (presuming it is implemented on
 * a non-network attached transceiver) and well known (reserved) "broadcast"
 * addresses used to implement address groupings.  Under normal operation,
 * network addresses are assigned to clients by the hub server.  The three
 * network addresses in the standard JINX packet header provide 16 bits of
 * addressing, but JINX imposes a 0x7FFF maximum client limit, reserving the
 * remaining values for special network purposes.  The hub server address is
 * defined as the first of these values as it is has particularly
 * interesting behavior relative to source specification.  The remaining
 * reserved values represent "broadcast" messages that are simple abstractions
 * for "send a message to all recipients in group X".  The client maximum is
 * imposed to facilitate various kinds of client address bookkeeping (such as
 * HashSet allocation).  Hub servers may reduce their own client maximum to
 * lower resource requirements or achieve other, application defined goals.
 *
 */

public final class JinxAddress {
    /**
     * Constants only; never instantiated.
     */
    private JinxAddress() {}


    /**
     * NULL_ADDRESS is a special network address used to indicate the
     * absence of a network address.  This value will only be returned by
     * clients that have not yet entered the online state of the JINX
     * interconnect.  Through out the JINX API, this address will be signaled
     * by a returned null value in most cases (in the NetworkEvent object
     * value - not a null NetworkEvent object). <br>
     * <p>
     * Value: <code>(short)0x8001</code>
     */

    public static final short NULL_ADDRESS = (short)0x8001;


    /**
     * SERVER_ADDRESS is the network address assigned to the JINX hub server.
     * The hub server will only appear as a source for messages (if this value is
     * present as the source address) for messages that were actually created by
     * the hub server (as is the case for event notification). All internally
     * processed messages will appear to come form the client that requested the
     * operation.<br>
     * <p>
     * Value: <code>(short)0x0000</code>
     */

    public static final short SERVER_ADDRESS = (short)0x0000;


    /**
     * RECORDER_ADDRESS is the network address assigned to the JINX recorder.
     * Normally this address is assigned but not used.  When this address appears
     * as the source of a message, it indicates the message was created by
     * playback or some other channel-level agent possessing the status.  Manually
     * sending messages with the source address set to this value is illegal.
     * <p>
     * Value: <code>(short)0x0001</code>
     */

    public static final short RECORDER_ADDRESS = (short)0x0001;


    /**
     * BROADCAST_ALL indicates the corresponding message should be sent to
     * all clients, regardless of group affiliation.  In general, this is the
     * "network broadcast" version of the broadcast addresses.  Note that use
     * of this address does not generally cause the same message to be sent
     * multiple times, it is up to the implementation to determine when and how
     * to efficiently achieve this effect (for example, sending the message
     * twice to the same target address, rather than using this functionality,
     * could result in the message being received twice by the destination).<br>
     * <p>
     * Value: <code>(short)0xFFFF</code>
     */

    public static final short BROADCAST_ALL = (short)0xFFFF;


    /**
     * BROADCAST_OTHERS indicates the message should be sent to all clients, except
     * the one that sent the message, regardless of group affiliation.  All of the
     * discussion relative to the BROADCAST_ALL address applies to this one, with the
     * additional notation that it behaves the same as BROADCAST_ALL when a client
     * other than the origin of the message is performing the send.<br>
     * <p>
     * Value: <code>(short)0xFFFE</code>
     */

    public static final short BROADCAST_OTHERS = (short)0xFFFE;


    /**
     * BROADCAST_ALL_IN_GROUP indicates the message should be sent to all
     * clients in the group designated by the group ID of the message.  Clients
     * not in the message group can never receive messages directed in this manner
     * and the receiving clients must be in the immediate group designated by the
     * ID (it is up to the implementation to determine how this is determined).  Note
     * that normally, a client will never receive messages sent with this address as
     * target (because they will be stripped by the JINX transceiver as meaningless)
     * unless the client dynamically changes its affiliated group using the
     * <code>Transceiver.setGroup()</code> method.  The client should return the
     * ID in a message back to the client that sent the message if the expectation
     * is that the message could get filtered due to a group change, though this
     * cannot be guaranteed if the receiving client is in a different group.  If the
     * reply is time critical, then it might be required to resort to using a normal
     * network address (limiting delivery to one client), keeping in mind that the
     * client could change group before the message is sent, leading to loss of the
     * time sensitive message (unless the message routing is sophisticated enough to
     * cope with this event).<br>
     * <p>
     * Value: <code>(short)0xFFFD</code>
     */

    public static final short BROADCAST_ALL_IN_GROUP = (short)0xFFFD;


    /**
     * BROADCAST_OTHERS_IN_GROUP indicates the group and broadcast
     * functionality used by BROADCAST_ALL_IN_GROUP should be applied, but that the
     * originating client should not receive its own message in the process.
     * All of the discussion relative to the BROADCAST_ALL_IN_GROUP address
     * applies to this one, with the additional notation that it behaves the same
     * as BROADCAST_ALL_IN_GROUP when a client other than the origin of the message
     * is performing the send.<br>
     * <p>
     * Value: <code>(short)0xFFFC</code>
     */

    public static final short BROADCAST_OTHERS_IN_GROUP = (short)0xFFFC;


    /**
     * FIRST_CLIENT specifies the numeric value of the lowest normal client
     * address assignable to clients (always the address of the first normally
     * connected client (provided the server is non-network attached)).
     * <p>
     * Value: <code>(short)2</code>
     */

    public static final short FIRST_CLIENT = 2;


    /**
     * LAST_CLIENT specifies the numeric value of the highest possible client
     * address assignable to clients.  While it is of course possible to
     * restrict the actual number to a smaller value (by reducing the high
     * order value), no permanent client addresses are assigned to values
     * greater than this value (0x7FFF (15 bits)).  This design was predicated
     * on the ability to accurately represent client addresses using bitstrings
     * in modest memory space (ie. 4K per 32768 channels).  The 15 bit value
     * ensure the high order (sign) bit is always clear
     * <p>
     * Value: <code>(short)0x7FFF</code>
     */

    public static final short LAST_CLIENT = (short)0x7FFF;


    /**
     * NULL_GROUP indicates that the client address is not yet assigned and,
     * therefore, also does not appear in a group.  Attempting to add the
     * default or ALL_GROUPS group to a clients set of observed groups should
     * yield an illegal argument exception.
     * <p>
     * Value: <code>(short)0x8001</code>
     */

    public static final short NULL_GROUP = (short)0x8001;


    /**
     * ALL_GROUPS indicates that the client address is attached to all groups
     * and can see messages originating in those groups.  This value is used
     * mainly as a shorthand when the client status request is performed and
     * the client will not appear in broadcast messages to this group.  Attaching
     * clients to this group or sending messages directed to this group will
     * result in an illegal argument exception.
     * <p>
     * Value: <code>0x0000</code>
     */

    public static final short ALL_GROUPS = 0;


    /**
     * CONTROL_CHANNEL is the channel number that is reserved for transceiver
     * control (control messages are sent in a reserved message format and should
     * not appear on this channel).
     * <p>
     * Value: <code>0x00</code>
     */

    public static final byte CONTROL_CHANNEL = 0x00;


    /**
     * NO_OPERATION is the command that indicates no action (in fact, exists so
     * requests for status cannot be simple idle responses to trouble on the
     * network connection).
     * <p>
     * Value: <code>0x00</code>
     */

    public static final byte NO_OPERATION = 0x00;
}
