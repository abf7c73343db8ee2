package com.dormelio.groupware.transfer;

import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.jinx.TransmitStatusEvent;
import com.dormelio.jinx.XmitWindow;
import com.dormelio.util.Debug;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Sends cached streams to a single address over a Channel, with one StreamInfo per stream ID, each
 * flow-controlled by its own XmitWindow.
 */
public class StreamProxy
{
    /*
     * Details for a stream
     */
    class StreamInfo
        implements StreamListener
    {
        StreamCache cache;
        /**
         * Sent bytes count against this window and acks open it again. While it is full, the
         * stream stays suspended in its cache.
         */
        XmitWindow window = new XmitWindow(3000L, 1024, 32768);
        /**
         * Written by setUrgent and read by the delivering thread, hence volatile.
         */
        volatile byte urgency = 0;
        volatile boolean quiescing = false;
        /**
         * Payload bytes handed to the channel, starting at the attach offset and excluding the
         * stream-ID header.
         */
        long loc;

        public StreamInfo(StreamCache c)
        {
            cache = c;
            loc = 0;
            window.setTraceFlag(XferDebug.WINDOW);
        }

        public void attach(long f)
        {
            // Set before subscribing, because addStreamListener may deliver data at once on this
            // thread and advance loc.
            loc = f;
            cache.addStreamListener(this, f);
        }

        public void dispose()
        {
            cache.suspendStreamListener(this);
            cache.removeStreamListener(this);
            cache = null;
        }

        public void streamingData(StreamEvent e)
        {
            ProtocolBuffer buf = e.getBuffer();
            ChannelDataEvent cde = null;
            boolean suspend;

            if (quiescing) {
                // due to synchronization problems this error is expected
                // VERY rarely.  Essentially, there needs to be a lock which
                // can be used to ensure that we don't trigger the cache
                // to start firing data until we're ready for it.  Oh,
                // resumption also has to be suspended while the channel is
                // notifying it has completed transmission.  This feature
                // is used for URGENT transfer control (see below).  Anyhow,
                // this lock doesn't exist right now, so this error may be
                // logged.  We'll ignore this and pretend that it's okay.
                Debug.error(
                    this,
                    "streamingData",
                    "Data received while quiescing stream");
                suspend = false;
            } else {
                int size = buf.getSize();
                // A false result still sends this block; the stream is then suspended until an ack
                // reopens the window.
                suspend = !window.xmit(size);
                loc += size;
                // add a header indicating the tag ID.
                try {
                    // Prefixes the payload with the 4-byte stream ID, which ties each block to its
                    // stream.
                    DataOutputStream ostr = buf.addHeader();
                    ostr.writeInt(e.getStreamID());
                    ostr.close();
                } catch (IOException ex) {
                    Debug.exception(this, "streamingData", ex, true);
                    return;
                }

                cde = ChannelDataEvent.getInstance(
                    this,
                    addr,
                    (byte)6,
                    buf);
            }

            if (cde != null) {
                // Suspended before the block reaches the channel, so no further block is read
                // while this one is queued. cache is null after dispose().
                if (suspend && cache != null) {
                    // suspend this stream until more data is acknowledged.
                    // this should result in the stream being resumed through
                    // an acknowledgment which will arrive in short order.
                    cache.suspendStreamListener(this);
                }

                // The channel doesn't need to do anything with this message
                // when it's transmitted.
                chnl.onChannelData(cde, (byte)(urgency - 2));
            }

            e.dispose();
        }

        public void streamAbort(StreamEvent e)
        {}

        /**
         * Called to acknowledge receipt of some message block(s).
         */
        public void ack(int nBytes)
        {
            // While quiescing, the resume is left to setQuiesced().
            boolean resume = window.ack(nBytes) && !quiescing;
            if (resume) {
                cache.resumeStreamListener(this);
            }
        }

        /**
         * Called to set a new urgency.
         */
        public void setUrgent(byte delta)
        {
            // Negative urgency is treated as 0.
            if (delta < 0) {
                delta = 0;
            }

            // Raising urgency first lets data queued at the old level drain. The stream stays
            // suspended until the channel calls back through onTransmitStatusChanged. Lowering
            // urgency does not quiesce.
            if (!quiescing && delta > urgency) {
                // wait for current data to go before moving on
                quiescing = true;
                cache.suspendStreamListener(this);
                chnl.requestCompletionNotify(
                    addr,
                    (byte)(urgency - 2),
                    this);
            }

            urgency = delta;
        }

        /**
         * Called from the Channel we're registered with.
         */
        public void setQuiesced()
        {
            quiescing = false;
            // If the window is still full, the next ack resumes the stream instead.
            if (window.isOpen()) {
                cache.resumeStreamListener(this);
            }
        }

        public long getLocation()
        {
            return loc;
        }
    }

