package com.dormelio.jinx;

import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointSecurity;
import com.dormelio.util.Debug;
import com.dormelio.util.PriorityQueue;
import com.dormelio.util.QueuedProcessor;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implements the Transceiver interface for a network connection.
 *
 * @see  Transceiver
 * @see  TransceiverAdapter
 */
public class NetworkTransceiver extends TransceiverAdapter implements Runnable {
    /** Length of the packet header */
    public static final int HEADER_LENGTH = 10;

    /** Opcode for normal user data */
    public static final byte OP_USER_DATA = 0;

    /**
     * Opcode for transmitting the client's desired receive bandwidth. A four-byte integer,
     * representing the number of bits per second that the client wants, is suffixed to the packet
     * header
     */
    public static final byte OP_RECEIVE_BANDWIDTH = 1;

    /** Opcode for a ping. */
    public static final byte OP_PING = 2;

    /** Opcode for an echo in reply to a ping. */
    public static final byte OP_ECHO = 3;

    /** Opcode for notification of imminent disconnection. */
    public static final byte OP_HANGUP = 4;

    /** The number of milliseconds to wait for transceiver to finish sending. */
    public static final int WAIT_TIME = 1000;

    /**
     * The number of milliseconds without a received message before a ping is sent.
     */
    public static final int PING_TIMEOUT = 20000;

    /**
     * Minimum amount of time to wait between sending pings.
     */
    public static final int PING_RETRY_INTERVAL = 5000;

    /**
     * The number of milliseconds without a received message before the connection is considered
     * timed out.
     */
    public static final int DISCONNECT_TIMEOUT = 45000;

    /** Multiplier used to determine effective bandwidth for half-duplex sockets. */
    private static final float HALF_DUPLEX_MOD = 0.5f;

    /** Largest transmission buffer size */
    private static final int MAX_BUFFER_SIZE = 1600;

    /** Smallest transmission buffer size */
    private static final int MIN_BUFFER_SIZE = 500;

    /** Priority adjustment interval. */
    private static final long PRIORITY_INTERVAL = 2000L;

    /** Maximum bandwidth usable by the server. */
    private static int serverBandwidth = -1;

    /** List of all active transceivers. */
    private static ArrayList transceivers = new ArrayList();

    /** The socket used for the connection of this transceiver. */
    private Endpoint endpoint = null;

    /** Input stream for receiving network packets. */
    private DataInputStream in = null;
    /** Output stream for sending network packets. */
    private OutputStream out = null;
    /** Thread used to read data from the network */
    private Thread reader = null;

    /** Priority/bandwidth queuing scheduler that determines when packets should be sent. */
    private PacketScheduler scheduler = new PacketScheduler();
    /** Multi-threaded packet queue */
    private PriorityQueue queue = null;
    /** Transceiver activity flag. */
    private volatile boolean enabled = false;
    /** The bandwidth that the client wants to negotiate for receiving. */
    private int myRecvSpeed = 1000000;
    /** The bandwidth that the client wants to use for sending. */
    private int myXmitSpeed = 1000000;
    /** The bandwidth that the remote client wants to negotiate for receiving. */
    private int hisRecvSpeed = 1000000;
    /** Synchronization lock for disconnection methods */
    private Object disconnectLock = new Object();
    /** Disconnection flag */
    private volatile boolean disconnecting = false;
    /** Buffer used when sending packets. */
    private byte[] transmitBuffer = new byte[2048];
    /** Maximum size in bytes that the output transmit buffer can grow to. */
    private int bufferSize = MAX_BUFFER_SIZE;
    /** Current size in bytes of the transmit buffer. */
    private int bufferOffset = 0;
    /** The time of the last received message */
    private volatile long lastMsg = System.currentTimeMillis();
    /** Time of the last ping sent */
    private long lastPing = lastMsg;

