package com.dormelio.groupware.audio.telephony;

import com.dormelio.framework.imps.Imps;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.AudioProtocol;
import com.dormelio.groupware.audio.AudioTuning;
import com.dormelio.groupware.audio.ecelp.ECELPCodec;
import com.dormelio.groupware.audio.module.ReceiveQueue;
import com.dormelio.groupware.audio.module.TransmitQueue;
import com.dormelio.groupware.audio.resampler.Resampler;
import com.dormelio.groupware.audio.utils.AudioFileLoader;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxChannelException;
import com.dormelio.jinx.JinxProtocol;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Resource;
import com.dormelio.util.SimpleStack;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.TreeMap;

public
class TelephonyBridge
{

    //----------------------------------------------------------------------------
    // CLASSES
    //----------------------------------------------------------------------------

    // A slice of queued audio samples.
    //
    private static class SampleData {

        //----------------------------------------------------------------
        // INSTANCE VARIABLES
        //----------------------------------------------------------------

        public short[] dataBuf;
        public int dataLen;
        public int dataOff;

        //----------------------------------------------------------------
        // CONSTRUCTORS
        //----------------------------------------------------------------

        public
        SampleData(short[] dataBuf, int dataOff, int dataLen)
        {
            this.dataBuf = dataBuf;
            this.dataOff = dataOff;
            this.dataLen = dataLen;
        }

    }  // SampleData

    //----------------------------------------------------------------------------
    // CONSTANTS
    //----------------------------------------------------------------------------

    // Outgoing gain tuning
    //
    private static final double GAIN_DEFAULT = 1.0;
    /**
     * About 6.31, or +16 dB.
     */
    private static final double GAIN_MAX = Math.pow(10.0, 0.8);
    /**
     * About 0.063, or -24 dB.
     */
    private static final double GAIN_MIN = Math.pow(10.0, -1.2);
    private static final double GAIN_STEP_CNT = AudioTuning.telephonyGainStepCnt.getIntValue();
    /**
     * The steps split a factor of 100 evenly, and GAIN_MAX / GAIN_MIN is exactly 10^2. So
     * GAIN_STEP_CNT steps span the whole range. For example, a step count of 10 gives a factor of
     * about 1.585 per step.
     */
    private static final double GAIN_STEP_FACTOR = Math.pow(10.0, 2.0 / GAIN_STEP_CNT);

    // The maximum amount of time the feeder thread waits for new work before
    // checking again.
    //
    private static final long MAX_WAIT_MILLIS = 1000L;

    // Backlog thresholds (in milliseconds) for the reported backlog status.
    //
    private static final int MEDIUM_BACKLOG_LIMIT = 8 * 1000;  // 8 seconds
    /**
     * Marks no assigned talker index. fireChannelData rejects it as a stream index.
     */
    private static final int NULL_TALKER_INDEX = -1;
    private static final int SMALL_BACKLOG_LIMIT = 3 * 1000;  // 3 seconds
    private static final int STATUS_UNKNOWN = -1;
    private static final int TELEPHONY_FRAME_MILLIS = 20;
    private static final int TELEPHONY_SAMP_RATE = 8000;
    private static final int CODEC_FRAME_LEN = 160;
    /**
     * At 8000 Hz, a 160-sample frame lasts 20 ms, which matches TELEPHONY_FRAME_MILLIS.
     */
    private static final int CODEC_SAMP_RATE = 8000;

    // Talker indexes cover the telephony and VoIP talkers; the queue just past
    // them (ANNOUNCEMENT_INDEX) holds announcements and alerts.
    private static final int MAX_TEL_TALKERS_LIMIT = 2;
    private static final int MAX_VOIP_TALKERS_LIMIT = 32;
    /**
     * Marks a free slot in talkerAddrs. addTalker and removeTalker reject it as a real address.
     */
    private static final short NULL_ADDRESS = -32767;
    private static final int TELEPHONY_FRAME_LEN = CODEC_FRAME_LEN;
    private static final int MAX_TALKERS_LIMIT = MAX_TEL_TALKERS_LIMIT + MAX_VOIP_TALKERS_LIMIT;
    /**
     * Index 34 is one past the last talker. Every per-queue array is sized MAX_TALKERS_LIMIT + 1
     * to include it.
     */
    private static final int ANNOUNCEMENT_INDEX = MAX_TALKERS_LIMIT;

    // For evaluating backlog status.
    //
    private int backlogStatus = STATUS_UNKNOWN; // last backlog status sent to client
    private Channel channel;                    // eLive audio channel
    private boolean channelUp = false;          // channel up/down state

    //----------------------------------------------------------------------------
    // INSTANCE VARIABLES
    //----------------------------------------------------------------------------

    // User Agent audio.
    //
    private Client client;        // Client object
    private ClientList clients;   // This conference's clients
    private LightweightTimer // For periodically evaluating backlog status
        evaluateBacklogStatusTimer = null;

    private boolean // Is "evaluateBacklogStatusTimer" running?
        evaluateBacklogStatusTimerRunning = false;

    // For synchronizing audio output threads in this class.
    private Object feederLock = new Object();

    private Thread feederThread = null;  // Teleconference audio output thread
    private boolean // This user agent has the floor to talk?
        haveTheFloor = false;

    private short[] mixedBuf = new short[TELEPHONY_FRAME_LEN]; // Outgoing audio mix output buffer
    private int[] mixingBuf = new int[TELEPHONY_FRAME_LEN];    // Outgoing audio mix buffer

    private volatile int myTalkerIdx = NULL_TALKER_INDEX; // Talker index for this user agent
    private JinxProtocol protocol;                        // Jinx channel protocol
    private ECELPCodec[] recvCodecs; // Decoders for each talker

    private double // Current audio output gain
        recvGain = GAIN_DEFAULT;

    private ReceiveQueue recvQ = null; // For receiving ECELP data

    private LinkedList<SampleData>[] recvQueues = // For adding received audio samples
        (LinkedList<SampleData>[]) new LinkedList[MAX_TALKERS_LIMIT + 1];

    // Always lock "recvQueues[q]" before
    // modifying "recvQueues[q]".
    //
    private volatile int[] recvQueuesAmt = // Backlog sample counts
        new int[MAX_TALKERS_LIMIT + 1];

    // Always lock "recvQueues[q]" before
    // modifying "recvQueuesAmt[q]".
    //
    private volatile // When an audio send operation
            // is expected to finish
            long sendToTeleconfDoneTime = 0L;

    private boolean // Temporary audio suppression
        suppressingELiveAudio = false;

    private boolean suppressingTelephonyAudio = false;

    private short[] talkerAddrs = // The address associated with
        new short[MAX_TALKERS_LIMIT];                  // each talker index

    private Resampler[] trimResampler =  // For adjusting backlog sample counts
        new Resampler[MAX_TALKERS_LIMIT + 1];