    private Channel chnl;
    private short addr;
    private HashMap streams = new HashMap();

    /**
     * Create a new <code>StreamProxy</code> which is associated with a
     * <code>Channel</code>.
     */
    public StreamProxy(Channel ch, short uid)
    {
        addr = uid;
        chnl = ch;
    }

    /**
     * Connect a stream.
     */
    public void connect(TransferLibraryEntry ent)
    {
        connect(ent, -1);
    }

    /**
     * Set up transmission of a TransferLibraryEntry.
     */
    public void connect(TransferLibraryEntry ent, int req)
    {
        short myAddr = chnl.getConnection().getAddress();

        ChannelDataEvent e = ChannelDataEvent.getInstance(
            this,
            addr,
            (byte)2);

        try {
            DataOutputStream str = e.write();
            str.writeInt(req);
            // The status message is queued before reconnect() attaches the cache, so it goes ahead
            // of any data. An encoding failure is logged and the message is still sent.
            ent.encodeStatus(str, myAddr, 0L);
            str.close();
        } catch (IOException ex) {
            Debug.exception(this, "connect", ex, true);
        }

        chnl.onChannelData(e);

        // now kick off the actual transfer.
        reconnect(ent, 0);
    }

    /**
     * Reconnect an interrupted stream.
     * @param ent must be a TransferLibraryEntry which points to a valid cache.
     * @param from is the location to start from.
     */
    public void reconnect(TransferLibraryEntry ent, long from)
    {
        StreamCache c = ent.getCache();
        Integer key = new Integer(c.getStreamID());

        StreamInfo si = new StreamInfo(c);
        // Registered before attach(), because attach may deliver data at once and acks find the
        // stream through this map.
        streams.put(key, si);

        si.attach(from);
    }

    /**
     * Disconnect a stream.
     */
    public void disconnect(TransferLibraryEntry ent)
    {
        Integer key = new Integer(ent.getUID());
        StreamInfo si = (StreamInfo)streams.remove(key);
        if (si != null) {
            si.dispose();
        }
    }

    /**
     * Dispose.
     */
    public void dispose()
    {
        Iterator i = streams.values().iterator();
        while (i.hasNext()) {
            StreamInfo si = (StreamInfo)i.next();
            si.dispose();
        }
    }

    /**
     * Return connection status.
     */
    public boolean isConnected(TransferLibraryEntry ent)
    {
        return streams.containsKey(new Integer(ent.getUID()));
    }

    /**
     * Return the length sent so far for a given stream, or
     * -1 if it isn't connected.
     */
    public long getLocation(TransferLibraryEntry ent)
    {
        StreamInfo si = (StreamInfo)streams.get(new Integer(ent.getUID()));
        if (si == null) {
            return -1;
        } else {
            return si.getLocation();
        }
    }

    /**
     * Return the address we're communicating with.
     */
    public short getAddress()
    {
        return addr;
    }

    /**
     * Pass on an ack.
     */
    public void ack(int streamid, int nBytes)
    {
        StreamInfo si = (StreamInfo)streams.get(new Integer(streamid));
        if (si != null) {
            si.ack(nBytes);
        }
    }

    /**
     * Trigger an event when the transmit status gets set for an event.
     */
    public void onTransmitStatusChanged(TransmitStatusEvent e)
    {
        try {
            // The context is the StreamInfo passed to requestCompletionNotify. Any other context,
            // or any failure, is ignored.
            StreamInfo si = (StreamInfo)e.getContext();
            si.setQuiesced();
        } catch (Exception ex) {
        }
    }

    public void setUrgent(int streamid, byte delta)
    {
        StreamInfo si = (StreamInfo)streams.get(new Integer(streamid));
        si.setUrgent(delta);
    }
}