    /**
     * Creates a transceiver by associating it with a network connection.
     *
     * @param   ep         socket on which to connect
     * @param   id         new identifier to assign to this transceiver
     * @param   name       name to assign to this transceiver
     * @param   recvSpeed  desired bits-per-second receive speed
     * @param   sendSpeed  desired bits-per-second send speed
     */
    public void connect(Endpoint ep, short id, String name, int recvSpeed, int sendSpeed)
            throws JinxConnectionException {
        setAddress(id);
        setName(name);

        endpoint = ep;

        if (endpoint.isFullDuplex()) {
            myXmitSpeed = sendSpeed;
            myRecvSpeed = recvSpeed;
        } else {
            // On a half-duplex endpoint both directions share the line, so each requested speed is
            // halved. For example, 1,000,000 becomes 500,000.
            myXmitSpeed = (int)(sendSpeed * HALF_DUPLEX_MOD);
            myRecvSpeed = (int)(recvSpeed * HALF_DUPLEX_MOD);
        }

        disconnecting = false;
        updateBufferSize();

        if(DebugFlags.BANDWIDTH.show())
            Debug.message(this, "connect", "TX connect - myXmit=" + myXmitSpeed + ", myRecv=" +
                          myRecvSpeed );

        // Notify status change.
        fireTransceiverStatusChanged((byte) 1, (byte) 0);
    }


    /** Enables this transceiver. */
    public void enable() {
        enable(null);
    }


    /**
     * Configures the Transceiver as an active transmitter/receiver.
     *
     * @param  grp  group to which the created thread should belong
     */
    public void enable(ThreadGroup grp) {
        QueuedProcessor proc = new QueuedProcessor() {
            public void process(Object o) {
                processOutgoing(o);
            }
        };

        queue = new PriorityQueue("netXmit('" + getName() + "'," + getAddress() + ")", proc,
                                  scheduler);
        queue.setPriorityIncrementInterval(PRIORITY_INTERVAL);
        queue.setThreadGroup(grp);

        try {
            endpoint.setSoLinger(true, 10);
            endpoint.setTcpNoDelay(true);
            endpoint.setSoTimeout(DISCONNECT_TIMEOUT);
            in = new DataInputStream(new BufferedInputStream(endpoint.getInputStream()));
            out = endpoint.getOutputStream();
        } catch (IOException ex) {
            // Notify status change.
            try {
                fireTransceiverStatusChanged((byte) 3, (byte) 3);
            } catch (Exception cascade) {
                Debug.exception(this, "enable", ex, true);
            }

            // On failure the queue exists but no reader thread is created and enabled stays false.
            return;
        }

        reader =
            new Thread(grp, this, "netRecv('" + getName() + "'," + getAddress() + ")");

        // When the scheduler delays output, the idle task flushes whatever is already batched so a
        // partial batch does not sit waiting.
        queue.setIdleWhenDelayed(true);
        queue.setIdleTask(new Runnable() {
            public void run() {
                transmit();
            }
        });

        if(DebugFlags.BANDWIDTH.show())
            Debug.message(this, "enable", "Scheduler xmit speed=" + myXmitSpeed);
        // The peer's receive speed is not known yet. updateSpeeds below caps this value against
        // hisRecvSpeed, which starts at 1,000,000 until the peer reports its own.
        scheduler.setBandwidth(myXmitSpeed);
        scheduler.setBufferSize(bufferSize);

        if(DebugFlags.BANDWIDTH.show())
            Debug.message(this, "enable", "Send recv speed=" + myRecvSpeed);
        // Queued at priority 0 as the first thing this side tells the peer, before any reads
        // start.
        onControlPacket(new ControlPacket(OP_RECEIVE_BANDWIDTH, myRecvSpeed));

        Debug.lockEnter(this, "enable", "transceivers",  transceivers);
        synchronized(transceivers) {
            transceivers.add(this);
        }
        Debug.lockLeave(this, "enable", "transceivers",  transceivers);
        updateSpeeds();

        // enabled must be true before the reader starts, since run exits as soon as it sees false.
        enabled = true;
        reader.start();

        // Notify status change.
        try {
            fireTransceiverStatusChanged((byte) 2, (byte) 0);
        } catch (JinxConnectionException ex) {
            Debug.exception(this, "enable", ex, true);
        }

        // Check and show cipher setting
        if(DebugFlags.CIPHER.show()) {
            String cipher = EndpointSecurity.getCipher(endpoint);
            if (cipher == null)
                Debug.message("Channel not enciphered.");
            else
                Debug.message("Channel enciphered using " + cipher);
        }
    }


