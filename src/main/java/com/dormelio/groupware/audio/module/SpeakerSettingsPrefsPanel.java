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

/**
 * Audio Speaker Settings Preferences Tab
 */
@Singleton
public class SpeakerSettingsPrefsPanel extends AbstractPreferencesPanel {
    private I18n i18n;
    private AudioModule module;

    /** checkbox for muting/unmuting all speakers */
    private JCheckBox muteBox;

    /** combo box for specifying sample rate for requested audio */
    private JComboBox sampleRatePopup;
    private AudioEngine engine;
    private CList list = new CList();

    private boolean outputSelectionSupported = false;
    private DeviceSelectionPanel selectionPanel = null;
    private boolean outputDeviceSelected = false;
    private JButton outputOkBtn;

    /** Creates a speaker settings preferences panel */

    @Inject
    public SpeakerSettingsPrefsPanel(AudioVideoPrefsOwner owner, I18n i18n, DialogParentProvider parentProv, AudioModule module) {
        // The title comes from the localized string table, so it follows the user's language.
        super(owner, i18n.getString(StringsProperties.SPEAKERSETTINGS_TITLE));
        this.i18n = i18n;
        this.module = module;
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Find out who our parent frame is so we can pass it to the Engine when we
        // ask for an audio engine instance
        engine =
                AudioEngine.getInstance(parentProv.getDialogParent());
    }

