package com.dormelio.groupware.audio.module;
import com.dormelio.framework.feature.NumericFeature;
import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.imps.ImpsAPI;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.gui.AccessibilityUtils;
import com.dormelio.gui.component.RollOverButton;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import com.dormelio.util.Resource;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Singleton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * Singleton audio panel holding the talk button, remote gain buttons and VU meters. It restores
 * audio preferences into its AudioEngine and can replay a prerecorded clip as a timed load test.
 */
@Singleton
public class AudioBean extends ApplicationBean_Audio
    implements ChannelDataListener, ChannelListener, InputListener, ItemListener,
    PropertyChangeListener, ReceiveListener, StreamingMediaAPI, TransmitListener
{
    //-----------------------
    // instance properties
    //-----------------------

    private static I18n i18n = I18n.create(AudioBean.class);

    /** Icon for "click to decrement" */
    private final ImageIcon DEC_ICON = i18n.getIcon(StringsProperties.AUDIOBEAN_DECICON);

    /** Icon for "click to increment" */
    private final ImageIcon INC_ICON = i18n.getIcon(StringsProperties.AUDIOBEAN_INCICON);

    /** Icon for mike VU meter */
    private final ImageIcon  MIKE_ICON = i18n.getIcon(StringsProperties.AUDIOBEAN_MIKEICON);

    /** Icon for speaker VU meter */
    private final ImageIcon  SPKR_ICON = i18n.getIcon(StringsProperties.AUDIOBEAN_SPEAKERICON);

    /** Accessible name for the talk button */
    private final String ACCESSIBLE_TALK = i18n.getString(
            StringsProperties.AUDIOBEAN_ACCESSIBLE_TALK);

    /** When set, ignore this many subsequent mike level change notifications */
    private volatile int ignoreMikeLevelChanges = 0;

    /**
     * When positive, the current 0-100% mike level feature setting; -1 if not set.
     */
    private volatile int mikeFeatureSetting = -1;

    /**
     * The currently negotiated number of milliseconds per data packet.
     */
    private volatile int minMillisPerPacket = 20;

    /**
     * Read from preferences and passed to the engine in loadPreferences.
     */
    private volatile boolean muteWhenTalking = false;

    /** Channel index used to transmit local talker's voice data */
    private volatile int myTalkerIdx = -1;

    /** If not zero, the requested optimization mode */
    private volatile byte optimizationMode = 0;

    /**
     * Set this false to disable the Automatic Gain Control in the audio capture engine.
     */
    private boolean enableAGC = true;

    /**
     * Set this false to disable the boost restore in the audio engine.
     */
    private boolean enableBoostRestore = true;

    /**
     * Set this false to disable limiting of peak signal in the audio capture engine.
     */
    private boolean enablePeakLimit = true;

    /** The bean's <CODE>AudioEngine</CODE> instance */
    private AudioEngine engine = null;

    /**
     * Flag related to time-outs of <CODE>loadTestTimer</CODE>; cleared when load-testing ends.
     */
    private boolean ignoreTimeOut = false;

    /** Collection of packets to send when load-testing. */
    private LinkedList loadTestAudio = null;

    /** Auxiliary list of load-test packets, rotated as packets are sent. */
    private LinkedList loadTestAudioQueue = new LinkedList();

    /**
     * True while load-testing and first packet has been sent; used to separate initial
     * <CODE>updateState</CODE> calls from subsequent calls.
     */
    private boolean loadTestAudioStarted = false;

    /**
     * The timer used to drive sending of the auxiliary list of load-test packet.
     */
    private LightweightTimer loadTestTimer = null;

    /**
     * The time (millisecond) the <CODE>loadTestTimer</CODE> is next to fire; advanced by the
     * duration of each packet sent.
     */
    private long loadTestTimerDesiredStart = 0;

    /**
     * The panel that shows the captured mike level data as a vertical VU meter.
     */
    private JPanel mikePanel = new JPanel();

    private AudioModule module = null;

    /**
     * When true, the microphone is currently muted.
     */
    private boolean mute = false;

    /** The label icon for the mike meter. */
    private JLabel mikeLabel = new JLabel();

    /**
     * Button to decrease the remote talker's mike gain.
     */
    private JButton remoteTalkerDecBtn = new RollOverButton();

    /**
     * Button to increase the remote talker's mike gain.
     */
    private JButton remoteTalkerIncBtn = new RollOverButton();

    /** VU meters for remote talkers */
    private SpkrVUMeter[] remoteTalkerVUMeters = new SpkrVUMeter[34];

    /**
     * The label icon for the speaker meter.
     */
    private JLabel spkrLabel = new JLabel();

    /**
     * The panel that shows the playback audio level data as a vertical VU meter.
     */
    private JPanel spkrPanel = new JPanel();

    /** The talk toggle button; used only for user input I/O */
    private JToggleButton talkBtn = new JToggleButton();

    /**
     * Holds the increment and decrement buttons, stacked with glue, east of the talk button.
     */
    private JPanel volPanel = new JPanel();

    /** Reference to IMPS service layer */
    private Imps imps;

    /**
     * Assigned whenever getTier is called.
     */
    private ImpsAPI impsApi;

    private BorderLayout beanLayout = new BorderLayout();

    /** Parent panel which contains the button panel and the centre panel */
    private JPanel northPanel = new JPanel();

    private BorderLayout northLayout = new BorderLayout();

    /**
     * Centre panel which contains the VU meter panel.
     */
    private JPanel centrePanel = new JPanel();

    /**
     * Stacks the VU panel vertically inside the centre panel.
     */
    private BoxLayout centreLayout = new BoxLayout(centrePanel, BoxLayout.Y_AXIS);

    /**
     * Panel that contains the talk panel.
     */
    private JPanel buttonPanel = new JPanel();

    /**
     * Stacks the talk panel between vertical glue so it stays centred.
     */
    private BoxLayout buttonLayout = new BoxLayout(buttonPanel, BoxLayout.Y_AXIS);

    /**
     * Panel that contains mike and speaker VU meters for vertical layout.
     */
    private JPanel vuPanel = new JPanel();

    /**
     * Panel that contains talk button.
     */
    private JPanel talkPanel = new JPanel();

    /**
     * May be null; mike level handling checks it before use.
     */
    private NumericFeature<Integer> micLevelSliderFeature;

    private NumericFeature<Integer> volumeLevelSliderFeature;

    /*  Figure out which label to use.
    */
    private String getTalkLabel(boolean talkEnabled)
    {
        String talkLabel = i18n.getString(StringsProperties.AUDIOBEAN_TALKPLAIN);
        return talkLabel;
    }

    @Override
    public byte getTier()
    {
        // Re-resolves impsApi as a side effect each time the tier is asked for.
        impsApi = imps.findBest(ImpsAPI.class);
        return 32;
    }

    @Override
    public String getTrackName()
    {
        return "";
    }

    /**
     * Return true when listeners in my group have not yet quiesced.
     */
    private boolean groupListenersNotQuiesced()
    {
        LinkedList groupClientList = new LinkedList();
        ClientInfo ci = clients.getMyClient();
        short group = ci.getGroupID();

        for (Iterator iter = clients.iterator() ; iter.hasNext() ; ) {
            ClientInfo thisClient = (ClientInfo)iter.next();

            // Collects clients in my own group whose address is 2 or more, which can include this
            // client.
            if (thisClient.getGroupID() == group && thisClient.getAddress() >= 2)
                groupClientList.add(thisClient);
        }

        return waitForClients(groupClientList);
    }

    protected boolean hasMikeBoost(){
        if (engine == null) {
            return false;
        }
        // A negative boost value from the engine means mike boost is not available.
        return (engine.getMikeBoost() >= 0);
    }

    public boolean isInputDeviceSelectionSupported(){
        if (engine == null) {
            return false;
        }
        return (engine.isInputDeviceSelectionSupported());
    }

        /**
     * @return <CODE>true</CODE> if the microphone is currently muted.
     */
    public boolean isMuted()
    {
        return mute;
    }

    public boolean isOutputDeviceSelectionSupported(){
        if (engine == null) {
            return false;
        }
        return (engine.isOutputDeviceSelectionSupported());
    }

    private boolean isTelephonyBridge(short clientAddr)
    {
        TelephonyAPI telephony = imps.findBest(TelephonyAPI.class);

        // With no telephony service present, no client counts as a bridge.
        return telephony == null ? false : telephony.isBridge(clientAddr);
    }

    private boolean isSessionTeleconferenced()
    {
        TelephonyAPI telephony = imps.findBest(TelephonyAPI.class);

        // With no telephony service present, the session counts as not teleconferenced.
        return telephony == null ? false : telephony.isConnected();
    }

    //-----------------------
    // ItemListener methods
    //-----------------------

    /** Handle item selection events (talk button push). */
    public void itemStateChanged(ItemEvent e)
    {
        Object item = e.getItem();
        // Only the talk button's item events are handled; others are ignored.
        if (item == talkBtn) {
            processTalkPushed(talkBtn.isSelected());
        }
    }

    /**
     * Component initialization.
     */
    private void jbInit() throws Exception
    {
        mikeLabel.setIcon(MIKE_ICON);
        spkrLabel.setIcon(SPKR_ICON);

        if (Platform.getLAF() == 502) {
            talkBtn.putClientProperty("JButton.buttonType", "icon");
        }

        Insets    margin = talkBtn.getMargin();
        int       inset = Math.min(margin.top, margin.left);
        // The button is 46 pixels plus the inset on each side. The smaller of the top and left
        // margins is used on all four sides, so an inset of 2 gives 50 x 50.
        Dimension talkDim = new Dimension(46 + (2 * inset), 46 + (2 * inset));
        talkBtn.setMargin(new Insets(inset, inset, inset, inset));
        talkBtn.setPreferredSize(talkDim);
        talkBtn.setEnabled(false);
        talkBtn.setHorizontalTextPosition(SwingConstants.CENTER);
        talkBtn.setVerticalTextPosition(SwingConstants.BOTTOM);
        talkBtn.setToolTipText(i18n.getString(StringsProperties.AUDIOBEAN_TALKTIP));
        AccessibilityUtils.setAccessibleName(talkBtn, ACCESSIBLE_TALK);
        talkBtn.addItemListener(this);
        talkBtn.setIconTextGap(0);
        AccessibilityUtils.initComponent(talkBtn);

        remoteTalkerDecBtn.setIcon(DEC_ICON);
        remoteTalkerDecBtn.setMaximumSize(new Dimension(14, 14));
        remoteTalkerDecBtn.setPreferredSize(new Dimension(14, 14));
        remoteTalkerDecBtn.setMinimumSize(new Dimension(14, 14));
        remoteTalkerDecBtn.setToolTipText(i18n.getString(StringsProperties.AUDIOBEAN_DECTIP));
        remoteTalkerDecBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                adjustRemoteMikeGain((byte) 18);
            }
        });

        remoteTalkerIncBtn.setIcon(INC_ICON);
        remoteTalkerIncBtn.setMaximumSize(new Dimension(14, 14));
        remoteTalkerIncBtn.setPreferredSize(new Dimension(14, 14));
        remoteTalkerIncBtn.setMinimumSize(new Dimension(14, 14));
        remoteTalkerIncBtn.setToolTipText(i18n.getString(StringsProperties.AUDIOBEAN_INCTIP));
        remoteTalkerIncBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                adjustRemoteMikeGain((byte) 17);
            }
        });

        for (int i = 0 ; i < remoteTalkerVUMeters.length ; i++) {
            remoteTalkerVUMeters[i] = new SpkrVUMeter(1);
            remoteTalkerVUMeters[i].setRange(32768);
            Dimension preferredSize = remoteTalkerIncBtn.getPreferredSize();
            // Each meter is 3.5 times as wide as the increment button is tall, so a 14-pixel
            // button gives a width of (7 * 14) / 2 = 49.
            preferredSize.width = (7 * preferredSize.height) / 2;
            remoteTalkerVUMeters[i].setPreferredSize(preferredSize);
        }

        setLayout(beanLayout);
        setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
        northPanel.setLayout(northLayout);
        add(northPanel, BorderLayout.NORTH);
        buttonPanel.setLayout(buttonLayout);
        northPanel.add(buttonPanel, BorderLayout.WEST);
        buttonPanel.add(Box.createVerticalGlue());
        talkPanel.setLayout(new BorderLayout(4, 0));
        talkPanel.add(talkBtn, BorderLayout.CENTER);
        buttonPanel.add(talkPanel);
        buttonPanel.add(Box.createVerticalGlue());
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 6));

        volPanel.setLayout(new BoxLayout(volPanel, BoxLayout.Y_AXIS));
        volPanel.add(Box.createVerticalGlue());
        volPanel.add(remoteTalkerIncBtn);
        volPanel.add(Box.createVerticalGlue());
        volPanel.add(remoteTalkerDecBtn);
        volPanel.add(Box.createVerticalGlue());
        volPanel.setVisible(true);

        talkPanel.add(volPanel, BorderLayout.EAST);

        // Pins the maximum height to the preferred height so the vertical BoxLayout does not
        // stretch the talk panel. The glue above and below absorbs the extra space and centres it.
        talkPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE,
                                               talkPanel.getPreferredSize().height));
        northPanel.add(centrePanel, BorderLayout.CENTER);
        centrePanel.setLayout(centreLayout);
        centrePanel.add(vuPanel, null);
        BoxLayout vuLayout = new BoxLayout(vuPanel, BoxLayout.Y_AXIS);
        vuPanel.setLayout(vuLayout);
        vuPanel.add(Box.createVerticalGlue());
        vuPanel.add(mikePanel, null);
        vuPanel.add(Box.createVerticalGlue());
        vuPanel.add(spkrPanel, null);
        vuPanel.add(Box.createVerticalGlue());

        int centreHeight = centrePanel.getPreferredSize().height;

        // Adds a zero-width strut as tall as the centre panel, only when the centre panel is
        // taller than the button column.
        if (centreHeight > buttonPanel.getPreferredSize().height) {
            northPanel.add(Box.createVerticalStrut(centreHeight), BorderLayout.EAST);
        }
    }

    /**
     * Load the auxiliary list of load-test packets.
     */
    private void loadLoadTestAudioQueue()
    {
        if (loadTestAudio == null) {
            // Create and fill the "master" list
            loadTestAudio = new LinkedList();
            try {
                // Attempt "setup wizard" audio
                byte[] audio = new Resource(this,
                                            i18n.getString(StringsProperties.AUDIOSETUPWIZARD_SETUPAUDIO)).load();

                // Falls back to the backup resource only when the first one loads as null.
                if (audio == null) {
                    // If not found, attempt the backup audio
                    audio = new Resource(this, i18n.getString(StringsProperties.AUDIOSETUPWIZARD_SETUPAUDIOBACKUP)).load();
                }

                if (audio == null) {
                    throw new RuntimeException("Cannot find load-test prerecorded audio");
                }
                // Break up into packets and add to the "master" list
                int MaxPieceSize = 18;
                // Splits the recording into 18-byte pieces, one per 20 ms frame. The last piece
                // holds whatever remains, so 40 bytes give pieces of 18, 18 and 4.
                for (int i = 0 ; i < audio.length ; i += MaxPieceSize) {
                    int pieceSize = audio.length - i;
                    if (pieceSize > MaxPieceSize) {
                        pieceSize = MaxPieceSize;
                    }
                    byte[] piece = new byte[pieceSize];
                    System.arraycopy(audio, i, piece, 0, pieceSize);
                    loadTestAudio.addLast(piece);
                }
            } catch (Throwable t) {
                // Any failure is only logged. The master list stays non-null, so a later call does
                // not retry loading and copies whatever pieces were added.
                LogSupport.exception(this, "loadLoadTestAudioQueue", t, false);
            }
        }
        // Load the auxiliary queue by copying from "master" list
        Debug.lockEnter(this, "loadLoadTestAudioQueue", "loadTestAudioQueue", loadTestAudioQueue);
        // Filled under the same lock the timer task holds while rotating and reading the queue.
        synchronized (loadTestAudioQueue) {
            loadTestAudioQueue.clear();
            for (Iterator iterator = loadTestAudio.iterator() ; iterator.hasNext() ; ) {
                loadTestAudioQueue.addLast(iterator.next());
            }
        }
        Debug.lockLeave(this, "loadLoadTestAudioQueue", "loadTestAudioQueue", loadTestAudioQueue);
    }

    /**
     * Apply debug enables and audio settings depending on preferences.
     *
     * @param prefix  the application name, prepended to each key requested in this method.
     */
    public void loadPreferences(String prefix, Preferences preferences)
    {
        if (preferences.getBooleanSetting(prefix + ".loadTest", false)) {
            AudioDebug.LOAD_TEST.setEnabled(true);
        }

        if (preferences.getBooleanSetting(prefix + ".native", false)) {
            AudioDebug.NATIVE.setEnabled(true);
        }

        if (preferences.getBooleanSetting(prefix + ".useWaveAudio", false)) {
            AudioDebug.USE_WAVE_AUDIO.setEnabled(true);
        }
        // The engine is checked right after audioInit; if it is still null, no device, gain or
        // rate settings are restored.
        audioInit();

        if (engine == null) {
            return;
        }

        String lastVer = preferences.getSetting("vclass.lastVersion", null);

        // Versions compare as strings, character by character: "7.5" sorts before "8.0", and so
        // does "10.0". The stored speaker sample rate is cleared only on platform 2.
        if (Platform.getPlatform() == 2 &&
                lastVer != null && lastVer.compareTo("8.0") < 0) {
            preferences.clearSetting(prefix + ".spkrSampRate");
        }

        // Restore audio devices, gain, volume, and  preferences
        try {
            // Restore audio input device (computer-specific name)
            String device = preferences.getSetting(prefix + ".defInputDevice");
            // A missing setting is logged as "null" and still passed on to the engine. Each
            // restore below has its own try block so one failure does not stop the others.
            LogSupport.message(this, "loadPreferences", "audio.inputDevice = " + (device == null
                                                                                 ? "null" : device));
            engine.setInputDevice(device);
        } catch (Throwable t) {
            LogSupport.message(this, "loadPreferences", "Cannot set audio input device: " + t);
        }
        try {
            // Restore audio output device (computer-specific name)
            String device = preferences.getSetting(prefix + ".defOutputDevice");
            LogSupport.message(this, "loadPreferences", "audio.outputDevice = " + (device == null
                                                                                  ? "null" : device));
            engine.setOutputDevice(device);
        } catch (Throwable t) {
            LogSupport.message(this, "loadPreferences", "Cannot set audio output device: " + t);
        }

        if (hasMikeBoost()) {
            try {
                // Restore mike-boost
                boolean boost = getPreferredMikeBoost(prefix, preferences);
                setMikeBoost(boost);
            } catch (Throwable t) {
                LogSupport.message(this, "loadPreferences", "Cannot set mike boost: " + t);
            }
        }

        if (micLevelSliderFeature != null
                && micLevelSliderFeature.isEnabled()) {
            try {
                // Restore mike gain
                int mikeGain = preferences.getIntegerSetting(prefix + ".mikeLevel", 50);
                // Values below 10 are raised to 10, and the default is 50; no upper bound is
                // applied here. The feature value is set after the engine gain.
                if (mikeGain < 10) {
                    mikeGain = 10;
                }
                engine.setMikeGain(mikeGain);
                setMikeFeatureValue(mikeGain);
            } catch (Throwable t) {
                LogSupport.message(this, "loadPreferences", "Cannot set mike gain: " + t);
            }
        }

        try {
            // Restore mute-while-talking
            muteWhenTalking = getPreferredSpeakerMute(prefix, preferences);
            engine.setMuteWhenTalking(muteWhenTalking);
        } catch (Throwable t) {
            LogSupport.message(this, "loadPreferences", "Cannot set muteWhenTalking: " + t);
        }

        try {
            // Restore mike sample rate
            int rate = getPreferredMikeSampleRate(prefix, preferences);
            engine.setMikeSampRate(rate);
        } catch (Throwable t) {
            LogSupport.message(this, "loadPreferences", "Cannot set mike sample rate: " + t);
        }

        try {
            // Restore speaker sample rate
            int rate = getPreferredSpeakerSampleRate(prefix, preferences);
            engine.setSpkrSampRate(rate);
        } catch (Throwable t) {
            LogSupport.message(this, "loadPreferences", "Cannot set speaker sample rate: " + t);
        }

        if (volumeLevelSliderFeature.isEnabled()) {
            try {
                // Restore speaker volume
                int spkrVol = preferences.getIntegerSetting(prefix + ".spkrLevel", 50);
                if (spkrVol < 10) {
                    spkrVol = 10;
                }
                engine.setSpkrVolume(spkrVol);
                setSpkrFeatureValue(spkrVol);
            } catch (Throwable t) {
                LogSupport.message(this, "loadPreferences", "Cannot set speaker volume: " + t);
            }
        }

        // These three flags are only stored here and are not passed to the engine in this method.
        enableAGC = preferences.getBooleanSetting(prefix + ".agc", true);
        enableBoostRestore = preferences.getBooleanSetting(
                prefix + ".enableboostRestore", true);
        enablePeakLimit = preferences.getBooleanSetting(prefix + ".peakLimit",
                                                        true);

        // Started last, after every device, gain and rate setting has been applied.
        engine.startEavesdrop();
    }

    private short loadShortField(byte[] buffer, int fieldOff)
    {
        // Reads a big-endian signed 16-bit value. The high byte keeps its sign and the low byte is
        // masked to 0-255, so bytes 0x01,0x02 give 258 and 0xFF,0xFE give -256 + 254 = -2.
        return (short)((buffer[fieldOff] << 8) + (buffer[fieldOff + 1] & 0xFF));
    }

    /**
     * Deliver some load-test data packets.
     */
    private void loadTestTimerTask()
    {
        Debug.lockEnter(this, "loadTestTimerTask", "loadTestAudioQueue", loadTestAudioQueue);
        synchronized (loadTestAudioQueue) {
            if (loadTestAudioQueue.isEmpty()) {
                // Nothing left to send
                ignoreTimeOut = false;
                updateState(12, null);
                loadTestAudioStarted = false;
            } else {
                // Otherwise, send the next aggregated packet
                if (!loadTestAudioStarted) {
                    // The start state is reported once per run; loadTestAudioStarted guards it and
                    // is cleared again when the queue is found empty.
                    updateState(11, null);
                    loadTestAudioStarted = true;
                }

                int frameCnt;
                if (optimizationMode == 9) {
                    frameCnt = 12;
                } else {
                    // Each frame is 20 ms of audio in 18 bytes. For example, 60 ms per packet
                    // gives 3 frames, a 54-byte packet and 60 ms of playback. Mode 9 always uses
                    // 12 frames, which is 216 bytes or 240 ms.
                    frameCnt = minMillisPerPacket / 20;
                }
                int packetLen = frameCnt * 18;
                byte[] packet = new byte[packetLen];
                for (int packetOff = 0 ; packetOff < packetLen ;
                        packetOff += 18) {
                    // Each piece is moved from the front to the back of the queue, so sending
                    // cycles through the recording and never shrinks the queue.
                    byte[] ecelpData = (byte[])loadTestAudioQueue.removeFirst();
                    loadTestAudioQueue.addLast(ecelpData);
                    System.arraycopy(ecelpData, 0, packet, packetOff,
                                     18);
                }

                // Send the aggregated packet
                if (myTalkerIdx != -1) {
                    fireChannelData(myTalkerIdx, packet);
                }

                // Advances by the duration of audio just sent, for example 3 frames gives 60 ms.
                // This ties the schedule to playback time instead of to when the timer actually
                // fired.
                loadTestTimerDesiredStart += (frameCnt * 20);

                // Schedule next packet to be sent at the right time.
                if (loadTestTimerDesiredStart <= Platform.currentTimeMillis()) {
                    // It's late, send the next packet as soon as possible.
                    loadTestTimer.scheduleIn(1);
                } else {
                    // Otherwise, wait until the desired start time.
                    loadTestTimer.scheduleAt(loadTestTimerDesiredStart);
                }
            }
        }
        Debug.lockLeave(this, "loadTestTimerTask", "loadTestAudioQueue", loadTestAudioQueue);
    }

    /**
     * Called when the value of the mike feature has changed; rechecks feature value and invokes
     * appropriate methods to handle it.
     */
    public void mikeLevelChanged()
    {
        // Locked so that the test, decrement and reset of ignoreMikeLevelChanges and
        // mikeFeatureSetting happen as one step. The fields being volatile does not make the
        // read-modify-write atomic.
        synchronized(this){
          // See if we can ignore it
          if (ignoreMikeLevelChanges-- > 0 ||
              micLevelSliderFeature == null ||
              mikeFeatureSetting == ((Integer)micLevelSliderFeature.getValue()).intValue()) {
              return;
          }

          // Okay, so we can't ignore the mike level change
          ignoreMikeLevelChanges = 0;
          // The recorded setting is dropped so later changes are not compared against a stale
          // value.
          mikeFeatureSetting = -1;
        }

        if (AudioDebug.GAIN.show()) {
            LogSupport.message(this, "mikeLevel_stateChanged", "Mike slider set to: " +
                               micLevelSliderFeature.getValue() + "%");
        }

        if (engine != null) {
            int percent = ((Integer)micLevelSliderFeature.getValue()).intValue();

            // At 1% or below only "up" stays enabled, and at 99% or above only "down" stays
            // enabled. Between those limits both are enabled.
            if (percent <= 1) {
                module.disableAdjustMicLevelDownMenuItem();
                module.enableAdjustMicLevelUpMenuItem();
            } else if (percent >= 99) {
                module.disableAdjustMicLevelUpMenuItem();
                module.enableAdjustMicLevelDownMenuItem();
            } else {
                module.enableAdjustMicLevelDownMenuItem();
                module.enableAdjustMicLevelUpMenuItem();
            }

            engine.setMikeGain(((Integer)micLevelSliderFeature.getValue()).intValue());
        }
    }

}
