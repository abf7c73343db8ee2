package com.dormelio.groupware.audio.module;

import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.ReceiveListener;
import com.dormelio.groupware.audio.ReceiveQueue;
import com.dormelio.groupware.audio.ecelp.ECELPCodec;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;

/**
 * This JavaBean class runs the Audio Module's Audio Engine, driving the state machine that
 * handles capturing and playing audio.
 */
public class AudioBean extends ApplicationBean implements ChannelDataListener, ChannelListener, InputListener,
    ItemListener, PropertyChangeListener, ReceiveListener, StreamingMediaAPI, TransmitListener {

    /**
     * Created when the channel connects and set to null when it disconnects.
     */
    private ReceiveQueue recvQ = null;

    /**
     * 34 slots, the same size as remoteTalkerAddrs, remoteTalkerVUMeters and spkrVUMeter; indexed
     * by talker index.
     */
    private ECELPCodec[] spkrCodecs = new ECELPCodec[34]; // one
                                                          // decoder
                                                          // per
                                                          // speaker
    private ECELPCodec mikeCodec = new ECELPCodec();

    private TransmitQueue xmitQ = null;

    /**
     * Addresses of the remote talkers.
     */
    private short[] remoteTalkerAddrs = new short[34];
    /**
     * Number of valid entries at the front of remoteTalkerAddrs.
     */
    private int remoteTalkerCnt = 0;

    /**
     * Indicates that the next watchdog time-out should be ignored.
     */
    private boolean ignoreTimeOut = false;
    /**
     * The last frame that was suppressed as silence, sent before the next non-silent frame.
     */
    private short[] lastSuppressedSilence = null;
    /**
     * Count of consecutive silence frames.
     */
    private int consecutiveSilencesCnt = 0;
    /**
     * Flag indicating that samples could still be outstanding when the mike button is released that
     * should still be sent.
     */
    private boolean acceptLateMikeSamples = false;
    /**
     * Flag indicating that the mike request timed out, so a later mike start is ignored.
     */
    private volatile boolean timedOutRequestingMike = false;
    /**
     * Flag indicating that the mike release timed out, so a later mike stop is ignored.
     */
    private volatile boolean timedOutReleasingMike = false;

    /**
     * Flag indicating if the speaker output is muted.
     */
    private boolean mute = false;

    private boolean muteForSetup = false;

    private volatile boolean muteWhenTalking = false;

    private VUMeter mikeVUMeter = null;
    private SpkrVUMeter spkrVUMeter = new SpkrVUMeter(34);
    private SpkrVUMeter[] remoteTalkerVUMeters = new SpkrVUMeter[34];

    /**
     * Current speaker status, used to compute the spkrVUMeter value.
     */
    private int spkrStatus = -1;

    /**
     * The audio module.
     */
    private AudioModule module = null;

    /**
     * The objects used to capture microphone data and play speaker data.
     */
    private AudioEngine engine = null;
    /**
     * Object used synchronize refresh and access to all the <CODE>state</CODE>-related class data.
     */
    private Object stateLock = new Object();
    /**
     * The current implementation state.
     */
    private volatile int state = 6;
    /**
     * Indicates if the audio channel is connected.
     */
    private volatile boolean connected = false;
    /**
     * Indicates that a floor release is being awaited.
     */
    private volatile boolean awaitingFloorRelease = false;
    /**
     * Indicates that the local client has the floor.
     */
    private boolean haveTheFloor = false;
    /**
     * Indicates that talking is currently allowed.
     */
    private boolean talkingAllowed = false;
    /**
     * Attendee Service Server.
     */
    private AttendeeService attendeeServer = null;

    /**
     * Most recent state and event codes.
     */
    private int[] eventHistStates = new int[100], eventHistEvents = new int[100];

    /**
     * Most recent time codes, in <CODE>System.currentTimeMillis()</CODE> format.
     */
    private long[] eventHistTimes = new long[100];

    /**
     * Count of recorded events; modulo the history length it gives the next entry.
     */
    private int eventHistCnt = 0;
    /**
     * While open, silence is never counted as suppressible, so every frame is sent and saved.
     */
    private BufferedOutputStream outgoingSaveStrm = null;
    /**
     * The address of the channel in need of a volume ACK.
     */
    private short volAckPending = -32767;

    /**
     * Single entry point of the state machine. Each event is applied under stateLock, so events
     * from different threads are handled one at a time. Each event is also recorded in the history
     * that is attached to every IllegalStateException report.
     */
    private void updateState(int eventIndex, Object contents) {
        // Ensure that only one thread is modifying or evaluating
        // the state at any one time.
        Debug.lockEnter(this, "updateState", "stateLock", stateLock);

        synchronized (stateLock) {
            String intro = "Got " + getEventName(eventIndex) + " in " + getStateName(state);

            stateMessage(intro);// print enter message

            // Ring buffer of the last 100 events: the 250th event (count 249) lands in slot 49 and
            // overwrites the event recorded 100 events earlier.
            int histInd = eventHistCnt++ % eventHistEvents.length;

            eventHistEvents[histInd] = eventIndex;
            eventHistStates[histInd] = state;
            eventHistTimes[histInd] = System.currentTimeMillis();

            // Shared by the cases that carry a ChannelDataEvent; the talker address is read from
            // the first short of its contents.
            ChannelDataEvent cde = null;
            short talkerAddr;

            switch (eventIndex) {
            case 1: // mike button pressed
                switch (state) {
                case 3:
                case 7:
                    setState(1);
                    requestFloor();

                    break;

                // A press in 5 goes to 4 and a press in 11 goes to 10, the unmuted partner of
                // each.
                case 5:
                    setState(4);

                    break;

                case 6:
                    // With no channel, a press only starts audio setup; the state changes when the
                    // channel-connected event arrives.
                    setUpAudio();

                    break;

                case 11:
                    setState(10);

                    break;

                case 1:
                case 2:
                case 4:
                case 8:
                case 9:
                case 10:
                case 12:
                    Debug.exception(this, "updateState",
                        new IllegalStateException("Button pressed in state "
                            + getStateName(state)), false, formatEventHistory());

                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(intro), false,
                        formatEventHistory());

                    break;
                }

                break;

            case 2: // mike button released
                switch (state) {
                case 4:
                case 5:
                case 10:
                case 11:
                    // Set before moving to 9 so that one batch of samples already captured when
                    // the button is released is still sent.
                    acceptLateMikeSamples = true;
                    setState(9);
                    releaseMike();

                    break;

                case 6:
                case 8:
                case 9:
                    break;

                case 1:
                case 2:
                case 3:
                case 7:
                case 12:
                    Debug.exception(this, "updateState",
                        new IllegalStateException("Button released in state "
                            + getStateName(state)), false, formatEventHistory());

                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(intro), false,
                        formatEventHistory());

                    break;
                }

                break;

            case 3: // channel disconnected
                // Only acts on a real connected-to-disconnected change, so a repeated disconnect
                // is ignored.
                if (connected) {
                    connected = false;
                    awaitingFloorRelease = false;
                    talkingAllowed = false;
                    haveTheFloor = false;
                    clearAllTalkers();
                    spkrStatus = -1;

                    // Both queues and all codecs are shut before the state changes. States 2 and 9
                    // keep their state so their pending watchdog or mike stop can finish the
                    // transition.
                    recvQ.abort(true);
                    recvQ = null;

                    xmitQ.abort();
                    xmitQ = null;

                    mikeCodec.closeEncoder();

                    // Every decoder slot is closed, not only those of current talkers.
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
                    case 12:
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
                        Debug.exception(this, "updateState",
                            new IllegalStateException("Channel already disconnected in state "
                                + getStateName(state)), false, formatEventHistory());

                        break;

                    default:
                        Debug.exception(this, "updateState", new IllegalStateException(intro),
                            false, formatEventHistory());

                        break;
                    }
                }

                break;

            case 4: // channel connected
                // A repeated connect is ignored while already connected.
                if (!connected) {
                    try {
                        recvQ = new ReceiveQueue();
                        recvQ.addReceiveListener(this);

                        xmitQ = new TransmitQueue();
                        xmitQ.addTransmitListener(this);

                    } catch (Throwable t) {
                        // If either queue fails to build, both are dropped and connected stays
                        // false, so the state is left unchanged.
                        Debug.exception(this, "updateState", t, false);
                        recvQ = null;
                        xmitQ = null;

                        break;
                    }

                    ClientInfo me = clients.getMyClient();

                    // The mute-when-talking preference is published on the local client before the
                    // channel is marked connected.
                    me.setProperty("audioMuteWhenTalking", muteWhenTalking);
                    connected = true;

                    switch (state) {
                    case 6:
                        setState(3);

                        break;

                    case 2:
                    case 9:
                        break;

                    case 1:
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                    case 8:
                    case 10:
                    case 11:
                    case 12:
                        Debug.exception(this, "updateState",
                            new IllegalStateException("Channel already connected in state "
                                + getStateName(state)), false, formatEventHistory());

                        break;

                    default:
                        Debug.exception(this, "updateState", new IllegalStateException(intro),
                            false, formatEventHistory());

                        break;
                    }
                }

                break;

            case 9: // mike muted
                switch (state) {
                case 4:
                    AudioEngine.beep();
                    setState(5);

                    break;

                case 10:
                    AudioEngine.beep();
                    setState(11);

                    break;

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
                    Debug.exception(this, "updateState",
                        new IllegalStateException("Got MIKE_MUTED in " + getStateName(state)), false,
                        formatEventHistory());

                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(intro), false,
                        formatEventHistory());

                    break;
                }

                break;

            case 13: // mike unmuted
                switch (state) {
                case 5:
                    AudioEngine.beep();
                    setState(4);

                    break;

                case 11:
                    AudioEngine.beep();
                    setState(10);

                    break;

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
                    Debug.exception(this, "updateState",
                        new IllegalStateException("Got MIKE_UNMUTED in " + getStateName(state)),
                        false, formatEventHistory());

                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(intro), false,
                        formatEventHistory());

                    break;
                }

                break;

            case 5: // floor granted to me
                if (AudioDebug.IGNORE_FLOOR_GRANT.isEnabled()) {
                    stateMessage("Ignoring EV_FLOOR_GRANTED_ME");
                    break;
                }

                // A grant that arrives while a floor release is outstanding is ignored entirely,
                // including the talker entry.
                if (!awaitingFloorRelease) {
                    cde = (ChannelDataEvent) contents;
                    talkerAddr = loadShortField(cde.getContents(), 0);

                    // A full talker table (34 slots) is only logged; the floor is still taken.
                    if (!addTalker(talkerAddr)) {
                        Debug.error(this, "updateState", "Too many simultaneous talkers");
                    }

                    setHaveTheFloor(true);
                    updateTalkerDesc();

                    switch (state) {
                    case 1:
                        quenchWatchdog();
                        setState(2);
                        requestMike();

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
                    case 12:
                        Debug.exception(this, "updateState",
                            new IllegalStateException("Floor granted in state " + getStateName(state)),
                            false, formatEventHistory());

                        break;

                    // In 6 the grant is recorded but no transition follows.
                    case 6:
                        break;

                    default:
                        Debug.exception(this, "updateState", new IllegalStateException(intro),
                            false, formatEventHistory());

                        break;
                    }
                }

                break;

            case 6: // floor granted to another client
                cde = (ChannelDataEvent) contents;
                talkerAddr = loadShortField(cde.getContents(), 0);

                if (!addTalker(talkerAddr)) {
                    Debug.error(this, "updateState", "Too many simultaneous talkers");
                }

                switch (state) {
                case 3:
                case 7:
                    setState(7);

                    break;

                // Another client's grant takes 10 back to 4 and 11 back to 5, keeping the muted
                // pair: 5 and 11 are the muted forms of 4 and 10.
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
                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(intro), false,
                        formatEventHistory());

                    break;
                }

                break;

            case 7: // floor revoked from me
                if (AudioDebug.IGNORE_FLOOR_REVOKE.isEnabled()) {
                    stateMessage("Ignoring EV_FLOOR_REVOKED_ME");
                    break;
                }

                // Status indicators are cleared unless the local client is the chair.
                if (!ChairProtocol.getChair(clients).isMe()) {
                    clearStatusIndicators();
                }

                cde = (ChannelDataEvent) contents;

                // contents may be null here; -1 is then looked up, and removal only happens if it
                // is a known talker.
                talkerAddr = (cde == null) ? (short) -1 : loadShortField(cde.getContents(), 0);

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
                    // Disconnected goes to 6. Otherwise the state goes to 3 when no talkers are
                    // counted, else 7.
                    setState(!connected ? 6 : (countTalkers(true, false) < 1) ? 3 : 7);

                    break;

                case 2:
                case 3:
                case 6:
                case 7:
                case 9:
                case 12:
                    break;

                case 4:
                case 5:
                case 10:
                case 11:
                    setState(9);
                    releaseMike();

                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(intro), false,
                        formatEventHistory());

                    break;
                }

                break;

            case 8: // floor revoked from another client
                cde = (ChannelDataEvent) contents;
                talkerAddr = loadShortField(cde.getContents(), 0);

                removeTalker(talkerAddr);

                // A pending volume ACK for the talker whose floor is revoked is processed now.
                if (talkerAddr == volAckPending) {
                    processVolAck(talkerAddr);
                }

                switch (state) {
                case 4:
                    // State 4 is kept only while more than one talker is counted; otherwise it
                    // drops to 10. The same rule maps 5 to 11 and 7 to 3.
                    setState(countTalkers(true, false) > 1 ? 4 : 10);

                    break;

                case 5:
                    setState(countTalkers(true, false) > 1 ? 5 : 11);

                    break;

                case 7:
                    setState(countTalkers(true, false) > 1 ? 7 : 3);

                    break;

                case 1:
                case 2:
                case 3:
                case 6:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(intro), false,
                        formatEventHistory());

                    break;
                }

                break;

            case 11: // mike started
                // A start arriving after the request already timed out, with the mike released, is
                // dropped so it cannot reopen the mike.
                if (timedOutRequestingMike) {
                    stateMessage("Ignoring AUDIO_BEGIN due to mike request timeout");
                    break;
                }

                if (AudioDebug.IGNORE_MIKE_GRANT.isEnabled()) {
                    stateMessage("Ignoring EV_MIKE_STARTED");
                    break;
                }

                switch (state) {
                case 2:
                    quenchWatchdog();

                    if (haveTheFloor) {
                        // The state is set before the encoder opens, so a failed open is only
                        // logged and the state is still 4 or 10.
                        setState(countTalkers(true, false) > 0 ? 4 : 10);

                        if (mikeCodec.isEncoderOpen()) {
                            mikeCodec.resetEncoder();
                        } else {
                            if (!mikeCodec.openEncoder()) {
                                Debug.error(this, "updateState", "Cannot open encoder");
                            }
                        }

                        if (AudioDebug.SAVE_OUTGOING.isEnabled()) {
                            openOutgoingSaveFile();
                        }
                    } else {
                        setState(9);
                        releaseMike();
                    }

                    break;

                case 3:
                case 6:
                case 7:
                case 8:
                case 9:
                case 12:
                    // A mike start nobody is waiting for is answered by stopping input.
                    engine.stopInput();

                    break;

                case 1:
                case 4:
                case 5:
                case 10:
                case 11:
                    engine.stopInput();
                    Debug.exception(this, "updateState",
                        new IllegalStateException("Got AUDIO_BEGIN in " + getStateName(state)),
                        false, formatEventHistory());

                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(intro), false,
                        formatEventHistory());

                    break;
                }

                break;

            case 12: // mike stopped
            {
                // A stop arriving after the release already timed out is dropped, because the
                // time-out has already moved the state on.
                if (timedOutReleasingMike) {
                    stateMessage("Ignoring AUDIO_END due to mike release timeout");
                    break;
                }

                if (AudioDebug.IGNORE_MIKE_REVOKE.isEnabled()) {
                    stateMessage("Ignoring EV_MIKE_STOPPED");
                    break;
                }

                // The mike meter is reset on the Swing thread in every state that passes the two
                // guards above, whatever the transition.
                Debug.swingInvokeLater(new Runnable() {
                    public void run() {
                        mikeVUMeter.setValue(0);
                    }
                });

                // Only states holding or releasing the mike go on to release the floor.
                boolean mikeReleased = false;

                switch (state) {
                // 2 and 9 were waiting on the mike, so their watchdog is quenched. 4, 5, 10 and 11
                // had no pending watchdog.
                case 2:
                case 9:
                    quenchWatchdog();
                    mikeReleased = true;

                    break;

                case 4:
                case 5:
                case 10:
                case 11:
                    mikeReleased = true;

                    break;

                case 1:
                case 3:
                case 6:
                case 7:
                case 8:
                case 12:
                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(intro), false,
                        formatEventHistory());

                    break;
                }

                if (mikeReleased) {
                    // With the floor still held, release it next, since the mike is already
                    // stopped.
                    if (haveTheFloor) {
                        setState(8);
                        releaseFloor();
                    } else {
                        // The inner switch does not change state, so this test still sees the
                        // state held when the mike stopped. Without the floor, 4 goes to 7 and any
                        // other mike-holding state goes to 3.
                        setState(!connected ? 6 : (state == 4) ? 7 : 3);
                    }
                }

                break;
            }

            case 17: // talking allowed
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
                    break;

                case 3:
                case 7:
                    refreshButtonState();

                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(intro), false,
                        formatEventHistory());

                    break;
                }

                break;

            case 18: // talking no longer allowed
                if (haveTheFloor) {
                    // Losing permission to talk removes our own talker entry along with the floor.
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
                    break;

                case 3:
                case 7:
                    refreshButtonState();

                    break;

                case 4:
                case 5:
                case 10:
                case 11:
                    setState(9);
                    releaseMike();

                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(intro), false,
                        formatEventHistory());

                    break;
                }

                break;

            case 19: // watchdog time-out
                // ignoreTimeOut suppresses a time-out that no longer applies to the current state.
                if (ignoreTimeOut) {
                    stateMessage("Ignoring false time-out");
                    break;
                }

                switch (state) {
                case 1:
                    // A floor request that timed out sends a floor release and waits for it before
                    // settling in 3 or 6.
                    setState(8);

                    if (AudioDebug.STALL_FLOOR_REQUEST.isEnabled()) {
                        // Debug path: after a 10-second delay, the stalled floor request is sent
                        // late and then released.
                        new LightweightTimer(new Runnable() {
                            public void run() {
                                stateMessage("Firing stalled AudioProtocol.FLOOR_REQUEST");
                                fireChannelData((byte) 1);
                                stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
                                fireChannelData((byte) 2);
                            }
                        }).scheduleIn(10000L);// ten-second delay simulation
                    } else {
                        stateMessage("Firing AudioProtocol.FLOOR_RELEASE");
                        fireChannelData((byte) 2);
                    }

                    awaitFloorRelease();
                    setState(connected ? 3 : 6);

                    break;

                case 2:
                    // Marks the request as timed out so a late mike start is ignored, then
                    // releases the mike.
                    timedOutRequestingMike = true;
                    setState(9);
                    releaseMike();

                    break;

                case 8:
                    // Floor release timed out: give up the floor locally and drop our own talker
                    // entry.
                    awaitFloorRelease();
                    setHaveTheFloor(false);
                    removeTalker(clients.getMyClient().getAddress());
                    setState(connected ? 3 : 6);

                    break;

                case 9:
                    // Marks the release as timed out so a late mike stop is ignored, then
                    // continues as if the mike had stopped.
                    timedOutReleasingMike = true;

                    if (haveTheFloor) {
                        setState(8);
                        releaseFloor();
                    } else {
                        setState(!connected ? 6 : (countTalkers(true, false) < 1) ? 3 : 7);
                    }

                    break;

                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 10:
                case 11:
                case 12:
                    Debug.exception(this, "updateState",
                        new IllegalStateException("Watchdog timeout in state "
                            + getStateName(state)), false, formatEventHistory());

                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(intro), false,
                        formatEventHistory());

                    break;
                }

                break;

            case 10: // mike samples captured
            {
                // Only states with the mike on, or late samples after a release, send samples.
                boolean sendSamples = false;

                // States that should not be capturing stop the input. The muted states 5 and 11
                // drop the samples but leave the input running.
                switch (state) {
                case 1:
                case 2:
                case 3:
                case 6:
                case 7:
                case 8:
                case 12:
                    engine.stopInput();

                    break;

                case 4:
                case 10:
                    sendSamples = true;

                    break;

                case 5:
                case 11:
                    break;

                case 9:
                    // Only the first batch of samples after a release is sent. The flag is cleared
                    // here, so later batches in state 9 are dropped.
                    if (acceptLateMikeSamples) {
                        acceptLateMikeSamples = false;
                        sendSamples = true;
                    }

                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(intro), false,
                        formatEventHistory());

                    break;
                }

                if (sendSamples) {
                    if (haveTheFloor) {
                        InputEvent ie = (InputEvent) contents;
                        short[] samples = ie.getData();

                        // Adjust the mike volume if necessary.
                        adjustMikePeak(samples);

                        // Get the preferred silence suppression state.
                        boolean suppressSilence = getPreferredSilenceSuppression(module.getPrefix(),
                            module.getPreferences());

                        // Only count silence if the preference is to suppress silence, we are not
                        // saving and there is more than one active talker.
                        if (suppressSilence && (outgoingSaveStrm == null)
                            && (countTalkers(false, false) > 1) && (volumeLevel(samples) < 2000)) {
                            consecutiveSilencesCnt++;
                        } else {
                            consecutiveSilencesCnt = 0;

                            // The one held-back silent frame goes out ahead of the first loud
                            // frame so the stream does not resume abruptly. It is encoded here,
                            // before the current frame, so the encoder sees frames in capture
                            // order.
                            if (lastSuppressedSilence != null)// send first non-silent packet
                            {
                                byte[] silenceSamples = mikeCodec.encode(lastSuppressedSilence);

                                fireChannelData(silenceSamples);
                                lastSuppressedSilence = null;
                            }
                        }

                        // The first four consecutive silent frames are still sent and only the
                        // fifth onward is held back. Example: silent frames 1 to 9 send frames 1
                        // to 4 and hold frame 9; a loud frame 10 then sends frame 9 followed by
                        // frame 10.
                        if (consecutiveSilencesCnt > 4) {
                            if (AudioDebug.SILENCE_SUPPRESSION.show()) {
                                Debug.message("Suppressed silence");
                            }

                            // Do not fire or write this packet.
                            lastSuppressedSilence = automaticGainControl(samples);
                        } else {
                            // The meter moves only for frames that are actually sent.
                            updateMikeVUMeter(samples);

                            byte[] ecelpData = mikeCodec.encode(automaticGainControl(samples));

                            fireChannelData(ecelpData);

                            if (outgoingSaveStrm != null) {
                                writeOutgoingSaveFile(ecelpData);
                            }
                        }
                    } else {
                        // Samples arriving without the floor release the mike instead of being
                        // sent.
                        setState(9);
                        releaseMike();
                    }
                }

                break;
            }

            case 14: // switch to telephone mode; contents tells if the switch is interactive
            {
                boolean switchByUser = ((Boolean) contents).booleanValue();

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
                    break;

                case 3:
                case 7:
                    boolean switchedOK = false;

                    try {
                        // State 12 is entered before switching, so events raised during the switch
                        // see 12. The finally block restores 3, 6 or 7 if the switch fails or
                        // throws.
                        setState(12);
                        switchedOK = switchModeToTelephone(switchByUser);
                    } finally {
                        if (!switchedOK) {
                            setState(!connected ? 6
                                                : (countTalkers(true, false) < 1) ? 3
                                                                                  : 7);
                        }
                    }

                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(intro), false,
                        formatEventHistory());

                    break;
                }
            }

                break;

            case 15: // switch to VoIP mode; contents tells if the switch is interactive
            {
                boolean userReq = ((Boolean) contents).booleanValue();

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
                    break;

                case 12:
                    // Only leaves 12 on success; a failed switch stays in 12.
                    if (switchModeToVoIP(userReq)) {
                        setState(!connected ? 6
                                            : (countTalkers(true, false) < 1) ? 3
                                                                              : 7);
                    }

                    break;

                default:
                    Debug.exception(this, "updateState", new IllegalStateException(intro), false,
                        formatEventHistory());

                    break;
                }
            }

                break;

            case 16:// contents contains ChannelDataEvent data to play
            {
                cde = (ChannelDataEvent) contents;

                // The sender's talker index is also the speaker channel and decoder slot. Samples
                // from a sender that is not a talker are dropped.
                int spkrChn = getTalkerIndex(cde.getSourceAddress());

                if (spkrChn < 0) {
                    if (AudioDebug.GENERAL.isEnabled()) {
                        Debug.message(this, "onReceive", "Received samples from an unopen "
                            + "audio stream");
                    }
                } else {
                    byte[] ecelpData = cde.getContents();

                    // Capture to the attendee service happens before, and regardless of, the
                    // engine and mute checks.
                    if (AttendeeService.isCapturingData() && (attendeeServer != null)) {
                        attendeeServer.sendAudio(cde.getSourceAddress(), ecelpData);
                    }

                    if ((engine != null) && (AttendeeService.isEchoingData())) {
                        // Decoding happens before the mute test, so a muted stream is still
                        // decoded.
                        short[] engineSamples = spkrCodecs[spkrChn].decode(ecelpData);

                        if (!mute && !muteForSetup) {
                            spkrVUMeter.processSamples(spkrChn, engineSamples);

                            // Give the chairperson meter feedback on all talkers.
                            if (ChairProtocol.getChair(clients).isMe()) {
                                short who = cde.getSourceAddress();

                                // The chair also feeds each remote talker's own meter, matched by
                                // address among the first remoteTalkerCnt entries.
                                for (int i = 0; i < remoteTalkerCnt; i++) {
                                    if (who == remoteTalkerAddrs[i]) {
                                        remoteTalkerVUMeters[i].processSamples(0, engineSamples);
                                    }
                                }
                            }

                            // No playback in 12 or during load tests, but metering and speaker
                            // status still update.
                            if ((state != 12) && !AudioDebug.LOAD_TEST.isEnabled()) {
                                engine.write(spkrChn, engineSamples);
                            }

                            evaluateSpkrStatus();
                        }
                    }
                }

                break;
            }

            default:
                Debug.exception(this, "updateState",
                    new IllegalArgumentException("Invalid event index: " + eventIndex), false,
                    formatEventHistory());

                break;
            }
        }

        Debug.lockLeave(this, "updateState", "stateLock", stateLock);
    }

}
