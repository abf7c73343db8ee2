package com.dormelio.jinx;

import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointSecurity;
import com.dormelio.util.Debug;
import com.dormelio.util.MTPriorityQueue;
import com.dormelio.util.QueuedProcessor;
import com.dormelio.util.ThreadUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Transceiver implementation for network communication.
 */
public class NetworkTransceiver extends TransceiverAdapter implements Runnable
{
    /** Header length (bytes). */
    public static final int HEADER_LENGTH = 10;
    /** User data opcode. */
    public static final byte OP_USER_DATA = 0;
    /** Bandwidth receive capacity opcode. */
    public static final byte OP_RECEIVE_BANDWIDTH = 1;
    /** Ping opcode. */
    public static final byte OP_PING = 2;
    /** Echo opcode. */
    public static final byte OP_ECHO = 3;
    /** Hangup opcode. */
    public static final byte OP_HANGUP = 4;

    /** Wait time (ms) for transmit thread to terminate. */
    public static final int WAIT_TIME = 1000;
    /** Ping keep alive timeout (ms). */
    public static final int PING_TIMEOUT = 20000;
    /** Ping keep alive retry interval (ms). */
    public static final int PING_RETRY_INTERVAL = 5000;
    /** Time before forceable disconnect behavior. */
    public static final int DISCONNECT_TIMEOUT = 45000;

    /** Modifier for the maximum allowed segment of a half-duplex link. */
    private static final float HALF_DUPLEX_MOD = .5f;

    /** Max buffer size. */
    private static final int MAX_BUFFER_SIZE = 1600;
    /** Min buffer size. */
    private static final int MIN_BUFFER_SIZE = 500;
    /** Priority increment interval. */
    private static final long PRIORITY_INTERVAL = 2000;

    /** Server bandwidth (bps). */
    private static int serverBandwidth = -1;
    /** Registry of active transceivers. */
    private static ArrayList transceivers = new ArrayList();

    /** Network endpoint. */
    private Endpoint endpoint = null;
    /** Input stream. */
    private DataInputStream in = null;
    /** Output stream. */
    private OutputStream out = null;
    /** Reader thread. */
    private Thread reader = null;
    /** Packet scheduler. */
    private PacketScheduler scheduler = new PacketScheduler();
    /** Transmit thread (via priority queue). */
    private MTPriorityQueue queue = null;
    /** My receive speed. */
    private int myRecvSpeed = 1000000;
    /** My transmit speed. */
    private int myXmitSpeed = 1000000;
    /** His receive speed. */
    private int hisRecvSpeed = 1000000;
    /** Network disconnect state synchronization. */
    private Object disconnectLock = new Object();
    /** Disconnect in progress. */
    private volatile boolean disconnecting = false;
    /** Transmit buffer. */
    private byte[] transmitBuffer = new byte[2048];
    /** Current buffer size. */
    private int bufferSize = MAX_BUFFER_SIZE;
    /** Offset of next unused byte in transmit buffer. */
    private int bufferOffset = 0;
    /** License assigned to this transceiver. */
    private Object license = null;
    /** Thread stack size. */
    private int stackSize = 0;
    /** Time of last message received. */
    private volatile long lastMsg = System.currentTimeMillis();
    /** Time of last ping message sent. */
    private long lastPing = lastMsg;

    /**
     * Connect this transceiver to the Jinx server using the specified endpoint.
     *
     * @param ep network endpoint connected to the Jinx server
     * @param sel transceiver address
     * @param name user name
     * @param myRecv my receive speed
     * @param myXmit my transmit speed
     * @throws JinxConnectionException if an error occurs during the connection
     */
    public void connect(Endpoint ep, short sel, String name, int myRecv, int myXmit) throws JinxConnectionException
    {
        // set local fields
        setAddress(sel);
        setName(name);
        this.endpoint = ep;
        // In half duplex both speeds are halved, for example 1,000,000 bps to 500,000.
        if (this.endpoint.isFullDuplex())
        {
            myXmitSpeed = myXmit;
            myRecvSpeed = myRecv;
        }
        else
        {
            // to save bandwidth in half duplex, we assume the peers would only
            // transmit half of this at a time
            myXmitSpeed = (int)(myXmit * HALF_DUPLEX_MOD);
            myRecvSpeed = (int)(myRecv * HALF_DUPLEX_MOD);
        }
        disconnecting = false;
        // Sized from the scheduler's current bandwidth, not from the speeds just set. enable
        // passes those speeds to the scheduler later.
        updateBufferSize();
        if (DebugFlags.BANDWIDTH.show())
            Debug.message(this, "connect", "TX connect - myXmit=" + myXmitSpeed + ", myRecv=" + myRecvSpeed);

        // set state & fire event
        byte was = setState(TransceiverEvent.ESTABLISHED);
        fireTransceiverStatusChanged(TransceiverEvent.ESTABLISHED, was, TransceiverEvent.REASON_NONE);
    }