    /**
     * Halts this transceiver's network I/O and synchronously frees any allocated resources. {@inheritDoc}
     *
     * @see  Transceiver#disconnect
     */
    public void disconnect(byte reason) {
        if(DebugFlags.HANGUP.show())
            logHangup("disconnect", "locally(" + TransceiverEvent.REASONS[reason] + ")");

        hangup(reason);
    }


    /**
     * Halts this transceiver's network I/O and synchronously frees any allocated resources.
     *
     * @param  reason  reason code why this transceiver is being disconnected
     */
    private void hangup(byte reason) {
        boolean busy = false;
        boolean notify = false;
        Endpoint sock = null;

        Debug.lockEnter(this, "hangup", "disconnectLock", disconnectLock);
        synchronized (disconnectLock) {
            busy = disconnecting;
            disconnecting = true;
        }
        Debug.lockLeave(this, "hangup", "disconnectLock", disconnectLock);

        // Only the first caller gets past this check unless the reason is 4. isTimedOut also sets
        // disconnecting, so once it has returned true, only a hangup with reason 4 can tear the
        // connection down.
        if (busy && reason != 4) {
            return;
        }

        Debug.lockEnter(this, "hangup", null, this);
        synchronized (this) {
            if (endpoint != null) {
                notify = true;

                if (reader != null) {
                    reader.interrupt();
                    reader = null;
                }

                // Only reason 1 sends a hangup notice. Pending output is dropped first so the
                // notice is not stuck behind it, and stop waits up to WAIT_TIME for it to go out.
                // Every other reason stops the queue without sending anything.
                if (reason == 1 && queue != null) {
                    queue.clear();
                    onControlPacket(new ControlPacket(OP_HANGUP));
                    queue.stop((byte) 0, WAIT_TIME);
                } else if (queue != null) {
                    queue.stop(false);
                }

                // The socket is only detached here. It is force-closed at the very end, after
                // listeners have been told and the lock is released.
                sock = endpoint;
                endpoint = null;

                in = null;
                out = null;
                enabled = false;
            }
        }
        Debug.lockLeave(this, "hangup", null, this);

        if (notify) {
            Debug.lockEnter(this, "hangup", "transceivers",  transceivers);
            synchronized (transceivers) {
                transceivers.remove(this);
            }
            Debug.lockLeave(this, "hangup", "transceivers",  transceivers);
            // Removing this link frees server bandwidth, which updateSpeeds spreads over the
            // remaining links.
            updateSpeeds();

            try {
                fireTransceiverStatusChanged((byte) 3, reason);
            } catch (JinxException acceptable) {
            } catch (Exception ex) {
                Debug.exception(this, "hangup", ex, true);
            }

            Debug.lockEnter(this, "hangup", null, this);
            synchronized (this) {
                // Reset this transceiver
                setName(null);
                // The name and address are cleared only after listeners have been notified, so
                // they can still identify this transceiver.
                setAddress((short) -32767);
            }
            Debug.lockLeave(this, "hangup", null, this);
        }

        if (sock != null) {
            sock.closeForce();
        }
    }


