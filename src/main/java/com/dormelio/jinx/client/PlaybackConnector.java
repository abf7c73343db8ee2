package com.dormelio.jinx.client;

import com.dormelio.jinx.ConferenceName;
import com.dormelio.jinx.ConnectionEvent;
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
import com.dormelio.util.I18n;
import com.dormelio.util.MTPriorityQueue;
import com.dormelio.util.PriorityScheduler;
import com.dormelio.util.QueuedProcessor;
import com.dormelio.util.QueuedProcessorAdapter;
import com.dormelio.util.event.DataProvider;
import com.dormelio.util.event.URLFillErrorListener;
import com.dormelio.util.log.ExTRASupport;

import java.io.EOFException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

/****************************************************************
 * A passive, simlated connected that plays the contents of a *.vcr
 * file.
 */
public class PlaybackConnector
    extends Connector
    implements PriorityScheduler,VCRBufferListener,ExTRASupport.ExceptionListener
{
    // Constants----------------------------------------------------

    /** The maximum time between messages that can elapse before playback
        simply compresses the wait times. */
    public static final long COMPRESS_THRESHOLD = 2000;

    /** default number of milliseconds of buffered data. */
    public static final long BUFFER_MILLIS = 15000;

    /** default number of buffered messages. */
    public static final long BUFFER_MSGS = 100;

    /** minimal number of milliseconds of buffered data. */
    public static final long MIN_MILLIS = BUFFER_MILLIS / 10;

    /** Minimal number of buffered messages. */
    public static final long MIN_MSGS   = BUFFER_MSGS / 10;

    /** Interval to trigger garbage collection. */
    private static final long GC_INTERVAL   = 512 * 1024;

    private static final Runnable NO_OPERATION  = new Runnable()
        {
            public void run()
            {}
        };

    // Attributes---------------------------------------------------

    I18n i18n;

    /** source of the playback */
    private URL url                 = null;

    /** queue for playback messages */
    private MTPriorityQueue queue   = null;

    /** queue thread */
    private Thread thread           = null;

    /** VCR file  */
    private VCRFile vcr             = null;

    /** base y time used to compute wait durations */
    private volatile long timeBase  = 0;

    /** is the playback paused? */
    private volatile boolean paused = false;

    /** For pausing this is the time when the most recent pause began. */
    private volatile long suspendTime   = 0L;

    /** force time base reset? */
    private volatile boolean resetTimeBase  = false;

    /** playback rate correction */
    private float rateScale         = 1.0F;

    /** use linear or relative playback speeds? */
    private volatile boolean linear = false;

    /** are we connected? */
    private boolean connected   = false;

    /** which group do we track? (not used) */
    private short group         = 0;

    /** how much data have we sent out? */
    private long dataSent       = 0;

    /** how much buffered data is available before playback resumes */
    private long bufferMillis   = BUFFER_MILLIS;

    private long bufferMsgs     = BUFFER_MSGS;

    private long totalTime      = -1;
    private long lastTime       = -1;
    private long lastIdx        = -1;

    private long bufferTime     = -1;
    private long bufferIdx      = -1;

    private long msgTime        = -1;
    private long msgIdx         = -1;

    private volatile boolean complete   = false;
    private volatile boolean buffering  = false;
    private volatile boolean doRewind   = false;
    private volatile boolean compressing   = true;

    private ArrayList listeners = new ArrayList();

    // Setup--------------------------------------------------------

    public PlaybackConnector()
    {
        super();
        i18n = new I18n(this);
    }

    // Properties---------------------------------------------------

    public void setSource(URL src, URLFillErrorListener ufel)
        throws PlaybackException
    {
        url = src;
        vcr = new VCRFile(url, ufel);
        vcr.addVCRBufferListener(this);
        lastTime = -1;
        lastIdx = 0;
        bufferMillis = BUFFER_MILLIS;
        bufferMsgs   = BUFFER_MSGS;
        bufferTime   = -1;
        bufferIdx    = -1;
        msgTime      = -1;
        msgIdx       = -1;
        complete     = false;

        try {
            vcr.open('r');
        } catch (IOException iox) {
            throw new PlaybackException(url,
                            i18n.getString("PlaybackConnector.cannotOpen"));
        } catch (VCRException vcr) {
            throw new PlaybackException(url,
                i18n.getString(
                    "PlaybackConnector.badVerson", VCRFile.getExpectedVersion()));
        }
    }

    public ConferenceName getConferenceName()
    {
        if (vcr == null) {
            return null;
        }
        String nm = vcr.getAnnotation(" conferenceName ");
        if (nm == null) {
            return null;
        }
        return new ConferenceName(nm);
    }

    public boolean isBuffering()        { return buffering; }

    public boolean isPaused()           { return paused; }

    public void setCompression(boolean comp)    { compressing = comp; }
    public boolean isCompressing()              { return compressing; }

    /** The provided rate scales the playback rate.  Use 1.0 for normal,
        2.0 for twice playback speeed, 0.5 for half speed. */
    public void setRate(float rate)
    {
        Debug.lockEnter(this,"setRate",null,this);
        synchronized(this) {
            rateScale = rate;
            // linear is true only at exactly 1.0. Any other rate, including 0.99, turns on rate
            // scaling and always compresses long gaps.
            linear = (rateScale == 1.0);
        }
        Debug.lockLeave(this,"setRate",null,this);
    }

    /** the current playback rate scale. 1.0 = full speed. */
    public float getRate()      { return rateScale; }

    public DataProvider getRecordingIndexProvider()
    {
        if (vcr == null) {
            return null;
        }
        return vcr.getRecordingIndexProvider();
    }

    /** Returns an array of IndexEntry objects containing identifying data in the
        same order as the index frames stored in the data file. */
    public VCRFile.IndexEntry[] getRecordingIndex()
    {
        if (vcr == null) {
            return null;
        }
        return vcr.getRecordingIndex();
    }

    // Operations---------------------------------------------------

    /** Starts or restarts playback. */
    public void play()
    {
        if (vcr == null) {
            throw new IllegalStateException("Play with no source defined.");
        }

        // Resuming after pause() only resets the time base, so playback continues from the queued
        // entry without catching up the paused time.
        if (paused) {
            paused = false;
            resetTimeBase = true;
        } else if ( !isEnabled()) {
            // the queue can't be restarted so make a new one every time
            QueuedProcessor proc
                = new QueuedProcessorAdapter()
                {
                    public void process( Object o,Object o2 ) { doProcess( o ); }
                };
            queue = new MTPriorityQueue( "Playback queue",proc,this );
            resetTimeBase = true;
            msgTime = 0;
            msgIdx  = -1;
            // Starts the queue with a marker -1 entry, whose processing rewinds the file and
            // queues the first real entry.
            queue.process(new VCREntry(0,0L,0,(byte)-1));
        }
    }

    /** Stops playback. */
    public void stop()
    {
        if (queue != null) {
            // Waits up to 2000 ms for the queue to stop, then reports the recorder as disconnected
            // and clears the position so a later play() starts from the beginning.
            queue.clearAndInterrupt();
            queue.stop(false, 2000);
            queue = null;
            disconnect();
            fireConnectionStatusChanged((short)1, " recorder",
                ConnectionEvent.EOF,
                ConnectionEvent.ENABLED, ConnectionEvent.REASON_NONE, null);
            msgTime = 0;
            msgIdx  = -1;
            paused  = false;
            suspendTime     = 0L;
            resetTimeBase   = true;
            firePlaybackStatus();
        }
    }

    /** Pauses playback. Subsequently playback can be resumed by calling
        {@link #play} to resume playback. */
    public void pause()
    {
        paused = true;
        // getConnectedMillis() reports up to this moment until the time base is next reset.
        suspendTime = System.currentTimeMillis();
    }

    /** Start over. */
    public void reset()
    {
        if (queue == null) {
            // not started, this behaves like play
            play();
        } else {
            // request a rewind at the next available point.
            doRewind = true;
        }
    }

    private void connect()
    {
        if ( !connected) {
            fireConnectionStatusChanged((short)1, " recorder",
                ConnectionEvent.ESTABLISHED,
                ConnectionEvent.DISCONNECTED, ConnectionEvent.REASON_NONE, null);
            fireConnectionStatusChanged((short)1, " recorder",
                ConnectionEvent.ENABLED,
                ConnectionEvent.ESTABLISHED, ConnectionEvent.REASON_NONE, null);
            connected = true;
        }
    }

    public void disconnect()
    {
        if (connected) {
            fireConnectionStatusChanged((short)1, " recorder",
                ConnectionEvent.DISCONNECTED,
                ConnectionEvent.ENABLED, ConnectionEvent.REASON_NONE, null);
            connected = false;
        }
    }

    public short getAddress()   { return connected ? (short)1 : -32767; }

    public short getGroupID()   { return group; }

    public void setGroupID(short grp)
    {
        group = grp;
    }

    public String getName()     { return " recorder"; }

    public boolean isEnabled()  { return queue != null; }

    /** Returns the number of milliseconds the connection has been active or zero. */
    public long getConnectedMillis()
    {
        if (timeBase <= 0) {
            // suspendTime is nonzero from a pause or a buffering stall until the next time base
            // reset, which holds the reported time still.
            return 0;
        } else if (suspendTime > 0L) {
            return suspendTime - timeBase;
        } else {
            return System.currentTimeMillis() - timeBase;
        }
    }

    // Connector overides-------------------------------------------

    public void onMessage(MessageEvent msg)
    {}

    /** Force transmit status event to complete. */
    public void onTransmitStatus(TransmitStatusEvent e)
    {
        e.setTransmitComplete();
        fireOnTranmitStatus(e);
    }

    public void addPlaybackListener(PlaybackListener l)
    {
        // Copy on write: firePlaybackStatus iterates the list it read, so adding or removing
        // during a notification affects only later ones. Duplicates are ignored. An added listener
        // makes every listener get a status event.
        ArrayList newListeners = (ArrayList)listeners.clone();
        if ( !newListeners.contains(l)) {
            newListeners.add(l);
            listeners = newListeners;
            firePlaybackStatus();
        }
    }

    /** Tell the listener of errors in loading the recording. */
    public void addURLFillErrorListener(URLFillErrorListener l)
    {
        if (vcr != null) {
            vcr.addURLFillErrorListener(l);
        }
    }

    public void removeURLFillErrorListener(URLFillErrorListener l)
    {
        if (vcr != null) {
            vcr.removeURLFillErrorListener(l);
        }
    }

    public void removePlaybackListener(PlaybackListener l)
    {
        ArrayList newListeners = (ArrayList)listeners.clone();
        newListeners.remove(l);
        listeners = newListeners;
    }

    protected void firePlaybackStatus() { firePlaybackStatus(false); }

    protected void firePlaybackStatus(boolean reset)
    {
        PlaybackEvent e = new PlaybackEvent(this, totalTime, lastTime, msgTime, reset);
        Iterator i = listeners.iterator();
        while (i.hasNext()) {
            PlaybackListener l = (PlaybackListener)i.next();
            // A failing listener is logged and the rest are still notified.
            try {
                l.playbackStatus(e);
            } catch (Exception ex) {
                Debug.exception(this, "firePlaybackStatus", ex, true);
            }
        }
    }

    // PriorityScheduler overrides----------------------------------

    /** delays for playback rate */
    public long getProcessDelay(int priority,Object obj)
    {
        // Each entry's wall-clock due time is timeBase plus its recorded time. Clearing
        // resetTimeBase and suspendTime here makes this entry due now, so a pause or a buffering
        // stall is never caught up afterwards.
        VCREntry ve = (VCREntry)obj;
        long now = System.currentTimeMillis();
        if (resetTimeBase) {
            timeBase = now - ve.getTime();
            resetTimeBase = false;
            suspendTime     = 0L;
        } else if (buffering || paused) {
            // While paused or buffering, the entry is polled again every 100 ms and timeBase is
            // left alone; play() or bufferStatus() sets resetTimeBase to resume from the current
            // entry.
            return 100L;
        }

        // see how long we would normally wait
        long delay = (timeBase + ve.getTime()) - now;

        // see if we need to compress the time
        if ((compressing || !linear) && delay > COMPRESS_THRESHOLD) {
            timeBase -= (delay - COMPRESS_THRESHOLD);
            delay = COMPRESS_THRESHOLD;
        }

        // see if we need to correct the delay for replay speed
        if ( !linear && delay > 0) {
            long delta = delay;
            delay = (long)(delay / getRate());
            delta -= delay;
            timeBase -= delta;
        }

        return delay;
    }

    /** Counts the bytes of messages transmitted and nudges the
        garbage collector if necessary. */
    public void processingNotify(Object obj)
    {
        VCREntry ent = (VCREntry)obj;
        MessageEvent msg = ent.getMessage();
        if (msg == null) {
            return;
        }
        ProtocolBuffer buf = msg.getContent();
        if (buf == null) {
            return;
        }
        dataSent += buf.getSize();

        // Every 512 KiB of content passed on, asks for a collection and sleeps 250 ms on the queue
        // thread. The modulo keeps the bytes above the threshold, so 600 KiB leaves 88 KiB
        // counted.
        if (dataSent > GC_INTERVAL) {
            dataSent %= GC_INTERVAL;
            System.gc();
            try { Thread.sleep(250);} catch (InterruptedException ix) {}
        }
    }

    // private methods----------------------------------------------

    /** Processes queue entries. */
    private void doProcess( Object data )
    {
        VCREntry ve = (VCREntry)data;

        byte marker = ve.getMarker();
        // A negative time is the end marker that queueNext builds on end of file or a read
        // failure. It reports the total time as the position and stops playback.
        if (ve.getTime() < 0L) {
            // provide total time in status
            msgTime = totalTime;
            firePlaybackStatus();
            stop();
            return;
        }

        // When a rewind is pending, the current entry is dropped unplayed and queueNext(true)
        // restarts the file instead.
        if ( !doRewind) {

            msgTime = ve.getTime();
            msgIdx  = ve.getIndex();
            switch (marker) {
            case 0:
                if ( !connected) {
                    connect();
                }
                MessageEvent msg = ve.getMessage();
                if (DebugFlags.PLAYBACK.show()) {
                    Debug.message(this, "doProcess",
                        "message - " + msg);
                }
                fireOnMessage(msg);
                break;
            case 1:
                if (DebugFlags.PLAYBACK.show()) {
                    Debug.message(this, "doProcess", "Disconnect");
                }
                resetTimeBase = true;
                disconnect();
                break;
            // Marker -1 is the entry that play() queues first, so every fresh start rewinds the
            // file before reading.
            case -1:
                try {
                    vcr.reset();
                    firePlaybackStatus(true);
                } catch (Throwable t) {
                    Debug.exception(this, "doProcess", t, true,
                        "Resetting VCR file: " + vcr);
                }
                break;
            }
            firePlaybackStatus();
        }

        // doRewind is read once so the rewind done by queueNext and the cleanup below agree, even
        // if reset() sets it again meanwhile.
        boolean reset = doRewind;
        if (reset) {
            resetTimeBase = true;
        }
        queueNext(reset);
        if (reset) {
            // An empty task goes through Debug.swingInvokeAndWait before the disconnect and reset
            // status are sent.
            try { Debug.swingInvokeAndWait(NO_OPERATION); } catch (InterruptedException ix) {}
            disconnect();
            doRewind = false;
            firePlaybackStatus(true);
        }
    }

    public void bufferStatus(VCRBufferEvent e)
    {
        totalTime = e.getTotalTime();
        // Once the whole file is loaded, buffering can never start again and any pending stall
        // ends.
        if (e.getCurrentLength() == e.getTotalLength()) {
            if (buffering) {
                resetTimeBase = true;
            }
            buffering = false;
            complete = true;
            bufferTime = -1;
            bufferIdx = -1;
        }

        // Both the time and the message count must pass the marks set in queueNext before playback
        // resumes. The time base is then reset so the stall is not caught up.
        if (buffering
        &&  e.getCurrentTime() > bufferTime
        &&  e.getLastMessageIndex() > bufferIdx) {

            bufferTime = -1;
            bufferIdx = -1;

            buffering = false;
            resetTimeBase = true;
        }

        lastTime = e.getCurrentTime();
        lastIdx  = e.getLastMessageIndex();

        firePlaybackStatus();
    }

    /** Retreives the next entry from the VCR. */
    private void queueNext(boolean rewind)
    {
        if (vcr == null || !vcr.isOpen()) {
            return;
        }

        VCREntry entry;
        try {
            if (rewind) {
                vcr.reset();
            }

            // Playback-clock times just before and after the read. An entry whose time falls in
            // that window came due while the read blocked, so the time base is reset instead of
            // rushing it out.
            long t0 = System.currentTimeMillis() - timeBase;
            entry = vcr.read();
            long t1 = System.currentTimeMillis() - timeBase;

            // check to see if we need to buffer
            if (buffering || complete
            ||  (lastIdx  - entry.getIndex() >= MIN_MSGS
            &&   lastTime - entry.getTime()  >= MIN_MILLIS)) {

                // no, check to see if we need to reset timebase
                // case 1: we are waiting for a buffer event and read a message that passed while
                // we were waiting.
                // Case 2: we now have enough buffer to play and should reposition
                // to let earlier messages pass.

                if (entry.getTime() > t0 && entry.getTime() < t1)
                {
                    resetTimeBase = true;
                }
            } else {
                // too little data ahead, suspend playback until more is buffered
                buffering      = true;
                suspendTime    = System.currentTimeMillis();
                // Playback resumes once loading passes these marks. Example: an entry at 40000 ms
                // with the default 15000 gives bufferTime 55000. Each stall that is short on a
                // measure doubles that margin for the next stall. Nothing shrinks it until
                // setSource.
                bufferTime     = entry.getTime() + bufferMillis;
                bufferIdx      = entry.getIndex() + bufferMsgs;

                if (lastIdx - entry.getIndex() < MIN_MSGS)  {
                    bufferMsgs <<= 1;
                }

                if (lastTime - entry.getTime() < MIN_MILLIS) {
                    bufferMillis <<= 1;
                }
            }
        } catch (Throwable t) {
            // End of file is the normal end and is not reported. Any failure becomes the end
            // marker, so playback stops instead of hanging.
            if ( !(t instanceof EOFException)) {
                Debug.exception(this, "queueNext", t, true,
                    "Reading " + vcr);
            }
            entry = new VCREntry(-1L, -1L, -1L, (MessageEvent)null);
        }

        // stop() can set queue to null from another thread, so it is read once into a local.
        MTPriorityQueue execQueue = queue;
        if (execQueue != null) {
            if (rewind) {
                // On rewind, entries already queued from the old position are dropped before the
                // first entry after the reset.
                execQueue.clear();
            }
            execQueue.process(entry);
        }
    }

    public void exceptionReported(ExTRASupport.ExceptionEvent ev)
    {
        if (vcr != null)
        {
            final String history = vcr.getReaderHistory();
            if (history.length() > 0)
            {
                // Empty reader details are left out of the exception report.
                ev.getExtraFields().put("vcrhistory", history);
            }

            final String status = vcr.getReaderStatus();
            if (status.length() > 0)
            {
                ev.getExtraFields().put("vcrfile", status);
            }

            final String dump = vcr.dumpReadRegion(64, 1024);
            if (dump != null)
            {
                ev.getExtraFields().put("vcrdump", dump);
            }
        }
    }
}
