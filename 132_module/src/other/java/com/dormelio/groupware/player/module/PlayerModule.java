package com.dormelio.groupware.player.module;

import com.dormelio.compatibility.CDialog;
import com.dormelio.compatibility.CFileChooser;
import com.dormelio.compatibility.GridBagConstraint;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.SessionModule;
import com.dormelio.groupware.StartupFailedException;
import com.dormelio.groupware.imps.PlaybackTimeAPI;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CMenu;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.swing.CPopupMenu;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.event.PopupGestureHandler;
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ConferenceName;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.jinx.VCRFile;
import com.dormelio.jinx.client.PlaybackClient;
import com.dormelio.jinx.client.PlaybackEvent;
import com.dormelio.jinx.client.PlaybackListener;
import com.dormelio.platform.Platform;
import com.dormelio.util.Base64;
import com.dormelio.util.DataChangeEvent;
import com.dormelio.util.DataChangeListener;
import com.dormelio.util.DataProvider;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nMessage;
import com.dormelio.util.RandomAccessURL;
import com.dormelio.util.StringUtils;
import com.dormelio.util.URLFillErrorEvent;
import com.dormelio.util.URLFillErrorListener;
import com.dormelio.util.VersionManager;
import com.dormelio.util.WorkerThread;
import com.dormelio.vclass.client.VClass;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.filechooser.FileFilter;

/**
 * Playback module that allows the user to control the playback of the recording.
 */
