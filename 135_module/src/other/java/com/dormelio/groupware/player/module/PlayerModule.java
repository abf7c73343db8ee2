/*
 * Drives playback of a recorded session from a URL or local file, with transport buttons, menu
 * items, a position slider, an index popup and an index dialog. A single state byte, changed only
 * through setState, sets the PlaybackClient's play, pause, stop and rate calls and queues matching
 * button and menu updates to the Swing thread. Playback events from the client feed the slider
 * model. Slider moves then come back through stateChanged as seeks, which return to the saved
 * state once the model reports it is synchronized. The recording index is read through a lazily
 * built FilteredIndexProvider for skipping, the popup and the info label. configure(Client, Frame)
 * must come before start(), and setState does nothing until the startup thread has begun playback.
 */
package com.dormelio.groupware.player.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.imps.PlaybackTimeAPI;
import com.dormelio.groupware.module.ModuleAdapter;
import com.dormelio.groupware.module.ModuleInapplicableException;
import com.dormelio.groupware.module.SessionModule;
import com.dormelio.groupware.module.StartupFailedException;
import com.dormelio.gui.I18nUI;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.EasyDialog;
import com.dormelio.gui.component.RollOverButton;
import com.dormelio.gui.component.RollOverToggleButton;
import com.dormelio.gui.event.PopupGestureHandler;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CDialog;
import com.dormelio.gui.swing.CFileChooser;
import com.dormelio.gui.swing.CMenu;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.swing.CPopupMenu;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ConferenceName;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.jinx.VCRFile.IndexEntry;
import com.dormelio.jinx.client.PlaybackClient;
import com.dormelio.jinx.client.PlaybackEvent;
import com.dormelio.jinx.client.PlaybackListener;
import com.dormelio.platform.Platform;
import com.dormelio.util.Base64;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nMessage;
import com.dormelio.util.StringUtils;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.VersionManager;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.event.DataChangeEvent;
import com.dormelio.util.event.DataChangeListener;
import com.dormelio.util.event.DataProvider;
import com.dormelio.util.event.URLFillErrorEvent;
import com.dormelio.util.event.URLFillErrorEventSource;
import com.dormelio.util.event.URLFillErrorListener;
import com.dormelio.util.io.FileSysUtils;
import com.dormelio.util.io.RandomAccessURL;
import com.dormelio.util.log.LogSupport;
import com.dormelio.vclass.client.VClass;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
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
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.filechooser.FileFilter;