    /**
     * Changes the connection speeds used by this connection. These are the speeds used to
     * determine the bandwidth allocated to the connection.
     *
     * @param  sendSpeed  new bits-per-second send speed
     * @param  recvSpeed  new bits-per-second receive speed
     */
    public void setConnectionSpeed(int sendSpeed, int recvSpeed) {
        if(DebugFlags.BANDWIDTH.show()) {
            Debug.message(this, "setConnectionSpeed",
                          "Setting speed to " + sendSpeed + "bps xmit, " + recvSpeed + "bps recv"
                         );
        }

        if (endpoint.isFullDuplex()) {
            myXmitSpeed = sendSpeed;
            myRecvSpeed = recvSpeed;
        } else {
            // Same half-duplex halving as in connect.
            myXmitSpeed = (int)(sendSpeed * HALF_DUPLEX_MOD);
            myRecvSpeed = (int)(recvSpeed * HALF_DUPLEX_MOD);
        }

        // The sending rate may not exceed what the peer said it can receive.
        int xmitSpeed = Math.min(myXmitSpeed, hisRecvSpeed);

        if(DebugFlags.BANDWIDTH.show())
            Debug.message(this, "setConnectionSpeed", "Scheduler xmit speed=" + xmitSpeed);
        scheduler.setBandwidth(xmitSpeed);
        // Must follow setBandwidth, because the buffer size is derived from the scheduler's
        // current bandwidth.
        updateBufferSize();

        if(DebugFlags.BANDWIDTH.show())
            Debug.message(this, "setConnectionSpeed", "Send recv speed=" + myRecvSpeed);
        onControlPacket(new ControlPacket(OP_RECEIVE_BANDWIDTH, myRecvSpeed));
    }


    /**
     * Returns the number of milliseconds since the last time a message was received.
     *
     * @return  milliseconds since last receiving a message
     */
    public long getLastMessageInterval() {
        return System.currentTimeMillis() - lastMsg;
    }


    /**
     * Check for ping time-out and respond with a ping packet.
     */
    final void pingCheck() {
        long now = System.currentTimeMillis();

        // A ping is sent only after PING_TIMEOUT (20 s) of silence and then at most once every
        // PING_RETRY_INTERVAL (5 s). That leaves several tries before DISCONNECT_TIMEOUT (45 s) is
        // reached.
        if (now - lastMsg > PING_TIMEOUT && now - lastPing > PING_RETRY_INTERVAL) {
            // Send a ping signal
            onControlPacket(new ControlPacket(OP_PING));
            lastPing = now;
        }
    }


    /**
     * Processes an outgoing queued object.
     *
     * @param  o  the queued object
     */
    final void processOutgoing(Object o) {
        if (o instanceof PacketEvent) {
            PacketEvent e = (PacketEvent)o;

            // Build final buffer
            processPacket(e);
        } else if (o instanceof ControlPacket) {
            ControlPacket p = (ControlPacket)o;

            // Build final control buffer
            processControl(p);
        } else if (o instanceof TransmitStatusEvent) {
            TransmitStatusEvent c = (TransmitStatusEvent)o;

            // Mark current location as transmit complete
            c.setTransmitComplete();
            fireTransmitComplete(c);
        } else {
            Debug.error(this, "processOutgoing", "Unknown object type '" +
                        (o.getClass().getName() + "' found in transmit queue."));
        }
    }


    /**
     * Adds a header to the given packet and buffers it for output.
     *
     * @param  event  the packet to send
     */
    private void processPacket(PacketEvent event) {
        ProtocolBuffer buffer = event.getContent();
        // The size is taken before addHeader, so the length field carries only the content size
        // and excludes the 10-byte header. The cast to short wraps any size above 32767 to a
        // negative value, and the receiver ignores user data whose length is not positive.
        short len = (short)buffer.getSize();

        // Build header
        DataOutputStream hdr = buffer.addHeader();

        try {
            hdr.writeShort(event.getSourceAddress());
            hdr.writeShort(event.getDestinationAddress());
            hdr.writeShort(event.getGroupID());
            hdr.writeByte(event.getPriority());
            hdr.writeByte(OP_USER_DATA);
            hdr.writeShort(len);
            hdr.close();
        } catch (Exception ex) {
            // If the header cannot be built, the packet is neither sent nor disposed.
            Debug.exception(this, "onPacket", ex, true);

            return;
        }

        hdr = null;

        // Buffer message
        send(buffer);

        // Dispose of packet event
        event.dispose();
    }


