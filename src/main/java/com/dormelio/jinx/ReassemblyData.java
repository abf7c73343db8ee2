package com.dormelio.jinx;

/**
 * This is a container class used to maintain partial state during packet
 * reassembly.  As long as packets for a particular <i>MessageEvent</i> are
 * arriving, they are collected in an instance of this class.  This class does
 * no event interpretation at all.
 */
class ReassemblyData
{
  // ReassembleData state
  private byte messageID = 0;
  /**
   * Fragments still expected; zero means the message is complete.
   */
  private short remaining = 0;
  private MessageEvent msg;
  private ProtocolBuffer buffer;

  /**
   * Construct a new ReassemblyData instance.
   *
   * @param packet PacketEvent containing the (first packet) data
   * @param id     unique message ID
   * @param left   number of packets remaining
   * @param chnl   user channel for the event
   * @param cmd    event code
   */
  public ReassemblyData(PacketEvent packet, byte id, short left,
                        byte chnl, byte cmd)
  {
    // The first packet carries the negated message ID.
    messageID = (byte) (-id);
    // Later fragments must carry the positive id: a first packet with id -5 stores 5, and merge
    // then accepts only 5.
    remaining = left;

    // Since packets are pooled, it is essential that the content
    // referenced by this MessageEvent be a copy of the packet content.
    // The packet will no longer exist when assembly of the MessageEvent
    // is completed.
    buffer = (ProtocolBuffer) (packet.getContent().clone());

    // Later fragments are appended to this same buffer, so msg holds the full content once isDone
    // is true.
    msg = MessageEvent.getInstance(this,
            packet.getSourceAddress(), packet.getDestinationAddress(),
            packet.getGroupID(), packet.getPriority(), chnl, cmd, buffer);
  }

  /**
   * Merge a packet into the current reassembly data.  This method checks
   * sequence numbers and throws an exception if a mismatch is detected.
   *
   * @param packet PacketEvent containing data
   * @param id     expected message ID
   * @param left   number of packets expected to remain (should be one less than
   *               the current count
   * @throws JinxProtocolException if an out of sequence packet is detected.
   */
  public void merge(PacketEvent packet, byte id, short left)
          throws JinxProtocolException
  {
    if (id != messageID) {
      throw new JinxProtocolException(
              "Incomplete packet from " +
                      msg.getSourceAddress() +
                      "(id " + messageID +
                      ", priority " + packet.getPriority() +
                      ") discarded - " +
                      remaining + " fragments missing.\n" +
                      "  Received id " + id + ", " + left + " fragments");
    }

    // Fragments must arrive strictly in order. With remaining 3, only left 2 is accepted.
    if (left != (remaining - 1)) {
      throw new JinxProtocolException(
              "Incomplete packet from " +
                      msg.getSourceAddress() +
                      " discarded - expected part " +
                      (remaining - 1) + ", got " + left);
    }

    // The packet's content list is moved into buffer and can no longer be used through the packet.
    buffer.addPayload(packet.getContent());
    remaining = left;
  }

  /**
   * Is this ReassemblyData object complete (all packets have been properly
   * received).
   *
   * @return true if it is complete.
   */
  public boolean isDone()
  {
    return (remaining == 0);
  }

  /**
   * Retrieve the MessageEvent.
   *
   * @return MessageEvent.
   */
  public MessageEvent getMessage()
  {
    return msg;
  }
}
