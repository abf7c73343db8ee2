package com.dormelio.groupware.audio.module;

import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ParticipantSelector;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.AudioProtocol;
import com.dormelio.groupware.audio.ReceiveListener;
import com.dormelio.groupware.audio.ReceiveQueue;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.gui.ManagedHotKey;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

public class AudioBean extends ApplicationBean implements ChannelDataListener, ChannelListener, InputListener, ItemListener, PropertyChangeListener, ReceiveListener, StreamingMediaAPI, TransmitListener
{
    /** Localized strings. */
    private static I18n i18n = new I18n(AudioBean.class);

    /**
     * Guards loadTestTimerTask against overlapping runs. It is volatile so the timer thread sees
     * the update.
     */
    private volatile boolean loadTestTimerTaskActive = false;
    private volatile boolean muteWhenTalking = false;
    private AttendeeService attendeeServer = null;
    private JMenu audioSubmenu = new JMenu();
    private JSeparator audioSubmenuSeparator = new JSeparator();
    private boolean enableAGC = true;
    private boolean enablePeakLimit = true;

    /**
     * The audio engine.  This is used to communicate with the native audio
     *   code.
     */
    private AudioEngine engine = null;

    /** Set when the next key down starts a new batch of audio. */
    private boolean first = false;
    private boolean haveTheFloor = false;
    private boolean ignoreTimeOut = false;
    private LinkedList loadTestAudioQueue = new LinkedList<>();
    private boolean loadTestAudioStarted = false;
    private LightweightTimer loadTestTimer = null;
    private JSlider mikeLevel = new JSlider();
    private AudioModule module = null;
    private boolean mute = false;
    private boolean muteForSetup = false;
    private BufferedOutputStream outgoingSaveStrm = null;
    private HashMap participantStatus = new HashMap<>();