    /**
     * Sends the given control packet to the output stream.
     *
     * @param  p  The packet to send
     */
    private void processControl(ControlPacket p) {
        ProtocolBuffer buf = p.getBuffer(getAddress());

        // Add control message to buffer
        send(buf);

        // Transmit immediately
        transmit();
        buf.dispose();
    }


    /**
     * Buffers the given protocol buffer.
     *
     * @param  buf  buffer to send
     */
    private void send(ProtocolBuffer buf) {
        int len = buf.getSize();

        // A message that would overflow the current batch forces the batch out first. bufferSize
        // never exceeds MAX_BUFFER_SIZE, which keeps batches inside the 2048-byte array.
        if (bufferOffset + len > bufferSize) {
            transmit();
        }

        buf.writeTo(transmitBuffer, bufferOffset, len);

        bufferOffset += len;
    }


    /** Sends the contents of the transmit buffer directly to the output stream. */
    final void transmit() {
        if (bufferOffset == 0) {
            return;     // nothing to transmit
        }

        if (out != null) {
            try {
                out.write(transmitBuffer, 0, bufferOffset);
            } catch (IOException ex) {
                // Logging must come before hangup, because logDisconnect stays silent once
                // disconnecting is set.
                logDisconnect("transmit", ex, "output exception");
                hangup((byte) 3);
            } catch (Exception ex) {
                Debug.exception(this, "transmit", ex, true);
            }
        } else if(DebugFlags.PACKETS.show()) {
            Debug.message(this, "transmit", "no output stream.");
        }

        // The offset is reset even when the write failed or there is no stream, so those buffered
        // bytes are discarded rather than retried.
        scheduler.flush();
        bufferOffset = 0;
    }


    /**
     * Responds to a packet that has been received by adding it to the protocol buffer.
     *
     * @param  event  the packet event to buffer
     */
    public void onPacket(PacketEvent event) {
        // Packets offered before enable, or after the queue is gone, are silently dropped.
        if (queue != null) {
            event.setSource(this);
            queue.process(event, event.getPriority());
        }
    }


    /**
     * Responds to a transmission status by adding it to the protocol buffer.
     *
     * @param  event  the status event
     */
    public void onTransmitStatus(TransmitStatusEvent event) {
        if (queue != null) {
            queue.process(event, event.getPriority());
        }
    }


    /**
     * Processes a control packet.
     *
     * @param  p  the control packet to process
     */
    void onControlPacket(ControlPacket p) {
        if (queue != null) {
            // Control packets always use priority 0.
            queue.process(p, (byte) 0);
        }
    }


