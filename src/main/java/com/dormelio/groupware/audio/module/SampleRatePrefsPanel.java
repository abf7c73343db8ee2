/*
 * Preferences panel for choosing the microphone and speaker sample rates from
 * AudioBean.SAMP_RATES. The rates are shown in two combo boxes as strings such as "44100 Hz".
 * populate selects the entry built from the stored rate, and apply strips the suffix and parses
 * the number back. Any change of selection marks the panel modified. reset writes the defaults
 * straight into the preferences.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.gui.MultilineLabel;
import com.dormelio.gui.component.PreferencesPanelOwner;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

class SampleRatePrefsPanel extends AbstractPreferencesPanel
{
    private I18n i18n = null;
    private JComboBox mikeSampRatePopup = null;
    private JComboBox spkrSampRatePopup = null;

    public SampleRatePrefsPanel(PreferencesPanelOwner owner, I18n i18n)
    {
        super(owner, i18n.getString("SampleRate.title"));
        this.i18n = i18n;
    }


    /**
     * Create the panel.
     */
    @Override
    protected void createContent()
    {
        setLayout(new BorderLayout());

        // Top level
        JPanel p = new JPanel(new BorderLayout(0, 10));
        add(p, BorderLayout.NORTH);
        MultilineLabel label = new MultilineLabel(
            i18n.getString("SampleRate.sampRateMsg"));
        p.add(label, BorderLayout.NORTH);
        // One list is built and shared by both combo boxes.
        String[] sampRatesList = new String[AudioBean.SAMP_RATES.length];

        for (int i = 0; i < AudioBean.SAMP_RATES.length; i++)
        {
            sampRatesList[i] = AudioBean.SAMP_RATES[i] + " Hz";
        }

        // Both combo boxes share this listener, so choosing in either one marks the panel
        // modified.
        ActionListener al = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setModified(true);
            }
        };

        // Controls
        JPanel center = new JPanel(new GridBagLayout());
        p.add(center, BorderLayout.CENTER);
        // The same constraints object is reused: row 0 holds the microphone controls and row 1 the
        // speaker controls, with a 6 px gap before each combo box.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridy = 0;
        gbc.insets.left = 0;
        JLabel l = new JLabel(i18n.getString("SampleRate.sampRateForMike"));
        center.add(l, gbc);
        gbc.insets.left = 6;
        mikeSampRatePopup = new JComboBox(sampRatesList);
        mikeSampRatePopup.addActionListener(al);
        center.add(mikeSampRatePopup, gbc);
        gbc.gridy++;
        gbc.insets.top = 6;
        gbc.insets.left = 0;
        l = new JLabel(i18n.getString("SampleRate.sampRateForSpkr"));
        center.add(l, gbc);
        gbc.insets.left = 6;
        spkrSampRatePopup = new JComboBox(sampRatesList);
        spkrSampRatePopup.addActionListener(al);
        center.add(spkrSampRatePopup, gbc);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets.left = 0;
        // The glue on row 1 takes all extra width, keeping the labels and combo boxes packed to
        // the left.
        center.add(Box.createHorizontalGlue(), gbc);
    }


    /**
     * Populate the panel's controls with values from a preferences object.
     *
     * @param preferences the preferences.
     */
    @Override
    protected void populate(Preferences preferences)
    {
        String prefix = getOwnerPrefix();

        int rate = AudioBean.getPreferredMikeSampleRate(prefix, preferences);
        // The lookup uses the same "<rate> Hz" text as the list entries; a rate not in the list
        // leaves this non-editable combo's selection unchanged.
        mikeSampRatePopup.setSelectedItem(rate + " Hz");

        rate = AudioBean.getPreferredSpeakerSampleRate(prefix, preferences);
        spkrSampRatePopup.setSelectedItem(rate + " Hz");
    }


    /**
     * Apply current panel values to a preferences object.
     *
     * @param preferences the preferences.
     */
    @Override
    protected void apply(Preferences preferences)
    {
        String prefix = getOwnerPrefix();

        // 44100 is kept if nothing is selected or the text fails to parse.
        int rate = 44100;
        String item = (String)mikeSampRatePopup.getSelectedItem();
        if (item != null)
        {
            try
            {
                // Example: "44100 Hz" minus the three-character suffix gives "44100".
                rate = Integer.parseInt(item.substring(0, item.length() - " Hz".length()));
            }
            catch (NumberFormatException ex)
            {
            }
        }
        AudioBean.setPreferredMikeSampleRate(prefix, preferences, rate);

        // The speaker falls back to the AudioBean default in the same two cases.
        rate = AudioBean.SAMP_RATE_DEFAULT_FOR_SPKR;
        item = (String)spkrSampRatePopup.getSelectedItem();
        if (item != null)
        {
            try
            {
                rate = Integer.parseInt(item.substring(0, item.length() - " Hz".length()));
            }
            catch (NumberFormatException ex)
            {
            }
        }
        AudioBean.setPreferredSpeakerSampleRate(prefix, preferences, rate);

    }


    /**
     * Reset the sample rate preferences to their defaults.
     */
    @Override
    protected void reset(Preferences preferences)
    {
        String prefix = getOwnerPrefix();
        // Defaults go into the preferences object only; the combo boxes are not touched here.
        AudioBean.setPreferredMikeSampleRate(prefix, preferences, 44100);
        AudioBean.setPreferredSpeakerSampleRate(prefix, preferences,
            AudioBean.SAMP_RATE_DEFAULT_FOR_SPKR);
    }
}