    /**
     * Enable this transceiver (begin input/output).
     */
    public void enable()
    {
        enable(null);
    }

    /**
     * Enable this transceiver (begin input/output).
     */
    public void enable(ThreadGroup tg)
    {
        // create transmit thread
        QueuedProcessor processor = new QueuedProcessor()
        {
            public void process(Object evt, Object source) {processOutgoing(evt);}
            public void idle() {transmit();}
            public void discard(Object o) {try {((PacketEvent)o).dispose();} catch (Throwable t) {}}
        };


        byte was = getState();
        queue = new MTPriorityQueue("netXmit('" + getName() + "'," + getAddress() + ")", processor, scheduler);
        queue.setThreadStackSize(stackSize);
        queue.setPriorityIncrementInterval(PRIORITY_INTERVAL);
        queue.setThreadGroup(tg);

        // set socket options
        try
        {
            endpoint.setSoLinger(true, 10);
            // Batching is done here in transmitBuffer, so Nagle delay would only add latency.
            endpoint.setTcpNoDelay(true);
            // Reads block at most 45 s. With a live peer, pings after 20 s of silence and echoes
            // keep traffic flowing, so a read timeout means the link is dead, and the reader hangs
            // up.
            endpoint.setSoTimeout(DISCONNECT_TIMEOUT);
            in = new DataInputStream(new BufferedInputStream(endpoint.getInputStream()));
            out = endpoint.getOutputStream();

            // Assert:
            // Socket options have been set and the output stream obtained.
            // We are live, set up to stay that way.
        }

        // fire event on exception and leave
        catch (IOException e)
        {
            try
            {
                // The state is left unchanged, but listeners see state 3.
                fireTransceiverStatusChanged(TransceiverEvent.DISCONNECTED, was, TransceiverEvent.REASON_ERROR);
            }
            catch (Exception ee) {Debug.exception(this, "enable", e, true);}
            return;
        }

        // create reader thread
        reader = ThreadUtils.getInstance(tg, this, "netRecv('" + getName() + "'," + getAddress() + ")",
                                         Thread.NORM_PRIORITY, stackSize);

        // set ping (keep alive) task
        queue.setIdleWhenDelayed(true);
        // The ping check runs as the queue's idle task, on the transmit side.
        queue.setIdleTask(new Runnable() {public void run() {pingCheck();}});

        // send speeds
        if (DebugFlags.BANDWIDTH.show())
            Debug.message(this, "enable", "Scheduler xmit speed=" + myXmitSpeed);
        // Until the peer advertises its receive speed, hisRecvSpeed stays at 1,000,000.
        scheduler.setBandwidth(myXmitSpeed);
        scheduler.setBufferSize(bufferSize);
        if (DebugFlags.BANDWIDTH.show())
            Debug.message(this, "enable", "Send recv speed=" + myRecvSpeed);
        onControlPacket(new ControlPacket(OP_RECEIVE_BANDWIDTH, myRecvSpeed));

        // add this transceiver to registry
        Debug.lockEnter(this, "enable", "transceivers", transceivers);
        synchronized (transceivers)
        {
            transceivers.add(this);
        }
        Debug.lockLeave(this, "enable", "transceivers", transceivers);
        // Registered before recomputing, so the fair share counts this transceiver. hangup removes
        // it and recomputes the same way.
        updateSpeeds();

        // set state, start threads and leave
        setState(TransceiverEvent.ENABLED);
        // The state is set to 2 before the reader starts, since the run loop only continues while
        // isEnabled().
        reader.start();
        try
        {
            fireTransceiverStatusChanged(TransceiverEvent.ENABLED, was, TransceiverEvent.REASON_NONE);
        }
        catch (JinxConnectionException e)
        {
            Debug.exception(this, "enable", e, true);
        }

        // log channel cipher
        if (DebugFlags.CIPHER.show())
        {
            String cipher = EndpointSecurity.getCipher(endpoint);
            if (cipher == null)
                Debug.message("Channel not enciphered.");
            else
                Debug.message("Channel enciphered using " + cipher);
        }
    }

