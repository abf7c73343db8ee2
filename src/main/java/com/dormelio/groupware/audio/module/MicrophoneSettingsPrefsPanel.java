/*
 * Builds the microphone preferences page and moves values between its controls and the stored
 * preferences kept under the audio module's prefix. createContent lays out rows from top to
 * bottom: an optional device selection panel, then a WebRTC panel and a legacy panel of which only
 * one is visible at a time, then the transmit-silence option, a boost option that stays hidden
 * unless a caller shows it, and a sample-rate list. populate copies preferences into the controls.
 * apply writes the controls back and, when a new input device was confirmed, reopens input with
 * it. reset stores defaults without touching the controls. Changing any check box, radio button or
 * the rate list marks the page modified.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.classroom.client.AudioVideoPrefsOwner;
import com.dormelio.groupware.audio.AudioDebug;
import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.gui.component.InvalidPreferenceSettingException;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Guice keeps one instance per injector, so the controls and flags below are shared by every place
 * that injects this page.
 */
@Singleton
public class MicrophoneSettingsPrefsPanel extends AbstractPreferencesPanel
{
   // shift | ctrl | meta | alt
   final static int MOD_KEYS_MASK = 15;
   private I18n i18n;
   private AudioModule module;
   /**
    * Exactly one of the two panels is visible, chosen by updateMicPanels from the engine's legacy
    * flag.
    */
   private JPanel webrtcPanel;
   private JPanel legacyPanel;
   private JCheckBox gainControlBox, peakLimiterBox;
   private JRadioButton narrowRangeButton, wideRangeButton;
   private JCheckBox transmitSilenceBox;
   private JCheckBox boostBox;
   /**
    * Items are the rates from AudioBean.SAMP_RATES with " Hz" appended; populate selects by that
    * text and apply parses the number back out of it.
    */
   private JComboBox sampleRatePopup;
   private JCheckBox webrtcEchoCancellation, webrtcGainControlBox;
   private AudioEngine engine;
   /**
    * Set only when the engine supports input device selection; apply uses it to switch devices.
    */
   private DeviceSelectionPanel selectionPanel = null;
   /**
    * True once a device was confirmed in the selection panel since the last populate or reset;
    * apply switches devices only while it is set.
    */
   private boolean inputDeviceSelected = false;
   private JButton inputOkButton;
   /**
    * Cached in createContent so apply checks the same answer the layout was built with.
    */
   private boolean inputSelectionSupported = false;

   @Inject
   public MicrophoneSettingsPrefsPanel(AudioVideoPrefsOwner owner, I18n i18n,
                                       DialogParentProvider parentProv,
                                       AudioModule module)
   {
      super(owner, i18n.getString(StringsProperties.MICROPHONESETTINGS_TITLE));
      this.i18n = i18n;
      this.module = module;
      // The engine is looked up once here and is used for device selection, the legacy switch, and
      // stopping and restarting input in apply.
      this.engine = AudioEngine.getInstance(parentProv.getDialogParent());
      // The boost box is made here and hidden, rather than in createContent, so
      // setMicrophoneBoostSettingVisible can be called before the content exists; populate, apply
      // and reset handle the boost preference only while it is visible.
      this.boostBox = new JCheckBox();
      boostBox.setVisible(false);
   }