    /** A key down event held back until the next transmit event. */
    private InputEvent pending = null;
    private AudioProtocol protocol = new AudioProtocol();
    private ReceiveQueue recvQ = null;
    private JMenuItem remoteMuteWhenTalkingMenuItem = new JMenuItem();
    private ClientInfo remoteMuteWhenTalkingClient = null;
    private JMenuItem remoteModeChangeMenuItem = new JMenuItem();
    private ClientInfo remoteModeChangeClient = null;
    private JMenuItem remoteUnmuteWhenTalkingMenuItem = new JMenuItem();
    private double runningGain = 1.0;
    private ParticipantSelector selector = null;
    private JSlider spkrLevel = new JSlider();
    /**
     * -1 means the speaker status must be worked out again. A status request resets it to this
     * value.
     */
    private int spkrStatus = -1;
    /**
     * Guards xmitQ in onInput.
     */
    private Object stateLock = new Object();
    /**
     * Compared with departing client addresses in onRemoveClient.
     */
    private short volAckPending = -32767;
    private JMenuItem waitForListenersMenuItem = new JMenuItem();
    private JMenuItem waitForSelectedListenersMenuItem = new JMenuItem();
    private TransmitQueue xmitQ = null;
    private PropertyChangeListener preferenceChangeListener;

/**
 * Loads audio preferences from <code>preferences</code> for a specific
 *   prefix and applies them to the audio engine and the level sliders.<p>
 *
 * If the audio engine was not set up, this method is a no-op.
 *
 * @param  prefix  A <code>String</code> indicating the prefix for the
 *                   names of the audio preferences.
 * @param  preferences  A <code>Preferences</code> object containing audio
 *                        preferences.
 */
    public void loadPreferences(String prefix, Preferences preferences) {
        //  If there are no audio devices, don't do anything.
        if (engine == null) return;

        String lastVer = preferences.getSetting("vclass.lastVersion", null);
        // Only on platform 2 and only when an earlier version was recorded. A first run, where
        // lastVer is null, keeps the setting. The comparison is by string order.
        if ((Platform.getPlatform() == 2) && (lastVer != null && lastVer.compareTo("8.0") < 0)) {
            //  Drop the speaker sample rate saved by versions before 8.0.
            preferences.clearSetting(prefix + ".spkrSampRate");
        }

        //  Set the input device based on the preferences.
        try {
            String device = preferences.getSetting(prefix + ".inputDevice");
            com.dormelio.util.Debug.message(this, "loadPreferences", "audio.inputDevice = " + (device == null ? "null" : device));
            engine.setInputDevice(device);
        }
        catch (Throwable t) {
            com.dormelio.util.Debug.message(this, "loadPreferences", "Cannot set audio input device: " + t);
        }

        //  Set the output device based on the preferences.
        try {
            String device = preferences.getSetting(prefix + ".outputDevice");
            com.dormelio.util.Debug.message(this, "loadPreferences", "audio.outputDevice = " + (device == null ? "null" : device));
            engine.setOutputDevice(device);
        }
        catch (Throwable t) {
            com.dormelio.util.Debug.message(this, "loadPreferences", "Cannot set audio output device: " + t);
        }

        if (hasMikeBoost()) {
            try {
                boolean boost = getPreferredMikeBoost(prefix, preferences);
                setMikeBoost(boost);
            }
            catch (Throwable t) {
                com.dormelio.util.Debug.message(this, "loadPreferences", "Cannot set mike boost: " + t);
            }
        }

        // The saved level is applied only when the slider is enabled. The default is 50.
        if (mikeLevel.isEnabled()) {
            try {
                int mikeGain = preferences.getIntegerSetting(prefix + ".mikeLevel", 50);
                engine.setMikeGain(mikeGain);
                mikeLevel.setValue(mikeGain);
            }
            catch (Throwable t) {
                com.dormelio.util.Debug.message(this, "loadPreferences", "Cannot set mike gain: " + t);
            }
        }

        try {
            muteWhenTalking = getPreferredSpeakerMute(prefix, preferences);
            engine.setMuteWhenTalking(muteWhenTalking);
        }
        catch (Throwable t) {
            com.dormelio.util.Debug.message(this, "loadPreferences", "Cannot set muteWhenTalking: " + t);
        }

        try {
            int rate = getPreferredMikeSampleRate(prefix, preferences);
            engine.setMikeSampRate(rate);
        }
        catch (Throwable t) {
            com.dormelio.util.Debug.message(this, "loadPreferences", "Cannot set mike sample rate: " + t);
        }

        try {
            int rate = getPreferredSpeakerSampleRate(prefix, preferences);
            engine.setSpkrSampRate(rate);
        }
        catch (Throwable t) {
            com.dormelio.util.Debug.message(this, "loadPreferences", "Cannot set speaker sample rate: " + t);
        }

        if (spkrLevel.isEnabled()) {
            try {
                int spkrVol = preferences.getIntegerSetting(prefix + ".spkrLevel", 50);
                engine.setSpkrVolume(spkrVol);
                spkrLevel.setValue(spkrVol);
            }
            catch (Throwable t) {
                com.dormelio.util.Debug.message(this, "loadPreferences", "Cannot set speaker volume: " + t);
            }
        }

        //  Set up the automatic gain control
        enableAGC = preferences.getBooleanSetting(prefix + ".alc", true);
        enablePeakLimit = preferences.getBooleanSetting(prefix + ".peakLimit", true);

        //  Turn on the debug audio load test.
        boolean loadTest = preferences.getBooleanSetting(prefix + ".loadTest", false);
        // This only turns the load test on. A false setting leaves it as it was.
        if (loadTest) AudioDebug.LOAD_TEST.setEnabled(true);
    }
/**
 * Reads a short (2 byte) field from a byte buffer at a specified offset.
 * @param  buffer  A <code>byte[]</code> where the data to be decoded is stored.
 * @param  fieldOff  An <code>int</code> indicating the offset where the
 *                     2-byte field starts.
 * @return  A <code>short</code> read from <code>buffer</code> at a
 *            specified offset.
 */
    private short loadShortField(byte[] buffer, int fieldOff) {
        // Big-endian read. The high byte keeps its sign and the low byte is masked, so 0x01,0x02
        // gives 258 and 0xFF,0xFE gives -256 + 254 = -2.
        return (short) ((buffer[fieldOff] << 8) + (buffer[fieldOff + 1] & 0xff));
    }
/**
 * The method that is called when a load test timout occurs.  This method
 *   dequeues the audio sample for this time slice, transmits it and
 *   re-enques the sample for later use.
 */
    private void loadTestTimerTask() {
        // Re-entry guard. A tick that arrives while an earlier one is still running does nothing.
        if (loadTestTimerTaskActive) {
            return;
        }

        loadTestTimerTaskActive = true;
        Debug.lockEnter(this, "loadTestTimerTask", "loadTestAudioQueue", loadTestAudioQueue);

        synchronized (loadTestAudioQueue) {
            if (loadTestAudioQueue.isEmpty()) {
                // An empty queue ends the run. The timer is cancelled and state 12 is raised, and
                // a later non-empty queue raises state 11 again.
                loadTestTimer.cancel();
                ignoreTimeOut = false;
                updateState(12, null);
                loadTestAudioStarted = false;
            }
            else {
                if (!loadTestAudioStarted) {
                    updateState(11, null);
                    loadTestAudioStarted = true;
                }

                byte[] ecelpData = (byte[]) loadTestAudioQueue.removeFirst();
                // The sample goes back on the tail, so the queued samples repeat in a loop until
                // the queue is emptied.
                loadTestAudioQueue.addLast(ecelpData);
                fireChannelData(ecelpData);
            }
        }

        Debug.lockLeave(this, "loadTestTimerTask", "loadTestAudioQueue", loadTestAudioQueue);
        loadTestTimerTaskActive = false;
    }
/**
 * Called when the mike level slider changes.
 *
 * @param  e  A <code>ChangeEvent</code> which generated this callback.
 */
    public void mikeLevel_stateChanged(ChangeEvent e) {
        if (AudioDebug.GAIN.show()) com.dormelio.util.Debug.message(this, "mikeLevel_stateChanged", "Mike slider set to: " + mikeLevel.getValue() + "%");

        // Without an audio engine a slider change has no effect.
        if (engine != null) engine.setMikeGain(mikeLevel.getValue());
    }
/**
 * Report from the <code>AudioModule</code> on installation.  This adds
 *   this object as a listener to the talk hot key and the audio
 *   preferences of the module.
 *
 * @param  mod  The <code>AudioModule</code> instance that we have connected
 *                with.
 */
    void moduleInstalled(AudioModule mod) {
        //  If it is a different module, switch to it.
        if (module != mod) {
            // Switches to the new module before its hot key and preferences are used below.
            setModule(mod);
        }

        //  Listen for the local participant talk hot key from the module.
        ManagedHotKey hk = module.getTalkHotKey();
        if (hk != null) {
            // Removing first keeps the listener from being registered twice when the module is
            // installed again.
            hk.removePropertyChangeListener(this);
            hk.addPropertyChangeListener(this);
        }

        //  Create a preferences change listener so we can watch what
        //    preferences the module changes
        preferenceChangeListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                preferenceChange(e);
            }
        };

        //  Listen for the audio preferences from the module.
        com.dormelio.util.Preferences prefs = mod.getPreferences();
        String prefix = mod.getPrefix();
        prefs.addSettingChangeListener(prefix + ".mikeSampRate", preferenceChangeListener);
        prefs.addSettingChangeListener(prefix + ".spkrSampRate", preferenceChangeListener);
        prefs.addSettingChangeListener(prefix + ".muteWhenTalking", preferenceChangeListener);
        // The mike boost listener is added only when boost is present. moduleUninstalled makes the
        // same check, so the two must agree.
        if (hasMikeBoost()) {
            prefs.addSettingChangeListener(prefix + ".mikeBoost", preferenceChangeListener);
        }
        prefs.addSettingChangeListener(prefix + ".agc", preferenceChangeListener);
        prefs.addSettingChangeListener(prefix + ".peakLimit", preferenceChangeListener);

        //  Without an engine (no audio devices), don't update any of the
        //    UI components
        if (engine != null) {
            module.exposeMikeBoostUI(hasMikeBoost());  //set module UI

            updateMikeLevelSlider();  //update UI components with
            updateSpkrLevelSlider();  //  existing settings
        }
    }