    /**
     * Disconnect this transceiver.
     *
     * @param reason disconnection reason
     */
    public void disconnect(byte reason)
    {
        if (DebugFlags.HANGUP.show())
            logHangup("disconnect", "locally(" + TransceiverEvent.REASONS[reason] + ")");
        hangup(reason);
    }

    /**
     * Get the thread stack size.
     *
     * @return the stack size
     */
    public int getThreadStackSize()
    {
        return stackSize;
    }

    /**
     * Set the thread stack size.
     *
     * @param size the new size
     */
    public void setThreadStackSize(int size)
    {
        stackSize = size;
    }

    /**
     * Clean up and hangup remote peer.
     */
    private void hangup(byte reason)
    {
        boolean inProgress = false;
        boolean notify = false;
        Endpoint cancel = null;
        byte was = TransceiverEvent.DISCONNECTED;

        // check idempotency
        Debug.lockEnter(this, "hangup", "disconnectLock", disconnectLock);
        synchronized (disconnectLock)
        {
            inProgress = disconnecting;
            disconnecting = true;
        }
        Debug.lockLeave(this, "hangup", "disconnectLock", disconnectLock);
        // Once disconnecting is set, a repeat hangup returns here unless the reason is 4.
        // isTimedOut sets the flag without tearing anything down, so after it has fired only
        // reason 4 gets through to close the link.
        if (inProgress && reason != TransceiverEvent.REASON_WATCHDOG)
            return;

        // close socket
        Debug.lockEnter(this, "hangup", null, this);
        synchronized (this)
        {
            // The endpoint null test makes the close, the notification and the registry removal
            // happen at most once, even when hangup is reached with reason 4 after a teardown has
            // already finished.
            if (endpoint != null)
            {
                // record notification & drop reader thread
                notify = true;
                // Only the field is dropped. run keeps its own local stream and ends through its
                // loop test or a read error.
                reader = null;

                // stop transmit processor thread, wait for completion
                if (reason == 1 && queue != null)
                {
                    // The queue is cleared first so the hangup control packet is the only pending
                    // item. Stopping with WAIT_TIME (1000 ms) gives the transmit thread time to
                    // send it before the endpoint is dropped.
                    queue.clear();
                    onControlPacket(new ControlPacket(OP_HANGUP));
                    queue.stop((byte)0, WAIT_TIME);
                }
                else if (queue != null)
                {
                    queue.stop(false);
                }

                // zero fields
                cancel = endpoint;
                endpoint = null;
                in = null;
                out = null;

                // update state
                was = setState(TransceiverEvent.DISCONNECTED);
            }
        }
        Debug.lockLeave(this, "hangup", null, this);

        // notify as appropriate
        if (notify)
        {
            // clear interrupt condition
            Thread.interrupted();

            // remove this transceiver from registry
            Debug.lockEnter(this, "hangup", "transceivers", transceivers);
            synchronized (transceivers)
            {
                transceivers.remove(this);
            }
            Debug.lockLeave(this, "hangup", "transceivers", transceivers);
            updateSpeeds();

            // fire event
            try
            {
                fireTransceiverStatusChanged(TransceiverEvent.DISCONNECTED, was, reason);
            }
            catch (JinxException e) {}
            catch (Exception e) {Debug.exception(this, "hangup", e, true);}

            // reset name and address
            Debug.lockEnter(this, "hangup", null, this);
            synchronized (this)
            {
                setName(null);
                // The address becomes -32767 once the link is down.
                setAddress((short)(Short.MIN_VALUE + 1));
            }
            Debug.lockLeave(this, "hangup", null, this);
        }

        // force close the endpoint if necessary
        if (cancel != null)
            cancel.closeForce();
    }

    /**
     * Set connection speed settings for this transceiver.
     *
     * @param myXmit mutual transmit speed (this side)
     * @param myRecv mutual receive speed (this side).
     */
    public void setConnectionSpeed(int myXmit, int myRecv)
    {
        if (DebugFlags.BANDWIDTH.show())
            Debug.message(this, "setConnectionSpeed", "Setting speed to " + myXmit + "bps xmit, " + myRecv + "bps recv");
        Endpoint local = endpoint;
        if (local == null)
            return;
        if (local.isFullDuplex())
        {
            myXmitSpeed = myXmit;
            myRecvSpeed = myRecv;
        }
        else
        {
            // to save bandwidth in half duplex, we assume the peers would only
            // transmit half of this at a time
            myXmitSpeed = (int)(myXmit * HALF_DUPLEX_MOD);
            myRecvSpeed = (int)(myRecv * HALF_DUPLEX_MOD);
        }
        // The scheduler rate is the lesser of this side's transmit speed and the peer's advertised
        // receive speed.
        myXmit = Math.min(myXmitSpeed, hisRecvSpeed);
        if (DebugFlags.BANDWIDTH.show())
            Debug.message(this, "setConnectionSpeed", "Scheduler xmit speed=" + myXmit);
        scheduler.setBandwidth(myXmit);
        updateBufferSize();
        if (DebugFlags.BANDWIDTH.show())
            Debug.message(this, "setConnectionSpeed", "Send recv speed=" + myRecvSpeed);
        onControlPacket(new ControlPacket(OP_RECEIVE_BANDWIDTH, myRecvSpeed));
    }

