package com.dormelio.groupware.audio.module;

import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.AudioProtocol;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.groupware.imps.StreamingMediaListener;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Singleton;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Guice creates a single instance per injector, so all listeners and the talker slots are shared
 * across the module.
 */
@Singleton
public class AudioBean extends ApplicationBean_Audio implements ChannelDataListener, ChannelListener, InputListener,
        ItemListener, PropertyChangeListener, ReceiveListener, StreamingMediaAPI, TransmitListener
{
    /** slope for attack phase. */
    private static final double ATTACK_SLOPE = -0.17646626984126984;
    /** slope for decay phase. */
    private static final double DECAY_SLOPE = 2.117595238095238;

    /**
     * Base time for the first timestamp in the event history listing.
     */
    private static final long LOAD_TIME = System.currentTimeMillis();

    /**
     * Speaker output defaults to 8000 Hz on platform code 2 and to 44100 Hz everywhere else.
     */
    static final int SAMP_RATE_DEFAULT_FOR_SPKR = Platform.getPlatform() == 2 ? 8000 : 44100;
    /**
     * The only rates accepted from preferences. A stored rate outside this list is ignored in
     * favor of the default.
     */
    static final int[] SAMP_RATES = { 8000, 11025, 16000, 22050, 32000, 44100, 48000 };

    private static I18n i18n = I18n.create(AudioBean.class);

    /** true while connected */
    private volatile boolean connected = false;

    /** maximum number of simultaneous VoIP talkers */
    private volatile int maxVoIPTalkers = 1;

    /** address of client running this bean */
    private volatile short myAddr = -32767;

    /** audio module state */
    private volatile int state = 6;

    /**
     * when the limiter gain is less than this percentage, only the gain is restored: when the gain is above, the gain
     * and peak limit are restored. Default: 50
     */
    private int boostPeakRestorePercentLimit = 50;

    /** change listeners list */
    private ArrayList changeListeners = new ArrayList();

    /** select whether or not to use automatic gain control */
    private boolean enableAGC = true;

    /** select whether or not to use webrtc AGC (over non-webrtc) */
    private boolean enableWebrtcAGC = true;

    /** select whether the peak detect limiter restores gain. */
    private boolean enableBoostRestore = true;

    /** select whether to enable the peak detect limiter. */
    private boolean enablePeakLimit = true;

    /** the underlying audio engine */
    private AudioEngine engine = null;

    /** checks engine state for speaker status */
    private LightweightTimer evaluateSpkrStatusTimer = null;

    /**
     * <code>true</code> if the the timer that evaluates the speaker status is running, <code>false</code> otherwise.
     */
    private boolean evaluateSpkrStatusTimerRunning = false;

    /** ring buffer: total number of (possible) events in history */
    private int eventHistCnt = 0;

    /** ring buffer: audio event history, by event code */
    private int[] eventHistEvents = new int[100];

    /** ring buffer: audio event history, by state before event */
    private int[] eventHistStates = new int[100];

    /** ring buffer: audio event history, by event time */
    private long[] eventHistTimes = new long[100];

    /** module for getting preferences and settings */
    private AudioModule module = null;

    /**
     * While true, both startTransmitAudioCmd and stopAudioCmd refuse to change state.
     */
    private boolean muteForSetup = false;

    /** minimum millis between boosts and restores */
    private int millisBetweenBoosts = 200;

    /** mute if average limited level for this many frames */
    private int muteThreshold = 10;

    /** ignore noise when trying to figure out what limited level is */
    private int noiseFloorSamplePeriod = 500;

    /** boost only if above (and less than end of range) for this many frames */
    private int nonsilenceGainBoostThreshold = 1000;

    /** levels below this are silence by definition */
    private int nonsilenceThreshold = 2000;

    /** VoIP protocol encoder and de-encoder */
    private AudioProtocol protocol = new AudioProtocol();

    /** output channel queue/thread */
    private ReceiveQueue recvQ = null;

    /** maximum milliseconds of silence replayed in playback queue for late packets */
    private int retainedSilenceLimit = 20;

    /** levels in this range are silence after some delay */
    private int silenceSustainLimit = 1500;

    /**
     * Guards state transitions made by the start and stop commands.
     */
    private Object stateLock = new Object();

    /** listeners for streaming media data */
    private LinkedList streamingMediaListeners = new LinkedList();

    /** de-chatter threshold: talkers must be absent this many audio frame intervals to be removed */
    private int talkerSilenceLimit = 2;

    /** VoIP receiver slots for talkers */
    private short[] talkerAddrs = new short[34];

    /**
     * webrtc target attenuation of the speaker audio relative to full-scale volume (0dBFS), in dB.
     */
    private int webrtcTargetLevel = 6;

    /**
     * webrtc compression gain, i.e. gain applied above webrtcTargetLevel Default: 5dB
     */
    private int webrtcCompressionGain = 5;

    /**
     * Set this preference to some number greater than zero to
     * artificially make the webrtc playout delay larger. Units
     * are milli-seconds. Default: 0ms.
     */
    private int webrtcLatencyOverrideMilliSecs = 0;

    /**
     * webrtc noise suppression setting: 0=low, 1=moderate, 2=high, 3=very high. Default: low
     */
    private int webrtcNoiseSuppressionLevel = 0;

    /**
     * webrtc echo cancellation setting: 0=low, 1=moderate, 2=high. Default: high
     */
    private int webrtcEchoCancellationLevel = 2;

    /** upper limit of the digital gain */
    private int digitalGainLimit = 6;
    private float digitalGainMin = 1.5f;

    private JLabel boostPeakRestorePercentLimitLabel = new JLabel();
    private JLabel millisBetweenBoostsLabel = new JLabel();
    private JLabel muteThresholdLabel = new JLabel();
    private JLabel noiseFloorSamplePeriodLabel = new JLabel();
    private JLabel nonsilenceGainBoostThresholdLabel = new JLabel();
    private JLabel nonsilenceThresholdLabel = new JLabel();
    private JLabel retainedSilenceLimitLabel = new JLabel();
    private JLabel silenceSustainLimitLabel = new JLabel();
    private JLabel talkerSilenceLimitLabel = new JLabel();
    private JLabel webrtcTargetLevelLabel = new JLabel();
    private JLabel webrtcCompressionGainLabel = new JLabel();
    private JLabel webrtcLatencyOverrideLabel = new JLabel();
    private JLabel webrtcNoiseSuppressionLevelLabel = new JLabel();
    private JLabel webrtcEchoCancellationLevelLabel = new JLabel();
    private JLabel digitalGainLimitLabel = new JLabel();
    private JLabel digitalGainMinLabel = new JLabel();
    private JLabel staticPlayLabel = new JLabel();
    private JLabel recordLabel = new JLabel();

    /**
     * The labels show field values at call time, so this must be called again after any parameter
     * changes.
     */
    private void updateAudioParametersLabels()
    {
        talkerSilenceLimitLabel.setText("talkerSilenceLimit (talkers): " + talkerSilenceLimit);
        silenceSustainLimitLabel.setText("silenceSustainLimit (millis): " + silenceSustainLimit);
        retainedSilenceLimitLabel.setText("retainedSilenceLimit (millis): " + retainedSilenceLimit);
        nonsilenceThresholdLabel.setText("nonsilenceThreshold (vol level): " + nonsilenceThreshold);
        noiseFloorSamplePeriodLabel.setText("noiseFloorSamplePeriod (millis): " + noiseFloorSamplePeriod);
        nonsilenceGainBoostThresholdLabel.setText("nonsilenceGainBoostThreshold (vol level): "
                + nonsilenceGainBoostThreshold);
        muteThresholdLabel.setText("muteThreshold (vol Level): " + muteThreshold);
        boostPeakRestorePercentLimitLabel.setText("boostPeakRestorePercentLimit: " + boostPeakRestorePercentLimit);
        millisBetweenBoostsLabel.setText("millisBetweenBoosts (ms): " + millisBetweenBoosts);
        webrtcCompressionGainLabel.setText("webrtcCompressionGain (dB compression applied above target): "
                + webrtcCompressionGain);
        webrtcTargetLevelLabel.setText("webrtcTargetLevel (dB below full-scale): " + webrtcTargetLevel);
        webrtcLatencyOverrideLabel.setText("webrtcLatencyOverride (ms): " + webrtcLatencyOverrideMilliSecs
                + " (activate w/audio.webrtc.overrideLatency)");
        webrtcNoiseSuppressionLevelLabel.setText("webrtcNoiseSuppressionLevel (0:low - 3:hi): "
                + webrtcNoiseSuppressionLevel);
        webrtcEchoCancellationLevelLabel.setText("webrtcEchoCancellationLevel (0:low - 2:hi): "
                + webrtcEchoCancellationLevel);
        digitalGainLimitLabel.setText("digitalGainLimit (2 - 32): " + digitalGainLimit);
        digitalGainMinLabel.setText("digitalGainMin (1.0 - 1.9): " + digitalGainMin);
        staticPlayLabel.setText("Play a pre-recorded (fixed) audio message.");
        recordLabel.setText("Record/Play webrtc-processed audio.");
    }

    /**
     * reports the speaker status from the playback backlog, and re-checks periodically while a backlog remains
     */
    private synchronized void evaluateSpkrStatus()
    {
        // A missing engine contributes no backlog.
        int backlogMillis = (engine == null ? 0 : engine.getSpkrBacklogMillis());

        // Partial frames are dropped by the integer division, e.g. 900 queued bytes give 50
        // frames, or 1000 ms, while 910 bytes still give 1000 ms.
        if (recvQ != null)
        {
            // queued frames of 18 bytes, each 20 ms of audio
            backlogMillis += recvQ.getLongestStreamSize() / 18 * 20;
        }

        // Thresholds are tested from the highest down, so a backlog of 9000 ms reports 4, not 2.
        // Any change to the cut points must keep this order.
        if (backlogMillis > 8000)
        {
            sendStatus(4);
        }
        else if (backlogMillis > 3000)
        {
            sendStatus(2);
        }
        else if (backlogMillis > 0)
        {
            sendStatus(1);
        }
        else
        {
            sendStatus(0);
        }

        // The timer is created once and reused. The running flag keeps a second 500 ms schedule
        // from being stacked while the timer's own callback re-enters this method. The method is
        // synchronized, so the callback waits for any caller already inside.
        if (backlogMillis > 0)
        {
            if (evaluateSpkrStatusTimer == null)
            {
                evaluateSpkrStatusTimer = new LightweightTimer(new Runnable()
                {
                    public void run()
                    {
                        evaluateSpkrStatus();
                    }
                });
            }

            if (!evaluateSpkrStatusTimerRunning)
            {
                evaluateSpkrStatusTimer.scheduleEvery(500L);
                evaluateSpkrStatusTimerRunning = true;
            }
        }
        else
        {
            // Once the backlog drains, the periodic check stops and the speaker level is reset to
            // 0. A later backlog restarts the timer through the branch above.
            if (evaluateSpkrStatusTimer != null)
            {
                evaluateSpkrStatusTimer.cancel();
                evaluateSpkrStatusTimerRunning = false;
            }

            // Clears the speaker level indicator once nothing is left to play.
            setSpkrLevel(0);
        }
    }

    /** notifies all change listeners */
    protected void fireChangeEvent()
    {
        Debug.lockEnter(this, "fireChangeEvent", "changeListeners", changeListeners);

        // Listeners are notified while the list lock is held, so adding or removing listeners from
        // another thread waits for the pass to finish.
        synchronized (changeListeners)
        {
            Iterator iter = changeListeners.iterator();
            // One event object is shared by every listener in this pass.
            ChangeEvent event = new ChangeEvent(this);

            while (iter.hasNext())
            {
                ChangeListener listener = (ChangeListener) iter.next();

                try
                {
                    listener.stateChanged(event);
                }
                catch (Exception ex)
                {
                    LogSupport.exception(this, "fireChangeEvent", ex, true);
                }
            }
        }

        Debug.lockLeave(this, "fireChangeEvent", "changeListeners", changeListeners);
    }

    @Override
    public void fireChannelData(ChannelDataEvent e)
    {
        super.fireChannelData(e);
    }

    /** sends audio data on the channel of the given stream */
    protected void fireChannelData(int streamIdx, byte[] data)
    {
        // The channel byte is 64 + streamIdx and must fit in 0..255, so streamIdx may only be
        // 0..191. The cast to byte wraps values above 127 to negative, e.g. streamIdx 100 gives
        // channel 164, sent as byte -92. The range is checked before the connection test, so a bad
        // index throws even while disconnected.
        if ((streamIdx < 0) || (64 + streamIdx > 255))
        {
            throw new IllegalArgumentException("Invalid streamIdx: " + streamIdx);
        }

        // Data is dropped silently while disconnected.
        if (!connected)
        {
            return;
        }

        ChannelDataEvent event = ChannelDataEvent.getInstance(this, (short) 0, (byte) (64 + streamIdx), data);
        fireChannelData(event);

        if (AudioDebug.ECHO.isEnabled())
        {
            // loop the data back to ourselves
            event = ChannelDataEvent.getInstance(this, myAddr, (byte) (64 + streamIdx), data);
            fireChannelData(event);
        }
    }

    /** sends a protocol command without contents */
    protected void fireChannelData(byte op)
    {
        // Commands are dropped silently while disconnected.
        if (!connected)
        {
            return;
        }

        ChannelDataEvent event = ChannelDataEvent.getInstance(this, (short) 0, op);

        // Only commands 1 and 2 are logged, and only when floor debugging is shown.
        if (AudioDebug.FLOOR.show() && ((op == 1) || (op == 2)))
        {
            LogSupport.message(this, "fireChannelData", "Sent " + protocol.commandToString(op));
        }

        fireChannelData(event);
    }

    /**
     * Starting at 0 means the first speaking event after startup is never throttled.
     */
    private long lastSpeakingEvent = 0;
    private long TIME_BETWEENSPEAKING_EVENTS = 500;
    private DeviceSelectionPanel inputSelectionPanel;
    private DeviceSelectionPanel outputSelectionPanel;
    private boolean switchedOK;

    /**
     * send the speaking event (with level), at most once per TIME_BETWEENSPEAKING_EVENTS milliseconds, so as not to
     * flood the network.
     */
    private void fireSpeakingEvent(short power)
    {
        if (!connected)
        {
            return;
        }

        final long time = System.currentTimeMillis();

        // Sends at most one speaking event per 500 ms window. For example, after a send at t=1000,
        // a call at 1400 is dropped and one at 1500 goes out. The timestamp is taken before the
        // write, so a call that fails to serialize still uses up the window.
        if (time - lastSpeakingEvent < TIME_BETWEENSPEAKING_EVENTS)
        {
            return;
        }

        lastSpeakingEvent = time;
        ChannelDataEvent event = ChannelDataEvent.getInstance(this, (short) 0, (byte) 12);
        DataOutputStream out = null;
        try
        {
            out = event.write();
            // The level is sent as a 2-byte big-endian short.
            out.writeShort(power);
            out.flush();
        }
        catch (IOException ex)
        {
            LogSupport.exception(this, "fireSpeakingEvent", ex, true);
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ignore)
                {
                }
            }
        }

        if (AudioDebug.SPEAKING.show())
        {
            System.out.println("... SPEAKING ...");
        }

        this.fireChannelData(event);

    }

    /** fire streaming audio media */
    private void fireStreamingMedia(ChannelDataEvent cde)
    {
        byte[] ecelpData;
        boolean grant;
        boolean revoke;
        short talkerAddress;
        Iterator iter;
        StreamingMediaListener listener;

        if (streamingMediaListeners == null)
        {
            return;
        }

        // Commands 3 and 4 carry a talker address instead of audio. The contents are cleared so
        // that listeners get audioGrant and never audioData for them. Any other command is passed
        // on as audio from the event's source address.
        grant = (cde.getCommand() == 3);
        revoke = (cde.getCommand() == 4);

        ecelpData = cde.getContents();
        /*
         * Grant and revoke carry the talker address in their contents.
         */
        if (grant || revoke)
        {
            // The talker address is read from offset 0 of the contents.
            talkerAddress = loadShortField(ecelpData, 0);
            ecelpData = null;
        }
        else
        {
            talkerAddress = cde.getSourceAddress();
        }

        synchronized (streamingMediaListeners)
        {
            iter = streamingMediaListeners.iterator();

            while (iter.hasNext())
            {
                listener = (StreamingMediaListener) iter.next();

                // Each listener is isolated, and even Errors are caught. This keeps one failing
                // listener from cutting off the rest while the list lock is held.
                try
                {
                    if (grant || revoke)
                    {
                        listener.audioGrant(talkerAddress, grant, 0);
                    }
                    else
                    {
                        listener.audioData(ecelpData, talkerAddress, 0);
                    }
                }
                catch (Throwable t)
                {
                    LogSupport.exception(this, "fireStreamingMedia", t, true);
                }
            }
        }
    }

    /** determines whether floor is full */
    private boolean floorIsFull()
    {
        ClientInfo ci = clients.getMyClient();
        // With no local client, the address falls back to -32767, the same value that marks an
        // empty talker slot.
        short clientAddr = (ci == null ? (short) -32767 : ci.getAddress());
        int maxTalkers;
        int firstSlot;
        int lastSlot;

        // A telephony bridge address is counted only against slots 32..33, with room for 2
        // talkers. Other clients use slots 0..31, limited by maxVoIPTalkers. The two ranges
        // together fill the 34-entry talkerAddrs array.
        if (isTelephonyBridge(clientAddr))
        {
            firstSlot = 32;
            maxTalkers = 2;
            lastSlot = firstSlot + maxTalkers - 1;
        }
        else
        {
            firstSlot = 0;
            maxTalkers = maxVoIPTalkers;
            lastSlot = 31;
        }
        int talkerCnt = 0;

        for (int i = firstSlot; i <= lastSlot; i++)
        {
            if (talkerAddrs[i] != -32767)
            {
                talkerCnt++;
            }
        }

        // The test is >=, so with the default maxVoIPTalkers of 1 a single occupied slot already
        // fills the floor.
        return (talkerCnt >= maxTalkers);
    }

    /** builds text for event history message */
    private String formatEventHistory()
    {
        String msg = "Recent Event History:\n";
        long prevTime = 0;
        int histIdx;
        int oldestIdx = 0;
        int retainedIdx;
        int retainedCnt = eventHistCnt;

        // Once more than 100 events have been recorded, the ring has wrapped and the oldest entry
        // sits at eventHistCnt % 100. For example, a count of 250 starts at slot 50 and lists 100
        // entries through slot 49. At 100 or fewer, the listing starts at slot 0. With no events,
        // only the header is returned.
        if (retainedCnt > 100)
        {
            oldestIdx = eventHistCnt % 100;
            retainedCnt = 100;
        }

        for (retainedIdx = 0, histIdx = oldestIdx; retainedIdx < retainedCnt; retainedIdx++)
        {
            msg += "  ";

            // The first entry is shown as millis since class load, and each later one as a delta
            // from the entry before it.
            if (retainedIdx == 0)
            {
                msg += (eventHistTimes[histIdx] - LOAD_TIME);
            }
            else
            {
                msg += ("+" + (eventHistTimes[histIdx] - prevTime));
            }

            msg += ": " + getEventName(eventHistEvents[histIdx]) + " in " + getStateName(eventHistStates[histIdx]) + "\n";
            prevTime = eventHistTimes[histIdx];
            histIdx = (histIdx + 1) % 100;
        }

        return msg;
    }

    /** check AGC selection. @return true if automatic gain control preference */
    private boolean getEnableAGC()
    {
        return enableAGC;
    }

    /** check AGC selection. @return true if webrtc AGC preference */
    private boolean getEnableWebrtcAGC()
    {
        return enableWebrtcAGC;
    }

    /** check Boost selection. @return true if boostRestore is enabled */
    boolean getEnableBoostRestore()
    {
        return enableBoostRestore;
    }

    void setEnableBoostRestore(boolean enable)
    {
        // Only the stored preference is written here, and the enableBoostRestore field is not
        // assigned. The module must already be set.
        AudioBean.setPreferredGainBoost(module.getPrefix(), module.getPreferences(), enable);
    }

    protected boolean getEnablePeakLimiter()
    {
        return enablePeakLimit;
    }

    /**
     * gets event name for a code
     * 
     * @param event event code
     * 
     * @return corresponding event name
     */
    private String getEventName(int event)
    {
        // Codes outside the DECODE_EVENT table are shown by number instead of failing.
        if ((event >= 0) && (event < DECODE_EVENT.length))
        {
            return DECODE_EVENT[event];
        }
        else
        {
            return "Event #" + event;
        }
    }

    /**
     * Get the maximum transmit speed of the local client
     * 
     * @return the max speed, 0 without a client
     */
    private int getMaxXmitSpeed()
    {
        Client client = getClient();
        int xmitSpeed = 0;
        if (client != null)
        {
            xmitSpeed = client.getMaxXmitSpeed();
            // A negative speed from the client is replaced by 10000000. Without a client the
            // result is 0.
            if (xmitSpeed < 0)
            {
                xmitSpeed = 10000000;
            }
        }
        return xmitSpeed;
    }

    public int getMediaType()
    {
        return 0;
    }

    /** check MikeBoost selection. @return true if mike boost is enabled */
    protected boolean getMikeBoost()
    {
        if (engine == null)
        {
            return false;
        }

        // With no engine, boost reads as off. Any positive engine boost level counts as on.
        return engine.getMikeBoost() > 0;
    }

    /**
     * utility to assemble phone string pieces into pretty string
     * 
     * @param phone is phone
     * @param pin is phone pin
     * @param html iff true, then add HTML markup
     * 
     * @return phone string
     */
    private static String getPhoneString(String phone, String pin, boolean html)
    {
        String info;

        // Null and whitespace-only parts count as empty. With no phone, the result is an empty
        // string whatever the pin is.
        phone = ((phone == null) ? "" : phone.trim());
        pin = ((pin == null) ? "" : pin.trim());

        if (phone.equals(""))
        {
            info = "";
        }
        else
        {
            if (html)
            {
                if ("".equals(pin))
                {
                    info = i18n.getString(StringsProperties.AUDIOBEAN_HTMLPHONENOPIN, new Object[] { phone });
                }
                else
                {
                    info = i18n.getString(StringsProperties.AUDIOBEAN_HTMLPHONEWITHPIN, new Object[] { phone, pin });
                }
            }
            else
            {
                if ("".equals(pin))
                {
                    info = i18n.getString(StringsProperties.AUDIOBEAN_PHONENOPIN, new Object[] { phone });
                }
                else
                {
                    info = i18n.getString(StringsProperties.AUDIOBEAN_PHONEWITHPIN, new Object[] { phone, pin });
                }
            }

        }

        return info;
    }

    /**
     * Retrieves the webrtc AEC setting in the audio preference nodes.
     * 
     * @param prefix The preference prefix.
     * @param preferences The preferences to base the attribute on.
     * 
     * @return <code>true</code> if webrtc echo cancellation is enabled, <code>false</code> otherwise.
     * 
     */
    protected static boolean getPreferredWebrtcAEC(String prefix, Preferences preferences)
    {
        return preferences.getBooleanSetting(prefix + ".webrtc.aec", /* defaultValue = */true);
    }

    /**
     * Retrieves the webrtc AGC setting in the audio preference nodes.
     * 
     * @param prefix The preference prefix.
     * @param preferences The preferences to base the attribute on.
     * 
     * @return <code>true</code> if webrtc gain control is enabled, <code>false</code> otherwise.
     * 
     */
    protected static boolean getPreferredWebrtcAGC(String prefix, Preferences preferences)
    {
        return preferences.getBooleanSetting(prefix + ".webrtc.agc", /* defaultValue = */true);
    }

    /**
     * Retrieves the attribute enableBoostRestore in the audio preference nodes.
     * 
     * @param prefix The preference prefix.
     * @param preferences The preferences to base the attribute on.
     * 
     * @return <code>true</code> if the attribute enableBoostRestore is enabled <code>false</code> otherwise.
     * 
     */
    protected static boolean getPreferredGainBoost(String prefix, Preferences preferences)
    {
        return preferences.getBooleanSetting(prefix + ".enableboostRestore", /* defaultValue = */true);
    }

    /**
     * Retrieves the attribute mikeBoost in the audio preference nodes.
     * 
     * @param prefix The preference prefix.
     * @param preferences The preferences to base the attribute on.
     * 
     * @return <code>true</code> if the attribute mikeBoost is <code>true</code>, <code>false</code> otherwise.
     * 
     */
    protected static boolean getPreferredMikeBoost(String prefix, Preferences preferences)
    {
        return preferences.getBooleanSetting(prefix + ".mikeBoost", /* defaultValue = */false);
    }

    /**
     * Retrieves the preferred sample rate for microphone input.
     * 
     * @param prefix The preference prefix.
     * @param preferences The preferences to base the value on.
     * 
     */
    protected static int getPreferredMikeSampleRate(String prefix, Preferences preferences)
    {
        // The stored microphone rate is accepted only if it matches an entry in SAMP_RATES, e.g.
        // 12000 falls back to 44100.
        int sampRate = preferences.getIntegerSetting(prefix + ".mikeSampRate", 44100);

        try
        {
            for (int i = 0; i < SAMP_RATES.length; i++)
            {
                if (sampRate == SAMP_RATES[i])
                {
                    return sampRate;
                }
            }
        }
        catch (Throwable t)
        {
            LogSupport.message(AudioBean.class, "getPreferredMikeSampleRate", "Cannot get mike sample rate: " + t);
        }

        // Not found; fall back to default
        return 44100;
    }

    /**
     * Retrieves the attribute peakLimit in the audio preference nodes.
     * 
     * @param prefix The preference prefix.
     * @param preferences The preferences to base the attribute on.
     * 
     * @return <code>true</code> if the attribute peakLimit is enabled, <code>false</code> otherwise.
     * 
     */
    protected static boolean getPreferredPeakLimiter(String prefix, Preferences preferences)
    {
        return preferences.getBooleanSetting(prefix + ".peakLimit", /* defaultValue = */true);
    }

    /**
     * Retrieves the attribute suppressSilence in the audio preference nodes.
     * 
     * @param prefix The preference prefix.
     * @param preferences The preferences to base the attribute on.
     * 
     * @return <code>true</code> if the attribute suppressSilence is <code>true</code>, <code>false</code> otherwise.
     * 
     */
    protected static boolean getPreferredSilenceSuppression(String prefix, Preferences preferences)
    {
        return preferences.getBooleanSetting(prefix + ".suppressSilence", /* defaultValue = */true);
    }

    /**
     * Retrieves the attribute muteWhenTalking in the audio preference nodes.
     * 
     * @param prefix The preference prefix.
     * @param preferences The preferences to base the attribute on.
     * 
     * @return <code>true</code> if the attribute muteWhenTalking is enabled, <code>false</code> otherwise.
     * 
     */
    protected static boolean getPreferredSpeakerMute(String prefix, Preferences preferences)
    {
        return preferences.getBooleanSetting(prefix + ".muteWhenTalking", /* defaultValue = */false);
    }

    /**
     * Retrieves the preferred sample rate for speaker output. Its default depends on the platform.
     * 
     * @param prefix The preference prefix.
     * @param preferences The preferences to base the value on.
     * 
     */
    protected static int getPreferredSpeakerSampleRate(String prefix, Preferences preferences)
    {
        // Same validation as the microphone rate, but the fallback is the platform-dependent
        // speaker default.
        int sampRate = preferences.getIntegerSetting(prefix + ".spkrSampRate", SAMP_RATE_DEFAULT_FOR_SPKR);

        try
        {
            for (int i = 0; i < SAMP_RATES.length; i++)
            {
                if (sampRate == SAMP_RATES[i])
                {
                    return sampRate;
                }
            }
        }
        catch (Throwable t)
        {
            LogSupport.message(AudioBean.class, "getPreferredSpeakerSampleRate", "Cannot get speaker sample rate: " + t);
        }

        // Not found; fall back to default
        return SAMP_RATE_DEFAULT_FOR_SPKR;
    }

    protected static String getPreferredInputDevice(String prefix, Preferences preferences)
    {
        return preferences.getSetting(prefix + ".defInputDevice");
    }

    protected static boolean getPreferredDefaultInputDevice(String prefix, Preferences preferences)
    {
        return preferences.getBooleanSetting(prefix + ".useDefInputDevice", true);
    }

    protected static String getPreferredOutputDevice(String prefix, Preferences preferences)
    {
        return preferences.getSetting(prefix + ".defOutputDevice");
    }

    /** @return our audio data provider name */
    public String getProvider()
    {
        return "Audio";
    }

    /** @return our audio source name */
    public String getSourceName()
    {
        return "Audio";
    }

    /**
     * gets state name for a code
     * 
     * @param state module state code
     * 
     * @return corresponding state name
     */
    private String getStateName(int state)
    {
        // Codes outside the DECODE_STATE table are shown by number instead of failing.
        if ((state >= 0) && (state < DECODE_STATE.length))
        {
            return DECODE_STATE[state];
        }
        else
        {
            return "State #" + state;
        }
    }

    /**
     * get slot index for talker at specified address
     * 
     * @param talkerAddr talker address
     * 
     * @return zero-based index or -1 if not found
     */
    private int getTalkerIndex(short talkerAddr)
    {
        // Searches all 34 slots, bridge slots included, and returns the first match. Searching for
        // -32767 therefore finds the first empty slot.
        for (int i = 0; i < talkerAddrs.length; i++)
        {
            if (talkerAddrs[i] == talkerAddr)
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * request start of audio transmission
     */
    public boolean startTransmitAudioCmd()
    {
        // State checks and the move to state 1 happen under stateLock, so the floor test and the
        // transition cannot interleave with stopAudioCmd. While muteForSetup is set, every request
        // is refused.
        synchronized (stateLock)
        {
            if (!muteForSetup)
            {
                switch (state)
                {
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                    case 11:
                    case 13:
                        // If the floor is full, control falls to the break and the request returns
                        // false without changing state.
                        if (!floorIsFull())
                        {
                            updateState(1, null);

                            return true;
                        }
                    break;

                    default:
                    break;
                }
            }

            return false;
        }
    }

    public boolean stopAudioCmd()
    {
        synchronized (stateLock)
        {
            if (!muteForSetup)
            {
                switch (state)
                {
                    case 4:
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 13:
                        // Only the listed states can move to state 2. Any other state, or setup
                        // muting, returns false.
                        updateState(2, null);

                        return true;
                    default:
                    break;
                }
            }

            return false;
        }
    }

}
