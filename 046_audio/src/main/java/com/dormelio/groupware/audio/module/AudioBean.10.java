package com.dormelio.groupware.audio.module;

import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.ecelp.ECELPCodec;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.groupware.module.ApplicationBean;
import com.dormelio.groupware.module.contentcapture.AttendeeService;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Singleton;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.util.LinkedList;
import javax.swing.JToggleButton;

@Singleton
public class AudioBean extends ApplicationBean implements
    ChannelDataListener, ChannelListener, InputListener, ItemListener,
    PropertyChangeListener, ReceiveListener, StreamingMediaAPI, TransmitListener
{
    private static I18n i18n = I18n.create(AudioBean.class);
    private volatile boolean awaitingFloorRelease = false;
    private volatile boolean connected = false;
    private volatile boolean moveFocusToTalkBtn = false;
    private volatile boolean muteWhenTalking = false;
    /**
     * -32767 means no address assigned. It is also the empty value for talker slots and
     * volAckPending.
     */
    private volatile short myAddr = -32767;
    private volatile int myTalkerIdx = -1;
    /**
     * Starts in state 6, the state used whenever the channel is not connected.
     */
    private volatile int state = 6;
    private volatile boolean timedOutReleasingMike = false;
    private volatile boolean timedOutRequestingMike = false;
    private boolean acceptLateMikeSamples = false;
    private AttendeeService attendeeServer = null;
    /**
     * Quiet packets kept back during silence suppression, oldest first. It has its own lock
     * besides stateLock.
     */
    private LinkedList<short[]> audioPacketQueue = new LinkedList<>();
    private int audioPacketQueuedMillis = 0;
    private int consecutiveSilenceMillis = 0;
    private boolean enableAGC = true;
    private boolean enableBoostRestore = true;
    private boolean enablePeakLimit = true;
    private AudioEngine engine = null;
    private int eventHistCnt = 0;
    private int[] eventHistEvents = new int[100];
    private int[] eventHistStates = new int[100];
    private long[] eventHistTimes = new long[100];
    private boolean haveTheFloor = false;
    private boolean ignoreTimeOut = false;
    private int millisSinceLastNonsilence = 0;
    private short[] microphoneSamples = null;
    private VUMeter mikeVUMeter = null;
    private ECELPCodec mikeCodec = new ECELPCodec();
    private AudioModule module = null;
    private boolean mute = false;
    private boolean muteForSetup = false;
    private int millisBetweenBoosts = 200;
    private int muteThreshold = 10;
    /**
     * Level and duration of recent mike packets, newest first, covering at most
     * noiseFloorSamplePeriod ms.
     */
    private LinkedList<NoiseInfo> noiseFloorQueue = new LinkedList<>();
    private int noiseFloorSamplePeriod = 500;
    private int noisePeak = 0;
    private int noiseQueueMillis = 0;
    private int nonsilenceGainBoostThreshold = 1000;
    private int nonsilenceThreshold = 2000;
    private BufferedOutputStream outgoingSaveStrm = null;
    private ReceiveQueue recvQ = null;
    /**
     * Talker arrays hold 34 slots, addressed by channel commands 64..97.
     */
    private short[] remoteTalkerAddrs = new short[34];
    private int remoteTalkerCnt = 0;
    private SpkrVUMeter[] remoteTalkerVUMeters = new SpkrVUMeter[34];
    private int retainedSilenceLimit = 20;
    private double runningGain = 1.0;
    private int silenceSustainLimit = 1500;
    private ECELPCodec[] spkrCodecs = new ECELPCodec[34];
    private int spkrStatus = -1;
    private SpkrVUMeter spkrVUMeter = null;
    private Object stateLock = new Object();
    private JToggleButton talkBtn = new JToggleButton();
    private int talkerSilenceLimit = 2;
    private short[] talkerAddrs = new short[34];
    private int[] talkerPktSizes = new int[34];
    private boolean talkingAllowed = false;
    private long timeOfLastBoostRestore = 0L;
    private short volAckPending = -32767;
    private TransmitQueue xmitQ = null;
    private LightweightTimer xmitSpeedMonitor = null;
    private int xmitSpeedMonitorPrevSpeed = 0;
    private AudioPublisher msgPublisher;

    /**
     * Raw level and duration in ms of one mike packet in the noise-floor window.
     */
    class NoiseInfo
    {
        private int level;
        private int millis;

        public NoiseInfo(int level, int millis)
        {
            this.level = level;
            this.millis = millis;
        }

        public int getLevel()
        {
            return level;
        }

        public int getMillis()
        {
            return millis;
        }
    }

    // Applies one event to the audio state machine.
    private void updateState(int eventCode, Object eventData)
    {
        Debug.lockEnter(this, "updateState", "stateLock", stateLock);
        // Every transition runs under stateLock, so events from the channel, the engine and the UI
        // are applied one at a time.
        synchronized (stateLock) {
            // This text becomes the diagnostic for any state not listed in a switch.
            String operation = "Got " + getEventName(eventCode) + " in " +
                getStateName(state);

            stateMessage(operation);

            // Ring buffer of the last 100 events for diagnostics. For example, event number 105
            // overwrites slot 5.
            int histIdx = eventHistCnt++ % eventHistEvents.length;

            eventHistEvents[histIdx] = eventCode;
            eventHistStates[histIdx] = state;
            eventHistTimes[histIdx] = System.currentTimeMillis();

            switch (eventCode) {
                case 1:

                    switch (state) {
                        case 1:
                        case 2:
                        case 4:
                        case 8:
                        case 9:
                        case 10:
                        case 12: {
                            String diagnostic = (
                                "Button pressed in state " +
                                getStateName(state));
                            LogSupport.message(this, "updateState",
                                new IllegalStateException(diagnostic) + "\n" + formatEventHistory());
                            break;
                        }
                        case 3:
                        case 7:
                            // Remembers whether the talk button had focus before the button state
                            // changes.
                            moveFocusToTalkBtn = talkBtn.hasFocus();
                            setState(1);
                            requestFloor();
                            break;

                        case 5:
                            setState(4);
                            break;
                        case 6:
                        case 13:
                            // In states 6 and 13 a press starts audio setup instead of a floor
                            // request.
                            setUpAudio();
                            break;
                        case 11:
                            setState(10);
                            break;
                        default:
                            LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                            break;
                    }
                    break;
                case 2:
                    switch (state) {
                        case 1:
                        case 2:
                        case 3:
                        case 7:
                        case 12: {
                            String diagnostic = (
                                "Button released in state " +
                                getStateName(state));
                            LogSupport.message(this, "updateState",
                                new IllegalStateException(diagnostic) + "\n" + formatEventHistory());
                            break;
                        }
                        case 4:
                        case 5:
                        case 10:
                        case 11: {
                            // Lets one more batch of mike samples through after release; see event
                            // 10 in state 9.
                            acceptLateMikeSamples = true;
                            moveFocusToTalkBtn = talkBtn.hasFocus();
                            setState(9);
                            releaseMike();
                            break;
                        }
                        case 6:
                        case 8:
                        case 9:
                        case 13:
                            // Releases in these states are expected and ignored without logging.
                            break;
                        default:
                            LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                            break;
                    }
                    break;
                case 3:
                    // Only the first disconnect after a connect does any work; later ones fall
                    // straight through.
                    if (connected) {
                        if (xmitSpeedMonitor != null) {
                            xmitSpeedMonitor.cancel();
                        }

                        myAddr = -32767;
                        connected = false;
                        awaitingFloorRelease = false;
                        talkingAllowed = false;
                        haveTheFloor = false;
                        clearAllTalkers();
                        spkrStatus = -1;
                        // The queues are aborted and then dropped. A new pair is built on the next
                        // connect.
                        recvQ.abort(false);
                        recvQ = null;
                        xmitQ.abort();
                        xmitQ = null;

                        mikeCodec.closeEncoder();
                        // Every slot of spkrCodecs must hold a codec by the time of a disconnect,
                        // since each one is closed without a null check.
                        for (int i = 0; i < spkrCodecs.length; i++) {
                            spkrCodecs[i].closeDecoder();
                        }

                        switch (state) {
                            case 1:
                            case 8:
                                quenchWatchdog();
                                setState(6);
                                break;
                            case 2:
                            case 9:
                                break;
                            case 3:
                            case 7:
                                setState(6);
                                break;
                            case 4:
                            case 5:
                            case 10:
                            case 11:
                                setState(9);
                                releaseMike();
                                break;
                            case 6:
                            case 13: {
                                String diagnostic = ("Channel already disconnected in state " +
                                                     getStateName(state));
                                LogSupport.message(this, "updateState",
                                    new IllegalStateException(diagnostic) + "\n" + formatEventHistory());
                                break;
                            }
                            case 12:
                                setState(13);
                                break;

                            default:
                                LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                                break;
                        }
                    }
                    break;
                case 4:
                    if (!connected) {
                        // Both queues must be created before the client counts as connected. If
                        // either fails, both are cleared and connected stays false.
                        try {
                            recvQ = new ReceiveQueue();
                            recvQ.addReceiveListener(this);
                            xmitQ = new TransmitQueue();
                            xmitQ.addTransmitListener(this);
                        } catch (Throwable t) {
                            LogSupport.exception(this, "updateState", t, false);
                            recvQ = null;
                            xmitQ = null;
                            break;
                        }
                        ClientInfo me = clients.getMyClient();

                        me.setProperty("audioMuteWhenTalking", muteWhenTalking);

                        if (engine != null) {
                            // Playback caps backlog trimming at 3 percent, while a live session
                            // allows 100.
                            AudioEngine.setSpkrBacklogMaxTrimPct(isPlayback() ? 3 : 100);
                        }

                        // The address is stored before the volatile connected flag is set, so a
                        // thread that sees connected also sees the address.
                        myAddr = clients.getMyAddress();
                        connected = true;

                        if (xmitSpeedMonitor != null) {
                            xmitSpeedMonitorPrevSpeed = 0;
                            xmitSpeedMonitor.scheduleIn(1000L);
                        }

                        // States 2 and 9 are left as they are because their pending mike request
                        // or release still completes them.
                        switch (state) {
                            case 1:
                            case 3:
                            case 4:
                            case 5:
                            case 7:
                            case 8:
                            case 10:
                            case 11:
                            case 12: {
                                String diagnostic = ("Channel already connected in state " +
                                                     getStateName(state));
                                LogSupport.message(this, "updateState",
                                    new IllegalStateException(diagnostic) + "\n" + formatEventHistory());
                                break;
                            }
                            case 2:
                            case 9:
                                break;
                            case 6:
                                setState(3);
                                break;
                            // Reconnecting from state 13 returns to state 12 and puts telephony
                            // back into audio mode 2.
                            case 13: {
                                setState(12);
                                TelephonyAPI telephony = (TelephonyAPI) Imps.findBest(TelephonyAPI.class);
                                if (telephony != null) {
                                    telephony.setAudioMode(2);
                                }
                                break;
                            }
                            default:
                                LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                                break;
                        }
                    }
                    break;
                case 5:
                    if (AudioDebug.IGNORE_FLOOR_GRANT.isEnabled()) {
                        stateMessage("Ignoring EV_FLOOR_GRANTED_ME");
                    } else if (awaitingFloorRelease) {
                        // A floor release is still pending, so the grant is ignored.
                    } else {
                        byte[] floorData = (byte[])eventData;

                        // The talker slot is byte 2 read as unsigned (0..255). Packets shorter
                        // than 3 bytes use slot 0.
                        myTalkerIdx = (floorData.length < 3) ? 0 : (floorData[2] & 0xFF);

                        addTalker(myAddr, myTalkerIdx);
                        setHaveTheFloor(true);
                        updateTalkerDesc();

                        switch (state) {
                            case 1:
                                quenchWatchdog();
                                setState(2);
                                requestMike();
                                break;
                            case 6:
                            case 13:
                                break;
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12: {
                                String diagnostic = ("Floor granted in state " +
                                                     getStateName(state));
                                LogSupport.message(this, "updateState",
                                    new IllegalStateException(diagnostic) + "\n" + formatEventHistory());
                                break;
                            }
                            default:
                                LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                                break;
                        }
                    }
                    break;
                case 6:
                {
                    byte[] floorData = (byte[])eventData;
                    short talkerAddr = loadShortField(floorData, 0);
                    // Same slot rule as for the floor grant: byte 2 unsigned, or 0 when absent.
                    int talkerIdx = (floorData.length < 3) ? 0 : (floorData[2] & 0xFF);

                    addTalker(talkerAddr, talkerIdx);

                    switch (state) {
                        case 3:
                        case 7:
                            setState(7);
                            break;
                        case 10:
                            setState(4);
                            break;
                        case 11:
                            setState(5);
                            break;
                        case 1:
                        case 2:
                        case 4:
                        case 5:
                        case 6:
                        case 8:
                        case 9:
                        case 12:
                        case 13:
                            break;
                        default:
                            LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                            break;
                    }
                    break;
                }
                case 7:
                    if (AudioDebug.IGNORE_FLOOR_REVOKE.isEnabled()) {
                        stateMessage("Ignoring EV_FLOOR_REVOKED_ME");
                    } else {
                        // Status indicators are cleared on revoke only when this client is not the
                        // chair.
                        if (!ChairProtocol.getChair(clients).isMe()) {
                            clearStatusIndicators();
                        }

                        myTalkerIdx = -1;

                        short talkerAddr = myAddr;
                        if (getTalkerIndex(talkerAddr) >= 0) {
                            removeTalker(talkerAddr);
                        }

                        if (haveTheFloor) {
                            setHaveTheFloor(false);
                        }
                        if (awaitingFloorRelease) {
                            awaitingFloorRelease = false;
                            refreshButtonState();
                        }

                        switch (state) {
                            case 1:
                            case 8:
                                quenchWatchdog();
                                // Falls back to 6 when disconnected, otherwise to 3 with no
                                // counted talkers or 7 with at least one.
                                setState(!connected ? 6 :
                                    (countTalkers(true, false) < 1) ?
                                    3 : 7);
                                break;
                            case 4:
                            case 5:
                            case 10:
                            case 11:
                                setState(9);
                                releaseMike();
                                break;
                            case 2:
                            case 3:
                            case 6:
                            case 7:
                            case 9:
                            case 12:
                            case 13:
                                break;
                            default:
                                LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                                break;
                        }
                    }
                    break;
                case 8:
                {
                    byte[] floorData = (byte[])eventData;
                    short talkerAddr = loadShortField(floorData, 0);
                    removeTalker(talkerAddr);

                    // A removed talker that owes a volume acknowledgement has the acknowledgement
                    // processed now.
                    if (talkerAddr == volAckPending) {
                        processVolAck(talkerAddr);
                    }

                    switch (state) {
                        case 1:
                        case 2:
                        case 3:
                        case 6:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                            break;
                        case 4:
                            // When the last counted talker leaves, each talking state moves to its
                            // no-other-talkers counterpart: 4 to 10, 5 to 11, 7 to 3.
                            setState(countTalkers(true, false) > 0 ? 4 : 10);
                            break;
                        case 5:
                            setState(countTalkers(true, false) > 0 ? 5 : 11);
                            break;
                        case 7:
                            setState(countTalkers(true, false) > 0 ? 7 : 3);
                            break;
                        default:
                            LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                            break;
                    }
                    break;
                }
                case 9:
                    switch (state) {
                        case 1:
                        case 2:
                        case 3:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 11:
                        case 12:
                        case 13: {
                            String diagnostic = ("Got MIKE_MUTED in " +
                                                 getStateName(state));
                            LogSupport.message(this, "updateState",
                                new IllegalStateException(diagnostic) + "\n" + formatEventHistory());
                            break;
                        }
                        case 4:
                            AudioEngine.beep();
                            setState(5);
                            break;
                        case 10:
                            AudioEngine.beep();
                            setState(11);
                            break;
                        default:
                            LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                            break;
                    }
                    break;
                case 10:
                    switch (state) {
                        case 9:
                            // After a button release only one more batch of mike samples is
                            // accepted in state 9; later batches are ignored. The flag is cleared
                            // before falling through, so it cannot admit a second batch.
                            if (!acceptLateMikeSamples) {
                                break;
                            }
                            acceptLateMikeSamples = false;
                            // fall through
                        case 4:
                        case 10:
                            // Without the floor the samples are not sent; the mike is released
                            // instead.
                            if (haveTheFloor) {
                                InputEvent ie = (InputEvent)eventData;
                                short[] samples = ie.getData();

                                adjustMikePeak(samples);
                                microphoneSamples = automaticGainControl(samples);

                                updateMikeVUMeter(microphoneSamples);

                                // update rolling max
                                int microphoneRawLevel = volumeLevel(samples);
                                // Packets are sampled at 8000 samples per second, so duration in
                                // ms is length * 1000 / 8000. For example, 160 samples give 20 ms.
                                // Integer division truncates, so 100 samples give 12 ms rather
                                // than 12.5.
                                int packetMillis = 1000 * microphoneSamples.length / 8000;
                                noiseFloorQueue.addFirst(new NoiseInfo(microphoneRawLevel, packetMillis));
                                noiseQueueMillis += packetMillis;
                                if (microphoneRawLevel > noisePeak) {
                                    noisePeak = microphoneRawLevel;
                                }

                                // cull packets that exceed max timeout window
                                while (!noiseFloorQueue.isEmpty() && noiseQueueMillis > noiseFloorSamplePeriod) {
                                    NoiseInfo infoPacket = noiseFloorQueue.removeLast();
                                    noiseQueueMillis -= infoPacket.getMillis();

                                    // rescan for peak if the culled packet held it
                                    if (infoPacket.getLevel() >= noisePeak) {
                                        noiseQueueMillis = 0;
                                        noisePeak = 0;
                                        for (NoiseInfo info : noiseFloorQueue) {
                                            noiseQueueMillis += info.getMillis();
                                            if (info.getLevel() > noisePeak) {
                                                noisePeak = info.getLevel();
                                            }
                                        }
                                    }

                                }

                                int microphoneVolumeLevel;
                                boolean suppressedSilence = false;

                                // Silence detection uses the raw level scaled by the running AGC
                                // gain, or by a fixed 4 when AGC is off. For example, raw 400 with
                                // AGC off gives 1600, still under the 2000 threshold.
                                if (enableAGC) {
                                    microphoneVolumeLevel = (int)((float)microphoneRawLevel * runningGain);
                                } else {
                                    microphoneVolumeLevel = (int)((float)microphoneRawLevel * 4.0);
                                }

                                // restore mike boost while room noise stays low
                                if (enableBoostRestore && (noisePeak < nonsilenceGainBoostThreshold / 4.0) &&
                                    timeOfLastBoostRestore + millisBetweenBoosts < System.currentTimeMillis() &&
                                    (microphoneRawLevel > muteThreshold) && enablePeakLimit) {
                                    adjustLocalMikeGain(1.02f, false, true);
                                }

                                boolean suppressSilence = getPreferredSilenceSuppression(module.getPrefix(), module.getPreferences());

                                // All four conditions must hold to treat a packet as silence: the
                                // preference is on, the gained level is below nonsilenceThreshold,
                                // no outgoing save file is being written, and countTalkers(true,
                                // false) is at least talkerSilenceLimit. If any one fails, the
                                // silence window resets.
                                if (suppressSilence &&
                                    microphoneVolumeLevel < nonsilenceThreshold &&
                                    outgoingSaveStrm == null &&
                                    countTalkers(true, false) >= talkerSilenceLimit)
                                {
                                    // Drop this packet of microphone samples if silence suppression
                                    // is enabled.

                                    if (millisSinceLastNonsilence > silenceSustainLimit) {

                                        // silence detected, hasn't heard non-silence in awhile
                                        if (AudioDebug.SILENCE_SUPPRESSION.show()) {
                                            if (consecutiveSilenceMillis == 0) {
                                                LogSupport.message("begin silence suppression");
                                            }
                                        }

                                        // track how long we've been silent
                                        consecutiveSilenceMillis += packetMillis;

                                        // retain up to retainedSilenceLimit ms of the latest silence
                                        if (retainedSilenceLimit > 0) {
                                            // The retained-silence queue is locked separately from
                                            // stateLock.
                                            synchronized (audioPacketQueue) {
                                                // Evicts the oldest retained silence until the
                                                // newest packet fits in retainedSilenceLimit ms. The
                                                // loop stops on empty, so the newest silent packet
                                                // is always kept even if it alone is longer than the
                                                // limit. For example, a 40 ms packet with a 20 ms
                                                // limit still ends up queued by itself.
                                                while (!audioPacketQueue.isEmpty() && (audioPacketQueuedMillis + packetMillis) > retainedSilenceLimit) {
                                                    short[] droppedData = audioPacketQueue.removeFirst();
                                                    int droppedMillis = 1000 * droppedData.length / 8000;
                                                    audioPacketQueuedMillis -= droppedMillis;
                                                }
                                                // Resets the running total once the queue drains, so
                                                // truncated per-packet durations cannot let the
                                                // total drift.
                                                if (audioPacketQueue.isEmpty()) {
                                                    audioPacketQueuedMillis = 0;
                                                }
                                                audioPacketQueue.addLast(microphoneSamples);
                                                audioPacketQueuedMillis += packetMillis;
                                            }
                                        }

                                        // trigger the drop
                                        suppressedSilence = true;
                                    }

                                    // This grows on every quiet packet, dropped or sent, and is
                                    // the only counter compared with silenceSustainLimit.
                                    millisSinceLastNonsilence += packetMillis;

                                } else {

                                    // hasn't been silent yet, reset silence window
                                    millisSinceLastNonsilence = 0;
                                }

                                if (!suppressedSilence) {

                                    // send pending silence, if present
                                    synchronized (audioPacketQueue) {
                                        // Queued silence is sent, oldest first, ahead of the first
                                        // packet that is not suppressed. This way speech resumes
                                        // after the retained stretch of silence rather than
                                        // abruptly.
                                        if (audioPacketQueue.size() > 0) {
                                            long preservedSilenceMillis = 0;
                                            do {
                                                short[] preservedSilence = audioPacketQueue.removeFirst();
                                                preservedSilenceMillis += (long)(1000 * preservedSilence.length / 8000);
                                                sendECELPData(preservedSilence);
                                            } while (audioPacketQueue.size() > 0);
                                            if (AudioDebug.SILENCE_SUPPRESSION.show()) {
                                                LogSupport.message("end silence suppression of " + consecutiveSilenceMillis + " ms with " + preservedSilenceMillis + " ms of preserved silence");
                                            }
                                            audioPacketQueuedMillis = 0;
                                        }

                                        // send current packet
                                        sendECELPData(microphoneSamples);
                                    }

                                    // no longer preserving silence
                                    consecutiveSilenceMillis = 0;

                                }

                            } else {
                                setState(9);
                                releaseMike();
                            }
                            break;
                        case 5:
                        case 11:
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 6:
                        case 7:
                        case 8:
                        case 12:
                        case 13:
                            // Samples arriving where no mike is expected stop engine input.
                            engine.stopInput();
                            break;
                        default:
                            LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                            break;
                    }
                    break;
                case 11:
                    // A mike start that arrives after its request timed out is dropped before any
                    // message is published.
                    if (timedOutRequestingMike) {
                        stateMessage("Ignoring AUDIO_BEGIN due to mike request timeout");
                    } else if (AudioDebug.IGNORE_MIKE_GRANT.isEnabled()) {
                        stateMessage("Ignoring EV_MIKE_STARTED");
                    } else {
                        msgPublisher.sendMicOnMessage(i18n.getString(StringsProperties.AUDIOPUBLISHER_MIC_ON),true);
                        switch (state) {
                            case 2:
                                quenchWatchdog();
                                if (haveTheFloor) {
                                    setState(countTalkers(true, false) > 0 ? 4 : 10);
                                    // An already open encoder is reset rather than reopened, so
                                    // each talk burst starts from fresh encoder state.
                                    if (mikeCodec.isEncoderOpen()) {
                                        mikeCodec.resetEncoder();
                                    } else if (!mikeCodec.openEncoder()) {
                                        LogSupport.error(this, "updateState", "Cannot open encoder");
                                    }

                                    if (AudioDebug.SAVE_OUTGOING.isEnabled()) {
                                        openOutgoingSaveFile();
                                    }
                                } else {
                                    setState(9);
                                    releaseMike();
                                }
                                break;
                            case 1:
                            case 4:
                            case 5:
                            case 10:
                            case 11: {
                                engine.stopInput();
                                String diagnostic = ("Got AUDIO_BEGIN in " +
                                                     getStateName(state));
                                LogSupport.message(this, "updateState",
                                    new IllegalStateException(diagnostic) + "\n" + formatEventHistory());
                                break;
                            }
                            case 3:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 12:
                            case 13:
                                engine.stopInput();
                                break;
                            default:
                                LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                                break;
                        }
                    }
                    break;
                case 12:
                    if (timedOutReleasingMike) {
                        //
                        // Ignore the late AUDIO_END received as the result of a
                        // mike release timeout.
                        //
                        stateMessage("Ignoring AUDIO_END due to mike release timeout");
                    }
                    else if (AudioDebug.IGNORE_MIKE_REVOKE.isEnabled()) {
                        stateMessage("Ignoring EV_MIKE_STOPPED");
                    }
                    else {
                        // The VU meter is cleared on the Swing thread because this method may run
                        // on any thread.
                        SwingRunnerSupport.invokeLater(new Runnable()
                            {
                                public void run()
                                {
                                    mikeVUMeter.clearValue();
                                }
                            });
                        msgPublisher.sendMicOffMessage(i18n.getString(StringsProperties.AUDIOPUBLISHER_MIC_OFF),true);
                        switch (state) {
                            // States 2 and 9 also stop the watchdog before sharing the handling
                            // below.
                            case 2:
                            case 9:
                                quenchWatchdog();
                                // fall through
                            case 4:
                            case 5:
                            case 10:
                            case 11:
                                if (haveTheFloor) {
                                    setState(8);
                                    releaseFloor();
                                } else {
                                    // Without the floor, the next state is 6 when disconnected, 7
                                    // when leaving state 4, and 3 from every other listed state.
                                    setState(!connected ? 6 :
                                             (state == 4) ? 7 : 3);
                                }
                                break;
                            case 1:
                            case 3:
                            case 6:
                            case 7:
                            case 8:
                            case 12:
                            case 13:
                                break;
                            default:
                                LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                                break;
                        }
                    }
                    break;
                case 13:
                    switch (state) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 12:
                        case 13: {
                            String diagnostic = ("Got MIKE_UNMUTED in " +
                                                 getStateName(state));
                            LogSupport.message(this, "updateState", new IllegalStateException(diagnostic) + "\n" + formatEventHistory());
                            break;
                        }
                        case 5:
                            AudioEngine.beep();
                            setState(4);
                            break;
                        case 11:
                            AudioEngine.beep();
                            setState(10);
                            break;
                        default:
                            LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                            break;
                    }
                    break;
                case 14:
                    boolean allowTelephony = (Boolean)eventData;

                    switch (state) {
                        case 1:
                        case 2:
                        case 4:
                        case 5:
                        case 6:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                            break;
                        case 3:
                        case 7: {
                            boolean switchedOK = false;
                            try {
                                // State 12 is entered before the switch is attempted. The finally
                                // block returns to 6, 3 or 7 if the switch reports failure or
                                // throws.
                                setState(12);
                                switchedOK = switchModeToTelephone(allowTelephony);
                            } finally {
                                // Restore the state if the mode switch didn't happen.
                                if (!switchedOK) {
                                    setState(!connected ? 6 :
                                             (countTalkers(true, false) < 1) ?
                                             3 : 7);
                                }
                            }
                            break;
                        }
                        default:
                            LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                            break;
                    }
                    break;
                case 15:
                    boolean forceAccept = (Boolean)eventData;

                    switch (state) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 13:
                            break;
                        case 12:
                            // Leaves state 12 only when the switch back succeeds; otherwise it
                            // stays in 12.
                            if (switchModeToVoIP(forceAccept)) {
                                setState(!connected ? 6 :
                                         (countTalkers(true, false) < 1) ?
                                         3 : 7);
                            }
                            break;
                        default:
                            LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                            break;
                    }
                    break;
                case 16:
                {
                    ChannelDataEvent cde = (ChannelDataEvent)eventData;
                    int cmd = cde.getCommand() & 0xFF;
                    // Audio commands 64..97 map to talker slots 0..33 of the 34-entry arrays. Any
                    // other command falls outside the slots and is treated like an unopened
                    // stream.
                    int talkerIdx = cmd - 64;
                    short talkerAddr = (talkerIdx >= 0 && talkerIdx < talkerAddrs.length) ?
                        talkerAddrs[talkerIdx] : (short) -32767;

                    // -32767 is the "no address" sentinel used throughout, so it marks both an
                    // empty slot and an out-of-range command.
                    if (talkerAddr == -32767) {
                        //
                        // Audio data arrived for a talker slot that has no open
                        // stream; report it if the debug option is turned on.
                        //
                        if (AudioDebug.GENERAL.isEnabled()) {
                            LogSupport.message(this, "onReceive",
                                               "Received samples from an unopen audio stream");
                        }
                    } else {
                        byte[] ecelpData = cde.getContents();

                        if (AudioDebug.TALKER_PACKET_SIZES.isEnabled()) {
                            // Estimates packet length in ms at 18 encoded bytes per 20 ms. For
                            // example, 18 bytes give 20 and 36 bytes give 40. A change is logged
                            // only when a slot's size differs from the last one seen.
                            int pktSize = ecelpData.length * 20 / 18;

                            if (talkerPktSizes[talkerIdx] != pktSize) {
                                ClientInfo ci = clients.get(talkerAddr);
                                String talkerName = (ci == null) ? "?" : ci.getDisplayName();

                                LogSupport.message("Receiving " + pktSize + " ms packets from " + talkerName);
                                talkerPktSizes[talkerIdx] = pktSize;
                            }
                        }

                        if (AttendeeService.isCapturingData() && attendeeServer != null) {
                            attendeeServer.sendAudio(talkerAddr, ecelpData);
                        }

                        if (engine != null && AttendeeService.isEchoingData()) {
                            // Decoding happens before the mute check, so each slot's decoder sees
                            // every packet even while output is muted.
                            short[] samples = spkrCodecs[talkerIdx].decode(ecelpData);

                            if (!(mute || muteForSetup)) {
                                spkrVUMeter.processSamples(talkerIdx, samples);
                                // Per-attendee meters are fed only on the chair's client, matched
                                // by address against remoteTalkerAddrs.
                                if (ChairProtocol.getChair(clients).isMe()) {
                                    for (int i = 0; i < remoteTalkerCnt; i++){
                                        if (talkerAddr == remoteTalkerAddrs[i]) {
                                            remoteTalkerVUMeters[i].processSamples(0, samples);
                                        }
                                    }
                                }
                                // In state 12 samples still drive the meters but are not written
                                // to the engine. The load-test debug option suppresses playback as
                                // well.
                                if (state != 12 && !AudioDebug.LOAD_TEST.isEnabled()) {
                                    engine.write(talkerIdx, samples);
                                }
				evaluateSpkrStatus();
                            }
                        }
                    }
                    break;
                }
                case 17:
                    // The flag is updated in every state; only states 3 and 7 refresh the button.
                    talkingAllowed = true;

                    switch (state) {
                        case 1:
                        case 2:
                        case 4:
                        case 5:
                        case 6:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                            break;

                        case 3:
                        case 7:
                            refreshButtonState();
                            break;
                        default:
                            LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                            break;
                    }
                    break;
                case 18:
                    // Drops this client's own talker entry and floor right away, before the state
                    // change releases the mike.
                    if (haveTheFloor) {
                        // Remove myself from the talker list right away.
                        removeTalker(clients.getMyClient().getAddress());
                        setHaveTheFloor(false);
                    }

                    talkingAllowed = false;

                    switch (state) {
                        case 1:
                        case 2:
                        case 6:
                        case 8:
                        case 9:
                        case 12:
                        case 13:
                            break;
                        case 4:
                        case 5:
                        case 10:
                        case 11:
                            setState(9);
                            releaseMike();
                            break;
                        case 3:
                        case 7:
                            refreshButtonState();
                            break;
                        default:
                            LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                            break;
                    }
                    break;

                case 19:
                    if (ignoreTimeOut) {
                        stateMessage("Ignoring false time-out");
                    } else {
                        switch (state) {
                            case 1:
                                // A watchdog timeout while waiting for the floor sends a floor
                                // release anyway and then waits for it to land. Meanwhile, event 5
                                // ignores grants while awaitingFloorRelease is set.
                                setState(8);
                                // With this debug option the request and release are fired 10 s
                                // later instead of immediately.
                                if (AudioDebug.STALL_FLOOR_REQUEST.isEnabled()) {
                                    //
                                    // Schedule a request and release to take place in 10 seconds.
                                    //
                                    Runnable r = new Runnable()
                                        {
                                            public void run()
                                            {
                                                stateMessage("Firing stalled AudioProtocol.FLOOR_REQUEST");
                                                // Simulated stall: a floor request followed by its
                                                // release.
                                                fireChannelData((byte) 1);
                                                stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
                                                fireChannelData((byte) 2);
                                            }
                                        };

                                    LightweightTimer t = new LightweightTimer(r);

                                    t.scheduleIn(10000L);
                                } else {
                                    stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
                                    fireChannelData((byte) 2);
                                }
                                // Sets the pending-release flag before leaving state 8. Event 7
                                // clears it when the revoke arrives.
                                awaitFloorRelease();
                                setState(connected ? 3 : 6);
                                break;
                            case 2:
                                // Marks the mike request as timed out so that event 11, when it
                                // arrives late, is ignored instead of starting transmission.
                                timedOutRequestingMike = true;
                                setState(9);
                                releaseMike();
                                break;
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 10:
                            case 11:
                            case 12:
                            case 13: {
                                String diagnostic = ("Watchdog timeout in state " +
                                                     getStateName(state));
                                LogSupport.message(this, "updateState",
                                    new IllegalStateException(diagnostic) + "\n" + formatEventHistory());
                                break;
                            }
                            case 8:
                                // A timeout in state 8 gives up on the server's answer and drops
                                // the floor and this client's talker entry locally.
                                awaitFloorRelease();
                                setHaveTheFloor(false);
                                removeTalker(clients.getMyClient().getAddress());
                                setState(connected ? 3 : 6);
                                break;
                            case 9:
                                // Marks the mike release as timed out so that event 12, when it
                                // arrives late, is ignored instead of driving a second transition.
                                timedOutReleasingMike = true;
                                if (haveTheFloor) {
                                    setState(8);
                                    releaseFloor();
                                } else {
                                    setState(!connected ? 6 :
                                             (countTalkers(true, false) < 1) ? 3 : 7);
                                }
                                break;
                            default:
                                LogSupport.message(this, "updateState", new IllegalStateException(operation) + "\n" + formatEventHistory());
                                break;
                        }
                    }
                    break;
                default: {
                    String diagnostic = "Invalid event index: " + eventCode;
                    LogSupport.exception(this, "updateState", new IllegalArgumentException(diagnostic), false, formatEventHistory());
                    break;
                }
            }
        }
        Debug.lockLeave(this, "updateState", "stateLock", stateLock);
    }

}