    /**
     * Set the license assigned to this transceiver.
     *
     * @param o assigned license
     */
    public void setLicense(Object o)
    {
        license = o;
    }

    /**
     * Get the license assigned to this transceiver.
     *
     * @return assigned license
     */
    public Object getLicense()
    {
        return license;
    }

    /**
     * Get time in milliseconds elapsed since that last message was received.
     *
     * @return milliseconds elapsed since last message received
     */
    public long getLastMessageInterval()
    {
        return System.currentTimeMillis() - lastMsg;
    }

    /**
     * Send a keep-alive ping if nothing has been received recently.
     */
    private void pingCheck()
    {
        if (DebugFlags.TX_NO_PING.isEnabled())
            return;
        long now = System.currentTimeMillis();
        // Pings only after 20 s without input, and at most one every 5 s.
        if (now - lastMsg > PING_TIMEOUT)
        {
            if (now - lastPing > PING_RETRY_INTERVAL)
            {
                onControlPacket(new ControlPacket(OP_PING));
                lastPing = now;
            }
        }
    }

    /**
     * Get client statistics.
     *
     * @return client statistics
     */
    public ClientStats getStatistics()
    {
        return stats;
    }

    /**
     * Process outgoing event.
     *
     * @param o PacketEvent, ControlPacket or TransmitStatusEvent
     */
    private void processOutgoing(Object o)
    {
        if (o instanceof PacketEvent)
        {
            PacketEvent e = (PacketEvent)o;
            processPacket(e);
        }
        else if (o instanceof ControlPacket)
        {
            ControlPacket p = (ControlPacket)o;
            processControl(p);
        }
        else if (o instanceof TransmitStatusEvent)
        {
            TransmitStatusEvent c = (TransmitStatusEvent)o;
            c.setTransmitComplete();
            fireTransmitComplete(c);
        }
        else
        {
            Debug.error(this, "processOutgoing", "Unknown object type '" + o.getClass().getName() + "' found in transmit queue.");
        }
    }

    /**
     * Process outgoing packet.
     *
     * @param event packet event
     */
    private void processPacket(PacketEvent event)
    {
        ProtocolBuffer buffer = event.getContent();
        short len = (short)buffer.getSize();
        DataOutputStream hdr = buffer.addHeader();
        try
        {
            // Ten header bytes in this order (three shorts, two bytes, one short) equal
            // HEADER_LENGTH and must match the reads in run. len is the content size taken before
            // the header was added.
            hdr.writeShort(event.getSourceAddress());
            hdr.writeShort(event.getDestinationAddress());
            hdr.writeShort(event.getGroupID());
            hdr.writeByte(event.getPriority());
            hdr.writeByte(OP_USER_DATA);
            hdr.writeShort(len);
            hdr.close();
        }
        catch (Exception e)
        {
            Debug.exception(this, "onPacket", e, true);
            // On a header failure nothing is sent and the event is not disposed.
            return;
        }
        hdr = null;
        send(buffer);
        // Dispose only after send has written the bytes into transmitBuffer.
        event.dispose();
    }

    /**
     * Process control packet.
     *
     * @param p control packet
     */
    private void processControl(ControlPacket p)
    {
        ProtocolBuffer buf = p.getBuffer(getAddress());
        send(buf);
        // Control packets are flushed at once instead of waiting for the batch to fill.
        transmit();
        buf.dispose();
    }

    /**
     * Send data to destination.
     *
     * @param buf content
     */
    private void send(ProtocolBuffer buf)
    {
        int len = buf.getSize();
        // Flush first when the packet would overrun the batch limit. bufferSize stays in
        // 500..1600, below the 2048-byte array.
        if (bufferOffset + len > bufferSize)
            transmit();
        buf.writeTo(transmitBuffer, bufferOffset, len);
        bufferOffset += len;
        ++stats.packetsOut;
    }

