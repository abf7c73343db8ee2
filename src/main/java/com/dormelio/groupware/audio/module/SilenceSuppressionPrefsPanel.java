/*
 * Preferences panel with one check box for silence suppression. populate reads the stored setting
 * from AudioBean under the owner's prefix, and apply writes the check box state back under the
 * same prefix. Toggling the box marks the panel modified, and reset stores true as the default.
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
import javax.swing.JCheckBox;
import javax.swing.JPanel;

class SilenceSuppressionPrefsPanel extends AbstractPreferencesPanel
{
    private I18n i18n = null;
    private JCheckBox suppressSilenceCheckBox = null;

    public SilenceSuppressionPrefsPanel(PreferencesPanelOwner owner, I18n i18n)
    {
        super(owner, i18n.getString("SilenceSuppression.title"));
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
            i18n.getString("SilenceSuppression.silenceSuppressionMsg"));
        p.add(label, BorderLayout.NORTH);

        // Controls
        JPanel center = new JPanel(new GridBagLayout());
        p.add(center, BorderLayout.CENTER);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        // Each toggle marks the panel modified so the owner knows there are changes to apply.
        suppressSilenceCheckBox = new JCheckBox(i18n.getString("SilenceSuppression.suppressSilence"));
        suppressSilenceCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setModified(true);
            }
        });
        center.add(suppressSilenceCheckBox, gbc);
        // Glue in the same row takes the extra width, so the check box stays at the left.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets.left = 0;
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
        // The owner's prefix selects which set of audio preferences is read.
        boolean suppress = AudioBean.getPreferredSilenceSuppression(prefix, preferences);
        suppressSilenceCheckBox.setSelected(suppress);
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
        boolean suppress = suppressSilenceCheckBox.isSelected();
        // The check box state is written as-is under the owner's prefix.
        AudioBean.setPreferredSilenceSuppression(prefix, preferences, suppress);

    }


    /**
     * Reset the silence suppression preference to its default.
     */
    @Override
    protected void reset(Preferences preferences)
    {
        String prefix = getOwnerPrefix();
        // Only the preferences object is changed to true; the check box itself is not updated
        // here.
        AudioBean.setPreferredSilenceSuppression(prefix, preferences, true);
    }
}