    /** Creates the content of this preferences tab */
    protected void createContent() {
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 1;

        //output device
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        gbc.insets.top = 4;
        gbc.insets.left = 0;

        JButton refreshBtn = new JButton(i18n
                .getString(StringsProperties.MICROPHONESETTINGS_REFRESH_BTN_NAME));

        // Device selection controls are built only when the engine supports choosing an output
        // device. Otherwise outputOkBtn and selectionPanel stay null, and apply checks this flag
        // before touching them.
        outputSelectionSupported = engine.isOutputDeviceSelectionSupported();
        if (outputSelectionSupported) {
            outputOkBtn = new JButton("Ok");
            outputOkBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Pressing Ok marks the panel modified and flags the device choice so apply
                    // switches devices.
                    setModified(true);
                    outputDeviceSelected = true;
                }
            });
            selectionPanel =
                    engine.getOutputDeviceSelectionPanel(outputOkBtn, new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            // A later change counts as a selection only while the Ok button is
                            // enabled. A disabled button clears the flag; other pending changes
                            // keep the panel modified.
                            outputDeviceSelected = outputOkBtn.isEnabled();
                            if (outputDeviceSelected) {
                                setModified(true);
                            }

                        }
                    });
            // The device panel takes all vertical weight, so it absorbs extra height. The weight
            // is cleared and the row advanced so the mute box sits below it, or on row 0 when
            // there is no device panel.
            gbc.fill = GridBagConstraints.BOTH;
            gbc.weighty = 1;
            add(selectionPanel.getSelectionPanel(), gbc);
            gbc.weighty = 0;
            gbc.gridy++;
        }
        //mute speakers

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        gbc.insets.top = 0;
        gbc.insets.left = 0;

        muteBox = new JCheckBox(
                i18n.getString(StringsProperties.SPEAKERSETTINGS_MUTESPEAKERSBOX));
        muteBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setModified(true);
            }
        });
        add(muteBox, gbc);

        //  sample rate "setting"
        String[] rates = new String[AudioBean.SAMP_RATES.length];
        // Each entry is the rate plus " Hz", for example "8000 Hz". populate and apply rely on
        // this exact format to match and parse entries.
        for (int i = 0; i < AudioBean.SAMP_RATES.length; i++) {
            rates[i] = AudioBean.SAMP_RATES[i] + " Hz";
        }

        gbc.gridy++;
        gbc.insets.top = 12;
        gbc.gridx = 0;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.insets.left = 0;
        JLabel l = new JLabel(
                i18n.getString(StringsProperties.SPEAKERSETTINGS_SAMPLERATELABEL));
        add(l, gbc);

        gbc.gridx = 1;
        gbc.gridwidth = 1;
        gbc.weightx = 1;
        // a little padding on the left of the combo box
        gbc.insets.left = 6;
        sampleRatePopup = new JComboBox(rates);
        sampleRatePopup.getAccessibleContext()
                .setAccessibleDescription(
                        i18n.getString(StringsProperties.SPEAKERSETTINGS_SAMPLERATETEXT));
        sampleRatePopup.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setModified(true);
            }
        });
        l.setLabelFor(sampleRatePopup);
        add(sampleRatePopup, gbc);

        // add text field describing/explaining sample rate
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        gbc.insets.top = 4;
        gbc.insets.left = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        MultilineLabel sampleRateText = new MultilineLabel(
                i18n.getString(StringsProperties.SPEAKERSETTINGS_SAMPLERATETEXT));
        // The text is drawn at eleven twelfths of the default size, using integer division: size
        // 12 gives 11, and size 13 also gives 11.
        Font sampleRateFont = sampleRateText.getFont();
        sampleRateText
                .setFont(sampleRateFont.deriveFont((float) (sampleRateFont.getSize() * 11 /
                        12)));
        add(sampleRateText, gbc);

        gbc.fill = GridBagConstraints.NONE;
    }

    /** Simple method to determine if JavaSound audio support is currently in place. */
    private boolean isJavaSound() {
        LogSupport.message("isJavaSound");
        try {
            Class supportClass =
                    Class.forName("com.dormelio.groupware.audio.module.javasound.JavaSoundAudioSupport");
            AudioSupport audioSupport = (AudioSupport) supportClass.newInstance();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Populates widget content from the given preferences repository. This might be called both
     * during normal preferences loading and to reload the content in response to a "reset"
     * request.
     *
     * @param preferences the preferences repository from which settings should be loaded.
     */
    protected void populate(Preferences preferences) {
        String prefix = module.getPrefix();

        // Without full duplex the speakers are forced muted and the box is disabled, so apply
        // always stores mute as true in that case.
        if (!engine.supportsFullDuplex()) { // can't unmute
            muteBox.setSelected(true);
            muteBox.setEnabled(false);
        } else {
            boolean mute = AudioBean.getPreferredSpeakerMute(prefix, preferences);
            muteBox.setSelected(mute);
            muteBox.setEnabled(true);
        }

        int rate = AudioBean.getPreferredSpeakerSampleRate(prefix, preferences);
        // Selection is by string equality with the entries built in createContent. A stored rate
        // missing from SAMP_RATES leaves the combo box's current selection unchanged.
        sampleRatePopup.setSelectedItem(rate + " Hz");
        // A reload discards any pending device choice, so apply does not switch devices unless Ok
        // is pressed again.
        outputDeviceSelected = false;
    }

    /**
     * Applies settings contained in the widget content to the given preferences repository.
     *
     * @param preferences the preferences repository to which settings should be applied.
     * @throws InvalidPreferenceSettingException if contents of panel include invalid settings.
     */
    protected void apply(Preferences preferences)
            throws InvalidPreferenceSettingException {
        String prefix = module.getPrefix();

        AudioBean.setPreferredSpeakerMute(prefix, preferences, muteBox.isSelected());
        int rate = AudioBean.SAMP_RATE_DEFAULT_FOR_SPKR;
        String item = (String) sampleRatePopup.getSelectedItem();
        if (item != null) {
            try {
                // Removes the " Hz" suffix, so "8000 Hz" becomes 8000. A null item or unparsable
                // text keeps the speaker default rate.
                rate = Integer.parseInt(item.substring(0, item.length() - " Hz".length()));
            } catch (NumberFormatException ex) {
            }
        }
        AudioBean.setPreferredSpeakerSampleRate(prefix, preferences, rate);
        // The device is switched only while the speaker is suspended and its queued output
        // flushed. Speaker output resumes after selectionPanel.apply.
        if (outputSelectionSupported && outputDeviceSelected) {
            engine.suspendSpkr();
            engine.flushOutput();
            engine.waitForSpeakerSuspend();
            selectionPanel.apply();
            engine.resumeSpkr();
        }
    }

    /**
     * Resets the speaker mute and sample rate preferences to their default values.
     *
     * @param preferences the repository to which reset settings should be applied.
     */
    protected void reset(Preferences preferences) {
        // Reset restores only mute (off) and sample rate (the speaker default). The chosen output
        // device is left as it is.
        String prefix = module.getPrefix();
        AudioBean.setPreferredSpeakerMute(prefix, preferences, false);
        AudioBean.setPreferredSpeakerSampleRate(prefix, preferences, AudioBean.SAMP_RATE_DEFAULT_FOR_SPKR);
    }
}
