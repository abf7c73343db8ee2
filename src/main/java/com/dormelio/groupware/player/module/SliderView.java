/*
 * Builds a Swing panel with the elapsed time, a playback slider, the total time, a short label
 * naming the nearby index entry, and a button that opens a popup of earlier and later index
 * entries. Dependencies arrive through setter injection, and setupSlider must run after every
 * setter and before setIndexProvider. Playback status events copy length, buffered and playing
 * times into the slider model. Slider-model change events then update the time labels and move the
 * player model into or out of SEEKING. Index and status updates refresh the index label through
 * lastIdx and the current text and icon, which skip repeated work.
 */
package com.dormelio.groupware.player.module;

import com.dormelio.framework.feature.ComponentFeature;
import com.dormelio.framework.feature.ComponentProvider;
import com.dormelio.groupware.player.PlayerDebug;
import com.dormelio.gui.I18nUI;
import com.dormelio.gui.component.RollOverButton;
import com.dormelio.gui.event.PopupGestureHandler;
import com.dormelio.gui.swing.CMenu;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.swing.CPopupMenu;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.VCRFile;
import com.dormelio.jinx.client.PlaybackClient;
import com.dormelio.jinx.client.PlaybackEvent;
import com.dormelio.jinx.client.PlaybackListener;
import com.dormelio.jinx.provider.ConnectionProvider;
import com.dormelio.platform.Platform;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nMessage;
import com.dormelio.util.StringUtils;
import com.dormelio.util.SwingRunner;
import com.dormelio.util.event.DataChangeEvent;
import com.dormelio.util.event.DataChangeListener;
import com.dormelio.util.event.DataProvider;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The display of the Playback Slider and the Index Information.
 */
public class SliderView extends JPanel implements ComponentProvider, PlaybackListener
{
  /**
   * Limits each of the previous and next submenus, so each lists at most ten entries counted
   * outward from the current position.
   */
  private static final int          MAX_INDECIES_IN_MENU = 10;
  /**
   * Height shared by the slider's preferred size and the panel's preferred size set in
   * paintComponent.
   */
  private static final int          DEFAULT_HEIGHT = 25;
  
  private I18n                      i18n = null;

  private Provider<PlaybackSlider>  sliderProvider  = null;
  private PlaybackSlider            slider          = null;
  private PlaybackSliderModel       sliderModel     = null;
  private ChangeListener            changeListener  = null;
  private SeekTimeLabel             seekTimeMsg     = null;
  private SeekTimeModel             seekTimeModel   = null;
  private PlayerModel               model           = null;
  private ConnectionProvider        clientProvider  = null;
  private PlayerIndexUtils          indexUtils      = null;
  private SwingRunner               runner          = null;
  private Provider<IndexDialog>     indexDialogProvider = null;
  private ActionListener            indexActionListener = null;
  private Logger                    log             = null;

  /**
   * Whole seconds of the most recent time formatted by setLabel; starting at -1 makes the first
   * comparison in handleStateChanged differ.
   */
  private long                      lastLabel       = -1;
  /**
   * Caches icons per module key so updateIndexInfo looks each one up only once, unless the lookup
   * returned null.
   */
  private HashMap<I18nMessage, Icon>    iconMap         = new HashMap<I18nMessage, Icon>();
  /**
   * Index position last shown by updateIndexInfo; -1 means none yet, so any valid position counts
   * as new.
   */
  private int                       lastIdx         = -1;
  /**
   * Text and icon last sent to indexInfo, compared against new values so the label is only re-set
   * when something differs.
   */
  private String                    currentIndexInfoText = "";

  private JLabel                    label           = null;
  private JLabel                    indexInfo       = null;
  private JPopupMenu                indexPopup      = null;
  private JMenu                     predPopupItem   = null;
  private JMenu                     succPopupItem   = null;
  private JMenuItem                 showIndexPopupItem = null;
  private Icon                      currentIndexInfoIcon = null;
  private JButton                   indexMenuBtn    = null;
  private ImageIcon                 indexMenuIcon   = null;
  private JMenuItem                 showIndexMenu   = null;
  private JLabel labelTotal;

  /**
   * Creates a new SliderView.
   *
   */
  @Inject
  public SliderView()
  {
    super(new BorderLayout());
  }
  
  /**
   * Parent width seen at the previous paint, kept so the preferred size is only reset when that
   * width changes.
   */
  private int lastWidth;
  