    /**
     * Reads incoming protocol buffers and creates incoming packets/transceivers from them. {@inheritDoc}
     */
    public void run() {
        // Get local references to target objects to assure safe access
        Endpoint myEndpoint = endpoint;
        // Local copies are taken because hangup nulls endpoint and in while this thread may still
        // be reading.
        DataInputStream input = in;

        // Loop
        while (!Thread.interrupted() && enabled) {
            short src;
            short dst;
            short grp;
            byte pri;
            byte op;
            short len;

            try {
                // Read header
                src = input.readShort();
                dst = input.readShort();
                grp = input.readShort();
                pri = input.readByte();
                op = input.readByte();
                len = input.readShort();
            } catch (Throwable ex) {
                // Logging must come before hangup, because logDisconnect stays silent once
                // disconnecting is set.
                logDisconnect("run", ex, "input exception");
                hangup((byte) 3);

                break;
            }

            // Any well-formed header counts as activity, echoes included. pingCheck and isTimedOut
            // both measure silence from this time.
            lastMsg = System.currentTimeMillis();

            switch (op) {
                case OP_USER_DATA:

                    if (len > 0) {
                        ProtocolBuffer buf;

                        try {
                            buf = ProtocolBuffer.getInstance();
                            // HEADER_LENGTH is 10 bytes: three shorts (src, dst, grp), two bytes
                            // (pri, op) and one short (len). The 10 header bytes have already been
                            // read, so this call asks for len - 5 body bytes at offset 5.
                            buf.readFrom(input, HEADER_LENGTH - 5, len - 5);
                        } catch (Throwable t) {
                            logDisconnect("run", t, "input exception");
                            hangup((byte) 3);

                            // Clearing enabled makes the loop condition fail after continue. The
                            // final hangup below then returns early, because disconnecting is
                            // already set and its reason is not 4.
                            enabled = false;

                            continue;
                        }

                        try {
                            PacketEvent event = PacketEvent.newInstance(this, src, dst, grp, pri,
                                                                        buf);

                            fireOnPacket(event);
                        } catch (Exception ex) {
                            Debug.exception(this, "run", ex, false);
                        }
                    }

                    break;

                case OP_RECEIVE_BANDWIDTH:
                    int recv;

                    try {
                        // The receive-bandwidth opcode carries a four-byte int in bits per second
                        // straight after the header.
                        recv = input.readInt();
                    } catch (Throwable ex) {
                        logDisconnect("run", ex, "input exception");
                        hangup((byte) 3);
                        enabled = false;
                        continue;
                    }

                    if(DebugFlags.BANDWIDTH.show())
                        Debug.message(this, "run", "Remote recv speed=" + recv);

                    hisRecvSpeed = recv;
                    // updateSpeeds runs before updateBufferSize so that the buffer size is
                    // computed from the newly capped bandwidth.
                    updateSpeeds();
                    updateBufferSize();

                    break;

                case OP_PING:
                    onControlPacket(new ControlPacket(OP_ECHO));
                    break;

                case OP_ECHO:
                    break;     // just ignore it

                case OP_HANGUP:
                    // The loop is stopped before hangup so that no further reads are attempted on
                    // the closing stream.
                    enabled = false;
                    logHangup("run", "remotely");
                    hangup((byte) 2);

                    break;

                default:
                    Debug.error(this, "run", "Unknown opcode (" + op +
                                ") in received packet. " + "src: " + src + ", " + "dst: " + dst +
                                ", " + "grp: " + grp + ", " + "pri: " + pri + ", " + "len: " +
                                len);
                    break;
            }
        }

        // Disconnecting.
        hangup((byte) 0);

        // Allow data to be garbage collected
        myEndpoint = null;
        input = null;
    }


    /**
     * Returns this transceiver's activity state.
     *
     * @return  true if the transceiver is currently sending and receiving
     */
    public boolean isEnabled() {
        return enabled;
    }


    /**
     * Returns the maximum allowed xmit speed for this transceiver.
     *
     * @return  the maximum xmit speed in bits-per- second
     */
    public int getMaxXmitSpeed() {
        return scheduler.getBandwidth();
    }


    /**
     * Returns the network-negotiated xmit speed for this transceiver.
     *
     * @return  the connection speed in bits-per-second
     */
    public int getNegotiatedXmitSpeed() {
        // Neither side may exceed the slower of this side's send speed and the peer's receive
        // speed.
        return Math.min(myXmitSpeed, hisRecvSpeed);
    }