    /**
     * Transmit prepared packet to destination peer.
     */
    private void transmit()
    {
        // check if anything to send
        if (bufferOffset == 0)
            return;

        // got output stream? (yes: transmit, no: drop)
        if (out != null)
        {
            try
            {
                out.write(transmitBuffer, 0, bufferOffset);
                stats.bytesOut += bufferOffset;
            }
            catch (IOException io)
            {
                logDisconnect("transmit", io, "output exception");
                // Inside hangup this can run on the transmit thread itself. There, reason 3 takes
                // the queue.stop(false) path rather than the waiting stop.
                hangup(TransceiverEvent.REASON_ERROR);
            }
            catch (Exception e)
            {
                Debug.exception(this, "transmit", e, true);
            }
        }
        else if (DebugFlags.PACKETS.show())
            Debug.message(this, "transmit", "no output stream.");

        // note that the bits have been sent and reset buffer
        scheduler.flush();
        bufferOffset = 0;
    }

    /**
     * Invoked when a new PacketEvent is generated.
     *
     * @param event packet event
     */
    public void onPacket(PacketEvent event)
    {
        if (queue != null)
        {
            event.setSource(this);
            queue.process(event, event.getPriority());
        }
    }

    /**
     * Invoked when a new TransmitStatusEvent is generated.
     *
     * @param event transmit status event
     */
    public void onTransmitStatus(TransmitStatusEvent event)
    {
        if (queue != null)
            queue.process(event, event.getPriority());
    }

    /**
     * Invoked when a new ControlPacket is generated.
     *
     * @param p control packet
     */
    void onControlPacket(ControlPacket p)
    {
        // Control packets always go in at priority 0. Before enable, when queue is null, packets
        // and events are dropped.
        if (queue != null)
            queue.process(p, (byte)0);
    }

    /**
     * Input scanning loop.
     */
    public void run()
    {
        // Local copies keep this loop reading from the original stream after hangup nulls the
        // fields.
        Endpoint endpoint = this.endpoint;
        DataInputStream in = this.in;
        byte op;
        short len;
        ProtocolBuffer buf;
        short src, dst, group;
        byte priority;
        PacketEvent event;
        int recv;

        // read data until stopped, disabled, or exception
        while (!Thread.interrupted() && isEnabled())
        {
            // try to read packet header
            ++stats.packetsIn;
            try
            {
                // read in
                src = in.readShort();
                dst = in.readShort();
                group = in.readShort();
                priority = in.readByte();
                op = in.readByte();
                len = in.readShort();
                stats.bytesIn += HEADER_LENGTH;
            }
            catch (Throwable e)
            {
                logDisconnect("run", e, "input exception");
                hangup(TransceiverEvent.REASON_ERROR);
                break;
            }
            // Every header counts as traffic, echoes included. This resets the ping timer in
            // pingCheck and the 45 s limit in isTimedOut.
            lastMsg = System.currentTimeMillis();
            switch (op)
            {
                case OP_USER_DATA:
                    if (len > 0)
                    {
                        // allocate protocol buffer instance and read content
                        try
                        {
                            buf = ProtocolBuffer.getInstance();
                            // With HEADER_LENGTH 10, this reads len - 5 bytes at buffer offset 5.
                            // For example, len 105 reads 100 bytes. Only positive lengths reach
                            // this point. A length written above 32767 arrives negative because of
                            // the short cast in processPacket, and then no content is read.
                            buf.readFrom(in, HEADER_LENGTH - 5, len - (HEADER_LENGTH - 5));
                            // The expression reduces to len bytes.
                            stats.bytesIn += HEADER_LENGTH - 5 + len - (HEADER_LENGTH - 5);
                        }
                        catch (Throwable t)
                        {
                            logDisconnect("run", t, "input exception");
                            hangup(TransceiverEvent.REASON_ERROR);
                            continue;
                        }

                        // generate packet event
                        try
                        {
                            event = PacketEvent.newInstance(this, src, dst, group, priority, buf);
                            fireOnPacket(event);
                        }
                        catch (Exception e)
                        {
                            Debug.exception(this, "run", e, false);
                        }
                    }
                    break;

                case OP_RECEIVE_BANDWIDTH:
                    // read in
                    try
                    {
                        recv = in.readInt();
                        stats.bytesIn += 4;
                    }
                    catch (Throwable e)
                    {
                        logDisconnect("run", e, "input exception");
                        hangup(TransceiverEvent.REASON_ERROR);
                        continue;
                    }

                    // set speed
                    if (DebugFlags.BANDWIDTH.show())
                        Debug.message(this, "run", "Remote recv speed=" + recv);
                    hisRecvSpeed = recv;
                    // Order matters: updateSpeeds sets the scheduler bandwidth from min(own xmit,
                    // peer recv), and updateBufferSize then derives the batch size from that new
                    // bandwidth.
                    updateSpeeds();
                    updateBufferSize();
                    break;

                case OP_HANGUP:
                    logHangup("run", "remotely");
                    hangup(TransceiverEvent.REASON_REMOTE);
                    break;

                case OP_PING:
                    // The peer sends pings after 20 s of silence. The echo reply keeps its lastMsg
                    // fresh, and the echo case below only needs the lastMsg update above.
                    onControlPacket(new ControlPacket(OP_ECHO));
                    break;

                case OP_ECHO:
                    break;

                default:
                    Debug.error(this, "run", "Unknown opcode (" + op + ") in received packet. src: " + src + ", dst: " +
                                dst + ", grp: " + group + ", pri: " + priority + ", len: " + len);
                    break;
            }
        }

        // dispose resources and leave
        hangup(TransceiverEvent.REASON_NONE);
        endpoint = null;
        in = null;
    }

