package com.dormelio.groupware.video.module;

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

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * The window settings preferences panel.
 * 
 */
class WindowSettingsPrefsPanel extends AbstractPreferencesPanel {
    /** Internationalization service */
    private I18n i18n;
    /** Open automatically checkbox */
    private JCheckBox openAutomaticallyCheckBox;
    /**
     * Meaningful only when opening automatically is selected; otherwise it is disabled.
     */
    private JCheckBox closeAutomaticallyCheckBox;

    /**
     * Create a new window settings panel.
     * 
     * @param owner
     *            the preferences panel owner
     * @param i18n
     *            the associated internationalization service
     */
    public WindowSettingsPrefsPanel(PreferencesPanelOwner owner, I18n i18n) {
        super(owner, i18n.getString(StringsProperties.WINDOWSETTINGS_TITLE));
        this.i18n = i18n;
    }

    /**
     * Called to request that the preferences panel create its contents.
     * 
     * @see com.dormelio.gui.component.AbstractPreferencesPanel#createContent()
     */
    protected void createContent() {
        setLayout(new BorderLayout());

        JPanel p = new JPanel(new BorderLayout(0, 20));
        add(p, BorderLayout.NORTH);

        p.add(new MultilineLabel(i18n.getString(StringsProperties.WINDOWSETTINGS_USAGEMSG)), BorderLayout.NORTH);

        JPanel center = new JPanel(new GridBagLayout());
        p.add(center, BorderLayout.CENTER);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 1.0;
        gbc.gridx = 0;
        gbc.insets.top = 0;
        gbc.insets.left = 0;

        this.openAutomaticallyCheckBox = new JCheckBox(i18n
                .getString(StringsProperties.WINDOWSETTINGS_OPENAUTOMATICALLYCHECKBOX));
        this.openAutomaticallyCheckBox.setToolTipText(i18n
                .getString(StringsProperties.WINDOWSETTINGS_OPENAUTOMATICALLYTIP));
        // Unchecking open also disables and unchecks close. Checking it again only re-enables
        // close and leaves it unchecked.
        this.openAutomaticallyCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Any click marks the panel modified, even one that restores the earlier state.
                setModified(true);
                if (openAutomaticallyCheckBox.isSelected()) {
                    closeAutomaticallyCheckBox.setEnabled(true);
                } else {
                    closeAutomaticallyCheckBox.setEnabled(false);
                    closeAutomaticallyCheckBox.setSelected(false);
                }
            }
        });
        center.add(this.openAutomaticallyCheckBox, gbc);
        // With gridx fixed at 0 and the default relative gridy, each box goes under the previous
        // one. The 6-pixel gap and 20-pixel indent show close as depending on open.
        gbc.insets.top = 6;
        gbc.insets.left = 20;
        this.closeAutomaticallyCheckBox = new JCheckBox(i18n
                .getString(StringsProperties.WINDOWSETTINGS_CLOSEAUTOMATICALLYCHECKBOX));
        this.closeAutomaticallyCheckBox.setToolTipText(i18n
                .getString(StringsProperties.WINDOWSETTINGS_CLOSEAUTOMATICALLYTIP));
        this.closeAutomaticallyCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setModified(true);
            }
        });
        center.add(this.closeAutomaticallyCheckBox, gbc);
    }

    /**
     * Called to request that the preferences panel populate itself with the values from the supplied preference
     * resource.
     * 
     * @param preferences
     *            the current preferences for the application
     * @see com.dormelio.gui.component.AbstractPreferencesPanel#populate(Preferences)
     */
    protected void populate(Preferences preferences) {
        // Relies on createContent having built the check boxes. Close is loaded as stored but
        // enabled only when open is selected, so a stored close of true with open false is shown
        // checked but disabled.
        String prefix = getOwnerPrefix();

        this.openAutomaticallyCheckBox.setSelected(VideoBean.getPreferredOpenAutomatically(prefix, preferences));
        this.closeAutomaticallyCheckBox.setSelected(VideoBean.getPreferredCloseAutomatically(prefix, preferences));
        this.closeAutomaticallyCheckBox.setEnabled(openAutomaticallyCheckBox.isSelected());
    }

    /**
     * Called to request that the preferences panel should apply its current values to the supplied preference
     * resource.
     * 
     * @param preferences
     *            the current preferences for the application
     * @see com.dormelio.gui.component.AbstractPreferencesPanel#apply(Preferences)
     */
    protected void apply(Preferences preferences) {
        String prefix = getOwnerPrefix();
        // Both values are written exactly as the boxes show them, including a disabled close box
        // that is still checked.
        VideoBean.setPreferredOpenAutomatically(prefix, preferences, this.openAutomaticallyCheckBox.isSelected());
        VideoBean.setPreferredCloseAutomatically(prefix, preferences, this.closeAutomaticallyCheckBox.isSelected());
    }

    /**
     * Called to request that the preferences panel reset its settings to the default values.
     * 
     * @param preferences
     *            the current preferences for the application
     * @see com.dormelio.gui.component.AbstractPreferencesPanel#reset(Preferences)
     */
    protected void reset(Preferences preferences) {
        String prefix = getOwnerPrefix();
        // Defaults are open automatically on and close automatically off. They are written
        // straight into the preferences and leave the check boxes unchanged.
        VideoBean.setPreferredOpenAutomatically(prefix, preferences, true);
        VideoBean.setPreferredCloseAutomatically(prefix, preferences, false);
    }
}
