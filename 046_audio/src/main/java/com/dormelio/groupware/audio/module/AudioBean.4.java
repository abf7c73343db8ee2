package com.dormelio.groupware.audio.module;

import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.audio.AudioProtocol;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.groupware.imps.StreamingMediaListener;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.groupware.module.ApplicationBean;
import com.dormelio.gui.HotKey;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Singleton;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.JToggleButton;

/**
 * Singleton audio bean. It sends encoded audio and floor commands as channel data, relays received
 * audio and grant/revoke commands to streaming media listeners, and runs the talk FSM under
 * stateLock.
 */
@Singleton
public class AudioBean extends ApplicationBean
   implements TransmitListener, ReceiveListener,InputListener,
        ChannelDataListener, ChannelListener,
        StreamingMediaAPI,PropertyChangeListener,ItemListener
{
    /** Audio sample rates (sorted) we support. */
    static final int[] SAMP_RATES = {
        8000, 11025, 16000, 22050, 32000, 44100, 48000
    };

    private static final long LOAD_TIME = System.currentTimeMillis();
    static final int          SAMP_RATE_DEFAULT_FOR_SPKR =
            Platform.getPlatform() == 2 ? 8000 : 44100;

    private static I18n           i18n = I18n.create(AudioBean.class);

    /** Indicates that we have a streaming media connection up and running. */
    private volatile boolean                        connected = false;

    /** Whether to use the AGC. */
    private boolean                                 enableAGC = true;

    /** Whether the gain should be boosted and restored when done. */
    private boolean                                 enableBoostRestore = true;

    /** Whether to use the peak limiter. */
    private boolean                                 enablePeakLimit = true;

    /** The AudioEngine that drives our app. */
    private AudioEngine                             engine = null;

    /** Number of events recorded so far. Once it exceeds the size of the
        history arrays, the oldest entries are overwritten. */
    private int                                     eventHistCnt = 0;

    /** Circular array that holds the recent history of events fed to the FSM
        as indicated by the event code. Holds a max of 100 entries. */
    private int[]                                   eventHistEvents =
            new int[100];

    /** Array that keeps track of the state that the FSM starts each event in.
        This is used in conjunction with {@link #eventHistEvents}. See
        {@link #eventHistEvents} for details. */
    private int[]                                   eventHistStates =
            new int[100];

    /** Array that parallels {@link #eventHistEvents} but holds the time of the
        event. The absolute value of the time is not important. However, the
        difference between it and other times in this array can be used as
        we generate an event history record. */
    private long[]                                  eventHistTimes =
            new long[100];

    /** The maximum number of VoIP talkers simultaneously allowed. */
    private volatile int                            maxVoIPTalkers = 1;

    /** The address of this client. */
    private volatile short                          myAddr = -32767;

    /** The audio GUI module for this application. */
    private AudioModule                             module = null;

    /** Holds a boolean that indicates whether the audio has been "muted". */
    private boolean                                 mute = false;

    /** Holds a boolean that indicates whether the audio should be "muted"
        whenever the user is initiating some action that may affect the audio
        system. */
    private boolean                                 muteForSetup = false;

    /** Used to describe channel commands. */
    private AudioProtocol                           protocol = new AudioProtocol();

    /** Keeps track of the state of the FSM. */
    private volatile int                            state = 6;

    /** Object used to synchronize entry into the FSM. */
    private Object                                  stateLock = new Object();

    /** List of the StreamingMediaListeners hooked up to this stream. */
    private LinkedList               streamingMediaListeners = new LinkedList();

    /** The push to talk button that is associated with this talker. */
    private JToggleButton                           talkBtn = new JToggleButton();
    /** Further push to talk buttons that are associated with this talker. */
    private JToggleButton[]                         talkButtons =
            new JToggleButton[0];

    /** Address of the talker in each floor slot. */
    private short[]                                 talkerAddrs = new short[34];

   protected void fireChannelData(int streamIdx, byte[] data)
   {
      // The command byte is 64 + streamIdx and must fit in one unsigned byte, so streamIdx runs
      // from 0 to 191 (0 gives command 64, 191 gives 255). A bad index throws even when not
      // connected, because this check comes before the connection test.
      if ((streamIdx < 0) || ((64 + streamIdx) > 255))
         throw new IllegalArgumentException("Invalid streamIdx: " + streamIdx);

      // With no streaming media connection, the data is dropped silently.
      if (!connected) return;

      //  Create an event using the ecelp data as content
      ChannelDataEvent event =
         ChannelDataEvent.getInstance(this, (short) 0,
                                      (byte) (64 + streamIdx), data);

      //  Send the event out onto the network
      fireChannelData(event);

      // In echo debug mode a second copy is sent with this client's own address as its source
      // instead of 0, so the data comes back to us.
      if (AudioDebug.ECHO.isEnabled())
      {
         //  Patch the source of the ChannelDataEvent to get us to retransmit
         //  to self
         event =
            ChannelDataEvent.getInstance(this, myAddr, (byte) (64 + streamIdx), data);

         //  Send the event out onto the network
         fireChannelData(event);
      }
   }
   protected void fireChannelData(byte op)
   {
      // Commands are dropped silently while not connected.
      if (!connected) return;

      ChannelDataEvent event =
            ChannelDataEvent.getInstance(this, (short) 0, op);

      // Only commands 1 and 2 are logged under floor debugging; other commands are sent without a
      // log line.
      if (AudioDebug.FLOOR.show() && ((op == 1) ||
                                      (op == 2)))
      {
         LogSupport.message(this, "fireChannelData", "Sent " + protocol.commandToString(op));
      }
      //  Send the event out onto the network
      fireChannelData(event);
   }

   private void fireStreamingMedia(ChannelDataEvent cde)
   {
      // With no listener list there is nobody to notify.
      if (streamingMediaListeners == null)
      {
         return;
      }
      // Commands 3 and 4 are grant and revoke. Their payload carries the talker id rather than
      // audio, so listeners receive audioGrant instead of audioData.
      boolean isGrant = (cde.getCommand() == 3);
      boolean isRevoke = (cde.getCommand() == 4);
      short id;

      byte[] ecelpData = cde.getContents();

      if (isGrant || isRevoke)
      {
         //  We use the first two bytes as the "id"
         id = loadShortField(ecelpData, 0);
         // The grant/revoke payload is only the id, so no data is kept for delivery.
         ecelpData = null;
      }
      else
      {
         // For audio data the talker is the sending client's address.
         id = cde.getSourceAddress();
      }

      // Listeners are called while the list lock is held, so another thread that adds or removes a
      // listener waits until delivery finishes.
      synchronized (streamingMediaListeners)
      {
         Iterator iter = streamingMediaListeners.iterator();
         while (iter.hasNext())
         {
            StreamingMediaListener listener = (StreamingMediaListener) iter.next();
            try
            {
               if (isGrant || isRevoke)
               {
                  listener.audioGrant(id, isGrant, 0);
               }
               else
               {
                  listener.audioData(ecelpData, id, 0);
               }
            } catch (Throwable t)
            {
               // A listener that throws is logged, and the remaining listeners are still called.
               LogSupport.exception(this, "fireStreamingMedia", t, true);
            }
         }
      }
   }
    /** Returns a boolean indicating whether all of the talker slots available
        to this client are taken. */
    private boolean floorIsFull()
    {
        int lastSlot, firstSlot, maxTalkers;
        ClientInfo ci = clients.getMyClient();
        // With no client info yet, the empty-slot marker -32767 is used as our address, so the
        // bridge check runs on that value.
        short clientAddr = (ci == null)?  (short) -32767 :
            ci.getAddress() ;
        // Slots 32 and 33 are reserved for telephony bridges, which get exactly 2 talkers. All
        // other clients share slots 0 to 31, limited by maxVoIPTalkers. talkerAddrs has 34 entries
        // to cover both ranges.
        if (isTelephonyBridge(clientAddr))
        {
            firstSlot = 32;
            lastSlot = firstSlot + 2 - 1;
            maxTalkers = 2;
        }
        else {
            firstSlot = 0;
            lastSlot = 31;
            maxTalkers = this.maxVoIPTalkers;
        }

        int talkerCnt = 0;
        for (int i=firstSlot; i<=lastSlot; i++)
        {
            // -32767 marks an empty slot; any other value counts as a talker.
            if (talkerAddrs[i] !=  -32767 )
            {
                talkerCnt++;
            }
        }

        // Full when the occupied slots in our range reach the limit. For example, with
        // maxVoIPTalkers 1, a single occupied slot from 0 to 31 fills the floor.
        return talkerCnt >= maxTalkers;
    }

   /** Formats the event history and returns it as a String. See {@link
       #eventHistEvents} for details. */
   private String formatEventHistory()
   {
      String msg = "Recent Event History:\n";
      int oldestIdx = 0;
      long prevTime = 0;
      // The history arrays are a 100-entry ring, and eventHistCnt keeps counting past 100. Up to
      // 100 entries are written in order from index 0, so the oldest is at index 0.
      int retainedCnt = eventHistCnt;

      //  See if we will be noting the oldest
      if (retainedCnt > 100)
      {
         //  Array wrapped --> first (oldest) entry is in the rotation
         oldestIdx = (eventHistCnt % 100);
         // Only the last 100 events survive. For example, with a count of 250 the oldest is at
         // index 50, and the loop walks 50..99 and then 0..49.
         retainedCnt = 100;
      }

      int histIdx = oldestIdx;
      for (int retainedIdx=0; retainedIdx<retainedCnt; retainedIdx++)
      {
         msg += "  ";

         //  First record: print time as difference from load time.
         //  Subsequent records: print time as diff between current and
         //  predecessor.
         if (retainedIdx == 0)
         {
            // The first line shows milliseconds since class load. For example, an event at
            // LOAD_TIME + 500 prints "500".
            msg += (eventHistTimes[histIdx] - LOAD_TIME);
         }
         else {
            // Later lines show the gap from the previous event. An event 20 ms after that one
            // prints "+20".
            msg += "+" + (eventHistTimes[histIdx] - prevTime);
         }
         msg += ": " + getEventName(eventHistEvents[histIdx]) + " in " +
                 getStateName(eventHistStates[histIdx]) + "\n";
         prevTime = eventHistTimes[histIdx];
         histIdx = (histIdx + 1) % 100;

      }

      return msg;
   }
    /** Getter for {@link #enableAGC}. Returns a boolean that indicates whether
        to use the AGC. */
    private boolean getEnableAGC()
    {
        return this.enableAGC;
    }

    /** Getter for {@link #enableBoostRestore}. Returns a boolean that
        indicates whether the gain should be boosted and restored when the app
        is terminated. */
    boolean getEnableBoostRestore()
    {
        return this.enableBoostRestore;
    }
    void setEnableBoostRestore(boolean enable)
    {
        // This writes the preference through the module, so module must be set before it is
        // called.
        setPreferredGainBoost(module.getPrefix(), module.getPreferences(),enable);
    }
   /** Getter for {@link #enablePeakLimit}. Returns a boolean that indicates
       whether to use the peak limiter. */
   protected boolean getEnablePeakLimiter()
   {
      return this.enablePeakLimit;
   }
    /** Returns a String that identifies the passed decoded event. */
    private String getEventName(int event)
    {
        // An out-of-range code prints as "Event #n" instead of throwing.
        return ((event >= 0) && (event < DECODE_EVENT.length))?
            DECODE_EVENT[event] : ("Event #" + event);
    }
   /** Returns the maximum allowable transmit speed of our client connection,
       or 0 if there is no client. An unknown limit is reported as 10000000. */
   private int getMaxXmitSpeed()
   {
      Client           client = getClient();
      int              xmitSpeed = 0;

      //  See if we have a client instance
      if (client != null)
      {
         xmitSpeed = client.getMaxXmitSpeed();
         // A negative limit from the client means no known limit and is reported as 10000000.
         if (xmitSpeed < 0)
            xmitSpeed = 10000000;
      }

      return xmitSpeed;
   }

    /** The media type. */
    public int getMediaType()
    {
        return 0;
    }

   /** Getter/accessor for the record boost gain. If there is no sound engine
    * or the boost is not active, this returns false.
    */
   protected boolean getMikeBoost()
   {
      if (engine == null) return false;

      // The engine reports a negative boost when none is available. Only a positive value means
      // the boost is on.
      return (engine.getMikeBoost() > 0);
   }

    /** Given a phone number and PIN, creates and returns a suitable String for
        the given phone/PIN. */
    private static String getPhoneString(String phone, String pin,
                                         boolean html)
    {
        // Null and blank phone or PIN are treated as empty.
        phone = (phone == null)? "" : phone.trim();
        pin = (pin == null)? "" : pin.trim();
        String info;
        // Without a phone number the result is empty, even if a PIN is given.
        if (phone.equals(""))
        {
            info = "";
        }
        else if (html)
        {
            // An empty PIN selects the template without a PIN.
            info = ("".equals(pin))?
                            i18n.getString(
                                    StringsProperties.AUDIOBEAN_HTMLPHONENOPIN, new Object[]{phone}) :
                                    i18n.getString(
                                                   StringsProperties.AUDIOBEAN_HTMLPHONEWITHPIN, new Object[]{phone, pin});
        }
        else {
            info = ("".equals(pin))?
                    i18n.getString(
                                   StringsProperties.AUDIOBEAN_PHONENOPIN, new Object[]{phone}) :
                                   i18n.getString(
                                                  StringsProperties.AUDIOBEAN_PHONEWITHPIN, new Object[]{phone, pin});
        }

        return info;
    }

   /** Returns a boolean reflecting a preferred setting (default is true) for
       the auto gain control.
       @param prefsPrefix  The prefix to use for the the audio settings
       @param prefs  The settings to use
    */
    protected static boolean getPreferredAGC(String prefsPrefix, Preferences prefs)
       {
          return prefs.getBooleanSetting(prefsPrefix + ".agc", true);
       }

    /** Returns a boolean reflecting a preferred setting (default is true) for
        gain boost and restore.

        @param prefsPrefix  The prefix to use for the the audio settings
        @param prefs  The settings to use
    */
   protected static boolean getPreferredGainBoost(String prefsPrefix, Preferences prefs)
    {
       return prefs.getBooleanSetting(prefsPrefix + ".enableboostRestore", true);
    }
   /** Retrieves the stored setting of the mike boost pref or false if
       unspecified
       @param prefsPrefix  The prefix to use for the the audio settings
       @param prefs  The settings to use
    */
   protected static boolean getPreferredMikeBoost(String prefsPrefix, Preferences prefs)
   {
      return prefs.getBooleanSetting(prefsPrefix + ".mikeBoost", false);
   }
   /** Retrieves the stored setting of the desired Mike record sample rate. If
       the setting is not found or has problems, this just returns the default
       sample rate.
       @param prefsPrefix  The prefix to use for the the audio settings
       @param prefs  The settings to use
    */
   protected static int getPreferredMikeSampleRate(String prefsPrefix, Preferences prefs)
   {
      // The stored rate must exactly match one of SAMP_RATES. Otherwise 44100 is used, so a stored
      // 44000 becomes 44100.
      int sampRate = prefs.getIntegerSetting(prefsPrefix + ".mikeSampRate", 44100);

      try
      {
         //  Is the stored rate known to us?
         boolean foundRate=false;
         for (int i=0; i<SAMP_RATES.length; i++)
         {
            if (sampRate == SAMP_RATES[i])
            {
               foundRate = true;
               break;
            }
         }

         //  See if we found the sample rate
         if (!foundRate)
            sampRate = 44100;
      } catch (Throwable t)
      {
         // Any failure while checking the rate also falls back to 44100.
         LogSupport.message(AudioBean.class, "getPreferredMikeSampleRate",
                            "Cannot get mike sample rate: " + t);
         sampRate = 44100;
      }
      return sampRate;
   }
   /** Returns a boolean reflecting a preferred setting (default is true) for
       the peak limiter.
       @param prefsPrefix  The prefix to use for the the audio settings
       @param prefs  The settings to use
    */
    protected static boolean getPreferredPeakLimiter(String prefsPrefix, Preferences prefs)
       {
          return prefs.getBooleanSetting(prefsPrefix + ".peakLimit", true);
       }

    /** Reads the preferred setting that indicates whether we should have
        silence suppression set on the sender. */
    protected static boolean getPreferredSilenceSuppression(String prefsPrefix, Preferences prefs)
    {
        return prefs.getBooleanSetting(prefsPrefix + ".suppressSilence", true);
    }
   /** Reads the preferred setting that indicates whether we should mute the
       speaker when talking (default is false).
       @param prefsPrefix  The prefix to use for the the audio settings
   */
   protected static boolean getPreferredSpeakerMute(String prefsPrefix, Preferences prefs)
   {
      return prefs.getBooleanSetting(prefsPrefix + ".muteWhenTalking", false);
   }

   /** Retrieves the stored setting of the desired speaker play sample rate. If
       the setting is not found or has problems, this just returns the default
       sample rate.
       @param prefsPrefix  The prefix to use for the the audio settings
       @param prefs  The settings to use
   */
   protected static int getPreferredSpeakerSampleRate(String prefsPrefix, Preferences prefs)
   {
      // The speaker default depends on the platform: 8000 when getPlatform() is 2, otherwise
      // 44100. Unlisted or failing values fall back to that default, not to the value read.
      int sampRate = prefs.getIntegerSetting(prefsPrefix + ".spkrSampRate", SAMP_RATE_DEFAULT_FOR_SPKR);
      try
      {
         //  Is the stored rate known to us?
         boolean foundRate=false;
         for (int i=0; i<SAMP_RATES.length; i++)
         {
            if (sampRate == SAMP_RATES[i])
            {
               foundRate = true;
               break;
            }
         }

         // if found, its good.
         if (foundRate)
            return sampRate;
      } catch (Throwable t)
      {
         LogSupport.message(AudioBean.class, "getPreferredSpeakerSampleRate",
                            "Cannot get speaker sample rate: " + t);
      }
      return SAMP_RATE_DEFAULT_FOR_SPKR;
   }
    /** Returns the name of the provider of this source. */
   public String getProvider()
    {
        return "Audio";
    }

    /** Returns a String naming the source of the media. */
    public String getSourceName()
    {
        return "Audio";
    }

    /** Returns a String that identifies the passed state. */
    private String getStateName(int state)
    {
        // An out-of-range state prints as "State #n" instead of throwing.
        return ((state >= 0) && (state < DECODE_STATE.length))?
            DECODE_STATE[state] : ("State #" + state);
    }

    /** Returns the slot index of the given talker, or -1 if none. */
    private int getTalkerIndex(short talkerAddr)
    {
        // Returns the first matching slot across all 34 slots, telephony slots included. Passing
        // -32767 therefore finds the first empty slot.
        for (int i=0; i<talkerAddrs.length; i++)
        {
            if (talkerAddrs[i] == talkerAddr)
            {
                return i;
            }
        }
        return -1;
    }
    /** Called when the user wants us to start transmitting. Returns a boolean
        indicating whether we were able to act on this or not. */
    public boolean startTransmitAudioCmd()
    {
        boolean result = false;

        synchronized(stateLock)
        {
            // While the audio is muted for setup, the command is refused without touching the FSM.
            if (muteForSetup) return false;
            switch (state)
            {
                // Transmitting may start only from these states, and only if a talker slot in our
                // range is free. Otherwise false is returned and the state is left as it is.
                case 3:
                case 5:
                case 6:
                case 7:
                case 11:
                case 13:
                    // No free talker slot: we cannot start transmitting now.
                    if (floorIsFull())
                    {
                        return result;
                    }
                    // Event 1 is fed to the FSM while still holding stateLock, so the state check
                    // and the transition cannot interleave with another command.
                    updateState(1, null);
                    result = true;
                    break;
                default:
                    // Can't start transmitting while in these states.
                    break;
            }

            return result;
        }
    }

    /** Called when the user wants us to stop transmitting. Returns a boolean
        indicating whether we were able to act on this or not. */
    public boolean stopAudioCmd()
    {
        boolean result = false;

        synchronized(stateLock)
        {
            // As with starting, setup muting blocks the command before any state check.
            if (muteForSetup) return false;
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
                    // Event 2 is fed only from the states listed; in any other state false is
                    // returned and nothing changes.
                    updateState(2, null);
                    result = true;
                    break;
                default:
                    break;
            }

            return result;
        }
    }

    /** Returns the appropriate label for the talk button. If talking is
        enabled for this bean, the talk hot key description, if any, will be
        used for the label. Otherwise, we use a generic TALK label. */
    private String getTalkLabel(boolean talkEnabled)
    {
        String talkLabel;

        String          talkKeyDesc = null;

        if (talkEnabled)
        {
            //  Can we use hot key as identifier?
            talkKeyDesc = getTalkHotKeyLabel();
            // getTalkHotKeyLabel returns "" when there is no usable key and null when the key has
            // an empty description. Both fall back to the plain talk label.
            if (talkKeyDesc == null || talkKeyDesc.length() < 1)
                talkLabel = i18n.getString(StringsProperties.AUDIOBEAN_TALKPLAIN);
            else
            {
                talkLabel = talkKeyDesc;
            }
        }
        else
        {
            talkLabel = i18n.getString(StringsProperties.AUDIOBEAN_TALKPLAIN);
        }
        return talkLabel;
    }

    /** Fetches a description of the talk hotkey if available. */
    private String getTalkHotKeyLabel()
    {
        String          label = "";

        if (module != null)
        {
            //  Can we use hot key as identifier?
            HotKey talkKey = module.getTalkHotKey();

            //  Is talk key configured and enabled?
            if ((talkKey != null) && (talkKey.isValid()) &&
                (talkKey.isEnabled()))
            {
                label = talkKey.getKeyDesc();
                // An empty key description becomes null. The caller treats null the same as "".
                if (label.length() < 1)
                    label = null;
            }
        }
        return label;
    }

    public byte getTier()
    {
        return 32;
    }
    /** The name of the subtrack. */
    public String getTrackName()
    {
        return "";
    }


   /** Collects the clients in this client's group and returns the result of
       waiting for them to become quiescent. */
   private boolean groupListenersNotQuiesced()
   {
      LinkedList       groupClientList = new LinkedList();
      ClientInfo[]     who = new ClientInfo[0];
      ClientInfo       ci = clients.getMyClient();

      //  Fetch all the clients in this client's group
      short group = ci.getGroupID();
      Iterator iter = clients.iterator();
      while (iter.hasNext())
      {
         ClientInfo thisClient = (ClientInfo) iter.next();
         // Clients with addresses below 2 are left out. This client is included when its own
         // address is 2 or higher.
         if ((thisClient.getGroupID() == group) &&
             (thisClient.getAddress() >=  2))
         {
            groupClientList.add(thisClient);
         }
      }

      who = (ClientInfo[]) groupClientList.toArray(who);

      //  Return the result of waiting for those clients to become quiescent
      return waitForClients(who);
   }
    /** Returns a boolean indicating whether the mike boost is available or
        not. */
    protected boolean hasMikeBoost()
    {
        if (engine == null) return false;

        return (engine.getMikeBoost() >= 0);
    }

    /** Returns true iff the engine supports input device selection. */
   public boolean isInputDeviceSelectionSupported()
    {
        if (engine == null) return false;
        return engine.isInputDeviceSelectionSupported();
    }

   /**Returns a boolean indicating whether the app has been muted. */
   public boolean isMuted()
   {
      return this.mute;
   }

   /** Returns true iff the engine supports output device selection. */
   public boolean isOutputDeviceSelectionSupported()
   {
       if (engine == null) return false;
       return engine.isOutputDeviceSelectionSupported();
   }

    private boolean isTelephonyBridge(short clientAddr)
    {
        TelephonyAPI telephony = (TelephonyAPI) Imps.findBest(TelephonyAPI.class);
        // With no telephony provider registered, no client counts as a bridge.
        return (telephony == null)? false : telephony.isBridge(clientAddr);
    }
    /** Here is where we're able to determine whether the talk button (one of
        our talk buttons) has been activated or deactivated. We look to see
        which has been affected and update ourselves to transmit
        accordingly. */
    public void itemStateChanged(ItemEvent e)
    {
        Object action = e.getItem();
        boolean activated = false;

        // The main talk button is checked first. For the extra buttons, only the first match is
        // handled, and events from any other item are ignored.
        if (action == talkBtn)
        {
            activated = talkBtn.isSelected();
            processTalkPushed(activated);
        }
        else {
            // See if the talk button is getting pressed
            for (int i=0; i<talkButtons.length; i++)
            {
                if (action == talkButtons[i])
                {
                    activated = talkButtons[i].isSelected();
                    processTalkPushed(activated);
                    break;
                }
            }
        }
    }
}