    private Object userAgentAudioCall = null; // User Agent's audio call object

    private ECELPCodec xmitCodec;  // Encoder for audio I'm transmitting

    private short[] xmitFrameBuf = // Encoder input frame buffer
        new short[CODEC_FRAME_LEN];

    private double // Current audio input gain
        xmitGain = GAIN_DEFAULT;

    private TransmitQueue xmitQ = null; // For transmitting ECELP data

    private short[] xmitShiftBuf = // For buffering audio input samples
        new short[2 * CODEC_FRAME_LEN];

    private int xmitShiftCnt = 0; // Current sample count in xmitShiftBuf

    private int numberAlertsToStartIgnoring = 10;
    private static String announcePath = null;  // specified data file for the announce message
    private static short[] // The "announce" message audio
        announcementAudio = null;

    // Last-modified time of the file "announcementAudio" was loaded from
    //
    private static long announceModifiedTime = 0L;

    // Always lock this before changing "announceModifiedTime"
    // or "announcementAudio".
    private static Object
        announcementLock = new Object();
    private SimpleStack txSamplesShortsStack;
    private SimpleStack rxSampleDataStack;
    private byte[] ecelpData = null;

    private static final TreeMap<String, short[]> alertList = new TreeMap<String, short[]>();
    private ECELPCodec alertCodec; // Decoder for all alerts
    private Object alertCodecLock = new Object(); // Synchronize access to alert codec
    private static final String ECELP_EXTENSION = ".ecelp20";

    private Imps imps;

    @Inject
    protected void initImps(Imps imps)
    {
        this.imps = imps;
    }

    //----------------------------------------------------------------------------
    // CONSTRUCTORS
    //----------------------------------------------------------------------------

    public
    TelephonyBridge(Client client, String announcePath,
                    int numberAlertsToStartIgnoring)
    {
        this.client = client;
        this.numberAlertsToStartIgnoring = numberAlertsToStartIgnoring;

        // The announcement file is shared by all instances, so a different
        // "announcePath" is rejected.
        if ((TelephonyBridge.announcePath != null) &&
            !TelephonyBridge.announcePath.trim().equals(announcePath.trim()))

        {
            throw new RuntimeException(
                "The new announcement file " + announcePath +
                " does not match the old announcement file " + TelephonyBridge.announcePath);
        }
        TelephonyBridge.announcePath = announcePath;
        clients = client.getClientList();
        protocol = new AudioProtocol();
        try {
            channel = client.acquireChannel("audio",
                                            (byte) 0,
                                            null,
                                            null);
        } catch (JinxChannelException jce) {
            LogSupport.message(this, "TelephonyBridge", "JinxChannelException: " + jce);
            throw new RuntimeException("JinxChannelException: " + jce);
        }

        xmitCodec = new ECELPCodec();
        recvCodecs = new ECELPCodec[MAX_TALKERS_LIMIT];

        for (int i = 0; i < MAX_TALKERS_LIMIT; i++) {
            recvCodecs[i] = new ECELPCodec();
            talkerAddrs[i] = NULL_ADDRESS;
        }
        for (int i = 0; i < recvQueues.length; i++) {
            recvQueues[i] = new LinkedList<SampleData>();
            recvQueuesAmt[i] = 0;
            // The trimming resampler is reset per talker in addTalker. Its rate here matches the
            // telephony rate, so zero trim leaves the length unchanged.
            trimResampler[i] = new Resampler(TELEPHONY_SAMP_RATE, 0);
        }
        txSamplesShortsStack = new SimpleStack(200);
        rxSampleDataStack = new SimpleStack(300);

    }  // TelephonyBridge

    /**
     * Add a talker to the list of talkers for which we'll decode audio.
     */
    private
    void addTalker(short talkerAddr, int talkerIdx)
    {
        if (talkerAddr == NULL_ADDRESS)
            throw new IllegalArgumentException("talkerAddr = NULL_ADDRESS");
        if ((talkerIdx < 0) || (talkerIdx >= talkerAddrs.length))
            throw new IllegalArgumentException("talkerIdx = " + talkerIdx);

        // See if this talker address is already in use.
        int oldTalkerIdx = getTalkerIndex(talkerAddr);
        if (oldTalkerIdx >= 0) {
            ClientInfo ci = clients.get(talkerAddr);

            LogSupport.message(this, "addTalker",
                               "Duplicate talkerAddr: " + ((ci == null) ? "Unknown" : ci.getDisplayName()));
            // A talker address may occupy only one index. Its earlier slot is freed before the new
            // one is taken.
            removeTalker(talkerAddr);
        }

        // See if this talker index is already in use.
        if (talkerAddrs[talkerIdx] != NULL_ADDRESS) {
            ClientInfo ci = clients.get(talkerAddr);

            LogSupport.message(this, "addTalker",
                               "Duplicate talkerIdx: " + ((ci == null) ? "Unknown" : ci.getDisplayName()));
            removeTalker(talkerAddrs[talkerIdx]);
        }

        // Add the talker index and reset its decoder.
        talkerAddrs[talkerIdx] = talkerAddr;
        // Reset, so decoder state from an earlier talker on this index does not carry over.
        // Decoders closed when the channel went down are reopened here.
        if (recvCodecs[talkerIdx].isDecoderOpen()) {
            recvCodecs[talkerIdx].resetDecoder();
        } else if (!recvCodecs[talkerIdx].openDecoder()) {
            LogSupport.error(this, "addTalker", "Cannot open decoder " + talkerIdx);
        }

        // Initialize the audio trimming resampler for this talker.
        trimResampler[talkerIdx].reset(TELEPHONY_SAMP_RATE, 8);
    }  // addTalker

    private
    void adjustXmitGain(short requester, int direction)
    {
        Chair chair = ChairProtocol.getChair(clients);

        // Only a chair member may change the transmit gain, and only while this user agent has the
        // floor. The reply (command 16) goes back to the requester either way.
        if (chair.contains(requester) && haveTheFloor) {
            if (direction < 0) {
                xmitGain = Math.max(GAIN_MIN, xmitGain / GAIN_STEP_FACTOR);
            } else {
                xmitGain = Math.min(GAIN_MAX, xmitGain * GAIN_STEP_FACTOR);
            }
        }
        ChannelDataEvent cde =
            ChannelDataEvent.getInstance(this, // Event source
                                         requester, // Addressed to
                                         (byte) 16);

        fireChannelData(cde, (byte) 0);

    }  // adjustXmitGain