   /**
    * Each row bumps gbc.gridy and resets gridx, gridwidth and insets, so one row's settings do not
    * leak into the next; fill and weighty go back to NONE and 0 right after the rows that change
    * them.
    */
   protected void createContent()
   {
      setLayout(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();

      gbc.anchor = GridBagConstraints.WEST;
      gbc.weightx = 1.0;
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.gridwidth = 2;
      gbc.insets.top = 0;
      gbc.insets.left = 0;

      // Button to refresh the list of devices.
      JButton refreshBtn = new JButton(i18n.getString(StringsProperties.MICROPHONESETTINGS_REFRESH_BTN_NAME));
      refreshBtn.setSize(70, 25);

      // If input selection is supported add the device selection panel.
      inputSelectionSupported = engine.isInputDeviceSelectionSupported();
      // Without support no Ok button or selection panel is built, and selectionPanel stays null.
      if (inputSelectionSupported)
      {
         // Create Ok button
         inputOkButton = new JButton("Ok");
         // Pressing Ok counts as a confirmed device choice, which the next apply carries out.
         inputOkButton.addActionListener(
            new ActionListener()
            {
               public void actionPerformed(ActionEvent e)
               {
                  setModified(true);
                  inputDeviceSelected = true;
               }
            });

         // Create selection panel.
         selectionPanel = engine.getInputDeviceSelectionPanel(
            inputOkButton,
            new ActionListener()
            {
               public void actionPerformed(ActionEvent e)
               {
                  //  A device counts as selected only while the Ok button is enabled
                  inputDeviceSelected = inputOkButton.isEnabled();
                  // setModified receives the same flag, so a change that leaves Ok disabled passes
                  // false.
                  setModified(inputDeviceSelected);
               }
            });

         // Configure selection panel
         gbc.fill = GridBagConstraints.BOTH;
         // This is the only row with vertical weight, so the device list takes all extra height
         // when the dialog grows.
         gbc.weighty = 1.0;
         add(selectionPanel.getSelectionPanel(), gbc);
         gbc.fill = GridBagConstraints.NONE;
         gbc.weighty = 0.0;

         ++gbc.gridy;
      }

      ++gbc.gridy;
      gbc.gridx = 0;
      gbc.gridwidth = 2;
      gbc.insets.top = 5;
      gbc.insets.left = 0;

      // Both panels must exist before updateMicPanels runs below, because it dereferences both
      // fields.
      webrtcPanel = setupWebrtcPanel();
      legacyPanel = setupLegacyPanel();

      ++gbc.gridy;
      gbc.gridx = 0;
      gbc.gridwidth = 2;
      gbc.insets.top = 0;
      gbc.insets.left = 0;
      add(webrtcPanel, gbc);

      ++gbc.gridy;
      gbc.gridx = 0;
      gbc.gridwidth = 2;
      gbc.insets.top = 0;
      gbc.insets.left = 0;
      add(legacyPanel, gbc);

      // The listener reruns updateMicPanels whenever the legacy override changes; the direct call
      // that follows sets the initial visibility.
      registerLegacyOverrideListener();
      updateMicPanels();

      ++gbc.gridy;
      gbc.gridx = 0;
      gbc.gridwidth = 2;
      gbc.insets.top = 0;
      gbc.insets.left = 0;
      // Checked means silence is sent: populate and apply store the inverse of this box as the
      // silence-suppression preference.
      transmitSilenceBox = new JCheckBox(
         i18n.getString(StringsProperties.MICROPHONESETTINGS_TRANSMITSILENCEBOX));
      transmitSilenceBox.getAccessibleContext().setAccessibleDescription(
         i18n.getString(StringsProperties.MICROPHONESETTINGS_TRANSMITSILENCETEXT));
      transmitSilenceBox.addActionListener(
         new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               setModified(true);
            }
         });
      add(transmitSilenceBox, gbc);

      ++gbc.gridy;
      gbc.gridx = 0;
      gbc.gridwidth = 2;
      gbc.insets.top = 0;
      gbc.insets.left = 26;
      gbc.fill = GridBagConstraints.HORIZONTAL;

      MultilineLabel text = new MultilineLabel(
         i18n.getString(StringsProperties.MICROPHONESETTINGS_TRANSMITSILENCETEXT));

      // make it a little smaller
      Font f = text.getFont();
      // Integer division runs before the float cast: a 12-point font gives 132 / 12 = 11, and a
      // 13-point font gives 143 / 12 = 11 as well.
      text.setFont(f.deriveFont((float)(f.getSize() * 11 / 12)));

      add(text, gbc);
      gbc.fill = GridBagConstraints.NONE;