/**
 * Report from the <code>AudioModule</code> on removal.  This method
 *   removes this object as a listener from the audio preferences of the
 *   module.
 *
 * @param  mod  The <code>AudioModule</code> instance that we have
 *                disconnected from.
 */
    protected void moduleUninstalled(AudioModule mod) {
        //  Remove any audio preferences.
        com.dormelio.util.Preferences prefs = mod.getPreferences();
        String prefix = mod.getPrefix();
        prefs.removeSettingChangeListener(prefix + ".mikeSampRate", preferenceChangeListener);
        prefs.removeSettingChangeListener(prefix + ".spkrSampRate", preferenceChangeListener);
        prefs.removeSettingChangeListener(prefix + ".muteWhenTalking", preferenceChangeListener);
        // Mirrors the check made at install, so hasMikeBoost must give the same answer here.
        if (hasMikeBoost()) {
            prefs.removeSettingChangeListener(prefix + ".mikeBoost", preferenceChangeListener);
        }
        prefs.removeSettingChangeListener(prefix + ".agc", preferenceChangeListener);
        prefs.removeSettingChangeListener(prefix + ".peakLimit", preferenceChangeListener);
    }
/**
 * This method is called by the parent to report the addition of a client.
 *   This class ignores all client add indications.
 *
 * @param  event  A <code>ClientEvent</code> describing the event.
 */
    public void onAddClient(ClientEvent event) { }