    public synchronized
    void announce()
    {
        // Initialize the audio data.
        short[] announcement = loadAnnouncement();

        if (announcement == null) {
            announcement = createAnnouncement();
        }

        // If there's already an "announce" message queued, then we won't add
        // another one.
        synchronized (recvQueues[ANNOUNCEMENT_INDEX]) {
            if (!recvQueues[ANNOUNCEMENT_INDEX].isEmpty())
                return;
        }

        // Prepare the samples for queueing.
        SampleData sampleData = (SampleData) rxSampleDataStack.pop();

        if (sampleData == null) {
            sampleData = new SampleData(null, 0, 0);
        }
        sampleData.dataBuf = announcement;
        sampleData.dataLen = announcement.length;
        sampleData.dataOff = 0;

        // Queue the samples for "Teleconference" audio output.
        queueReceivedAudio(ANNOUNCEMENT_INDEX, sampleData);

    }  // announce

    public synchronized
    void audioData(short[] sampleBuf, int startPos)
    {
        if (sampleBuf == null) {
            throw new IllegalArgumentException("sampleBuf is null");
        }

        if (startPos < 0) {
            throw new IllegalArgumentException("startPos < 0");
        }

        // Each call must supply a full frame of 160 samples starting at startPos.
        if (startPos + TELEPHONY_FRAME_LEN > sampleBuf.length) {
            throw new IllegalArgumentException("sampleBuf too short");
        }

        if (!haveTheFloor) {
            return;
        }

        if (!channelUp) {
            // Suppression is logged only on the transition, not for every dropped frame.
            if (!suppressingTelephonyAudio) {
                suppressingTelephonyAudio = true;
                LogSupport.message(this, "audioData",
                                   "Ignoring telephony audio because eLive channel is down.");
            }
            return;
        } else if (suppressingTelephonyAudio) {
            suppressingTelephonyAudio = false;
            LogSupport.message(this, "audioData",
                               "Accepting telephony audio because eLive channel is up.");
        }

        // Frame arrays are recycled through this pool. onTransmit pushes them back after copying.
        short[] samples = (short[]) txSamplesShortsStack.pop();

        if (samples == null) {
            samples = new short[TELEPHONY_FRAME_LEN];
        }
        System.arraycopy(sampleBuf, startPos, samples, 0, TELEPHONY_FRAME_LEN);
        xmitQ.queueSamples(samples);

    }  // audioData

    public synchronized
    void channelStateChanged(ChannelEvent event)
    {
        switch (event.getState()) {

            // State 1 brings the channel up and state 2 takes it down. A repeated state is
            // ignored.
            case 1:
                if (channelUp)
                    return;

                channelUp = true;

                try {
                    recvQ = new ReceiveQueue();
                    recvQ.addReceiveListener(null);
                    xmitQ = new TransmitQueue();
                    xmitQ.addTransmitListener(null);
                    channelUp = true;
                } catch (Throwable t) {
                    // If setup fails, both queues are left null and the channel still counts as
                    // up.
                    LogSupport.exception(this, "channelStateChanged", t, false);
                    recvQ = null;
                    xmitQ = null;
                }
                if (userAgentAudioCall != null) {
                    xmitCodec.closeEncoder();
                    xmitCodec.openEncoder();
                }
                break;

            case 2:
                if (!channelUp)
                    return;

                channelUp = false;
                recvQ.abort(false);
                recvQ = null;
                xmitQ.abort(false);
                xmitQ = null;

                // Clean up all compressors and decompressors.
                xmitCodec.closeEncoder();
                for (int i = 0; i < recvCodecs.length; i++) {
                    recvCodecs[i].closeDecoder();
                }
                break;

            default:
                String msg =
                    "Invalid channel state: " + event.getState();
                LogSupport.exception(this, "channelStateChanged",
                                     new RuntimeException(msg), false);
                break;
        }
    }

    private
    short[] createAnnouncement()
    {
        // Each note fades out after 67% of its duration.
        final short MAX_AMP = 16000;
        final int NOTE_SUSTAIN_PCT = 67;

        final int B4 = 494;
        final int A4 = 440;
        final int G4 = 392;
        final int F4 = 349;
        final int E4 = 330;
        final int E4_FLAT = 311;
        final int D4 = 294;
        final int C4 = 262;
        final int REST = 0;

        // A whole note is one second of samples (8000), and a quarter note is 2000. The tune is
        // therefore 3 * 2000 + 8000 = 14000 samples, or 1.75 s.
        final int WHOLE = TELEPHONY_SAMP_RATE;
        final int HALF = WHOLE / 2;
        final int QUARTER = HALF / 2;
        final int EIGHTH = QUARTER / 2;

        // The most frequently used note is the quarter note, so make that
        // the basic tune length.
        //
        final
        int n = QUARTER;

        // Pairs of frequency in Hz and duration in samples. Both loops step by 2 and rely on the
        // even length.
        int[] TUNE = {
            // Frequency, Duration
            G4, n,
            G4, n,
            G4, n,
            E4, WHOLE
        };

        // Determine the number of samples required to play the tune.
        int sampleCnt = 0;

        for (int i = 1; i < TUNE.length; i += 2) {
            sampleCnt += TUNE[i];
        }

        // Create the note concatenation.
        short[] samples = new short[sampleCnt];
        int sampleIdx = 0;

        for (int i = 0; i < TUNE.length; i += 2) {
            createNote(TELEPHONY_SAMP_RATE, TUNE[i], NOTE_SUSTAIN_PCT, MAX_AMP,
                       samples, sampleIdx, TUNE[i + 1]);
            sampleIdx += TUNE[i + 1];
        }

        return samples;
    }  // createAnnouncement

    private
    void createNote(int sampRate, int noteFreq, int sustainPct, short maxAmp,
                    short[] sampBuf, int sampOff, int sampCnt)
    {
        for (int i = 0; i < sampCnt; i++) {
            short samp = (short) (maxAmp * Math.sin(
                                         i * 2 * Math.PI * noteFreq / sampRate));
            // Past sustainPct, the amplitude falls linearly to zero. For example, at 90% of the
            // note it is scaled to 10%.
            int durationPct = 100 * i / sampCnt;

            if (durationPct > sustainPct) {
                samp = (short) (samp * (100 - durationPct) / 100);
            }
            sampBuf[i + sampOff] = samp;
        }
    }  // createNote

