package com.dormelio.jinx.client;

import com.dormelio.jinx.Connector;
import com.dormelio.jinx.DebugFlags;
import com.dormelio.jinx.MessageEvent;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.jinx.TransmitStatusEvent;
import com.dormelio.jinx.VCRBufferEvent;
import com.dormelio.jinx.VCRBufferListener;
import com.dormelio.jinx.VCREntry;
import com.dormelio.jinx.VCRException;
import com.dormelio.jinx.VCRFile;
import com.dormelio.util.Debug;
import com.dormelio.util.PriorityQueue;
import com.dormelio.util.PriorityScheduler;
import com.dormelio.util.QueuedProcessor;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A PlaybackConnector mostly implements the Connector getters, reporting that
 * the application is connected, and replays the messages of a recording.
 */
public class PlaybackConnector extends Connector
    implements PriorityScheduler, VCRBufferListener
{
    // Class constants
    // ----------------------------------------------------------------------

    /** Maximum delay to wait before next message if compressing */
    public static final long COMPRESS_THRESHOLD = 2000L;

    /** Target number of milliseconds of buffer data to build up */
    public static final long BUFFER_MILLIS = 15000L;

    /** Target number of messages of buffer data to build up */
    public static final long BUFFER_MSGS = 100L;

    /** Minimum number of milliseconds of buffer data to allow */
    public static final long MIN_MILLIS = 1500L;

    /** Minimum number of messages of buffer data to allow */
    public static final long MIN_MSGS = 10L;

    /** Number of payload bytes sent between garbage collections */
    private static final long GC_INTERVAL = 524288L;

    // Long term data written during operation - private fields
    // ----------------------------------------------------------------------

    /** File URL of source for messages */
    private URL url = null;

    /** Queue for scheduling messages */
    private PriorityQueue queue = null;

    /** Thread currently active with the PriorityQueue */
    private Thread thread = null;

    /** File of messages from previous recording */
    private VCRFile vcr = null;

    /** Relative time   base we are playing from */
    private volatile long timeBase = 0;

    /** If true, playback is paused */
    private volatile boolean paused = false;

    /** If true, we need to reset time base */
    private volatile boolean resetTimeBase = false;

    /** Clock scale for playback */
    private float rateScale = 1.0f;

    /** Linear transfer rate (same as clock scale is 1.0) */
    private volatile boolean linear = false;

    /** True while connected to the data stream */
    private boolean connected = false;

    /** Group id to use as source */
    private short group = -32767;

    /** Total bytes of "payload" data sent */
    private long dataSent = 0;

    // Short term / intermediate data used during operation - private fields
    // ----------------------------------------------------------------------

    /** Time in millis to buffer before resuming */
    private long bufferMillis = BUFFER_MILLIS;

    /** time in messages to buffer before resuming */
    private long bufferMsgs = BUFFER_MSGS;

    /** Last seen total time in millis */
    private long totalTime = -1L;

    /** Last seen message time in millis */
    private long lastTime = -1L;

    /** Index of last seen message */
    private long lastIdx = -1L;

    /** Time for which we are buffering */
    private long bufferTime = -1L;

    /** Index for which we are buffering */
    private long bufferIdx = -1L;

    /** Time of the last message entry received, -1 if none */
    private long msgTime = -1L;

    /** Index of the last message entry received, -1 if none */
    private long msgIdx = -1L;

    // Flag values - volatile
    // ----------------------------------------------------------------------

    /** Flag signalling that recording is done */
    private volatile boolean complete = false;

    /** Flag signalling we are building playback buffer */
    private volatile boolean buffering = false;

    /** Flag signalling we are rewinding */
    private volatile boolean doRewind = false;

    /** Flag signalling we are compressing time */
    private volatile boolean compressing = true;

    // Listeners - private fields - protected by read mostly
    // ----------------------------------------------------------------------

    /** Listeners for changes in the state of the playback */
    private ArrayList listeners = new ArrayList();

    // Public API - methods related to playback files
    // ----------------------------------------------------------------------

    /**
     * Sets the source of playback messages.
     *
     * @params source of messages for playback
     * @throws PlaybackException if the source can't be opened for playback
     */
    public void setSource(URL source)
        throws PlaybackException
    {
        // Replaces any earlier source. Only the buffer listener on the new file is registered
        // here.
        url = source;

        this.vcr = new VCRFile(this.url);
        this.vcr.addVCRBufferListener(this);

        this.lastTime = -1L;
        // The last seen index starts at 0 while the time starts at -1, so the first read still
        // looks short and starts buffering.
        this.lastIdx = 0L;

        // Restore the default buffer targets, since queueNext may have doubled them for an earlier
        // source.
        this.bufferMillis = BUFFER_MILLIS;
        this.bufferMsgs = BUFFER_MSGS;

        this.bufferTime = -1L;
        this.bufferIdx = -1L;

        this.msgTime = -1L;
        this.msgIdx = -1L;

        this.complete = false;

        try
        {
            // Opened with 'r'. Any I/O failure and any VCRException are both reported as
            // PlaybackException.
            this.vcr.open('r');
        }
        catch (IOException ex)
        {
            throw new PlaybackException(this.url, "Unable to open recording.");
        }
        catch (VCRException e)
        {
            throw new PlaybackException(this.url, "Recording is not a version 1.1 VCR file.");
        }
    }

    /**
     * Returns true if playback is waiting for the buffer to build
     */
    public boolean isBuffering()
    {
        return this.buffering;
    }

    /**
     * Returns true if playback is paused
     */
    public boolean isPaused()
    {
        return this.paused;
    }

    /**
     * Sets whether playback compresses no-activity periods automatically
     *
     * @param comp true for compression mode
     */
    public void setCompression(boolean comp)
    {
        this.compressing = comp;
    }

    /**
     * Returns true if playback compresses no-activity periods automatically
     */
    public boolean isCompressing()
    {
        return this.compressing;
    }

    /**
     * Sets the playback clock rate. A rate of 1.0 plays in real time; any
     * other rate scales the delays between messages.
     */
    public void setRate(float rate)
    {
        // rateScale and linear are set together under the lock. linear is true only for exactly
        // 1.0f; any other value makes getProcessDelay scale and compress.
        Debug.lockEnter(this, "setRate", null, this);
        synchronized (this)
        {
            this.rateScale = rate;
            this.linear = (this.rateScale == 1.0f);
        }
        Debug.lockLeave(this, "setRate", null, this);
    }

    /**
     * Returns the playback clock rate.
     */
    public float getRate()
    {
        return this.rateScale;
    }

    /**
     * Plays messages from the current position. If the playback is currently
     * paused, resumes from the current position. If this is called when playback
     * is not paused or ongoing, it starts with the first message. This can be
     * used to resume playback after a stream is completed.
     */
    public void play()
    {
        if (null == this.vcr)
            throw new IllegalStateException("Play with no source defined.");

        // If playback is already running and not paused, this does nothing.
        if (this.paused)
        {
            this.paused = false;
            // The next getProcessDelay re-anchors the clock, so time spent paused is skipped
            // rather than caught up.
            this.resetTimeBase = true;
        }
        else if (!isEnabled())
        {
            QueuedProcessor proc = new QueuedProcessor()
            {
                public boolean isPreemptive()
                {
                    return false;
                }

                public void process(Object obj)
                {
                    doProcess(obj);
                }

                public String getThreadName(Object obj)
                {
                    return "Playback ";
                }
            };

            // Only one entry is in the queue at a time: this call queues the first entry, and each
            // doProcess queues the one after it.
            this.queue = new PriorityQueue("Playback queue", proc, this);
            this.resetTimeBase = true;

            // msgIdx -1 means no entry has been played yet.
            this.msgTime = 0L;
            this.msgIdx = -1L;

            // Rewinds the file, so a fresh play always starts at the first entry.
            queueNext(true);
        }
    }

    /**
     * Stops the playback and clears any pending messages. Disconnects
     * the connection.
     */
    public void stop()
    {
        // Acts only while a queue exists, so calling this again does nothing.
        if (null != this.queue)
        {
            this.queue.stop();
            this.queue = null;

            disconnect();

            // Reported even when disconnect() sent nothing because no connection was open.
            fireConnectionStatusChanged((short) 1, " recorder",
                    (byte) 4, (byte) 0, null);

            this.msgTime = 0L;
            this.msgIdx = -1L;

            this.paused = false;
            this.resetTimeBase = true;

            firePlaybackStatus();
        }
    }

    /**
     * Pauses the playback if it is running. When -paused- the time base
     * for message playback is adjust so that at the next play(), real time
     * playback is resumed from the current position.
     */
    public void pause()
    {
        // Only sets the flag. getProcessDelay then re-checks every 100 ms until play() clears it.
        this.paused = true;
    }

    /**
     * Resets the playback to the beginning of the recording
     */
    public void reset()
    {
        // While playing, the rewind happens in doProcess once the current entry has been played.
        if (null == this.queue)
            play();
        else
            this.doRewind = true;
    }

    // Connection related - private methods
    // ----------------------------------------------------------------------

    /**
     * Connect the playback network level connection
     */
    private void connect()
    {
        if (!this.connected)
        {
            // The two status changes are always sent in this order, and only on the first connect.
            fireConnectionStatusChanged((short) 1, " recorder",
                    (byte) 1, (byte) 0, null);

            fireConnectionStatusChanged((short) 1, " recorder",
                    (byte) 2, (byte) 0, null);

            this.connected = true;
        }
    }

    /**
     * Disconnect the playback network level connection
     */
    public void disconnect()
    {
        if (this.connected)
        {
            fireConnectionStatusChanged((short) 1, " recorder",
                    (byte) 3, (byte) 0, null);

            this.connected = false;
        }
    }

    // Public API - methods for Connector getters
    // ----------------------------------------------------------------------

    public short getAddress()
    {
        return (short) 1;
    }

    public short getGroupID()
    {
        return this.group;
    }

    public void setGroupID(short grp)
    {
        this.group = grp;
    }

    public String getName()
    {
        return " recorder";
    }

    public boolean isEnabled()
    {
        return (null != this.queue);
    }

    public long getConnectedMillis()
    {
        // timeBase stays 0 until getProcessDelay first anchors it.
        if (this.timeBase <= 0)
            return 0;

        // timeBase is wall time minus recording time, so this gives the current position in the
        // recording, not time since connect.
        return System.currentTimeMillis() - this.timeBase;
    }

    // Public API - Connector send and receieve methods
    // ----------------------------------------------------------------------

    /**
     * Ignore the message. We can't send messages in playback mode.
     */
    public void onMessage(MessageEvent msg)
    {
    }

    /**
     * Marks the transmission as complete and passes the status on.
     */
    public void onTransmitStatus(TransmitStatusEvent e)
    {
        // Nothing is being "transmitted", so report it as done
        e.setTransmitComplete();
        fireOnTranmitStatus(e);
    }

    // Listener list managment - public API
    // ----------------------------------------------------------------------

    public void addPlaybackListener(PlaybackListener l)
    {
        // Copy-on-write: firePlaybackStatus iterates a snapshot without locking, and changes
        // replace the whole list. A listener added twice is stored once.
        ArrayList newListeners = (ArrayList)this.listeners.clone();

        // Only need to add if not already in the list
        if (!newListeners.contains(l))
        {
            newListeners.add(l);
            this.listeners = newListeners;

            // Tell the new listener everything we know...
            firePlaybackStatus();
        }
    }

    public void removePlaybackListener(PlaybackListener l)
    {
        ArrayList newListeners = (ArrayList)this.listeners.clone();
        newListeners.remove(l);
        this.listeners = newListeners;
    }

    protected void firePlaybackStatus()
    {
        PlaybackEvent e = new PlaybackEvent(this, this.totalTime, this.lastTime, this.msgTime);
        Iterator i = this.listeners.iterator();

        while (i.hasNext())
        {
            PlaybackListener l = (PlaybackListener)i.next();

            // An exception from one listener is logged and the rest are still notified.
            try
            {
                l.playbackStatus(e);
            }
            catch (Exception ex)
            {
                Debug.exception(this, "firePlaybackStatus", ex, true);
            }
        }
    }

    // Implementation of PriorityScheduler interface methods
    // ----------------------------------------------------------------------

    /**
     * Get the relative delay in milliseconds to the time when this message
     * should be included in the queue. The message is delayed until system
     * time is message time minus conection time.
     */
    public long getProcessDelay(int priority, Object obj)
    {
        VCREntry tm = (VCREntry)obj;
        long now = System.currentTimeMillis();

        // If we have been stopped, then reset the timer base parameters
        if (this.resetTimeBase)
        {
            // Re-anchor so that this entry is due right now (delay 0).
            this.timeBase = now - tm.getTime();
            this.resetTimeBase = false;
        }
        // Check again shortly while we are paused or buffering...
        else if (this.buffering || this.paused)
        {
            // Keep polling without moving the clock. The entry stays queued until buffering ends
            // or play() resumes.
            return 100L;
        }

        // Delay until the entry's recorded time on the playback clock. It is negative if the entry
        // is already late.
        long delay = (this.timeBase + tm.getTime()) - now;

        // If the delay is too long, move the time base forward so that
        //  the delay is capped at COMPRESS_THRESHOLD
        if ((this.compressing || !this.linear) && (delay > COMPRESS_THRESHOLD))
        {
            this.timeBase -= (delay - COMPRESS_THRESHOLD);
            delay = COMPRESS_THRESHOLD;
        }

        // If clock is not linear, scale the time...
        if (!this.linear && (delay > 0))
        {
            long delta = delay;

            // Example: delay 2000 at rate 2.0 gives 1000. timeBase then moves back 1000 as well,
            // so later entries keep the same scaled spacing.
            delay = (long)(delay / getRate());

            // Reset the timebase so that we keep a correct view for
            //  for the skipped time...
            delta -= delay;
            this.timeBase -= delta;
        }

        return delay;
    }

    /**
     * Called once it has been determined this object can be processed.
     */
    public void processingNotify(Object obj)
    {
        VCREntry ent = (VCREntry)obj;
        MessageEvent msg = ent.getMessage();

        if (null == msg)
            return;

        ProtocolBuffer buf = msg.getContent();

        if (null == buf)
            return;

        // Counts content bytes of entries that are about to be processed. Entries without a
        // message or content are skipped.
        this.dataSent += buf.getSize();

        if (this.dataSent > GC_INTERVAL)
        {
            // GC_INTERVAL is 512 KiB. The modulo keeps the overshoot, so 524300 bytes leaves 12
            // counted toward the next pause.
            this.dataSent %= GC_INTERVAL;

            // Sleep and gc to make some extra room
            System.gc();
            // Blocks the processing thread for 250 ms, which delays playback.
            try { Thread.sleep(250L); } catch (InterruptedException e) {}
        }
    }

    /**
     * Do the actual playback now
     */
    final void doProcess(Object data)
    {
        VCREntry tm = (VCREntry)data;
        byte marker = tm.getMarker();

        // This is sort of a "magic" message that indicates end-of-stream
        if (tm.getTime() < 0L)
        {
            // Report the position as the end of the recording before stopping.
            this.msgTime = this.totalTime;
            firePlaybackStatus();
            stop();
            return;
        }

        this.msgTime = tm.getTime();
        this.msgIdx = tm.getIndex();

        switch (marker)
        {
            // Message
            case 0:
            {
                // Connects lazily on the first message, including after a disconnect marker or a
                // rewind.
                if (!this.connected)
                    connect();

                MessageEvent msg = tm.getMessage();

                if (DebugFlags.PLAYBACK.show())
                    Debug.message(this, "doProcess", "message - " + msg);

                fireOnMessage(msg);
                break;
            }

            // Disconnect
            case 1:
            {
                if (DebugFlags.PLAYBACK.show())
                    Debug.message(this, "doProcess", "Disconnect");

                // The next entry is played immediately instead of waiting out the recorded gap
                // after the disconnect.
                this.resetTimeBase = true;
                disconnect();
                break;
            }

            // Ignore other markers
        }

        firePlaybackStatus();
        // doRewind is read once, so the rewind and the disconnect below use the same value even if
        // reset() runs in between.
        boolean reset = this.doRewind;

        if (reset)
            this.resetTimeBase = true;

        queueNext(reset);

        if (reset)
        {
            disconnect();
            this.doRewind = false;
        }
    }

    // VCRBufferListener related - public API
    // ----------------------------------------------------------------------

    /**
     * Watch how the buffering is going so we know when we need to play
     */
    public void bufferStatus(VCRBufferEvent e)
    {
        // Called as the recording loads, and updates the state queueNext uses to decide when to
        // buffer.
        this.totalTime = e.getTotalTime();

        // If we are at the end, raise the flag for end of buffering...
        if (e.getCurrentLength() == e.getTotalLength())
        {
            if (this.buffering)
                this.resetTimeBase = true;

            this.buffering = false;
            this.complete = true;

            this.bufferTime = -1L;
            this.bufferIdx = -1L;
        }

        // If we are buffering but we are past the buffer time and
        //   index amount then flip the flag...
        if ((this.buffering) &&
            ((e.getCurrentTime() > this.bufferTime) &&
             (e.getLastMessageIndex() > this.bufferIdx)))
        {
            this.bufferTime = -1L;
            this.bufferIdx = -1L;

            this.buffering = false;

            // Playback resumes from the next entry rather than rushing through entries that came
            // due while waiting.
            this.resetTimeBase = true;
        }

        this.lastTime = e.getCurrentTime();
        this.lastIdx = e.getLastMessageIndex();

        firePlaybackStatus();
    }

    // Internal utility methods
    // ----------------------------------------------------------------------

    /**
     * Try to get the next message and queue it up if it should be done
     *  as part of normal log playback.
     */
    private void queueNext(boolean rewind)
    {
        if ((null != this.vcr) && this.vcr.isOpen())
        {
            VCREntry entry;

            try
            {
                if (rewind)
                    this.vcr.reset();

                // t0 and t1 bracket the read in recording time, to find entries that came due
                // while the read was blocking.
                long t0 = System.currentTimeMillis() - this.timeBase;

                entry = this.vcr.read();

                long t1 = System.currentTimeMillis() - this.timeBase;

                // If we are not currently buffering, and we are not done
                //  and the amount of buffer left is small, then we initiate
                //  buffering...
                if (!this.buffering && !this.complete &&
                    ((this.lastIdx - entry.getIndex() < MIN_MSGS) ||
                     (this.lastTime - entry.getTime() < MIN_MILLIS)))
                {
                    this.buffering = true;

                    // The wait lasts until the loaded data reaches this entry plus the current
                    // targets.
                    this.bufferTime = entry.getTime() + this.bufferMillis;
                    this.bufferIdx = entry.getIndex() + this.bufferMsgs;

                    // If the buffer was short, up the need next time...
                    if (this.lastIdx - entry.getIndex() < MIN_MSGS)
                        this.bufferMsgs <<= 1;

                    if (this.lastTime - entry.getTime() < MIN_MILLIS)
                        this.bufferMillis <<= 1;
                }
                else if ((entry.getTime() > t0) && (entry.getTime() < t1))
                {
                    // If this entry came due while we were reading it,
                    // then reset the time base
                    this.resetTimeBase = true;
                }
            }
            catch (IOException ex)
            {
                // This synthetic entry has time -1, which doProcess treats as end of stream.
                entry = new VCREntry(-1L, -1L, -1L, null);
            }

            // stop() may null the field from another thread, so it is read once here. If it is
            // gone, the entry is dropped.
            PriorityQueue execQueue = this.queue;

            if (null != execQueue)
                execQueue.process(entry);
        }
    }
}
