package com.dormelio.jinx;

import com.dormelio.util.Debug;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.TooManyListenersException;

/**
 * NetworkConnector is an subsystem that transmits and receives complete
 * messages directed over connect network entities.  The service implementing
 * the connector handles all the requirements to properly segment and
 * re-assemble the message using the underlying packet service interface.
 *
 */

public class NetworkConnector
    extends Connector
{
    /**
     * One object serves as both the packet and the transceiver listener, so setTransceiver() can
     * detach both with the same reference.
     */
    class PacketHandler
        implements PacketListener, TransceiverListener
    {
        public void onPacket(PacketEvent packet)
        {
            if (DebugFlags.PACKETS.show()) {
                Debug.message(this, "onPacket",
                              "Recv packet - " + packet.toString(true));
            }
            txOnPacket(packet);
        }



        public void onTransmitStatus(TransmitStatusEvent event)
        {
            txTransmitComplete(event);
        }



        public void transceiverStatusChanged(TransceiverEvent event)
        {
            txStatusChanged(event);
        }
    }

    /**
     * Payloads smaller than this go out as one packet: 499 bytes is one packet, while 500 takes
     * the segment() path.
     */
    private int segmentationThreshold = 500;
    private Transceiver transceiver = null;

    /**
     * Keyed by source address, each value is an array of five entries indexed by priority: one
     * in-progress message per source and priority.
     */
    private HashMap reassembly = new HashMap();
    private PacketHandler handler = new PacketHandler();
    /**
     * One outgoing message ID per priority 0..4. IDs cycle 1..127, so each fits in a signed byte
     * and its negation stays distinct.
     */
    private int[] messageID = new int[5];
    /**
     * A single flag for all priorities works because every packet of one message is headered
     * inside transmitLock before the next message starts.
     */
    private boolean first = true;
    /**
     * -1 means not connected; getConnectedMillis() then returns 0.
     */
    private long connectedAt = -1;

// Message into packet constants
    public static final int HEADER_LENGTH = 5; // Message ID, segments left, chnl, cmd

    /**
     * Serializes header writes and messageID updates across sending threads.
     */
    private Object transmitLock = new Object();

// History mechanism
    private PacketHistory history = new PacketHistory(128);



    /**
     * Public constructor contains that initializes the connector to
     * a disconnected state without an assigned transceiver.
     *
     */

    public NetworkConnector()
    {
        // IDs start at 1 and never take 0, so the sign of the ID byte always tells a first packet
        // from a continuation.
        for (int i = 0; i < 5; i++)
            messageID[i] = 0x01;
    }



    /**
     * Disconnects the connector completely by disconnecting the current
     * transceiver, if any.
     *
     */

    public void disconnect()
    {

        // Does nothing when no transceiver is set.
        if (transceiver != null)
            transceiver.disconnect((byte) 1);
    }



    /**
     * Sets the transceiver object that is managed by the connector.  If
     * transceiver is already set, it will be replaced by the new instance.
     * No heroic efforts are made to manage changes to the transceiver while
     * the connector is active as significant state change will occur with
     * a change in transmission layers.  It is best to shut down the connector
     * and perform the reset.
     *
     * @param tx the transceiver to be managed.
     */

    public void setTransceiver(Transceiver tx)
    {
        // The old transceiver is detached first, otherwise it would keep delivering packets into
        // this connector after the swap.
        if (transceiver != null) {
            transceiver.removePacketListener(handler);
            transceiver.removeTransceiverListener(handler);
        }
        transceiver = tx;
        if (transceiver != null) {
            try {
                transceiver.addPacketListener(handler);
            }

            catch(TooManyListenersException ex) {
                Debug.exception(this, "setTransceiver", ex, true);
                return;
            }
            transceiver.addTransceiverListener(handler);
        }
    }



    /**
     * Returns the active transceiver object that is managed by
     * the connector.
     *
     * @return the currently connected transceiver (or null if none).
     */

    public Transceiver getTransceiver()
    {
        return (transceiver);
    }



    /**
     * Gets the active network address assigned by the JINX dispatching
     * services (hub server) to the connector.  If the connector has no
     * transceiver, then NULL_ADDRESS is returned.
     *
     * @return the assigned network address.
     */

    public short getAddress()
    {
        if (transceiver == null)
            return (JinxAddress.NULL_ADDRESS);
        return (transceiver.getAddress());
    }



    /**
     * Gets the network address group assigned to the connector at the
     * time of call.  While most client implementations will be assigned to
     * the default group, some may implement a transitory group membership
     * for special purposes.
     *
     * @return the currently assigned network group.
     */

    public short getGroupID()
    {
        if (transceiver == null)
            return (JinxAddress.NULL_GROUP);
        return (transceiver.getGroup());
    }



    /**
     * Sets the active group ID associated with the connector.
     * Not all implementations will permit the application to have
     * active control over this functionality (most likely the connection
     * will be denied by the dispatch server).
     *
     * @param id the new group of the connector.
     */

    public void setGroupID(short id)
    {
        // A transceiver must be set first; unlike the getters, this method has no null check.
        transceiver.setGroup(id);
    }



    /**
     * Gets a printable, diagnostic-only, name identifier associated with
     * the connector instance (returns the transceivers name string).
     *
     * @return the name of the connector.
     */

    public String getName()
    {
        if (transceiver == null)
            return (null);
        return (transceiver.getName());
    }



    /**
     * Returns the number of milliseconds the connector has been
     * connected (disconnected == 0).
     *
     * @return the milliseconds of connection time.
     */

    public long getConnectedMillis()
    {
        if (connectedAt < 0)
            return (0);
        // Time elapsed since the last status change that set connectedAt.
        return (System.currentTimeMillis() - connectedAt);
    }



    /**
     * Returns the enabled status of the transceiver, or false if the
     * connector has no transceiver.
     *
     * @return status of the connector.
     */

    public boolean isEnabled()
    {
        if (transceiver == null)
            return (false);
        return (transceiver.isEnabled());
    }




    /**
     * Returns the maximum transmit speed of the transceiver.
     *
     * @return the maximum transmit speed or 0 if there is no transceiver.
     */

    public int getMaxXmitSpeed()
    {
        if (transceiver == null)
            return (0);
        return (transceiver.getMaxXmitSpeed());
    }



    /**
     * Exceptions are logged rather than thrown, so one failed packet does not abort the remaining
     * segments; without a transceiver the packet is dropped.
     */
    private void fireOnPacket(PacketEvent packet)
    {
        if (transceiver != null) {
            if (DebugFlags.PACKETS.show()) {
                Debug.message(this, "fireOnPacket",
                              "Xmit packet - " + packet.toString(true));
            }
            try {
                transceiver.onPacket(packet);
            }

            catch(Exception ex) {
                Debug.exception(this, "fireOnPacket", ex, true);
            }
        }
    }



    /**
     * Receives and process a message directed over the network to its
     * target entity or entities.  The message is transmitted as a single
     * packet provided that its payload size is below the segmentation
     * threshold.  Otherwise, the message is split into one packet per
     * payload segment, and the packets are reassembled into a single
     * message when all of them are received.
     *
     * @param message the message to be sent over the network link.
     */

    public void onMessage(MessageEvent message)
    {
        ProtocolBuffer payload = message.getContent();
        if(DebugFlags.MESSAGES.show())
            Debug.message("Xmit chnl=" + message.getChannel() +
                          ", to=" + message.getDestinationAddress() +
                          ", size=" + payload.getSize() +
                          ", cmd=" + message.getCommand());
        Debug.lockEnter(this, "onMessage", "transmitLock", transmitLock);
        synchronized (transmitLock) {
            // Below the threshold the message itself is sent as the packet, with a header whose
            // left count is 0.
            if (payload.getSize() < segmentationThreshold) {
                addSegmentHeader(payload, 0, message);
                fireOnPacket(message);
            }
            else {
                segment(message);
            }
        }
        Debug.lockLeave(this, "onMessage", "transmitLock", transmitLock);
    }



    /**
     * Passes a transmit status event on to the transceiver, if any.
     *
     * @param event the single transmit status indicator.
     */

    public void onTransmitStatus(TransmitStatusEvent event)
    {
        // Holding transmitLock keeps status forwarding from interleaving with packet sending.
        Debug.lockEnter(this, "transmitComplete", "transmitLock", transmitLock);
        synchronized (transmitLock) {
            try {
                if (transceiver != null)
                    transceiver.onTransmitStatus(event);
            }

            catch(Exception ex) {
                Debug.exception(this, "transmitComplete", ex, true);
            }
        }
        Debug.lockLeave(this, "transmitComplete", "transmitLock", transmitLock);
    }



    private void segment(MessageEvent msg)
    {
        ProtocolBuffer buf = msg.getContent();
        // Headers count down from nSegments - 1 to 0. For example, 3 segments carry left = 2, 1,
        // 0, and 0 marks the last one.
        int nSegments = buf.getSegmentCount();
        if (DebugFlags.PACKETS.show())
            Debug.message(this, "segment", "buf=" + buf);
        int i = nSegments - 1;
        while (i >= 0) {
            PacketEvent packet = PacketEvent.newInstance(this,
                                                         msg.getSourceAddress(),
                                                         msg.getDestinationAddress(),
                                                         msg.getGroupID(),
                                                         msg.getPriority(),
                                                         buf.getNextSegment());
            addSegmentHeader(packet.getContent(), i, msg);
            fireOnPacket(packet);
            --i;
        }
        // The message is disposed once its segments are copied into new packets; the single-packet
        // path sends the message itself and never reaches here.
        msg.dispose();
    }



    // The first packet of a message carries the positive message ID,
    // continuation packets carry it negated.
    private void addSegmentHeader(ProtocolBuffer buf, int left, MessageEvent msg)
    {
        DataOutputStream out = buf.addHeader();
        // The priority indexes messageID, so it must be 0..4.
        int pri = msg.getPriority();

        try {
            if (first) {
                out.writeByte(messageID[pri]);
                first = false;
            }
            else {
                // For example, with ID 5 the first packet carries 5 and every continuation carries
                // -5.
                out.writeByte(-messageID[pri]);
            }
            // Written as a short and read back as a signed short, so segment counts up to 32767
            // round-trip.
            out.writeShort(left);
            out.writeByte(msg.getChannel());
            out.writeByte(msg.getCommand());
            out.close();
        }

        catch(Exception ex) {
            Debug.exception(this, "addSegmentHeader", ex, true);
        }
        // The ID advances only after the last segment, so every packet of a message shares one ID;
        // 127 wraps back to 1.
        if (left == 0) {
            messageID[pri]++;
            if (messageID[pri] > 0x7F) {
                messageID[pri] = 0x01;
            }
            first = true;
        }
    }



    // Reads the segment header and either delivers the complete message or
    // merges the packet into the per-source, per-priority reassembly state.
    protected void txOnPacket(PacketEvent packet)
    {
        Short key = ShortList.get(packet.getSourceAddress());
        ReassemblyData[] rdSet = (ReassemblyData[])reassembly.get(key);
        ReassemblyData rd = null;
        ProtocolBuffer content = packet.getContent();
        byte pri = packet.getPriority();
        // Reads the 5-byte header: ID (1) + segments left (2) + channel (1) + command (1).
        DataInputStream hdr = content.readHeader(HEADER_LENGTH);
        byte msgID;
        short left;
        byte chnl;
        byte cmd;

        try {
            msgID = hdr.readByte();
            left = hdr.readShort();
            chnl = hdr.readByte();
            cmd = hdr.readByte();
        }

        catch(Exception ex) {
            // A packet with an unreadable header is dropped; the finally block still closes the
            // stream.
            Debug.exception(this, "onPacket", ex, true);
            return;
        }

        finally {
            try {
                hdr.close();
            }

            catch(Exception ex) {
                Debug.exception(this, "onPacket", ex, true);
            }
        }
        // Recorded before validation, so packets with a bad priority still appear in history
        // dumps.
        history.add(packet, msgID, left, chnl, cmd);
        // Checked before rdSet is indexed; 5 matches the size of the messageID and reassembly
        // arrays.
        if (pri < 0 || pri >= 5) {
            Debug.error(this, "txOnPacket", "Invalid packet priority " + pri + ".");
            return;
        }
        if (rdSet != null)
            rd = rdSet[pri];
        if (rd != null) {
            try {
                rd.merge(packet, msgID, left);
                if (rd.isDone()) {
                    MessageEvent msg = rd.getMessage();
                    fireOnMessage(msg);
                    rd = null;
                    rdSet[pri] = null;
                }
                // Every packet merged into an in-progress message ends here; only a merge failure
                // falls through.
                return;
            }

            catch(JinxProtocolException ex) {
                Debug.exception(this, "onPacket", ex, false);
                history.dump();
                rd = null;
                // After a merge failure the state is discarded; a continuation is dropped and a
                // start packet is then treated as a fresh message below.
                rdSet[pri] = null;
                if (msgID < 0)
                    return;
            }
        }
        else {
            // A continuation with no message in progress is dropped; the loss is reported only
            // when this end is the hub server.
            if (msgID < 0) {
                if (transceiver.getAddress() == JinxAddress.SERVER_ADDRESS) {
                    Debug.error(this, "txOnPacket", "Missing message start packet.");
                    history.dump();
                }
                return;
            }
        }
        // A left count of 0 with no state in progress is a complete single-packet message; its
        // payload moves into the new event.
        if (left == 0) {
            MessageEvent msg =
            MessageEvent.getInstance(this,
                                     packet.getSourceAddress(),
                                     packet.getDestinationAddress(),
                                     packet.getGroupID(),
                                     packet.getPriority(),
                                     chnl, cmd,
                                     packet.removeContent());
            fireOnMessage(msg);
        }
        else {
            // The per-source array is created on first need, and a new start replaces any message
            // in progress at that priority.
            if (rdSet == null) {
                rdSet = new ReassemblyData[5];
                reassembly.put(key, rdSet);
            }
            rd =
            new ReassemblyData(packet, msgID, left, chnl, cmd);
            rdSet[pri] = rd;
        }
    }



    protected void txTransmitComplete(TransmitStatusEvent event)
    {
        // An event is first marked complete and handed to the transceiver; once it returns already
        // marked, it goes to this connector's listeners.
        if (!event.isTransmitComplete()) {
            event.setTransmitComplete();
            transceiver.onTransmitStatus(event);
        }
        else {
            fireOnTranmitStatus(event);
        }
    }



    protected void txStatusChanged(TransceiverEvent event)
    {
        Transceiver tx = event.getTransceiver();
        switch (event.getAction()) {
        // Action 2 starts the connection clock.
        case 2:
            connectedAt = System.currentTimeMillis();
            break;
        // Action 3 drops all partial messages and resets the clock, so stale segments cannot merge
        // with packets that arrive later.
        case 3:
            reassembly.clear();
            connectedAt = -1;
            break;
        }
        // Listeners are notified for every action, including those the switch ignores.
        fireConnectionStatusChanged(tx.getAddress(), tx.getName(),
                                    event.getAction(), event.getReason(),
                                    tx);
    }
}