    private synchronized
    void evaluateBacklogStatus()
    {
        // Check our backlog and setup a periodic task for keeping the client
        // informed about our status for as long as we have a backlog.
        //
        int backlogMillis = getBacklogMillis();

        // Status codes: 4 above 8 s, 2 above 3 s, 1 for any backlog, 0 when empty.
        if (backlogMillis > MEDIUM_BACKLOG_LIMIT) {
            sendStatus(4);
        } else if (backlogMillis > SMALL_BACKLOG_LIMIT) {
            sendStatus(2);
        } else if (backlogMillis > 0) {
            sendStatus(1);
        } else {
            sendStatus(0);
        }

        // While any backlog remains, this method reruns itself every 500 ms. The timer is
        // cancelled once the backlog reaches zero, after a status of 0 has been sent.
        if (backlogMillis > 0) {
            if (evaluateBacklogStatusTimer == null) {
                evaluateBacklogStatusTimer =
                    new LightweightTimer(new Runnable() {
                    public void run() {
                        evaluateBacklogStatus();
                    }
                });
            }
            if (!evaluateBacklogStatusTimerRunning) {
                evaluateBacklogStatusTimer.scheduleEvery(500L);
                evaluateBacklogStatusTimerRunning = true;
            }
        } else if (evaluateBacklogStatusTimer != null) {
            evaluateBacklogStatusTimer.cancel();
            evaluateBacklogStatusTimerRunning = false;
        }
    }  // evaluateBacklogStatus

    // Feeder thread body: mixes queued audio out one frame at a time until
    // interrupted, then clears the receive queues.
    //
    private
    void feederTask()
    {
        final Thread feederThread = Thread.currentThread();

        // Attempt to run at the highest possible thread priority since we're
        // simulating an audio device.
        try {
            feederThread.setPriority(Thread.MAX_PRIORITY);
        } catch (Throwable t) {
            LogSupport.message(this, "feederTask",
                               "Cannot increase thread priority:\n" + t);
        }

        while (!feederThread.isInterrupted()) {

            // See how much time have already allocated for sending audio.  If our
            // writing time has expired, then it's time for us to send some
            // audio.
            //
            long now = Platform.currentTimeMillis();
            // Audio is handed on only when less than one frame (20 ms) of previously sent audio is
            // still due to play. This keeps output at most about one frame ahead of real time.
            boolean canFeed = ((sendToTeleconfDoneTime
                - now) < TELEPHONY_FRAME_MILLIS);
            boolean didFeed = (canFeed ? feedTeleconference() : false);

            if (canFeed && !didFeed) {
                waitForWork();
            } else  // Sleep a little before the next frame.

            {
                try {
                    // Sleep interruption is how stopAudio ends this loop. The interrupt flag is
                    // cleared here, so the loop breaks explicitly.
                    Thread.sleep(10);
                } catch (InterruptedException ie) {
                    break;  // We've been asked to stop
                }
            }
        }

        // Clean up our receive queue due to THREAD TERMINATION.
        for (int q = 0; q < recvQueues.length; q++) {
            Debug.lockEnter(this, "feederTask", "recvQueues[q]", recvQueues[q]);
            synchronized (recvQueues[q]) {
                recvQueues[q].clear();
                recvQueuesAmt[q] = 0;
            }
            Debug.lockLeave(this, "feederTask", "recvQueues[q]", recvQueues[q]);
        }
    }  // feederTask

    private
    boolean feedTeleconference()
    {
        if (AudioDebug.SUPPRESS_SPKR_OUTPUT.isEnabled())
            return false;

        int firstQ = -1;
        int lastQ = -1;

        // Find the first and last non-empty queues.
        for (int q = 0; q < recvQueues.length; q++) {
            Debug.lockEnter(this, "feedTeleconference", "recvQueues[q]", recvQueues[q]);
            synchronized (recvQueues[q]) {
                if (!recvQueues[q].isEmpty()) {
                    if (firstQ < 0) {
                        firstQ = q;
                    }
                    lastQ = q;
                }
            }
            Debug.lockLeave(this, "feedTeleconference", "recvQueues[q]", recvQueues[q]);
        }

        if (firstQ < 0) {  // all of the receive queues were empty
            return false;
        }

        // The mixing buffer is only needed if more than one queue has samples.
        if (firstQ != lastQ) {   // reset the mixing buffer
            for (int i = 0; i < TELEPHONY_FRAME_LEN; i++) {
                mixingBuf[i] = 0;
            }
        }

        // Talker audio is attenuated while an announcement is being mixed in.
        //
        boolean mixingAnnouncement = ((firstQ < ANNOUNCEMENT_INDEX)
                                      && (lastQ >= ANNOUNCEMENT_INDEX));

        // Take one frame from each queue between the first and last non-empty
        // queues and mix their contents together.  Keep in mind that
        // Java sign-extends all shorts => ints.
        //
        for (int q = firstQ; q <= lastQ; q++) {
            int sampleCnt = 0;
            Debug.lockEnter(this, "feedTeleconference", "recvQueues[q]", recvQueues[q]);
            synchronized (recvQueues[q]) {
                while ((sampleCnt < TELEPHONY_FRAME_LEN)
                    && (recvQueues[q].size() > 0)) {
                    int needed = TELEPHONY_FRAME_LEN - sampleCnt;
                    SampleData sampleData =
                        recvQueues[q].getFirst();

                    // A partly used slice stays at the head of the queue with its offset advanced.
                    // Only fully consumed slices are removed and returned to the pool.
                    if (needed < sampleData.dataLen) {
                        System.arraycopy(sampleData.dataBuf, sampleData.dataOff,
                                         mixedBuf, sampleCnt, needed);
                        sampleData.dataOff += needed;
                        sampleData.dataLen -= needed;
                        sampleCnt += needed;
                        recvQueuesAmt[q] -= needed;
                    } else {
                        System.arraycopy(sampleData.dataBuf, sampleData.dataOff,
                                         mixedBuf, sampleCnt, sampleData.dataLen);
                        sampleCnt += sampleData.dataLen;
                        recvQueues[q].removeFirst();
                        recvQueuesAmt[q] -= sampleData.dataLen;
                        // The slice is recycled for later pops. onReceive then passes its old
                        // dataBuf back into the decoder, so a shared announcement or alert array
                        // is dropped first.
                        if (q == ANNOUNCEMENT_INDEX) {
                            sampleData.dataBuf = null;
                        }
                        rxSampleDataStack.push(sampleData);
                    }
                }
            }
            Debug.lockLeave(this, "feedTeleconference", "recvQueues[q]", recvQueues[q]);

            // Pad the tail of the sample buffer with zeros.
            while (sampleCnt < TELEPHONY_FRAME_LEN) {
                mixedBuf[sampleCnt++] = 0;
            }

            if (mixingAnnouncement && (q != ANNOUNCEMENT_INDEX)) {
                // Reduce amplitude of this talker's audio to 1/6.
                for (int i = 0; i < TELEPHONY_FRAME_LEN; i++) {
                    // The compound assignment narrows back to short, and division truncates toward
                    // zero.
                    mixedBuf[i] /= 6;
                }
            }

            // Every queue from firstQ to lastQ is added in, even an empty one. An empty queue
            // contributes a zero-padded frame, which adds nothing.
            if (firstQ != lastQ) {
                // More than one queue has samples--so mix them.
                for (int i = 0; i < TELEPHONY_FRAME_LEN; i++) {
                    // The int accumulator cannot overflow here. At most 35 queues * 32767 is far
                    // below the int range. Clipping happens only once, after all queues are
                    // summed.
                    mixingBuf[i] += mixedBuf[i];
                }
            }
        }

        // If more than one queue provided audio (and a mix was therefore
        // required), create output by reducing the mixingBuf samples to
        // 16-bits and performing clipping.
        //
        if (firstQ != lastQ) {
            for (int i = 0; i < TELEPHONY_FRAME_LEN; i++) {
                int sample = mixingBuf[i];

                // Branch-free clipping: smin = -32768, smax = 32767.
                //
                // The canonical expression for this is: "sample = min(max(sample, -32768), 32767)".

                int clipper = (-32768) - sample;

                // When sample is below -32768, clipper is positive, so ~(clipper >> 31) is all
                // ones and the sum lands on -32768. Otherwise the mask is zero, or clipper is
                // zero, and nothing is added.
                sample += clipper & ~(clipper >> 31);  // can't go below -32768
                clipper = 32767 - sample;
                // For example, with sample = 40000, clipper = -7233. Shifting it right by 31 gives
                // -1, so the mask keeps -7233 and the sum is 32767. A sample already in range gets
                // a non-negative clipper, and the mask is zero.
                sample += clipper & (clipper >> 31);  // can't go above 32767

                mixedBuf[i] = (short) sample;
            }
        }

        // Hand the frame on and keep track of the time so we know when
        // we're allowed to send the next audio.
        //
        sendToTeleconference(this.mixedBuf, 0, TELEPHONY_FRAME_LEN);
        return true;
    }  // feedTeleconference