    /**
     * Get the actual maximum transmit speed for this transceiver.
     *
     * @return actual maximum transmit speed
     */
    public int getMaxXmitSpeed()
    {
        return scheduler.getBandwidth();
    }

    /**
     * Get the negotiated transmit speed for this transceiver.
     *
     * @return negotiated transmit speed
     */
    public int getNegotiatedXmitSpeed()
    {
        // Starts as 1,000,000 on both sides until set by connect and the peer's bandwidth packet.
        return Math.min(myXmitSpeed, hisRecvSpeed);
    }

    /**
     * Set the server bandwidth limit.
     *
     * @param bps server bandwidth limit (bps)
     */
    public static void setServerBandwidthLimit(int bps)
    {
        if (DebugFlags.BANDWIDTH.show())
            Debug.message(NetworkTransceiver.class, "setServerBandwidthLimit", "Server bandwidth cap=" + bps);
        serverBandwidth = bps;
        updateSpeeds();
    }

    /**
     * Update transceiver speeds. If server cap is not set, all speeds will be
     * set to their negotiated values. Otherwise the available bandwidth will
     * be allocated fairly. Transceivers which have requested and been granted
     * bandwidth in excess of the fair share will share the remaining pool of
     * bandwidth according to the percentage of their initial requests. This
     * will result in some bandwidth being unused if all transceivers would
     * have been satisfied by their fair share.
     */
    private static void updateSpeeds()
    {
        Debug.lockEnter(NetworkTransceiver.class, "updateSpeeds", "transceivers", transceivers);
        synchronized (transceivers)
        {
            // cap not active
            if (serverBandwidth <= 0)
            {
                int cur, neg;
                NetworkTransceiver tx;
                for (Iterator i = transceivers.iterator(); i.hasNext();)
                {
                    tx = (NetworkTransceiver)i.next();
                    cur = tx.scheduler.getBandwidth();
                    neg = tx.getNegotiatedXmitSpeed();
                    if (cur != neg)
                    {
                        if (DebugFlags.BANDWIDTH.show())
                            Debug.message(NetworkTransceiver.class, "updateSpeeds", "Capping tx " + tx.getName() + " at " + neg);
                        tx.scheduler.setBandwidth(neg);
                    }
                }
            }

            // cap active
            else if (!transceivers.isEmpty())
            {
                NetworkTransceiver tx;
                // Worked example: with a cap of 3,000,000 and three transceivers negotiating
                // 500,000, 1,000,000 and 3,000,000, share is 1,000,000, negotiated is 2,500,000,
                // requested is 2,000,000 and excess is 500,000. The third gets 1,000,000 +
                // (2,000,000 / 2,000,000) * 500,000 = 1,500,000, so the grants sum to the cap. The
                // isEmpty test above keeps this integer division from dividing by zero. If the cap
                // is smaller than the count, share is 0, which both helpers treat as no cap.
                int share = serverBandwidth / transceivers.size();
                int negotiated = getAllocatedBandwidth(share);
                float requested = getRequestedBandwidth(share);
                int excess = serverBandwidth - negotiated;
                int req, spd, cur;
                float ratio;
                for (Iterator i = transceivers.iterator(); i.hasNext();)
                {
                    tx = (NetworkTransceiver)i.next();
                    req = tx.getNegotiatedXmitSpeed();
                    spd = Math.min(share, req);
                    if (excess > 0 && req > share)
                    {
                        // requested can only be 0 when no transceiver asks for more than share,
                        // and then this branch never runs, so the division never sees a zero
                        // divisor.
                        ratio = (float)(req - share) / requested;
                        spd += (int)(ratio * excess);
                    }
                    cur = tx.scheduler.getBandwidth();
                    if (cur != spd)
                    {
                        if (DebugFlags.BANDWIDTH.show())
                            Debug.message(NetworkTransceiver.class, "updateSpeeds", "Capping " + tx.getName() + " at " + spd);
                        tx.scheduler.setBandwidth(spd);
                    }
                }
            }
        }
        Debug.lockLeave(NetworkTransceiver.class, "updateSpeeds", "transceivers", transceivers);
    }