  @Override
  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    
    // dynamically adjust to a different parent container width
    if (getParent()!=null && lastWidth!=getParent().getBounds().width)
    {
      // Keeps the panel 10 pixels narrower than its parent at the fixed height; for a 610-pixel
      // parent it asks for 600 x 25.
      setPreferredSize(new Dimension(getParent().getBounds().width-10, DEFAULT_HEIGHT));
    }
    
    if (getParent()!=null)
    {
      lastWidth = getParent().getBounds().width;
    }
  } 

  /**
   * Inject the Slider Provider.
   *
   * @param newSliderProvider Provider<PlaybackSlider>
   */
  @Inject
  public void initSliderProvider(final Provider<PlaybackSlider> newSliderProvider)
  {
    sliderProvider  = newSliderProvider;
  }

  /**
   * Inject i18n.
   *
   * @param newI18n I18n
   */
  @Inject
  public void initI18n(final I18n newI18n)
  {
    i18n  = newI18n;
  }

  /**
   * Inject the Slider Model.
   *
   * @param newSliderModel PlaybackSliderModel
   */
  @Inject
  public void initSliderModel(final PlaybackSliderModel newSliderModel)
  {
    sliderModel = newSliderModel;
  }

  /**
   * Inject the Player Model.
   *
   * @param newModel PlayerModel
   */
  @Inject
  public void initPlayerModel(final PlayerModel newModel)
  {
    model = newModel;
  }

  /**
   * Inject the Client Provider.
   *
   * @param newClientProvider ConnectionProvider
   */
  @Inject
  public void initConnectionProvider(final ConnectionProvider newClientProvider)
  {
    clientProvider = newClientProvider;
  }

  /**
   * Inject the Seek Time Model.
   *
   * @param newModel SeekTimeModel
   */
  @Inject
  public void initSeekTimeModel(final SeekTimeModel newModel)
  {
    seekTimeModel = newModel;
  }

  /**
   * Inject the Player Index Utils.
   *
   * @param newUtils PlayerIndexUtils
   */
  @Inject
  public void initPlayerIndexUtils(final PlayerIndexUtils newUtils)
  {
    indexUtils    = newUtils;
  }

  /**
   * Inject a swing runner.
   *
   * @param newRunner SwingRunner
   */
  @Inject
  public void initSwingRunner(final SwingRunner newRunner)
  {
    runner        = newRunner;
  }

  /**
   * Inject the Index Dialog Provider.
   *
   * @param newProvider Provider<IndexDialog>
   */
  @Inject
  public void initIndexDialogProvider(final Provider<IndexDialog> newProvider)
  {
    indexDialogProvider = newProvider;
  }

  /**
   * Inject the Logger.
   *
   * @param newLogger Logger
   */
  @Inject
  public void initLogger(final Logger newLogger)
  {
    log           = newLogger;
  }

  /**
   * Provide this object as a Component.
   *
   * @param feature ComponentFeature
   * @return Component
   */
  @Override
  public Component get(final ComponentFeature feature)
  {
    // Returns this panel for any requested feature.
    return this;
  }

  /**
   * Create the change listener.
   */
  private void setupChangeListener()
  {
    // A single listener instance is kept so setupNavigationSlider can register it on the slider
    // model.
    changeListener = new ChangeListener() {
      @Override
      public void stateChanged(final ChangeEvent e)
      {
        handleStateChanged(e);
      }
    };
  }

  /**
   * Build the slider and index components and start listening for playback status.
   */
  public void setupSlider()
  {
    if (PlayerDebug.PLAYER.show()) {
      log.message("Create slider view on thread: " +
          Thread.currentThread().getName());
    }

    // setupChangeListener and setupIndex must run before setupNavigationSlider, which registers
    // changeListener and adds indexInfo and indexMenuBtn to the button box; without them those
    // references are still null.
    setupChangeListener();
    setupIndex();
    // Index data changes call updateIndexInfo, so the label can follow new index entries even
    // without a status event.
    registerDataChangeListener();

    // The playback listener is added last, so status callbacks arriving afterwards find the
    // slider, labels and index components already built.
    setupNavigationSlider();

    ((PlaybackClient)clientProvider.get()).addPlaybackListener(this);
  }
  

  private void setupNavigationSlider()
  {
    label = new JLabel("    0:00");
    labelTotal = new JLabel("" + sliderModel.getDuration());
    slider        = sliderProvider.get();
    slider.setToolTipText(i18n.getString(StringsProperties.PLAYERMODULE_SLIDERTIP));
    slider.setPreferredSize(new Dimension(200, DEFAULT_HEIGHT));

    // From here on every slider-model change runs handleStateChanged.
    sliderModel.addChangeListener(changeListener);

    seekTimeMsg = new SeekTimeLabel();
    // The seek time model feeds the seek time label and also listens to the slider model.
    seekTimeModel.addSeekTimeListener(new SeekTimeListenerImpl(seekTimeMsg));
    sliderModel.addChangeListener(seekTimeModel);

    Box       buttonPane  = Box.createHorizontalBox();
    buttonPane.add(Box.createHorizontalStrut(6));
    buttonPane.add(new JSeparator(SwingConstants.VERTICAL));
    buttonPane.add(Box.createHorizontalStrut(3));
    // The index label and the menu button sit between vertical separators to the right of the
    // slider.
    buttonPane.add(indexInfo);
    buttonPane.add(indexMenuBtn);
    buttonPane.add(new JSeparator(SwingConstants.VERTICAL));

    JPanel    sliderPane  = new JPanel(new BorderLayout());
    sliderPane.setOpaque(false);
    sliderPane.add(label, BorderLayout.WEST);
    sliderPane.add(slider, BorderLayout.CENTER);
    sliderPane.add(labelTotal, BorderLayout.EAST);
    
    this.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));
    this.setOpaque(false);
    
    this.add(sliderPane);
    this.add(buttonPane, BorderLayout.EAST);
  }

  /**
   *
   * @param e ChangeEvent
   */
  public void handleStateChanged(final ChangeEvent e)
  {
    // The slider model drives two things: the time labels and the seek state of the player.
    PlaybackClient    client  = (PlaybackClient)clientProvider.get();

    // Rebuilds the elapsed label only when the desired time's whole seconds differ from lastLabel,
    // which setLabel updates on every call.
    if (sliderModel.getDesiredTime() / 1000 != lastLabel) {
      label.setText(setLabel(sliderModel.getDesiredTime()));
    }

    // The total is reformatted on every event and gets a trailing space.
    labelTotal.setText(setLabel(sliderModel.getDuration())+" ");

    if (sliderModel.isAdjusting() || sliderModel.isSynchronized()) {
      // Finish a pending seek immediately and resume.
      if (model.inState(PlayerModel.STATE.SEEKING)) {
        client.pause();
        model.setState(PlayerModel.STATE.RESUME, "stateChanged");
      }
    } else {
      // Save the current state if we're not already seeking.
      if (!model.inState(PlayerModel.STATE.SEEKING)) {
        // Keeping the saved state untouched while already seeking means a run of seek events keeps
        // the state from before the first one.
        model.saveCurrentState();
      }

      long              desired = sliderModel.getDesiredTime();
      long              playing = sliderModel.getPlayingTime();

      // A desired time below 1 ms stops the client and returns without entering SEEKING.
      if (desired < 1) {
        if (client != null) {
          client.stop();
        }
        return;
      }

      // When we're seeking backwards, reset the client.
      if (desired < playing && client != null) {
        client.reset();
        ClientInfo.resetObfuscator();
      }

      // Entering SEEKING is what a later adjusting or synchronized event checks to pause the
      // client and switch to RESUME.
      model.setState(PlayerModel.STATE.SEEKING, "stateChanged");
    }
  }

  /**
   *
   * @param time long
   * @return String
   */
  protected String setLabel(final long time)
  {
    // Splits milliseconds into hours, minutes and seconds; 3,725,000 ms gives 3725 s, then 1 h, 2
    // min, 5 s, formatted as " 1:02:05".
    long    sec     = (time / 1000);
    boolean empty   = true;
    int     hrs;
    int     min;

    // Records the whole seconds of this time as a side effect, which handleStateChanged compares
    // against.
    lastLabel       = sec;
    hrs             = (int)(sec / 3600);
    sec -= hrs * 3600;
    min             = (int)(sec / 60);
    sec -= min * 60;

    StringBuffer    buf = new StringBuffer();

    if (hrs > 0) {
      if (hrs < 10) {
        buf.append(' ');
      }
      buf.append(hrs);
      buf.append(':');
      empty   = false;
    } else {
      // Without hours the field is padded with three spaces so labels keep their width; 65,000 ms
      // gives "    1:05".
      buf.append("   ");
    }
    if (min < 10) {
      if (empty) {
        buf.append(' ');
      } else {
        buf.append('0');
      }
    }
    buf.append(min);
    buf.append(':');
    if (sec < 10) {
      // Appends the int 0, producing the leading zero digit of the seconds.
      buf.append(0);
    }
    buf.append(sec);

    return buf.toString();
  }


  private void setupIndex()
  {
    setupIndexActionListener();
    indexMenuIcon = i18n.getIcon(StringsProperties.PLAYERMODULE_INDEXMENUICON);
    // The index button and the index label share one popup gesture handler, and a plain click on
    // the button also opens the popup.
    indexMenuBtn  = new RollOverButton(indexMenuIcon);
    indexInfo     = new JLabel();

    indexMenuBtn.setToolTipText(i18n.getString(StringsProperties.PLAYERMODULE_INDEXMENUTIP));
    indexMenuBtn.setPreferredSize(new Dimension(18, 18));
    showIndexMenu = new CMenuItem(i18n.getString(StringsProperties.PLAYERMODULE_SHOWINDEXMENU));

    indexPopup = new CPopupMenu();
    showIndexPopupItem = new CMenuItem(
                                  i18n.getString(StringsProperties.PLAYERMODULE_SHOWINDEXPOPUPITEM));
    showIndexMenu.addActionListener(indexActionListener);
    showIndexPopupItem.addActionListener(indexActionListener);

    predPopupItem = new CMenu(i18n.getString(StringsProperties.PLAYERMODULE_PREDPOPUPITEM));
    succPopupItem = new CMenu(i18n.getString(StringsProperties.PLAYERMODULE_SUCCPOPUPITEM));

    PopupGestureHandler popupHandler  = new PopupGestureHandler(indexPopup);
    indexMenuBtn.addMouseListener(popupHandler);
    indexInfo.addMouseListener(popupHandler);

    indexMenuBtn.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent ev)
      {
        // Opens the popup at the button's right edge, level with its top.
        indexPopup.show(indexMenuBtn, indexMenuBtn.getWidth(), 0);
      }
    });

    Font          f = indexInfo.getFont();

    // Shrinks the label font by two points with a floor of 10, building a new Font from an integer
    // size on Mac OS X and deriving a float size elsewhere.
    if (Platform.getOS() == Platform.OS_MAC_OS_X) {
      f  = new Font(f.getName(), Font.PLAIN, Math.max(10, f.getSize() - 2));
    } else {
      f   = f.deriveFont(Font.PLAIN, Math.max(10, f.getSize2D() - 2));
    }

    indexInfo.setFont(f);
    indexPopup.addPopupMenuListener(new PopupMenuListener() {
      @Override
      public void popupMenuWillBecomeVisible(final PopupMenuEvent ev)
      {
        // The submenus are rebuilt each time the popup is about to show, so they match the playing
        // time at that moment.
        handleIndexPopupVisible();
      }

      @Override
      public void popupMenuWillBecomeInvisible(final PopupMenuEvent ev)
      {
      }

      @Override
      public void popupMenuCanceled(final PopupMenuEvent ev)
      {
      }
    });

    indexPopup.add(predPopupItem);
    indexPopup.add(succPopupItem);
    indexPopup.addSeparator();
    indexPopup.add(showIndexPopupItem);
  }

  /**
   * Fill the previous/next index submenus around the current playing time.
   */
  private void handleIndexPopupVisible()
  {
    // While stopped, both submenus stay empty and disabled.
    boolean       playing = !model.inState(PlayerModel.STATE.STOPPED);

    predPopupItem.removeAll();
    succPopupItem.removeAll();

    predPopupItem.setEnabled(false);
    succPopupItem.setEnabled(false);

    if (playing) {
      VCRFile.IndexEntry[]  index     = indexUtils.getFilteredIndex();
      long        curTime   = sliderModel.getPlayingTime();
      // findClosest may return a position before the first entry or past the last, handled by the
      // first two branches.
      int         curIdx    = indexUtils.findClosest(index, curTime,
                                                   sliderModel.getDuration());
      int         prevIdx   = -1;
      int         nextIdx   = index.length;
      int         count     = 0;

      // An entry within 500 ms of the current time counts as current and is left out of both
      // menus; with entries at 10 s, 20 s and 30 s, playing 20.3 s near entry 1 gives previous 0
      // and next 2.
      if (curIdx < 0) {
        nextIdx = 0;
      } else if (curIdx >= index.length) {
        prevIdx = index.length - 1;
      } else {
        // More than 500 ms before the closest entry makes that entry the next one; more than 500
        // ms after it makes it the previous one.
        if (curTime < (index[curIdx].getTime() - 500)) {
          prevIdx = curIdx - 1;
          nextIdx = curIdx;
        } else if (curTime > (index[curIdx].getTime() + 500)) {
          prevIdx = curIdx;
          nextIdx = curIdx + 1;
        } else {
          prevIdx = curIdx - 1;
          nextIdx = curIdx + 1;
        }
        if (prevIdx >= index.length) {
          prevIdx = index.length - 1;
        }
        if (nextIdx < 0) {
          nextIdx = 0;
        }
      }

      // Walks backwards from prevIdx, so the nearest earlier entry is listed first.
      for (int ix = prevIdx; ix >= 0 && count < MAX_INDECIES_IN_MENU; ix--, count++) {
        VCRFile.IndexEntry        entry = index[ix];
        JMenuItem           item  = createIndexMenuItem(entry);

        predPopupItem.add(item);
        item.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(final ActionEvent ev)
          {
            // Choosing an entry sets the desired time, which reaches handleStateChanged through
            // the slider-model listener and starts a seek.
            sliderModel.setDesiredTime(entry.getTime());
          }
        });
      }
      // A submenu is enabled only if at least one item was added.
      predPopupItem.setEnabled(count > 0);

      count   = 0;

      // Walks forwards from nextIdx, up to the same limit of ten items.
      for (int ix = nextIdx; ix < index.length && count < MAX_INDECIES_IN_MENU; ix++, count++) {
        VCRFile.IndexEntry        entry = index[ix];
        JMenuItem           item  = createIndexMenuItem(entry);

        succPopupItem.add(item);
        item.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(final ActionEvent ev)
          {
            sliderModel.setDesiredTime(entry.getTime());
          }
        });
      }
      succPopupItem.setEnabled(count > 0);
    }
  }

  /**
   *
   * @param entry VCRFile.IndexEntry
   * @return JMenuItem
   */
  private JMenuItem createIndexMenuItem(final VCRFile.IndexEntry entry)
  {
    JMenuItem           item  = new CMenuItem();
    String              itemText = null;
    // The module is shown as its icon when one exists; only without an icon is its name added to
    // the text.
    I18nMessage               mod   = entry.getModuleIntl();
    String              modName = null;
    String              kind  = entry.getKind();
    String              detail = entry.getDetail();
    String              time  =
      StringUtils.formatTimeStamp(entry.getTime(), false);
    Icon                modIcon =
      I18nUI.getIcon(mod);

    if (modIcon == null) {
      modName = mod.toString();
    }

    // Picks a message template by which of module name and detail are present; the two middle
    // cases use the same three-argument template with different arguments.
    if (modName == null && detail == null) {
      // kind + time
      itemText = i18n.getString(StringsProperties.PLAYERMODULE_INDEXMENUITEMSHORT, new Object[] {kind, time});
    } else if (modName == null) {
      // kind + detail + time
      itemText = i18n.getString(StringsProperties.PLAYERMODULE_INDEXMENUITEM, new Object[] {kind, detail, time});
    } else if (detail == null) {
      // module + kind + time
      itemText = i18n.getString(StringsProperties.PLAYERMODULE_INDEXMENUITEM, new Object[] {modName, kind, time});
    } else {
      // module + kind + detail + time
      itemText = i18n.getString(StringsProperties.PLAYERMODULE_INDEXMENUITEMLONG, new Object[] {modName, kind, detail, time});
    }

    item.setIcon(modIcon);
    item.setText(itemText);

    return item;
  }


  /**
   * Show the index entry closest to the current playing time.
   */
  private void updateIndexInfo()
  {
    boolean               playing   = !model.inState(PlayerModel.STATE.STOPPED);
    String                text      = null;
    Icon                  icon      = null;

    if (playing) {
      // Finds the index entry closest to the playing time, the same way the popup does.
      VCRFile.IndexEntry[]  index     = indexUtils.getFilteredIndex();
      long        curTime   = sliderModel.getPlayingTime();
      int         curIdx    = indexUtils.findClosest(index, curTime,
                                                   sliderModel.getDuration());

      // Skips work when the closest position has not changed since the last update, or when it
      // lies outside the index.
      if (curIdx >= 0 && curIdx < index.length && curIdx != lastIdx) {
        // Rounds the gap to whole seconds; playing 20.3 s against an entry at 20 s gives (300 +
        // 500) / 1000 = 0. Gaps that round to 60 s or more leave the label and lastIdx unchanged.
        long    dt    = (Math.abs(curTime - index[curIdx].getTime()) + 500) / 1000;
        if (dt < 60) {
          if (index[curIdx].hasDetail()) {
            text = index[curIdx].getDetail();
          } else {
            text = index[curIdx].getKind();
          }
          // Text longer than 16 characters is cut to its first 14 characters plus "...".
          if (text != null && text.length() > 16) {
            text = text.substring(0, 14) + "...";
          }
          I18nMessage              iconKey = index[curIdx].getModuleIntl();

          icon  = iconMap.get(iconKey);
          if (icon == null) {
            icon  = I18nUI.getIcon(iconKey);
            iconMap.put(iconKey, icon);
          }

          // The reference check first catches identical or both-null text; equals then compares
          // content, and a changed icon alone also triggers an update.
          if ((text != currentIndexInfoText &&
              (text == null || !text.equals(currentIndexInfoText))) ||
              currentIndexInfoIcon != icon) {
            swingUpdateInfo(icon, text);
          }
          lastIdx   = curIdx;
        }
      }
    }
  }

  /**
   *
   * @param icon Icon
   * @param text String
   */
  private void swingUpdateInfo(final Icon icon, final String text)
  {
    // Remembers the values at once, so the next comparison uses them even before the queued label
    // update runs.
    currentIndexInfoIcon = icon;
    currentIndexInfoText = text;

    // The label change itself is queued through the runner.
    runner.invokeLater(new Runnable() {
      @Override
      public void run()
      {
        indexInfo.setText(text);
        indexInfo.setIcon(icon);
      }
    });
  }

  private void registerDataChangeListener()
  {
    DataProvider                dp  =
      ((PlaybackClient)clientProvider.get()).getRecordingIndexProvider();

    // Without a recording index provider, no data listener is registered, and the index label
    // changes only on playback status events.
    if (dp != null) {
      DataChangeListener    dcl = new DataChangeListener() {
        @Override
        public void dataChanged(final DataChangeEvent ev)
        {
          updateIndexInfo();
        }
      };

      dp.addDataChangeListener(dcl);
    }
  }


  /**
   * The playback status has changed.
   *
   * @param e the event associated with the update
   */
  @Override
  public void playbackStatus(final PlaybackEvent e)
  {
    // Each value is written only when it differs, so the slider model is not updated for unchanged
    // fields.
    if (sliderModel.getDuration() != e.getPlaybackLength()) {
      sliderModel.setDuration(e.getPlaybackLength());
    }

    if (sliderModel.getBufferedTime() != e.getBufferedTo()) {
      sliderModel.setBufferedTime(e.getBufferedTo());
    }

    if (sliderModel.getPlayingTime() != e.getPlayingAt()) {
      sliderModel.setPlayingTime(e.getPlayingAt());
    }

    // Refreshes the index label after every status event.
    updateIndexInfo();
  }

  /**
   *
   * @param fip FilteredIndexProvider
   */
  public void setIndexProvider(final FilteredIndexProvider fip)
  {
    // Requires setupSlider to have run first, since the slider is created there.
    slider.setIndexProvider(fip);
  }

  private void setupIndexActionListener()
  {
    // One listener serves both the standalone menu item and the popup item that show the index
    // dialog.
    indexActionListener = new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e)
      {
        handleShowIndexAction();
      }
    };
  }

  private void handleShowIndexAction()
  {
    // Gets a dialog from its provider, packs it and shows it from a task queued through the
    // runner.
    runner.invokeLater(new Runnable() {
      @Override
      public void run()
      {
        IndexDialog   indexDialog = indexDialogProvider.get();

        indexDialog.pack();
        indexDialog.show();
      }
    });
  }

}