    protected
    void fireChannelData(byte op)
    {
        if (!channelUp) {
            return;
        }
        ChannelDataEvent cde =
            ChannelDataEvent.getInstance(this, // Source
                                         (short) 0, // Destination
                                         op);
        fireChannelData(cde, (byte) 0);

    }  // fireChannelData

    protected
    void fireChannelData(int streamIdx, byte[] data)
    {
        // The command byte is 64 + streamIdx, so streamIdx must be 0 to 191 to fit in an unsigned
        // byte.
        if ((streamIdx < 0) || (64 + streamIdx) > 255) {
            throw new IllegalArgumentException("Invalid streamIdx: " + streamIdx);
        }
        if (!channelUp) {
            return;
        }
        ChannelDataEvent cde =
            ChannelDataEvent.getInstance(this, // Source
                                         (short) 0, // Destination
                                         (byte) (64 + streamIdx),
                                         data);

        fireChannelData(cde, (byte) 0);

    }  // fireChannelData

    private
    void fireChannelData(ChannelDataEvent cde, byte urgency)
    {
        try {
            channel.onChannelData(cde, urgency);
        } catch (IllegalStateException ex) {
            LogSupport.exception(this, "fireChannelData", ex, false);
            // The event was not taken by the channel, so it is disposed here. Other exceptions are
            // only logged.
            cde.dispose();
        } catch (Exception ex) {
            LogSupport.exception(this, "fireChanelData", ex, true);
        }
    }  // fireChannelData

    // Returns the largest number of milliseconds of unplayed audio among all
    // receive streams, including "extra" audio that we've occassionally
    // sent to "Teleconference" (minus any elapsed time).
    //
    private
    int getBacklogMillis()
    {
        int maxQueuedAmt = 0;

        for (int i = 0; i < recvQueuesAmt.length; i++) {
            int queuedAmt = recvQueuesAmt[i];

            if (maxQueuedAmt < queuedAmt) {
                maxQueuedAmt = queuedAmt;
            }
        }

        // For example, 24000 queued samples * 1000 / 8000 = 3000 ms. Audio already handed on but
        // not yet due is added on top.
        long backlog = 1000L * maxQueuedAmt / TELEPHONY_SAMP_RATE;
        long audioInTransit =
            sendToTeleconfDoneTime - Platform.currentTimeMillis();

        if (audioInTransit > 0L) {
            backlog += audioInTransit;
        }
        return (int) backlog;
    }  // getBacklogMillis

    // Returns the current number of milliseconds of unplayed audio for
    // "talkerIdx", including "extra" audio that we've occassionally sent to
    // "Teleconference" (minus any elapsed time).
    //
    private
    int getBacklogMillis(int talkerIdx)
    {
        long backlog = 1000L * recvQueuesAmt[talkerIdx] / TELEPHONY_SAMP_RATE;
        long audioInTransit =
            sendToTeleconfDoneTime - Platform.currentTimeMillis();

        if (audioInTransit > 0L) {
            backlog += audioInTransit;
        }
        return (int) backlog;
    }  // getBacklogMillis

    // Returns the percentage of audio that we want to trim for the given
    // backlog.
    //
    private static
    int getBacklogTrimPct(long backlogMillis)
    {
        int trimPct = 0;

        // For example, a 1200 ms backlog trims 2%. Anything at or below 500 ms is not trimmed.
        if (backlogMillis > 500L) {
            if (backlogMillis > 3000L)
                trimPct = 10;
            else if (backlogMillis > 2500L)
                trimPct = 8;
            else if (backlogMillis > 2000L)
                trimPct = 6;
            else if (backlogMillis > 1500L)
                trimPct = 4;
            else if (backlogMillis > 1000L)
                trimPct = 2;
            else
                trimPct = 1;
        }
        return trimPct;
    }  // getBacklogTrimPct

    // Returns the talker index for "talkerAddr", or negative if that index could
    // not be found.
    //
    private
    int getTalkerIndex(short talkerAddr)
    {
        for (int i = 0; i < talkerAddrs.length; i++) {
            if (talkerAddrs[i] == talkerAddr)
                return i;
        }
        return NULL_TALKER_INDEX;
    }  // getTalkerIndex

    // Returns true iff clientAddr is associated with a telephony bridge.
    //
    private
    boolean isTelephonyBridge(short clientAddr)
    {
        TelephonyAPI toc =
            (TelephonyAPI) imps.findBest(TelephonyAPI.class);
        return (toc == null) ? false : toc.isBridge(clientAddr);
    }  // isTelephonyBridge

    private
    short[] loadAnnouncement()
    {

        if (announcePath == null) {
            return null;
        }

        File announceFile = new File(announcePath);

        if (!(announceFile.isFile() && announceFile.canRead())) {
            LogSupport.message(this, "loadAnnouncement", "Ignoring " + announcePath + " because it is not a readable file");
            return null;
        }
        long lastModified = announceFile.lastModified();

        synchronized (announcementLock) {
            // The file is reread whenever its modification time changes. The cached audio is
            // shared across instances under announcementLock.
            if ((announcementAudio == null) || (lastModified != announceModifiedTime)) {
                announcementAudio =
                    AudioFileLoader.loadAudioFile(announceFile, (float) TELEPHONY_SAMP_RATE);
                announceModifiedTime = lastModified;
                LogSupport.message(this, "loadAnnouncement", "loaded announce file " + announceFile);
            }
        }
        return announcementAudio;
    }  // loadAnnouncement

