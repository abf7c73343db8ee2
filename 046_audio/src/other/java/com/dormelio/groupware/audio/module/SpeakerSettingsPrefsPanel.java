/*
 * Shows a preferences page with a speaker-mute checkbox and a sample-rate drop-down, and moves
 * their values to and from Preferences under the owner's prefix. createContent builds the widgets,
 * populate loads stored values into them, apply parses them back and stores them, and reset stores
 * the defaults. Any user change to either widget calls setModified(true). The drop-down holds
 * "<rate> Hz" strings, so populate and apply must both use that exact format.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.gui.component.InvalidPreferenceSettingException;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.component.PreferencesPanelOwner;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

class SpeakerSettingsPrefsPanel extends AbstractPreferencesPanel
{
    public SpeakerSettingsPrefsPanel(PreferencesPanelOwner owner,
            AudioBean bean, I18n i18n)
    {
        // The localized title goes to the base panel, which uses the owner passed with it.
        super(owner, i18n.getString(StringsProperties.SPEAKERSETTINGS_TITLE));
        this.bean = bean;
        this.i18n = i18n;

    } // constructor


    protected void createContent()
    {
        setLayout(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 1;

        gbc.gridy = 0;

        gbc.gridx = 0;
        // Row 0 holds only the checkbox, so it spans both grid columns.
        gbc.gridwidth = 2;
        
        gbc.insets.top    = 0;
        gbc.insets.left   = 0;
        muteBox = new JCheckBox(
                i18n.getString(StringsProperties.SPEAKERSETTINGS_MUTESPEAKERSBOX));
        muteBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Marking the panel modified is what tells the owning preferences dialog that this
                // page has changes to apply.
                setModified(true);
            }
        });
        add(muteBox, gbc);

        // Each entry is the rate followed by " Hz". apply strips that suffix by its length, so
        // changing the text here breaks parsing there.
        String[] rates = new String[AudioBean.SAMP_RATES.length];
        for (int i = 0;  i < AudioBean.SAMP_RATES.length;  i++)
            rates[i] = AudioBean.SAMP_RATES[i] + " Hz";

        gbc.gridy++;

        gbc.insets.top = 12;
        gbc.gridx = 0;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.insets.left   = 0;
        JLabel l = new JLabel(
                i18n.getString(StringsProperties.SPEAKERSETTINGS_SAMPLERATELABEL));
        add(l, gbc);

        gbc.gridx = 1;
        gbc.gridwidth = 1;
        gbc.weightx = 1;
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
        l.setLabelFor(sampleRatePopup);
        add(sampleRatePopup, gbc);

        gbc.gridy++;

        gbc.gridx = 0;
        gbc.gridwidth = 2;
        gbc.insets.top = 4;
        gbc.insets.left = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        MultilineLabel text = new MultilineLabel(
                i18n.getString(StringsProperties.SPEAKERSETTINGS_SAMPLERATETEXT));
        Font f = text.getFont();
        // The note text is drawn at 11/12 of the current size with integer math: a 12-point font
        // becomes 11, and a 13-point font becomes 143/12 = 11.
        text.setFont(f.deriveFont((float) (f.getSize() * 11 / 12)));
        add(text, gbc);
        // Fill is reset so that anything added later does not inherit horizontal stretching.
        gbc.fill = GridBagConstraints.NONE;

    } // createContent


    protected void populate(Preferences preferences)
    {
        String prefix = getOwnerPrefix();

        AudioEngine engine = AudioEngine.getInstance(bean.getAppFrame());
        // Without full duplex the speaker is shown as muted and locked, whatever the stored
        // preference says.
        if (!engine.supportsFullDuplex())
        {
            muteBox.setSelected(true);
            muteBox.setEnabled(false);
        }
        else
        {
            boolean mute = AudioBean.getPreferredSpeakerMute(prefix, preferences);
            muteBox.setSelected(mute);
            muteBox.setEnabled(true);
        }

        int rate = AudioBean.getPreferredSpeakerSampleRate(prefix, preferences);
        // The stored rate is matched by its display string. If no entry matches, the non-editable
        // combo keeps its current selection.
        sampleRatePopup.setSelectedItem(rate + " Hz");

    } // populate


    protected void apply(Preferences preferences)
        throws InvalidPreferenceSettingException
    {
        String prefix = getOwnerPrefix();

        AudioBean.setPreferredSpeakerMute(prefix, preferences,
                muteBox.isSelected());

        // The default for the speaker is used when nothing is selected or the text does not parse.
        int rate = AudioBean.SAMP_RATE_DEFAULT_FOR_SPKR;
        String item = (String) sampleRatePopup.getSelectedItem();
        if (item != null)
        {
            try
            {
                // An item such as "16000 Hz" loses its last three characters ("16000") before
                // parsing.
                rate = Integer.parseInt(item.substring(0, item.length() - " Hz".length()));
            }
            catch (NumberFormatException re)
            {
                // ignore
            }
        }

        AudioBean.setPreferredSpeakerSampleRate(prefix, preferences, rate);

    } // apply


    /**
     * Only the stored preferences are reset. The widgets still show the old values until populate
     * runs again.
     */
    protected void reset(Preferences preferences)
    {
        String prefix = getOwnerPrefix();

        AudioBean.setPreferredSpeakerMute(prefix, preferences,
                false);

        AudioBean.setPreferredSpeakerSampleRate(prefix, preferences,
                AudioBean.SAMP_RATE_DEFAULT_FOR_SPKR);

    } // reset


    private AudioBean bean;
    private I18n i18n;
    private JCheckBox muteBox;
    private JComboBox sampleRatePopup;

} // class SpeakerSettingsPrefsPanel