      ++gbc.gridy;
      gbc.gridx = 0;
      gbc.gridwidth = 2;
      gbc.insets.top = 12;
      gbc.insets.left = 0;
      boostBox.setText(i18n.getString(StringsProperties.MICROPHONESETTINGS_BOOSTBOX));
      boostBox.addActionListener(
         new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               setModified(true);
            }
         });
      add(boostBox, gbc);

      // Each label is the rate followed by " Hz"; for example 44100 becomes "44100 Hz", and apply
      // relies on that exact three-character suffix.
      String[] rates = new String[AudioBean.SAMP_RATES.length];

      for (int i = 0; i < AudioBean.SAMP_RATES.length; i++)
         rates[i] = AudioBean.SAMP_RATES[i] + " Hz";

      ++gbc.gridy;
      gbc.insets.top = 12;
      gbc.gridx = 0;
      // The label takes column 0 with no weight and the combo box takes column 1 with all the
      // horizontal weight, so extra width goes to the combo box side.
      gbc.gridwidth = 1;
      gbc.weightx = 0;
      gbc.insets.left = 0;

      JLabel l = new JLabel(
         i18n.getString(StringsProperties.MICROPHONESETTINGS_SAMPLERATELABEL));
      add(l, gbc);

      gbc.gridx = 1;
      gbc.gridwidth = 1;
      gbc.weightx = 1.0;
      gbc.insets.left = 6;
      sampleRatePopup = new JComboBox(rates);
      sampleRatePopup.getAccessibleContext().setAccessibleDescription(
         i18n.getString(StringsProperties.MICROPHONESETTINGS_SAMPLERATETEXT));
      sampleRatePopup.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            setModified(true);
         }
      });
      // Links the label to the list for accessibility and mnemonic focus.
      l.setLabelFor(sampleRatePopup);
      add(sampleRatePopup, gbc);

      ++gbc.gridy;
      gbc.gridx = 0;
      gbc.gridwidth = 2;
      gbc.insets.top = 4;
      gbc.insets.left = 0;
      gbc.fill = GridBagConstraints.HORIZONTAL;

      text = new MultilineLabel(
         i18n.getString(StringsProperties.MICROPHONESETTINGS_SAMPLERATETEXT));

      // make it a little smaller
      f = text.getFont();
      text.setFont(f.deriveFont((float)(f.getSize() * 11 / 12)));
      add(text, gbc);
      gbc.fill = GridBagConstraints.NONE;
   }

   /**
    * Without an engine the WebRTC panel is shown. invalidate marks the layout stale so the swap
    * takes effect at the next validation.
    */
   private void updateMicPanels()
   {
      boolean legacy = (engine == null) ? false : engine.useLegacy();
      webrtcPanel.setVisible(!legacy);
      legacyPanel.setVisible(legacy);
      invalidate();
   }

   /**
    * Keeps the visible panel in step with the legacy override at runtime, not only when the
    * content is first built.
    */
   private void registerLegacyOverrideListener()
   {
      AudioDebug.LEGACYOVERRIDE.addPropertyChangeListener(new PropertyChangeListener()
      {
         @Override
         public void propertyChange(PropertyChangeEvent evt)
         {
            updateMicPanels();
         }
      });
   }

   /**
    * The check box fields are assigned here, so populate and apply need createContent to have run
    * first.
    */
   private JPanel setupWebrtcPanel()
   {
      JPanel webrtcPanel = new JPanel(new GridBagLayout());
      GridBagConstraints constraints = new GridBagConstraints();

      constraints.anchor = GridBagConstraints.WEST;
      constraints.weightx = 1.0;
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.gridwidth = 2;
      constraints.insets.top = 0;
      constraints.insets.left = 0;

      webrtcEchoCancellation = new JCheckBox(
         i18n.getString(StringsProperties.MICROPHONESETTINGS_ECHOCANCELLATIONBOX));
      webrtcEchoCancellation.addActionListener(
         new ActionListener()
         {
            @Override
            public void actionPerformed(ActionEvent e)
            {
               setModified(true);
            }
         });
      webrtcPanel.add(webrtcEchoCancellation, constraints);

      ++constraints.gridy;
      constraints.gridx = 0;
      constraints.gridwidth = 2;
      constraints.insets.top = 0;
      constraints.insets.left = 0;
      webrtcGainControlBox = new JCheckBox(i18n.getString(StringsProperties.MICROPHONESETTINGS_WEBRTCGAINCONTROLBOX));
      webrtcGainControlBox.addActionListener(
         new ActionListener()
         {
            @Override
            public void actionPerformed(ActionEvent e)
            {
               setModified(true);
            }
         });
      webrtcPanel.add(webrtcGainControlBox, constraints);
      return webrtcPanel;
   }

   private JPanel setupLegacyPanel()
   {
      JPanel legacyPnl = new JPanel(new GridBagLayout());
      GridBagConstraints contraints = new GridBagConstraints();

      contraints.anchor = GridBagConstraints.WEST;
      contraints.weightx = 1.0;
      contraints.gridx = 0;
      contraints.gridy = 0;
      contraints.gridwidth = 2;
      contraints.insets.top = 0;
      contraints.insets.left = 0;

      ++contraints.gridy;
      contraints.gridx = 0;
      contraints.gridwidth = 2;
      contraints.insets.top = 0;
      contraints.insets.left = 0;
      gainControlBox = new JCheckBox(i18n.getString(StringsProperties.MICROPHONESETTINGS_GAINCONTROLBOX));
      gainControlBox.addActionListener(
         new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               setModified(true);
            }
         });
      legacyPnl.add(gainControlBox, contraints);

      ++contraints.gridy;
      contraints.gridx = 0;
      contraints.gridwidth = 2;
      contraints.insets.top = 0;
      contraints.insets.left = 0;
      peakLimiterBox = new JCheckBox(
         i18n.getString(StringsProperties.MICROPHONESETTINGS_PEAKLIMITERBOX));
      // The range buttons follow the peak limiter box: unchecking it disables both of them and
      // checking it enables both.
      peakLimiterBox.addActionListener(
         new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               setModified(true);

               boolean en = peakLimiterBox.isSelected();
               narrowRangeButton.setEnabled(en);
               wideRangeButton.setEnabled(en);
            }
         });
      legacyPnl.add(peakLimiterBox, contraints);

      // Grouping makes narrow and wide mutually exclusive; populate and apply treat wide as the
      // gain-boost preference.
      ButtonGroup grp = new ButtonGroup();

      ++contraints.gridy;
      contraints.gridx = 0;
      contraints.gridwidth = 2;
      contraints.insets.top = 0;
      // The range buttons are indented 20 pixels under the peak limiter box.
      contraints.insets.left = 20;
      narrowRangeButton = new JRadioButton(
         i18n.getString(StringsProperties.MICROPHONESETTINGS_NARROWRANGEBUTTON));
      narrowRangeButton.addActionListener(
         new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               setModified(true);
            }
         });
      grp.add(narrowRangeButton);
      legacyPnl.add(narrowRangeButton, contraints);

      ++contraints.gridy;
      contraints.gridx = 0;
      contraints.gridwidth = 2;
      contraints.insets.top = 0;
      contraints.insets.left = 20;
      wideRangeButton = new JRadioButton(
         i18n.getString(StringsProperties.MICROPHONESETTINGS_WIDERANGEBUTTON));
      wideRangeButton.addActionListener(
         new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               setModified(true);
            }
         });
      grp.add(wideRangeButton);
      legacyPnl.add(wideRangeButton, contraints);
      return legacyPnl;
   }

   /**
    * This only has an effect if it is called before populate, apply or reset, because each of them
    * checks the box's visibility to decide whether to handle the boost preference.
    */
   public void setMicrophoneBoostSettingVisible(boolean visible)
   {
      boostBox.setVisible(visible);
   }

   /**
    * Copies each stored preference into its control. It also clears the device-confirmed flag, so
    * a device picked before the page was repopulated is not applied.
    */
   protected void populate(Preferences preferences)
   {
      String prefix = module.getPrefix();

      webrtcEchoCancellation.setSelected(AudioBean.getPreferredWebrtcAEC(prefix, preferences));
      webrtcGainControlBox.setSelected(AudioBean.getPreferredWebrtcAGC(prefix, preferences));

      // The peak limiter preference sets the peak limiter box, and it enables the range buttons.
      boolean en = AudioBean.getPreferredPeakLimiter(prefix, preferences);
      gainControlBox.setSelected(AudioBean.getPreferredAGC(prefix, preferences));
      peakLimiterBox.setSelected(en);

      narrowRangeButton.setEnabled(en);
      wideRangeButton.setEnabled(en);

      // Exactly one radio button ends up selected: wide when gain boost is stored as true, narrow
      // otherwise.
      if (AudioBean.getPreferredGainBoost(prefix, preferences))
         wideRangeButton.setSelected(true);
      else
         narrowRangeButton.setSelected(true);

      // Inverted: when suppression is on, the transmit-silence box is left unchecked.
      transmitSilenceBox.setSelected(!AudioBean.getPreferredSilenceSuppression(prefix, preferences));

      if (boostBox.isVisible())
         boostBox.setSelected(AudioBean.getPreferredMikeBoost(prefix, preferences));

      int rate =
         AudioBean.getPreferredMikeSampleRate(prefix, preferences);
      // Selecting by text only works if the stored rate matches a list entry; for a non-editable
      // JComboBox an unmatched value leaves the current selection unchanged.
      sampleRatePopup.setSelectedItem(rate + " Hz");
      inputDeviceSelected = false;
   }

   /**
    * Writes every control to preferences under the same prefix populate reads, and only then
    * switches the input device if one was confirmed.
    */
   protected void apply(Preferences preferences)
      throws InvalidPreferenceSettingException
   {
      String prefix = module.getPrefix();

      AudioBean.setPreferredWebrtcAEC(prefix, preferences, webrtcEchoCancellation.isSelected());
      AudioBean.setPreferredAGC(prefix, preferences, gainControlBox.isSelected());
      AudioBean.setPreferredWebrtcAGC(prefix, preferences, webrtcGainControlBox.isSelected());
      AudioBean.setPreferredPeakLimiter(prefix, preferences, peakLimiterBox.isSelected());
      AudioBean.setPreferredGainBoost(prefix, preferences, wideRangeButton.isSelected());
      AudioBean.setPreferredSilenceSuppression(prefix, preferences,
                                               !transmitSilenceBox.isSelected());

      if (boostBox.isVisible())
      {
         AudioBean.setPreferredMikeBoost(prefix, preferences, boostBox.isSelected());
      }

      // Starts from 44100, which is kept when nothing is selected or the text does not parse.
      int rate = 44100;
      String item = (String)sampleRatePopup.getSelectedItem();

      if (item != null)
      {
         try
         {
            // Strips the " Hz" suffix: "44100 Hz" has length 8, so substring(0, 5) yields "44100".
            rate = Integer.parseInt(item.substring(0, item.length() - " Hz".length()));
         }
         catch (NumberFormatException ex)
         {
            ;  //  ignored: keeps 44100
         }
      }
      AudioBean.setPreferredMikeSampleRate(prefix, preferences, rate);

      // Apply settings from device selection panel...
      if (inputSelectionSupported && (selectionPanel != null) && inputDeviceSelected)
      {
         // An open microphone is stopped, and its stop is waited for, before the selection is
         // applied, so the device changes while input is closed.
         boolean mikeOpen = engine.isMikeOpen();
         if (mikeOpen)
         {
            engine.forceStopInput();
            engine.waitForMicrophoneStop();
         }
         selectionPanel.apply();

         // Make sure to restore eavesdrop for audio settings...
         engine.startEavesdrop();
      }
   }

   /**
    * Writes defaults straight into preferences and leaves the controls unchanged, so the controls
    * show the defaults only after populate runs. On that next populate, gain control, both WebRTC
    * options and the peak limiter are checked, wide range is selected, transmit silence and boost
    * are unchecked, and 44100 Hz is requested.
    */
   protected void reset(Preferences preferences)
   {
      String prefix = module.getPrefix();

      AudioBean.setPreferredAGC(prefix, preferences, true);
      AudioBean.setPreferredWebrtcAGC(prefix, preferences, true);
      AudioBean.setPreferredWebrtcAEC(prefix, preferences, true);

      AudioBean.setPreferredPeakLimiter(prefix, preferences, true);
      AudioBean.setPreferredGainBoost(prefix, preferences, true);
      AudioBean.setPreferredSilenceSuppression(prefix, preferences, true);

      if (boostBox.isVisible())
         AudioBean.setPreferredMikeBoost(prefix, preferences, false);

      AudioBean.setPreferredMikeSampleRate(prefix, preferences, 44100);
      inputDeviceSelected = false;
   }
}