public class PlayerModule extends ModuleAdapter implements SessionModule, ConnectionListener, ItemListener,
      PlaybackListener, ActionListener, ChangeListener, URLFillErrorListener
{
   /**
    * Public flag with no reader anywhere in this class.
    */
   public static final boolean SIMPLE_OBFUSCATE = true;

   /** I18 instance for this bundle */
   I18n i18n = I18n.create(this);

   /**
    * Rates passed to PlaybackClient.setRate: normal play, fast forward, and the very high rate
    * used to run forward to a seek target.
    */
   public static final float LINEAR_RATE = 1.0f;
   public static final float FAST_RATE = 8.0f;
   public static final float SEEK_RATE = 10000.0f;

   /**
    * Playback states kept in the state field. Each value is also an index into STATE_NAMES, so the
    * two must stay in the same order.
    */
   public static final byte ST_STOPPED = 0;
   public static final byte ST_PLAYING = 1;
   public static final byte ST_PAUSED = 2;
   public static final byte ST_FAST_FWD = 3;
   public static final byte ST_SEEKING = 4;
   public static final byte ST_RESYNC = 5;

   private static final String[] STATE_NAMES = {"Stopped", "Playing", "Paused", "Fast Forward", "Seeking",
                                               "Resynchronizing"};

   /** Maximum number of index entries to appear in each popup submenu */
   private static final int MAX_INDECIES_IN_MENU = 10;

   /**
    * Maps a state byte to its display name for logs and getCurrentState, and returns a marker
    * string for values outside the table rather than throwing.
    */
   private static String getStateName(int state)
   {
      if (state < 0 || state >= STATE_NAMES.length) return "*** UNKNOWN ***";
      return STATE_NAMES[state];
   }

   /**
    * PlaybackTimeAPI published to other modules through Imps while the module is configured. It
    * exposes playing time and duration from the slider model, forwards index change listeners to
    * the client's index provider, and reference-counts requests to suspend time compression.
    */
   class TimeAPI implements PlaybackTimeAPI
   {
      /**
       * Distinct objects currently asking for time compression to be off. It is guarded by the
       * TimeAPI's own monitor, not the module's.
       */
      private HashSet requestors;

      TimeAPI()
      {
         requestors = new HashSet();
      }

      /**
       * Returns false, and registers nothing, when there is no client or the client has no
       * recording index provider yet, so callers can retry later.
       */
      public boolean addDataChangeListener(DataChangeListener l)
      {
         if (client != null && client.getRecordingIndexProvider() != null)
         {
            client.getRecordingIndexProvider().addDataChangeListener(l);
            return true;
         }

         return false;
      }

      public void removeDataChangeListener(DataChangeListener l)
      {
         if (client != null && client.getRecordingIndexProvider() != null)
            client.getRecordingIndexProvider().removeDataChangeListener(l);
      }

      public byte getTier()
      {
         return 32;
      }

      public String getProvider()
      {
         return i18n.getString(StringsProperties.PLAYERMODULE_TIMEAPI_PROVIDERPLAYER);
      }

      /**
       * Compression is switched off only when the set was empty before this call, that is for the
       * first requestor. A second call from the same object is ignored. The client call runs
       * outside the lock, and the client field is read once into a local so a concurrent
       * unconfigure cannot null it between the check and the call.
       */
      public void suspendTimeCompression(Object obj)
      {
         boolean susp = false;

         synchronized (this)
         {
            susp = requestors.isEmpty();

            if (!requestors.contains(obj)) requestors.add(obj);
         }

         if (susp)
         {
            PlaybackClient pbc = client;

            if (pbc != null) pbc.setCompressionEnabled(false);
         }
      }

      /**
       * Compression comes back only when this object was actually registered and was the last one.
       * For example, with A and B suspended, resume(A) leaves it off and resume(B) turns it on. A
       * resume from an object that never suspended changes nothing.
       */
      public void resumeTimeCompression(Object obj)
      {
         boolean res = false;

         synchronized (this)
         {
            res = requestors.remove(obj);

            res = res && requestors.isEmpty();
         }

         if (res)
         {
            PlaybackClient pbc = client;

            if (pbc != null) pbc.setCompressionEnabled(true);
         }
      }

      public long getPlayingTime()
      {
         return model.getPlayingTime();
      }

      public long getDuration()
      {
         return model.getDuration();
      }

      /**
       * Drops every outstanding suspension and turns compression back on. setState calls this
       * whenever it leaves ST_STOPPED, so stale requests from an earlier run do not carry over.
       */
      void reset()
      {
         synchronized (this)
         {
            requestors.clear();
         }

         PlaybackClient pbc = client;

         if (pbc != null) pbc.setCompressionEnabled(true);
      }
   }

   Frame appFrame = null;
   ImageIcon stopIcon;
   ImageIcon playIcon;
   ImageIcon fastIcon;
   ImageIcon pauseIcon;
   ImageIcon skipNextIcon;
   ImageIcon skipPrevIcon;
   ImageIcon indexMenuIcon;
   JToggleButton stopBtn;
   JToggleButton playBtn;
   JToggleButton fastBtn;
   JToggleButton pauseBtn;
   JButton skipNextBtn;
   JButton skipPrevBtn;
   JButton indexMenuBtn;
   JLabel indexInfo;
   JLabel label;
   PlaybackSlider slider;
   SeekTimeLabel seekTimeMsg;
   WaitingStatus waitingStatus;
   WaitingStatusModel waitingModel;
   PlaybackSliderModel model;
   JCheckBoxMenuItem stopMenu;
   JCheckBoxMenuItem playMenu;
   JCheckBoxMenuItem fastMenu;
   JCheckBoxMenuItem pauseMenu;
   JMenuItem skipNextMenu;
   JMenuItem skipPrevMenu;
   JMenuItem showIndexMenu;
   JPopupMenu indexPopup;
   JMenu predPopupItem;
   JMenu succPopupItem;
   JMenuItem showIndexPopupItem;

   IndexDialog indexDialog = null;

   ButtonGroup toolGroup = new ButtonGroup();
   ButtonGroup menuGroup = new ButtonGroup();

   /**
    * True for the whole of a setState call. itemStateChanged and connectionStatusChanged return at
    * once while it is set, so button and menu selection changes made by the state machine itself
    * are not fed back in as user commands.
    */
   volatile boolean recursive = false;

   /**
    * Recording to play. It is set by checkArgument from the command line, or by start() through
    * the chooser dialog.
    */
   URL url = null;

   /**
    * Whole second last written to the time label, starting at -1 so the first setLabel call always
    * writes.
    */
   long lastLabel = -1;

   TimeAPI timeApi = new TimeAPI();

   /**
    * Time and index of the last skip. A repeat press within one second steps from lastSkipIndex
    * instead of searching again. lastSkipTime starts at 0, so the first press always searches.
    */
   long lastSkipTime = 0L;
   int lastSkipIndex = Integer.MIN_VALUE;

   /**
    * Current playback state, read and written under the module's monitor. savedState holds the
    * state to return to when a seek finishes.
    */
   byte state = ST_STOPPED;
   byte savedState = ST_STOPPED;

   PlaybackClient client = null;

   /**
    * Set by the startup thread once client.play has succeeded. Until then setState returns without
    * doing anything.
    */
   private boolean clientInit = false;
   private boolean playerArgSupplied = false;
   private boolean playOnce = false;

   /**
    * Lazily built filtered view of the recording index, created under filtererLock by getFilterer
    * and dropped by unconfigure.
    */
   private FilteredIndexProvider filterer = null;
   private final Object filtererLock = new Object();
   private ContemporousIndexFilter dupeFilter = new ContemporousIndexFilter(2000);
   private TextMatchFilter textFilter = new TextMatchFilter();
   /**
    * Extra index filters, installed ahead of the text and duplicate filters when the filterer is
    * built.
    */
   private ArrayList userFilters = new ArrayList();
   /**
    * Caches the icon for each index entry's module message so updateIndexInfo does not look it up
    * again for every playback event.
    */
   private HashMap<I18nMessage,Icon> iconMap = new HashMap<I18nMessage,Icon>();
   /**
    * Index entry last handled by updateIndexInfo. The info label is reconsidered only when the
    * closest entry changes.
    */
   private int lastIdx = -1;
   /**
    * Text and icon last sent to the info label, used to skip Swing updates that would change
    * nothing.
    */
   private String currentIndexInfoText = "";
   private Icon currentIndexInfoIcon = null;

   /**
    * Builds all controls and starts with STOPPED selected, pause disabled and every control
    * disabled. It registers the control panel and menu items with the host and listens for the
    * name-masking debug flag. Playback itself waits for configure and start.
    */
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

      stopBtn = new RollOverToggleButton(stopIcon);
      playBtn = new RollOverToggleButton(playIcon);
      fastBtn = new RollOverToggleButton(fastIcon);
      pauseBtn = new RollOverToggleButton(pauseIcon);
      skipNextBtn = new RollOverButton(skipNextIcon);
      skipPrevBtn = new RollOverButton(skipPrevIcon);
      indexMenuBtn = new RollOverButton(indexMenuIcon);
      indexInfo = new JLabel();

      stopMenu = new CCheckBoxMenuItem(i18n.getString(StringsProperties.PLAYERMODULE_STOPMENU));
      playMenu = new CCheckBoxMenuItem(i18n.getString(StringsProperties.PLAYERMODULE_PLAYMENU));
      fastMenu = new CCheckBoxMenuItem(i18n.getString(StringsProperties.PLAYERMODULE_FASTMENU));
      pauseMenu = new CCheckBoxMenuItem(i18n.getString(StringsProperties.PLAYERMODULE_PAUSEMENU));
      skipNextMenu = new CMenuItem(i18n.getString(StringsProperties.PLAYERMODULE_SKIPNEXTMENU));
      skipPrevMenu = new CMenuItem(i18n.getString(StringsProperties.PLAYERMODULE_SKIPPREVMENU));
      showIndexMenu = new CMenuItem(i18n.getString(StringsProperties.PLAYERMODULE_SHOWINDEXMENU));
      indexPopup = new CPopupMenu();
      predPopupItem = new CMenu(i18n.getString(StringsProperties.PLAYERMODULE_PREDPOPUPITEM));
      succPopupItem = new CMenu(i18n.getString(StringsProperties.PLAYERMODULE_SUCCPOPUPITEM));
      showIndexPopupItem = new CMenuItem(i18n.getString(StringsProperties.PLAYERMODULE_SHOWINDEXPOPUPITEM));

      stopBtn.setToolTipText(i18n.getString(StringsProperties.PLAYERMODULE_STOPTIP));
      playBtn.setToolTipText(i18n.getString(StringsProperties.PLAYERMODULE_PLAYTIP));
      fastBtn.setToolTipText(i18n.getString(StringsProperties.PLAYERMODULE_FASTTIP));
      pauseBtn.setToolTipText(i18n.getString(StringsProperties.PLAYERMODULE_PAUSETIP));
      skipNextBtn.setToolTipText(i18n.getString(StringsProperties.PLAYERMODULE_SKIPNEXTTIP));
      skipPrevBtn.setToolTipText(i18n.getString(StringsProperties.PLAYERMODULE_SKIPPREVTIP));
      indexMenuBtn.setToolTipText(i18n.getString(StringsProperties.PLAYERMODULE_INDEXMENUTIP));

      stopBtn.setPreferredSize(new Dimension(18, 18));
      playBtn.setPreferredSize(new Dimension(18, 18));
      fastBtn.setPreferredSize(new Dimension(18, 18));
      pauseBtn.setPreferredSize(new Dimension(18, 18));
      skipNextBtn.setPreferredSize(new Dimension(18, 18));
      skipPrevBtn.setPreferredSize(new Dimension(18, 18));
      indexMenuBtn.setPreferredSize(new Dimension(18, 18));

      // The toolbar and the menu items each sit in their own ButtonGroup, so exactly one of stop,
      // play, pause or fast-forward is selected in each, starting with stop.
      stopBtn.setSelected(true);
      stopMenu.setSelected(true);
      pauseBtn.setEnabled(false);
      pauseMenu.setEnabled(false);

      toolGroup.add(stopBtn);
      toolGroup.add(playBtn);
      toolGroup.add(fastBtn);
      toolGroup.add(pauseBtn);
      menuGroup.add(stopMenu);
      menuGroup.add(playMenu);
      menuGroup.add(fastMenu);
      menuGroup.add(pauseMenu);

      stopBtn.addItemListener(this);
      playBtn.addItemListener(this);
      fastBtn.addItemListener(this);
      pauseBtn.addItemListener(this);
      skipNextBtn.addActionListener(this);
      skipPrevBtn.addActionListener(this);

      // The index popup opens either from the platform popup gesture on the menu button or info
      // label, or from a plain click on the button. The click case shows it at the button's right
      // edge.
      PopupGestureHandler popupHandler = new PopupGestureHandler(indexPopup);
      indexMenuBtn.addMouseListener(popupHandler);
      indexInfo.addMouseListener(popupHandler);

      ActionListener popupActionHandler = new ActionListener()
         {
            public void actionPerformed(ActionEvent ev)
            {
               indexPopup.show(indexMenuBtn, indexMenuBtn.getWidth(), 0);
            }
         };
      indexMenuBtn.addActionListener(popupActionHandler);

      Font f = indexInfo.getFont();
      // On one platform code the smaller font is rebuilt from name and integer size. Elsewhere it
      // is derived with a fractional size. Either way it is two points smaller but never under 10.
      if (Platform.getOS() == 202)
         f = new Font(f.getName(), Font.PLAIN, Math.max(10, f.getSize() - 2));
      else
         f = f.deriveFont(Font.PLAIN, Math.max(10f, f.getSize2D() - 2));

      indexInfo.setFont(f);

      // Rebuilds the predecessor and successor submenus each time the popup opens, from the
      // filtered index around the current playing time. When stopped, both stay empty and
      // disabled.
      indexPopup.addPopupMenuListener(new PopupMenuListener()
         {
            public void popupMenuWillBecomeVisible(PopupMenuEvent ev)
            {
               boolean playing = !inState(ST_STOPPED);

               predPopupItem.removeAll();
               succPopupItem.removeAll();
               predPopupItem.setEnabled(false);
               succPopupItem.setEnabled(false);

               if (playing)
               {
                  IndexEntry[] index = getFilteredIndex();
                  long curTime = model.getPlayingTime();
                  // findClosest returns -1 when the time lies before the first entry and
                  // index.length when it lies after the last one. Each of those cases leaves only
                  // one direction to list.
                  int curIdx = findClosest(index, curTime, model.getDuration());
                  int prevIdx = -1;
                  int nextIdx = index.length;
                  JMenuItem item;
                  int count = 0;

                  if (curIdx < 0)
                  {
                     nextIdx = 0;
                  }
                  else if (curIdx >= index.length)
                  {
                     prevIdx = index.length - 1;
                  }
                  else
                  {
                     // An entry counts as current when the playing time is within 500 ms of it,
                     // and is then left out of both submenus. For entries at 1000, 5000 and 9000
                     // and a time of 6000, the closest entry is 1 and the time lies past it, so
                     // prevIdx becomes 1 and nextIdx 2. At 5200, prevIdx becomes 0 and nextIdx 2.
                     if (curTime < (index[curIdx].getTime() - 500))
                     {
                        prevIdx = curIdx - 1;
                        nextIdx = curIdx;
                     }
                     else if (curTime > (index[curIdx].getTime() + 500))
                     {
                        prevIdx = curIdx;
                        nextIdx = curIdx + 1;
                     }
                     else
                     {
                        prevIdx = curIdx - 1;
                        nextIdx = curIdx + 1;
                     }

                     if (prevIdx >= index.length) prevIdx = index.length - 1;
                     if (nextIdx < 0) nextIdx = 0;
                  }

                  // Predecessors are listed newest first, walking backward from prevIdx. Each item
                  // seeks the slider model to its entry's time.
                  for (int ix = prevIdx; ix >= 0 && count < MAX_INDECIES_IN_MENU; ix--, count++)
                  {
                     final IndexEntry entry = index[ix];

                     item = createIndexMenuItem(entry);

                     predPopupItem.add(item);
                     item.addActionListener(new ActionListener()
                        {
                           public void actionPerformed(ActionEvent ev)
                           {
                              model.setDesiredTime(entry.getTime());
                           }
                        });
                  }

                  // count is reset here so the successor loop gets its own cap of
                  // MAX_INDECIES_IN_MENU.
                  predPopupItem.setEnabled(count > 0);
                  count = 0;

                  for (int ix = nextIdx; ix < index.length && count < MAX_INDECIES_IN_MENU; ix++, count++)
                  {
                     final IndexEntry entry = index[ix];

                     item = createIndexMenuItem(entry);

                     succPopupItem.add(item);
                     item.addActionListener(new ActionListener()
                        {
                           public void actionPerformed(ActionEvent ev)
                           {
                              model.setDesiredTime(entry.getTime());
                           }
                        });
                  }

                  succPopupItem.setEnabled(count > 0);
               }
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent ev)
            {
            }

            public void popupMenuCanceled(PopupMenuEvent ev)
            {
            }
         });
      stopMenu.addItemListener(this);
      playMenu.addItemListener(this);
      fastMenu.addItemListener(this);
      pauseMenu.addItemListener(this);
      skipNextMenu.addActionListener(this);
      skipPrevMenu.addActionListener(this);
      showIndexMenu.addActionListener(this);
      showIndexPopupItem.addActionListener(this);

      // The initial label text matches the eight-character layout setLabel produces for zero
      // hours.
      label = new JLabel("    0:00");
      slider = new PlaybackSlider();
      slider.setToolTipText(i18n.getString(StringsProperties.PLAYERMODULE_SLIDERTIP));
      slider.setPreferredSize(new Dimension(250, 14));
      model = slider.getModel();
      // The module listens to its own slider model, so both user drags and client position updates
      // reach stateChanged. A second listener drives the seek-time label.
      model.addChangeListener(this);

      seekTimeMsg = new SeekTimeLabel();
      SeekTimeModel stm = new SeekTimeModel();
      stm.addSeekTimeListener(new SeekTimeListenerImpl(seekTimeMsg));
      model.addChangeListener(stm);

      Box buttonPane = Box.createHorizontalBox();

      buttonPane.add(skipPrevBtn);
      buttonPane.add(stopBtn);
      buttonPane.add(playBtn);
      buttonPane.add(pauseBtn);
      buttonPane.add(fastBtn);
      buttonPane.add(skipNextBtn);
      buttonPane.add(Box.createHorizontalStrut(6));
      buttonPane.add(new JSeparator(SwingConstants.VERTICAL));
      buttonPane.add(Box.createHorizontalStrut(3));
      buttonPane.add(indexInfo);
      buttonPane.add(indexMenuBtn);
      buttonPane.add(new JSeparator(SwingConstants.VERTICAL));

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

      // Everything starts disabled. The startup thread enables the controls only after client.play
      // has returned.
      setControlsEnabled(false);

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

      // When the name-masking debug flag is on and a client exists, the client is switched to
      // masked names and NameToRole is installed. The same steps run in the startup thread for a
      // flag already set at launch.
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
    * Toggles every transport control, the slider and the popup items together. Skip and pause
    * availability is refined later per state by updateUIState.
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

   /**
    * The no-argument form always throws, so the module can only be set up with a session client
    * and frame.
    */
   public void configure() throws ModuleInapplicableException
   {
      throw new ModuleInapplicableException("The " + getClass().getName() + " module is irrelevant outside of a conference.");
   }

   /**
    * The client must be a PlaybackClient, since the cast fails for any other type. Publishing
    * timeApi here makes it visible to other modules before playback starts. If the client already
    * has an index provider, index changes refresh the info label.
    */
   public void configure(Client theClient, Frame top)
   {
      appFrame = top;
      client = (PlaybackClient) theClient;

      Imps.provideAPI(PlaybackTimeAPI.class, timeApi);
      client.addConnectionListener(this);

      DataProvider dp = client.getRecordingIndexProvider();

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

   /**
    * Disposal runs on its own worker thread so this call does not block on it. Clearing filterer
    * makes a later configure build a new filtered view over the new client's index.
    */
   public void unconfigure()
   {
      final PlaybackClient toDispose = client;

      if (toDispose != null)
      {
         toDispose.removeConnectionListener(this);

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
      filterer = null;
   }

   public boolean isConfigured()
   {
      return client != null;
   }

   /**
    * Command types this module offers to the host.
    */
   public Class[] getCommandClasses()
   {
      return new Class[] {
         StartPlaybackCmd.class,
         PausePlaybackCmd.class,
         StopPlaybackCmd.class
      };
   }

   /**
    * Builds a one-line debug string, for example "state=Playing duration=600000 buffered=120000
    * playing=45000 target=45000 synchronized".
    */
   public Object getCurrentState()
   {
      StringBuilder result = new StringBuilder();

      result.append("state=" + getStateName(state));

      if (model != null)
      {
         result.append(" duration=" + model.getDuration());
         result.append(" buffered=" + model.getBufferedTime());
         result.append(" playing=" + model.getPlayingTime());
         result.append(" target=" + model.getDesiredTime());

         if (model.isAdjusting())
         {
            result.append(" adjusting");
         }

         if (model.isSynchronized())
         {
            result.append(" synchronized");
         }
      }

      return result.toString();
   }

   /**
    * Single entry point for playback state changes. It runs under the module's monitor and is
    * re-entrant, because the SEEKING and RESYNC branches call it recursively. Requests are ignored
    * when nothing changes, before clientInit, and when leaving SEEKING for anything except STOPPED
    * or RESYNC. Each accepted change queues a UI update and then drives the client and the app.
    * The state field is written last, so branches can still compare against the old state.
    */
   private void setState(final byte newState)
   {
      recursive = true;
      Debug.lockEnter(this, "setState", null, this);
      try
      {
         synchronized (this)
         {
            if (state == newState)
            {
               return;
            }

            if (!clientInit)
            {
               return;
            }

            if (PlayerDebug.STATE_CHANGE.show())
            {
               LogSupport.message(this, "setState", "old=" + state + "=" + getStateName(state) + " new=" + newState +
                     "=" + getStateName(newState) + " time=" + model.getPlayingTime() + "=>" + model.getDesiredTime() +
                     "/" + model.getDuration() + " sync=" + model.isSynchronized() + " adj=" + model.isAdjusting());
            }

            if (state == ST_SEEKING && newState != ST_STOPPED && newState != ST_RESYNC)
            {
               if (PlayerDebug.STATE_CHANGE.show())
               {
                  LogSupport.message(this, "setState", "Invalid transition from " + getStateName(state));
               }

               return;
            }

            // Leaving STOPPED for any state clears time-compression requests left over from the
            // previous run.
            if (state == ST_STOPPED)
            {
               timeApi.reset();
            }

            Runnable uiUpdater = new Runnable()
            {
               public void run()
               {
                  updateUIState(newState);
               }
            };

            // The UI update is queued before the client calls. Because recursive is set, any
            // selection events it causes while this call runs are ignored.
            SwingRunnerSupport.invokeOnEventThread(uiUpdater);

            PlaybackClient pbClient = client;

            switch (newState)
            {
               default: // silently ignore corrupt data

                  break;

               // Besides stopping the client and restoring normal rate, the slider target returns
               // to 0, which stateChanged treats as a stop request.
               case ST_STOPPED:

                  if (pbClient != null)
                  {
                     pbClient.stop();
                     pbClient.setRate(LINEAR_RATE);
                  }

                  model.setDesiredTime(0);
                  if (app != null)
                  {
                     app.setNonLinear(false);
                     app.setSeeking(false);
                  }
                  break;

               case ST_PLAYING:

                  if (app != null)
                  {
                     app.setNonLinear(false);
                     app.setSeeking(false);
                  }

                  if (pbClient != null)
                  {
                     // Coming out of a seek, the client is paused before play is called again at
                     // normal rate.
                     if (state == ST_RESYNC) pbClient.pause();
                     pbClient.setRate(LINEAR_RATE);
                     pbClient.play();
                  }
                  break;

               case ST_PAUSED:

                  if (pbClient != null)
                  {
                     pbClient.pause();
                     pbClient.setRate(LINEAR_RATE);
                  }
                  if (app != null)
                  {
                     app.setNonLinear(false);
                     app.setSeeking(false);
                  }
                  break;

               case ST_FAST_FWD:

                  if (pbClient != null)
                  {
                     pbClient.play();
                     pbClient.setRate(FAST_RATE);
                  }
                  if (app != null)
                  {
                     app.setNonLinear(true);
                     app.setSeeking(false);
                  }
                  break;

               // Remembers where to land when the seek ends: paused if started from STOPPED or
               // PAUSED, playing otherwise. From STOPPED the nested call first moves to PLAYING,
               // which resets the time API and updates the UI. The client then plays at SEEK_RATE
               // until playbackStatus sees the model synchronized.
               case ST_SEEKING:

                  if ((state == ST_STOPPED) || (state == ST_PAUSED))
                  {
                     savedState = ST_PAUSED;
                  }
                  else
                  {
                     savedState = ST_PLAYING;
                  }

                  if (state == ST_STOPPED) setState(ST_PLAYING);

                  if (pbClient != null)
                  {
                     pbClient.play();
                  }

                  if (app != null)
                  {
                     app.setNonLinear(true);
                     app.setSeeking(true);
                  }

                  if (pbClient != null)
                  {
                     pbClient.setRate(SEEK_RATE);
                  }
                  break;

               // RESYNC is only a pass-through from SEEKING. The state is set to RESYNC so the
               // nested call is allowed out of SEEKING, and that call then sets the state to
               // savedState. The early return keeps the outer call from overwriting it with
               // RESYNC. From any other state the request only updates the UI.
               case ST_RESYNC:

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
         recursive = false;
      }
   }

   /**
    * Reflects a state in the toolbar and menus, and must run on the Swing thread. SEEKING and
    * RESYNC leave the controls as they are.
    */
   private void updateUIState(byte uiState)
   {
      if (!SwingUtilities.isEventDispatchThread())
      {
         LogSupport.error(this, "updateUIState", "Invoked off Swing EDT: " + Debug.getStackTrace(new RuntimeException()));
      }

      switch (uiState)
      {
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

         case ST_PAUSED:
            pauseBtn.setSelected(true);
            pauseMenu.setSelected(true);
            skipNextBtn.setEnabled(true);
            skipNextMenu.setEnabled(true);
            skipPrevBtn.setEnabled(true);
            skipPrevMenu.setEnabled(true);
            break;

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
      }
   }

   /**
    * Reads the state under the same monitor setState holds, so it waits for any transition in
    * progress.
    */
   private boolean inState(byte test)
   {
      Debug.lockEnter(this, "inState", null, this);
      boolean match;

      synchronized (this)
      {
         match = (state == test);
      }

      Debug.lockLeave(this, "inState", null, this);
      return match;
   }

   /**
    * Only SELECTED events are acted on, because the ButtonGroup also fires a DESELECTED event for
    * the button losing selection. Buttons and menu items map to the same states.
    */
   public void itemStateChanged(ItemEvent e)
   {
      Object src = e.getSource();

      if (recursive)
      {
         return;
      }

      if (e.getStateChange() != ItemEvent.SELECTED)
      {
         return;
      }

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
         LogSupport.message(this, "itemStateChanged", "Unexpected event from " + src);
      }
   }

   /**
    * The index dialog is created once, on first use, and reused. If it is already showing, it is
    * only brought to the front.
    */
   public void actionPerformed(ActionEvent e)
   {
      Object src = e.getSource();

      if (src == skipNextBtn || src == skipNextMenu)
      {
         skipAhead();
      }
      else if (src == skipPrevBtn || src == skipPrevMenu)
      {
         skipBack();
      }
      else if (src == showIndexMenu || src == showIndexPopupItem)
      {
         if (indexDialog == null)
         {
            indexDialog = new IndexDialog(appFrame, model, this, getFilterer());
         }
         else if (indexDialog.isVisible())
         {
            indexDialog.toFront();

            return;
         }

         indexDialog.pack();
         indexDialog.show();
      }
   }

   /**
    * Connection action code 4 stops playback and, in play-once mode, quits the application.
    */
   public void connectionStatusChanged(ConnectionEvent e)
   {
      if (recursive)
      {
         return;
      }

      if (e.getAction() == 4)
      {
         setState(ST_STOPPED);

         if (playOnce)
         {
            VClass.getInstance().doQuit();
         }
      }
   }

   /**
    * Consumes the play or play-once flag together with the argument after it. An existing local
    * file path is turned into a file URL, and anything else must parse as a URL. A missing or
    * unparsable value throws IllegalArgumentException with a localized message. Returns false for
    * arguments this module does not handle.
    */
   public boolean checkArgument(String arg, Iterator argIter)
   {
      if (arg.equals(i18n.getString(StringsProperties.PLAYERMODULE_PLAYARG)) || arg.equals(i18n.getString(StringsProperties.PLAYERMODULE_PLAYONCEARG)))
      {
         playOnce = arg.equals(i18n.getString(StringsProperties.PLAYERMODULE_PLAYONCEARG));

         String urlString = null;

         if (argIter.hasNext() == false)
         {
            throw new IllegalArgumentException(i18n.getString(StringsProperties.PLAYERMODULE_PARTIALPLAYARG));
         }

         try
         {
            urlString = (String) argIter.next();

            if (new File(urlString).isFile()) urlString = new File(urlString).toURI().toURL().toString();

            url = new URL(urlString);
         }
         catch (Exception ex)
         {
            throw new IllegalArgumentException(i18n.getString(StringsProperties.PLAYERMODULE_BADPLAYARG, new Object[] {
                  urlString, ex.getMessage()
               }));
         }

         return true;
      }

      return false;
   }

   /**
    * Loops until a usable URL exists, asking through the chooser when none was given. Cancelling
    * throws StartupFailedException. An empty or malformed entry shows an error and asks again. It
    * then installs the playback and waiting listeners and hands the actual client.play call to a
    * worker thread, so the caller returns before playback begins.
    */
   public void start()
   {
      while (url == null)
      {
         String urlString = null;

         if (playerArgSupplied == false)
         {
            ChooseVCR dialog = new ChooseVCR();

            dialog.show();
            urlString = dialog.getURL();

            if (urlString != null && new File(urlString).isFile()) urlString = "file:///" + urlString;
         }

         if (urlString == null)
         {
            throw new StartupFailedException(i18n.getString(StringsProperties.PLAYERMODULE_NOURL), i18n.getString(StringsProperties.PLAYERMODULE_CANTPLAYTITLE));
         }

         String msg = i18n.getString(StringsProperties.PLAYERMODULE_NOURL);

         if (urlString.length() > 0)
         {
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
            ModalDialog.showMessageDialog(appFrame, i18n.getString(StringsProperties.PLAYERMODULE_INVALIDURL, new Object[] {urlString, msg}), i18n.getString(StringsProperties.PLAYERMODULE_CANTPLAYTITLE), JOptionPane.ERROR_MESSAGE);

            url = null;
         }
      }

      client.addPlaybackListener(this);

      waitingStatus = new WaitingStatus((JFrame) appFrame, url.getHost());
      waitingStatus.init();
      // The waiting indicator is shown from here until the first fill error or a failed start
      // turns it off.
      waitingModel = new WaitingStatusModel(this);
      waitingModel.addWaitingStatusListener(new WaitingStatusListenerImpl(waitingStatus));
      client.addPlaybackListener(waitingModel);
      waitingModel.setWaiting(true);

      WorkerThread t = new WorkerThread("Playback Startup Thread", 4)
         {
            public void run()
            {
               if (PlayerDebug.START_DELAY.show())
               {
                  try
                  {
                     Thread.sleep(10000);
                  }
                  catch (InterruptedException intx)
                  {
                  }
               }

               try
               {
                  // If play throws, the waiting indicator is hidden and an error shown. The thread
                  // then returns with clientInit still false, so later setState calls keep doing
                  // nothing.
                  client.play(url, PlayerModule.this);
               }
               catch (Throwable t)
               {
                  waitingModel.setWaiting(false);
                  ModalDialog.showMessageDialog(appFrame, i18n.getString(StringsProperties.PLAYERMODULE_CANTPLAYURL, new Object[] {url, t.getMessage()}), i18n.getString(StringsProperties.PLAYERMODULE_CANTPLAYTITLE), JOptionPane.ERROR_MESSAGE);

                  return;
               }

               if (PlayerDebug.OBFUSCATE_NAMES.show())
               {
                  client.setObfuscatingNames();
               }

               if (client.isObfuscatingNames())
               {
                  ClientInfo.setObfuscator(new NameToRole());
               }

               ConferenceName nm = client.getConferenceName();

               if (nm != null)
               {
                  final String dispName = nm.getDisplayName();
                  Runnable r = new Runnable()
                     {
                        public void run()
                        {
                           if (app != null) app.setAppTitle(dispName);
                        }
                     };

                  SwingRunnerSupport.invokeLater(r);
               }

               // clientInit must be true before setState is called, or setState would return at
               // once. Both steps run under the module's monitor so no other transition can slip
               // in between.
               synchronized (PlayerModule.this)
               {
                  clientInit = true;
                  setState(ST_PLAYING);
               }

               Runnable uiEnabler = new Runnable()
               {
                  public void run()
                  {
                     setControlsEnabled(true);
                  }
               };

               SwingRunnerSupport.invokeLater(uiEnabler);

               // The index provider can appear only after playback starts, so the thread polls
               // every 250 ms until getFilterer returns one and then hands it to the slider.
               FilteredIndexProvider fip = getFilterer();

               // the index provider may not be available yet, so poll for it
               while (fip == null)
               {
                  try
                  {
                     Thread.sleep(250);
                  }
                  catch (Throwable thr)
                  {
                  }

                  fip = getFilterer();
               }

               slider.setIndexProvider(fip);
            }
         };

      t.start();
   }

   /**
    * Does nothing before configure or after unconfigure, when there is no client.
    */
   public void stop()
   {
      if (client == null)
      {
         return;
      }

      setState(ST_STOPPED);
   }

   /**
    * Copies duration, buffered time and playing time from each client event into the slider model,
    * changing only values that differ. The seek-finished check runs before the new playing time is
    * applied, so it sees the model's synchronization as it was before this event.
    */
   public void playbackStatus(PlaybackEvent e)
   {
      if (model.getDuration() != e.getPlaybackLength()) model.setDuration(e.getPlaybackLength());

      if (model.getBufferedTime() != e.getBufferedTo()) model.setBufferedTime(e.getBufferedTo());

      if (inState(ST_SEEKING) && model.isSynchronized())
      {
         setState(ST_RESYNC);
      }

      if (model.getPlayingTime() != e.getPlayingAt()) model.setPlayingTime(e.getPlayingAt());

      // A client reset, as during a backward seek, also resets the application.
      if (e.isResetting() && app != null)
      {
         app.reset();
      }

      updateIndexInfo();
   }

   /**
    * The label always follows the desired time, even while dragging. A seek starts only when the
    * model is neither adjusting nor synchronized. A target under 1 ms stops the client directly
    * without a state change. A target behind the current time first resets the client and the
    * name-masking cache, and then seeks forward like any other target.
    */
   public void stateChanged(ChangeEvent e)
   {
      setLabel(model.getDesiredTime());
      if (model.isAdjusting() || model.isSynchronized())
      {
         return;
      }

      long wanted = model.getDesiredTime();
      long actual = model.getPlayingTime();

      if (wanted < 1)
      {
         PlaybackClient pbc = client;

         if (pbc != null) pbc.stop();
         return;
      }
      else
      {
         if (wanted < actual)
         {
            PlaybackClient pbc = client;

            if (pbc != null)
            {
               pbc.reset();
               ClientInfo.resetObfuscator();
            }
         }

         if (!inState(ST_SEEKING)) setState(ST_SEEKING);
      }
   }

   /**
    * Pauses if playing, shows the error dialog and blocks until it closes, then resumes playing
    * only if it was the one that paused.
    */
   public void fillError(URLFillErrorEvent ev)
   {
      boolean paused = false;

      if (inState(ST_PLAYING))
      {
         paused = true;
         setState(ST_PAUSED);
      }

      DownloadErrorDialog dlg = new DownloadErrorDialog(ev);

      dlg.displayAndWait();

      if (paused)
      {
         setState(ST_PLAYING);
      }
   }

   /**
    * Formats milliseconds as fixed-width H:MM:SS, or as padded M:SS under an hour, and writes the
    * label only when the whole second changes. For example, 3725000 gives sec 3725, hrs 1, min 2
    * and sec 5, so " 1:02:05". 65000 gives three spaces for the hours and " 1:05", which is "
    * 1:05".
    */
   protected void setLabel(long millis)
   {
      long sec = millis / 1000;
      boolean empty = true;

      if (sec == lastLabel) return;

      lastLabel = sec;

      int hrs = (int)(sec / 3600);

      sec -= hrs * 3600;

      int min = (int)(sec / 60);

      sec -= min * 60;

      StringBuffer buf = new StringBuffer();

      if (hrs > 0)
      {
         if (hrs < 10) buf.append(' ');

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
            buf.append(' ');
         else
            buf.append('0');
      }

      buf.append(min);
      buf.append(':');

      // This appends the integer 0, which StringBuffer writes as the character '0', padding
      // seconds to two digits.
      if (sec < 10) buf.append(0);

      buf.append(sec);

      label.setText(buf.toString());
   }

   /**
    * Gives the host a new PlaybackClient as this module's session client.
    */
   public Client getSessionClient()
   {
      return new PlaybackClient();
   }

   /**
    * Builds one popup entry. When the module has an icon, the icon replaces the module name in the
    * text. A missing detail selects a shorter message pattern.
    */
   private JMenuItem createIndexMenuItem(IndexEntry entry)
   {
      JMenuItem item = new CMenuItem();

      String itemText = null;
      I18nMessage mod = entry.getModuleIntl();
      String modName = null;
      String kind = entry.getKind();
      String detail = entry.getDetail();
      String time = StringUtils.formatTimeStamp(entry.getTime(), false);
      Icon modIcon = I18nUI.getIcon(mod);

      if (modIcon == null) modName = mod.toString();

      if (modName == null && detail == null)
      {
         itemText = i18n.getString(StringsProperties.PLAYERMODULE_INDEXMENUITEMSHORT, new Object[] {kind, time});
      }
      else if (modName == null)
      {
         itemText = i18n.getString(StringsProperties.PLAYERMODULE_INDEXMENUITEM, new Object[] {kind, detail, time});
      }
      else if (detail == null)
      {
         itemText = i18n.getString(StringsProperties.PLAYERMODULE_INDEXMENUITEM, new Object[] {modName, kind, time});
      }
      else
      {
         itemText = i18n.getString(StringsProperties.PLAYERMODULE_INDEXMENUITEMLONG, new Object[] {
               modName, kind, detail, time
            });
      }

      item.setIcon(modIcon);
      item.setText(itemText);

      return item;
   }

   /**
    * Updates the info label beside the index button when the closest index entry changes while
    * playback is not stopped. It shows the entry's detail, or its kind if there is no detail, only
    * if the entry is within 60 s of the playing time, rounded to the nearest second. lastIdx is
    * updated either way, so a far entry is not re-examined until another becomes closest.
    */
   private void updateIndexInfo()
   {
      boolean playing = !inState(ST_STOPPED);
      String text = null;
      Icon icon = null;

      if (playing)
      {
         IndexEntry[] index = getFilteredIndex();
         long curTime = model.getPlayingTime();
         int curIdx = findClosest(index, curTime, model.getDuration());

         if (curIdx >= 0 && curIdx < index.length && curIdx != lastIdx)
         {
            long dt = (Math.abs(curTime - index[curIdx].getTime()) + 500) / 1000;

            if (dt < 60)
            {
               if (index[curIdx].hasDetail())
                  text = index[curIdx].getDetail();
               else
                  text = index[curIdx].getKind();

               // Text over 16 characters is cut to its first 14 plus "...", which is 17 characters
               // in all.
               if (text != null && text.length() > 16)
               {
                  text = text.substring(0, 14) + "...";
               }

               I18nMessage iconKey = index[curIdx].getModuleIntl();

               icon = iconMap.get(iconKey);

               if (icon == null)
               {
                  icon = I18nUI.getIcon(iconKey);
                  iconMap.put(iconKey, icon);
               }

               // A null-safe test for a change in text or icon, so an unchanged label causes no
               // Swing work.
               if (((text != currentIndexInfoText) && (text == null || !text.equals(currentIndexInfoText))) ||
                   currentIndexInfoIcon != icon)
               {
                  swingUpdateInfo(icon, text);
               }
            }

            lastIdx = curIdx;
         }
      }
   }

   /**
    * Records what was sent on the calling thread, so the next comparison sees it at once, and
    * applies it to the label later on the Swing thread.
    */
   private void swingUpdateInfo(final Icon icon, final String text)
   {
      currentIndexInfoIcon = icon;
      currentIndexInfoText = text;

      SwingRunnerSupport.invokeLater(new Runnable()
         {
            public void run()
            {
               indexInfo.setText(text);
               indexInfo.setIcon(icon);
            }
         });
   }


   /**
    * Moves the slider target to 1 ms before the next index entry, more than 500 ms past the
    * current target. Presses less than a second apart step from the last chosen index instead,
    * capped at index.length, which means the end of the recording at duration - 1. A target of 1
    * rather than 0 keeps stateChanged from treating the jump as a stop.
    */
   private void skipAhead()
   {
      long now = System.currentTimeMillis();
      IndexEntry[] index = getFilteredIndex();
      int ix;

      if ((now - lastSkipTime) < 1000)
      {
         ix = lastSkipIndex + 1;
         if (ix > index.length) ix = index.length;
      }
      else
      {
         ix = findSuccessor(index, model.getDesiredTime());
      }

      long target;

      if (ix < 0)
      {
         target = 1;
      }
      else if (ix >= index.length)
      {
         target = model.getDuration() - 1;
      }
      else
      {
         target = index[ix].getTime() - 1;
      }

      model.setDesiredTime(target);
      lastSkipTime = now;
      lastSkipIndex = ix;
   }

   /**
    * Mirror of skipAhead. It targets 1 ms before the last entry more than 500 ms before the
    * current target. Quick repeats step down to -1 at lowest, which seeks to 1 ms.
    */
   private void skipBack()
   {
      long now = System.currentTimeMillis();
      IndexEntry[] index = getFilteredIndex();
      int ix;

      if ((now - lastSkipTime) < 1000)
      {
         ix = lastSkipIndex - 1;
         if (ix < -1) ix = -1;
      }
      else
      {
         ix = findPredecessor(index, model.getDesiredTime());
      }

      long target;

      if (ix < 0)
      {
         target = 1;
      }
      else if (ix >= index.length)
      {
         target = model.getDuration() - 1;
      }
      else
      {
         target = index[ix].getTime() - 1;
      }

      model.setDesiredTime(target);
      lastSkipTime = now;
      lastSkipIndex = ix;
   }

   /**
    * Unfiltered index straight from the client, never null: empty with no client or no index.
    */
   IndexEntry[] getRawIndex()
   {
      PlaybackClient pbc = client;
      IndexEntry[] index = null;

      if (pbc != null) index = pbc.getRecordingIndex();

      if (index == null) index = new IndexEntry[0];

      return index;
   }

   /**
    * Filtered index, or an empty array while the filterer cannot be built yet. Callers can index
    * it without null checks.
    */
   IndexEntry[] getFilteredIndex()
   {
      IndexEntry[] index = null;

      if (getFilterer() != null)
      {
         index = (IndexEntry[]) getFilterer().getData();
      }

      if (index == null) index = new IndexEntry[0];

      return index;
   }

   ContemporousIndexFilter getDuplicatesFilter()
   {
      return dupeFilter;
   }

   TextMatchFilter getTextFilter()
   {
      return textFilter;
   }

   /**
    * Builds the filterer on first successful call. It returns null while there is no client or no
    * index provider, and a later call tries again.
    */
   protected FilteredIndexProvider getFilterer()
   {
      synchronized (filtererLock)
      {
         if (filterer == null)
         {
            filterer = createFilterer();
         }
      }

      return filterer;
   }

   /**
    * User filters go first, then the text filter, then the duplicate filter. A user filter that
    * fails to install is logged and skipped, without stopping the build.
    */
   protected FilteredIndexProvider createFilterer()
   {
      PlaybackClient pbc = client;

      if (pbc == null) return null;

      if (pbc.getRecordingIndexProvider() == null) return null;

      FilteredIndexProvider fp = null;

      fp = new FilteredIndexProvider(pbc.getRecordingIndexProvider());

      Iterator it = userFilters.iterator();

      while (it.hasNext())
      {
         try
         {
            fp.addFilter((IndexFilter) it.next());
         }
         catch (Throwable t)
         {
            LogSupport.exception(this, "createFilterer", t, true);
         }
      }

      fp.addFilter(textFilter);
      fp.addFilter(dupeFilter);

      return fp;
   }

   /**
    * Returns the index of the entry nearest to time, -1 if the start is nearer than the first
    * entry, or index.length if the end is nearer than the last one. The early exit only finds the
    * nearest entry when entries are in ascending time order. For entries 1000, 5000 and 9000 and
    * time 4000, the loop goes past entries 0 and 1 with distances 3000 and 1000, then stops at
    * 9000 (delta 5000 > 1000) and returns 1.
    */
   static int findClosest(IndexEntry[] index, long time, long duration)
   {
      long prevDelta = time;

      if (time < 0) return -1;

      for (int ix = 0; ix < index.length; ix++)
      {
         long delta = index[ix].getTime() - time;

         if (prevDelta < delta)
         {
            return ix - 1;
         }
         prevDelta = Math.abs(delta);
      }

      // After the last entry, the distance to the recording's end decides. With an empty index,
      // time 0 and duration 10000, 0 < 10000 gives -1.
      long delta = duration - time;

      if (prevDelta < delta)
         return index.length - 1;
      else
         return index.length;
   }

   /**
    * First entry more than 500 ms after time, or index.length when there is none. A negative time
    * yields 0.
    */
   static int findSuccessor(IndexEntry[] index, long time)
   {
      if (time < 0) return 0;

      for (int ix = 0; ix < index.length; ix++)
      {
         if (index[ix].getTime() > time + 500)
         {
            return ix;
         }
      }

      return index.length;
   }

   /**
    * Index just before the first entry at or after time - 500, that is the last entry more than
    * 500 ms earlier. For entries 1000, 5000 and 9000 and time 5200, the first match is 5000, so it
    * returns 0. A negative time yields -1.
    */
   static int findPredecessor(IndexEntry[] index, long time)
   {
      if (time < 0) return -1;

      for (int ix = 0; ix < index.length; ix++)
      {
         if (index[ix].getTime() >= time - 500)
         {
            return ix - 1;
         }
      }

      return index.length - 1;
   }

   void setPlaying()
   {
      setState(ST_PLAYING);
   }

   public boolean isPlaying()
   {
      return inState(ST_PLAYING);
   }

   void setStopped()
   {
      setState(ST_STOPPED);
   }

   public boolean isStopped()
   {
      return inState(ST_STOPPED);
   }

   void setPaused()
   {
      setState(ST_PAUSED);
   }

   public boolean isPaused()
   {
      return inState(ST_PAUSED);
   }


   /**
    * Name obfuscator which converts user names into shorter base-64 encoded
    * strings based on a simple hash of the original name.
    */
   private static class NameObfuscator implements ClientInfo.Obfuscator
   {
      /**
       * Hashes the name by multiplying by 31 and adding each character. For names of 1 to 10
       * characters the hash is first seeded with the first character shifted left 32 bits. The
       * 64-bit hash is written low byte first into 8 bytes and Base64-encoded. A trailing '=' pad
       * is dropped, and the string is interned.
       */
      public String obfuscate(ClientInfo info, String displayName)
      {
         long hash = 0;

         if ((displayName.length() > 0) && (displayName.length() < 11))
         {
            hash = ((long) displayName.charAt(0)) << 32;
         }

         for (int i = 0; i < displayName.length(); ++i)
         {
            hash = (hash * 31) + displayName.charAt(i);
         }

         byte[] bytes = new byte[8];

         for (int i = 0; i < bytes.length; ++i)
         {
            bytes[i] = (byte)(hash & 0xff);
            hash >>= 8;
         }

         String s = Base64.encode(bytes);

         if (s.endsWith("="))
         {
            s = s.substring(0, s.length() - 1);
         }

         return s.intern();
      }

      public void resetObfuscator()
      {
      }
   }

   /**
    * Name obfuscator which replaces display names with a participant label
    * followed by the client address.
    */
   private class NameToRole implements ClientInfo.Obfuscator
   {
      private Map<ClientInfo, String> nameCache = new HashMap<ClientInfo, String>();
      private Map<String, Integer> counters = new HashMap<String, Integer>();

      /**
       * Replaces a display name with the participant label followed by '#' and the client's
       * address, so entries stay distinct per address.
       */
      public String obfuscate(ClientInfo info, String displayName)
      {
         String base = lookup(info);

         return base + "#" + info.getAddress();
      }

      /**
       * The label comes from LabelProps for the current client list, which is null when there is
       * no client.
       */
      private String lookup(ClientInfo info)
      {
         boolean isChair = false;
         ClientList clients = null;

         if (client != null)
         {
            clients = client.getClientList();

            Chair chair = ChairProtocol.getChair(clients);

            isChair = chair.contains(info.getAddress());
         }

         return LabelProps.get(clients, "Label.Participant");
      }

      /**
       * Clears the caches under the masker's own lock. stateChanged calls this through ClientInfo
       * before each backward seek.
       */
      public void resetObfuscator()
      {
         synchronized (this)
         {
            counters.clear();
            nameCache.clear();
         }
      }
   }

   /**
    * Modal picker used by start() when no recording was given on the command line. URL mode shows
    * a text field with Accept and Cancel. File mode shows a file chooser, limited to directories
    * and non-empty .vcr files, that uses its own approve button. getURL returns null whenever the
    * dialog was cancelled or closed.
    */
   class ChooseVCR extends CDialog
   {
      private javax.swing.JFileChooser chooser;
      private javax.swing.JTextField urlText = new javax.swing.JTextField();
      private javax.swing.JPanel modePanel = new javax.swing.JPanel();
      private javax.swing.JPanel chooserPanel = new javax.swing.JPanel(new java.awt.BorderLayout());
      private javax.swing.JPanel buttonPanel = new javax.swing.JPanel(new java.awt.GridBagLayout());
      private javax.swing.JButton cancelButton;
      private javax.swing.JButton acceptButton;
      private ButtonGroup group = new ButtonGroup();
      private javax.swing.JRadioButton urlButton;
      private javax.swing.JRadioButton fileButton;

      private String url = null;

      private ChooseVCR()
      {
         super(appFrame, i18n.getString(StringsProperties.PLAYERMODULE_SELECTVCRDIALOG), true);

         Container contentPane = getContentPane();
         Point location;

         chooser = new CFileChooser();
         chooser.addChoosableFileFilter(new FileFilter()
            {
               public boolean accept(File file)
               {
                  return FileSysUtils.isTraversableDirectory(file) ||
                      (file.getName().toLowerCase().endsWith(".vcr") && file.length() > 0);
               }

               public String getDescription()
               {
                  return i18n.getString(StringsProperties.PLAYERMODULE_VCRFILEDESCRIPTION);
               }

            });
         chooser.addActionListener(new ActionListener()
            {
               public void actionPerformed(ActionEvent e)
               {
                  // The chooser's approve action yields the selected file's path. Any other
                  // chooser action, such as cancel, yields null. Both hide the dialog.
                  if (e.getActionCommand().equals("ApproveSelection"))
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
         cancelButton = new javax.swing.JButton(i18n.getString(StringsProperties.PLAYERMODULE_CANCEL));
         acceptButton = new javax.swing.JButton(i18n.getString(StringsProperties.PLAYERMODULE_ACCEPT));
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
                  // An empty entry keeps the dialog open, so start() never receives an empty
                  // string from here.
                  if (urlButton.isSelected())
                  {
                     url = urlText.getText();
                  }
                  else
                  {
                     url = chooser.getSelectedFile().getPath();
                  }

                  if (url.length() > 0) hide();
               }
            });
         urlButton = new javax.swing.JRadioButton(i18n.getString(StringsProperties.PLAYERMODULE_SELECTURL));
         fileButton = new javax.swing.JRadioButton(i18n.getString(StringsProperties.PLAYERMODULE_SELECTFILE));
         // Switching mode swaps the text field for the chooser and hides the separate buttons in
         // file mode, where the chooser's own buttons take over. The dialog is then repacked.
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
         contentPane.setLayout(new java.awt.BorderLayout());
         modePanel.add(urlButton);
         modePanel.add(fileButton);
         group.add(urlButton);
         group.add(fileButton);
         urlButton.setSelected(true);
         fileButton.setSelected(false);
         urlText.setVisible(true);
         chooser.setVisible(false);
         chooserPanel.add(urlText, BorderLayout.NORTH);
         chooserPanel.add(chooser, BorderLayout.CENTER);
         contentPane.add(modePanel, BorderLayout.NORTH);
         contentPane.add(chooserPanel, BorderLayout.CENTER);
         buttonPanel.add(acceptButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));
         buttonPanel.add(cancelButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));
         contentPane.add(buttonPanel, BorderLayout.SOUTH);
         pack();
         // Centres the dialog over the application frame, which must be set by configure before
         // start() shows it.
         location = appFrame.getLocation();
         location.x += (appFrame.getSize().width - getSize().width) / 2;
         location.y += (appFrame.getSize().height - getSize().height) / 2;
         setLocation(location);
         setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
         addWindowListener(new WindowAdapter()
            {
               public void windowClosed(WindowEvent e)
               {
                  url = null;
               }
            });
      }

      private String getURL()
      {
         return url;
      }
   }


   /**
    * A class which presents a dialog with a report for download/fill errors.
    */
   private class DownloadErrorDialog extends EasyDialog implements ActionListener
   {
      private URLFillErrorEvent error;
      private Object monitor = new Object();
      private JPanel content = new JPanel(new BorderLayout(6, 6));
      private JScrollPane scroller = null;
      private JLabel msg = null;
      private JTextArea details = new JTextArea("");
      private JButton stopBtn = null;
      private JButton continueBtn = null;
      private JButton reportBtn = null;

      DownloadErrorDialog(URLFillErrorEvent errEvent)
      {
         super(appFrame,
               i18n.getString(StringsProperties.PLAYERMODULE_DOWNLOADERRORTITLE),
               false);

         error = errEvent;

         setResizable(true);

         URLFillErrorEventSource url = error.getSourceURL();
         String detailsText = error.getMessage();
         Throwable cause = error.getCause();
         URL src = url.getSourceURL();
         File f = null;

         if (url instanceof RandomAccessURL)
         {
            f = ((RandomAccessURL) url).getBackingFile();
         }

         // Error types 1, 2 and 3 each get their own message. Any other type gets a generic one.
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
               break;
         }

         details.setLineWrap(true);
         details.setWrapStyleWord(true);

         if (detailsText != null)
            details.append(detailsText + "\n");

         if (cause != null)
         {
            details.append("\n" + cause + "\n");
         }

         if (src != null)
            details.append("\n" + src.toString());

         if (f != null)
            details.append("\n" + f.getAbsolutePath());

         scroller = new JScrollPane(details,
                                    ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

         scroller.setViewportBorder(BorderFactory.createEmptyBorder(6, 6, 6, 18));

         content.add(msg, BorderLayout.NORTH);
         content.add(scroller, BorderLayout.CENTER);

         // The viewport size is clamped to at most the frame's size and at least 400x200, with the
         // minimum checks last so they win. With a 300-pixel-wide frame, the width first drops to
         // 300 and then rises back to 400.
         boolean changedDim = false;
         Dimension dim = details.getPreferredScrollableViewportSize();

         if (dim == null)
         {
            dim = new Dimension(400, 200);
            changedDim = true;
         }

         Dimension max = new Dimension(400, 200);

         if (appFrame != null)
         {
            max.width = appFrame.getWidth();
            max.height = appFrame.getHeight();
         }

         if (dim.width > max.width)
         {
            dim.width = max.width;
            changedDim = true;
         }

         if (dim.width < 400)
         {
            dim.width = 400;
            changedDim = true;
         }

         if (dim.height > max.height)
         {
            dim.height = max.height;
            changedDim = true;
         }

         if (dim.height < 200)
         {
            dim.height = 200;
            changedDim = true;
         }

         if (changedDim)
         {
            scroller.getViewport().setPreferredSize(dim);
         }

         setContent(content);

         int defaultDisposition = 0;

         // Continue is offered only for continuable errors and is then the default, disposition 2.
         // Otherwise Stop is the default, disposition 1.
         if (error.isContinuable())
         {
            continueBtn = makeButton(
                  i18n.getString(StringsProperties.PLAYERMODULE_DOWNLOADERRORCONTINUEOPT));

            continueBtn.setToolTipText(
                  i18n.getString(StringsProperties.PLAYERMODULE_DOWNLOADERRORCONTINUEOPTTIP));

            continueBtn.addActionListener(this);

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

         stopBtn = makeButton(
               i18n.getString(StringsProperties.PLAYERMODULE_DOWNLOADERRORCANCELOPT));

         stopBtn.setToolTipText(
               i18n.getString(StringsProperties.PLAYERMODULE_DOWNLOADERRORCANCELOPTTIP));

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

         // Report is offered only when there is a cause, which it logs.
         if (cause != null)
         {
            reportBtn = new JButton(
                  i18n.getString(StringsProperties.PLAYERMODULE_DOWNLOADERRORREPORTOPT));
            reportBtn.setToolTipText(
                  i18n.getString(StringsProperties.PLAYERMODULE_DOWNLOADERRORREPORTOPTTIP));

            reportBtn.addActionListener(this);
            addPassiveComponent(reportBtn);
         }

         error.setDisposition(defaultDisposition);
      }

      public void actionPerformed(ActionEvent ev)
      {
         Object src = ev.getSource();

         if (src == null)
            return;

         // Stop records disposition 1, ignoring any failure, and then ends the whole process with
         // exit status 1.
         if (src == stopBtn)
         {
            try
            {
               error.setDisposition(1);
            }
            catch (Throwable t)
            {
            }

            System.exit(1);
         }
         else if (src == continueBtn)
         {
            error.setDisposition(2);
         }
         else if (src == reportBtn && error != null)
         {
            LogSupport.exception(this, "actionPerformed", error.getCause(), true);
         }
      }

      /**
       * Hiding also wakes displayAndWait, so the waiting thread can stop early instead of waiting
       * out its poll interval.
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
       * Queues the showing, and the end of the waiting indicator, to the Swing thread. It then
       * blocks the caller on the monitor, waking at least once a second, until the dialog is no
       * longer visible.
       */
      void displayAndWait()
      {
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
            SwingRunnerSupport.invokeLater(showAction);

            do
            {
               try
               {
                  monitor.wait(1000);
               }
               catch (InterruptedException ignored)
               {
               }
            }
            while (isVisible());
         }
      }
   }
}