    // Reads a big-endian short from "buffer" at "fieldOff".
    //
    private
    short loadShortField(byte[] buffer, int fieldOff)
    {
        // The high byte is sign-extended by the shift, and the low byte is masked to unsigned. For
        // example, 0x12, 0x34 gives 0x1234.
        return (short) ((buffer[fieldOff] << 8)
            + (buffer[fieldOff + 1] & 0x00FF));
    }

    // Calling this function will lower the outbound playback volume.
    //
    public synchronized
    void lowerOutboundVolume()
    {
        recvGain = Math.max(GAIN_MIN, recvGain / GAIN_STEP_FACTOR);
        if (AudioDebug.TELEPHONY_VOLUME.show()) {
            LogSupport.message(this, "lowerOutboundVolume", "gain=" + recvGain);
        }
    }  // lowerOutboundVolume

    public synchronized
    void onChannelData(ChannelDataEvent cde)
    {
        int cmd = cde.getCommand() & 0xFF;

        // Command codes below 64, other than 3 and 4, are handled here. Talker start (3), talker
        // stop (4) and stream data (64 and up) are passed to the receive queue, and onReceive
        // handles them.
        if (cmd < 64
            && cmd != 3
            && cmd != 4) {
            switch (cmd) {
                case 7:
                    if (AudioDebug.IGNORE_STATUS_REQ.isEnabled()) {
                        LogSupport.message(this, "onChannelData", "Ignoring STATUS_REQ");
                    } else {
                        // Resetting the last sent status forces sendStatus to transmit even if the
                        // status has not changed.
                        backlogStatus = STATUS_UNKNOWN;
                        evaluateBacklogStatus();
                    }
                    break;

                case 5:
                case 16:  // Ignored
                    break;

                case 17:
                    adjustXmitGain(cde.getSourceAddress(), 1);
                    break;

                case 18:
                    adjustXmitGain(cde.getSourceAddress(), -1);
                    break;

                case 11:
                    fireChannelData((byte) 10);
                    break;

                default:
                    LogSupport.error(this, "onChannelData",
                                     "Illegal command code: " + cmd);
                    break;
            }
            return;
        }

        // Stream data and talker start/stop events go to the receive queue.
        recvQ.queueEvent(cde);
    }  // onChannelData

    /**
     * Handles talker start, talker stop and audio data events from the
     * receive queue.
     */
    public synchronized
    void onReceive(ChannelDataEvent cde)
    {
        if (recvQ == null)
            return;

        int cmd = cde.getCommand() & 0xFF;

        if (cmd >= 64) {
            // Stream commands carry 64 plus a talker index. Only indexes below talkerAddrs.length
            // (34) are accepted.
            int talkerIdx = cmd - 64;

            if (talkerIdx >= talkerAddrs.length) {
                LogSupport.error(this, "onReceive",
                                 "Invalid talker index: " + talkerIdx);
                return;
            }

            // Ignore data if we don't currently have a receive stream for the
            // specified talker index.
            if (talkerAddrs[talkerIdx] == NULL_ADDRESS) {
                if (AudioDebug.GENERAL.isEnabled()) {
                    LogSupport.message(this, "onReceive",
                                       "Received samples from an unopen audio stream");
                }
                return;
            }

            // Decode the data and queue the result for asynchronous
            // "Teleconference" audio output.
            //
            byte[] ecelpData = cde.getContents();
            SampleData sampleData =
                (SampleData) rxSampleDataStack.pop();

            if (sampleData == null) {
                sampleData = new SampleData(null, 0, 0);
            }


            // The recycled slice's dataBuf, which may be null, is offered to the decoder as an
            // output buffer. The returned array is what gets queued.
            short[] samples = recvCodecs[talkerIdx].decode(ecelpData, sampleData.dataBuf);

            // Queue the samples for "Teleconference" audio output.
            sampleData.dataBuf = samples;
            sampleData.dataLen = samples.length;
            sampleData.dataOff = 0;
            queueReceivedAudio(talkerIdx, sampleData);

            // Report our new queue backlog status.
            evaluateBacklogStatus();
        } else if (cmd == 3) {
            // Add the talker to our stream list.
            byte[] contents = cde.getContents();
            // Talker start payload: bytes 0 and 1 hold the big-endian talker address, and byte 2
            // holds the unsigned talker index.
            short talkerAddr = loadShortField(contents, 0);
            int talkerIdx = contents[2] & 0x00FF;

            addTalker(talkerAddr, talkerIdx);

            if (talkerAddr == clients.getMyAddress()) {
                // This user agent has received a grant to transmit audio from
                // someone else.
                //
                myTalkerIdx = talkerIdx;
                haveTheFloor = true;
            }
        } else if (cmd == 4) {
            // Remove the talker from our stream list.
            short talkerAddr = loadShortField(cde.getContents(), 0);

            removeTalker(talkerAddr);

            if (talkerAddr == clients.getMyAddress()) {
                // This user agent has received a revocation to transmit audio from
                // someone else.
                //
                myTalkerIdx = NULL_TALKER_INDEX;
                haveTheFloor = false;
            }
        } else {
            LogSupport.error(this, "onReceive",
                             "Invalid ChannelDataCommand code: " + cmd);
        }
    }  // onReceive

    /**
     * Applies the transmit gain to the samples, encodes them in frames of
     * CODEC_FRAME_LEN samples and sends them on this user agent's talker
     * stream.
     *
     * @param samples audio samples to transmit
     */
    public synchronized
    void onTransmit(short[] samples)
    {
        // Adjust the volume of these samples, if necessary.
        if (xmitGain != GAIN_DEFAULT) {
            for (int i = 0; i < samples.length; i++) {
                int scaledSample = (int) Math.round(xmitGain * samples[i]);

                // Branch-free clipping: smin = -32768, smax = 32767.
                //
                // The canonical expression for this is: "sample = min(max(sample, -32768), 32767)".

                int clipper = (-32768) - scaledSample;

                scaledSample += clipper & ~(clipper >> 31);  // can't go below -32768
                clipper = 32767 - scaledSample;
                scaledSample += clipper & (clipper >> 31);  // can't go above 32767

                samples[i] = (short) scaledSample;
            }
        }
        // Outbound audio must be encoded in frames of CODEC_FRAME_LEN
        // samples, so stash it in a shift buffer until we have enough
        // samples to encode.
        //
        System.arraycopy(samples, 0, xmitShiftBuf, xmitShiftCnt, samples.length);
        xmitShiftCnt += samples.length;
        // The caller's array is returned to the pool that audioData pops from. Its contents have
        // already been copied out.
        txSamplesShortsStack.push(samples);

        while (xmitShiftCnt >= CODEC_FRAME_LEN) {
            System.arraycopy(xmitShiftBuf, 0, xmitFrameBuf, 0, CODEC_FRAME_LEN);

            xmitShiftCnt -= CODEC_FRAME_LEN;
            // Leftover samples are moved to the front so the next frame always starts at index 0.
            if (xmitShiftCnt > 0) // shift left
            {
                System.arraycopy(xmitShiftBuf, CODEC_FRAME_LEN,
                                 xmitShiftBuf, 0, xmitShiftCnt);
            }

            // The previous ecelpData buffer is passed back in for reuse.
            ecelpData = xmitCodec.encode(xmitFrameBuf, ecelpData);

            // Send the compressed frame on our talker stream.
            fireChannelData(myTalkerIdx, ecelpData);
        }
    }  // onTransmit