/**
 * Called with channel data received from a client.  This method
 *   dispatches the channel data to the methods in this class that handle
 *   it, depending on the command type.
 *
 * @param  cde  The <code>ChannelDataEvent</code> with the full details of
 *                the data received from the client.
 */
    public void onChannelData(ChannelDataEvent cde) {
        switch (cde.getCommand()) {
            case 3:  //  floor grant
            case 4:  //  floor deny
                final short address = loadShortField(cde.getContents(), 0);
                if (AudioDebug.FLOOR.show()) {
                    ClientInfo ci = clients.get(address);
                    com.dormelio.util.Debug.message(this, "onChannelData", "Received " + protocol.commandToString(cde.getCommand()) + " for " + (ci == null ? "#" + address : ci.getDisplayName()));
                }

                if (attendeeServer != null) {
                    attendeeServer.sendAudioGrant(address, cde.getCommand() == 3);
                }

            // Floor grant and deny fall through to here, so they are also queued and passed to
            // fireStreamingMedia. They are queued even while muted, because only commands below 64
            // get past the mute check; audio data is dropped when muted.
            case 65:  //  audio data
                if (recvQ == null)
                    com.dormelio.util.Debug.error(this, "onChannelData", "No receive queue");
                else if ((!mute) || (cde.getCommand() < 64))
                    recvQ.queueEvent(cde);
                fireStreamingMedia(cde);

                break;

            case 5:  //  status changed
                processStatusChanged(cde);
                break;

            case 7:  //  status request
                // With the debug flag on, a request is ignored only once a status is known.
                // Otherwise the status is reset to -1 so evaluateSpkrStatus works it out afresh.
                if (spkrStatus != -1 && AudioDebug.IGNORE_STATUS_REQ.isEnabled()) {
                    com.dormelio.util.Debug.message(this, "onChannelData", "Ignoring STATUS_REQ");
                    break;
                }

                spkrStatus = -1;
                evaluateSpkrStatus();  //  Determines our status
                break;

            case 8:  //  change audio mode
                //  A few sanity checks.
                if (cde.size() != 1) {
                    // A mode change must be exactly one byte. Any other size is logged and
                    // ignored.
                    String msg = "Invalid ChangeAudioMode message recieved, " + cde.size() + " bytes recieved, 1 expected.";
                    com.dormelio.util.Debug.error(this, "onChannelData", msg);
                    break;
                }

                byte mode = cde.getContents()[0];
                // An unknown mode is logged but still acted on. Every mode other than 2 leads to
                // state 15.
                if (mode != 2 && mode != 1)
                    com.dormelio.util.Debug.error(this, "onChannelData", "Invalid ChangeAudioMode request, mode=" + Integer.toHexString(mode & 0xff));

                Runnable switcher = new Runnable() {
                    public void run() {
                        if (mode == 2)
                            updateState(14, Boolean.FALSE);
                        else
                            updateState(15, Boolean.FALSE);
                    };
                };

                // The state change runs on the Swing event thread, not on the thread delivering
                // channel data.
                Debug.swingInvokeLater(switcher);
                break;

            case 16:  //  volume acknowledge
                processVolAck(cde.getSourceAddress());
                break;

            case 17:  //  volume up
                // Each step scales gain by 10%. Up then down gives 1.1 × 0.9 = 0.99, not exactly
                // 1.0.
                adjustLocalMikeGain(cde.getSourceAddress(), 1.1F);
                break;

            case 18:  //  volume down
                adjustLocalMikeGain(cde.getSourceAddress(), 0.9F);
                break;

            default:
                com.dormelio.util.Debug.error(this, "onChannelData", "Illegal command code: " + cde.getCommand());
        }
    }
