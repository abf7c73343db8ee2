package com.dormelio.jinx;

/** Class that holds the state of a fragmented, incoming message during reassembly.
 * Once all the message's fragments are received and reassembled into a complete
 * message, the {@link MessageEvent} is ready.
 */
class ReassemblyData
{
    /** Message ID of the incoming fragmented message.  This is used to isolate
     * fragments from other messages.
     */
    private byte          messageID   = 0;
    /** Number of missing fragments for this message.  Decremented as
     * fragments are received.
     */
    private short         remaining   = 0;
    /** Stores a parsed form of the header, associated with the message.
     * The message header is first encountered in the first fragment
     * received.
     */
    private MessageEvent  msg;
    /** Content buffer associated with the message.  This buffer is used to
     * reassemble the message event's content payload.
     */
    private ProtocolBuffer buffer;


    /** Creates a new reassembly object.  The message id and message header
     * is extracted from the first packet fragment received.
     */
    public ReassemblyData (PacketEvent p, byte id, short del, byte channel, byte command)
    {
        // Stored negated. merge compares incoming ids against it unchanged, so later fragments
        // must carry the negation of the first fragment's id. For example, a first id of -5 means
        // later fragments carry 5. For -128, byte negation gives -128 again.
        this.messageID     = (byte)-id;
        this.remaining     = del;
        ProtocolBuffer data = p.getContent ();
        // Cloned because TransceiverAdapter.fireOnPacket disposes each PacketEvent once its
        // listener returns.
        this.buffer        = (ProtocolBuffer)data.clone ();
        // The message shares buffer, so payload appended in merge appears in the message.
        this.msg           = MessageEvent.getInstance (this, p.getSourceAddress(),
                                                       p.getDestinationAddress(),
                                                       p.getGroupID(),
                                                       p.getPriority(),
                                                       channel,
                                                       command,
                                                       buffer);
    }
    /** Adds a packet fragment into the message being reassembled by the object.
     * Fragments must arrive in order.
     */
    public void merge (PacketEvent p, byte id, short del)
        throws JinxProtocolException
    {
        if (id != messageID)
        {
            throw new JinxProtocolException ("Incomplete packet from " +
                                         msg.getSourceAddress() + "(id " +
                                         messageID + ", priority " +
                                         p.getPriority() + ") discarded - " +
                                         remaining + " fragments missing.\n" +
                                         "  Received id " + id + ", " + del +
                                         " fragments");
        }
        else if (del != remaining - 1)
        {
            throw new JinxProtocolException ("Incomplete packet from " +
                                         msg.getSourceAddress() +
                                         " discarded - expected part " +
                                         (remaining - 1) + ", got " + del);
        }

        // Moves the fragment's content into buffer and leaves the packet's buffer without content.
        buffer.addPayload (p.getContent ());
        remaining = del;
    }
    /** Indicates whether the message is done reassembling.
     *
     * @return false if the message is incomplete.  Once all fragments
     *         are received, the method returns true.
     */
    public boolean isDone ()
    {
        // True once the fragment carrying 0 has merged. It is true at once when the first fragment
        // carried 0.
        return remaining == 0;
    }
    /** Returns the {@link MessageEvent} being reassembled.
     */
    public MessageEvent getMessage ()
    {
        return msg;
    }
}