    /**
     * Get the total allocated bandwidth (final concurrent scheduler speed)
     * given the specified cap for each transceiver.
     *
     * @param cap uniform limit to apply to all transceivers (0 = none)
     * @return total allocated bandwidth
     */
    private static int getAllocatedBandwidth(int cap)
    {
        // Sum of negotiated speeds, each limited to cap when cap is positive.
        int bandwidth = 0;
        int spd;
        NetworkTransceiver tx;
        for (Iterator i = transceivers.iterator(); i.hasNext();)
        {
            tx = (NetworkTransceiver)i.next();
            spd = tx.getNegotiatedXmitSpeed();
            if (cap > 0)
                spd = Math.min(spd, cap);
            bandwidth += spd;
        }
        return bandwidth;
    }

    /**
     * Get the total requested bandwidth (those granted portions of the requested
     * bandwidth that are available above and beyond the specified cap).
     *
     * @param cap uniform limit to apply to all transceivers (0 = none)
     * @return total requested bandwidth
     */
    private static int getRequestedBandwidth(int cap)
    {
        // Sum of the parts of negotiated speeds above cap, never negative per transceiver. A cap
        // of 0 sums the full speeds.
        int bandwidth = 0;
        int spd;
        NetworkTransceiver tx;
        for (Iterator i = transceivers.iterator(); i.hasNext();)
        {
            tx = (NetworkTransceiver)i.next();
            spd = tx.getNegotiatedXmitSpeed();
            if (cap > 0)
                spd = Math.max(0, spd - cap);
            bandwidth += spd;
        }
        return bandwidth;
    }

    /**
     * Return total number of bytes received (input) on all transceivers
     *
     * @return the number of bytes received.
     */
    public static long getReceivedBytes()
    {
        // Only registered transceivers are summed, so counts from ones already hung up drop out of
        // the total.
        long byteIO = 0;
        // make a copy of the registry
        NetworkTransceiver[] transceiverArray = new NetworkTransceiver[0];
        transceiverArray = (NetworkTransceiver[])transceivers.toArray(transceiverArray);
        // iterate local array
        for (int i = transceiverArray.length - 1; i >= 0; i--)
        {
            byteIO += transceiverArray[i].stats.getBytesIn();
        }
        return byteIO;
    } // getReceivedBytes(

    /**
     * Return total number of bytes transmitted (output) on all transceivers
     *
     * @return the number of bytes transmitted.
     */
    public static long getTransmittedBytes()
    {
        long byteIO = 0;
        // make a copy of the registry
        NetworkTransceiver[] transceiverArray = new NetworkTransceiver[0];
        transceiverArray = (NetworkTransceiver[]) transceivers.toArray(transceiverArray);
        // iterate local array
        for (int i = transceiverArray.length - 1; i >= 0; i--)
        {
            byteIO += transceiverArray[i].stats.getBytesOut();
        }
        return byteIO;
    } // getTransmittedBytes(

    /**
     * Return total number of packets received (input) on all transceivers
     *
     * @return the number of packets received.
     */
    public static long getReceivedPackets()
    {
        long packetIO = 0;
        // make a copy of the registry
        NetworkTransceiver[] transceiverArray = new NetworkTransceiver[0];
        transceiverArray = (NetworkTransceiver[])transceivers.toArray(transceiverArray);
        // iterate local array
        for (int i = transceiverArray.length - 1; i >= 0; i--)
        {
            packetIO += transceiverArray[i].stats.getPacketsIn();
        }
        return packetIO;
    } // getReceivedPackets(