/**
 * Handler for input events.  These occur when there is user activity
 *   for the attached objects.
 *
 * @param  ie  An <code>InputEvent</code> describing the user activity.
 */
    public void onInput(InputEvent ie) {
        try {
            Debug.lockEnter(this, "onInput", "stateLock", stateLock);
            // While a transmit queue exists, every input event goes to it and the switch below is
            // skipped. The finally block still leaves the lock on that early return.
            synchronized (stateLock) {
                if (xmitQ != null) {
                    //  A transmit queue exists, so let it handle the event
                    xmitQ.queueEvent(ie);
                    return;
                }
            }
        }
        finally {
            Debug.lockLeave(this, "onInput", "stateLock", stateLock);
        }

        switch (ie.getKind()) {
            case 3:
                updateState(10, ie);
                break;

            case 4:
                //  Make sure the running gain starts out at 1.0 for each transmit.
                runningGain = 1.0;

                updateState(11, null);
                break;

            case 5:
                updateState(12, null);
                break;

            default:
                String msg = "Invalid input event code: " + ie.getKind();
                Debug.exception(this, "onInput", new RuntimeException(msg), false);
                break;
        }
    }
/**
 * This is called by the <code>ReceiveQueue</code> with queued floor
 *   grants, floor denies and audio data.  It translates the events it is
 *   given into internal events and calls the state transition machine.<p>
 *
 * If there is no receive queue, this method is a no-op.
 *
 * @param  cde  A <code>ChannelDataEvent</code> taken from the receive queue.
 */
    public void onReceive(ChannelDataEvent cde) {
        // Events still draining after the receive queue was cleared are dropped.
        if (recvQ == null) return;

        if (AudioDebug.GENERAL.show()) com.dormelio.util.Debug.message(this, "onReceive", cde.toString());

        switch (cde.getCommand()) {
            case 3:  //  floor grant
            case 4:  //  floor deny
                final short address = loadShortField(cde.getContents(), 0);
                final ClientInfo ci = clients.get(address);

                final boolean isGrant = cde.getCommand() == 3;
                final ClientInfo me = clients.getMyClient();
                // Compared by identity with our own ClientInfo. An unknown address never matches
                // us.
                if (ci == me && isGrant) {
                    //  OK, we've got the floor.
                    updateState(5, cde);
                }
                else if (ci == me)
                //  it's us - a deny
                {
                    updateState(7, cde);
                }
                else if (isGrant)
                //  it's another (grant)
                {
                    updateState(6, cde);
                }
                else
                //  it's another (deny)
                {
                    updateState(8, cde);
                }
                break;

            case 65:  //  audio data
                updateState(16, cde);
                break;

            default:
                com.dormelio.util.Debug.error(this, "onReceive", "Invalid ChannelDataCommand code: " + cde.getCommand());
        }
    }