    /**
     * Sets the maximum bandwidth available for the server.
     *
     * @param  bitsPerSecond  The server download restriction in bits-per-second
     */
    public static void setServerBandwidthLimit(int bitsPerSecond) {
        if(DebugFlags.BANDWIDTH.show())
            Debug.message(NetworkTransceiver.class, "setServerBandwidthLimit",
                          "Server bandwidth cap=" + bitsPerSecond);

        serverBandwidth = bitsPerSecond;
        updateSpeeds();
    }


    /** Updates all active transceivers to the proper real-world xmit speed. */
    private static void updateSpeeds() {
        int cur;
        int spd;
        int neg;

        Debug.lockEnter(NetworkTransceiver.class, "updateSpeeds", "transceivers",  transceivers);
        synchronized (transceivers) {
            // A cap of zero or below means the server is unlimited. Each link is then held only to
            // min(its send speed, the peer's receive speed).
            if (serverBandwidth <= 0) {
                // Server bandwidth is unlimited - we just need to cap each
                // transmitter at its requested speed.
                for (Iterator i = transceivers.iterator();  i.hasNext(); ) {
                    NetworkTransceiver tx = (NetworkTransceiver)i.next();

                    // Get current xmit speed
                    cur = tx.scheduler.getBandwidth();
                    neg = tx.getNegotiatedXmitSpeed();

                    if (cur != neg) {
                        if(DebugFlags.BANDWIDTH.show())
                            Debug.message(NetworkTransceiver.class, "updateSpeeds",
                                          "Capping tx " + tx.getName() + " at " + neg);

                        tx.scheduler.setBandwidth(neg);
                    }
                }
            } else if (!transceivers.isEmpty()) {
                // Server bandwidth is limited - we need to balance out fair
                // use based on the relative bandwidth requests.
                int share = (serverBandwidth / transceivers.size());
                // Worked example: a 300,000 bps cap with three links negotiated at 50,000, 100,000
                // and 400,000 gives share 100,000. Negotiated is 250,000, requested is 300,000 and
                // excess is 50,000. The third link gets 100,000 + (300,000 / 300,000) * 50,000 =
                // 150,000, for a total of exactly 300,000.
                int negotiated = getAllocatedBandwidth(share);
                float requested = getRequestedBandwidth(share);
                int excess = serverBandwidth - negotiated;

                for (Iterator i = transceivers.iterator();  i.hasNext(); ) {
                    NetworkTransceiver tx = (NetworkTransceiver)i.next();

                    // Start with the minimum equal share
                    int req = tx.getNegotiatedXmitSpeed();
                    spd = Math.min(share, req);

                    // Get the equal share of excess
                    // If there is leftover bandwidth
                    if (excess > 0) {
                        // And if this transmitter's request is greater
                        if (req > share) {
                            // Then add the relative portion of excess
                            float ratio = (req - share) / requested;

                            spd += (int)(ratio * excess);
                        }
                    }

                    // Get current xmit speed
                    cur = tx.scheduler.getBandwidth();

                    if (cur != spd) {
                        if(DebugFlags.BANDWIDTH.show())
                            Debug.message(NetworkTransceiver.class, "updateSpeeds", "Capping " +
                                          tx.getName() + " at " + spd);

                        tx.scheduler.setBandwidth(spd);
                    }
                }
            }
        }
        Debug.lockLeave(NetworkTransceiver.class, "updateSpeeds", "transceivers",  transceivers);
    }


    /**
     * Returns the current total of the negotiated bandwidth, each capped at the given limit.
     *
     * @param   limit  The upper limit on a per transmitter basis. If not positive, then no limit
     *      is imposed.
     *
     * @return  The current total of the negotiated transmit speeds.
     */
    private static int getAllocatedBandwidth(int limit) {
        int bandwidth = 0;

        // Not synchronized itself. The caller must hold the transceivers lock, as updateSpeeds
        // does.
        for (Iterator i = transceivers.iterator();  i.hasNext(); ) {
            NetworkTransceiver tx = (NetworkTransceiver)i.next();
            int spd = tx.getNegotiatedXmitSpeed();

            if (limit > 0) {
                spd = Math.min(spd, limit);
            }

            bandwidth += spd;
        }

        return bandwidth;
    }