    /**
     * Return total number of packets transmitted (output) on all transceivers
     *
     * @return the number of packets transmitted.
     */
    public static long getTransmittedPackets()
    {
        long packetIO = 0;
        // make a copy of the registry
        NetworkTransceiver[] transceiverArray = new NetworkTransceiver[0];
        transceiverArray = (NetworkTransceiver[])transceivers.toArray(transceiverArray);
        // iterate local array
        for (int i = transceiverArray.length - 1; i >= 0; i--)
        {
            packetIO += transceiverArray[i].stats.getPacketsOut();
        }
        return packetIO;
    } // getTransmittedPackets()

    /**
     * Returns the number of transceivers.
     *
     * @return the number of transceivers
     */
    public static int getTransceiverCount()
    {
        return transceivers.size();
    }

    /**
     * Check whether nothing has been received for longer than the disconnect
     * timeout; if so, mark this transceiver as disconnecting.
     *
     * @return true if timed out and not already disconnecting
     */
    public boolean isTimedOut()
    {
        boolean timedOut = false;
        synchronized (disconnectLock)
        {
            // Returns true at most once per connection, because it sets disconnecting. Later
            // calls, and calls after any hangup has begun, return false.
            if (disconnecting)
            {
                timedOut = false;
            }
            else if (System.currentTimeMillis() - lastMsg > DISCONNECT_TIMEOUT)
            {
                timedOut = true;
                disconnecting = true;
            }
        } // synchronized (disconnectLock)
        return timedOut;
    }

    /**
     * This transceiver carries its packets over a network endpoint.
     *
     * @return true
     */
    public boolean isNetwork()
    {
        return true;
    }

    /**
     * Tell if the endpoint is secured with TLS.
     *
     * @return true if the endpoint is secured
     */
    public boolean isSecure()
    {
        return EndpointSecurity.isSecure(endpoint);
    }

    /**
     * Get the name of the cipher securing the endpoint.
     *
     * @return the cipher name, or null if the endpoint is not enciphered
     */
    public String getCipher()
    {
        return EndpointSecurity.getCipher(endpoint);
    }

    /**
     * Log disconnection information if disconnection is enabled
     *
     * @param from the method from which logging is emitted
     * @param t the exception causing the disconnect
     * @param desc the description of the disconnection
     */
    private void logDisconnect(String from, Throwable t, String desc)
    {
        // Errors raised after teardown has begun are not logged.
        if (disconnecting)
            return;
        if (DebugFlags.DISCONNECTION.show())
        {
            String ip = "unknown";
            String statistics = "";
            if (endpoint != null)
            {
                InetAddress addr = endpoint.getInetAddress();
                if (addr != null)
                {
                    ip = addr.toString();
                }
            }
            if (LogFlags.STATS.show())
                statistics = " [" + stats + ']';
            if (t != null)
            {
                Debug.message(this, from, "Disconnecting " + getName() + "(" + ip + ") on " + desc + " - " + t + statistics);
            }
            else
            {
                Debug.message(this, from, "Disconnecting " + getName() + "(" + ip + ") on " + desc + statistics);
            }
        } // if
    }

    /**
     * Log hangup information if hangup is enabled
     *
     * @param from the method from which logging is emitted
     * @param side which side caused the disconnect
     */
    private void logHangup(String from, String side)
    {
        if (DebugFlags.HANGUP.show())
        {
            String ip = "unknown";
            String statistics = "";
            if (endpoint != null)
            {
                InetAddress addr = endpoint.getInetAddress();
                if (addr != null)
                {
                    ip = addr.toString();
                }
            }
            if (LogFlags.STATS.show())
                statistics = " [" + stats + ']';
            Debug.message(this, from, "User " + getName() + '(' + ip +
                          ") has been disconnected " + side +
                          statistics);
        } // if
    }

    /**
     * Update the buffer size based on the scheduler bandwidth.
     */
    private void updateBufferSize()
    {
        // NOTE: we desire each packet delivered to take no more than 1/5 of
        // a second, and all numbers are in bits format, but buffer size is
        // in bytes.
        int bSize = scheduler.getBandwidth() / 5 / 8;
        // Bits per second divided by 5 and 8 gives the bytes sendable in 1/5 s. For example,
        // 56,000 bps gives 1,400 bytes, 1,000,000 bps gives 25,000 capped to 1,600, and 9,600 bps
        // gives 240 raised to 500.
        bSize = Math.min(bSize, MAX_BUFFER_SIZE);
        bSize = Math.max(bSize, MIN_BUFFER_SIZE);
        if (DebugFlags.BANDWIDTH.show())
            Debug.message(this, "updateBufferSize", "Buffer size for " + getName() + " set to " + bSize + " bytes.");
        bufferSize = bSize;
        scheduler.setBufferSize(bSize);
    }
}