    // Add "sampleData" to "talkerIdx"s end-of-queue and notify the feeder thread.
    //
    private
    void queueReceivedAudio(int talkerIdx, SampleData sampleData)
    {
        long backlog = getBacklogMillis(talkerIdx);
        int trimPct = getBacklogTrimPct(backlog);

        if ((trimPct > 0) && AudioDebug.BACKLOG.isEnabled()) {
            LogSupport.message("talkerIdx #" + talkerIdx +
                ": backlog = " + backlog +
                " ms, trimming " + trimPct + "%");
        }
        short[] samples = sampleData.dataBuf;
        // Trimming works by resampling to a lower nominal rate. For example, a 10% trim gives 90 *
        // 8000 / 100 = 7200, so a 160-sample frame comes out at about 144 samples. That shortens
        // playback and drains the backlog. The output is written in place over the input array,
        // and only the returned count is kept as dataLen.
        int trimSampRate = (100 - trimPct) * TELEPHONY_SAMP_RATE / 100;
        int sampleCnt = trimResampler[talkerIdx].resampleWithoutFiltering(
            samples, 0, samples.length, trimSampRate, samples, 0);

        // The backlog total must grow by the trimmed count, not the original length, because the
        // feeder subtracts exactly what it copies out.
        sampleData.dataLen = sampleCnt;
        synchronized (recvQueues[talkerIdx]) {
            recvQueues[talkerIdx].addLast(sampleData);
            recvQueuesAmt[talkerIdx] += sampleCnt;
        }
        synchronized (feederLock) {
            feederLock.notifyAll();
        }
    }  // queueReceivedAudio

    // Calling this function will raise the outbound playback volume.
    //
    public synchronized
    void raiseOutboundVolume()
    {
        recvGain = Math.min(GAIN_MAX, recvGain * GAIN_STEP_FACTOR);
        if (AudioDebug.TELEPHONY_VOLUME.show()) {
            LogSupport.message(this, "raiseOutboundVolume", "gain=" + recvGain);
        }
    }

    // Remove the talker from our list of talkers.
    //
    private
    void removeTalker(short talkerAddr)
    {
        if (talkerAddr == NULL_ADDRESS) {
            throw new IllegalArgumentException("talkerAddr = NULL_ADDRESS");
        }

        int talkerIdx = getTalkerIndex(talkerAddr);

        if (talkerIdx < 0) {
            ClientInfo ci = clients.get(talkerAddr);

            LogSupport.message(this, "removeTalker",
                               "Talker not found: " + ((ci == null) ? "Unknown" : ci.getDisplayName()));
        } else {
            talkerAddrs[talkerIdx] = NULL_ADDRESS;
        }
    }  // removeTalker

    // Sends the backlog status if it has changed since the last one sent.
    //
    private
    void sendStatus(int status)
    {
        // Status is sent only on change, so the 500 ms timer does not flood the channel.
        if (status == backlogStatus)
            return;

        backlogStatus = status;

        try {
            ChannelDataEvent cde =
                ChannelDataEvent.getInstance(this, // Source
                                             (short) 0, // Destination
                                             (byte) 5);

            // Compose the new backlog status notification.
            DataOutputStream ostr = cde.write();

            // Payload: an entry count of 1, then this user agent's address, then the status byte.
            ostr.writeShort(1);
            ostr.writeShort(client.getAddress());  // User-agent
            ostr.writeByte(status);  // Backlog status
            ostr.close();
            fireChannelData(cde, (byte) 0);

            if (AudioDebug.STATUS.show()) {
                LogSupport.message(this, "sendStatus",
                                   "Sent " + AudioProtocol.decodeStatus(status));
            }
        } catch (IOException ioe) {
            LogSupport.exception(this, "sendStatus", ioe, true);
        }
    }  // sendStatus

    // Applies the output gain to the samples and advances the time at which
    // the sent audio is expected to have finished playing.
    //
    private
    void sendToTeleconference(short[] samples, int sampleOff, int sampleCnt)
    {
        if (userAgentAudioCall == null)
            return;

        if (recvGain != GAIN_DEFAULT) {
            for (int i = 0; i < sampleCnt; i++) {
                int scaledSample = (int) Math.round(recvGain * samples[i + sampleOff]);

                // Branch-free clipping: smin = -32768, smax = 32767.
                //
                // The canonical expression for this is: "sample = min(max(sample, -32768), 32767)".

                int clipper = (-32768) - scaledSample;

                scaledSample += clipper & ~(clipper >> 31);  // can't go below -32768
                clipper = 32767 - scaledSample;
                scaledSample += clipper & (clipper >> 31);  // can't go above 32767

                samples[i + sampleOff] = (short) scaledSample;
            }
        }
        // Adjust the time at which we expect to have finished sending all audio.
        //
        long now = Platform.currentTimeMillis();

        // Time spent idle is not credited. The next frame is scheduled from now rather than from a
        // done time that is already past.
        if (sendToTeleconfDoneTime < now)
            sendToTeleconfDoneTime = now;

        // For example, 160 samples * 1000 / 8000 = 20 ms per frame.
        int vectorPlayTime = (int) (1000L * sampleCnt / TELEPHONY_SAMP_RATE);

        sendToTeleconfDoneTime += vectorPlayTime;
    }  // sendToTeleconference

    // Starts audio I/O for this user-agent.
    //
    public synchronized
    void startAudio(Object audioCall)
    {
        if (audioCall == null) {
            throw new IllegalArgumentException("Null audioCall");
        }

        if (userAgentAudioCall != null) {
            throw new IllegalStateException("Audio already started");
        } else {
            try {
                xmitCodec.openEncoder();
                // Leftover input from an earlier session is dropped so it is not encoded into the
                // new one.
                xmitShiftCnt = 0;
            } catch (Throwable t) {
                throw new RuntimeException("Error: " + t);
            }
        }

        // Start the feeder thread.
        //
        userAgentAudioCall = audioCall;
        feederThread = new Thread(new Runnable() {
            public void run() {
                feederTask();
            }
        },
                                  "Teleconference Feeder");

        // Daemon, so the feeder does not keep the JVM alive.
        feederThread.setDaemon(true);
        feederThread.start();
    }  // startAudio