/**
 * This method is called by the parent to report the removal of a client.
 *
 * @param  event  A <code>ClientEvent</code> describing the event.
 */
    public void onRemoveClient(ClientEvent event) {
        //  If the client just disappears, treat it as the pending volume
        //    acknowledgement (since there's nobody left there).
        final short clientAddr = event.getAddress();
        // A departing client that owed the pending volume acknowledgement is treated as having
        // sent it.
        if (clientAddr == volAckPending) {
            processVolAck(clientAddr);
        }

        //  If we were removed, clear the status indicators.
        if (event.isMe()) {
            clearStatusIndicators();
        }

        // Status is keyed by ClientInfo. If the address no longer resolves, nothing is removed.
        ClientInfo ci = clients.get(clientAddr);
        if (ci != null) {
            participantStatus.remove(ci);
        }
    }
/**
 * Event handler for transmit events.  The first key down of a batch is
 *   held back and handled with the next transmit event.
 *
 * @param  ie  An <code>InputEvent</code> describing the transmit event.
 */
    public void onTransmit(InputEvent ie) {
        //  If we have a pending transmit event, handle it first.  Clear the
        //    variable before the recursive call so it is handled only once.
        if (pending != null) {
            InputEvent temp = pending;
            pending = null;
            // pending was cleared before this call, so the nested call cannot handle it again or
            // recurse without end.
            onTransmit(temp);
        }

        switch (ie.getKind()) {
            case 3:
                //  Hold back the first key down of a batch until the next
                //    transmit event.
                if (first) {
                    // This key down is replayed at the start of the next onTransmit call, before
                    // that call's own event.
                    pending = ie;
                    first = false;
                    break;
                }

                updateState(10, ie);
                break;

            case 4:
                //  The next key down starts a new batch.
                first = true;

                updateState(11, ie);
                break;

            case 5:
                updateState(12, ie);
                break;

            default:
                com.dormelio.util.Debug.error(this, "onTransmit", "Unsupported ChannelDataEvent operation - " + ie.getKind());
        }
    }
/**
 * Opens up an debug output file for outgoing voice data.  Names that start
 *   with "outgoing." are searched in the temp directory until we find a
 *   filename that does not exist.  For each file, add-on a number that
 *   increments until we find a usable file.
 */
    private void openOutgoingSaveFile() {
        // Opened at most once, and only while the SAVE_OUTGOING debug flag is enabled.
        if (outgoingSaveStrm != null || !AudioDebug.SAVE_OUTGOING.isEnabled())

            return;

        try {
            String tempDir = System.getProperty("java.io.tmpdir");
            File outgoingSaveFile = null;
            // Tries outgoing.1 to outgoing.999. If all exist, the loop ends on outgoing.999 and
            // that file is overwritten.
            for (int i = 1; i < 1000; i++) {
                outgoingSaveFile = new File(tempDir, "outgoing." + i);
                if (!outgoingSaveFile.exists()) break;
            }

            outgoingSaveStrm = new BufferedOutputStream(new FileOutputStream(outgoingSaveFile));
        }
        catch (Throwable t) {
            Debug.error(this, "openOutgoingSaveFile", "Cannot create outgoing save file:\n" + t);
            // Left null, so a later call tries to open the file again.
            outgoingSaveStrm = null;
        }
    }
