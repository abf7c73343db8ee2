package com.dormelio.groupware.audio.module;

import com.dormelio.contentcapture.ContentCapture;
import com.dormelio.contentcapture.ContentCaptureProvider;
import com.dormelio.framework.feature.NumericFeature;
import com.dormelio.framework.session.CRParticipant;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.AudioProtocol;
import com.dormelio.groupware.imps.ParticipantSelectorAPI;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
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
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

/**
 * A single instance routes channel, input, receive and transmit events into audio state updates.
 */
@Singleton
public class AudioBean
        extends     ApplicationBean_Audio
        implements  ChannelDataListener,
                    ChannelListener,
                    InputListener,
                    ItemListener,
                    PropertyChangeListener,
                    ReceiveListener,
                    StreamingMediaAPI,
                    TransmitListener
{
    /**
     * Default speaker sample rate
     */
    final static int SAMP_RATE_DEFAULT_FOR_SPKR =
            (Platform.getPlatform() == 2) ?
                    8000 :
                    44100;

    /** Internationalization support **/
    private static I18n i18n = I18n.create(AudioBean.class);

    /** The max # of people that can talk concurrently over VoIP **/
    private volatile int maxVoIPTalkers = 1;

    /** Indicates if the mute when talking is enabled. */
    private volatile boolean muteWhenTalking = false;

    /** The address of our own client **/
    private volatile short myAddr = -32767;

    /**
     * The current audio optimization mode.
     */
    private volatile byte optimizationMode = 0;
    
    /** Indicates if we are in the process of creating an audio recording. */
    private volatile boolean nowRecording = false;
    
    /** Reference to the ContentCapture API. */
    private ContentCapture contentCapture;
    
    /** Provider for ContentCapture. */
    private ContentCaptureProvider contentCaptureProvider;

    /**
     *  The reference to the 'Audio Setup' wizard
     */
    private AudioSetupWizard audioSetupWizard = null;

    /** The submenu added to the breakout tray context menu. */
    private JMenu audioSubmenu = new JMenu();

    /** The submenu separators. */
    private JSeparator audioSubmenuSeparator = new JSeparator();

    /** indicates if the AGC is enabled */
    private boolean enableAGC = true;

    /** indicates if the WebRTC AGC is enabled */
    private boolean enableWebrtcAGC = true;

    /** indicates if boost restore is enabled */
    private boolean enableBoostRestore = true;

    /** indicates if peak limit is enabled */
    private boolean enablePeakLimit = true;
    
    /**
     * Reference to audio engine
     */
    private AudioEngine engine = null;
    
    /**
     * Indicates the next input event is the first one since audio started
     */
    private boolean first = false;
    
    /**
     * Indicates that we have the floor
     */
    private boolean    haveTheFloor = false;
    
    /** 
     * Last armed peak limit. Remote adjustments of the mic slider are moved to
     * be disproportionate when we are auto adjusting the level down so as to
     * avoid excessive clipping.
     */
    private int lastPeakLimit = 100;
    
    /**
     * Audio module instance this class is supporting.
     */
    private AudioModule module = null;

    /**
     * Our current mute state
     */
    private boolean mute = false;

    /**
     * Our current mute state due to audio setup wizard execution
     */
    private boolean muteForSetup = false;

    /** Output save file stream (for debug) */
    private BufferedOutputStream outgoingSaveStrm = null;

    /** Mapping between ClientInfo and AudioStatus for all recv queue clients. */
    private HashMap participantStatus = new HashMap();

    /** Pending transmiter event **/
    private InputEvent pending = null;

    /** Local instance of the AudioProtocol accessor **/
    private AudioProtocol protocol = new AudioProtocol();
    
    /**
     * Audio receiver queue
     */
    private ReceiveQueue recvQ = null;

    /** 
     * Menu item for the context menu to enable the mute when talking directive
     * on a selected participant.
     */
    private JMenuItem remoteMuteWhenTalkingMenuItem = new JMenuItem();
    private ClientInfo remoteMuteWhenTalkingClient = null;
    private JMenuItem remoteModeChangeMenuItem = new JMenuItem();
    private ClientInfo remoteModeChangeClient = null;
    
    /** Menu item for the context menu to disable the mute when talking directive. */
    private JMenuItem remoteUnmuteWhenTalkingMenuItem = new JMenuItem();
    
    /**
     * Current gain setting for auto-attenuating gain
     */
    private double runningGain = 1.0;
    
    /**
     * Participant selector reference.
     */
    private ParticipantSelectorAPI selector = null;

    /** Last disseminated speaker status for this client */
    private int spkrStatus = -1;

    /** State transition synchronization lock **/
    private Object stateLock = new Object();

    /**
     * -32767 for no volume ack event pending, or
     * the address of the talker being waited for
     */
    private short volAckPending = -32767;
    
    /**
     * Menu item to wait for listeners.
     */
    private JMenuItem waitForListenersMenuItem = new JMenuItem();

    /**
     * Menu item to wait for listeners, shown when VoIP participants of our
     * group are selected.
     */
    private JMenuItem waitForSelectedListenersMenuItem = new JMenuItem();
    
    /**
     * Audio sender queue
     */
    private TransmitQueue xmitQ = null;
    
    /**
     * Listener for audio preference changes
     */
    private PropertyChangeListener preferenceChangeListener;
    
    /** Mic-Level slider feature manager */
    private NumericFeature<Integer> micLevelSliderFeature;
    
    /** Announce the speaker in an accessible fashion **/
    private FollowTheSpeakerAPIImpl followTheSpeakerAPIImpl;
    
    /** Indicates successful switch request */
    private boolean switchedOK;

    
    /**
     * Called by the module when we're installed
     * 
     * @param      mod  module
     */
    void moduleInstalled(AudioModule mod)
    {
        // setModule is called only when the module actually changes.
        if (module != mod)
            setModule(mod);
        
        /*
         * Route changes of any of these preferences through preferenceChange().
         */
        preferenceChangeListener = new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent e)
            {
                preferenceChange(e);
            }
        };
        
        // Each key gets the same listener instance. moduleUninstalled must remove exactly this
        // set, including mikeBoost only when hasMikeBoost() is true.
        Preferences prefs = mod.getPreferences();
        String prefix = mod.getPrefix();
        prefs.addSettingChangeListener(prefix+".mikeSampRate", preferenceChangeListener);
        prefs.addSettingChangeListener(prefix+".spkrSampRate", preferenceChangeListener);
        prefs.addSettingChangeListener(prefix+".muteWhenTalking", preferenceChangeListener);
        if (hasMikeBoost())
            prefs.addSettingChangeListener(prefix+".mikeBoost", preferenceChangeListener);
        prefs.addSettingChangeListener(prefix+".agc", 
                preferenceChangeListener);
        prefs.addSettingChangeListener(prefix+".webrtc.agc", 
                preferenceChangeListener);
        prefs.addSettingChangeListener(prefix+".peakLimit",
                preferenceChangeListener);
        prefs.addSettingChangeListener(prefix+".enableboostRestore", 
                preferenceChangeListener);
        
        // The slider and boost UI are updated only once the engine exists.
        if (engine != null)
        {
            module.exposeMikeBoostUI(hasMikeBoost());
            updateMikeLevelSlider();
            updateSpkrLevelSlider();        
        }
    }
    
    /**
     * Called by the module when we're uninstalled
     * 
     * @param      mod  module
     */
    protected void moduleUninstalled(AudioModule mod)
    {
        Preferences prefs = mod.getPreferences();
        String prefix = mod.getPrefix();
        prefs.removeSettingChangeListener(prefix+".mikeSampRate", preferenceChangeListener);
        prefs.removeSettingChangeListener(prefix+".spkrSampRate", preferenceChangeListener);
        prefs.removeSettingChangeListener(prefix+".muteWhenTalking", preferenceChangeListener);
        if (hasMikeBoost())
            prefs.removeSettingChangeListener(prefix+".mikeBoost", preferenceChangeListener);
        prefs.removeSettingChangeListener(prefix + ".agc", 
                preferenceChangeListener);
        prefs.removeSettingChangeListener(prefix + ".webrtc.agc", 
                preferenceChangeListener);
        prefs.removeSettingChangeListener(prefix + ".peakLimit", 
                preferenceChangeListener);
        prefs.removeSettingChangeListener(prefix + ".enableboostRestore", 
                preferenceChangeListener);
                
    }    
    

    /**
     * Class to maintain noise level info.
     */
    class NoiseInfo
    {
        private int    level;
        private int    millis;
        
        public NoiseInfo(int level, int millis)
        {
            this.level = level;
            this.millis = millis;
        }
        
        public int getLevel() { return(level); }
        public int getMillis() { return(millis); }
    }
    

    /* ==================> Client Events <================== */
    

    /**
     * This event is fired when a new participant is added to the virtual space.
     *
     * @param  event  the add client event
     */
    @Override
    public void onAddClient(ClientEvent event)
    {
        //The AudioBean does not consume this event and thus requires no implementation.
    }


    /* ==================> ChannelDataListener Implementation <================== */


    /**
     * Handle the reception of a channel data event. A channel data event
     * represents something in regard to an audio stream such as the starting
     * or stopping of that audio stream transmission.
     *
     * @param  cde  the channel data event
     */
    public void onChannelData(ChannelDataEvent cde)
    {
        // The command byte is masked so the code compares it as an unsigned value from 0 to 255.
        // For example, byte 0xC0 gives 192, not -64, so it takes the >= 64 data path.
        int         cmd = cde.getCommand() & 0xFF;


        /*
         * Control commands below 64, other than the speaker start, stop and
         * announce messages, are handled directly here.
         */
        if (cmd < 64 &&
                cmd != 3 &&
                cmd != 4 &&
                cmd != 13)
        {
            switch (cmd)
            {
                case 5:
                {
                    processStatusChanged(cde);
                    break;
                }


                case 7:
                {
                    // A status request is ignored only when a status has already been sent
                    // (spkrStatus != -1) and the debug flag is on. Otherwise the last sent status
                    // is cleared to -1 before it is evaluated again.
                    if (spkrStatus != -1
                            && AudioDebug.IGNORE_STATUS_REQ.isEnabled())
                    {
                        LogSupport.message(this, "onChannelData",
                                "Ignoring STATUS_REQ");
                    }
                    else
                    {
                        spkrStatus = -1;
                        evaluateSpkrStatus();
                    }

                    break;
                }
                
                case 8:
                {
                    // ChangeAudioMode carries exactly one byte, the target mode. Mode 2 takes the
                    // telephone branch and any other value takes the VoIP branch.
                    if (cde.size() != 1)
                    {
                        //Ignore invalid amount of bytes.
                        String errorInfo = "Invalid ChangeAudioMode message recieved,"
                                + " " + cde.size() + " bytes recieved, 1 expected.";
                        LogSupport.error(this, "onChannelData", errorInfo);
                    }
                    else
                    { 
                        byte mode = (cde.getContents())[0];
                        if (mode != 2
                                && mode != 1)
                        {
                            String errorInfo = "Invalid ChangeAudioMode request,"
                                    + " mode=" + Integer.toHexString(mode & 0xFF);
                            LogSupport.error(this, "onChannelData", errorInfo);
                        }

                        // The mode switch runs later on the Swing event thread, not on the thread
                        // delivering channel data. mode is captured as an effectively final local.
                        Runnable switcher = new Runnable()
                            {
                                public void run()
                                {
                                    if (mode == 2)
                                    {
                                        switchedOK = switchModeToTelephone(false);
                                        updateState(14,  
                                            Boolean.FALSE);
                                    }
                                    else
                                    {
                                        switchedOK = switchModeToVoIP(false);
                                        updateState(15, 
                                            Boolean.FALSE);
                                    }
                                    // switchedOK holds the switch result only while the
                                    // updateState call above runs; it is false again afterwards.
                                    switchedOK = false;
                                }
                            };
                        SwingRunnerSupport.invokeLater(switcher);
                    }
                    
                    break;
                }
                
                /*
                 * Reset the optimization mode and update the audio pipeline.
                 */
                case 11:
                {
                    // The mode reset and pipeline update hold stateLock so they don't interleave
                    // with other holders of that lock, such as onInput's check of the transmit
                    // queue.
                    synchronized (stateLock)
                    {
                        //pipeline transition
                        optimizationMode = 0;
                        updateOptimizationMode();
                    }
                    
                    break;
                }

                case 16:
                {
                    processVolAck(cde.getSourceAddress());
                    break;
                }


                case 17:
                {
                    if (micLevelSliderFeature != null)
                    {
                        int oldIncValue = micLevelSliderFeature.getValue();
                        adjustLocalMikeGain(cde.getSourceAddress(), 1.1f);
                        
                        /*
                         * The peak limit is only tracked when useLegacy() is true.
                         */
                        if (useLegacy() && 
                            (Integer)micLevelSliderFeature.getValue() > lastPeakLimit)
                        {
                            // The peak limit moves by the slider's actual change only when the
                            // slider ends above it. For example, with the slider going from 95 to
                            // 105 and the limit at 100, 105 > 100, so the limit becomes 100 + 10 =
                            // 110.
                            lastPeakLimit += 
                              (Integer)micLevelSliderFeature.getValue() - oldIncValue;
                
                        }
                    }

                    break;
                }


                case 18:
                {
                    if (micLevelSliderFeature != null)
                    {
                        int oldDecValue = micLevelSliderFeature.getValue();
                        adjustLocalMikeGain(cde.getSourceAddress(), 0.9f);
                        
                        /*
                         * The peak limit is only tracked when useLegacy() is true.
                         */
                        if (useLegacy() && 
                            (Integer)micLevelSliderFeature.getValue() < lastPeakLimit)
                        {
                            // This mirrors the increase case. For example, with the slider going
                            // from 105 to 95 and the limit at 100, 95 < 100, so the limit becomes
                            // 100 - 10 = 90.
                            lastPeakLimit -= oldDecValue -  
                               (Integer)micLevelSliderFeature.getValue();
                
                        }
                    }

                    break;
                }


                default:
                {
                    LogSupport.error(this, "onChannelData",
                            "Illegal AudioProtocol command code: " + cmd);
                }
            } // end switch
            
            // Control commands handled above end here, without queueing or streaming-media
            // dispatch.
            return;
        } // end if


        /*
         * Speaker start, stop and announce messages: log them and pass
         * audio grants on to content capture.
         */
        if (cmd < 64)
        {
            // The first two bytes of the payload hold the speaker's address.
            short address = loadShortField(cde.getContents(), 0);
            ClientInfo  ci;

            if (AudioDebug.FLOOR.show())
            {
                ci = clients.get(address);

                LogSupport.message(this, "onChannelData", "Received " +
                        protocol.commandToString(cde.getCommand()) + " for " +
                        (ci == null ? "#" + address : ci.getDisplayName()));
            }

            // The grant flag is true for a speaker start (command 3) and false for stop and
            // announce.
            if (contentCaptureProvider.get().isCapturingData())
            {
                contentCapture.sendAudioGrant(address,
                        (cde.getCommand() == 3));
            }
        }

        // While muted, only control events (below 64) are queued and audio data is dropped. The
        // streaming-media event below is fired either way.
        if (recvQ == null)
            LogSupport.error(this, "onChannelData", "No receive queue");
        else if (!mute || cde.getCommand() < 64)
            recvQ.queueEvent(cde);
        
        /*
         * Convert the ChannelDataEvent to a StreamingMediaEvent and
         * dispatch that event to any listeners of StreamingMediaAPI.
         */
        fireStreamingMedia(cde);
    }

    /**
     * Clearing the flag stops onInput from forwarding buffers to the setup wizard.
     */
    public void recordingComplete()
    {
        nowRecording = false;
    }
    
    /**
     * Called when the audio recorder thread produces an audio capture buffer.
     * Passes it to the setup wizard while recording and on to the transmit
     * queue when that queue is in service.
     * 
     * @param  ie  an audio input 
     */
    public void onInput(InputEvent ie)
    {
        // The wizard sees each capture buffer in addition to the normal handling below.
        // audioSetupWizard must be set whenever nowRecording is true.
        if (nowRecording)
                audioSetupWizard.onInput(ie);
        
        try
        {
            // The lockEnter and lockLeave tracing brackets the synchronized block. The finally
            // clause also runs on the early return.
            Debug.lockEnter(this, "onInput", "stateLock", stateLock);
            synchronized (stateLock)
            {
                // When the transmit queue exists it takes the event and nothing below runs.
                // Otherwise the event is turned into a state update directly.
                if (xmitQ != null)
                {
                    xmitQ.queueEvent(ie);
                    return;
                }
            }
        }
        finally
        {
            Debug.lockLeave(this, "onInput", "stateLock", stateLock);
        }

        /*
         * If the inputs arrive when the transmit queue is not in service, then
         * we're still in some state of initialization, and don't have
         * an effective way to buffer them...
         */
        switch (ie.getKind())
        {
            case 3:
                updateState(10, ie);
                break;


            case 4:
                // An input of kind 4 resets the auto-attenuating gain to unity before the state
                // update.
                runningGain = 1;
                updateState(11, null);
                break;


            case 5:
                updateState(12, null);
                break;


            default:
                String msg = "Invalid input event code: " + ie.getKind();
                LogSupport.exception(this, "onInput", new RuntimeException(msg), false);
        }
    }


    /* ==================> ReceiveListener Implementation <================== */


    /**
     * Called whenever the receive queue needs to pass along a new processed
     * audio receive event.
     *
     * @param  cde  the audio event
     */
    public void onReceive(ChannelDataEvent cde)
    {
        // Events that arrive after the receive queue is gone are dropped.
        if (recvQ == null)
            return;
        
        if (AudioDebug.GENERAL.show())
            LogSupport.message(this, "onReceive", cde.toString());

        int cmd = cde.getCommand() & 0xFF;

        if (cmd >= 64)
            updateState(16, cde);
        else if (cmd == 3 ||
                 cmd == 4)
        {
            byte[] contents = cde.getContents();
            short who = loadShortField(contents, 0);

            // Our own address selects states 5 and 7; any other talker selects 6 and 8.
            if (who == myAddr)
            {
                if (cmd == 3)
                    updateState(5, contents);
                else
                    updateState(7, contents);
            }
            else
            {
                if (cmd == 3)
                    updateState(6, contents);
                else
                    updateState(8, contents);
            }
        }
        else if (cmd == 13)
        {
            announceSpeaker(cde);
        }
        else
            LogSupport.error(this, "onReceive", "Invalid ChannelDataCommand code: " + cmd);
    }

    
    /**
     * Pass speaker information on to any interested accessibility listeners.
     * 
     * @param cde
     *            the incoming channel data event
     */
    private void announceSpeaker(ChannelDataEvent cde)
    {
        // The stream is closed in finally, and a failure to close it is ignored.
        DataInputStream in = null;
        
        try
        {
            in = cde.read();
            Short speaker = in.readShort();
            followTheSpeakerAPIImpl.fireSpeakerChanged(speaker);
        }
        catch (IOException ex)
        {
            LogSupport.exception(this, "announceSpeaker", ex, true);
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                }
            }            
        }
    }

    

    /**
     * Called when a participant is removed from the virtual environment. This
     * method checks for the case of a presenter leaving -- in that situation
     * any pending audio volume ack event based on that presenter's floor status
     * is cancelled.
     *
     * @param  event  the remove client event
     */
    @Override
    public void onRemoveClient(ClientEvent event)
    {
        short clientAddr = event.getAddress();

        // If the departing client is the talker whose volume ack we are waiting for, processVolAck
        // is called with that address instead of waiting for an ack.
        if (clientAddr == volAckPending)
            processVolAck(clientAddr);

        if (event.isMe())
            clearStatusIndicators();

        // ci may already be null; participantStatus is keyed by ClientInfo, so nothing is removed
        // then.
        ClientInfo  ci = clients.get(clientAddr);

        if (ci != null)
            participantStatus.remove(ci);
    }


    /* ======================> TransmitListener Implementation <====================== */


    /**
     * Called whenever the transmit queue has an audio transmit
     * event ready for delivery.
     *
     * @param  ie  the audio input data
     */
    public void onTransmit(InputEvent ie)
    {
        InputEvent  temp;
        
        /*
         * Deliver any held-back event before handling this one.
         */
        if (pending != null)
        {
            // pending is cleared before the recursive call, so the nested call delivers the held
            // event instead of finding it again. Because first was already cleared when the event
            // was held, the nested call goes straight to updateState.
            temp = pending;
            pending = null;
            onTransmit(temp);
        }

        switch (ie.getKind())
        {
            case 3:
                /*
                 * When this is the first input since audio started and only
                 * one VoIP talker is allowed, hold it back until the next
                 * event arrives.
                 */
                if (first && maxVoIPTalkers < 2)
                {
                    pending = ie;
                    first = false;
                }
                else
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
                LogSupport.error(this, "onTransmit", "Unsupported ChannelDataEvent operation - " +
                        ie.getKind());
        }
    }



    private void openOutgoingSaveFile()
    {
        if (outgoingSaveStrm == null &&
                AudioDebug.SAVE_OUTGOING.isEnabled())
        {
            File    outgoingSaveFile = null;
            String  tempDir;

            try
            {
                tempDir = System.getProperty("java.io.tmpdir");

                // Candidates run from outgoing.1 to outgoing.999. If all of them exist, the loop
                // ends on outgoing.999, which is then overwritten.
                for (int i=1; i < 1000; i++)
                {
                    outgoingSaveFile = new File(tempDir, "outgoing." + i);

                    if (!outgoingSaveFile.exists())
                        break;
                }

                outgoingSaveStrm =
                        new BufferedOutputStream(new FileOutputStream(outgoingSaveFile));

                LogSupport.message("ECELP audio file written to: " +
                        outgoingSaveFile.getAbsolutePath());
            }
            catch (Throwable t)
            {
                LogSupport.error(this, "openOutgoingSaveFile",
                                 "Cannot create outgoing save file:\n" + t);
                outgoingSaveStrm = null;
            }
        }
    }

    /**
     * Rebuilds the audio items of the breakout tray submenu from the current
     * floor, selection and moderator state.
     *
     * @return true if any item was added to the submenu
     */
    private boolean populateAudioSubmenu()
    {
        boolean isPopulated = false;
        
        // Every item is removed first so repeated rebuilds don't duplicate entries. Removing an
        // item that isn't present has no effect.
        audioSubmenu.remove(audioSubmenuSeparator);
        audioSubmenu.remove(this.remoteMuteWhenTalkingMenuItem);
        audioSubmenu.remove(this.remoteUnmuteWhenTalkingMenuItem);
        audioSubmenu.remove(waitForListenersMenuItem);
        audioSubmenu.remove(waitForSelectedListenersMenuItem);
        audioSubmenu.remove(remoteModeChangeMenuItem);

        boolean groupVoIPMembersSelected = false;
        remoteMuteWhenTalkingClient = null;
        remoteModeChangeClient = null;
        
        Chair chair = ChairProtocol.getChair(clients);
        final boolean isModerator = (chair != null && chair.isMe());
        
        if (selector != null && clients.getMyClient() != null)
        {
            short group = clients.getMyClient().getGroupID();
            List<CRParticipant> selectedClients = selector.getSelectedParticipants();
            
            for (CRParticipant part : selectedClients)
            {
                // Participants outside our own room, and IDs below 2, are not considered.
                if (part.getRoom().getID() != group || part.getID() < 2)
                    continue;
                
                short clientAddr = part.getID();
                int clientMode = 0;

                if (module != null)
                    clientMode = module.getAudioMode(clientAddr);

                // Any selected room member not in mode 2 counts as a VoIP member, and the first
                // one found ends the search.
                if (clientMode != 2)
                {
                    groupVoIPMembersSelected = true;
                    break;
                }
            }

            /*
             * If we're the moderator and have the selection narrowed to 
             * one person, then remember that client for the remote mute when
             * talking and mode change items.
             */
            if (isModerator && selectedClients.size() == 1)
            {
                short clientAddr = selectedClients.get(0).getID();
                ClientInfo ci = clients.get(clientAddr);
                int clientMode = 0;

                if (module != null)
                    clientMode = module.getAudioMode(clientAddr);

                /*
                 * Mute when talking is offered when telephony is disabled
                 * or the client is in mode 1.
                 */
                if ( !module.isTelephonyEnabled() || 
                     clientMode == 1 )
                    remoteMuteWhenTalkingClient = ci;

                /*
                 * The mode change is offered for clients in mode 1 or 2.
                 */
                if (clientMode == 1 || clientMode == 2)
                    remoteModeChangeClient = ci;
                    
            }
        }

        /*
         * Add the wait-for-listeners menu item(s) if we have the floor and
         * are not muted for the audio setup wizard.
         */
        if (haveTheFloor && !muteForSetup)
        {
            audioSubmenu.add(waitForListenersMenuItem);
            isPopulated = true;
            
            if (groupVoIPMembersSelected)
                audioSubmenu.add(waitForSelectedListenersMenuItem);
        }


        if (isModerator)
        {
            /*
             * Offer mute or unmute when talking, depending on the selected
             * client's current setting.
             */            
            if (remoteMuteWhenTalkingClient != null)
            {
                // The separator is added only when an earlier group of items is already present.
                if (isPopulated)
                    audioSubmenu.add(audioSubmenuSeparator);
    
                boolean isMuted = remoteMuteWhenTalkingClient.
                        getProperty("audioMuteWhenTalking", false);
                
                audioSubmenu.add(isMuted 
                        ? this.remoteUnmuteWhenTalkingMenuItem
                        : this.remoteMuteWhenTalkingMenuItem);
                isPopulated = true;
            }
    
            /*
             * The mode change option is only available when telephony is
             * enabled; it is disabled while the client is a talker.
             */
            if (module.isTelephonyEnabled() && 
                remoteModeChangeClient != null)
            {
                String itemText = null;
                short addr = remoteModeChangeClient.getAddress();
                int clientMode = 0;
                
                if (module != null)
                    clientMode = module.getAudioMode(addr);
    
                if (clientMode == 2)
                {
                    itemText = i18n.getString(StringsProperties.AUDIOBEAN_REMOTEMODECHANGEVOIP);
                }
                else if (clientMode == 1)
                {
                    itemText =
                        i18n.getString(StringsProperties.AUDIOBEAN_REMOTEMODECHANGETELEPHONE);
                }
                if (itemText != null)
                {
                    // A separator is added here only if the mute-when-talking item didn't already
                    // add one.
                    if (isPopulated && remoteMuteWhenTalkingClient == null)
                        audioSubmenu.add(audioSubmenuSeparator);
    
                    // The mode change item is disabled while the client is a talker (talker index
                    // >= 0).
                    remoteModeChangeMenuItem.setEnabled(getTalkerIndex(addr) < 0);
                    remoteModeChangeMenuItem.setText(itemText);
                    audioSubmenu.add(remoteModeChangeMenuItem);
                    isPopulated = true;
                }
            }
        }
    
        return isPopulated;
    }
    
    private void preferenceChange(PropertyChangeEvent e)
    {
        // Preference changes that arrive before the engine exists are ignored.
        if (engine == null)
            return;
        
        String prop = e.getPropertyName();
        // ".webrtc.agc" must be tested before ".agc", because a key ending in ".webrtc.agc" also
        // ends in ".agc" and would otherwise set enableAGC instead of enableWebrtcAGC.
        if (prop.endsWith(".mikeSampRate"))
        {
            engine.setMikeSampRate(
                    Preferences.integerValue(e.getNewValue(),
                            44100));
        }
        else if (prop.endsWith(".spkrSampRate"))
        {
            engine.setSpkrSampRate(
                    Preferences.integerValue(e.getNewValue(),
                            SAMP_RATE_DEFAULT_FOR_SPKR));
        }
        else if (prop.endsWith(".mikeBoost"))
        {
            setMikeBoost(Preferences.booleanValue(e.getNewValue(), false));
        }
        else if (prop.endsWith(".muteWhenTalking"))
        {
            muteWhenTalking = Preferences.booleanValue(e.getNewValue(), false);

            engine.setMuteWhenTalking(muteWhenTalking);
            
            ClientInfo me = clients.getMyClient();
            if (me != null)
                me.setProperty("audioMuteWhenTalking", muteWhenTalking);
        }
        else if (prop.endsWith(".webrtc.agc"))
        {
            enableWebrtcAGC = Preferences.booleanValue(e.getNewValue(), true);
        }
        else if (prop.endsWith(".agc"))
        {
            enableAGC = Preferences.booleanValue(e.getNewValue(), true);
        }
        else if (prop.endsWith(".enableboostRestore"))
        {
            enableBoostRestore = Preferences.booleanValue(e.getNewValue(), true);
        }
        else if (prop.endsWith(".peakLimit"))
        {
            enablePeakLimit = Preferences.booleanValue(e.getNewValue(), true);
            // Changing the peak limit setting resets the running gain to unity.
            runningGain = 1.0f;
        }
    }
}
