package com.dormelio.groupware.audio.module;

import com.dormelio.compatibility.attendeeService.AttendeeService;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ParticipantSelector;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.AudioProtocol;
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

/**
 * Manages the mapping between Jinx events and the GUI events for the audio
 * signals.
 *
 */
public class AudioBean extends ApplicationBean implements ChannelDataListener,
		ChannelListener, InputListener, ItemListener, PropertyChangeListener,
		ReceiveListener, StreamingMediaAPI, TransmitListener {

  /** Localization resources */
  private static I18n i18n = new I18n(AudioBean.class);

  /** True when mike level change events should be ignored */
  private volatile boolean ignoreMikeLevelChanges = false;

  /** Maximum number of simultaneous VoIP talkers. */
  private volatile int maxVoIPTalkers = 1;

  /**
   * The shortest number of milliseconds of audio data we can send during
   * "loadTest".
   */
  private volatile int minMillisPerPacket = 20;

  /** Whether the speaker is muted while talking. */
  private volatile boolean muteWhenTalking = false;

  /** This client's address. */
  private volatile short myAddr = -32767;

  /** This client's talker index, or -1 if it has none. */
  private volatile int myTalkerIdx = -1;

  /**
   * Current audio optimization mode.
   */
  private volatile byte optimizationMode = 0;

  /** Attendee service notified of audio grants */
  private AttendeeService attendeeServer = null;

  /** Submenu for various audio options */
  private JMenu audioSubmenu = new JMenu();
  private JSeparator audioSubmenuSeparator = new JSeparator();

  /** A flag indicating the the automatic level control should be enabled */
  private boolean enableAGC = true;

  /** A flag indicating the the peak level control should be enabled */
  private boolean enablePeakLimit = true;

  /**
   * The low level audio engine for the client
   */
  private AudioEngine engine = null;

  /**
   * A work field used to indicate if this is the first change in input status
   * since we have become the active talker.
   *
   */
  private boolean first = false;

  /**
   * A flag indicating whether the local client currently knows that it has the
   * floor.
   *
   */
  private boolean haveTheFloor = false;

  /**
   * A field used to flag timeout requests so that they can be ignored.
   *
   */
  private boolean ignoreTimeOut = false;

  /**
   * Audio frames used for load testing.
   */
  private LinkedList loadTestAudioQueue = new LinkedList();

  /**
   * Indicates whether the load test audio has been started.
   */
  private boolean loadTestAudioStarted = false;

  /** Schedules the sending of load test packets. */
  private LightweightTimer loadTestTimer = null;

  /**
   * The time when the next loadTestTimer event is scheduled to start.
   */
  private long loadTestTimerDesiredStart = 0L;

  /** Microphone level control */
  private JSlider mikeLevel = new JSlider();

  /** Pointer to the AudioModule installed into the app platform. */
  private AudioModule module = null;

  /** A flag indicating whether the incoming media should be muted. */
  private boolean mute = false;

  /**
   * Flag indicating that we are muted since our audio setup has not finished
   * or was not done.
   */
  private boolean muteForSetup = false;

  /** Output stream used to save outgoing audio packets for testing. */
  private BufferedOutputStream outgoingSaveStrm = null;

  /**
   * The tracker for participant status.
   *
   */
  private HashMap participantStatus = new HashMap();

  /**
   * A deferred transmit event, replayed on the next call to onTransmit.
   *
   */
  private InputEvent pending = null;

  /** Interface to the audio protocol */
  private AudioProtocol protocol = new AudioProtocol();

  /** The queue which processes incoming audio */
  private ReceiveQueue recvQ = null;

  private JMenuItem remoteMuteWhenTalkingMenuItem = new JMenuItem();
  private ClientInfo remoteMuteWhenTalkingClient = null;
  private JMenuItem remoteModeChangeMenuItem = new JMenuItem();
  private ClientInfo remoteModeChangeClient = null;

  private JMenuItem remoteUnmuteWhenTalkingMenuItem = new JMenuItem();

  /** Tracks brief changes in the microphone level. */
  private double runningGain = 1.0;

  /** Provides the currently selected participants */
  private ParticipantSelector selector = null;

  /** Speaker volume control */
  private JSlider spkrLevel = new JSlider();

  /** Speaker status indicator pattern */
  private int spkrStatus = -1;

  /** Concurrency object for the talk/listen state */
  private Object stateLock = new Object();

  /**
   * Address sent in the last VolAckData message but not yet processed.
   */
  private short volAckPending = -32767;

  /** Menu items for waiting on listeners */
  private JMenuItem waitForListenersMenuItem = new JMenuItem();
  private JMenuItem waitForSelectedListenersMenuItem = new JMenuItem();

  /**
   * The queue which receives input events while transmitting.
   */
  private TransmitQueue xmitQ = null;
  private PropertyChangeListener preferenceChangeListener;

  public void loadPreferences(String prefix, Preferences preferences) {
    // Without an engine, no preference is applied. Each setting below has its own try block, so
    // one failure does not stop the rest.
    if (engine == null) return;
    boolean b;
    int n;
    // Clear the speaker sample rate setting left by versions before 8.0
    // on this platform.
    String lastVer = preferences.getSetting("vclass.lastVersion", null);
    // This clears the old speaker sample rate once the last version is below "8.0". The test
    // compares the strings, not numbers.
    if (Platform.getPlatform() == 2 && lastVer != null && lastVer.compareTo("8.0") < 0) {
      preferences.clearSetting(prefix + ".spkrSampRate");
    }
    // Input device
    try {
      String device = preferences.getSetting(prefix + ".inputDevice");
      Debug.message(this, "loadPreferences", "audio.inputDevice = "
          + (device == null ? "null" : device));
      engine.setInputDevice(device);
    } catch (Throwable t) {
      Debug.message(this, "loadPreferences", "Cannot set audio input device: " + t);
    }
    // Output device
    try {
      String device = preferences.getSetting(prefix + ".outputDevice");
      Debug.message(this, "loadPreferences", "audio.outputDevice = "
          + (device == null ? "null" : device));
      engine.setOutputDevice(device);
    } catch (Throwable t) {
      Debug.message(this, "loadPreferences", "Cannot set audio output device: "
          + t);
    }
    // Mic Boost
    if (hasMikeBoost()) {
      try {
        boolean boost = getPreferredMikeBoost(prefix, preferences);
        setMikeBoost(boost);
      } catch (Throwable t) {
        Debug.message(this, "loadPreferences", "Cannot set mike boost: " + t);
      }
    }
    // Mike gain
    if (mikeLevel.isEnabled()) {
      try {
        n = preferences.getIntegerSetting(prefix + ".mikeLevel", 50);
        // The engine gets the gain before the slider moves. Setting the slider may call
        // mikeLevel_stateChanged, which applies the same value again.
        engine.setMikeGain(n);
        mikeLevel.setValue(n);
      } catch (Throwable t) {
        Debug.message(this, "loadPreferences", "Cannot set mike gain: " + t);
      }
    }
    // muteWhenTalking
    try {
      muteWhenTalking = getPreferredSpeakerMute(prefix, preferences);
      engine.setMuteWhenTalking(muteWhenTalking);
    } catch (Throwable t) {
      Debug.message(this, "loadPreferences", "Cannot set muteWhenTalking: "
          + t);
    }
    // Mike sample rate
    try {
      n = getPreferredMikeSampleRate(prefix, preferences);
      engine.setMikeSampRate(n);
    } catch (Throwable t) {
      Debug.message(this, "loadPreferences", "Cannot set mike sample rate: "
          + t);
    }
    // Speaker sample rate
    try {
      n = getPreferredSpeakerSampleRate(prefix, preferences);
      engine.setSpkrSampRate(n);
    } catch (Throwable t) {
      Debug.message(this, "loadPreferences",
          "Cannot set speaker sample rate: " + t);
    }
    // Speaker volume
    if (spkrLevel.isEnabled()) {
      try {
        n = preferences.getIntegerSetting(prefix + ".spkrLevel", 50);
        engine.setSpkrVolume(n);
        spkrLevel.setValue(n);
      } catch (Throwable t) {
        Debug.message(this, "loadPreferences", "Cannot set speaker volume: "
            + t);
      }
    }
    // AGC
    enableAGC = preferences.getBooleanSetting(prefix + ".alc", true);
    // Peak Limit flag
    enablePeakLimit = preferences.getBooleanSetting(prefix + ".peakLimit",
        true);
    // Configure load testing mode
    b = preferences.getBooleanSetting(prefix + ".loadTest", false);
    // This only turns load testing on. A false setting leaves the current state as it is.
    if (b) AudioDebug.LOAD_TEST.setEnabled(true);
  }

  /**
   * Loads a short value from the passed array starting at an offset. Data is
   * assumed to be in network byte order.
   */
  private short loadShortField(byte[] buffer, int fieldOff) {
    // The high byte keeps its sign through the shift and the cast, while the low byte is masked so
    // it adds as 0 to 255. Bytes 0x01 0x02 give 258, and 0xFF 0xFE give -2. The buffer needs at
    // least fieldOff + 2 bytes, or the access throws.
    return (short) ((buffer[fieldOff] << 8) + (buffer[fieldOff + 1] & 0xff));
  }

  /**
   * Sends one load test packet built from the queued audio frames and
   * schedules the next one.
   */
  private void loadTestTimerTask() {
    Debug.lockEnter(this, "loadTestTimerTask", "loadTestAudioQueue",
        loadTestAudioQueue);
    synchronized (loadTestAudioQueue) {
      // This branch only runs if the queue was empty on entry, since sending never removes frames.
      // Clearing the started flag makes the next non-empty run signal state 11 again.
      if (loadTestAudioQueue.isEmpty()) {
        ignoreTimeOut = false;
        updateState(12, null);
        loadTestAudioStarted = false;
      } else {
        if (loadTestAudioStarted == false) {
          updateState(11, null);
          loadTestAudioStarted = true;
        }
        int frameCnt;
        if (optimizationMode == 9) {
          frameCnt = 12;
        } else {
          // One 20 ms frame per 20 ms of packet. For example, 60 ms gives 3 frames and a 54 byte
          // packet. Mode 9 gives 12 frames, which is 216 bytes and 240 ms.
          frameCnt = minMillisPerPacket / 20;
        }
        // Each audio frame is 18 bytes
        int packetLen = frameCnt * 18;
        byte[] packet = new byte[packetLen];
        // Each frame is taken from the head and put back at the tail, so the queue keeps its size
        // and its frames cycle. A packet longer than the queue repeats frames.
        for (int packetOff = 0; packetOff < packetLen; packetOff += 18) {
          byte[] ecelpData = (byte[]) loadTestAudioQueue.removeFirst();
          loadTestAudioQueue.addLast(ecelpData);
          System.arraycopy(ecelpData, 0, packet, packetOff,
              18);
        }
        // Without a talker index nothing is sent, but the schedule still advances.
        if (myTalkerIdx != -1) fireChannelData(myTalkerIdx, packet);
        // The next start advances from the previous target time, not from now, so the average rate
        // holds even when one run is late. With 3 frames, each step adds 60 ms.
        loadTestTimerDesiredStart += frameCnt * 20;
        // Once behind, packets go out 1 ms apart until the target time is ahead of the clock
        // again.
        if (loadTestTimerDesiredStart <= Platform.currentTimeMillis()) {
          // Problem: we're late, schedule ASAP
          loadTestTimer.scheduleIn(1L);
        } else {
          // Schedule at next absolute time
          loadTestTimer.scheduleAt(loadTestTimerDesiredStart);
        }
      }
    }
    Debug.lockLeave(this, "loadTestTimerTask", "loadTestAudioQueue",
        loadTestAudioQueue);
  }

  /**
   * Passes changes of the mike level slider to the engine.
   */
  public void mikeLevel_stateChanged(ChangeEvent e) {
    // The flag lets the slider be set from code without pushing the value to the engine.
    if (ignoreMikeLevelChanges) return;
    if (AudioDebug.GAIN.show()) {
      Debug.message(this, "mikeLevel_stateChanged",
          "Mike slider set to: " + mikeLevel.getValue() + "%");
    }
    if (engine != null) engine.setMikeGain(mikeLevel.getValue());
  }

  /**
   * Used by the module to configure the bean after installing it. Installs
   * the hot key and preference listeners.
   *
   */
  void moduleInstalled(AudioModule mod) {
    if (this.module != mod) setModule(mod);
    ManagedHotKey hk = this.module.getTalkHotKey();
    if (hk != null) {
      // Removing the listener before adding it keeps repeated installs from registering it twice.
      hk.removePropertyChangeListener(this);
      hk.addPropertyChangeListener(this);
    }
    // The same listener instance must be passed to moduleUninstalled for its removals to match.
    preferenceChangeListener =
        new PropertyChangeListener() {
          public void propertyChange(PropertyChangeEvent e) {
            preferenceChange(e);
          }
        };
    Preferences prefs = mod.getPreferences();
    String prefix = mod.getPrefix();
    prefs.addSettingChangeListener(prefix + ".mikeSampRate",
        preferenceChangeListener);
    prefs.addSettingChangeListener(prefix + ".spkrSampRate",
        preferenceChangeListener);
    prefs.addSettingChangeListener(prefix + ".muteWhenTalking",
        preferenceChangeListener);
    if (hasMikeBoost()) {
      prefs.addSettingChangeListener(prefix + ".mikeBoost",
          preferenceChangeListener);
    }
    prefs.addSettingChangeListener(prefix + ".agc", preferenceChangeListener);
    prefs.addSettingChangeListener(prefix + ".peakLimit",
        preferenceChangeListener);
    // If the engine is running, update the UI.
    if (engine != null) {
      this.module.exposeMikeBoostUI(hasMikeBoost());
      updateMikeLevelSlider();
      updateSpkrLevelSlider();
    }
  }

  /**
   * Removes the preference listeners installed by moduleInstalled.
   *
   */
  protected void moduleUninstalled(AudioModule mod) {
    Preferences prefs = mod.getPreferences();
    String prefix = mod.getPrefix();
    prefs.removeSettingChangeListener(prefix + ".mikeSampRate",
        preferenceChangeListener);
    prefs.removeSettingChangeListener(prefix + ".spkrSampRate",
        preferenceChangeListener);
    prefs.removeSettingChangeListener(prefix + ".muteWhenTalking",
        preferenceChangeListener);
    // This removal matches the registration only if hasMikeBoost gives the same answer as it did
    // at install.
    if (hasMikeBoost()) {
      prefs.removeSettingChangeListener(prefix + ".mikeBoost",
          preferenceChangeListener);
    }
    prefs.removeSettingChangeListener(prefix + ".agc", preferenceChangeListener);
    prefs.removeSettingChangeListener(prefix + ".peakLimit",
        preferenceChangeListener);
  }

  /**
   * Executes when a client becomes registered with the Jinx <code>
   * ChannelManager</code>. Nothing to do here.
   *
   * @param event an event object describing the occurence
   */
  @Override
  public void onAddClient(ClientEvent event) {
  }

  /**
   * Receives commands for the audio channel and dispatches them to the
   * appropriate modules.
   *
   * @param cde contains the data that was sent over the channel, (typically in
   * binary format)
   */
  @Override
  public void onChannelData(ChannelDataEvent cde) {
    // The mask turns the command into 0 to 255, so high values are never negative. Codes below 64
    // other than 3 and 4 are control messages handled here. Everything else goes on to the receive
    // queue.
    int cmd = cde.getCommand() & 0x00ff;
    // Control commands are handled here; voice data goes to the receive queue
    if (cmd < 64 && cmd != 3 && cmd != 4) {
      switch (cmd) {
        case 5: {
          processStatusChanged(cde);
          break;
        }
        case 7:
          // The debug flag drops a status request only when a status is already known. Otherwise
          // the cached pattern is discarded so it is evaluated afresh.
          if (spkrStatus != -1
              && AudioDebug.IGNORE_STATUS_REQ.isEnabled()) {
            Debug.message(this, "onChannelData", "Ignoring STATUS_REQ");
          } else {
            spkrStatus = -1;
            evaluateSpkrStatus();
          }
          break;
        case 8: {
          if (cde.size() != 1) {
            Debug.error(this, "onChannelData",
                "Invalid ChangeAudioMode message recieved, " + cde.size()
                    + " bytes recieved, 1 expected.");
            break;
          }
          // The mode is copied into a final local so the Runnable can use it after this method
          // returns.
          final byte mode = cde.getContents()[0];
          // An unrecognized mode is only logged. Any mode other than 2 leads to state 15.
          if (mode != 2
              && mode != 1) {
            Debug.error(this, "onChannelData",
                "Invalid ChangeAudioMode request, "
                    + "mode=" + Integer.toHexString(mode & 0x0ff));
          }
          // Throw the event onto the swing event queue so it gets handled
          // properly outside of the channel data thread.
          Runnable switcher = new Runnable() {
            public void run() {
              if (mode == 2)
                updateState(14, Boolean.FALSE);
              else
                updateState(15, Boolean.FALSE);
            }
          };
          Debug.swingInvokeLater(switcher);
          break;
        }
        case 11: {
          // The optimization mode is reset and applied under stateLock, so talk/listen state
          // changes do not interleave with it.
          synchronized (stateLock) {
            optimizationMode = 0;
            updateOptimizationMode();
          }
          break;
        }
        case 16: {
          short who = cde.getSourceAddress();
          processVolAck(who);
          break;
        }
        case 17: {
          // The gain is scaled by 1.1 for command 17 and by 0.90 for command 18, that is, about
          // 10% up or down.
          adjustLocalMikeGain(cde.getSourceAddress(), 1.1f);
          break;
        }
        case 18:
          adjustLocalMikeGain(cde.getSourceAddress(), 0.90f);
          break;
        default:
          Debug.error(this, "onChannelData",
              "Illegal command code: " + cmd);
          break;
      }
      return;
    }
    if (cmd < 64) {
      // Commands 3 and 4 carry a client address in their first two bytes. Command 3 is reported to
      // the attendee service as true and command 4 as false.
      short address = loadShortField(cde.getContents(), 0);
      if (AudioDebug.FLOOR.show()) {
        ClientInfo ci = clients.get(address);
        Debug.message(this, "onChannelData", "Received "
            + protocol.commandToString(cde.getCommand()) + " for "
            + (ci == null ? "#" + address : ci.getDisplayName()));
      }
      if (attendeeServer != null) {
        attendeeServer.sendAudioGrant(address, cde.getCommand() == 3);
      }
    }
    if (recvQ == null) {
      Debug.error(this, "onChannelData", "No receive queue");
    } else if (!mute || cde.getCommand() < 64) {
      recvQ.queueEvent(cde);
    }
    fireStreamingMedia(cde);
  }

  /**
   * Handles input events, passing them to the transmit queue when there is
   * one.
   *
   */
  @Override
  public void onInput(InputEvent ie) {
    try {
      Debug.lockEnter(this, "onInput", "stateLock", stateLock);
      // Only the transmit queue check is done under the lock. The state updates below run outside
      // it. The finally block releases the debug lock record on the early return too.
      synchronized (stateLock) {
        if (xmitQ != null) {
          xmitQ.queueEvent(ie);
          return;
        }
      }
    } finally {
      Debug.lockLeave(this, "onInput", "stateLock", stateLock);
    }
    // No transmit queue, so update the state directly
    switch (ie.getKind()) {
      case 3:
        updateState(10, ie);
        break;
      case 4:
        // The running gain starts again at 1.0 on each kind 4 event.
        runningGain = 1.0;
        updateState(11, null);
        break;
      case 5:
        updateState(12, null);
        break;
      default:
        String msg = "Invalid input event code: " + ie.getKind();
        Debug.exception(this, "onInput", new RuntimeException(msg), false);
    }
  }

  /**
   * Receives audio streams as they come from other clients or the receive queue
   * processor.
   */
  @Override
  public void onReceive(ChannelDataEvent cde) {
    if (recvQ == null) return;
    if (AudioDebug.GENERAL.show()) Debug.message(this, "onReceive",
        cde.toString());
    int cmd = cde.getCommand() & 0x00ff;
    if (cmd >= 64) {
      // Codes 64 and up are voice data. Commands 3 and 4 map to states 5 and 7 when the address is
      // this client's, and to states 6 and 8 otherwise.
      updateState(16, cde);
    } else if (cmd == 3
        || cmd == 4) {
      byte[] contents = cde.getContents();
      short who = loadShortField(contents, 0);
      if (who == myAddr) {
        if (cmd == 3) {
          updateState(5, contents);
        } else {
          updateState(7, contents);
        }
      } else {
        if (cmd == 3) {
          updateState(6, contents);
        } else {
          updateState(8, contents);
        }
      }
    } else {
      Debug.error(this, "onReceive", "Invalid ChannelDataCommand code: " + cmd);
    }
  }

  /**
   * Executes when a client is removed from the Jinx <code>ChannelManager
   * </code>.
   *
   * @param event an event object describing the occurence
   */
  @Override
  public void onRemoveClient(ClientEvent event) {
    short clientAddr = event.getAddress();
    // If the departing client is the one whose VolAck is awaited, it is processed now so the wait
    // still ends.
    if (clientAddr == volAckPending) processVolAck(clientAddr);
    if (event.isMe()) clearStatusIndicators();
    // Status is keyed by ClientInfo, so nothing is removed if the client can no longer be looked
    // up.
    ClientInfo ci =
        clients.get(clientAddr);
    if (ci != null) participantStatus.remove(ci);
  }

  /**
   * Handles transmit events, replaying any deferred event first.
   *
   */
  @Override
  public void onTransmit(InputEvent ie) {
    // A deferred event is replayed before the current one. Clearing pending before the call stops
    // the replay from replaying itself.
    if (pending != null) {
      InputEvent temp = pending;
      pending = null;
      onTransmit(temp);
    }
    switch (ie.getKind()) {
      case 3:
        // With a single talker slot, the first kind 3 event after a kind 4 is held back until the
        // next transmit event. Clearing first means only one event is held.
        if (first && maxVoIPTalkers < 2) {
          pending = ie;
          first = false;
          break;
        }
        updateState(10, ie);
        break;
      case 4:
        first = true;
        updateState(11, ie);
        break;
      case 5:
        updateState(12, ie);
        break;
      default:
        Debug.error(this, "onTransmit",
            "Unsupported ChannelDataEvent operation - " + ie.getKind());
    }
  }

  /**
   * If the outgoing save stream has not yet been opened, opens the stream and
   * stores the OutputStream in {@link #outgoingSaveStrm outgoingSaveStrm}.
   */
  private void openOutgoingSaveFile() {
    if (outgoingSaveStrm == null
        && AudioDebug.SAVE_OUTGOING.isEnabled()) {
      try {
        String tempDir = System.getProperty("java.io.tmpdir");
        File outgoingSaveFile = null;
        // Names outgoing.1 to outgoing.999 in the temp directory are tried in turn. If all of them
        // exist, outgoing.999 is opened again and overwritten.
        for (int i = 1; i < 1000; i++) {
          outgoingSaveFile = new File(tempDir, "outgoing." + i);
          if (!outgoingSaveFile.exists()) break;
        }
        outgoingSaveStrm =
            new BufferedOutputStream(new FileOutputStream(outgoingSaveFile));
      } catch (Throwable t) {
        Debug.error(this, "openOutgoingSaveFile",
            "Cannot create outgoing save file:\n" + t);
        // A failed open leaves the stream null, so a later call tries again.
        outgoingSaveStrm = null;
      }
    }
  }

  /**
   * Determine what audio submenu items apply to the current environment and
   * add only those items.
   *
   * @return <em>true</em> if the submenu was populated,
   * <em>false</em> otherwise
   */
  private boolean populateAudioSubmenu() {
    boolean isPopulated = false;

    // Every optional item is removed first, so repeated calls rebuild the menu without adding
    // duplicates.
    audioSubmenu.remove(audioSubmenuSeparator);
    audioSubmenu.remove(remoteMuteWhenTalkingMenuItem);
    audioSubmenu.remove(remoteUnmuteWhenTalkingMenuItem);
    audioSubmenu.remove(waitForListenersMenuItem);
    audioSubmenu.remove(waitForSelectedListenersMenuItem);
    audioSubmenu.remove(remoteModeChangeMenuItem);

    boolean groupVoIPMembersSelected = false;
    remoteMuteWhenTalkingClient = null;
    remoteModeChangeClient = null;

    Chair chair = ChairProtocol.getChair(clients);
    boolean isModerator = (chair != null && chair.isMe());

    if (selector != null && clients.getMyClient() != null) {
      short group = clients.getMyClient().getGroupID();
      ClientInfo selectedClients[] = selector.getSelectedParticipants();
      for (int i = 0; i < selectedClients.length; i++) {
        // Only members of this client's group with an address of 2 or more count. Any one of them
        // not in mode 2 enables the selected-listeners item.
        if (selectedClients[i].getGroupID() == group
            &&
            selectedClients[i].getAddress() >= 2) {
          short clientAddr = selectedClients[i].getAddress();
          int clientMode = 0;
          if (module != null) {
            clientMode = module.getAudioMode(clientAddr);
          }
          if (clientMode != 2) {
            groupVoIPMembersSelected = true;
            break;
          }
        }
      }

      // The remote actions apply only when the moderator has selected exactly one participant.
      if (isModerator && selectedClients.length == 1) {
        short clientAddr = selectedClients[0].getAddress();
        int clientMode = 0;
        if (module != null) {
          clientMode = module.getAudioMode(clientAddr);
        }
        if (!module.isTelephonyEnabled()
            || clientMode == 1) {
          remoteMuteWhenTalkingClient = selectedClients[0];
        }
        if (clientMode == 1
            || clientMode == 2) {
          remoteModeChangeClient = selectedClients[0];
        }
      }
    }

    if (haveTheFloor && !muteForSetup) {
      audioSubmenu.add(waitForListenersMenuItem);
      isPopulated = true;
      if (groupVoIPMembersSelected) {
        audioSubmenu.add(waitForSelectedListenersMenuItem);
      }
    }

    if (isModerator) {
      if (remoteMuteWhenTalkingClient != null) {
        if (isPopulated) {
          audioSubmenu.add(audioSubmenuSeparator);
        }
        // The client's current audioMuteWhenTalking property decides whether the mute item or the
        // unmute item is shown.
        boolean isMuted =
            remoteMuteWhenTalkingClient.getProperty(
                "audioMuteWhenTalking", false);
        audioSubmenu.add(isMuted
            ? remoteUnmuteWhenTalkingMenuItem
            : remoteMuteWhenTalkingMenuItem);
        isPopulated = true;
      }

      if (module.isTelephonyEnabled() && remoteModeChangeClient != null) {
        String itemText = null;
        String itemTip = null;
        short addr = remoteModeChangeClient.getAddress();
        int clientMode = 0;
        if (module != null) {
          clientMode = module.getAudioMode(addr);
        }
        if (clientMode == 2) {
          itemText = i18n
              .getString(StringsProperties.AUDIOBEAN_REMOTEMODECHANGEVOIP);
          itemTip = i18n
              .getString(StringsProperties.AUDIOBEAN_REMOTEMODECHANGEVOIPTIP);
        } else if (clientMode == 1) {
          itemText = i18n
              .getString(StringsProperties.AUDIOBEAN_REMOTEMODECHANGETELEPHONE);
          itemTip = i18n
              .getString(StringsProperties.AUDIOBEAN_REMOTEMODECHANGETELEPHONETIP);
        }
        if (itemText != null) {
          // If the mute block above added the separator, it is not added a second time.
          if (isPopulated && remoteMuteWhenTalkingClient == null) {
            audioSubmenu.add(audioSubmenuSeparator);
          }
          // A mode change is offered only to a client that has no talker index.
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