/**
 * This method populates the audio submenu.  It takes care of adding and
 *   removing appropriate menu items, given the current state of the user
 *   interface.
 *
 * @return  <code>true</code> if at least one menu item was added.
 */
    private boolean populateAudioSubmenu() {
        boolean isPopulated = false;  //  Nothing added yet

        // Every optional item is removed first, so repeated calls rebuild the menu without
        // duplicates.
        audioSubmenu.remove(audioSubmenuSeparator);
        audioSubmenu.remove(remoteMuteWhenTalkingMenuItem);
        audioSubmenu.remove(remoteUnmuteWhenTalkingMenuItem);
        audioSubmenu.remove(waitForListenersMenuItem);
        audioSubmenu.remove(waitForSelectedListenersMenuItem);
        audioSubmenu.remove(remoteModeChangeMenuItem);

        //  Check to see if any selected members of our group are not in
        //    telephone mode.
        boolean groupVoIPMembersSelected = false;

        remoteMuteWhenTalkingClient = null;  //  Signal no remote client selected
        remoteModeChangeClient = null;

        Chair chair = ChairProtocol.getChair(clients);
        boolean isModerator = (chair != null && chair.isMe());

        if (selector != null && clients.getMyClient() != null) {
            ClientInfo me = clients.getMyClient();
            short group = me.getGroupID();
            ClientInfo[] selectedClients = selector.getSelectedParticipants();

            for (int i = 0; i < selectedClients.length; i++) {
                // Only members of our own group with an address of 2 or more are counted. A single
                // member not in mode 2 is enough.
                if (selectedClients[i].getGroupID() == group && selectedClients[i].getAddress() >= 2) {
                    short clientAddr = selectedClients[i].getAddress();
                    int clientMode = 0;
                    if (module != null) clientMode = module.getAudioMode(clientAddr);
                    if (clientMode != 2) {
                        groupVoIPMembersSelected = true;
                        break;  //  One such member is all we need here.
                    }
                }
            }

            //  With a single selected participant, the moderator gets the
            //    menu items for remote client control.
            if (isModerator && selectedClients.length == 1) {
                short clientAddr = selectedClients[0].getAddress();
                int clientMode = 0;
                if (module != null) clientMode = module.getAudioMode(clientAddr);
                if (!module.isTelephonyEnabled() || clientMode == 1)
                //  Forced mute
                {
                    remoteMuteWhenTalkingClient = selectedClients[0];
                }

                //  Switching the audio mode of the client.
                if (clientMode == 1 || clientMode == 2) {
                    remoteModeChangeClient = selectedClients[0];
                }
            }
        }

        //  Add menu items as required
        if (haveTheFloor && !muteForSetup) {
            audioSubmenu.add(waitForListenersMenuItem);
            isPopulated = true;
            if (groupVoIPMembersSelected) {
                audioSubmenu.add(waitForSelectedListenersMenuItem);
            }
        }

        if (isModerator) {
            if (remoteMuteWhenTalkingClient != null) {
                // The separator goes in only when items are already above it.
                if (isPopulated) {
                    audioSubmenu.add(audioSubmenuSeparator);
                }
                boolean isMuted = remoteMuteWhenTalkingClient.getProperty("audioMuteWhenTalking", false);
                audioSubmenu.add(isMuted ? remoteUnmuteWhenTalkingMenuItem : remoteMuteWhenTalkingMenuItem);
                isPopulated = true;
            }

            if (module.isTelephonyEnabled() && remoteModeChangeClient != null) {
                String itemText = null;  //  The label of the menu item
                String itemTip = null;  //  The tip text to display

                short addr = remoteModeChangeClient.getAddress();
                int clientMode = 0;
                if (module != null) clientMode = module.getAudioMode(addr);
                if (clientMode == 2) {
                    itemText = i18n.getString("AudioBean.remoteModeChangeVoIP");
                    itemTip = i18n.getString("AudioBean.remoteModeChangeVoIPTip");
                }
                else if (clientMode == 1) {
                    itemText = i18n.getString("AudioBean.remoteModeChangeTelephone");
                    itemTip = i18n.getString("AudioBean.remoteModeChangeTelephoneTip");
                }

                if (itemText != null) {
                    // If the mute item was added, it already brought a separator when one was
                    // needed, so only one separator goes in.
                    if (isPopulated && remoteMuteWhenTalkingClient == null) {
                        audioSubmenu.add(audioSubmenuSeparator);
                    }

                    //  Only enabled while the client is not talking.
                    remoteModeChangeMenuItem.setEnabled(getTalkerIndex(addr) < 0);

                    remoteModeChangeMenuItem.setText(itemText);
                    remoteModeChangeMenuItem.setToolTipText(itemTip);
                    audioSubmenu.add(remoteModeChangeMenuItem);
                    isPopulated = true;
                }
            }
        }

        return isPopulated;
    }
}
