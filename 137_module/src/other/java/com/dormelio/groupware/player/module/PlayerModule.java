package com.dormelio.groupware.player.module;

import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.SessionModule;
import com.dormelio.groupware.imps.PlaybackTimeAPI;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.jinx.client.PlaybackClient;
import com.dormelio.jinx.client.PlaybackEvent;
import com.dormelio.jinx.client.PlaybackListener;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;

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
 * The playback controller module.
 *
 */
public class PlayerModule
   extends ModuleAdapter
   implements SessionModule, ConnectionListener, ItemListener,
      PlaybackListener, ChangeListener
{
   /**
    * ResourceManager within which all translatable strings in this module
    * should be resolved.
    */
   I18n i18n = new I18n(this);

   /** What rate should non-changing operations run at */
   public static final float LINEAR_RATE = 1.0f;

   /** What rate should fast-forward run at */
   public static final float FAST_RATE = 8.0f;

   /** What is the playback rate for seeking to a position */
   public static final float SEEK_RATE = 10000.0f;

   /**
    * ST_RESYNC is set only internally, while a finished seek is switched to paused.
    */
   public static final byte ST_STOPPED = 0;
   public static final byte ST_PLAYING = 1;
   public static final byte ST_PAUSED = 2;
   public static final byte ST_FAST_FWD = 3;
   public static final byte ST_SEEKING = 4;
   public static final byte ST_RESYNC = 5;

   // Cached reference to the containing application frame, if available.
   Frame appFrame = null;

   // UI components:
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

   // Set while a state change is applied, so the resulting UI events are ignored:
   volatile boolean recursive = false;

   // The playback URL, if specified on the command line
   URL url = null;

   // What is the time in seconds that the last label update reflected. Used
   // to skip redundant label updates.
   long lastLabel = -1;
   //
   byte state = ST_STOPPED;
   /**
    * Set by configure and cleared by unconfigure. stop() is the only caller here that checks it
    * for null.
    */
   PlaybackClient client = null;
   //
   TimeAPI timeApi = new TimeAPI();

   /**
    * Exposes the time compression feature by wrapping it in an IMPS API.
    */
   class TimeAPI implements PlaybackTimeAPI {
      /**
       * Tokens of the requestors that currently suspend compression.
       */
      private HashSet requestors = new HashSet();

      /**
       * Gets the priority tier to use for this provider.
       *
       * @return The tier
       */
      public byte getTier() {
         return 32;
      }

      /**
       * Gets a string that uniquely identifies the capability provider.
       *
       * @return The provider string
       */
      public String getProvider() {
         return "Player";
      }

      /**
       * Suspends the module's time compression while active.
       *
       * @param requestor The token associated with the suspension request
       */
      public void suspendTimeCompression(Object requestor) {
         boolean susp = false;
         synchronized (this) {
            // Read before the add, so this is true only when no suspension was outstanding. Only
            // the first of several requestors turns compression off. Adding a token that is
            // already present changes nothing.
            susp = requestors.isEmpty();

            if (!requestors.contains(requestor)) {
               requestors.add(requestor);
            }
         }

         // The client call is made outside the lock.
         if (susp) {
            client.setCompressionEnabled(false);
         }
      }

      /**
       * Resumes the module's time compression after a previous suspension
       * request.
       *
       * @param requestor The token associated with the suspension request
       */
      public void resumeTimeCompression(Object requestor) {
         boolean res = false;
         synchronized (this) {
            // remove is false for a token that was never added. An unknown or repeated resume
            // therefore never turns compression on; only removing the last outstanding token does.
            res = requestors.remove(requestor);
            res = res && requestors.isEmpty();
         }

         if (res) {
            client.setCompressionEnabled(true);
         }
      }

      /**
       * Resets the time API to its default state of unsuspended, including
       * clearing all requestors.
       */
      void reset() {
         synchronized (this) {
            requestors.clear();
         }

         // Runs whether or not anything was suspended.
         client.setCompressionEnabled(true);
      }
   }

   /**
    * Builds the player controls.
    */
   public PlayerModule()
   {
      super("player");

      // Register this module with the version manager.
      VersionManager.getInstance().registerComponent(this);
      //
      stopIcon = i18n.getIcon("PlayerModule.stopIcon");
      playIcon = i18n.getIcon("PlayerModule.playIcon");
      fastIcon = i18n.getIcon("PlayerModule.fastIcon");
      pauseIcon = i18n.getIcon("PlayerModule.pauseIcon");
      //
      stopBtn = new JToggleButton(stopIcon);
      playBtn = new JToggleButton(playIcon);
      fastBtn = new JToggleButton(fastIcon);
      pauseBtn = new JToggleButton(pauseIcon);
      //
      stopMenu = new JRadioButtonMenuItem(i18n.getString("PlayerModule.stopMenu"));
      playMenu = new JRadioButtonMenuItem(i18n.getString("PlayerModule.playMenu"));
      fastMenu = new JRadioButtonMenuItem(i18n.getString("PlayerModule.fastMenu"));
      pauseMenu = new JRadioButtonMenuItem(i18n.getString("PlayerModule.pauseMenu"));
      //
      stopBtn.setToolTipText(i18n.getString("PlayerModule.stopTip"));
      playBtn.setToolTipText(i18n.getString("PlayerModule.playTip"));
      fastBtn.setToolTipText(i18n.getString("PlayerModule.fastTip"));
      pauseBtn.setToolTipText(i18n.getString("PlayerModule.pauseTip"));
      //
      stopMenu.setToolTipText(i18n.getString("PlayerModule.stopTip"));
      playMenu.setToolTipText(i18n.getString("PlayerModule.playTip"));
      fastMenu.setToolTipText(i18n.getString("PlayerModule.fastTip"));
      pauseMenu.setToolTipText(i18n.getString("PlayerModule.pauseTip"));
      //
      stopBtn.setPreferredSize(new Dimension(28, 28));
      playBtn.setPreferredSize(new Dimension(28, 28));
      fastBtn.setPreferredSize(new Dimension(28, 28));
      pauseBtn.setPreferredSize(new Dimension(28, 28));
      //
      stopBtn.setSelected(true);
      // The initial selection matches ST_STOPPED. Pause stays disabled until play or fast-forward
      // is chosen.
      stopMenu.setSelected(true);
      //
      pauseBtn.setEnabled(false);
      pauseMenu.setEnabled(false);
      //
      toolGroup.add(stopBtn);
      // Each group keeps at most one selection. The toolbar and menu groups are separate, and
      // setState selects in both so they stay in step.
      toolGroup.add(playBtn);
      toolGroup.add(fastBtn);
      toolGroup.add(pauseBtn);
      //
      menuGroup.add(stopMenu);
      menuGroup.add(playMenu);
      menuGroup.add(fastMenu);
      menuGroup.add(pauseMenu);
      //
      stopBtn.addItemListener(this);
      // Buttons and menu items all report to itemStateChanged.
      playBtn.addItemListener(this);
      fastBtn.addItemListener(this);
      pauseBtn.addItemListener(this);
      //
      stopMenu.addItemListener(this);
      playMenu.addItemListener(this);
      fastMenu.addItemListener(this);
      pauseMenu.addItemListener(this);
      //
      panel = new JPanel();
      panel.setLayout(layout);
      label = new JLabel("    0:00");
      //
      slider = new PlaybackSlider();
      slider.setPreferredSize(new Dimension(250, 14));
      slider.setModel(model);
      model.addChangeListener(this);
      //
      panel.add(label);
      panel.add(slider);
      //
      // Register the UI components:
      registerModuleType(3);
      // Toolbar controls
      registerInterfaceItem(2, 8, stopBtn);
      registerInterfaceItem(2, 8, playBtn);
      registerInterfaceItem(2, 8, fastBtn);
      registerInterfaceItem(2, 8, pauseBtn);
      // Menu controls
      registerInterfaceItem(1, 8, stopMenu);
      registerInterfaceItem(1, 8, playMenu);
      registerInterfaceItem(1, 8, fastMenu);
      registerInterfaceItem(1, 8, pauseMenu);
   }

   /**
    * Configures this outside of any particular conference.
    *
    * @throws ModuleInapplicableException Always thrown; this module
    *       cannot be used outside of a conference.
    */
   public void configure()
      throws ModuleInapplicableException
   {
      // Always thrown.
      throw new ModuleInapplicableException
         ("The " + getClass().getName() +
            " module is irrelevant outside of a conference.");
   }


   /**
    * Configures this module prior to joining a conference.
    *
    * @param theClient The actual collaborative client.
    * @param top The app frame.
    */
   public void configure(Client theClient, Frame top)
   {
      appFrame = top;
      // The cast expects the kind of client built by getSessionClient; any other Client type
      // throws ClassCastException.
      client = (PlaybackClient) theClient;

      // Provide the playback time API.
      Imps.provideAPI(PlaybackTimeAPI.class, timeApi);

      // Add connection listener:
      client.addConnectionListener(this);
   }

   /**
    * Unconfigures this module.
    */
   public void unconfigure()
   {
      // The guard allows unconfigure without a prior configure. The API is revoked either way.
      if (client != null) {
         client.removeConnectionListener(this);
      }

      // Remove API.
      Imps.revokeAPI(PlaybackTimeAPI.class, timeApi);


      appFrame = null;
      client = null;
   }


   /**
    * Returns whether this module is configured for a client.
    *
    * @return configuration state for this module.
    */
   public boolean isConfigured()
   {
      return client != null;
   }


   /**
    * Satisfies {@link com.dormelio.groupware.ModuleAdapter}
    * abstract method.
    *
    * @return Panel holding the time label and playback slider
    */
   public Component getComponent()
   {
      return panel;
   }

   /**
    * Entry point for state change requests (and only those requests).
    *
    * @param newState - the new <code>State</code>.
    */
   private void setState(byte newState)
   {
      // Nothing to do if already in the requested state:
      if (inState(newState)) {
         // A repeated request returns before recursive is raised, so nothing changes, not even the
         // buttons.
         return;
      }

      // Raised before any button or menu item is touched, so the item events fired by setSelected
      // and setEnabled below are dropped in itemStateChanged. The finally block lowers it again on
      // every exit, including the early returns.
      recursive = true;
      Debug.lockEnter(this, "setState", null, this);
      try {
         // Java monitors are reentrant, so the nested setState calls from the seeking and resync
         // cases re-enter this lock on the same thread.
         synchronized (this) {
            // While seeking, only stop and resync requests are honoured.
            if (state == PlayerModule.ST_SEEKING &&
               (newState != PlayerModule.ST_STOPPED &&
                  newState != PlayerModule.ST_RESYNC)) {
               // Any request other than stop or resync is dropped while seeking; the finally block
               // still runs.
               return;
            } else {
               // Leaving the stopped state always starts from a reset app and a cleared time API,
               // which forgets all suspensions and turns compression back on.
               if (state == ST_STOPPED) {
                  timeApi.reset();
                  app.reset();
               }
               switch (newState) {
                  case ST_STOPPED:
                     client.stop();
                     client.setRate(LINEAR_RATE);
                     model.setDesiredTime(0);
                     // Reset back to normal playback-style buffering.
                     app.setNonLinear(false);

                     // Fix the buttons:
                     stopBtn.setSelected(true);
                     stopMenu.setSelected(true);
                     pauseBtn.setEnabled(false);
                     pauseMenu.setEnabled(false);
                     break;
                  case ST_PLAYING:
                     // Toggle the buttons:
                     pauseBtn.setEnabled(true);
                     pauseMenu.setEnabled(true);
                     playBtn.setSelected(true);
                     playMenu.setSelected(true);

                     // Reset back to normal playback-style buffering.
                     app.setNonLinear(false);

                     // Go:
                     client.setRate(LINEAR_RATE);
                     client.play();
                     break;
                  case ST_PAUSED:
                     // Toggle the buttons:
                     pauseBtn.setSelected(true);
                     pauseMenu.setSelected(true);

                     // Hit the brakes:
                     client.pause();
                     client.setRate(LINEAR_RATE);

                     // Switch off non-linear mode.
                     app.setNonLinear(false);
                     break;
                  case ST_FAST_FWD:
                     // Toggle the buttons:
                     pauseBtn.setEnabled(true);
                     pauseMenu.setEnabled(true);
                     fastBtn.setSelected(true);
                     fastMenu.setSelected(true);

                     // Play at the fast rate.
                     client.play();
                     client.setRate(FAST_RATE);

                     // Non-linear play mode.
                     app.setNonLinear(true);
                     break;
                  case ST_SEEKING:
                     // From stopped, a seek first passes through playing so that the buttons,
                     // buffering and client play state are set up. The nested call records
                     // ST_PLAYING before this case goes on.
                     if (state == ST_STOPPED) {
                        // Start playing first.
                        setState(ST_PLAYING);
                     }

                     // Now go.
                     client.play();

                     // Non-linear play mode.
                     app.setNonLinear(true);
                     client.setRate(SEEK_RATE);
                     break;
                  // ST_RESYNC is a brief state. It is written here only so that the nested
                  // ST_PAUSED request gets past the seeking check above. The return then skips the
                  // final assignment, so the state stays ST_PAUSED as recorded by the nested call.
                  case ST_RESYNC:
                     // Ignore if we aren't seeking.
                     if (state != ST_SEEKING) {
                        // Outside of seeking the client is left alone, but the assignment below
                        // still records ST_RESYNC as the state.
                        break;
                     }

                     // Go to paused state...
                     state = ST_RESYNC;
                     setState(ST_PAUSED);

                     // ...and bail early.
                     return;
               }
               //
               // Finally, record the state change:
               state = newState;
            }
         }
      } finally {
         Debug.lockLeave(this, "setState", null, this);

         // Release interface lock.
         recursive = false;
      }
   }


   private boolean inState(byte state_)
   {
      Debug.lockEnter(this, "inState", null, this);
      boolean res = false;
      synchronized (this) {
         res = state == state_;
      }
      Debug.lockLeave(this, "inState", null, this);

      return (res);
   }

   /**
    * Maps toolbar and menu selection events to state changes.
    *
    * @param e toolbar or menu selection event
    */
   public void itemStateChanged(ItemEvent e)
   {
      // Events raised while setState updates the controls are dropped through recursive, so a
      // programmatic selection never feeds back into a second state change.
      Object src = e.getSource();
      //
      if (recursive) {
         // This is one initiated on this side:
         return;
      }
      //
      if (e.getStateChange() != ItemEvent.SELECTED) {
         // Only the newly selected control matters. The DESELECTED event that the ButtonGroup
         // fires for the previous control is ignored.
         return;
      }

      // GUI to state mapping:

      // Stop mapping - both menu and button.
      if (src == stopBtn || src == stopMenu) {
         setState(ST_STOPPED);
      }
      // Play mapping - both menu and button.
      else if (src == playBtn || src == playMenu) {
         setState(ST_PLAYING);
      }
      // Fast mapping - both menu and button.
      else if (src == fastBtn || src == fastMenu) {
         setState(ST_FAST_FWD);
      }
      // Pause mapping - both menu and button.
      else if (src == pauseBtn || src == pauseMenu) {
         setState(ST_PAUSED);
      }
      else {
         Debug.message(this, "itemStateChanged",
            "Unexpected event from " + src);
      }
   }


   /**
    * Returns the player to the stopped state on connection action 4.
    */
   public void connectionStatusChanged(ConnectionEvent e)
   {
      if (recursive) {
         return;
      }

      // Any other action is ignored, as are events arriving while setState runs.
      if (e.getAction() == 4) {
         setState(ST_STOPPED);
      }
   }

   /**
    * Detects the playback parameter and record the URL.
    *
    * @param arg Application arg string.
    * @param argIter Iterator over the remaining arguments.
    * @return <code>true</code> if the argument was the playback parameter.
    */
   public boolean checkArgument(String arg, Iterator argIter)
   {
      // The flag text comes from resources, and the following argument is consumed as the URL.
      if (arg.equals(i18n.getString("PlayerModule.playArg"))) {
         String urlString = null;
         // A flag with no following value is rejected.
         if (!argIter.hasNext()) {
            throw new IllegalArgumentException(
               i18n.getString("PlayerModule.partialPlayArg"));
         }
         // A malformed URL or a non-String element becomes an IllegalArgumentException. If next()
         // itself fails, urlString is still null in the message.
         try {
            urlString = (String) argIter.next();
            url = new URL(urlString);
         } catch (Exception e) {
            throw new IllegalArgumentException(
               i18n.getString("PlayerModule.badPlayArg",
                  urlString, e.getMessage()));
         }
         return true;
      } else {
         return false;
      }
   }

   /**
    * Starts playback of the URL given on the command line.
    */
   public void start()
   {
      // Without a URL the user sees a dialog and start fails before any state change.
      if (url == null) {
         JOptionPane.showMessageDialog(appFrame,
            i18n.getString("PlayerModule.noURL"),
            i18n.getString("PlayerModule.cantPlayTitle"),
            JOptionPane.ERROR_MESSAGE);
         throw new IllegalStateException();
      }

      // Access the media URL.
      try {
         client.play(url);
         // The listener is added only after play(url) returns, so a URL that fails leaves no
         // listener behind.
         client.addPlaybackListener(this);
      } catch (Exception e) {
         JOptionPane.showMessageDialog(appFrame,
            i18n.getString("PlayerModule.cantPlayURL",
               url, e.getMessage()),
            i18n.getString("PlayerModule.cantPlayTitle"),
            JOptionPane.ERROR_MESSAGE);
         throw new IllegalStateException();
      }

      // Reached only when the URL was accepted.
      setState(ST_PLAYING);
   }

   /**
    * Stops playback, if a client is configured.
    */
   public void stop()
   {
      if (client == null) {
         return;
      }

      setState(ST_STOPPED);
   }

   /**
    * On receiving status information from the <code>PlaybackClient</code>
    * update the duration and buffered states.
    *
    * @param e actual <code>PlaybackEvent</code> carrying state.
    */
   public void playbackStatus(PlaybackEvent e)
   {
      // Each value is pushed into the model only when it differs, so an unchanged status report
      // causes no model update.
      if (model.getDuration() != e.getPlaybackLength()) {
         model.setDuration(e.getPlaybackLength());
      }

      if (model.getBufferedTime() != e.getBufferedTo()) {
         model.setBufferedTime(e.getBufferedTo());
      }

      // Checked before this event's playing time is applied, so it sees the model as it was before
      // that update.
      if (inState(ST_SEEKING) && model.isSynchronized()) {
         // If we are seeking and we have reached the point we desire
         // then notify the setState code to resync and slow back down.
         setState(ST_RESYNC);
      }

      if (model.getPlayingTime() != e.getPlayingAt()) {
         model.setPlayingTime(e.getPlayingAt());
      }
   }

   /**
    * Handle change event from the playback slider model.  When the user
    * has finished moving the knob away from the playing position, the
    * playback is moved to the desired time.
    *
    * @param e slider model change event.
    */
   public void stateChanged(ChangeEvent e)
   {
      // The label follows the desired time on every model change, including while the knob is
      // dragged.
      setLabel(model.getDesiredTime());

      // Nothing happens while the knob is held, or when it already matches the playing position.
      if (model.isAdjusting() || model.isSynchronized()) {
         // Nothing will need to be adjusted.
         return;
      }

      long wanted = model.getDesiredTime();
      long actual = model.getPlayingTime();
      // A desired time below 1 ms stops the client directly, without setState, so the recorded
      // state and the buttons are unchanged.
      if (wanted < 1) {
         client.stop();
      } else {
         // Only a backward jump resets; a forward target is reached by playing at SEEK_RATE.
         if (wanted < actual) {
            // Reset the app, clearing the prior buffers.
            app.reset();
            // Reset the client, clearing cached data.
            client.reset();
         }
         if (!inState(ST_SEEKING)) {
            setState(ST_SEEKING);
         }
      }
   }

   /**
    * Sets the playback time label to the time indicated (presumably, the
    * current position of the model's knob).
    *
    * @param millis time in milliseconds to be indicated by the
    *       <code>JLabel</code>.
    */
   protected void setLabel(long millis)
   {
      // For example 3725000 ms gives sec 3725, then hrs 1, leaving 125 s, then min 2, leaving sec
      // 5.
      long sec = millis / 1000;
      // The label is rewritten only when the whole second changes.
      if (sec == lastLabel) {
         return;
      }

      lastLabel = sec;

      int hrs = (int) (sec / 3600);
      sec -= hrs * 3600;
      int min = (int) (sec / 60);
      sec -= min * 60;
      //
      StringBuffer buf = new StringBuffer();
      boolean empty = true;
      // The label keeps one width. Under an hour, three spaces take the place of the hours: 65000
      // ms gives "    1:05" and 3725000 ms gives " 1:02:05".
      if (hrs > 0) {
         if (hrs < 10) {
            buf.append(' ');
         }
         buf.append(hrs);
         buf.append(':');
         empty = false;
      } else {
         buf.append("   ");
      }
      //
      if (min < 10) {
         // Leading minutes are padded with a space; after hours they are padded with zero.
         if (empty) {
            buf.append(' ');
         } else {
            buf.append('0');
         }
      }
      buf.append(min);
      buf.append(':');
      if (sec < 10) {
         // Appends the int 0, which is the digit '0'.
         buf.append(0);
      }
      buf.append(sec);
      //
      label.setText(buf.toString());
   }

   /**
    * Creates or obtains a unique client instance for use in
    * constructing a new session.
    *
    * @return A newly created client instance, not connected to any
    *      session.
    */
   public Client getSessionClient()
   {
      // Use a player client:
      return new PlaybackClient();
   }
}
