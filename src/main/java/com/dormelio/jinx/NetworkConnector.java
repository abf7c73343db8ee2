package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.ShortList;
import com.dormelio.util.log.LogSupport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.TooManyListenersException;

/**
  * <tt>NetworkConnector</tt> is an extension of {@link Connector
  * Connector} that connects applications to a <tt>Transceiver</tt>.
  * 
  * <P>Outgoing <tt>MessageEvents</tt> are passed to {@link
  * #onMessage(MessageEvent)}; messages whose content reaches the
  * segmentation threshold are split into a sequence of <tt>PacketEvents</tt>,
  * each carrying a segment header. Incoming packets from the
  * <tt>Transceiver</tt> are reassembled into complete <tt>MessageEvents</tt>
  * which are delivered to the registered listeners. Status changes of the
  * <tt>Transceiver</tt> are reported as connection status changes.</P>
  * 
  * <P>There can be at most one <tt>Transceiver</tt> instance registered with
  * this class at any time. Invoking {@link #setTransceiver(Transceiver)}
  * unregisters the previous transceiver, if any.</P>
  * 
  * @see Transceiver
  * @see MessageListener
  * @see MessageEvent
  */

public class NetworkConnector
        extends Connector
{
    /**
      * The number of bytes in the segment header of a packet: one byte for
      * the message ID, two for the number of segments still to follow, and
      * one each for the channel and command.
      */
    public final static int HEADER_LENGTH = 5;

    /**
     * A handler for the packet, transmit status and status change events
     * delivered by the transceiver.
     */
    class PacketHandler
            implements PacketListener, TransceiverListener
    {
        public void onPacket(PacketEvent e) {
            if (DebugFlags.PACKETS.show()) LogSupport.message(this, "onPacket", "Recv packet - " + e.toString(true));
            txOnPacket(e);
        }

        public void onTransmitStatus(TransmitStatusEvent e) { txTransmitComplete(e); }

        public void transceiverStatusChanged(TransceiverEvent e) { txStatusChanged(e); }
    }

    /** Message segmentation threshold in bytes. */
    private int segmentationThreshold = 500;
    private Transceiver transceiver = null;
    private HashMap reassembly = new HashMap();
    private PacketHandler handler = new PacketHandler();
    /**
     * Next message ID for each priority, indexed by priority 0 to 4. IDs stay within 1 to 127, so
     * each fits a signed byte and its negation marks a continuation segment.
     */
    private int[] messageID = new int[5];
    /**
     * Shared by all priorities. It is true until the first header of a message is written and is
     * set again when the last one is written. Every write happens under transmitLock.
     */
    private boolean first = true;

    /** Connection timestamp; -1 if not connected. */
    private long connectedAt = -1;

    private Object transmitLock = new Object();

    ///////////////////////////////////////////////////////////////////////////
    // History tracking system for problem diagnostics
    ///////////////////////////////////////////////////////////////////////////

    private PacketHistory history = new PacketHistory(128);

    ///////////////////////////////////////////////////////////////////////////
    // Public methods
    ///////////////////////////////////////////////////////////////////////////

    /**
      * This is the default constructor invoked to build a new instance of
      * {@link NetworkConnector}. The attributes of the resulting {@link
      * NetworkConnector} instance are initialized to their default values.
      */
    public NetworkConnector()
    {
        // IDs start at 1, never 0, so the sign of the ID byte can tell a first segment from a
        // following one.
        int i = 0;

        while (i < 5) {
            messageID[i++] = 1;
        }
    }

    public void disconnect() {
        if (transceiver != null) transceiver.disconnect(TransceiverEvent.REASON_COMMAND);
    }

    public void setTransceiver(Transceiver transceiver) {
        // The handler is detached from the old transceiver first, so it stops delivering packets
        // here once it has been replaced.
        if (this.transceiver != null) {
            this.transceiver.removePacketListener(handler);
            this.transceiver.removeTransceiverListener(handler);
        }

        this.transceiver = transceiver;

        if (this.transceiver != null) {
            try {
                this.transceiver.addPacketListener(handler);
            } catch (TooManyListenersException ex) {
                LogSupport.exception(this, "setTransceiver", ex, true);
                // If the packet listener is refused, the transceiver stays assigned but no
                // transceiver listener is added, so status changes from it are not received.
                return;
            }

            this.transceiver.addTransceiverListener(handler);
        }
    }

    public Transceiver getTransceiver() {return transceiver;}

    public short getAddress() {
        if (transceiver == null) return -32767;

        return transceiver.getAddress();
    }

    public short getGroupID() {
        if (transceiver == null) return -32767;

        return transceiver.getGroup();
    }

    public void setGroupID(short group) { transceiver.setGroup(group); }

    public String getName() {
        if (transceiver == null) return null;

        return transceiver.getName();
    }

    public long getConnectedMillis() {
        // connectedAt is -1 until a connection is recorded, so this returns 0 rather than a time
        // measured from -1.
        if (connectedAt < 0) return 0;

        return System.currentTimeMillis() - connectedAt;
    }

    public boolean isEnabled() {
        if (transceiver == null) return false;

        return transceiver.isEnabled();
    }


    public int getMaxXmitSpeed() {
        if (transceiver == null) return 0;

        return transceiver.getMaxXmitSpeed();
    }

    private void fireOnPacket(final PacketEvent e) {
        if (transceiver != null) {
            if (DebugFlags.PACKETS.show()) LogSupport.message(this, "fireOnPacket", "Xmit packet - " + e.toString(true));

            // Transceiver failures are logged, not thrown, so a failing segment does not stop the
            // loop in segment from sending the rest.
            try {
                transceiver.onPacket(e);
            } catch (Exception ex) {
                LogSupport.exception(this, "fireOnPacket", ex, true);
            }
        }
    }

    /**
      * Transmits a message via the transceiver, segmenting it into several
      * packets when its content reaches the segmentation threshold.
      *
      * @param message a reference to the message
      */
    public void onMessage(MessageEvent message) {
        ProtocolBuffer content = message.getContent();

        if (DebugFlags.MESSAGES.show()) {
            LogSupport.message("Xmit chnl=" + message.getChannel() +
                    ", to=" + message.getDestinationAddress() +
                    ", size=" + content.getSize() +
                    ", cmd=" + message.getCommand());
        }

        Debug.lockEnter(this, "onMessage", "transmitLock", transmitLock);

        // Holding the lock while headers are written keeps the ID and first-segment state of one
        // message from mixing with another message's segments.
        synchronized (transmitLock) {
            // With the default threshold of 500, a 499-byte message goes out as one packet with 0
            // segments left, and a 500-byte message is segmented.
            if (content.getSize() < segmentationThreshold)
            {
                addSegmentHeader(content, 0, message);
                // A MessageEvent is itself a PacketEvent, so a short message is sent without
                // copying.
                fireOnPacket(message);
            } else {
                segment(message);
            }
        }

        Debug.lockLeave(this, "onMessage", "transmitLock", transmitLock);
    }

    /**
     * Passes a transmit status event on to the transceiver.
     *
     * @param event a reference to the transmit status event
     */
    public void onTransmitStatus(TransmitStatusEvent event)
    {
        Debug.lockEnter(this, "transmitComplete", "transmitLock", transmitLock);

        synchronized (transmitLock) {
            try {
                if (transceiver != null) transceiver.onTransmitStatus(event);
            } catch (Exception ex) {
                LogSupport.exception(this, "transmitComplete", ex, true);
            }
        }

        Debug.lockLeave(this, "transmitComplete", "transmitLock", transmitLock);
    }

    private void segment(MessageEvent message)
    {
        PacketEvent evnt;
        ProtocolBuffer content = message.getContent();
        int nSegments = content.getSegmentCount();

        if (DebugFlags.PACKETS.show()) LogSupport.message(this, "segment", "buf=" + content);

        // The count goes down, so the last packet sent carries 0 left. For 3 segments the headers
        // read 2, 1, 0.
        for (int i = nSegments - 1; i >= 0; i--)
        {
            evnt = PacketEvent.newInstance(this, message.getSourceAddress(),
                    message.getDestinationAddress(),
                    message.getGroupID(),
                    message.getPriority(),
                    content.getNextSegment());

            addSegmentHeader(evnt.getContent(), i, message);
            fireOnPacket(evnt);
        }

        // The message is disposed only after every segment has been taken from its content.
        message.dispose();
    }

    /**
     * Writes the segment header; the message ID is positive for the first
     * segment of a message and negated for the following ones.
     */
    private void addSegmentHeader(ProtocolBuffer buf, int left, MessageEvent message) {
        // The layout is ID, segments left, channel, command, which is 1+2+1+1 = 5 bytes,
        // HEADER_LENGTH. txOnPacket reads the fields in this same order.
        DataOutputStream header = buf.addHeader();
        byte pri = message.getPriority();

        try {
            if (first) {
                header.writeByte(messageID[pri]);
                first = false;
            } else header.writeByte(-messageID[pri]);

            header.writeShort(left);
            header.writeByte(message.getChannel());
            header.writeByte(message.getCommand());
            header.close();
        } catch (Exception ex) {
            LogSupport.exception(this, "addSegmentHeader", ex, true);
        }

        if (left == 0) {
            // The ID advances even when writing the header failed. After 127 it wraps back to 1,
            // skipping 0 and the negative values.
            messageID[pri]++;
            if (messageID[pri] > Byte.MAX_VALUE) messageID[pri] = 1;

            first = true;
        }
    }

    /**
      * Handles a packet received from the transceiver, reassembling
      * segmented messages and delivering complete ones to the listeners.
      *
      * @param packet a reference to the packet
      */
    protected void txOnPacket(PacketEvent packet)
    {
        // Partial messages are kept per source address and per priority, so messages from
        // different senders or priorities reassemble independently.
        Short key = ShortList.get(packet.getSourceAddress());
        ReassemblyData[] rdSet = (ReassemblyData[])reassembly.get(key);
        ReassemblyData rd = null;
        ProtocolBuffer content = packet.getContent();
        DataInputStream hdr;
        byte pri = packet.getPriority();

        byte msgID;
        short left;
        byte chnl;
        byte cmd;

        hdr = content.readHeader(HEADER_LENGTH);

        try {
            msgID = hdr.readByte();
            left = hdr.readShort();
            chnl = hdr.readByte();
            cmd = hdr.readByte();
        } catch (Exception ex)
        {
            LogSupport.exception(this, "onPacket", ex, true);
            // A packet whose header cannot be read is dropped without touching any reassembly
            // state.
            return;
        } finally {
            try {
                hdr.close();
            } catch (Exception ex) {
                LogSupport.exception(this, "onPacket", ex, true);
            }
        }

        // Every decoded header is recorded, so that a dump after an error shows the packets that
        // led to it.
        history.add(packet, msgID, left, chnl, cmd);

        boolean validPri = (pri >= 0 && pri < 5);

        // An out-of-range priority never indexes the array. It leaves rd null.
        if (rdSet != null && validPri) rd = rdSet[pri];

        if (rd != null) {
            try {
                rd.merge(packet, msgID, left);

                if (rd.isDone())
                {
                    MessageEvent msg = rd.getMessage();
                    fireOnMessage(msg);
                    rd = null;
                    // The slot is cleared once the message is delivered, so the next packet at
                    // this priority starts a new message.
                    rdSet[pri] = null;
                }
                return;
            } catch (JinxProtocolException jpe)
            {
                LogSupport.exception(this, "onPacket", jpe, false);
                history.dump();
                // After a protocol error the partial message is discarded; a continuation is
                // dropped and a start packet is treated below as the start of a new message.
                rd = null;
                rdSet[pri] = null;
                if (msgID < 0) return;
            }
        } else if (msgID < 0) {
            // A continuation packet with no reassembly in progress is always dropped. It is logged
            // only when the local address is 0.
            if (transceiver.getAddress() != 0) return;

            LogSupport.error(this, "txOnPacket", "Missing message start packet.");
            history.dump();
            return;
        }

        // With 0 left and no reassembly in progress, the whole message is in this one packet.
        // removeContent hands its buffer to the new message.
        if (left == 0)
        {
            MessageEvent msg;

            msg = MessageEvent.getInstance(this,
                    packet.getSourceAddress(),
                    packet.getDestinationAddress(),
                    packet.getGroupID(),
                    packet.getPriority(),
                    chnl, cmd, packet.removeContent());
            fireOnMessage(msg);
        } else {
            // Priority is checked only here, so a single-packet message with any priority is still
            // delivered.
            if (!validPri) {
                LogSupport.error(this, "txOnPacket", "Invalid packet priority: " + pri);
                history.dump();
                return;
            }

            // The per-source array is created only when the first multi-packet message arrives
            // from that source.
            if (rdSet == null) {
                rdSet = new ReassemblyData[5];
                reassembly.put(key, rdSet);
            }

            rd = new ReassemblyData(packet, msgID, left, chnl, cmd);
            rdSet[pri] = rd;
        }
    }

    /**
     * Handles a transmit status event from the transceiver: an incomplete
     * status is marked complete and handed back to the transceiver, a
     * complete one is passed on to the listeners.
     *
     * @param event a reference to the transmit status event
     */
    protected void txTransmitComplete(TransmitStatusEvent event) {
        // The flag is set before the event is handed back, so if the same event reaches here again
        // it goes to the listeners instead.
        if (!event.isTransmitComplete()) {
            event.setTransmitComplete();
            transceiver.onTransmitStatus(event);
        } else {
            fireOnTranmitStatus(event);
        }
    }

    protected void txStatusChanged(TransceiverEvent event) {
        Transceiver t = event.getTransceiver();

        switch (event.getAction()) {
            case TransceiverEvent.ENABLED:
                connectedAt = System.currentTimeMillis();
                break;

            case TransceiverEvent.DISCONNECTED:
                // Partial messages are discarded, so packets continuing a message begun before
                // this point find no reassembly and are dropped.
                reassembly.clear();
                connectedAt = -1;
                break;
        }

        // Listeners are told of every action, including those not handled in the switch.
        fireConnectionStatusChanged(t.getAddress(), t.getName(),
                event.getAction(), event.getPreviousState(),
                event.getReason(),
                t);
    }
}
