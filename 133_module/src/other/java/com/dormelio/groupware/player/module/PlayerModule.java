package com.dormelio.groupware.player.module;

import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.SessionModule;
import com.dormelio.groupware.imps.PlaybackTimeAPI;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.jinx.client.PlaybackClient;
import com.dormelio.jinx.client.PlaybackEvent;
import com.dormelio.jinx.client.PlaybackListener;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;
import com.sun.java.util.collections.HashSet;
import com.sun.java.util.collections.Iterator;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URL;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This session module provides playback controls for a recorded session.
 */
public class PlayerModule
   extends ModuleAdapter
   implements SessionModule, ConnectionListener, ItemListener,
      PlaybackListener, ChangeListener
{
   /** I18n API */
   I18n i18n = new I18n(this);

   /** Playback rate for linear playback */
   public static final float LINEAR_RATE = 1.0f;
   /** Playback rate for fast-forward playback */
   public static final float FAST_RATE = 8.0f;
   /** Playback rate for seek operations */
   public static final float SEEK_RATE = 10000.0f;

   public static final byte ST_STOPPED = 0;
   public static final byte ST_PLAYING = 1;
   public static final byte ST_PAUSED = 2;
   public static final byte ST_FAST_FWD = 3;
   public static final byte ST_SEEKING = 4;
   public static final byte ST_RESYNC = 5;

   Frame appFrame = null;
   ImageIcon stopIcon;
   ImageIcon playIcon;
   ImageIcon fastIcon;
   ImageIcon pauseIcon;
   JToggleButton stopBtn;
   JToggleButton playBtn;
   JToggleButton fastBtn;
   JToggleButton pauseBtn;
   JRadioButtonMenuItem stopMenu;
   JRadioButtonMenuItem playMenu;
   JRadioButtonMenuItem fastMenu;
   JRadioButtonMenuItem pauseMenu;
   JPanel panel = new JPanel();
   FlowLayout layout = new FlowLayout(FlowLayout.LEFT, 2, 0);
   JLabel label;
   PlaybackSlider slider;
   DefaultPlaybackSliderModel model = new DefaultPlaybackSliderModel();
   ButtonGroup toolGroup = new ButtonGroup();
   ButtonGroup menuGroup = new ButtonGroup();
   volatile boolean recursive = false;
   URL url = null;
   long lastLabel = -1;
   TimeAPI timeApi = new TimeAPI();
   /**
    * Guarded by this. It is read through inState and written only inside setState.
    */
   byte state = ST_STOPPED;
   PlaybackClient client = null;

   /**
    * Create a new Player Module.
    */
   public PlayerModule()
   {
      super("player");

      // Identify this unit for version dumps
      VersionManager.getInstance().registerComponent(this);

      stopIcon = i18n.getIcon("PlayerModule.stopIcon");
      playIcon = i18n.getIcon("PlayerModule.playIcon");
      fastIcon = i18n.getIcon("PlayerModule.fastIcon");
      pauseIcon = i18n.getIcon("PlayerModule.pauseIcon");

      stopBtn = new JToggleButton(stopIcon);
      playBtn = new JToggleButton(playIcon);
      fastBtn = new JToggleButton(fastIcon);
      pauseBtn = new JToggleButton(pauseIcon);

      stopMenu = new JRadioButtonMenuItem(i18n.getString("PlayerModule.stopMenu"));
      playMenu = new JRadioButtonMenuItem(i18n.getString("PlayerModule.playMenu"));
      fastMenu = new JRadioButtonMenuItem(i18n.getString("PlayerModule.fastMenu"));
      pauseMenu = new JRadioButtonMenuItem(i18n.getString("PlayerModule.pauseMenu"));

      stopBtn.setToolTipText(i18n.getString("PlayerModule.stopTip"));
      playBtn.setToolTipText(i18n.getString("PlayerModule.playTip"));
      fastBtn.setToolTipText(i18n.getString("PlayerModule.fastTip"));
      pauseBtn.setToolTipText(i18n.getString("PlayerModule.pauseTip"));

      stopMenu.setToolTipText(i18n.getString("PlayerModule.stopTip"));
      playMenu.setToolTipText(i18n.getString("PlayerModule.playTip"));
      fastMenu.setToolTipText(i18n.getString("PlayerModule.fastTip"));
      pauseMenu.setToolTipText(i18n.getString("PlayerModule.pauseTip"));

      // Fixed size for the toolbar buttons
      stopBtn.setPreferredSize(new Dimension(28, 28));
      playBtn.setPreferredSize(new Dimension(28, 28));
      fastBtn.setPreferredSize(new Dimension(28, 28));
      pauseBtn.setPreferredSize(new Dimension(28, 28));

      // We must be in stopped state to begin with
      stopBtn.setSelected(true);
      stopMenu.setSelected(true);
      pauseBtn.setEnabled(false);
      pauseMenu.setEnabled(false);

      // Components go into groups so that only one is active at a time
      toolGroup.add(stopBtn);
      toolGroup.add(playBtn);
      toolGroup.add(fastBtn);
      toolGroup.add(pauseBtn);
      menuGroup.add(stopMenu);
      menuGroup.add(playMenu);
      menuGroup.add(fastMenu);
      menuGroup.add(pauseMenu);

      // User actions on playback controls go to local methods to process
      stopBtn.addItemListener(this);
      playBtn.addItemListener(this);
      fastBtn.addItemListener(this);
      pauseBtn.addItemListener(this);
      stopMenu.addItemListener(this);
      playMenu.addItemListener(this);
      fastMenu.addItemListener(this);
      pauseMenu.addItemListener(this);

      // Panel with FlowLayout attached to it
      panel = new JPanel();
      panel.setLayout(layout);

      // Initialize the timer and slider controls
      label = new JLabel("    0:00");
      slider = new PlaybackSlider();
      slider.setPreferredSize(new Dimension(250, 14));
      slider.setModel(model);
      model.addChangeListener(this);

      // Add all the elements to the panel
      panel.add(label);
      panel.add(slider);

      // Tell the session framework about all our GUI elements
      registerModuleType(3);
      registerInterfaceItem(2, 8, stopBtn);
      registerInterfaceItem(2, 8, playBtn);
      registerInterfaceItem(2, 8, fastBtn);
      registerInterfaceItem(2, 8, pauseBtn);
      registerInterfaceItem(1, 8, stopMenu);
      registerInterfaceItem(1, 8, playMenu);
      registerInterfaceItem(1, 8, fastMenu);
      registerInterfaceItem(1, 8, pauseMenu);
   }

   /**
    * Provide a default (and in this case invalid) implementation of
    * configure().
    * 
    * @throws ModuleInapplicableException
    *            always
    */
   public void configure()
      throws ModuleInapplicableException
   {
      // The no-argument form always refuses. The module is usable only through configure(Client,
      // Frame).
      throw new ModuleInapplicableException(
         "The " + getClass().getName()
            + " module is irrelevant outside of a conference.");
   }

   /**
    * Initialize the module with the client and the top-most frame of the
    * application, and provide the playback time API.
    * 
    * @param theClient
    *           an implementor of the {@link Client} interface that is
    *           configured for use by the module
    * @param top
    *           the top-level frame of the client application
    */
   public void configure(Client theClient, Frame top)
   {
      appFrame = top;

      // Listen for connection changes
      client = (PlaybackClient) theClient;
      Imps.provideAPI(PlaybackTimeAPI.class, timeApi);
      client.addConnectionListener(this);
   }

   /**
    * Clean up any references necessary to free resources back to the system for
    * re-allocation.
    */
   public void unconfigure()
   {
      // Handles unconfigure without a prior configure. The API is revoked either way.
      if (client != null)
      {
         client.removeConnectionListener(this);
      }
      Imps.revokeAPI(PlaybackTimeAPI.class, timeApi);
      appFrame = null;
      client = null;
   }

   /**
    * Indicates whether or not this module has already been configured and is
    * now prepared for use.
    * 
    * @return <code>true</code> iff this module is configured for use
    */
   public boolean isConfigured()
   {
      return client != null;
   }

   /**
    * Returns the panel holding the time label and the playback slider.
    * 
    * @return the module's panel
    */
   public Component getComponent()
   {
      return panel;
   }

   /**
    * Update the current player state.
    * 
    * @param newState
    *           the new (desired) state
    */
   private void setState(byte newState)
   {
      // We ignore redundant requests
      if (inState(newState))
      {
         return;
      }

      // We flag recursive execution to avoid event queue loops
      recursive = true;
      // lockEnter and lockLeave bracket the monitor for debug tracing. The finally block pairs
      // them on every exit, including the early return during a seek.
      Debug.lockEnter(this, "setState", null, this);
      try
      {
         synchronized (this)
         {
            // During seek operation, we only accept new state changes that
            // trigger a resynchronization or an interruption of input
            if (state == ST_SEEKING && newState != ST_STOPPED
               && newState != ST_RESYNC)
            {
               return;
            }

            // Coming out of stopped state, reset the time API and the
            // application
            if (state == ST_STOPPED)
            {
               timeApi.reset();
               app.reset();
            }

            switch (newState)
            {
               case ST_STOPPED:
                  client.stop();
                  client.setRate(LINEAR_RATE);
                  model.setDesiredTime(0);
                  app.setNonLinear(false);
                  stopBtn.setSelected(true);
                  stopMenu.setSelected(true);
                  pauseBtn.setEnabled(false);
                  pauseMenu.setEnabled(false);
                  break;

               case ST_PLAYING:
                  pauseBtn.setEnabled(true);
                  pauseMenu.setEnabled(true);
                  playBtn.setSelected(true);
                  playMenu.setSelected(true);
                  app.setNonLinear(false);
                  client.setRate(LINEAR_RATE);
                  client.play();
                  break;

               case ST_PAUSED:
                  pauseBtn.setSelected(true);
                  pauseMenu.setSelected(true);
                  client.pause();
                  client.setRate(LINEAR_RATE);
                  app.setNonLinear(false);
                  break;

               case ST_FAST_FWD:
                  pauseBtn.setEnabled(true);
                  pauseMenu.setEnabled(true);
                  fastBtn.setSelected(true);
                  fastMenu.setSelected(true);
                  client.play();
                  client.setRate(FAST_RATE);
                  app.setNonLinear(true);
                  break;

               case ST_SEEKING:
                  // Seeking from a stopped recording first runs the full ST_PLAYING transition,
                  // which selects Play and enables the pause controls. The rate is then raised to
                  // SEEK_RATE.
                  if (state == ST_STOPPED)
                  {
                     setState(ST_PLAYING);
                  }
                  client.play();
                  app.setNonLinear(true);
                  client.setRate(SEEK_RATE);
                  break;

               // Leaving a seek goes through ST_RESYNC only as a waypoint. State is set to
               // ST_RESYNC so the nested call passes the seek guard, ST_PAUSED then becomes the
               // stored state, and the early return keeps the outer call from overwriting it. From
               // any other state this request only records ST_RESYNC.
               case ST_RESYNC:
                  if (state == ST_SEEKING)
                  {
                     // Briefly switch to paused state so we can
                     // be sure we don't hear the tail end of stale
                     // audio coming from the previous seek state
                     state = ST_RESYNC;
                     setState(ST_PAUSED);
                     return;
                  }
                  break;
            }

            // Update the saved state information
            state = newState;
         }
      }
      finally
      {
         Debug.lockLeave(this, "setState", null, this);
         recursive = false;
      }
   }

   /**
    * Enquire if the media player is currently in the given state.
    * 
    * @param test
    *           the test state
    */
   private boolean inState(byte test)
   {
      Debug.lockEnter(this, "inState", null, this);
      boolean match;
      synchronized (this)
      {
         match = state == test;
      }
      Debug.lockLeave(this, "inState", null, this);
      return match;
   }

   // -------------------------------------------------
   // Interface ItemListener
   // -------------------------------------------------

   /**
    * Called when a button is pressed or menu is selected. This method will find
    * the menu or button pressed, and issue the appropriate command.
    * 
    * @param e
    *           details about the event that occurred
    */
   public void itemStateChanged(ItemEvent e)
   {
      // Skip if we're in calling ourselves
      Object src = e.getSource();
      // setState selects buttons and menu items itself. The resulting events are ignored here so
      // they don't loop back into setState.
      if (recursive)
      {
         return;
      }

      // Only observe state changes that cause selected state
      if (e.getStateChange() != ItemEvent.SELECTED)
      {
         return;
      }

      // Handle each button or command selection
      if (src == stopBtn || src == stopMenu)
      {
         setState(ST_STOPPED);
      }
      else if (src == playBtn || src == playMenu)
      {
         setState(ST_PLAYING);
      }
      else if (src == fastBtn || src == fastMenu)
      {
         setState(ST_FAST_FWD);
      }
      else if (src == pauseBtn || src == pauseMenu)
      {
         setState(ST_PAUSED);
      }
      else
      {
         Debug.message(this, "itemStateChanged", "Unexpected event from "
            + src);
      }
   }

   // -------------------------------------------------
   // Interface ConnectionListener
   // -------------------------------------------------

   /**
    * Called whenever the connection status is changed. Playback is stopped on
    * the connection event with action code 4.
    * 
    * @param e
    *           information about the event that occurred
    */
   public void connectionStatusChanged(ConnectionEvent e)
   {
      // Skip if we're in calling ourselves
      if (recursive)
      {
         return;
      }

      // Only action code 4 stops playback. All other connection events are ignored, as are events
      // that arrive while setState is running.
      if (e.getAction() == 4)
      {
         setState(ST_STOPPED);
      }
   }

   // -------------------------------------------------
   // Interface SessionModule
   // -------------------------------------------------

   /**
    * Offers the module an opportunity to examine the command-line arguments
    * presented to the main program unit.
    * 
    * @param arg
    *           the the current command-line argument
    * @param argIter
    *           iterator over all other subsequent command-line arguments in
    *           order
    * @return <code>true</code> iff the supplied `arg' was consumed and handled
    *         by the module (and, optionally, the `argIter' was advanced)
    */
   public boolean checkArgument(String arg, Iterator argIter)
   {
      // A later occurrence of this argument replaces the earlier URL. A missing value, a
      // non-String value or a malformed URL all become IllegalArgumentException. urlString is
      // still null in the message if next() itself failed.
      if (arg.equals(i18n.getString("PlayerModule.playArg")))
      {
         String urlString = null;

         // Mandatory argument follows
         if (!argIter.hasNext())
         {
            throw new IllegalArgumentException(
               i18n.getString("PlayerModule.partialPlayArg"));
         }

         // Construct URL from the following argument text
         try
         {
            urlString = (String) argIter.next();
            url = new URL(urlString);
            return true;
         }
         catch (Exception ex)
         {
            throw new IllegalArgumentException(
               i18n.getString(
                  "PlayerModule.badPlayArg", urlString, ex.getMessage()));
         }
      }

      // Indicate lack of interest in all other arguments
      return false;
   }

   /**
    * Starts playback of the URL given on the command line.
    * 
    * @throws IllegalStateException
    *            iff we can't start playback for any reason
    */
   public void start()
   {
      // Assure that a playback URL has been set
      if (url == null)
      {
         JOptionPane.showMessageDialog(appFrame,
            i18n.getString("PlayerModule.noURL"),
            i18n.getString("PlayerModule.cantPlayTitle"),
            JOptionPane.ERROR_MESSAGE);
         throw new IllegalStateException();
      }

      // Start up the playback client
      try
      {
         // The listener is added only after play(url) succeeds, so a failed start leaves no
         // playback listener registered. Both failure paths show a dialog before throwing
         // IllegalStateException.
         client.play(url);
         client.addPlaybackListener(this);
      }
      catch (Exception ex)
      {
         JOptionPane.showMessageDialog(appFrame,
            i18n.getString("PlayerModule.cantPlayURL", url, ex.getMessage()),
            i18n.getString("PlayerModule.cantPlayTitle"),
            JOptionPane.ERROR_MESSAGE);
         throw new IllegalStateException();
      }
      // Because the module starts in ST_STOPPED, this also resets the time API and the
      // application.
      setState(ST_PLAYING);
   }

   /** Stop playing the recording completely */
   public void stop()
   {
      // stop may be called before configure or after unconfigure. With no client there is nothing
      // to stop.
      if (client == null)
      {
         return;
      }
      setState(ST_STOPPED);
   }

   /**
    * Notification of playback position changes.
    */
   public void playbackStatus(PlaybackEvent e)
   {
      // Update the maximum playback time
      if (model.getDuration() != e.getPlaybackLength())
      {
         model.setDuration(e.getPlaybackLength());
      }

      // Update the amount of content that is buffered
      if (model.getBufferedTime() != e.getBufferedTo())
      {
         model.setBufferedTime(e.getBufferedTo());
      }

      // Can we go back to linear playback?
      if (inState(ST_SEEKING) && model.isSynchronized())
      {
         setState(ST_RESYNC);
      }

      // Update the current playback position
      if (model.getPlayingTime() != e.getPlayingAt())
      {
         model.setPlayingTime(e.getPlayingAt());
      }
   }
   

   /**
    * Called when the slider model changes. If the user is adjusting the time,
    * do nothing, if the model has caught up to what is being played, do
    * nothing; otherwise issue an appropriate seek command.
    * 
    * @param e
    *           details about the event that occurred
    */
   public void stateChanged(ChangeEvent e)
   {
      // Update the label whenever the desired time changes
      setLabel(model.getDesiredTime());

      // If we are not adjusting the slider manually and we are not
      // synchronized with it then we need to adjust playback
      if (!model.isAdjusting() && !model.isSynchronized())
      {
         long wanted = model.getDesiredTime();
         long actual = model.getPlayingTime();

         // If we went to the beginning, stop playback
         if (wanted < 1)
         {
            client.stop();
         }

         // If we went too far backwards, clear the slate
         else
         {
            // Seeking is done by playing forward at SEEK_RATE until the model is synchronized. A
            // target earlier than the current position therefore first resets the application and
            // the client.
            if (wanted < actual)
            {
               app.reset();
               client.reset();
            }
            // Once a seek is running, further slider moves only change the desired time. The seek
            // continues until playbackStatus finds the model synchronized.
            if (!inState(ST_SEEKING))
            {
               setState(ST_SEEKING);
            }
         }
      }
   }

   /**
    * Sets the label to correspond to the time given. We use internal caching of
    * the last label so as to not do unnecessary heavy-weight updates to the GUI
    * object.
    * 
    * @param millis
    *           the time in milliseconds
    */
   protected void setLabel(long millis)
   {
      // Don't update if it isn't necessary
      long sec = millis / 1000;
      if (sec == lastLabel)
      {
         return;
      }
      lastLabel = sec;

      // Calculate hours, minutes, seconds
      int hrs = (int) (sec / 3600);
      sec -= hrs * 3600;
      int min = (int) (sec / 60);
      sec -= min * 60;

      // Update the label
      StringBuffer buf = new StringBuffer();
      boolean empty = true;
      if (hrs > 0)
      {
         if (hrs < 10)
         {
            buf.append(' ');
         }
         buf.append(hrs);
         buf.append(':');
         empty = false;
      }
      else
      {
         buf.append("   ");
      }
      if (min < 10)
      {
         if (empty)
         {
            buf.append(' ');
         }
         else
         {
            buf.append('0');
         }
      }
      buf.append(min);
      buf.append(':');
      if (sec < 10)
      {
         // append(int) with 0 adds the digit "0" as the leading zero of the seconds.
         buf.append(0);
      }
      buf.append(sec);
      label.setText(buf.toString());
   }

   /**
    * Return a new session client appropriate for the module use.
    * 
    * @return a new <code>PlaybackClient</code>
    */
   public Client getSessionClient()
   {
      return new PlaybackClient();
   }

   /**
    * Tracks which objects want time compression suspended. Compression stays off while the set is
    * non-empty.
    */
   class TimeAPI
      implements PlaybackTimeAPI
   {
      /** The set of objects requesting suspension */
      private HashSet requestors = new HashSet();

      /**
       * Obtain the tier at which this <code>API</code> prefers to be
       * registered.
       * 
       * @return the pre-determined tier for the playback time API
       */
      public byte getTier()
      {
         return 32;
      }

      /**
       * Obtain the name of this <code>API</code> provider. This name
       * identifies the provider in debugging and informative messages.
       * 
       * @return the local name to attached to identify this provider
       */
      public String getProvider()
      {
         return "Player";
      }

      /**
       * This method adds one suspension request for the provided requesting
       * <code>Object</code>. If this is the first request for any object,
       * then compression will actually change from enabled to disabled.
       * Duplicate requests from the same object are ignored.
       * 
       * @param obj
       *           the object requesting suspension
       */
      public void suspendTimeCompression(Object obj)
      {
         // If we're going from unsuspended --> suspended, we need to issue
         // a request to the client to change its state accordingly.
         boolean susp = false;
         synchronized (this)
         {
            // Emptiness is tested before the add, so only the first requestor into an empty set
            // disables compression. A repeated request from the same object changes nothing.
            susp = requestors.isEmpty();
            if (!requestors.contains(obj))
            {
               requestors.add(obj);
            }
         }
         if (susp)
         {
            client.setCompressionEnabled(false);
         }
      }

      /**
       * This method removes one suspension request for the provided requesting
       * <code>Object</code>. If this request was the final one, then
       * compression will actually change from disabled to enabled. If there is
       * not a suspension request for the given object, this method has no
       * effect.
       * 
       * @param obj
       *           the object requesting suspension
       */
      public void resumeTimeCompression(Object obj)
      {
         // If we're going from suspend --> unsuspended, we need to issue a
         // request to the client to change its state accordingly.
         boolean res = false;
         synchronized (this)
         {
            // remove returns false for an object that never asked, so compression is re-enabled
            // only when a registered requestor leaves the set empty.
            res = requestors.remove(obj);
            res = res && requestors.isEmpty();
         }
         if (res)
         {
            client.setCompressionEnabled(true);
         }
      }

      /**
       * Reset the request suspension list and enable compression.
       */
      void reset()
      {
         synchronized (this)
         {
            requestors.clear();
         }
         // Compression is re-enabled even when no suspension was active.
         client.setCompressionEnabled(true);
      }
   }
}