    // Stops audio I/O for this user-agent.
    //
    public synchronized
    void stopAudio(Object audioCall)
    {
        // The object must be the one passed to startAudio. Calling with null when audio was never
        // started passes this check.
        if (audioCall != userAgentAudioCall) {
            throw new IllegalArgumentException("Unknown listener");
        }

        if (userAgentAudioCall != null) {
            userAgentAudioCall = null;
            xmitCodec.closeEncoder();
        }

        // Stop the feeder thread.
        //
        if (feederThread != null) {
            feederThread.interrupt();
            feederThread = null;
        }
    }  // stopAudio

    // Pause the feeder thread until someone has something interesting to do.
    //
    void waitForWork()
    {
        Debug.lockEnter(this, "waitForWork", "feederLock", feederLock);
        synchronized (feederLock) {
            try {
                // Bounded wait. A missed notify from queueReceivedAudio or queueAlert delays the
                // feeder by at most MAX_WAIT_MILLIS.
                feederLock.wait(MAX_WAIT_MILLIS);
            } catch (InterruptedException e) {
                // Restore the interrupt flag so the feeder loop sees it and exits.
                Thread.currentThread().interrupt();
            }
        }
        Debug.lockLeave(this, "waitForWork", "feederLock", feederLock);
    }  // waitForWork

    public
    void playAlert(String theKey, Object theContext, String thePrimaryAlert,
                   String theBackupAlert)
    {
        synchronized (recvQueues[ANNOUNCEMENT_INDEX]) {
            // The check allows one entry beyond the limit. For example, with a limit of 10, an
            // alert is still queued when the size is 10, giving 11.
            if (recvQueues[ANNOUNCEMENT_INDEX].size() > numberAlertsToStartIgnoring) {
                return;
            }
        }

        short[] alert = getAlertSamples(theKey, theContext, thePrimaryAlert, theBackupAlert);
        if (alert != null) {
            if (AudioDebug.TELEPHONY_ALERT_INFO.show()) {
                LogSupport.message(this, "playAlert", "calling playAlert with length " + alert.length);
            }
            queueAlert(alert);
        }
    }

    public
    short[] getAlertSamples(String theKey, Object theContext, String thePrimaryAlert, String theBackupAlert)
    {
        short[] alert = null;
        if (AudioDebug.TELEPHONY_ALERT_INFO.show()) {
            LogSupport.message(this, "playAlert", "The alert has been requested for key = " + theKey + " " +
                               "and primary alert file = " + thePrimaryAlert + " and backup alert file = " + theBackupAlert);
        }
        // Decoded alerts are cached per key for all instances. A failed load is not cached, so it
        // is retried on the next request.
        synchronized (alertList) {
            alert = alertList.get(theKey);
        }

        // alert is not in the list yet - find the alert by name and put it in the list
        if (alert == null) {
            try {
                String alertString = thePrimaryAlert;

                if (alertString != null) {
                    if (AudioDebug.TELEPHONY_ALERT_INFO.show()) {
                        LogSupport.message(this, "playAlert", "trying primary resource");
                    }
                    Resource r = new Resource(theContext, alertString);

                    // The backup is tried only when the primary resource does not exist and a
                    // backup name was given.
                    if (!r.exists() && theBackupAlert != null) {
                        if (AudioDebug.TELEPHONY_ALERT_INFO.show()) {
                            LogSupport.message(this, "playAlert", "primary resource does not exist");
                        }
                        r = new Resource(theContext, theBackupAlert);
                        alertString = theBackupAlert;

                        if (!r.exists()) {
                            if (AudioDebug.TELEPHONY_ALERT_INFO.show()) {
                                LogSupport.message(this, "playAlert", "The alert could not be found for key = " + theKey + " " +
                                                   "and primary alert file = " + thePrimaryAlert + " and backup alert file = " + theBackupAlert);
                            }
                            return null;
                        }
                    }

                    alert = loadAlert(r.load(), alertString, r);

                    if (alert != null) {
                        synchronized (alertList) {
                            alertList.put(theKey, alert);
                            return alert;
                        }
                    }
                }
            } catch (Exception t) {
                LogSupport.exception(this, "playAlert: The alert could not be found for key = " + theKey + " " +
                                     "and primary alert file = " + thePrimaryAlert + " and backup alert file = " +
                                     theBackupAlert, t, true);
                return null;
            }
        }
        return alert;
    }

    private
    void queueAlert(short[] alert)
    {
        // Queuing before startAudio is rejected, because no feeder thread would drain the queue.
        if (userAgentAudioCall == null) {
            throw new IllegalStateException("Audio not started");
        }

        SampleData sampleData = (SampleData) rxSampleDataStack.pop();

        if (sampleData == null) {
            sampleData = new SampleData(null, 0, 0);
        }

        sampleData.dataBuf = alert;
        sampleData.dataLen = alert.length;
        sampleData.dataOff = 0;

        if (AudioDebug.TELEPHONY_ALERT_INFO.show()) {
            LogSupport.message(this, "playAlert", "queueing sample data with length " + alert.length);
        }

        // Alerts go straight onto the queue without trimming, so they always play at full length.
        synchronized (recvQueues[ANNOUNCEMENT_INDEX]) {
            recvQueues[ANNOUNCEMENT_INDEX].addLast(sampleData);
            recvQueuesAmt[ANNOUNCEMENT_INDEX] += sampleData.dataLen;
        }

        synchronized (feederLock) {
            feederLock.notifyAll();
        }
    }

    private
    short[] loadAlert(byte[] bytes, String theAlertFileName, Resource resource)
    {
        short[] samples = null;
        // Files ending in ECELP_EXTENSION are decoded with the single shared alert decoder, reset
        // between alerts. Any other file is loaded and converted to 8000 Hz.
        if (theAlertFileName.endsWith(ECELP_EXTENSION)) {
            /* the alert is ECELP-compressed */
            synchronized (alertCodecLock) {
                if (alertCodec == null) {
                    openDecoder(); /* only one decoder - synchronize on access */
                } else {
                    alertCodec.resetDecoder();
                }
                samples = alertCodec.decode(bytes);
            }
        } else {
            samples =
                AudioFileLoader.loadAudioFile(resource.find(), (float) TELEPHONY_SAMP_RATE);
        }

        return samples;
    }

    private
    void openDecoder()
    {
        if (alertCodec == null) {
            alertCodec = new ECELPCodec();
            alertCodec.openDecoder();
        }
    }
}  // TelephonyBridge
