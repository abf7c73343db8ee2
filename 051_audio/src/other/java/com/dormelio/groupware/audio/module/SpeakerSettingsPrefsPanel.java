/*
 * Guice singleton preferences panel for the speaker: a mute checkbox, a sample-rate choice and,
 * when the audio engine allows it, an output-device picker. createContent must run first, because
 * it builds the widgets that populate, apply and the listeners use. populate loads the stored
 * values into the widgets. Each widget listener calls setModified. apply writes the mute and rate
 * back to the preferences and switches the output device only when a device change is pending.
 * reset writes the default mute and rate into the preferences without touching the widgets.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.classroom.client.AudioVideoPrefsOwner;
import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.gui.component.InvalidPreferenceSettingException;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.swing.CList;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.ListSelectionModel;

@Singleton
public class SpeakerSettingsPrefsPanel extends AbstractPreferencesPanel
{
   private I18n i18n;
   private AudioModule module;
   private JCheckBox muteBox;
   private JComboBox sampleRatePopup;
   private AudioEngine engine;
   private CList list = new CList();

   /**
    * Cached once in createContent; apply relies on this cached value rather than asking the engine
    * again.
    */
   private boolean outputSelectionSupported = false;
   /**
    * Stays null unless output selection is supported, so apply must check outputSelectionSupported
    * before using it.
    */
   private DeviceSelectionPanel selectionPanel = null;
   /**
    * Pending device change flag: set through the OK button or a selection that leaves OK enabled,
    * cleared by populate.
    */
   private boolean outputDeviceSelected = false;
   private JButton outputOkBtn;
   
   /**
    * Constructor to create preferences panel for configuring speaker settings.
    *
    * @param owner the preferences owner
    * @param i18n a resource provider for internationalized strings
    * @param parentProv a parent provider for dialogs which may be launched from
    * the audio preferences panels
    */
   @Inject
   public SpeakerSettingsPrefsPanel(AudioVideoPrefsOwner owner, I18n i18n,
      DialogParentProvider parentProv, AudioModule module)
   {
      // The panel title comes from the localized string table.
      super(owner, i18n.getString(StringsProperties.SPEAKERSETTINGS_TITLE));
      this.i18n = i18n;
      this.module = module;

      list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      // The engine is obtained with the dialog parent, so any dialog it raises has a parent
      // window.
      engine = AudioEngine.getInstance(parentProv.getDialogParent());
   }

   /**
    * Creates the interface for this panel.
    */
   protected void createContent()
   {
      setLayout(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.WEST;
      gbc.weightx = 1.0;
      gbc.gridy = 0;
      gbc.gridx = 0;
      gbc.gridwidth = 2;
      gbc.insets.top = 4;
      gbc.insets.left = 0;

      new JButton(i18n.getString(
         StringsProperties.MICROPHONESETTINGS_REFRESH_BTN_NAME));

      outputSelectionSupported = engine.isOutputDeviceSelectionSupported();
      if (outputSelectionSupported) {
         outputOkBtn = new JButton("Ok");
         // Pressing the device panel's OK marks both the panel and the device change as pending.
         outputOkBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
               setModified(true);
               outputDeviceSelected = true;
            }
         });
         
         // The device panel receives this OK button along with a selection listener, and it
         // controls whether the button is enabled.
         selectionPanel = engine.getOutputDeviceSelectionPanel(
               outputOkBtn, new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
               // A selection that leaves OK disabled clears the pending change, so apply will not
               // switch devices; other pending changes keep the panel modified.
               outputDeviceSelected = outputOkBtn.isEnabled();
               if (outputDeviceSelected)
                  setModified(true);
            }
         });

         // The device picker gets weighty 1.0 so it takes all extra height; weighty is reset to 0
         // afterwards so later rows do not stretch.
         gbc.fill = GridBagConstraints.BOTH;
         gbc.weighty = 1.0;
         add(selectionPanel.getSelectionPanel(), gbc);
         gbc.weighty = 0.0;
         gbc.gridy++;
      }

      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.gridx = 0;
      gbc.gridwidth = 2;
      gbc.insets.top = 0;
      gbc.insets.left = 0;
      muteBox = new JCheckBox(i18n.getString(
         StringsProperties.SPEAKERSETTINGS_MUTESPEAKERSBOX));
      muteBox.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            setModified(true);
         }
      });
      add(muteBox, gbc);

      // Each rate becomes the string "<rate> Hz", for example 8000 becomes "8000 Hz". populate
      // selects by this exact string and apply strips the suffix, so all three places must use the
      // same format.
      String[] rates = new String[AudioBean.SAMP_RATES.length];
      for (int i = 0; i < AudioBean.SAMP_RATES.length; ++i)
         rates[i] = AudioBean.SAMP_RATES[i] + " Hz";

      gbc.gridy++;
      gbc.insets.top = 12;
      gbc.gridx = 0;
      gbc.gridwidth = 1;
      gbc.weightx = 0.0;
      gbc.insets.left = 0;
      JLabel label = new JLabel(i18n.getString(
         StringsProperties.SPEAKERSETTINGS_SAMPLERATELABEL));
      add(label, gbc);

      gbc.gridx = 1;
      gbc.gridwidth = 1;
      gbc.weightx = 1.0;
      gbc.insets.left = 6;
      sampleRatePopup = new JComboBox(rates);
      sampleRatePopup.getAccessibleContext().setAccessibleDescription(
         i18n.getString(StringsProperties.SPEAKERSETTINGS_SAMPLERATETEXT));
      sampleRatePopup.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            setModified(true);
         }
      });
      // Linking the label to the combo box gives it a keyboard mnemonic target and an accessible
      // name.
      label.setLabelFor(sampleRatePopup);
      add(sampleRatePopup, gbc);

      gbc.gridy++;
      gbc.gridx = 0;
      gbc.gridwidth = 2;
      gbc.insets.top = 4;
      gbc.insets.left = 0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      MultilineLabel sampleRateText = new MultilineLabel(i18n.getString(
         StringsProperties.SPEAKERSETTINGS_SAMPLERATETEXT));
      Font sampleRateFont = sampleRateText.getFont();
      // The size is computed as (size * 11) / 12 in integer math before the float cast, so 12
      // gives 11 and 13 gives 143 / 12 = 11.
      sampleRateText.setFont(sampleRateFont.deriveFont((float) (
         (sampleRateFont.getSize() * 11) / 12)));
      add(sampleRateText, gbc);
      gbc.fill = GridBagConstraints.NONE;
   }

   /**
    * Reports whether the class named in the string can be loaded and instantiated. It returns true
    * only when both steps succeed, and any Throwable, including a linkage error, gives false.
    */
   private boolean isJavaSound()
   {
      LogSupport.message("isJavaSound");
      try {
         Class supportClass = Class.forName("com.dormelio.groupware.audio.module.javasound.JavaSoundAudioSupport");
         AudioSupport audioSupport = (AudioSupport) supportClass.newInstance();
         return true;
      } catch (Throwable e) {
         return false;
      }
   }
   /**
    * Populates the interface, called before the panel is displayed.
    *
    * @param preferences the {@link Preferences} to be used and changed
    */
   protected void populate(Preferences preferences)
   {
      // The module prefix selects which stored preference keys this panel reads and writes.
      String prefix = module.getPrefix();

      if (!engine.supportsFullDuplex())
      {
         // Without full duplex support the speakers are forced muted.
         muteBox.setSelected(true);
         muteBox.setEnabled(false);
      }
      else
      {
         boolean mute = AudioBean.getPreferredSpeakerMute(prefix, preferences);
         muteBox.setSelected(mute);
         muteBox.setEnabled(true);
      }

      // If the stored rate has no matching "<rate> Hz" entry, setSelectedItem on this non-editable
      // combo leaves the previous selection in place.
      int rate = AudioBean.getPreferredSpeakerSampleRate(prefix, preferences);
      sampleRatePopup.setSelectedItem(rate + " Hz");
      // Clearing the flag stops a device choice made in an earlier, unapplied session from being
      // applied later.
      outputDeviceSelected = false;
   }

   /**
    * Applies panel settings to the {@link Preferences} object.
    *
    * @param preferences the {@link Preferences} to object to change.
    *
    * @throws InvalidPreferenceSettingException if settings do not take effect
    */
   @Override
   protected void apply(Preferences preferences) throws
      InvalidPreferenceSettingException
   {
      String prefix = module.getPrefix();
      AudioBean.setPreferredSpeakerMute(prefix, preferences,
         muteBox.isSelected());

      // The default is used when nothing is selected or when parsing fails. For example, "16000
      // Hz" has length 8, minus 3 gives substring(0, 5), which is "16000".
      int rate = AudioBean.SAMP_RATE_DEFAULT_FOR_SPKR;
      String item = (String) sampleRatePopup.getSelectedItem();
      if (item != null)
      {
         try
         {
            rate = Integer.parseInt(item.substring(0, item.length() -
               " Hz".length()));
         }
         catch (NumberFormatException ex)
         {
            // use default rate
         }
      }
      AudioBean.setPreferredSpeakerSampleRate(prefix, preferences, rate);

      // The speaker is suspended, flushed and waited on before the device changes, so the switch
      // happens only after output has stopped and queued samples are discarded. resumeSpkr then
      // restarts playback on the new device.
      if (outputSelectionSupported && outputDeviceSelected) {
         engine.suspendSpkr();
         engine.flushOutput();
         engine.waitForSpeakerSuspend();

         // Apply any output selection
         selectionPanel.apply();
         engine.resumeSpkr();
      }
   }

   /**
    * Resets panel to default speaker settings.
    *
    * @param preferences the {@link Preferences} to use.
    */
   @Override
   protected void reset(Preferences preferences)
   {
      // Only the stored values change here; the widgets keep showing the old state until populate
      // runs again.
      String prefix = module.getPrefix();
      AudioBean.setPreferredSpeakerMute(prefix, preferences, false);
      AudioBean.setPreferredSpeakerSampleRate(prefix, preferences,
         AudioBean.SAMP_RATE_DEFAULT_FOR_SPKR);
   }
}