    /**
     * Returns the total bandwidth requested by all transmitters beyond the given limit.
     *
     * @param   limit  The per transmitter limit above which requests are counted. If not
     *      positive, then the full requests are counted.
     *
     * @return  The total of the requested transmit speeds in excess of the limit.
     */
    private static int getRequestedBandwidth(int limit) {
        int bandwidth = 0;

        // Not synchronized itself. The caller must hold the transceivers lock, as updateSpeeds
        // does.
        for (Iterator i = transceivers.iterator();  i.hasNext(); ) {
            NetworkTransceiver tx = (NetworkTransceiver)i.next();
            int spd = tx.getNegotiatedXmitSpeed();

            if (limit > 0) {
                spd = Math.max(0, spd - limit);
            }

            bandwidth += spd;
        }

        return bandwidth;
    }


    /**
     * Checks if this transceiver has timed out.
     *
     * @return  True if the connection has timed out, false otherwise.
     */
    public boolean isTimedOut() {
        boolean timedOut = false;

        synchronized (disconnectLock) {
            if (disconnecting) {
                // Never time out if a disconnect has started
                timedOut = false;
            } else if (System.currentTimeMillis() - lastMsg > DISCONNECT_TIMEOUT) {
                timedOut = true;
                // Setting disconnecting means this reports true only once. Later calls return
                // false, and a following hangup only proceeds with reason 4.
                disconnecting = true;
            }
        }

        return timedOut;
    }


    /**
     * Writes the appropriate disconnection message to the console.
     *
     * @param  from  method from which this method is called
     * @param  t     throwable that caused the exception
     * @param  desc  description of the disconnection cause
     */
    private void logDisconnect(String from, Throwable t, String desc) {
        // Do not log disconnects multiple times
        if (disconnecting) {
            // This avoids logging the same disconnect more than once. Both callers check the flag
            // before calling hangup, which sets it.
            return;
        }

        if(DebugFlags.DISCONNECTION.show()) {
            String ip = "unknown";

            if (endpoint != null) {
                InetAddress addr = endpoint.getInetAddress();

                if (addr != null) {
                    ip = addr.toString();
                }
            }

            if (t != null) {
                Debug.message(this, from,
                              "Disconnecting " + getName() + "(" + ip + ") on " + desc + " - " + t
                             );
            } else {
                Debug.message(this, from,
                              "Disconnecting " + getName() + "(" + ip + ") on " + desc);
            }
        }
    }


    /**
     * Writes the appropriate hangup message to the console.
     *
     * @param  from  method from which this method is called
     * @param  side  description of which side hung up
     */
    private void logHangup(String from, String side) {
        if(DebugFlags.HANGUP.show()) {
            String ip = "unknown";

            if (endpoint != null) {
                InetAddress addr = endpoint.getInetAddress();

                if (addr != null) {
                    ip = addr.toString();
                }
            }

            Debug.message(this, from,
                          "User " + getName() + "(" + ip + ") has been disconnected " + side +
                          ".");
        }
    }


    /** Updates the buffer size based on the scheduler bandwidth. */
    private void updateBufferSize() {
        // Calculate bytes per fifth-of-a-second
        int bSize = scheduler.getBandwidth() / 5 / 8;

        // Limit buffer size based on safe maximum.
        bSize = Math.min(bSize, MAX_BUFFER_SIZE);

        // Ensure it is sufficient to hold a large message.
        bSize = Math.max(bSize, MIN_BUFFER_SIZE);

        if(DebugFlags.BANDWIDTH.show())
            Debug.message(this, "updateBufferSize",
                          "Buffer size for " + getName() + " set to " + bSize + " bytes.");

        bufferSize = bSize;
        scheduler.setBufferSize(bSize);
    }
}
