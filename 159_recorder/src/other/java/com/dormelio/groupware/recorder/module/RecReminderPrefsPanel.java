package com.dormelio.groupware.recorder.module;

import com.dormelio.groupware.LabelProps;
import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.gui.component.PreferencesPanelOwner;
import com.dormelio.jinx.ClientList;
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
 * This preferences panel adds the "Remind me to record" checkbox to the
 * recorder module preferences.
 */
public class RecReminderPrefsPanel extends AbstractPreferencesPanel {
    private I18n i18n;
    private JCheckBox recordReminderCheckBox;
    private RecorderModule recorderModule;

    /**
     * Create an instance of this RecReminderPrefsPanel for the recorder
     * module.
     * 
     * @param owner
     *            the owning RecorderModule
     * @param i18n
     *            the localization for the plugin module
     */
    public RecReminderPrefsPanel(PreferencesPanelOwner owner, I18n i18n) {
        super(owner, i18n.getString(StringsProperties.REMINDERPREFSPANEL_TITLE));
        this.i18n = i18n;
        // The owner must be a RecorderModule; any other owner fails here with a
        // ClassCastException.
        this.recorderModule = (RecorderModule) owner;
    }

    /**
     * Initialize and layout GUI components: a single reminder checkbox at the
     * top of the panel.
     */
    @Override
    protected void createContent() {
        setLayout(new BorderLayout());

        JPanel p = new JPanel(new GridBagLayout());
        // Placed at NORTH so the row keeps its preferred height at the top instead of stretching
        // over the whole panel.
        add(p, BorderLayout.NORTH);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        // With a single column any positive weight takes all the spare width, and the WEST anchor
        // keeps the checkbox at the left.
        gbc.weightx = 100;
        recordReminderCheckBox = new JCheckBox();
        recordReminderCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Any click marks the panel modified, even one that returns the box to its loaded
                // value.
                setModified(true);
            }
        });
        p.add(recordReminderCheckBox, gbc);
    }

    /**
     * Populate the preferences panel with information from the specified
     * preferences.
     * 
     * @param preferences
     *            active preferences from which to obtain initial values
     */
    @Override
    protected void populate(Preferences preferences) {
    	// The label is built here rather than in createContent. That way it uses the moderator
    	// label from the client list current at populate time.
    	ClientList clients = recorderModule.getClients();
        String mod = LabelProps.get(clients, "Label.moderator");

        recordReminderCheckBox.setText(i18n.getString(
                StringsProperties.REMINDERPREFSPANEL_REMINDTORECORD,
                new Object[] {mod}));

        String prefix = getOwnerPrefix();
        String pName = prefix + RecorderModule.PREF_SHOW_RECORD_REMINDER;
        // The key is the owner prefix followed by ".showRecordReminder". A missing setting reads
        // as the default, true.
        boolean recordReminderPreference =
                preferences.getBooleanSetting(
                        pName,
                        RecorderModule.DEFAULT_SHOW_RECORD_REMINDER);
        recordReminderCheckBox.setSelected(recordReminderPreference);
    }

    /**
     * Apply the current panel settings to the preferences settings.
     * 
     * @param preferences
     *            active preferences for applying changes
     */
    @Override
    protected void apply(Preferences preferences) {
        String prefix = this.getOwnerPrefix();
        String pName = prefix + RecorderModule.PREF_SHOW_RECORD_REMINDER;
        boolean recordReminderPreference = recordReminderCheckBox.isSelected();
        preferences.setSetting(pName, recordReminderPreference);
    }

    /**
     * Resets the reminder preference to its default value.
     * 
     * @param preferences
     *            active preferences to reset
     */
    @Override
    protected void reset(Preferences preferences) {
        String prefix = this.getOwnerPrefix();
        String pName = prefix + RecorderModule.PREF_SHOW_RECORD_REMINDER;
        boolean recordReminderPreference = RecorderModule.DEFAULT_SHOW_RECORD_REMINDER;
        // Writes the default value rather than removing the setting; the checkbox itself is not
        // updated here.
        preferences.setSetting(pName, recordReminderPreference);
    }
}