public class PlayerModule
      extends ModuleAdapter
      implements SessionModule, ConnectionListener, ItemListener, PlaybackListener, ActionListener, ChangeListener,
                 URLFillErrorListener
{
   public static final boolean SIMPLE_OBFUSCATE = true;

   I18n i18n = new I18n(this);

   /** Playback rate of normal playback */
   public static final float LINEAR_RATE = 1;

   /** Fast forward playback rate */
   public static final float FAST_RATE = 8;

   /** Seek playback rate */
   public static final float SEEK_RATE = 10 * 1000;

   /** Playback state is stopped */
   public static final byte ST_STOPPED = 0;

   /** Playback state is playing */
   public static final byte ST_PLAYING = 1;

   /** Playback state is paused */
   public static final byte ST_PAUSED = 2;

   /** Playback state is fast forward */
   public static final byte ST_FAST_FWD = 3;

   /** Playback state is seeking to the target time */
   public static final byte ST_SEEKING = 4;

   /** Playback state is resynchronizing after a seek */
   public static final byte ST_RESYNC = 5;

   /** Array of playback state names */
   private static final String[] STATE_NAMES = new String[] { "Stopped", "Playing", "Paused", "Fast Forward", "Seeking",
         "Resynchronizing" };

   /** Get the string name for the specified playback state */
   private static String getStateName(int state)
   {
      // Names are indexed by the ST_ values 0 to 5; anything outside that range gets a
      // placeholder.
      if (state >= 0 && state < STATE_NAMES.length)
         return STATE_NAMES[state];
      else
         return "*** UNKNOWN ***";
   }

   /**
    * This is the maximum number of predecessor or successors we can fit in a menu and still get them all on screen.
    */
   private static final int MAX_INDECIES_IN_MENU = 10;

   /**
    * The TimeAPI object implements the PlaybackTimeAPI which provides notification to other entities interested in the
    * playback status of the module.
    */
   class TimeAPI implements PlaybackTimeAPI
   {
      /** The list of suspension requestors for time compression */
      private HashSet requestors = new HashSet();

      /**
       * Returns false without registering when there is no client or no index provider yet, so the
       * caller can tell that it must try again later.
       */
      public boolean addDataChangeListener(DataChangeListener l)
      {
         if ((client == null) || (client.getRecordingIndexProvider() == null))
         {
            return false;
         }
         client.getRecordingIndexProvider().addDataChangeListener(l);
         return true;
      }

      public void removeDataChangeListener(DataChangeListener l)
      {
         if ((client == null) || (client.getRecordingIndexProvider() == null))
         {
            return;
         }
         client.getRecordingIndexProvider().removeDataChangeListener(l);
      }

      /** Gets the tier. */
      public byte getTier()
      {
         return 32;
      }

      /** Gets the provider name. */
      public String getProvider()
      {
         return i18n.getString(StringsProperties.PLAYERMODULE_TIMEAPI_PROVIDERPLAYER);
      }

      /** Clients call this to suspend time compression. */
      public void suspendTimeCompression(Object obj)
      {
         // Only the first requestor (the set going from empty to non-empty) disables compression,
         // and the client call is made outside the lock. The set holds each object once, so a
         // repeated request from the same object needs only one resume.
         boolean susp = false;
         synchronized (this)
         {
            susp = requestors.isEmpty();
            if (!requestors.contains(obj))
               requestors.add(obj);
         }

         if (susp)
         {
            // The field is copied to a local so that a concurrent unconfigure nulling "client"
            // cannot strike between the check and the call.
            PlaybackClient pbc = client;
            if (pbc != null)
               pbc.setCompressionEnabled(false);
         }
      }

      /** Clients call this when time compression may be resumed. */
      public void resumeTimeCompression(Object obj)
      {
         // Compression is re-enabled only when this call removed obj and left the set empty.
         // Resuming with an object that never suspended does nothing.
         boolean res = false;
         synchronized (this)
         {
            res = requestors.remove(obj);
            res = res && requestors.isEmpty();
         }

         // if the number of requestors has returned to zero, resume time compression
         if (res)
         {
            PlaybackClient pbc = client;
            if (pbc != null)
               pbc.setCompressionEnabled(true);
         }
      }

      /**
       * Get the current time where the start of the recording is time zero.
       * 
       * @return the current playback time as a delta from zero.
       */
      public long getPlayingTime()
      {
         return model.getPlayingTime();
      }

      /**
       * Get the total length of the current recording.
       * 
       * @return the total length in milliseconds
       */
      public long getDuration()
      {
         return model.getDuration();
      }

      /**
       * This drops every outstanding request and re-enables compression. setState calls it on
       * every transition out of ST_STOPPED.
       */
      void reset()
      {
         synchronized (this)
         {
            requestors.clear();
         }

         PlaybackClient pbc = client;
         if (pbc != null)
            pbc.setCompressionEnabled(true);
      }
   }

   /** The application frame */
   Frame appFrame = null;

   /** Icon used on the stop button */
   ImageIcon stopIcon;

   /** Icon used on the play button */
   ImageIcon playIcon;

   /** Icon used on the fast button */
   ImageIcon fastIcon;

   /** Icon used on the pause button */
   ImageIcon pauseIcon;

   /** Icon used on the skip next button */
   ImageIcon skipNextIcon;

   /** Icon used on the skip previous button */
   ImageIcon skipPrevIcon;

   /** Icon used on the index menu button */
   ImageIcon indexMenuIcon;

   /** The stop toolbar button (it is a toggle button) */
   JToggleButton stopBtn;

   /** The play toolbar button (it is a toggle button) */
   JToggleButton playBtn;

   /** The fast forward toolbar button (it is a toggle button) */
   JToggleButton fastBtn;

   /** The pause toolbar button (it is a toggle button). */
   JToggleButton pauseBtn;

   /** The skip next toolbar button. */
   JButton skipNextBtn;

   /** The skip previous toolbar button. */
   JButton skipPrevBtn;

   /** The index menu toolbar button. */
   JButton indexMenuBtn;

   /** An informational panel showing details on the current point in playback. */
   JLabel indexInfo;

   /** Current Time Label */
   JLabel label;

   /** The playback slider */
   PlaybackSlider slider;

   /** The label that displays the playback seek target time. */
   SeekTimeLabel seekTimeMsg;

   /** The throbber-like icon/message panel for waiting operations */
   WaitingStatus waitingStatus;

   /** The model that tracks waiting operations and state of the waiting panel. */
   WaitingStatusModel waitingModel;

   /** The data model for the slider */
   PlaybackSliderModel model;

   /** The stop menu toggle item */
   JCheckBoxMenuItem stopMenu;

   /** The play menu toggle item */
   JCheckBoxMenuItem playMenu;

   /** The fast menu toggle item */
   JCheckBoxMenuItem fastMenu;

   /** The pause menu toggle item. */
   JCheckBoxMenuItem pauseMenu;

   /** The skip next menu item. */
   JMenuItem skipNextMenu;

   /** The skip previous menu item. */
   JMenuItem skipPrevMenu;

   /** The show index dialog menu item (not a toggle item). */
   JMenuItem showIndexMenu;

   /** The popup menu containing the following three items. */
   JPopupMenu indexPopup;

   /** The playback-attached popup for jumping to past index entries. */
   JMenu predPopupItem;

   /** The playback-attached popup for jumping to future index entries. */
   JMenu succPopupItem;

   /** Menu item for pulling up the index dialog */
   JMenuItem showIndexPopupItem;

   /** The index dialog, created when first shown */
   IndexDialog indexDialog = null;

   /** The toolbar grouping of the tool actions */
   ButtonGroup toolGroup = new ButtonGroup();

   /** The menu grouping of the menu actions */
   ButtonGroup menuGroup = new ButtonGroup();

   /** Set while the state is being changed, so UI events caused by the change are ignored */
   volatile boolean recursive = false;

   /** The source for the playback stream */
   URL url = null;

   /**
    * The last label set, to avoid re-setting the label (and incurring
    * unnecessary work) when it hasn't changed but the desired time has
    */
   long lastLabel = -1;

   /** The time API implementation */
   TimeAPI timeApi = new TimeAPI();

   /**
    * The time of the last skip, which is used to detect repeated skipping ahead/back.
    */
   long lastSkipTime = 0;

   /**
    * The index we ended up on last time the user skipped, which is used to detect repeated, failed attemps at skipping
    * ahead/back.
    */
   int lastSkipIndex = Integer.MIN_VALUE;

   /** The current playback state */
   byte state = ST_STOPPED;

   /**
    * The previous playback state recorded when a seek sequence was started. This is used to remember which state the
    * module was in so that after the seek operation completes we can be restored to that state.
    */
   byte savedState = ST_STOPPED;

   /** The playback client */
   PlaybackClient client = null;

   /**
    * Whether playback of the recording has been started. State changes are ignored until then.
    */
   private boolean clientInit = false;

   /** Indicates the playback player control was started from a vcr file argument. */
   private boolean playerArgSupplied = false;

   /** Whether we pass the -playonce argument, which converts the player to a batch mode */
   private boolean playOnce = false;

   /** The data provider for the filtered index. */
   private FilteredIndexProvider filterer = null;

   /** The lock that prevents the provider double initialization */
   private final Object filtererLock = new Object();

   /**
    * A filter that passes only thinned out versions of the original index. This filter is applied last after the
    * text filter and ensures that two index entries that occur within 2 seconds of each other do not both show up.
    */
   private ContemporousIndexFilter dupeFilter = new ContemporousIndexFilter(2000);

   /**
    * A filter that passes only index entries matching the user's search text.
    */
   private TextMatchFilter textFilter = new TextMatchFilter();

   /** An ordered collection of {@link IndexFilter} objects used for creating the filterer */
   private ArrayList userFilters = new ArrayList();

   /**
    * Map from module intl string to loaded icon used so we don't fetch icons from the I18n repository constantly
    * during playback
    */
   private HashMap<I18nMessage, Icon> iconMap = new HashMap<I18nMessage, Icon>();

   /** The last index entry, which is used to detect when index information changes and label must be updated. */
   private int lastIdx = -1;

   /**
    * The last text in the playback player's info window, so it is not updated unless the text changed.
    */
   private String currentIndexInfoText = "";

   /**
    * The last icon used in the playback player's info window, so it is not updated unless the icon changed.
    */
   private Icon currentIndexInfoIcon = null;

   /** Construct the playback module */
   public PlayerModule()
   {
      super("player");
      VersionManager.getInstance().registerComponent(this);

      stopIcon = i18n.getIcon("PlayerModule.stopIcon");
      playIcon = i18n.getIcon("PlayerModule.playIcon");
      fastIcon = i18n.getIcon("PlayerModule.fastIcon");
      pauseIcon = i18n.getIcon("PlayerModule.pauseIcon");
      skipNextIcon = i18n.getIcon("PlayerModule.skipNextIcon");
      skipPrevIcon = i18n.getIcon("PlayerModule.skipPrevIcon");
      indexMenuIcon = i18n.getIcon("PlayerModule.indexMenuIcon");

      this.stopBtn = new JToggleButton(stopIcon);
      this.playBtn = new JToggleButton(playIcon);
      this.fastBtn = new JToggleButton(fastIcon);
      this.pauseBtn = new JToggleButton(pauseIcon);
      this.skipNextBtn = new JButton(skipNextIcon);
      this.skipPrevBtn = new JButton(skipPrevIcon);
      this.indexMenuBtn = new JButton(indexMenuIcon);
      this.indexInfo = new JLabel();

      this.stopMenu = new CCheckBoxMenuItem(i18n.getString(StringsProperties.PLAYERMODULE_STOPMENU));
      this.playMenu = new CCheckBoxMenuItem(i18n.getString(StringsProperties.PLAYERMODULE_PLAYMENU));
      this.fastMenu = new CCheckBoxMenuItem(i18n.getString(StringsProperties.PLAYERMODULE_FASTMENU));
      this.pauseMenu = new CCheckBoxMenuItem(i18n.getString(StringsProperties.PLAYERMODULE_PAUSEMENU));
      this.skipNextMenu = new CMenuItem(i18n.getString(StringsProperties.PLAYERMODULE_SKIPNEXTMENU));
      this.skipPrevMenu = new CMenuItem(i18n.getString(StringsProperties.PLAYERMODULE_SKIPPREVMENU));
      this.showIndexMenu = new CMenuItem(i18n.getString(StringsProperties.PLAYERMODULE_SHOWINDEXMENU));

      this.indexPopup = new CPopupMenu();
      this.predPopupItem = new CMenu(i18n.getString(StringsProperties.PLAYERMODULE_PREDPOPUPITEM));
      this.succPopupItem = new CMenu(i18n.getString(StringsProperties.PLAYERMODULE_SUCCPOPUPITEM));
      this.showIndexPopupItem = new CMenuItem(i18n.getString(StringsProperties.PLAYERMODULE_SHOWINDEXPOPUPITEM));

      stopBtn.setToolTipText(i18n.getString(StringsProperties.PLAYERMODULE_STOPTIP));
      playBtn.setToolTipText(i18n.getString(StringsProperties.PLAYERMODULE_PLAYTIP));
      fastBtn.setToolTipText(i18n.getString(StringsProperties.PLAYERMODULE_FASTTIP));
      pauseBtn.setToolTipText(i18n.getString(StringsProperties.PLAYERMODULE_PAUSETIP));
      skipNextBtn.setToolTipText(i18n.getString(StringsProperties.PLAYERMODULE_SKIPNEXTTIP));
      skipPrevBtn.setToolTipText(i18n.getString(StringsProperties.PLAYERMODULE_SKIPPREVTIP));
      indexMenuBtn.setToolTipText(i18n.getString(StringsProperties.PLAYERMODULE_INDEXMENUTIP));

      stopMenu.setToolTipText(i18n.getString(StringsProperties.PLAYERMODULE_STOPTIP));
      playMenu.setToolTipText(i18n.getString(StringsProperties.PLAYERMODULE_PLAYTIP));
      fastMenu.setToolTipText(i18n.getString(StringsProperties.PLAYERMODULE_FASTTIP));
      pauseMenu.setToolTipText(i18n.getString(StringsProperties.PLAYERMODULE_PAUSETIP));
      skipNextMenu.setToolTipText(i18n.getString(StringsProperties.PLAYERMODULE_SKIPNEXTTIP));
      skipPrevMenu.setToolTipText(i18n.getString(StringsProperties.PLAYERMODULE_SKIPPREVTIP));
      showIndexMenu.setToolTipText(i18n.getString(StringsProperties.PLAYERMODULE_SHOWINDEXTIP));

      predPopupItem.setToolTipText(i18n.getString(StringsProperties.PLAYERMODULE_PREDPOPUPTIP));
      succPopupItem.setToolTipText(i18n.getString(StringsProperties.PLAYERMODULE_SUCCPOPUPTIP));
      showIndexPopupItem.setToolTipText(i18n.getString(StringsProperties.PLAYERMODULE_SHOWINDEXPOPUPTIP));

      RollOverBehavior.install(stopBtn, false);
      RollOverBehavior.install(playBtn, false);
      RollOverBehavior.install(fastBtn, false);
      RollOverBehavior.install(pauseBtn, false);
      RollOverBehavior.install(skipNextBtn, false);
      RollOverBehavior.install(skipPrevBtn, false);
      RollOverBehavior.install(indexMenuBtn, false);

      stopBtn.setPreferredSize(new Dimension(18, 18));
      playBtn.setPreferredSize(new Dimension(18, 18));
      fastBtn.setPreferredSize(new Dimension(18, 18));
      pauseBtn.setPreferredSize(new Dimension(18, 18));
      skipNextBtn.setPreferredSize(new Dimension(18, 18));
      skipPrevBtn.setPreferredSize(new Dimension(18, 18));
      indexMenuBtn.setPreferredSize(new Dimension(18, 18));

      // Initial Button States
      stopBtn.setSelected(true);
      // Playback starts stopped, with pause disabled because there is nothing to pause.
      stopMenu.setSelected(true);
      pauseBtn.setEnabled(false);
      pauseMenu.setEnabled(false);

      // Button Grouping (menu grouping parallels tool grouping)
      toolGroup.add(stopBtn);
      // Each group keeps exactly one of stop, play, fast and pause selected; updateUIState selects
      // the one matching the new state.
      toolGroup.add(playBtn);
      toolGroup.add(fastBtn);
      toolGroup.add(pauseBtn);

      menuGroup.add(stopMenu);
      menuGroup.add(playMenu);
      menuGroup.add(fastMenu);
      menuGroup.add(pauseMenu);

      // register action listeners
      stopBtn.addItemListener(this);
      // The toggles use item listeners and react only to selection; the skip buttons are plain
      // buttons with action listeners.
      playBtn.addItemListener(this);
      fastBtn.addItemListener(this);
      pauseBtn.addItemListener(this);
      skipNextBtn.addActionListener(this);
      skipPrevBtn.addActionListener(this);

      // Make both the index menu button and the info label bring up the index
      // 'drop-down' menu
      PopupGestureHandler popupHandler = new PopupGestureHandler(indexPopup, 1);
      indexMenuBtn.addMouseListener(popupHandler);
      indexInfo.addMouseListener(popupHandler);

      // Make font of label a little smaller
      Font f = indexInfo.getFont();
      // The font shrinks by 2 points but never below 10. Example: 12 pt becomes 10, and 11 pt also
      // becomes 10.
      if (Platform.getOS() == 202)
        f = new Font(f.getName(), Font.PLAIN, Math.max(10, f.getSize() - 2));
      else
        f = f.deriveFont(Font.PLAIN, Math.max(10, f.getSize2D() - 2));
      indexInfo.setFont(f);

      indexPopup.addPopupMenuListener(new PopupMenuListener()
      {
         /**
          * When the index popup menu is going to be displayed, populate the predecessors and successors menus with
          * items that will cause playback to jump to the desired index entry.
          */
         public void popupMenuWillBecomeVisible(PopupMenuEvent ev)
         {
            // When playback is stopped, both submenus stay empty and disabled.
            boolean playing = !inState(ST_STOPPED);

            // Clean out old items
            predPopupItem.removeAll();
            succPopupItem.removeAll();

            // Assume worst
            predPopupItem.setEnabled(false);
            succPopupItem.setEnabled(false);

            // If playback is not stopped then we can setup the
            // predecessors and successors menus with seek-to commands
            if (playing)
            {
               // obtain the index, the current time, and the index entry closest to it
               VCRFile.IndexEntry[] index = getFilteredIndex();
               long curTime = model.getPlayingTime();
               // findClosest may return -1 (start closest or negative time) or index.length (end
               // closest). Those cases are handled before the entry's time is read.
               int curIdx = findClosest(index, curTime, model.getDuration());

               // prevIdx -1 and nextIdx index.length stand for "no predecessors" and "no
               // successors", so the loops below add nothing in those cases.
               int prevIdx = -1;
               int nextIdx = index.length;
               int count = 0;

               // Work out where the predecessors end and the successors begin
               // relative to the closest index entry.
               if (curIdx < 0)
                  nextIdx = 0;
               else if (curIdx >= index.length)
                  prevIdx = index.length - 1;
               else
               {
                  // Entries within 500 ms either side of the playing time count as the current
                  // position and go in neither submenu. Example: entry curIdx at 10,000 with
                  // curTime 10,300 gives prev = curIdx - 1 and next = curIdx + 1.
                  if ((curTime < (index[curIdx].getTime() - 500)))
                  {
                     // it is ahead of the current index
                     prevIdx = curIdx - 1;
                     nextIdx = curIdx;
                  }
                  else if ((curTime > (index[curIdx].getTime() + 500)))
                  {
                     // it is passed the current index
                     prevIdx = curIdx;
                     nextIdx = curIdx + 1;
                  }
                  else
                  {
                     // it is conteporous to the current index
                     prevIdx = curIdx - 1;
                     nextIdx = curIdx + 1;
                  }

                  // keep the indices within range
                  if (prevIdx >= index.length)
                     prevIdx = index.length - 1;
                  if (nextIdx < 0)
                     nextIdx = 0;
               }

               // Add the first set of predecessors to allow seek-to operations
               for (int ix = prevIdx; ix >= 0; ix--, count++)
               {
                  // At most MAX_INDECIES_IN_MENU items per submenu, nearest first, so the menu
                  // still fits on screen.
                  if (count >= MAX_INDECIES_IN_MENU)
                     break;

                  // Get the index entry to construct a menu item for and then add the
                  // item to the menu
                  VCRFile.IndexEntry entry = index[ix];
                  JMenuItem item = createIndexMenuItem(entry);
                  item.addActionListener(new ActionListener()
                  {
                     public void actionPerformed(ActionEvent ev)
                     {
                        // Choosing an item only sets the desired time; stateChanged then starts
                        // the seek, resetting the client first if the target is behind the playing
                        // time.
                        model.setDesiredTime(entry.getTime());
                     }
                  });
                  item.setToolTipText("PlayerModule.seekToIndexItemTip");
                  predPopupItem.add(item);
               }
               // A submenu is enabled only if it received at least one item.
               predPopupItem.setEnabled(count > 0);

               // Add the successor entries in ascending order, whereas the
               // predecessors were added in descending order
               count = 0;
               // Successors are listed in ascending order and predecessors in descending order, so
               // both start next to the current position.
               for (int ix = nextIdx; ix < index.length; ix++, count++)
               {
                  if (count >= MAX_INDECIES_IN_MENU)
                     break;

                  // Get the index entry to construct a menu item for and then add the
                  // item to the menu
                  VCRFile.IndexEntry entry = index[ix];
                  JMenuItem item = createIndexMenuItem(entry);
                  item.addActionListener(new ActionListener()
                  {
                     public void actionPerformed(ActionEvent ev)
                     {
                        model.setDesiredTime(entry.getTime());
                     }
                  });
                  item.setToolTipText("PlayerModule.seekToIndexItemTip");
                  succPopupItem.add(item);
               }
               succPopupItem.setEnabled(count > 0);
            }
         }

         /**
          * Called to inform us that the popup menu is no longer on the screen. Nothing to do.
          */
         public void popupMenuWillBecomeInvisible(PopupMenuEvent ev)
         {
         }

         /**
          * Called when the popup menu is canceled. Nothing to do.
          */
         public void popupMenuCanceled(PopupMenuEvent ev)
         {
         }
      });

      // register action listeners
      stopMenu.addItemListener(this);
      playMenu.addItemListener(this);
      fastMenu.addItemListener(this);
      pauseMenu.addItemListener(this);
      skipNextMenu.addActionListener(this);
      skipPrevMenu.addActionListener(this);
      showIndexMenu.addActionListener(this);
      showIndexPopupItem.addActionListener(this);

      // Slider stuff
      label = new JLabel("    0:00");
      slider = new PlaybackSlider();
      slider.setToolTipText(i18n.getString(StringsProperties.PLAYERMODULE_SLIDERTIP));
      slider.setPreferredSize(new Dimension(250, 14));
      // The slider's model drives stateChanged, both for the time label and for starting seeks.
      model = slider.getModel();
      model.addChangeListener(this);

      // seek target time label
      seekTimeMsg = new SeekTimeLabel();
      // A separate SeekTimeModel listens to the same slider model and feeds the seek-time label.
      SeekTimeModel stm = new SeekTimeModel();
      stm.addSeekTimeListener(new SeekTimeListenerImpl(seekTimeMsg));
      model.addChangeListener(stm);

      // Add Toolbar Buttons
      Box buttonPane = Box.createHorizontalBox();
      buttonPane.add(skipPrevBtn);
      buttonPane.add(stopBtn);
      buttonPane.add(playBtn);
      buttonPane.add(pauseBtn);
      buttonPane.add(fastBtn);
      buttonPane.add(skipNextBtn);
      buttonPane.add(Box.createHorizontalStrut(6));
      buttonPane.add(new JSeparator(JSeparator.VERTICAL));
      buttonPane.add(Box.createHorizontalStrut(3));
      buttonPane.add(indexInfo);
      buttonPane.add(indexMenuBtn);
      buttonPane.add(new JSeparator(JSeparator.VERTICAL));

      // Add actions to the index popup menu
      indexPopup.add(predPopupItem);
      indexPopup.add(succPopupItem);
      indexPopup.addSeparator();
      indexPopup.add(showIndexPopupItem);

      JPanel sliderPane = new JPanel(new BorderLayout());
      sliderPane.add(label, BorderLayout.WEST);
      sliderPane.add(slider, BorderLayout.CENTER);
      sliderPane.add(seekTimeMsg, BorderLayout.EAST);

      JPanel panel = new JPanel(new BorderLayout());
      panel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));
      panel.add(buttonPane, BorderLayout.WEST);
      panel.add(sliderPane, BorderLayout.CENTER);

      // Disable controls until a playback is opened
      setControlsEnabled(false);

      // Register player module widgets
      registerModuleType(1);
      registerTitleAndMnemonic(i18n.getString(StringsProperties.PLAYERMODULE_TITLE));
      registerInterfaceItem(8, 9, panel);
      registerInterfaceItem(1, 9, stopMenu);
      registerInterfaceItem(1, 9, playMenu);
      registerInterfaceItem(1, 9, fastMenu);
      registerInterfaceItem(1, 9, pauseMenu);
      registerInterfaceItem(1, 9, skipNextMenu);
      registerInterfaceItem(1, 9, skipPrevMenu);
      registerInterfaceItem(1, 9, new JSeparator());
      registerInterfaceItem(1, 9, showIndexMenu);

      PropertyChangeListener pcl = new PropertyChangeListener()
      {
         public void propertyChange(PropertyChangeEvent ev)
         {
            if (PlayerDebug.OBFUSCATE_NAMES.show() && client != null)
            {
               client.setObfuscatingNames();
               ClientInfo.setObfuscator(new NameToRole());
            }
         }
      };
      PlayerDebug.OBFUSCATE_NAMES.addPropertyChangeListener(pcl);
   }

   /**
    * Enables or disables the playback controls.
    * 
    * @param enable if true then enables the component, otherwise false to disable.
    */
   private void setControlsEnabled(boolean enable)
   {
      skipPrevBtn.setEnabled(enable);
      stopBtn.setEnabled(enable);
      playBtn.setEnabled(enable);
      pauseBtn.setEnabled(enable);
      fastBtn.setEnabled(enable);
      skipNextBtn.setEnabled(enable);
      indexMenuBtn.setEnabled(enable);
      slider.setEnabled(enable);
      predPopupItem.setEnabled(enable);
      succPopupItem.setEnabled(enable);
      showIndexPopupItem.setEnabled(enable);
   }

   // -- SESSION MODULE INTERFACE -------------------------------------------

   public void configure() throws ModuleInapplicableException
   {
      // This always throws; the module applies only when configured with a client.
      throw new ModuleInapplicableException("The " + getClass().getName()
            + " module is irrelevant outside of a conference.");
   }

   public void configure(Client theClient, Frame top)
   {
      // The client must be a PlaybackClient, as supplied by getSessionClient; any other type
      // throws ClassCastException here.
      appFrame = top;
      client = (PlaybackClient) theClient;

      // Export the time API for session modules who may need playback info
      Imps.provideAPI(PlaybackTimeAPI.class, timeApi);

      // listen for the connection closing
      client.addConnectionListener(this);

      // Update the index info display whenever the recording index changes.
      DataProvider dp = client.getRecordingIndexProvider();
      // Without a provider at this point, the info label is refreshed only from playbackStatus.
      if (dp != null)
      {
         DataChangeListener dcl = new DataChangeListener()
         {
            public void dataChanged(DataChangeEvent ev)
            {
               updateIndexInfo();
            }
         };
         dp.addDataChangeListener(dcl);
      }
   }

   public void unconfigure()
   {
      // dispose of the client on a worker thread
      PlaybackClient toDispose = client;
      if (toDispose != null)
      {
         // The listener is removed before disposal, so connection events raised while the client
         // is disposed are not delivered here.
         toDispose.removeConnectionListener(this);

         // Disposal runs on its own thread, so the caller does not wait for it.
         Thread t = new WorkerThread("Playback Disposal")
         {
            public void run()
            {
               toDispose.dispose();
            }
         };
         t.start();
      }

      Imps.revokeAPI(PlaybackTimeAPI.class, timeApi);
      appFrame = null;
      client = null;
      // Clearing the filterer makes getFilterer build a fresh chain from the next client's index
      // provider.
      filterer = null;
   }

   public boolean isConfigured()
   {
      return client != null;
   }

   /**
    * Set the current state. When a seek is started the current state is saved, and it is restored once the seek has
    * resynchronized.
    * 
    * @param newState the new desired state, which should be one of the defined playback states
    */
   private void setState(byte newState)
   {
      // ignore UI events caused by this state change
      recursive = true;
      // The state field is read and written only under this object's monitor, and "recursive" is
      // set before taking it so that item events raised by the Swing updates below are ignored by
      // itemStateChanged. Rules: a request for the current state does nothing, every request is
      // dropped until clientInit is set, and from ST_SEEKING only ST_STOPPED or ST_RESYNC are
      // accepted. The method calls itself for ST_SEEKING from stopped and for ST_RESYNC; Java
      // monitors are reentrant, so the nested call runs under the same lock.
      Debug.lockEnter(this, "setState", null, this);
      try
      {
         // ensure operation is atomic
         synchronized (this)
         {
            // go no further if the state did not change
            if (state == newState)
               return;

            // State changes are ignored until playback has been started.
            if (!clientInit)
               return;

            if (PlayerDebug.STATE_CHANGE.show())
            {
               Debug.message(this, "setState",
                     "old=" + state + "=" + getStateName(state) + " new=" + newState + "=" + getStateName(newState)
                           + " time=" + model.getPlayingTime() + "=>" + model.getDesiredTime() + "/"
                           + model.getDuration() + " sync=" + model.isSynchronized() + " adj=" + model.isAdjusting());
            }

            // While seeking, only stopping or resynchronizing is allowed.
            if ((state == ST_SEEKING) && (newState != ST_STOPPED) && (newState != ST_RESYNC))
            {
               if (PlayerDebug.STATE_CHANGE.show())
                  Debug.message(this, "setState", "Invalid transition from " + getStateName(state));
               return;
            }

            // Clear the time API's suspension set
            if (state == ST_STOPPED)
               timeApi.reset();

            // update tool and menu states
            Runnable uiUpdater = new Runnable()
            {
               public void run()
               {
                  updateUIState(newState);
               }
            };
            Debug.swingInvokeOnEventThread(uiUpdater);

            // process the actions corresponding to each transition
            PlaybackClient pbClient = client;
            // The state field still holds the previous state throughout this switch and is
            // assigned only at the end, so every "state ==" test below refers to the state being
            // left.
            switch (newState)
            {
               // Stopping the playback stops the client and resets the desired time
               // to the start of the recording
               case ST_STOPPED:
                  if (pbClient != null)
                  {
                     pbClient.stop();
                     pbClient.setRate(LINEAR_RATE);
                  }
                  // When it fires a change, setDesiredTime(0) reaches stateChanged, which for a
                  // target below 1 ms only stops the client and never starts a seek.
                  model.setDesiredTime(0);
                  app.setNonLinear(false);
                  app.setSeeking(false);
                  break;

               // Playing restores the linear rate and starts the client
               case ST_PLAYING:
                  app.setNonLinear(false);
                  app.setSeeking(false);
                  if (pbClient != null)
                  {
                     // coming out of a resync, pause the client first
                     if (state == ST_RESYNC)
                        pbClient.pause();

                     pbClient.setRate(LINEAR_RATE);
                     pbClient.play();
                  }
                  break;

               // Pausing pauses the client at the linear rate
               case ST_PAUSED:
                  if (pbClient != null)
                  {
                     pbClient.pause();
                     pbClient.setRate(LINEAR_RATE);
                  }
                  app.setNonLinear(false);
                  app.setSeeking(false);
                  break;

               // Fast forward plays at the fast rate
               case ST_FAST_FWD:
                  if (pbClient != null)
                  {
                     pbClient.play();
                     pbClient.setRate(FAST_RATE);
                  }

                  app.setNonLinear(true);
                  app.setSeeking(false);
                  break;

               // Seeking plays at the seek rate until the model reports it is
               // synchronized with the desired time
               case ST_SEEKING:
                  // remember the state to return to once the seek completes
                  if ((state == ST_STOPPED) || (state == ST_PAUSED))
                     savedState = ST_PAUSED;
                  else
                     savedState = ST_PLAYING;

                  // From stopped, the nested call first moves the client and the state to PLAYING.
                  // This outer call then continues with the seek and stores ST_SEEKING at the end.
                  if (state == ST_STOPPED)
                     setState(ST_PLAYING);
                  if (pbClient != null)
                     pbClient.play();

                  app.setNonLinear(true);
                  app.setSeeking(true);

                  // The seek rate is applied after play(), so the client runs at SEEK_RATE (10,000
                  // times linear) until playbackStatus sees the model synchronized.
                  if (pbClient != null)
                     pbClient.setRate(SEEK_RATE);
                  break;

               // Once the seek has resynchronized, restore the state saved when the
               // seek began
               case ST_RESYNC:
                  // ST_RESYNC is transient when it follows a seek. The state is set to RESYNC
                  // first so that the nested call sees it (the ST_PLAYING branch then pauses the
                  // client before replaying). The return skips the final assignment, because the
                  // nested call has already stored savedState. Reached from any other state,
                  // RESYNC is simply stored.
                  if (state == ST_SEEKING)
                  {
                     state = ST_RESYNC;
                     setState(savedState);
                     return;
                  }
                  break;
            }

            state = newState;
         }
      }
      finally
      {
         Debug.lockLeave(this, "setState", null, this);
         // This runs on every exit, including the early returns inside the synchronized block, so
         // the flag cannot stay set.
         recursive = false;
      }
   }

   /**
    * Update the controls to reflect the new playback state. This only operates on the user-interface components.
    * 
    * @param uiState the new playback mode
    */
   private void updateUIState(byte uiState)
   {
      // We should only be accessing the UI from the Swing event thread
      if (!SwingUtilities.isEventDispatchThread())
      {
         // The call is logged with a stack trace, and the update still goes ahead.
         Debug.error(this, "updateUIState",
               "Invoked off Swing EDT: " + Debug.getStackTrace(new RuntimeException()));
      }

      // ST_RESYNC has no case and ST_SEEKING changes nothing, so during a seek the controls keep
      // showing the state that started it until savedState is posted.
      switch (uiState)
      {
         // set the playback button states to indicate playback has stopped
         case ST_STOPPED:
            stopBtn.setSelected(true);
            stopMenu.setSelected(true);
            pauseBtn.setEnabled(false);
            pauseMenu.setEnabled(false);
            skipNextBtn.setEnabled(false);
            skipNextMenu.setEnabled(false);
            skipPrevBtn.setEnabled(false);
            skipPrevMenu.setEnabled(false);
            break;

         // set the playback button states to indicate the playback has begun
         case ST_PLAYING:
            pauseBtn.setEnabled(true);
            pauseMenu.setEnabled(true);
            playBtn.setSelected(true);
            playMenu.setSelected(true);
            skipNextBtn.setEnabled(true);
            skipNextMenu.setEnabled(true);
            skipPrevBtn.setEnabled(true);
            skipPrevMenu.setEnabled(true);
            break;

         // set the playback mode to paused
         case ST_PAUSED:
            pauseBtn.setSelected(true);
            pauseMenu.setSelected(true);
            skipNextBtn.setEnabled(true);
            skipNextMenu.setEnabled(true);
            skipPrevBtn.setEnabled(true);
            skipPrevMenu.setEnabled(true);
            break;

         // set the playback button states to indicate fast forward
         case ST_FAST_FWD:
            pauseBtn.setEnabled(true);
            pauseMenu.setEnabled(true);
            fastBtn.setSelected(true);
            fastMenu.setSelected(true);
            skipNextBtn.setEnabled(true);
            skipNextMenu.setEnabled(true);
            skipPrevBtn.setEnabled(true);
            skipPrevMenu.setEnabled(true);
            break;

         // nothing to update while seeking
         case ST_SEEKING:
            break;
      }
   }

   /**
    * Checks if we are in the requested state.
    * 
    * @param test the state that we are checking for
    * @return true if we are in the requested state, false otherwise.
    */
   private boolean inState(byte test)
   {
      boolean match = false;
      // Reading under the same monitor as setState means this waits for a transition in progress
      // to finish.
      Debug.lockEnter(this, "inState", null, this);
      synchronized (this)
      {
         match = (state == test);
      }
      Debug.lockLeave(this, "inState", null, this);
      return match;
   }

   // ----- ItemListener implementation -----------

   /**
    * Handles calling the proper method when a button is activated.
    * 
    * @param e the ItemEvent
    */
   public void itemStateChanged(ItemEvent e)
   {
      Object src = e.getSource();

      // Ignore events caused by a state change in progress
      if (recursive)
         return;

      // A ButtonGroup also fires DESELECTED for the control losing its selection; only the newly
      // selected control drives a transition.
      if (e.getStateChange() != ItemEvent.SELECTED)
         return;

      if ((src == stopBtn) || (src == stopMenu))
         setState(ST_STOPPED);
      else if ((src == playBtn) || (src == playMenu))
         setState(ST_PLAYING);
      else if ((src == fastBtn) || (src == fastMenu))
         setState(ST_FAST_FWD);
      else if ((src == pauseBtn) || (src == pauseMenu))
         setState(ST_PAUSED);
      else
         Debug.message(this, "itemStateChanged", "Unexpected event from " + src);
   }

   // ----- ActionListener implementation -----------
   public void actionPerformed(ActionEvent e)
   {
      Object src = e.getSource();

      if ((src == skipNextBtn) || (src == skipNextMenu))
         skipAhead();
      else if ((src == skipPrevBtn) || (src == skipPrevMenu))
         skipBack();
      else if ((src == showIndexMenu) || (src == showIndexPopupItem))
      {
         // The dialog is created on first use and reused afterwards. getFilterer may still return
         // null if the index provider does not exist yet.
         if (indexDialog == null)
         {
            indexDialog = new IndexDialog(appFrame, model, this, getFilterer());
         }
         else if (indexDialog.isVisible())
         {
            // If the dialog is already showing, it is brought to the front and not packed again.
            indexDialog.toFront();
            return;
         }

         indexDialog.pack();
         indexDialog.show();
      }
   }

   /**
    * Picks up the connection closed event and stops playback.
    */
   public void connectionStatusChanged(ConnectionEvent e)
   {
      // Connection events arriving while setState is running are ignored.
      if (recursive)
         return;

      if (e.getAction() == 4)
      {
         setState(ST_STOPPED);

         // if Playonce, then stop the vclass
         if (playOnce)
            VClass.getInstance().doQuit();
      }
   }

   public boolean checkArgument(String arg, Iterator argIter)
   {
      // Only the play and play-once arguments are claimed here. For any other argument this
      // returns false and consumes nothing. For these two, the next argument is consumed as the
      // URL or path.
      if (!arg.equals(i18n.getString(StringsProperties.PLAYERMODULE_PLAYARG))
            && !arg.equals(i18n.getString(StringsProperties.PLAYERMODULE_PLAYONCEARG)))
      {
         return false;
      }
      playOnce = (arg.equals(i18n.getString(StringsProperties.PLAYERMODULE_PLAYONCEARG)));

      String urlString = null;
      if (argIter.hasNext())
      {
         try
         {
            urlString = (String) argIter.next();
            File file = new File(urlString);
            if (file.isFile())
            {
               urlString = file.toURI().toURL().toString();
            }
            url = new URL(urlString);
            return true;
         }
         catch (Exception ex)
         {
            // Any failure while taking or parsing the value is rethrown as
            // IllegalArgumentException, carrying the string and the cause's message.
            throw new IllegalArgumentException(i18n.getString(StringsProperties.PLAYERMODULE_BADPLAYARG, new Object[] {
                  urlString, ex.getMessage() }));
         }
      }
      else
      {
         throw new IllegalArgumentException(i18n.getString(StringsProperties.PLAYERMODULE_PARTIALPLAYARG));
      }
   }

   public void start()
   {
      // This loop repeats until a URL parses. Cancelling the chooser gives a null string and ends
      // startup with StartupFailedException. An empty or unparsable entry shows an error and
      // prompts again.
      while (url == null)
      {
         String urlString = null;

         if (!playerArgSupplied)
         {
            // collect the desired source URL
            ChooseVCR dialog = new ChooseVCR();
            // The dialog is modal, so show() returns only after it has been hidden.
            dialog.show();
            urlString = dialog.getURL();
            if ((urlString != null) && (new File(urlString).isFile()))
            {
               urlString = "file:///" + urlString;
            }
         }

         if (urlString == null)
         {
            throw new StartupFailedException(i18n.getString(StringsProperties.PLAYERMODULE_NOURL),
                  i18n.getString(StringsProperties.PLAYERMODULE_CANTPLAYTITLE));
         }
         else
         {
            String msg = i18n.getString(StringsProperties.PLAYERMODULE_NOURL);
            // An empty string skips parsing and keeps the "no URL" message. A parse failure clears
            // the string and uses the exception message, so both cases reach the error dialog
            // below.
            if (urlString.length() > 0)
            {
               // Test and report if invalid URL
               try
               {
                  url = new URL(urlString);
               }
               catch (Exception ex)
               {
                  urlString = "";
                  msg = ex.getMessage();
               }
            }
            if (urlString.length() == 0)
            {
               ModalDialog.showMessageDialog(appFrame,
                     i18n.getString(StringsProperties.PLAYERMODULE_INVALIDURL, new Object[] {
                           urlString, msg }),
                     i18n.getString(StringsProperties.PLAYERMODULE_CANTPLAYTITLE),
                     0);
               url = null;
            }
         }
      }

      // Bind us as a playback event listener.
      client.addPlaybackListener(this);

      // show the waiting status while the playback starts
      waitingStatus = new WaitingStatus((JFrame) appFrame, url.getHost());
      // For a file: URL, getHost() returns an empty string.
      waitingStatus.init();

      Platform.setFloating(waitingStatus, true);

      waitingModel = new WaitingStatusModel(this);
      waitingModel.addWaitingStatusListener(new WaitingStatusListenerImpl(waitingStatus));
      // The waiting model also listens to playback events; setWaiting(true) shows the status
      // immediately.
      client.addPlaybackListener(waitingModel);
      waitingModel.setWaiting(true);

      // Startup runs on a worker thread, so start() returns while client.play and the filterer
      // polling continue here.
      WorkerThread t = new WorkerThread("Playback Startup Thread", 4)
      {
         public void run()
         {
            // Optionally delay playback so the wait dialog is visible, used for debug
            if (PlayerDebug.START_DELAY.show())
            {
               try
               {
                  Thread.sleep(10 * 1000);
               }
               catch (InterruptedException intx)
               {
               }
            }

            // if playback fails, report it and give up
            try
            {
               // Any Throwable ends startup. The waiting status is hidden, an error is shown, and
               // clientInit stays false, so state changes are ignored and the controls stay
               // disabled.
               client.play(url, PlayerModule.this);
            }
            catch (Throwable t)
            {
               // hide the waiting status
               waitingModel.setWaiting(false);

               ModalDialog.showMessageDialog(appFrame,
                     i18n.getString(StringsProperties.PLAYERMODULE_CANTPLAYURL, new Object[] {
                           url, t.getMessage() }),
                     i18n.getString(StringsProperties.PLAYERMODULE_CANTPLAYTITLE),
                     0);
               return;
            }

            if (PlayerDebug.OBFUSCATE_NAMES.show())
               client.setObfuscatingNames();
            if (client.isObfuscatingNames())
               ClientInfo.setObfuscator(new NameToRole());

            // show the conference name as the application title
            ConferenceName nm = client.getConferenceName();
            if (nm != null)
            {
               final String dispName = nm.getDisplayName();
               Runnable r = new Runnable()
               {
                  public void run()
                  {
                     app.setAppTitle(dispName);
                  }
               };
               Debug.swingInvokeLater(r);
            }

            // update the controls now that the stream has been initated
            synchronized (PlayerModule.this)
            {
               clientInit = true;
               setState(ST_PLAYING);
            }

            // we can enable the UI indicating to the module users that the playback
            // is now active
            Runnable uiEnabler = new Runnable()
            {
               public void run()
               {
                  setControlsEnabled(true);
               }
            };
            Debug.swingInvokeLater(uiEnabler);

            // wait until the filterer can be created, then pass it to the slider
            FilteredIndexProvider fip = getFilterer();
            // This loop polls every 250 ms until the recording index provider exists and a
            // filterer can be built.
            while (fip == null)
            {
               try
               {
                  Thread.sleep(250);
               }
               catch (Throwable ignored)
               {
               }
               fip = getFilterer();
            }
            slider.setIndexProvider(fip);
         }
      };
      t.start();
   }

   public void stop()
   {
      // This does nothing if the module was never configured.
      if (client == null)
         return;

      // ok close and get out!
      setState(ST_STOPPED);
   }

   public void playbackStatus(PlaybackEvent e)
   {
      /**
       * Set the duration of the model to the current length of the playback if they differ.
       */
     if (model.getDuration() != e.getPlaybackLength())
         model.setDuration(e.getPlaybackLength());

      // update how much of the recording has been buffered
      if (model.getBufferedTime() != e.getBufferedTo())
         model.setBufferedTime(e.getBufferedTo());

      // If we are seeking and the model reports that it is in sync then
      // transition to resync.
      if (inState(ST_SEEKING) && model.isSynchronized())
         setState(ST_RESYNC);

      // isSynchronized above is evaluated before this event's playing position is stored in the
      // model.
      if (model.getPlayingTime() != e.getPlayingAt())
         model.setPlayingTime(e.getPlayingAt());

      /**
       * If the event indicates that the playback stream has done a "reset", we should tell the application to
       * re-initialize.
       */
      if (e.isResetting())
         app.reset();

         // Finally, update the index information display.
      updateIndexInfo();
   }

   // ----- ChangeListener implementation -----------

   /**
    * Called when the slider model has been modified.
    * 
    * @param e - The ChangeEvent related to this change.
    */
   public void stateChanged(ChangeEvent e)
   {
      // The label follows the desired time, so it shows the drag position while the slider is
      // still adjusting.
      setLabel(model.getDesiredTime());

      // once the user has finished adjusting and the desired time differs from
      // the playing time, seek to the desired time
      if (!model.isAdjusting() && !(model.isSynchronized()))
      {
         // A target below 1 ms only stops the client, and the module state is left as it is.
         // Example: dragging the slider to 0 rewinds without a state change.
         long wanted = model.getDesiredTime();
         long actual = model.getPlayingTime();

         // seeking to the very beginning just stops the client
         if (wanted < 1)
         {
            PlaybackClient pbc = client;
            if (pbc != null)
            {
               pbc.stop();
            }
            return;
         }

         // seeking backwards requires the client to reset
         if (wanted < actual)
         {
            PlaybackClient pbc = client;
            if (pbc != null)
            {
               pbc.reset();
               ClientInfo.resetObfuscator();
            }
         }

         // A new target during a seek only moves the desired time; re-entering ST_SEEKING would
         // also be rejected by setState.
         if (!inState(ST_SEEKING))
            setState(ST_SEEKING);
      }
   }

   // ----- URLFillErrorListener implementation -----------

   /**
    * Handle a URLFillErrorEvent that indicates a download error. Display a dialog giving the user options.
    * 
    * @param ev The 'downloading error' event.
    */
   public void fillError(URLFillErrorEvent ev)
   {
      boolean paused = false;

      // Only a playing session is paused, and only a session this method paused is resumed. Fast
      // forward, paused or seeking states are left as they are.
      if (inState(ST_PLAYING))
      {
         // pause playback while the error dialog is shown
         paused = true;
         setState(ST_PAUSED);
      }

      DownloadErrorDialog dlg = new DownloadErrorDialog(ev);
      // This blocks the calling thread until the dialog is hidden.
      dlg.displayAndWait();

      if (paused)
         setState(ST_PLAYING);
   }

   // -- Helper methods --------------------

   /**
    * Sets the current time label in hours, minutes and seconds. If the seconds have not changed then nothing is done.
    * 
    * @param millis the current time in milliseconds.
    */
   protected void setLabel(long millis)
   {
      // Only whole seconds are compared, so calls within the same second cost nothing. lastLabel
      // starts at -1, so the first call always sets the text. Examples: 3,725,000 ms gives "
      // 1:02:05" and 125,000 ms gives "    2:05", matching the width of the initial "    0:00".
      long sec = millis / 1000;

      // Don't re-do work if label not changing
      if (sec == lastLabel)
         return;

      lastLabel = sec;
      int hrs = (int) (sec / 3600);
      sec -= hrs * 3600;
      int min = (int) (sec / 60);
      sec -= min * 60;

      StringBuffer buf = new StringBuffer();
      boolean empty = true;
      if (hrs > 0)
      {
         // space pad single-digit hours so that the string uses the proper number
         // of columns
         if (hrs < 10)
            buf.append(' ');
         buf.append(hrs);
         buf.append(':');
         empty = false;
      }
      else
      {
         // fill in the three whitespace columns so that the minutes and hours stay
         // in the proper columns
         buf.append("   ");
      }

      if (min < 10)
      {
         // if no hours were shown pad with whitespace, otherwise add a zero
         if (empty)
            buf.append(' ');
         else
            buf.append('0');
      }
      buf.append(min);
      buf.append(':');

      // append(int) writes the digit '0' here.
      if (sec < 10)
         buf.append(0);
      buf.append(sec);
      label.setText(buf.toString());
   }

   public Client getSessionClient()
   {
      // Each call returns a new client; configure casts it back to PlaybackClient.
      return new PlaybackClient();
   }

   /**
    * Configure and return a popup menu item for the specified index entry. This is usually placed in the predecessor or
    * successor menu attached to the playback controls.
    * 
    * @param entry the index entry to create a menu item for
    * @return the JMenuItem that was created
    */
   private JMenuItem createIndexMenuItem(VCRFile.IndexEntry entry)
   {
      JMenuItem item = new CMenuItem();
      String itemText = null;

      I18nMessage mod = entry.getModuleIntl();
      String modName = null;
      String kind = entry.getKind();
      String detail = entry.getDetail();
      String time = StringUtils.formatTimeStamp(entry.getTime(), false);
      // With an icon, the module name is left out of the text. Without one, the module's logical
      // name is used as text. The four formats below cover each combination of module name and
      // detail being present.
      Icon modIcon = I18n.getIcon(mod);
      if (modIcon == null)
      {
         // Just put module string logical name in place
         modName = mod.toString();
      }

      if ((modName == null) && (detail == null))
         itemText = i18n.getString(StringsProperties.PLAYERMODULE_INDEXMENUITEMSHORT, new Object[] {
               kind, time });
      else if (modName == null)
         itemText = i18n.getString(StringsProperties.PLAYERMODULE_INDEXMENUITEM, new Object[] {
               kind, detail, time });
      else if (detail == null)
         itemText = i18n.getString(StringsProperties.PLAYERMODULE_INDEXMENUITEM, new Object[] {
               modName, kind, time });
      else
         itemText = i18n.getString(StringsProperties.PLAYERMODULE_INDEXMENUITEMLONG, new Object[] {
               modName, kind, detail, time });

      item.setIcon(modIcon);
      item.setText(itemText);
      return item;
   }

   /**
    * This method updates the player widget's index information label and icon from the index entry closest to the
    * current playing time, if that entry is less than a minute away.
    */
   private void updateIndexInfo()
   {
      boolean playing = !inState(ST_STOPPED);

      String text = null;
      Icon icon = null;

      if (playing)
      {
         // find the index entry closest to the current time
         VCRFile.IndexEntry[] index = getFilteredIndex();
         long curTime = model.getPlayingTime();
         int curIdx = findClosest(index, curTime, model.getDuration());
         // This returns with no change when there is no closest entry or it is the same entry as
         // last time. lastIdx is updated even when the entry is a minute or more away, and the
         // label then keeps its old text.
         if (curIdx < 0 || curIdx >= index.length || curIdx == lastIdx)
            return;

         // distance to the entry in seconds
         long dt = (Math.abs(curTime - index[curIdx].getTime()) + 500) / 1000;
         if (dt < 60)
         {
            // Extract descriptive information
            if (index[curIdx].hasDetail())
               text = index[curIdx].getDetail();
            else
               text = index[curIdx].getKind();
            // Text longer than 16 characters is cut to 14 plus "...". Example: 20 characters
            // become 17.
            if (text != null && text.length() > 16)
               text = text.substring(0, 14) + "...";

            I18nMessage iconKey = index[curIdx].getModuleIntl();
            // Icons are kept per message key so that I18n is not queried on every playback status
            // event.
            icon = (Icon) iconMap.get(iconKey);
            if (icon == null)
            {
               icon = I18n.getIcon(iconKey);
               iconMap.put(iconKey, icon);
            }

            // Update if the text or the icon changed
            if ((text != currentIndexInfoText
                 && (text == null || !(text.equals(currentIndexInfoText))))
                  || currentIndexInfoIcon != icon)
            {
               swingUpdateInfo(icon, text);
            }
         }

         lastIdx = curIdx;
      }
   }

   /**
    * Updates the playback module's index information pane on the Swing event thread.
    * 
    * @param icon the correct module icon
    * @param text the time index descriptive text (the parent function is responsible for truncating names that are too
    *        long)
    */
   private void swingUpdateInfo(Icon icon, String text)
   {
      // record the current values for the info pane
      currentIndexInfoIcon = icon;
      // The cached values change on the calling thread before the Swing update runs, so the next
      // comparison already sees them.
      currentIndexInfoText = text;

      Runnable r = new Runnable()
      {
         public void run()
         {
            indexInfo.setText(text);
            indexInfo.setIcon(icon);
         }
      };

      Debug.swingInvokeLater(r);
   }

   /**
    * This method skips the playback module ahead one entry.
    */
   private void skipAhead()
   {
      long now = System.currentTimeMillis();
      VCRFile.IndexEntry[] index = getFilteredIndex();

      // if the user skips again quickly, continue from the last skip target
      int ix;
      // A second skip within 1 s steps on from the index of the previous skip, rather than
      // searching from the desired time again. lastSkipTime starts at 0, so the first skip always
      // searches and never reads the initial lastSkipIndex. The index is capped at index.length,
      // which means "go to the end".
      if ((now - lastSkipTime) < 1000)
      {
         // skip one forward or move as far as we can
         ix = lastSkipIndex + 1;
         if (ix > index.length)
            ix = index.length;
      }
      else
      {
         ix = findSuccessor(index, model.getDesiredTime());
      }

      long target;
      // Targets land 1 ms before the entry. Example: an entry at 60,000 gives a target of 59,999.
      // The beginning is 1 rather than 0 because stateChanged treats a target below 1 ms as a
      // plain stop. An empty index gives ix = 0 = length, so the target is the end.
      if (ix < 0)
         target = 1; // skip to beginning
      else if (ix >= index.length)
         target = model.getDuration() - 1; // there is no successor - go to end
      else
         target = index[ix].getTime() - 1;

      model.setDesiredTime(target);
      lastSkipTime = now;
      lastSkipIndex = ix;
   }

   /**
    * This method skips the player module back one entry.
    */
   private void skipBack()
   {
      long now = System.currentTimeMillis();
      VCRFile.IndexEntry[] index = getFilteredIndex();

      // if the user skips again quickly, continue from the last skip target
      int ix;
      // The index is clamped at -1, which means "go to the beginning" (target 1 ms).
      if ((now - lastSkipTime) < 1000)
      {
         // skip back one (but not before -1)
         ix = lastSkipIndex - 1;
         if (ix < -1)
            ix = -1;
      }
      else
      {
         ix = findPredecessor(index, model.getDesiredTime());
      }

      // set the skip target to the new index time value
      long target;
      // Example: a predecessor at 10,000 gives a target of 9,999.
      if (ix < 0)
         target = 1; // there is no predecessor - skip back to beginning
      else if (ix >= index.length)
         target = model.getDuration() - 1; // there is no successor - go to end
      else
         target = index[ix].getTime() + -1;

      model.setDesiredTime(target);
      lastSkipTime = now;
      lastSkipIndex = ix;
   }

   /**
    * Returns the raw recording index from the playback client.
    * 
    * @return the raw index, or an empty array if none is available.
    */
   VCRFile.IndexEntry[] getRawIndex()
   {
      PlaybackClient pbc = client;
      VCRFile.IndexEntry[] index = null;
      if (pbc != null)
         index = pbc.getRecordingIndex();
      // Never returns null; without a client or an index, the array is empty.
      if (index == null)
         index = new VCRFile.IndexEntry[0];
      return index;
   }

   /**
    * Returns the index that has passed through the chain of filters.
    * 
    * @return the filtered index, or an empty array if none is available.
    */
   VCRFile.IndexEntry[] getFilteredIndex()
   {
      VCRFile.IndexEntry[] index = null;
      // Until the filterer exists, this yields an empty array, never null.
      if (getFilterer() != null)
         index = (VCRFile.IndexEntry[]) getFilterer().getData();
      if (index == null)
         index = new VCRFile.IndexEntry[0];
      return index;
   }

   /**
    * Returns the filter that thins the index so that within a certain interval (normally 2 seconds) only one index
    * entry will be used.
    * 
    * @return the filter used for eliminating near-duplicate entries
    */
   ContemporousIndexFilter getDuplicatesFilter()
   {
      return dupeFilter;
   }

   /**
    * Returns the filter that matches index entries against the user's search text.
    * 
    * @return the text match filter.
    */
   TextMatchFilter getTextFilter()
   {
      return textFilter;
   }

   /**
    * Returns the filterer used by the playback module for processing the index through the set of filters, creating
    * it if needed.
    * 
    * @return the final output of the functional filter pipeline
    */
   protected FilteredIndexProvider getFilterer()
   {
      // The filterer is built at most once per client, under filtererLock. While createFilterer
      // returns null, every call tries again.
      synchronized (filtererLock)
      {
         if (filterer == null)
            filterer = createFilterer();
         return filterer;
      }
   }

   /**
    * Creates the filterer for the playback module. Sub-classes may override this to decorate the filterer.
    * 
    * @return the entire filtering configuration chained into one single filter, or null if no index is available yet
    */
   protected FilteredIndexProvider createFilterer()
   {
      PlaybackClient pbc = client;
      if (pbc == null)
         return null;

      if (pbc.getRecordingIndexProvider() == null)
         return null;

      FilteredIndexProvider fp = null;

      fp = new FilteredIndexProvider(pbc.getRecordingIndexProvider());

      // add user custom filters
      Iterator it = userFilters.iterator();
      while (it.hasNext())
      {
         try
         {
            fp.addFilter((IndexFilter) it.next());
         }
         catch (Throwable t)
         {
            Debug.exception(this, "createFilterer", t, true);
         }
      }

      // add operator filters
      fp.addFilter(textFilter);
      fp.addFilter(dupeFilter);

      return fp;
   }

   /**
    * Gives us the index number of the Playback event that is closest to the time provided.
    */
   static int findClosest(VCRFile.IndexEntry[] index, long time, long duration)
   {
      // The scan assumes entries are in ascending time order. It stops at the first entry whose
      // signed distance ahead of "time" is larger than the previous absolute distance, and returns
      // the entry before it. -1 means the recording start is closest, and index.length means the
      // end is closest. Example: entries at 2,000 and 10,000 with time 3,000: the distances run
      // 3,000, then -1,000 (stored as 1,000), then 7,000 > 1,000, so the result is 0.
      long prevTime = 0;
      long delta = 0;
      // save CPU cycles when a negative time is given
      if (time < 0)
         return -1;

      // set the previous delta to the distance from the current time to 0 (the
      // start of the recording)
      long prevDelta = time;

      // step through the index and compare the difference. we select the
      // entry before the one whose delta is greater than the previous delta
      // (meaning that subsequent successors are getting further away)
      for (int ix = 0; ix < index.length; ix++)
      {
         delta = index[ix].getTime() - time;
         if (prevDelta < delta) // if its getting bigger give the previous
            return ix - 1;
         prevDelta = Math.abs(delta);
      }

      // finally compare against the end of the recording
      delta = duration - time;
      if (prevDelta < delta)
         return index.length - 1;
      else
         return index.length;
   }

   /** Return the closest successor to the time provided */
   static int findSuccessor(VCRFile.IndexEntry[] index, long time)
   {
      // quick check for catching negative time values
      if (time < 0)
         return 0;

      // entries within 500 ms of the time are not counted as successors
      for (int ix = 0; ix < index.length; ix++)
      {
         // Entries within 500 ms after "time" are not successors, so the entry just landed on is
         // not found again. Example: with time 10,000, an entry at 10,400 is passed over and one
         // at 10,600 is returned.
         if (index[ix].getTime() > (time + 500))
            return ix;
      }
      return index.length;
   }

   /** Return the closest predecessor to the time provided */
   static int findPredecessor(VCRFile.IndexEntry[] index, long time)
   {
      // quick check for catching negative time values
      if (time < 0)
         return -1;

      // find the first entry not more than 500 ms before the time
      for (int ix = 0; ix < index.length; ix++)
      {
         // The result is the last entry more than 500 ms before "time". Example: entries at 10,000
         // and 20,000 with time 20,300: index 1 is the first entry at or after 19,800, so 0 is
         // returned. That means pressing back just after an entry goes to the one before it.
         if (index[ix].getTime() >= time - 500)
         {
            // return the prev index
            return ix - 1;
         }
      }

      // We are between the last index and the end of the file so select the last
      // index entry
      return index.length - 1;
   }

   /**
    * This method returns true if the module is playing.
    */
   public boolean isPlaying()
   {
      return inState(ST_PLAYING);
   }

   /**
    * This method returns true if the module is stopped.
    */
   public boolean isStopped()
   {
      return inState(ST_STOPPED);
   }

   /**
    * This method returns true if the module is paused.
    */
   public boolean isPaused()
   {
      return inState(ST_PAUSED);
   }

   // ---------------------------------------- //

   /**
    * Obfuscation that replaces display names with a role label and the client address.
    */
   private class NameToRole implements ClientInfo.Obfuscator
   {
      /** Name to role label map for seen clients */
      private Map<ClientInfo, String> nameCache;

      /** Counter mapping for role label text */
      private Map<String, Integer> counters;

      NameToRole()
      {
         nameCache = new HashMap<ClientInfo, String>();
         counters = new HashMap<String, Integer>();
      }

      public String obfuscate(ClientInfo info, String displayName)
      {
         String base = lookup(info);
         // The result is the role label followed by '#' and the client address, so clients sharing
         // a label are told apart by address.
         return base + "#" + info.getAddress();
      }

      /**
       * Look up the role label for a client.
       * 
       * @param info client info object
       * @return display string for client
       */
      private String lookup(ClientInfo info)
      {
         boolean isChair = false;
         ClientList clients = null;

         // Without a client, a null list is passed to LabelProps.get.
         if (client != null)
         {
            clients = client.getClientList();
            Chair chair = ChairProtocol.getChair(clients);
            isChair = chair.contains(info.getAddress());
         }
         return LabelProps.get(clients, "Label.Participant");
      }

      public void resetObfuscator()
      {
         // Both maps are cleared together under the same lock.
         synchronized (this)
         {
            counters.clear();
            nameCache.clear();
         }
      }
   }

   /**
    * Simple obfuscation using a nonsense name generated from the name hash.
    */
   private static class NameObfuscator implements ClientInfo.Obfuscator
   {
      public String obfuscate(ClientInfo info, String displayName)
      {
         long hash = 0;
         int i;

         // Seed with the first character of short names
         if (displayName.length() > 0 && displayName.length() < 11)
            hash = ((long) (displayName.charAt(0))) << 32;
         for (i = 0; i < displayName.length(); i++)
            hash = 31 * hash + displayName.charAt(i);

         byte[] bytes = new byte[8];
         // The hash is written low byte first. With standard Base64 padding, 8 bytes encode to 12
         // characters ending in one '=', so the result has 11 characters.
         for (i = 0; i < bytes.length; i++)
         {
            bytes[i] = (byte) (hash & 0xFF);
            hash >>= 8;
         }
         String s = Base64.encode(bytes);
         if (s.endsWith("="))
            s = s.substring(0, s.length() - 1);

         // Equal names yield the same String instance.
         return s.intern();
      }

      public void resetObfuscator()
      {
      }
   }

   // ----- Inner Classes ----------------------

   /** Dialog for selecting VCR file. */
   class ChooseVCR
         extends CDialog
   {
      /** Chooser for local and networked *.vcr files. */
      private JFileChooser chooser;

      /** Text field for entering url of a vcr file. */
      private JTextField urlText = new JTextField();

      /** Panel for holding mode radio buttons. */
      private JPanel modePanel = new JPanel();

      /** Panel for holding chooser or text field. */
      private JPanel chooserPanel = new JPanel(new BorderLayout());

      /** Panel for buttons. */
      private JPanel buttonPanel = new JPanel(new GridBagLayout());

      /** General button to cancel. */
      private JButton cancelButton;

      /** General button to accept choice. */
      private JButton acceptButton;

      /** Group for radio buttons. */
      private ButtonGroup group = new ButtonGroup();

      /** Choose URL input. */
      private JRadioButton urlButton;

      /** Choose file input. */
      private JRadioButton fileButton;

      /** Store url string. */
      private String url = null;

      /** Construct dialog. */
      private ChooseVCR()
      {
         // The dialog is modal, so start() blocks in show() until it is hidden.
         super(appFrame, i18n.getString(StringsProperties.PLAYERMODULE_SELECTVCRDIALOG), true);

         Container contentPane = getContentPane();

         chooser = new CFileChooser();

         // filter for proper vcr files
         chooser.addChoosableFileFilter(new FileFilter()
         {

            // Only directories and non-empty files ending in ".vcr" (any case) are listed.
            public boolean accept(File file)
            {
               return Platform.isTraversableDirectory(file)
                     || (file.getName().toLowerCase().endsWith(".vcr") && (file.length() > 0));
            }

            public String getDescription()
            {
               return i18n.getString(StringsProperties.PLAYERMODULE_VCRFILEDESCRIPTION);
            }
         });

         // listeners for buttons and chooser
         chooser.addActionListener(new ActionListener()
         {

            public void actionPerformed(ActionEvent e)
            {
               // In file mode the dialog's own buttons are hidden, so the chooser's approve and
               // cancel close it; cancel leaves a null URL.
               if (e.getActionCommand().equals(JFileChooser.APPROVE_SELECTION))
               {
                  url = chooser.getSelectedFile().getPath();
               }
               else
               {
                  url = null;
               }
               hide();
            }
         });
         cancelButton = new JButton(i18n.getString(StringsProperties.PLAYERMODULE_CANCEL));
         acceptButton = new JButton(i18n.getString(StringsProperties.PLAYERMODULE_ACCEPT));
         // The chooser's approve button uses the same text as Accept.
         chooser.setApproveButtonText(acceptButton.getText());

         cancelButton.addActionListener(new ActionListener()
         {

            public void actionPerformed(ActionEvent e)
            {
               url = null;
               hide();
            }
         });
         acceptButton.addActionListener(new ActionListener()
         {

            public void actionPerformed(ActionEvent e)
            {
               if (urlButton.isSelected())
               {
                  url = urlText.getText();
               }
               else
               {
                  url = chooser.getSelectedFile().getPath();
               }

               // An empty entry keeps the dialog open.
               if (url.length() > 0)
                  hide();
            }
         });

         urlButton = new JRadioButton(i18n.getString(StringsProperties.PLAYERMODULE_SELECTURL));
         fileButton = new JRadioButton(i18n.getString(StringsProperties.PLAYERMODULE_SELECTFILE));

         urlButton.addActionListener(new ActionListener()
         {

            public void actionPerformed(ActionEvent e)
            {
               urlText.setVisible(true);
               chooser.setVisible(false);
               buttonPanel.setVisible(true);
               pack();
            }
         });
         fileButton.addActionListener(new ActionListener()
         {

            public void actionPerformed(ActionEvent e)
            {
               urlText.setVisible(false);
               chooser.setVisible(true);
               buttonPanel.setVisible(false);
               pack();
            }
         });

         // pack up panels

         contentPane.setLayout(new BorderLayout());

         modePanel.add(urlButton);
         modePanel.add(fileButton);
         group.add(urlButton);
         group.add(fileButton);
         // URL entry is the initial mode, matching the visibility set just below.
         urlButton.setSelected(true);
         fileButton.setSelected(false);

         urlText.setVisible(true);
         chooser.setVisible(false);

         chooserPanel.add(urlText, BorderLayout.NORTH);
         chooserPanel.add(chooser, BorderLayout.CENTER);

         contentPane.add(modePanel, BorderLayout.NORTH);
         contentPane.add(chooserPanel, BorderLayout.CENTER);

         buttonPanel.add(acceptButton, new GridBagConstraint(0, 0, 1, 1, 1, 0, //
               GridBagConstraints.EAST, GridBagConstraints.NONE, //
               new Insets(5, 0, 5, 5), 0, 0));
         buttonPanel.add(cancelButton, new GridBagConstraint(1, 0, 1, 1, 0, 0, //
               GridBagConstraints.EAST, GridBagConstraints.NONE, //
               new Insets(5, 0, 5, 5), 0, 0));
         contentPane.add(buttonPanel, BorderLayout.SOUTH);

         // finish dialog
         pack();

         // The dialog is centred on appFrame, which must already be set by configure.
         Point location = appFrame.getLocation();
         location.x += ((appFrame.getSize().width - getSize().width) / 2);
         location.y += ((appFrame.getSize().height - getSize().height) / 2);
         setLocation(location);

         setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
         addWindowListener(new WindowAdapter()
         {
            public void windowClosed(WindowEvent e)
            {
               url = null;
            }
         });
      }

      /**
       * Null means the user cancelled.
       */
      private String getURL()
      {
         return url;
      }
   }

   /**
    * The dialog displayed when a download error occurs. It shows a message and a description of the error and then
    * offers options for the user.
    */
   private class DownloadErrorDialog
         extends EasyDialog
         implements ActionListener
   {
      private URLFillErrorEvent error;

      private Object monitor = new Object();

      // dialog components
      private JPanel content = new JPanel(new BorderLayout(6, 6));
      private JScrollPane scroller = null;
      private JLabel msg = null;
      private JTextArea details = new JTextArea("");
      private JButton stopBtn = null;
      private JButton continueBtn = null;
      private JButton restartBtn = null;
      private JButton reportBtn = null;

      DownloadErrorDialog(URLFillErrorEvent errEvent)
      {
         // The dialog is not modal; displayAndWait provides the blocking.
         super(appFrame, i18n.getString(StringsProperties.PLAYERMODULE_DOWNLOADERRORTITLE), false);

         error = errEvent;

         setResizable(true);

         RandomAccessURL url = error.getSourceURL();
         String detailsText = error.getMessage();
         Throwable cause = error.getCause();

         URL src = url.getSourceURL();
         File f = url.getBackingFile();

         // pick the message by error type: 1 read, 2 write, 3 parse
         switch (error.getType())
         {
            case 1:
               msg = new JLabel(i18n.getString(StringsProperties.PLAYERMODULE_DOWNLOADREADERRORMSG));
               break;

            case 2:
               msg = new JLabel(i18n.getString(StringsProperties.PLAYERMODULE_DOWNLOADWRITEERRORMSG));
               break;

            case 3:
               msg = new JLabel(i18n.getString(StringsProperties.PLAYERMODULE_DOWNLOADPARSEERRORMSG));
               break;

            default:
               msg = new JLabel(i18n.getString(StringsProperties.PLAYERMODULE_DOWNLOADOTHERERRORMSG));

         }

         details.setLineWrap(true);
         details.setWrapStyleWord(true);
         if (detailsText != null)
            details.append(detailsText + "\n");
         if (cause != null)
            details.append("\n" + cause + "\n");

         if (src != null)
            details.append("\n" + src.toString());
         if (f != null)
            details.append("\n" + f.getAbsolutePath());

         scroller = new JScrollPane(details, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
               JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
         scroller.setViewportBorder(BorderFactory.createEmptyBorder(6, 6, 6, 18));

         // a generic message and a (fill-space) scrollable text display
         content.add(msg, BorderLayout.NORTH);
         content.add(scroller, BorderLayout.CENTER);

         // keep the preferred text area size between a minimum size and the size
         // of the application frame
         boolean changedDim = false;
         // The text area is kept between 400 and the frame width, and between 150 and the frame
         // height. The minimum is applied after the maximum, so it wins. Example: a frame 300 wide
         // still gives 400.
         Dimension dim = details.getPreferredScrollableViewportSize();
         if (dim.width > appFrame.getWidth())
         {
            dim.width = appFrame.getWidth();
            changedDim = true;
         }
         if (dim.width < 400)
         {
            dim.width = 400;
            changedDim = true;
         }
         if (dim.height > appFrame.getHeight())
         {
            dim.height = appFrame.getHeight();
            changedDim = true;
         }
         if (dim.height < 150)
         {
            dim.height = 150;
            changedDim = true;
         }
         if (changedDim)
            scroller.getViewport().setPreferredSize(dim);
         setContent(content);

         // dispositions: 1 cancel, 2 continue, 8 restart
         int defaultDisposition = 0;

         /**
          * Add the continue action if the download can continue.
          */
         if (error.isContinuable())
         {
            continueBtn = makeButton(i18n.getString(StringsProperties.PLAYERMODULE_DOWNLOADERRORCONTINUEOPT));
            continueBtn.setToolTipText(i18n.getString(StringsProperties.PLAYERMODULE_DOWNLOADERRORCONTINUEOPTTIP));
            continueBtn.addActionListener(this);
            // The first option added becomes the default: continue if it is offered, otherwise
            // cancel, otherwise 0.
            if (defaultDisposition == 0)
            {
               defaultDisposition = 2;
               addActionButton(continueBtn, true);
            }
            else
            {
               addAlternateActionButton(continueBtn);
            }
         }

         /**
          * Add the cancel action if the download can be canceled.
          */
         if (error.isCancelable())
         {
            stopBtn = makeButton(i18n.getString(StringsProperties.PLAYERMODULE_DOWNLOADERRORCANCELOPT));
            stopBtn.setToolTipText(i18n.getString(StringsProperties.PLAYERMODULE_DOWNLOADERRORCANCELOPTTIP));
            stopBtn.addActionListener(this);
            if (defaultDisposition == 0)
            {
               defaultDisposition = 1;
               addActionButton(stopBtn, true);
            }
            else
            {
               addAlternateActionButton(stopBtn);
            }
         }

         /**
          * If a cause is available then allow the user to report the problem, which writes the error to the
          * debugging log.
          */
         if (cause != null)
         {
            reportBtn = new JButton(i18n.getString(StringsProperties.PLAYERMODULE_DOWNLOADERRORREPORTOPT));
            reportBtn.setToolTipText(i18n.getString(StringsProperties.PLAYERMODULE_DOWNLOADERRORREPORTOPTTIP));
            reportBtn.addActionListener(this);
            addPassiveComponent(reportBtn);
         }

         // The default is stored on the error before the user chooses, so it stands if no button
         // is pressed.
         error.setDisposition(defaultDisposition);
      }

      public void actionPerformed(ActionEvent ev)
      {
         Object src = ev.getSource();
         if (src == null)
            return;

         // Cancelling ends the process with status 1, and it exits even if setting the disposition
         // throws.
         if (src == stopBtn)
         {
            // cancel the download, then exit the application
            try
            {
               error.setDisposition(1);
            }
            catch (Throwable ignored)
            {
            }

            System.exit(1);
         }
         else if (src == restartBtn)
         {
            error.setDisposition(8);
         }
         else if (src == continueBtn)
         {
            error.setDisposition(2);
         }
         else if (src == reportBtn)
         {
            // Log the cause of the error; the dialog stays visible.
            Debug.exception(this, "actionPerformed", error.getCause(), true);
         }
      }

      /**
       * Notifying under the monitor wakes displayAndWait as soon as the dialog hides.
       */
      public void hide()
      {
         synchronized (monitor)
         {
            super.hide();
            monitor.notify();
         }
      }

      /**
       * The show is posted to the Swing thread, which first clears the waiting status. This thread
       * then waits in 1-second slices until hide() notifies and the dialog is no longer visible.
       */
      void displayAndWait()
      {
         // show the dialog box on the event dispatch thread and wait
        Runnable showAction = new Runnable()
            {
               public void run()
               {
                  waitingModel.setWaiting(false);
                  show();
               }
            };
         synchronized (monitor)
         {
            Debug.swingInvokeLater(showAction);
            do
            {
               try
               {
                  monitor.wait(1000);
               }
               catch (InterruptedException ignored)
               {
               }
            } while (isVisible());
         }
      }
   }
}
