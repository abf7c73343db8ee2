package com.dormelio.groupware.audio.module;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.AudioProtocol;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.groupware.module.ApplicationBean;
import com.dormelio.groupware.module.ParticipantSelector;
import com.dormelio.groupware.module.contentcapture.AttendeeService;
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
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Singleton;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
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
 * The main class used for interacting with the audio system
 *
 */
@Singleton()
public class AudioBean extends ApplicationBean
    implements ReceiveListener, TransmitListener, ChannelDataListener,
               InputListener, ChannelListener, ItemListener,
               PropertyChangeListener, StreamingMediaAPI {
   private AudioModule module                  = null;

   /**
    * The speaker sample rate defaults to 8000 on platform 2 and to 44100 elsewhere.
    */
   static final int SAMP_RATE_DEFAULT_FOR_SPKR = Platform.getPlatform() ==
                                                 2 ? 8000 : 44100;
   private static I18n                        i18n                                                                                                                      = I18n.create(AudioBean.class);

   /** true if mute requested during setup of environment */
   private boolean muteForSetup = false;

   /** lock guarding state changes */
   private Object stateLock = new Object();

   /** true if this is the first time through a talk-start */
   private boolean first = false;

   /** true to ignore state change events from the mike level slider */
   private volatile boolean ignoreMikeLevelChanges = false;

   /** the number of VoIP talkers to mix */
   private volatile int maxVoIPTalkers = 1;

   /** minimum milliseconds of audio per packet */
   private volatile int minMillisPerPacket = 20;

   /** mute-when-talking preference */
   private volatile boolean muteWhenTalking = false;

   /** our client address */
   private volatile short myAddr = -32767;

   /** our current Talker index */
   private volatile int myTalkerIdx = -1;

   private volatile byte optimizationMode = 0;

   private AttendeeService attendeeServer = null;

   /** bean/support for the audio-related stuff in the menu */
   private JMenu audioSubmenu = new JMenu();

   /** separator in the audio submenu */
   private JSeparator audioSubmenuSeparator = new JSeparator();

   private boolean enableAGC = true;

   private boolean enableBoostRestore = true;

   private boolean enablePeakLimit = true;

   /** the audio engine implementation */
   private AudioEngine engine = null;

   /** true if we currently own the floor */
   private boolean haveTheFloor = false;

   private boolean ignoreTimeOut = false;

   private int lastPeakLimit = 100;

   private LinkedList loadTestAudioQueue = new LinkedList();

   private boolean loadTestAudioStarted = false;

   private LightweightTimer loadTestTimer = null;

   private long loadTestTimerDesiredStart = 0;


   /** mike level slider */
   private JSlider mikeLevel = new JSlider();


   /** true to drop incoming audio data */
   private boolean mute = false;

   /** stream for saving outgoing audio when debugging */
   private BufferedOutputStream outgoingSaveStrm = null;

   /** status keyed by ClientInfo */
   private HashMap participantStatus = new HashMap();

   /** saves the first of a pair of onTransmit events */
   private InputEvent pending = null;

   /** data (de)marshaller */
   private AudioProtocol protocol = new AudioProtocol();


   /** our receive queue */
   private ReceiveQueue recvQ = null;

   /** menuitem/support for the audio-related stuff in the menu */
   private JMenuItem remoteMuteWhenTalkingMenuItem = new JMenuItem();

   private ClientInfo remoteMuteWhenTalkingClient = null;

   /** menuitem/support for audio mode changes in the menu */
   private JMenuItem remoteModeChangeMenuItem = new JMenuItem();

   private ClientInfo remoteModeChangeClient = null;

   private JMenuItem remoteUnmuteWhenTalkingMenuItem = new JMenuItem();

   private double runningGain = 1.0;

   /** selector for participants */
   private ParticipantSelector selector = null;

   /** cached ID of the audio participant that's talking (-1 if none) */
   private int spkrStatus = -1;

   /** address of client whose volume ack is pending */
   private short volAckPending = -32767;


   /** bean/support for the audio-related stuff in the menu */
   private JMenuItem waitForListenersMenuItem = new JMenuItem();

   /** bean/support for the audio-related stuff in the menu */
   private JMenuItem waitForSelectedListenersMenuItem = new JMenuItem();


   /** our transmit queue */
   private TransmitQueue xmitQ = null;

   private PropertyChangeListener preferenceChangeListener;

   /** a noise level paired with a time in milliseconds */
   class NoiseInfo {
      private int level;
      private int millis;

      public NoiseInfo(int level, int millis){
         this.level = level;
         this.millis = millis;
      }

      public int getLevel() {
         return level;
      }


      public int getMillis() {
         return millis;
      }
   }

   @Override
   public void onAddClient(final ClientEvent event){ }


   @Override
   public void onChannelData(final ChannelDataEvent cde){
      // Only the low 8 bits are kept, so cmd is always 0..255 and compares as unsigned.
      int cmd = cde.getCommand() & 0xff;

      // Commands below 64, other than 3 and 4, are handled here and return. They never reach the
      // receive queue or the streaming media listeners.
      if (cmd < 64 && cmd != 3 &&
          cmd != 4) {
         switch(cmd){
            case 5:
               processStatusChanged(cde);

               break;

            case 7:

               // Resetting spkrStatus to -1 clears the cached talker, so evaluateSpkrStatus works
               // it out again. The request is skipped only when a value is cached and the
               // IGNORE_STATUS_REQ debug flag is on.
               if((spkrStatus != -1) &&
                  AudioDebug.IGNORE_STATUS_REQ.isEnabled()){
                  LogSupport.message(this, "onChannelData",
                                     "Ignoring STATUS_REQ");

                  break;
               }

               spkrStatus = -1;
               evaluateSpkrStatus();

               break;

            case 16:
               processVolAck(cde.getSourceAddress());

               break;

            case 17:
               int oldIncValue = mikeLevel.getValue();
               adjustLocalMikeGain(cde.getSourceAddress(), 1.1f);

               // Each step scales the gain by 1.1. lastPeakLimit moves by the same amount only
               // when the slider ends above it. Example: limit 100, slider 95 to 105, limit
               // becomes 110.
               if(mikeLevel.getValue() > lastPeakLimit){
                  lastPeakLimit += (mikeLevel.getValue() - oldIncValue);
               }

               break;

            case 18:
               int oldDecValue = mikeLevel.getValue();
               adjustLocalMikeGain(cde.getSourceAddress(), 0.9f);

               // Each step scales the gain by 0.9. lastPeakLimit follows the drop only when the
               // slider ends below it. Example: limit 100, slider 104 to 94, limit becomes 90.
               if(mikeLevel.getValue() < lastPeakLimit){
                  lastPeakLimit -= (oldDecValue - mikeLevel.getValue());
               }

               break;

            case 8: {

               if(cde.size() != 1){
                  LogSupport.error(this, "onChannelData",
                                   "Invalid ChangeAudioMode message recieved, " +
                                   cde.size() + " bytes recieved, 1 expected.");

                  break;
               }

               byte mode = cde.getContents()[0];

               if((mode != 2) && (mode != 1)){
                  LogSupport.error(this, "onChannelData",
                                   "Invalid ChangeAudioMode request, mode=" +
                                   Integer.toHexString(mode & 0xff));
                }

               // The mode switch runs later on the Swing thread. Mode 2 leads to state 14, and
               // every other value leads to state 15.
               Runnable switcher = new Runnable() {
                  @Override
                  public void run() {
                     if (mode == 2) {
                        updateState(14, Boolean.FALSE);
                     } else {
                        updateState(15,
                           Boolean.FALSE);
                     }
                  }
               };

               SwingRunnerSupport.invokeLater(switcher);
               break;
            }

            case 11: {
               synchronized(stateLock){
                  optimizationMode = 0;
                  updateOptimizationMode();

                  break;
               }
            }

            default: {
               LogSupport.error(this, "onChannelData", "Illegal command code: " +
                                cmd);
            }
         }

         return;
      }

      // For commands 3 and 4, the first two bytes of the contents hold the client address. Command
      // 3 passes true to sendAudioGrant, and 4 passes false.
      if(cmd < 64){
         short address = loadShortField(cde.getContents(), 0);

         if(AudioDebug.FLOOR.show()){
            ClientInfo ci = clients.get(address);

            LogSupport.message(this, "onChannelData",
                               "Received " +
                               protocol.commandToString(cde.getCommand()) +
                               " for " + (ci == null ? ("#" + address)
                               : ci.getDisplayName()));
         }

         if(attendeeServer != null){
            attendeeServer.sendAudioGrant(address,
                                          cde.getCommand() ==
                                          3);
         }
      }

      if(recvQ == null){
         LogSupport.error(this, "onChannelData", "No receive queue");
      }
      else if(!mute || (cde.getCommand() < 64)){
         recvQ.queueEvent(cde);
      }

      // forward to streaming media listeners
      fireStreamingMedia(cde);
   }


   public void onInput(InputEvent ie){
      try{
         Debug.lockEnter(this, "onInput", "stateLock", stateLock);

         // When a transmit queue exists, the event is queued and handled there. Only without one
         // is it dispatched below. The lock is released before that dispatch.
         synchronized(stateLock){
            if(xmitQ != null){
               xmitQ.queueEvent(ie);

               return;
            }
         }
      }
      finally{
         Debug.lockLeave(this, "onInput", "stateLock", stateLock);
      }

      switch(ie.getKind()){
         case 3: {
            updateState(10, ie);

            break;
         }

         case 4: {
            // The running gain goes back to 1.0 at every kind-4 input.
            runningGain = 1.0;
            updateState(11, null);

            break;
         }

         case 5: {
            updateState(12, null);

            break;
         }

         default: {
            String msg = ("Invalid input event code: " + ie.getKind());
            LogSupport.exception(this, "onInput", new RuntimeException(msg), false);
         }
      }
   }


   public void onReceive(ChannelDataEvent cde){
      if(recvQ == null){
         return;
      }

      if(AudioDebug.GENERAL.show()){
         LogSupport.message(this, "onReceive", cde.toString());
      }

      byte[] contents;
      int cmd = cde.getCommand() & 0xff;

      // Commands 64 and above go to state 16. For 3 and 4, the address in the first two bytes is
      // compared with myAddr to pick the state for our own client or for another one.
      if(cmd >= 64){
         updateState(16, cde);
      }
      else if(cmd == 3){
         contents = cde.getContents();

         short who = loadShortField(contents, 0);

         if(who == myAddr){
            updateState(5, contents);
         }
         else{
            updateState(6, contents);
         }
      }
      else if(cmd == 4){
         contents = cde.getContents();

         short who = loadShortField(contents, 0);

         if(who == myAddr){
            updateState(7, contents);
         }
         else{
            updateState(8, contents);
         }
      }
      else{
         String msg = ("Invalid ChannelDataCommand code: " + cmd);
         LogSupport.error(this, "onReceive", msg);
      }
   }


   public void onRemoveClient(ClientEvent event){
      short clientAddr = event.getAddress();

      // A removed client can no longer answer, so its pending volume ack is processed now.
      if(clientAddr == volAckPending){
         processVolAck(clientAddr);
      }

      if(event.isMe()){
         clearStatusIndicators();
      }

      ClientInfo ci = clients.get(clientAddr);

      if(ci != null){
         participantStatus.remove(ci);
      }
   }


   public void onTransmit(InputEvent ie){
      // A held event is replayed before the current one, so events still reach updateState in
      // arrival order.
      if(pending != null){
         InputEvent temp = pending;
         pending = null;
         onTransmit(temp);
      }

      switch(ie.getKind()){
         case 3: {
            // After each kind-4 event, the first kind-3 event is held back when fewer than 2
            // talkers are mixed. It goes out at the start of the next onTransmit call.
            if(first && (maxVoIPTalkers < 2)){
               pending = ie;
               first = false;

               return;
            }

            updateState(10, ie);

            break;
         }

         case 4: {
            first = true;
            updateState(11, ie);

            break;
         }

         case 5: {
            updateState(12, ie);

            break;
         }

         default:
            LogSupport.error(this, "onTransmit",
                             ("Unsupported ChannelDataEvent operation - " +
                              ie.getKind()));
      }
   }


   private void loadTestTimerTask(){
      Debug.lockEnter(this, "loadTestTimerTask", "loadTestAudioQueue",
                      loadTestAudioQueue);

      synchronized(loadTestAudioQueue){
         if(loadTestAudioQueue.isEmpty()){
            ignoreTimeOut = false;
            updateState(12, null);
            loadTestAudioStarted = false;
         }
         else{
            if(!loadTestAudioStarted){
               updateState(11, null);
               loadTestAudioStarted = true;
            }

            int frameCnt;

            // Mode 9 always packs 12 frames (216 bytes). Otherwise it packs one frame per 20 ms of
            // minMillisPerPacket, so 20 gives 1 frame and 60 gives 3. A value below 20 gives 0
            // frames and an empty packet.
            if(optimizationMode == 9){
               frameCnt = 12;
            }
            else{
               frameCnt = (minMillisPerPacket / 20);
            }

            int packetLen = frameCnt * 18;
            byte[] packet = new byte[packetLen];
            int packetOff = 0;

            // The queue is rotated: each 18-byte frame is taken from the front and put back at the
            // end. The same recorded frames therefore repeat for as long as the test runs. With
            // minMillisPerPacket 60, three frames give a 54-byte packet.
            while(packetOff < packetLen){
               byte[] ecelpData = (byte[]) loadTestAudioQueue.removeFirst();
               loadTestAudioQueue.addLast(ecelpData);
               System.arraycopy(ecelpData, 0, packet, packetOff,
                                18);
               packetOff += 18;
            }

            if(myTalkerIdx != -1){
               fireChannelData(myTalkerIdx, packet);
            }

            // The target advances from the previous target, not from now, so timer lateness does
            // not pile up. Three 20 ms frames move it 60 ms. If the target has already passed, the
            // next packet is sent after 1 ms to catch up.
            loadTestTimerDesiredStart += frameCnt * 20;

            if(loadTestTimerDesiredStart <= Platform.currentTimeMillis()){
               loadTestTimer.scheduleIn(1); // as soon as possible
            }
            else{
               loadTestTimer.scheduleAt(loadTestTimerDesiredStart);
            }
         }
      }

      Debug.lockLeave(this, "loadTestTimerTask", "loadTestAudioQueue",
                      loadTestAudioQueue);
   }


   public void mikeLevel_stateChanged(ChangeEvent e){
      // This is set while the slider is changed from code, so that change is not sent back to the
      // engine.
      if (ignoreMikeLevelChanges) {
         return;
      }

      if (AudioDebug.GAIN.show()) {
         LogSupport.message(this, "mikeLevel_stateChanged", "Mike slider set to: " + mikeLevel.getValue() + "%");
      }

      if(engine != null){
         engine.setMikeGain(mikeLevel.getValue());
      }
   }


   void moduleInstalled(AudioModule mod)
   {
      if (module != mod) {
         setModule(mod);
      }

      // listen for changes to the talk hot key
      ManagedHotKey hk = module.getTalkHotKey();

      // Removing before adding keeps the listener registered only once when moduleInstalled runs
      // again.
      if (hk != null) {
         hk.removePropertyChangeListener(this);
         hk.addPropertyChangeListener(this);
      }

      preferenceChangeListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e){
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

      if(hasMikeBoost()){
         prefs.addSettingChangeListener(prefix + ".mikeBoost",
                                        preferenceChangeListener);
      }

      prefs.addSettingChangeListener(prefix + ".agc", preferenceChangeListener);
      prefs.addSettingChangeListener(prefix + ".peakLimit",
                                     preferenceChangeListener);
      prefs.addSettingChangeListener(prefix + ".enableboostRestore",
                                     preferenceChangeListener);

      // The boost UI and sliders are only synced when an engine already exists.
      if(engine != null){
         module.exposeMikeBoostUI(hasMikeBoost());
         updateMikeLevelSlider();
         updateSpkrLevelSlider();
      }
   }

   /**
    * Unregisters the listeners added in {@link #moduleInstalled(AudioModule)}.
    */
   protected void moduleUninstalled(AudioModule mod){
      Preferences prefs = mod.getPreferences();
      String prefix = mod.getPrefix();

      prefs.removeSettingChangeListener(prefix + ".mikeSampRate",
                                        preferenceChangeListener);
      prefs.removeSettingChangeListener(prefix + ".spkrSampRate",
                                        preferenceChangeListener);
      prefs.removeSettingChangeListener(prefix + ".muteWhenTalking",
                                        preferenceChangeListener);

      if(hasMikeBoost()){
         prefs.removeSettingChangeListener(prefix + ".mikeBoost",
                                           preferenceChangeListener);
      }

      prefs.removeSettingChangeListener(prefix + ".agc", preferenceChangeListener);
      prefs.removeSettingChangeListener(prefix + ".peakLimit",
                                        preferenceChangeListener);
      prefs.removeSettingChangeListener(prefix + ".enableboostRestore",
                                        preferenceChangeListener);

   }


   private void openOutgoingSaveFile(){
      // The file is opened once, under the first unused name from outgoing.1 upward in the temp
      // directory. After a failure the stream stays null, so the next call tries again.
      if((outgoingSaveStrm == null) && AudioDebug.SAVE_OUTGOING.isEnabled()){
         try{
            String tempDir = System.getProperty("java.io.tmpdir");
            File outgoingSaveFile = null;

            for(int i = 1; i < 1000; i++){
               outgoingSaveFile = new File(tempDir, "outgoing." + i);

               if(!outgoingSaveFile.exists()){
                  break;
               }
            }

            outgoingSaveStrm = new BufferedOutputStream(new FileOutputStream(outgoingSaveFile));
         }
         catch(Throwable t){
            LogSupport.error(this, "openOutgoingSaveFile",
                             "Cannot create outgoing save file:\n" + t);
            outgoingSaveStrm = null;
         }
      }
   }


   private boolean populateAudioSubmenu(){
      boolean isPopulated = false;

      // Every item is removed first, so repeated calls never add duplicates. Returns true only if
      // at least one item was added.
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
      boolean isModerator = chair != null && chair.isMe();

      // find out whether at least one of the group members in the participants panel selection is VoIP
      if(selector != null && clients.getMyClient() != null){
         short group = clients.getMyClient().getGroupID();
         ClientInfo[] selectedClients = selector.getSelectedParticipants();

         // check if the selected clients are in my group and are not telephone clients
         for(int i = 0; i < selectedClients.length; i++){
            // Only clients in our own group with address 2 or above count. A single one whose
            // audio mode is not 2 is enough.
            if(selectedClients[i].getGroupID() == group &&
               selectedClients[i].getAddress() >= 2){
               short clientAddr = selectedClients[i].getAddress();
               int clientMode = 0;

               if(module != null){
                  clientMode = module.getAudioMode(clientAddr);
               }

               if(clientMode != 2){
                  groupVoIPMembersSelected = true;
                  break;
               }
            }
         }

         // we're the moderator and if there's only one client selected, make it available for the mute command
         if(isModerator && selectedClients.length == 1){
            short clientAddr = selectedClients[0].getAddress();
            int clientMode = 0;

            if(module != null){
               clientMode = module.getAudioMode(clientAddr);
            }

            // VoIP clients are available
            if(!module.isTelephonyEnabled() ||
               clientMode == 1){
               remoteMuteWhenTalkingClient = selectedClients[0];
            }

            // VoIP and telephone clients can have their mode changed
            if(clientMode == 1 ||
               clientMode == 2){
               remoteModeChangeClient = selectedClients[0];
            }
         }
      }

      // display the waitforlisteners items only if we are the ones talking
      if(haveTheFloor && !muteForSetup){
         audioSubmenu.add(waitForListenersMenuItem);
         isPopulated = true;

         if(groupVoIPMembersSelected){
            audioSubmenu.add(waitForSelectedListenersMenuItem);
         }
      }

      if(isModerator){
         if(remoteMuteWhenTalkingClient != null){
            if(isPopulated){
               audioSubmenu.add(audioSubmenuSeparator);
            }

            boolean isMuted = remoteMuteWhenTalkingClient.getProperty("audioMuteWhenTalking",
                                                                      false);
            audioSubmenu.add((isMuted) ? remoteUnmuteWhenTalkingMenuItem
                             : remoteMuteWhenTalkingMenuItem);
            isPopulated = true;
         }

         if(module.isTelephonyEnabled() && remoteModeChangeClient != null){
            String itemText = null;
            short addr = remoteModeChangeClient.getAddress();
            int clientMode = 0;

            if(module != null){
               clientMode = module.getAudioMode(addr);
            }

            if(clientMode == 2){
               itemText = i18n.getString(StringsProperties.AUDIOBEAN_REMOTEMODECHANGEVOIP);
            }
            else if(clientMode == 1){
               itemText = i18n.getString(StringsProperties.AUDIOBEAN_REMOTEMODECHANGETELEPHONE);
            }

            if(itemText != null){
               // When the mute item was added, its separator already sits above it, so none is
               // added again here.
               if(isPopulated && remoteMuteWhenTalkingClient == null){
                  audioSubmenu.add(audioSubmenuSeparator);
               }

               // Changing a client's mode is disabled while that client has a talker index.
               remoteModeChangeMenuItem.setEnabled(getTalkerIndex(addr) < 0);
               remoteModeChangeMenuItem.setText(itemText);

               audioSubmenu.add(remoteModeChangeMenuItem);

               isPopulated = true;
            }
         }
      }

      return (isPopulated);
   }


   private void preferenceChange(PropertyChangeEvent e){
      // Preference changes that arrive before an engine exists are dropped.
      if(engine == null){
         return;
      }

      String prop = e.getPropertyName();

      if(prop.endsWith(".mikeSampRate")){
         engine.setMikeSampRate(Preferences.integerValue(e.getNewValue(), 44100));
      }
      else if(prop.endsWith(".spkrSampRate")){
         engine.setSpkrSampRate(Preferences.integerValue(e.getNewValue(),
                                                         SAMP_RATE_DEFAULT_FOR_SPKR));
      }
      else if(prop.endsWith(".mikeBoost")){
         setMikeBoost(Preferences.booleanValue(e.getNewValue(), false));
      }
      else if(prop.endsWith(".muteWhenTalking")){
         // The value is also published as the client property audioMuteWhenTalking.
         // populateAudioSubmenu reads that property on other clients to offer mute or unmute.
         muteWhenTalking = Preferences.booleanValue(e.getNewValue(), false);
         engine.setMuteWhenTalking(muteWhenTalking);

         ClientInfo me = clients.getMyClient();

         if(me != null){
            me.setProperty("audioMuteWhenTalking",
                           muteWhenTalking);
         }
      }
      else if(prop.endsWith(".agc")){
         enableAGC = Preferences.booleanValue(e.getNewValue(), true);
      }
      else if(prop.endsWith(".enableboostRestore")){
         enableBoostRestore = Preferences.booleanValue(e.getNewValue(), true);
      }
      else if(prop.endsWith(".peakLimit")){
         enablePeakLimit = Preferences.booleanValue(e.getNewValue(), true);
         // Toggling peak limiting restarts the running gain at 1.0.
         runningGain = 1.0;
      }
   }


   /**
    * Wire format: a short count, then count entries of a short address and a status byte. Count 2
    * gives 2 + 2 × 3 = 8 bytes. Unknown addresses are skipped. An exception stops the rest of the
    * list and is logged.
    */
   private void processStatusChanged(ChannelDataEvent cde){

      try{
         DataInputStream str = cde.read();
         short count = str.readShort();

         for(short i = 0; i < count; i++){
            short address = str.readShort();
            byte status = str.readByte();

            ClientInfo ci = clients.get(address);

            if((ci != null) && AudioDebug.STATUS.show()){
               LogSupport.message(this, "processStatusChanged",
                                  (AudioProtocol.decodeStatus(status) +
                                   " received for " + ci.getDisplayName()));
            }

            // status for ourselves is not shown here
            if((ci != null) && (ci != clients.getMyClient())){
               showStatus(ci, status);
            }
         }

         str.close();
      }
      catch(Throwable t){
         String msg = "Processing STATUS_CHANGED";
         LogSupport.exception(this, "processStatusChanged", t, true, msg);
      }
   }

}
