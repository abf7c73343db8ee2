/*
 * Forwards data streamed from caches to one channel address, with one StreamInfo per stream held
 * in a map keyed by stream ID. Each StreamInfo listens on its cache, tags each buffer with the
 * stream ID and sends it on the channel. It uses an XmitWindow for flow control: it suspends its
 * listener when the window refuses data and resumes it when acks reopen the window. Raising a
 * stream's urgency quiesces it until the channel reports completion through
 * onTransmitStatusChanged.
 */
package com.dormelio.groupware.transfer;

import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.jinx.TransmitStatusEvent;
import com.dormelio.jinx.XmitWindow;
import com.dormelio.util.log.LogSupport;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class StreamProxy
{
    private Channel chnl;
    private short addr;
    private HashMap streams;

    class StreamInfo implements StreamListener
    {
        StreamCache cache;
        XmitWindow window;
        volatile byte urgency;
        long loc;
        volatile boolean quiescing;

        public StreamInfo(StreamCache c)
        {
            this.urgency = 0;
            this.quiescing = false;
            this.window = new XmitWindow(3000L, 1024, 32768);
            cache = c;
            loc = 0;
            window.setTraceFlag(XferDebug.WINDOW);
        }

        /**
         * The location is set before the listener is registered, so loc counts bytes from offset
         * f.
         */
        public void attach(long f)
        {
            loc = f;
            cache.addStreamListener(this, f);
        }

        /**
         * Setting cache to null makes streamingData skip its suspend call after disposal.
         */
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

            if(quiescing) {
                LogSupport.error(this, "streamingData", "Data received while quiescing stream");
                suspend = false;
            } else {
                int size = buf.getSize();
                // The send goes ahead even when the window is full; a false result only suspends
                // the stream after this buffer, and loc still advances by size.
                suspend = !window.xmit(size);
                loc += size;
                try {
                    DataOutputStream ostr = buf.addHeader();

                    // The stream ID is prepended as a header so the receiver can tell which stream
                    // the buffer belongs to.
                    ostr.writeInt(e.getStreamID());
                    ostr.close();
                } catch(IOException ex) {
                    LogSupport.exception(this, "streamingData", ex, true);
                    return;
                }
                cde = ChannelDataEvent.getInstance(this, addr,
                                                   (byte)6,
                                                   buf);
            }

            if(cde != null) {
                // The listener is suspended before the buffer is handed to the channel, so the
                // cache delivers nothing more until an ack or quiesce completion resumes it.
                if(suspend && cache != null)
                    cache.suspendStreamListener(this);
                // The priority rises with urgency, for example urgency 0 sends at -2 and urgency 1
                // at -1.
                chnl.onChannelData(cde, (byte)(-2 + urgency));
            }

            e.dispose();
        }

        public void streamAbort(StreamEvent e) {}

        public void ack(int nBytes)
        {
            // Resuming needs both an ack that reopens the window and no pending quiesce;
            // setQuiesced handles the quiesce case.
            boolean resume = window.ack(nBytes) && !quiescing;
            if(resume) {
                cache.resumeStreamListener(this);
            }
        }

        public void setUrgent(byte delta)
        {
            if(delta < 0) delta = 0;
            // The completion request uses the old priority, since urgency is updated only
            // afterwards, so data already queued at that level drains before setQuiesced resumes
            // the stream.
            if(!quiescing && delta > urgency) {
                quiescing = true;
                cache.suspendStreamListener(this);
                chnl.requestCompletionNotify(addr, (byte)(-2 + urgency), this);
            }
            // The new urgency is stored even when it is lower, or when a quiesce is already
            // pending.
            urgency = delta;
        }

        public void setQuiesced()
        {
            quiescing = false;
            if(window.isOpen()) {
                cache.resumeStreamListener(this);
            }
        }

        public long getLocation()
        {
            return loc;
        }
    }

    public StreamProxy(Channel ch, short uid)
    {
        streams = new HashMap();
        addr = uid;
        chnl = ch;
    }

    public void connect(TransferLibraryEntry ent)
    {
        connect(ent, -1);
    }

    /**
     * req is written ahead of the entry status; the one-argument overload passes -1 to mean no
     * request.
     */
    public void connect(TransferLibraryEntry ent, int req)
    {
        short myAddr = chnl.getConnection().getAddress();
        ChannelDataEvent e = ChannelDataEvent.getInstance(this, addr,
                                                          (byte)2);
        try {
            DataOutputStream str = e.write();
            str.writeInt(req);
            ent.encodeStatus(str, myAddr, 0);
            str.close();
        } catch(IOException ex) {
            LogSupport.exception(this, "connect", ex, true);
        }

            // Send the messsage first.
        chnl.onChannelData(e);

        // Then stream from the beginning.
        reconnect(ent, 0);
    }

    public void reconnect(TransferLibraryEntry ent, long from)
    {
        StreamCache c = ent.getCache();
        // Streams are keyed by the cache's stream ID, the same ID that ack and setUrgent look up.
        Integer key = new Integer(c.getStreamID());
        StreamInfo si = new StreamInfo(c);
        streams.put(key, si);
        si.attach(from);
    }

    public void disconnect(TransferLibraryEntry ent)
    {
        Integer key = new Integer(ent.getUID());
        StreamInfo si = (StreamInfo)streams.remove(key);
        if(si != null) si.dispose();
    }

    public void dispose()
    {
        Iterator i = streams.values().iterator();
        while(i.hasNext()) {
            StreamInfo si = (StreamInfo)i.next();
            si.dispose();
        }
    }

    public boolean isConnected(TransferLibraryEntry ent)
    {
        return streams.containsKey(new Integer(ent.getUID()));
    }

    public long getLocation(TransferLibraryEntry ent)
    {
        StreamInfo si = (StreamInfo)streams.get(new Integer(ent.getUID()));
        // -1 means no stream is attached for this entry.
        if(si == null) return -1;

        return si.getLocation();
    }

    public short getAddress()
    {
        return addr;
    }

    public void ack(int streamid, int nBytes)
    {
        Integer key = new Integer(streamid);
        StreamInfo si = (StreamInfo)streams.get(key);
        // Acks for unknown streams are ignored.
        if(si != null) si.ack(nBytes);
    }

    public void onTransmitStatusChanged(TransmitStatusEvent e)
    {
        try {
            // The context is the StreamInfo passed to requestCompletionNotify; any other context
            // throws, and the exception is swallowed.
            StreamInfo si = (StreamInfo)e.getContext();
            si.setQuiesced();
        } catch(Exception ex) {}
    }

    public void setUrgent(int streamid, byte delta)
    {
        Integer key = new Integer(streamid);
        StreamInfo si = (StreamInfo)streams.get(key);
        // The stream ID must already be registered, because unlike ack there is no null check
        // here.
        si.setUrgent(delta);
    }
}
