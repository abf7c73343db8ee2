package com.dormelio.groupware.audio.module;

import com.dormelio.audio.AudioAlert;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.groupware.imps.StreamingMediaAPI;
import com.dormelio.groupware.module.ApplicationBean;
import com.dormelio.gui.AccessibilityUtils;
import com.dormelio.gui.FontUtils;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.component.RollOverButton;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.Resource;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Singleton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * One instance per injector. It listens to channel, input, transmit, receive, item and property
 * events itself.
 */
@Singleton
public class AudioBean extends ApplicationBean
   implements ChannelDataListener, ChannelListener, InputListener,
              ItemListener, PropertyChangeListener, ReceiveListener,
              StreamingMediaAPI, TransmitListener
{
   private static I18n i18n = I18n.create(AudioBean.class);
   private final ImageIcon DEC_ICON = i18n.getIcon(StringsProperties.AUDIOBEAN_DECICON);
   private final ImageIcon INC_ICON = i18n.getIcon(StringsProperties.AUDIOBEAN_INCICON);
   private final ImageIcon MIKE_ICON = i18n.getIcon(StringsProperties.AUDIOBEAN_MIKEICON);
   private final ImageIcon SPKR_ICON = i18n.getIcon(StringsProperties.AUDIOBEAN_SPEAKERICON);
   private final ImageIcon VOIP_MODE_ICON = i18n.getIcon(StringsProperties.AUDIOBEAN_VOIPMODEICON);

   private final String ACCESSIBLE_TALK =
         i18n.getString(StringsProperties.AUDIOBEAN_ACCESSIBLE_TALK);
   private final String ACCESSIBLE_MIKE_LEVEL =
         i18n.getString(StringsProperties.AUDIOBEAN_ACCESSIBLE_MIKE_LEVEL);
   private final String ACCESSIBLE_SPKR_LEVEL =
         i18n.getString(StringsProperties.AUDIOBEAN_ACCESSIBLE_SPKR_LEVEL);

   /**
    * Volatile, so this write is seen by threads that read the flag without a lock.
    */
   private volatile boolean muteWhenTalking = false;

   private boolean enableAGC = true;
   private boolean enableBoostRestore = true;
   private boolean enablePeakLimit = true;

   private AudioEngine engine = null;
   private LinkedList loadTestAudio = null;
   private LinkedList loadTestAudioQueue = new LinkedList();

   private JSlider mikeLevel = new JSlider();
   private JPanel mikePanel = new JPanel();
   private VUMeter mikeVUMeter = null;
   private AudioAlert mikeOpenedAlert;
   private AudioAlert mikeClosedAlert;
   private JLabel mikeLabel = new JLabel();

   private JButton remoteTalkerDecBtn = new RollOverButton();
   private JButton remoteTalkerIncBtn = new RollOverButton();
   /**
    * One meter per slot, all 34 created in jbInit.
    */
   private SpkrVUMeter[] remoteTalkerVUMeters = new SpkrVUMeter[34];

   private JLabel spkrLabel = new JLabel();
   private JSlider spkrLevel = new JSlider();
   private JPanel spkrPanel = new JPanel();
   private SpkrVUMeter spkrVUMeter = null;

    private JToggleButton talkBtn = new JToggleButton();
    private MultilineLabel telephonyLabel = new MultilineLabel();
   private JButton telephonyModeBtn = new JButton();
   private JPanel telephonyPanel = new JPanel();

   private JPanel volPanel = new JPanel();

   /**
    * Initializes the GUI.
    */
   private void jbInit() throws Exception
   {
      BorderLayout borderLayout = new BorderLayout();
      JPanel northPanel = new JPanel();
      BorderLayout northLayout = new BorderLayout();
      JPanel centrePanel = new JPanel();
      BoxLayout centreLayout = new BoxLayout(centrePanel, BoxLayout.Y_AXIS);
      JPanel buttonPanel = new JPanel();
      BoxLayout buttonLayout = new BoxLayout(buttonPanel, BoxLayout.Y_AXIS);
      JPanel vuPanel = new JPanel();

      telephonyModeBtn.setMargin(new Insets(0, 0, 0, 0));
      telephonyModeBtn.setIcon(VOIP_MODE_ICON);
      telephonyLabel.setFont(telephonyLabel.getFont().deriveFont(12.0F));
      telephonyLabel.setRows(2);
      // The preferred size frozen at 249 is measured with this text, so the panel keeps that size
      // when the text changes later.
      telephonyLabel.setText("Ffgpy?[]\u2610\u00b2\u2081");
      FontUtils.keepTextSizedToFit(telephonyLabel, 9, 12);

      ActionListener modeAction = new ActionListener ()
         {
            public void actionPerformed(ActionEvent ev)
            {
               toggleAudioMode();
            }
         };
      telephonyModeBtn.addActionListener(modeAction);

      mikeLabel.setIcon(MIKE_ICON);
      mikeLabel.setLabelFor(mikeLevel);
      spkrLabel.setIcon(SPKR_ICON);
      spkrLabel.setLabelFor(spkrLevel);

      if (Platform.getLAF() == 502)
      {
         talkBtn.putClientProperty("JButton.buttonType", "icon");
         telephonyModeBtn.putClientProperty("JButton.buttonType", "square");
         telephonyModeBtn.putClientProperty("JComponent.sizeVariant", "mini");
      }

      Insets mrgn = talkBtn.getMargin();
      int val = Math.min(mrgn.top, mrgn.left);
      // Square talk button: 46 pixels plus the margin on both sides. The smaller of the top and
      // left margins is used on all four sides, so a margin of 2 gives 50 x 50.
      Dimension talkDim = new Dimension(46 + 2*val,46 + 2*val);
      talkBtn.setMargin(new Insets(val,val,val,val));
      talkBtn.setPreferredSize(talkDim);
      talkBtn.setEnabled(false);
      talkBtn.setHorizontalTextPosition(SwingConstants.CENTER);
      talkBtn.setVerticalTextPosition(SwingConstants.BOTTOM);
      talkBtn.setToolTipText(i18n.getString(StringsProperties.AUDIOBEAN_TALKTIP));
      AccessibilityUtils.setAccessibleName(talkBtn, ACCESSIBLE_TALK);
      talkBtn.addItemListener(this);
      talkBtn.setIconTextGap(0);

      mikeLevel.setToolTipText(i18n.getString(StringsProperties.AUDIOBEAN_MIKELEVELTIP));
      AccessibilityUtils.setAccessibleName(mikeLevel, ACCESSIBLE_MIKE_LEVEL);
      mikeLevel.addChangeListener(new ChangeListener()
         {
            public void stateChanged(ChangeEvent e)
            {
               mikeLevel_stateChanged(e);
            }
         });
      spkrLevel.setToolTipText(i18n.getString(StringsProperties.AUDIOBEAN_SPKRLEVELTIP));
      AccessibilityUtils.setAccessibleName(spkrLevel, ACCESSIBLE_SPKR_LEVEL);
      spkrLevel.addChangeListener(new ChangeListener()
         {
            public void stateChanged(ChangeEvent e)
            {
               spkrLevel_stateChanged(e);
            }
         });

      remoteTalkerDecBtn.setIcon(DEC_ICON);
      remoteTalkerDecBtn.setMaximumSize(new Dimension(14, 14));
      remoteTalkerDecBtn.setPreferredSize(new Dimension(14, 14));
      remoteTalkerDecBtn.setMinimumSize(new Dimension(14, 14));
      remoteTalkerDecBtn.setToolTipText(i18n.getString(StringsProperties.AUDIOBEAN_DECTIP));
      remoteTalkerDecBtn.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent ae)
            {
               adjustRemoteMikeGain((byte) 18);
            }
         });
      remoteTalkerIncBtn.setIcon(INC_ICON);
      remoteTalkerIncBtn.setMaximumSize(new Dimension(14, 14));
      remoteTalkerIncBtn.setPreferredSize(new Dimension(14, 14));
      remoteTalkerIncBtn.setMinimumSize(new Dimension(14, 14));
      remoteTalkerIncBtn.setToolTipText(i18n.getString(StringsProperties.AUDIOBEAN_INCTIP));
      remoteTalkerIncBtn.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent ae)
            {
               adjustRemoteMikeGain((byte) 17);
            }
         });

      // Each meter is 3.5 times as wide as the 14-pixel increase button is high: 14 * 7 / 2 = 49,
      // giving 49 x 14.
      for (int i = 0; i < 34; ++i)
      {
         remoteTalkerVUMeters[i] = new SpkrVUMeter(1);
         // 32768 is the magnitude of a signed 16-bit value, the range loadShortField yields.
         remoteTalkerVUMeters[i].setRange(32768);
         Dimension preferredSize = remoteTalkerIncBtn.getPreferredSize();
         preferredSize.width = (7 * preferredSize.height) / 2;
         remoteTalkerVUMeters[i].setPreferredSize(preferredSize);
      }

      /* Layout panel */
      this.setLayout(borderLayout);
      northPanel.setLayout(northLayout);
      add(northPanel, BorderLayout.NORTH);
      buttonPanel.setLayout(buttonLayout);
      northPanel.add(buttonPanel, BorderLayout.WEST);
      buttonPanel.add(Box.createVerticalGlue());
      JPanel talkPanel = new JPanel();
      talkPanel.setLayout(new BorderLayout(4,0));
      talkPanel.add(talkBtn, BorderLayout.CENTER);
      buttonPanel.add(talkPanel);
      buttonPanel.add(Box.createVerticalGlue());
      buttonPanel.setBorder(
            BorderFactory.createEmptyBorder(0, 0, 0, 6));

      volPanel.setLayout(new BoxLayout(volPanel, BoxLayout.Y_AXIS));
      volPanel.add(Box.createVerticalGlue());
      volPanel.add(remoteTalkerIncBtn);
      volPanel.add(Box.createVerticalGlue());
      volPanel.add(remoteTalkerDecBtn);
      volPanel.add(Box.createVerticalGlue());
      volPanel.setVisible(false);

      talkPanel.add(volPanel, BorderLayout.EAST);
      // Caps the height at the current preferred height so the vertical box does not stretch the
      // talk row.
      talkPanel.setMaximumSize(
            new Dimension(Integer.MAX_VALUE,
                  talkPanel.getPreferredSize().height));

      telephonyPanel.setLayout(new GridBagLayout());
      telephonyPanel.add(telephonyLabel,
            new GridBagConstraints(0, 0, 1, 1, 1, 0,
                  GridBagConstraints.NORTH,
                  GridBagConstraints.HORIZONTAL,
                  new Insets(0, 0, 0, 6), 0, 0));
      telephonyPanel.add(telephonyModeBtn,
            new GridBagConstraints(1, 0, 1, 1, 0, 0,
                  GridBagConstraints.CENTER,
                  GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
      // Height is capped at the mode button plus 6 pixels.
      telephonyPanel.setMaximumSize(
            new Dimension(Integer.MAX_VALUE,
                  telephonyModeBtn.getPreferredSize().height + 6));
      // Copies the current size into a fixed preferred size, so later text or font changes do not
      // resize the panel.
      telephonyPanel.setPreferredSize(new Dimension(telephonyPanel.getPreferredSize()));

      northPanel.add(centrePanel, BorderLayout.CENTER);

      centrePanel.setLayout(centreLayout);
      centrePanel.add(vuPanel, null);
      BoxLayout vuLayout = new BoxLayout(vuPanel, BoxLayout.Y_AXIS);

      // Both meters must be assigned before jbInit runs, because layoutVUPane dereferences its
      // meter argument.
      layoutVUPane(mikePanel, mikeLabel, mikeLevel, mikeVUMeter);
      layoutVUPane(spkrPanel, spkrLabel, spkrLevel, spkrVUMeter);

      vuPanel.setLayout(vuLayout);
      vuPanel.add(Box.createVerticalGlue());
      vuPanel.add(mikePanel, null);
      vuPanel.add(Box.createVerticalGlue());
      vuPanel.add(spkrPanel, null);
      vuPanel.add(Box.createVerticalGlue());

      centrePanel.add(Box.createVerticalStrut(6));
      centrePanel.add(telephonyPanel, null);

      // Keep the north panel at least as tall as the centre panel.
      int h = centrePanel.getPreferredSize().height;
      // The strut keeps the north panel at least as tall as the centre column. It is added only
      // when the centre column is taller than the button column.
      if (h > buttonPanel.getPreferredSize().height)
         northPanel.add(Box.createVerticalStrut(h), BorderLayout.EAST);

      // Hidden only after the height above is measured, so the measured height includes room for
      // this panel.
      telephonyPanel.setVisible(false);
   }

   private void layoutVUPane(JPanel panel, JLabel label, JSlider level,
         VUMeter vu)
   {
      BoxLayout layout = new BoxLayout(panel, BoxLayout.X_AXIS);
      panel.setLayout(layout);

      panel.add(label);
      panel.add(Box.createHorizontalStrut(4));
      panel.add(vu);
      vu.setBorder(null);
      vu.setDelta(5);
      vu.setRange(32768);
      // Fixed 20-pixel height. Making the maximum height equal the preferred height lets the box
      // stretch the meter only sideways.
      vu.setPreferredSize(new Dimension(vu.getPreferredSize().width, 20));
      vu.setMaximumSize(
            new Dimension(Integer.MAX_VALUE, vu.getPreferredSize().height));
   }

   /**
    * Grid variant: the label spans two rows, with the meter above the slider, and both stretch
    * horizontally.
    */
   private void layoutVUPaneHortizontal(JPanel panel, JLabel label, JSlider level,
         VUMeter vu)
   {
      vu.setRange(32768);
      vu.setMaximumSize(
            new Dimension(Integer.MAX_VALUE, vu.getPreferredSize().height));
      panel.setLayout(new GridBagLayout());
      panel.add(label,
            new GridBagConstraints(0, 0, 1, 2, 0, 0,
                  GridBagConstraints.CENTER, GridBagConstraints.NONE,
                  new Insets(0, 0, 0, 0), 0, 0));
      panel.add(vu,
            new GridBagConstraints(1, 0, 1, 1, 1, 0,
                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                  new Insets(0, 0, 0, 0), 0, 0));
      panel.add(level,
            new GridBagConstraints(1, 1, 1, 1, 1, 0,
                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                  new Insets(0, 0, 0, 0), 0, 0));
   }


   /**
    * Create a queue of audio data to be used by the "load test" recorder which
    * contains the contents of the current "review setup audio".
    */
   private void loadLoadTestAudioQueue()
   {
      // The piece list is built only once. It is assigned before loading, so if loading fails it
      // stays empty and is never retried, and every later refill leaves the queue empty.
      if (loadTestAudio == null)
      {
         loadTestAudio = new LinkedList();
         try
         {
            byte[] audio = new Resource(this,
                  i18n.getString(StringsProperties.AUDIOSETUPWIZARD_SETUPAUDIO)).load();

            // Falls back to the backup resource. If both loads return null, the exception below is
            // caught and logged, not thrown to the caller.
            if (audio == null)
               audio = new Resource(this,
                     i18n.getString(StringsProperties.AUDIOSETUPWIZARD_SETUPAUDIOBACKUP)).load();
            if (audio == null)
               throw new RuntimeException("Cannot find load-test prerecorded audio");

            final int MaxPieceSize = 18;
            // Splits the clip into pieces of at most 18 bytes, with only the last piece shorter. A
            // 40-byte clip gives pieces of 18, 18 and 4 bytes. An empty clip gives no pieces.
            for (int i = 0; i < audio.length; i += MaxPieceSize)
            {
               int pieceSize = audio.length - i;
               if (pieceSize > MaxPieceSize)
                  pieceSize = MaxPieceSize;
               byte[] piece = new byte[pieceSize];
               System.arraycopy(audio, i, piece, 0, pieceSize);
               loadTestAudio.addLast(piece);
            }
         }
         catch (Throwable t)
         {
            LogSupport.exception(this, "loadLoadTestAudioQueue", t, false);
         }
      }

      Debug.lockEnter(this, "loadLoadTestAudioQueue", "loadTestAudioQueue",
            loadTestAudioQueue);
      // The queue object itself is the lock, so it must never be reassigned. Each call drops any
      // unplayed pieces and refills from the start. Queue and cache hold the same byte arrays, so
      // a piece must not be changed in place.
      synchronized (loadTestAudioQueue)
      {
         loadTestAudioQueue.clear();
         for (Iterator iterator = loadTestAudio.iterator(); iterator.hasNext();)
         {
            loadTestAudioQueue.addLast(iterator.next());
         }
      }
      Debug.lockLeave(this, "loadLoadTestAudioQueue", "loadTestAudioQueue",
            loadTestAudioQueue);
   }

   /**
    * Called to load preferences.
    */
   public void loadPreferences(String prefix, Preferences preferences)
   {
      // These flags are only ever switched on here. A false or missing setting never switches them
      // off.
      if (preferences.getBooleanSetting(prefix + ".loadTest", false))
         AudioDebug.LOAD_TEST.setEnabled(true);
      if (preferences.getBooleanSetting(prefix + ".native", false))
         AudioDebug.NATIVE.setEnabled(true);
      if (preferences.getBooleanSetting(prefix + ".useWaveAudio", false))
         AudioDebug.USE_WAVE_AUDIO.setEnabled(true);

      if (mikeOpenedAlert != null)
         mikeOpenedAlert.loadPreferences(preferences);
      if (mikeClosedAlert != null)
         mikeClosedAlert.loadPreferences(preferences);

      audioInit();
      // Without an engine, only the debug flags and alerts above are applied. Devices, levels and
      // rates are skipped, and the AGC, boost-restore and peak-limit flags keep their old values.
      if (engine == null)
         return;

      String lastVer = preferences.getSetting("vclass.lastVersion", null);
      // The stored speaker rate is cleared before the rates are read below, so that read sees no
      // stored speaker rate.
      if ((Platform.getPlatform() == 2) && (lastVer != null) &&
          (lastVer.compareTo("8.0") < 0))
         preferences.clearSetting(prefix + ".spkrSampRate");

      // Each setting has its own try block, so one failure is logged and the rest are still
      // applied.
      try
      {
         String device = preferences.getSetting(prefix + ".inputDevice");
         LogSupport.message(this, "loadPreferences",
               "audio.inputDevice = " + (device == null ? "null" : device));
         engine.setInputDevice(device);
      }
      catch (Throwable t)
      {
         LogSupport.message(this, "loadPreferences",
            "Cannot set audio input device: " + t);
      }

      try
      {
         String device = preferences.getSetting(prefix + ".outputDevice");
         LogSupport.message(this, "loadPreferences",
               "audio.outputDevice = " + (device == null ? "null" : device));
         engine.setOutputDevice(device);
      }
      catch (Throwable t)
      {
         LogSupport.message(this, "loadPreferences",
            "Cannot set audio output device: " + t);
      }

      /* Set microphone boost */
      if (hasMikeBoost())
      {
         try
         {
            boolean mikeBoost = getPreferredMikeBoost(prefix, preferences);
            setMikeBoost(mikeBoost);
         }
         catch (Throwable t)
         {
            LogSupport.message(this, "loadPreferences",
                               "Cannot set mike boost: " + t);
         }
      }

      /* Set mike gain */
      if (mikeLevel.isEnabled())
      {
         try
         {
            int mikeGain = preferences.getIntegerSetting(prefix + ".mikeLevel", 50);
            // Raises the gain to at least 10, with no upper clamp here. A stored 3 becomes 10, and
            // an unset value gives 50.
            mikeGain = Math.max(mikeGain, 10);
            engine.setMikeGain(mikeGain);
            mikeLevel.setValue(mikeGain);
         }
         catch (Throwable t)
         {
            LogSupport.message(this, "loadPreferences",
                  "Cannot set mike gain: " + t);
         }
      }

      /* Determine if we need to mute the speaker when talking. */
      try
      {
         muteWhenTalking = getPreferredSpeakerMute(prefix, preferences);
         engine.setMuteWhenTalking(muteWhenTalking);
      }
      catch (Throwable t)
      {
         LogSupport.message(this, "loadPreferences",
               "Cannot set muteWhenTalking: " + t);
      }

      /* Set mike and speaker sample rates */
      try
      {
         int rate = getPreferredMikeSampleRate(prefix, preferences);
         engine.setMikeSampRate(rate);
      }
      catch (Throwable t)
      {
         LogSupport.message(this, "loadPreferences",
               "Cannot set mike sample rate: " + t);
      }

      try
      {
         int rate = getPreferredSpeakerSampleRate(prefix, preferences);
         engine.setSpkrSampRate(rate);
      }
      catch (Throwable t)
      {
         LogSupport.message(this, "loadPreferences",
               "Cannot set speaker sample rate: " + t);
      }

      /* Set speaker volume */
      if (spkrLevel.isEnabled())
      {
         try
         {
            int spkrVol = preferences.getIntegerSetting(prefix + ".spkrLevel", 50);
            // Same floor as the mike gain: at least 10, default 50.
            spkrVol = Math.max(spkrVol, 10);
            engine.setSpkrVolume(spkrVol);
            spkrLevel.setValue(spkrVol);
         }
         catch (Throwable t)
         {
            LogSupport.message(this, "loadPreferences",
                  "Cannot set speaker volume: " + t);
         }
      }

      enableAGC = preferences.getBooleanSetting(prefix + ".agc", true);
      enableBoostRestore = preferences.getBooleanSetting(prefix + ".enableboostRestore", true);
      enablePeakLimit = preferences.getBooleanSetting(prefix + ".peakLimit", true);
   }

   /**
    * Loads a 'short' field.
    */
   private short loadShortField(byte[] buffer, int fieldOff)
   {
      // Big-endian signed 16-bit read. The high byte keeps its sign, and the low byte is masked
      // with 255 so it adds as 0..255. For example {0x01, 0xFF} gives 256 + 255 = 511, and {0xFF,
      // 0x00} gives -256. Without the mask, a low byte of 0xFF would subtract 1.
      return (short) ((buffer[fieldOff] << 8) + (buffer[fieldOff + 1] & 255));
   }
}
