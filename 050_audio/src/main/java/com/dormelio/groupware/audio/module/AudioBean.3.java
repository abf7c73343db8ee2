package com.dormelio.groupware.audio.module;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.audio.ReceiveListener;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.gui.AccessibilityUtils;
import com.dormelio.gui.GuiUtils;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.RollOverBehavior;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.HotKey;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.Resource;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Audio panel bean: a talk toggle button, mike and speaker level meters, remote talker gain
 * buttons, 34 per-talker meters and a telephony panel. It also serves as the streaming-media
 * source named "Audio".
 */
public class AudioBean extends ApplicationBean implements ChannelDataListener,
    ChannelListener, InputListener, ItemListener, PropertyChangeListener,
    ReceiveListener, StreamingMediaAPI, TransmitListener
{
  /** Default speaker sample rate: 8000 on platform 2, 44100 elsewhere. */
  static final int SAMP_RATE_DEFAULT_FOR_SPKR = //
  Platform.getPlatform() == 2 ? 8000 : 44100;

  /** Selectable sample rates */
  static final int[] SAMP_RATES = {8000, 11025, 16000, 22050, 32000, 44100, 48000};

  /** Localized strings and icons. */
  private static I18n i18n = new I18n(AudioBean.class);

  /** Icon of the decrease button. */
  private final ImageIcon DEC_ICON = i18n.getIcon("AudioBean.decIcon");

  /** Icon of the increase button. */
  private final ImageIcon INC_ICON = i18n.getIcon("AudioBean.incIcon");

  /** Icon of the mike label. */
  private final ImageIcon MIKE_ICON = i18n.getIcon("AudioBean.mikeIcon");

  /** Icon of the speaker label. */
  private final ImageIcon SPKR_ICON = i18n.getIcon("AudioBean.speakerIcon");

  /** Icon of the audio mode button. */
  private final ImageIcon VOIP_MODE_ICON = i18n.getIcon("AudioBean.voipModeIcon");

  /** Accessible name of the talk button. */
  private final String ACCESSIBLE_TALK = i18n.getString("AudioBean.accessible.talk");

  /**
   * The lightweight engine for capturing audio and allocating playback nodes.
   */
  private AudioEngine engine = null;

  /** The local loop-back audio blocks for load-testing. */
  private LinkedList loadTestAudio = null;

  /** The audio blocks being processed for loop-back for load-testing. */
  private LinkedList loadTestAudioQueue = new LinkedList();

  /**
   * This slider controls the gain of mike input signals sent to the server.
   */
  private JSlider mikeLevel = new JSlider();

  /**
   * This pane contains the mike label and a {@link VUMeter}.
   */
  private JPanel mikePanel = new JPanel();

  /**
   * This panel is used to present the strength of locally-captured audio.
   */
  private VUMeter mikeVUMeter = null;

  /** The module this bean belongs to or {@code null} if it's unparented. */
  private AudioModule module = null;

  /** {@code true} to suppress audio transmission. */
  private boolean mute = false;

  /**
   * This label is used for mike-level controls and level display.
   */
  private JLabel mikeLabel = new JLabel();

  /**
   * When pushed, this button adjusts the master mike gain of remote talkers.
   */
  private JButton remoteTalkerDecBtn = new JButton();

  /**
   * When pushed, this button adjusts the master mike gain of remote talkers.
   */
  private JButton remoteTalkerIncBtn = new JButton();

  /**
   * Array of {@link VUMeter} objects used for displaying signal strengths of
   * each remote talker.
   */
  private SpkrVUMeter[] remoteTalkerVUMeters = new SpkrVUMeter[34];

  /**
   * This label is used for speaker-level controls and level display.
   */
  private JLabel spkrLabel = new JLabel();

  /**
   * This slider controls the gain of playback signals sent to the speakers.
   */
  private JSlider spkrLevel = new JSlider();

  /** This pane contains the speaker label and its meter. */
  private JPanel spkrPanel = new JPanel();

  /**
   * This panel is used to present the strength of audio being played back.
   */
  private SpkrVUMeter spkrVUMeter = new SpkrVUMeter(34);

  /** The main talk toggle button. */
  private JToggleButton talkBtn = new JToggleButton();

  /**
   * Further talk buttons; pressing one of them is handled like pressing
   * {@link #talkBtn}.
   */
  private JToggleButton[] talkButtons = new JToggleButton[0];

  /** Talker addresses, searched by {@link #getTalkerIndex}. */
  private short[] talkerAddrs = new short[34];

  /** This label shows telephony information. */
  private MultilineLabel telephonyLabel = new MultilineLabel();

  /** This button toggles the audio mode. */
  private JButton telephonyModeBtn = new JButton();

  /** This pane holds the telephony label and the audio mode button. */
  private JPanel telephonyPanel = new JPanel();

  /**
   * This pane contains the remote mike volume buttons.
   */
  private JPanel volPanel = new JPanel();

  // ======================================================== GETTERS/SETTERS

  /**
   * Returns the preferred speaker sample rate from the preferences, or the
   * default if the stored rate is not one of {@link #SAMP_RATES}.
   *
   * @param prefix the preference key prefix
   * @param preferences the preferences to read
   *
   * @return the speaker sample rate
   */
  protected static int getPreferredSpeakerSampleRate(String prefix,
      Preferences preferences)
  {
    // The key is the prefix plus ".spkrSampRate". A stored rate not listed in SAMP_RATES, such as
    // 12000, is not rounded to a nearby rate; it falls through to the default.
    int sampRate = preferences.getIntegerSetting(prefix + ".spkrSampRate",
        SAMP_RATE_DEFAULT_FOR_SPKR);

    try {
      for (int i = 0; i < SAMP_RATES.length; i++) {
        if (sampRate == SAMP_RATES[i]) {
          return sampRate;
        }
      }
    }
    catch (Throwable t) {
      Debug.message(AudioBean.class, "getPreferredSpeakerSampleRate",
        "Cannot get speaker sample rate: " + t);
    }

    // Reached both when the stored value is not listed and when the lookup fails.
    return SAMP_RATE_DEFAULT_FOR_SPKR;
  }

  /* ===================================== STREAMING MEDIA INTERFACE SECTION */

  public String getProvider()
  {
    return "Audio";
  }

  public String getSourceName()
  {
    return "Audio";
  }

  /**
   * Returns the name of a decode state, or a numbered placeholder if the state
   * is out of range.
   *
   * @param state the decode state
   *
   * @return the state name
   */
  private String getStateName(int state)
  {
    // Negative and too-large states both get a placeholder rather than an exception, so a state of
    // 99 reads "State #99".
    return state >= 0 && state < DECODE_STATE.length ? DECODE_STATE[state]
      : "State #" + state;
  }

  /**
   * Returns the index of a talker address in {@link #talkerAddrs}.
   *
   * @param talkerAddr the address to look up
   *
   * @return the index, or -1 if not found
   */
  private int getTalkerIndex(short talkerAddr)
  {
    // Linear scan over all 34 slots, and the first match wins. Slots never assigned still hold 0,
    // so looking up address 0 returns the first such slot.
    for (int i = 0; i < talkerAddrs.length; i++) {
      if (talkerAddrs[i] == talkerAddr) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Returns the talk button label: the talk hot key description when talking
   * is enabled and a usable hot key exists, otherwise the plain label.
   *
   * @param talkEnabled whether talking is enabled
   *
   * @return the label text
   */
  private String getTalkLabel(boolean talkEnabled)
  {
    String talkKeyDesc = null;
    String talkLabel;

    // When talking is disabled, the plain label is used even if a hot key exists.
    if (talkEnabled) {
      if (module != null) {
        HotKey talkKey = module.getTalkHotKey();

        // The hot key's description is used only when the module exists and the key is non-null,
        // valid and enabled.
        if (talkKey != null && talkKey.isValid() && talkKey.isEnabled()) {
          talkKeyDesc = talkKey.getKeyDesc();

          // An empty key description counts as no hot key, so the plain label appears instead of a
          // blank button.
          if (talkKeyDesc.length() < 1) {
            talkKeyDesc = null;
          }
        }
      }

      if (talkKeyDesc == null) {
        talkLabel = i18n.getString("AudioBean.talkPlain");
      }
      else {
        talkLabel = talkKeyDesc;
      }
    }
    else {
      talkLabel = i18n.getString("AudioBean.talkPlain");
    }

    return talkLabel;
  }

  public byte getTier()
  {
    return 32;
  }

  public String getTrackName()
  {
    return "";
  }

  /**
   * Waits for the clients of our own group (addresses 2 and up) to quiesce.
   *
   * @return the result of {@link #waitForClients}
   */
  private boolean groupListenersNotQuiesced()
  {
    LinkedList groupClientList = new LinkedList();
    // The zero-length array only fixes the element type; toArray allocates a ClientInfo[] of the
    // right size.
    ClientInfo[] who = new ClientInfo[0];
    ClientInfo ci = clients.getMyClient();
    short group = ci.getGroupID();
    Iterator iter = clients.iterator();

    while (iter.hasNext()) {
      ClientInfo thisClient = (ClientInfo) iter.next();

      // Only clients in this client's group with an address of 2 or more are waited for.
      if (thisClient.getGroupID() == group && thisClient.getAddress() >= 2) {
        groupClientList.add(thisClient);
      }
    }

    who = (ClientInfo[]) groupClientList.toArray(who);
    return waitForClients(who);
  }

  /**
   * Returns whether software mike boost is present.
   *
   * @return {@code true} if software mike boost is needed and present
   */
  protected boolean hasMikeBoost()
  {
    if (engine == null) {
      return false;
    }
    else {
      // A negative boost value means no software mike boost.
      return engine.getMikeBoost() >= 0;
    }
  }

  public boolean isInputDeviceSelectionSupported()
  {
    if (engine == null) {
      return false;
    }
    else {
      return engine.isInputDeviceSelectionSupported();
    }
  }

  /**
   * Returns the mute state of outbound audio signals.
   *
   * @return {@code true} if no outbound audio signals are being sent
   */
  public boolean isMuted()
  {
    return mute;
  }

  /**
   * Returns whether the audio engine supports output device selection.
   *
   * @return {@code true} if supported, {@code false} if not or if there is no
   *         engine
   */
  public boolean isOutputDeviceSelectionSupported()
  {
    if (engine == null) {
      return false;
    }
    else {
      return engine.isOutputDeviceSelectionSupported();
    }
  }

  /**
   * Returns an indication of whether the specified client is an audio bridge
   * for a telephony conference.
   *
   * @param clientAddr the address of the client to check
   *
   * @return {@code true} if the specified client is an audio telephony bridge
   */
  private boolean isTelephonyBridge(short clientAddr)
  {
    TelephonyAPI telephony = (TelephonyAPI) Imps.findBest(TelephonyAPI.class);

    // Without a telephony provider, no client is treated as a bridge.
    return telephony == null ? false : telephony.isBridge(clientAddr);
  }

  /* ============================================= ITEM LISTENER INTERFACE */

  public void itemStateChanged(ItemEvent e)
  {
    Object item = e.getItem();

    // Fires on both selection and deselection; the button's current selection state is passed
    // through.
    if (item == talkBtn) {
      processTalkPushed(talkBtn.isSelected());
    }
    else {
      for (int i = 0; i < talkButtons.length; i++) {
        if (item == talkButtons[i]) {
          // Only the first extra button that matches is handled.
          processTalkPushed(talkButtons[i].isSelected());
          return;
        }
      }
    }
  }

  // ============================================== GUI SUPPORT METHODS

  /**
   * Creates and lays out GUI controls used for this bean.
   *
   * @exception Exception if swing errors occur
   */
  private void jbInit() throws Exception {
    BorderLayout beanLayout = new BorderLayout();
    JPanel northPanel = new JPanel();
    BorderLayout northLayout = new BorderLayout();
    JPanel centrePanel = new JPanel();
    BoxLayout centreLayout = new BoxLayout(centrePanel, BoxLayout.Y_AXIS);
    JPanel buttonPanel = new JPanel();
    BoxLayout buttonLayout = new BoxLayout(buttonPanel, BoxLayout.Y_AXIS);
    JPanel vuPanel = new JPanel();

    // Create and distribute GUI controls.
    telephonyModeBtn.setMargin(new Insets(0, 0, 0, 0));
    telephonyModeBtn.setIcon(VOIP_MODE_ICON);

    telephonyLabel.setFont(telephonyLabel.getFont().deriveFont(12.0F));
    telephonyLabel.setRows(2);
    // The label holds this sample text while the telephony panel's preferred size is frozen below.
    // The size is therefore based on it and on the two rows, not on later telephony text.
    String sample = "Ffgpy?[]\u2610\u00b2\u2081";
    telephonyLabel.setText(sample);
    GuiUtils.keepTextSizedToFit(telephonyLabel, 9, 12);

    ActionListener modeAction = new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          toggleAudioMode();
        }
      };

    telephonyModeBtn.addActionListener(modeAction);

    mikeLabel.setIcon(MIKE_ICON);
    mikeLabel.setLabelFor(mikeLevel);

    spkrLabel.setIcon(SPKR_ICON);
    spkrLabel.setLabelFor(spkrLevel);

    if (Platform.getLAF() == 502) {
      talkBtn.putClientProperty("JButton.buttonType", "icon");
    }

    // The talk button is made square, 46 plus twice the smaller of the top and left margins. For
    // example, a margin of top 2 and left 14 gives a uniform margin of 2 and a size of 50 x 50.
    Insets mrgn = talkBtn.getMargin();
    int val = Math.min(mrgn.top, mrgn.left);
    final Dimension talkDim = new Dimension(46 + (2 * val), 46 + (2 * val));
    talkBtn.setMargin(new Insets(val, val, val, val));
    talkBtn.setPreferredSize(talkDim);
    // Stays disabled here; something outside this method has to enable talking.
    talkBtn.setEnabled(false);

    // Set the placement of the icon and text
    talkBtn.setHorizontalTextPosition(AbstractButton.CENTER);
    talkBtn.setVerticalTextPosition(AbstractButton.BOTTOM);
    talkBtn.setToolTipText(i18n.getString("AudioBean.talkTip"));
    AccessibilityUtils.setAccessibleInfo(talkBtn, ACCESSIBLE_TALK);
    talkBtn.addItemListener(this);

    // No spacing between icon and text
    talkBtn.setIconTextGap(0);

    mikeLevel.setToolTipText(i18n.getString("AudioBean.mikeLevelTip"));
    mikeLevel.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          mikeLevel_stateChanged(e);
        }
      });

    spkrLevel.setToolTipText(i18n.getString("AudioBean.spkrLevelTip"));
    spkrLevel.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          spkrLevel_stateChanged(e);
        }
      });

    remoteTalkerDecBtn.setIcon(DEC_ICON);
    remoteTalkerDecBtn.setMaximumSize(new Dimension(14, 14));
    remoteTalkerDecBtn.setPreferredSize(new Dimension(14, 14));
    remoteTalkerDecBtn.setMinimumSize(new Dimension(14, 14));
    RollOverBehavior.install(remoteTalkerDecBtn, false);
    remoteTalkerDecBtn.setToolTipText(i18n.getString("AudioBean.decTip"));
    remoteTalkerDecBtn.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          adjustRemoteMikeGain((byte) 18);
        }
      });

    remoteTalkerIncBtn.setIcon(INC_ICON);
    remoteTalkerIncBtn.setMaximumSize(new Dimension(14, 14));
    remoteTalkerIncBtn.setPreferredSize(new Dimension(14, 14));
    remoteTalkerIncBtn.setMinimumSize(new Dimension(14, 14));
    RollOverBehavior.install(remoteTalkerIncBtn, false);
    remoteTalkerIncBtn.setToolTipText(i18n.getString("AudioBean.incTip"));
    remoteTalkerIncBtn.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          adjustRemoteMikeGain((byte) 17);
        }
      });

    // One meter per talker slot, matching the 34 entries of talkerAddrs.
    for (int i = 0; i < remoteTalkerVUMeters.length; i++) {
      remoteTalkerVUMeters[i] = new SpkrVUMeter(1);
      remoteTalkerVUMeters[i].setRange(32768);

      Dimension preferredSize = remoteTalkerIncBtn.getPreferredSize();
      // Width is 3.5 times the button height, in integer arithmetic: 7 * 14 / 2 = 49.
      preferredSize.width = 7 * preferredSize.height / 2; // height is 14
      remoteTalkerVUMeters[i].setPreferredSize(preferredSize);
    }

    // Arrange GUI controls.
    setLayout(beanLayout);
    northPanel.setLayout(northLayout);
    add(northPanel, BorderLayout.NORTH);
    buttonPanel.setLayout(buttonLayout);
    northPanel.add(buttonPanel, BorderLayout.WEST);
    buttonPanel.add(Box.createVerticalGlue());

    JPanel talkPanel = new JPanel();
    talkPanel.setLayout(new BorderLayout(4, 0));
    talkPanel.add(talkBtn, BorderLayout.CENTER);
    buttonPanel.add(talkPanel);

    buttonPanel.add(Box.createVerticalGlue());
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 6));

    volPanel.setLayout(new BoxLayout(volPanel, BoxLayout.Y_AXIS));
    volPanel.add(Box.createVerticalGlue());
    volPanel.add(remoteTalkerIncBtn);
    volPanel.add(Box.createVerticalGlue());
    volPanel.add(remoteTalkerDecBtn);
    volPanel.add(Box.createVerticalGlue());
    // Added hidden, so the talk panel's preferred height taken below does not include it.
    volPanel.setVisible(false);
    talkPanel.add(volPanel, BorderLayout.EAST);

    // This limits panel height so that BoxLayout does not stretch the
    // talk button's panel vertically.
    talkPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE,
        talkPanel.getPreferredSize().height));

    telephonyPanel.setLayout(new GridBagLayout());
    telephonyPanel.add(telephonyLabel,
      new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 6), 0, 0));
    telephonyPanel.add(telephonyModeBtn,
      new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // Caps the height at the mode button's height plus 6, so extra vertical space in the centre
    // panel goes to the glue around the meters.
    telephonyPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE,
        telephonyModeBtn.getPreferredSize().height + 6));
    // Copies the current preferred size so it stays fixed and no longer follows changes to the
    // label's text.
    telephonyPanel.setPreferredSize(new Dimension(telephonyPanel
        .getPreferredSize()));

    northPanel.add(centrePanel, BorderLayout.CENTER);
    centrePanel.setLayout(centreLayout);
    centrePanel.add(vuPanel, null);

    BoxLayout vuLayout = new BoxLayout(vuPanel, BoxLayout.Y_AXIS);
    layoutVUPane(mikePanel, mikeLabel, mikeLevel, mikeVUMeter);
    layoutVUPane(spkrPanel, spkrLabel, spkrLevel, spkrVUMeter);

    vuPanel.setLayout(vuLayout);

    /* This results in controls always being sandwiched between glue so that
     * everything stays centred if there's too much height for everything. */
    vuPanel.add(Box.createVerticalGlue());
    vuPanel.add(mikePanel, null);
    vuPanel.add(Box.createVerticalGlue());
    vuPanel.add(spkrPanel, null);
    vuPanel.add(Box.createVerticalGlue());

    // Gap above the telephony panel.
    centrePanel.add(Box.createVerticalStrut(6));
    centrePanel.add(telephonyPanel, null);

    // Measured only after the meters, strut and telephony panel are all added to the centre panel,
    // so the height includes the telephony panel.
    int h = centrePanel.getPreferredSize().height;

    // Keep the north panel at least as tall as the centre panel.
    if (h > buttonPanel.getPreferredSize().height) {
      // The strut is only added when the centre panel is taller than the button column; otherwise
      // the button column already sets the height.
      northPanel.add(Box.createVerticalStrut(h), BorderLayout.EAST);
    }

    // Hidden only after the height above was measured, so the north panel already has room for the
    // telephony panel when it is shown.
    telephonyPanel.setVisible(false);
  }

  /**
   * Lays out a label and a VU meter side by side. The level slider is not
   * added to the panel.
   *
   * @param panel the host pane
   * @param label the label part
   * @param level the volume control part
   * @param vu the meter part
   */
  private void layoutVUPane(JPanel panel, JLabel label, JSlider level,
      VUMeter vu)
  {
    // The level slider is left out of this panel; only the label, a 4-pixel gap and the meter are
    // added.
    BoxLayout layout = new BoxLayout(panel, BoxLayout.X_AXIS);
    panel.setLayout(layout);
    panel.add(label);
    panel.add(Box.createHorizontalStrut(4));
    panel.add(vu);

    // Simple horizontal meter
    vu.setBorder(null);
    vu.setDelta(5);
    vu.setRange(32768);
    // Fixes the meter height at 20 and leaves the width free to grow.
    vu.setPreferredSize(new Dimension(vu.getPreferredSize().width, 20));
    vu.setMaximumSize(new Dimension(Integer.MAX_VALUE,
        vu.getPreferredSize().height));
  }

  /**
   * Lays out a volume control and label with a VU meter. The VU meter is
   * displayed above the volume control.
   *
   * @param panel the host pane containing all controls
   * @param label the generic label part
   * @param level the volume control part
   * @param vu the meter part
   */
  private void layoutVUPaneHortizontal(JPanel panel, JLabel label,
      JSlider level, VUMeter vu)
  {
    // Simple horizontal meter
    vu.setRange(32768);
    // The meter can stretch horizontally but never grows taller than its preferred height.
    vu.setMaximumSize(new Dimension(Integer.MAX_VALUE,
        vu.getPreferredSize().height));

    // Layout the VU meter, label, and control slider
    panel.setLayout(new GridBagLayout());
    // The label spans both rows, so the meter sits above the slider in column 1.
    panel.add(label,
      new GridBagConstraints(0, 0, 1, 2, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    panel.add(vu,
      new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    panel.add(level,
      new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * Reloads the pre-recording into local loop-back queue to allow looping
   * pre-recorded data for local loop-back testing mode.
   */
  private void loadLoadTestAudioQueue()
  {
    int ECELP_ENCODE_FRAME_SIZE = 18;
    int ECELP_FRAME_MILLIS = 24;

    // The recording is loaded and split only once. Later calls just refill the queue from the
    // cached pieces. If loading fails, the cache stays an empty list rather than null, so there is
    // no retry and the queue ends up empty.
    if (loadTestAudio == null) {
      loadTestAudio = new LinkedList();

      // Load pre-recorded set-up speech for use with load-test loop-back
      try {
        Resource res = new Resource(this,
            i18n.getString("AudioSetupWizard.setupAudio"));
        byte[] audio = res.load();

        // A missing resource is turned into an exception so the catch below logs it.
        if (audio == null) {
          throw new RuntimeException(
            "Cannot find load-test prerecorded audio");
        }

        // Break audio up into pieces of at most 180 bytes
        int MaxPieceSize = 180;

        // Splits the recording into blocks of at most 180 bytes. For example, 400 bytes give 180,
        // 180 and 40. An empty recording gives no blocks.
        for (int i = 0; i < audio.length; i += MaxPieceSize) {
          int pieceSize = audio.length - i;

          if (pieceSize > MaxPieceSize) {
            pieceSize = MaxPieceSize;
          }

          byte[] piece = new byte[pieceSize];
          System.arraycopy(audio, i, piece, 0, pieceSize);
          loadTestAudio.addLast(piece);
        }
      }
      catch (Throwable t) {
        Debug.exception(this, "loadLoadTestAudioQueue", t, false);
      }
    }

    // Load saved audio blocks into the load-test loop-back queue
    Debug.lockEnter(this, "loadLoadTestAudioQueue", "loadTestAudioQueue",
      loadTestAudioQueue);

    // The queue is cleared and refilled under its own monitor, so code that synchronizes on it
    // sees either the old contents or the complete new set.
    synchronized (loadTestAudioQueue) {
      loadTestAudioQueue.clear();

      for (Iterator iterator = loadTestAudio.iterator(); iterator.hasNext();) {
        // The queue holds the same byte arrays as the cache. Changing a block's contents would
        // also change the cached recording for every later refill.
        loadTestAudioQueue.addLast(iterator.next());
      }
    }

    Debug.lockLeave(this, "loadLoadTestAudioQueue", "loadTestAudioQueue",
      loadTestAudioQueue);
  }
}
