package com.dormelio.groupware.online.module;

import com.dormelio.gui.component.AbstractPreferencesPanel;
import com.dormelio.gui.component.PreferencesPanelOwner;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.google.inject.Inject;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Leaving preferences panel used by {@link OnlineModule}.
 */
public class LeavingPrefsPanel extends AbstractPreferencesPanel
{
    //---------------------------------------------------------------------------
    // Variables
    //

    /**
     * I18N strings.
     */
    private I18n i18n;


    /**
     * The CheckBox. Selected means we should show the confirm dialog box.
     */
    private JCheckBox confirmLeavingCheckBox;
    
    //---------------------------------------------------------------------------
    // Constructors
    //

    /**
     * Create the leaving preferences panel.
     *
     * @param owner PreferencesPanelOwner object that this panel is part of
     * @param i18n I18n object used to lookup strings based on locale
     */
    @Inject
    public LeavingPrefsPanel(PreferencesPanelOwner owner,
    		I18n i18n)
    {
        super(owner, i18n.getString(StringsProperties.LEAVINGPREFSPANEL_TITLE));
        this.i18n = i18n;
    }

    //---------------------------------------------------------------------------
    // Content creation
    //

    /**
     * Create the content & set up the prefs UI.
     */
    protected void createContent()
    {
        setLayout(new BorderLayout());

        // Panel
        JPanel p = new JPanel(new GridBagLayout());
        // Added at NORTH so the form keeps its preferred height instead of filling the panel.
        add(p, BorderLayout.NORTH);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;

        // This single cell takes all the extra width, and the WEST anchor keeps the checkbox at
        // the left edge.
        gbc.weightx = 100;
        confirmLeavingCheckBox = new JCheckBox(i18n.getString(StringsProperties.LEAVINGPREFSPANEL_CONFIRMLEAVING));
        
        // Add a listener to the checkbox to know that the state has been changed (as opposed to being 
        // changed via a reset or an apply operation).
        confirmLeavingCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // setSelected in populate fires no action event, so only user clicks mark the
                // panel modified.
                setModified(true);
            }
        });
        p.add(confirmLeavingCheckBox, gbc);

    }
    //---------------------------------------------------------------------------
    // Responding to apply/reset
    //

    /**
     * Populate prefs panel from Preferences object.
     *
     * @param preferences Preferences object to get values from
     */
    protected void populate(Preferences preferences)
    {
        String prefix = getOwnerPrefix();
        String pName;

        // Whether leaving a session should be confirmed (default: yes).
        pName = prefix + ".confirmLeaving";
        // A missing setting counts as true, the same value reset writes.
        boolean confirmLeavingPreference = preferences.getBooleanSetting(pName, true);
        confirmLeavingCheckBox.setSelected(confirmLeavingPreference);
    }

    /**
     * Apply panel contents to Preferences object.
     *
     * @param preferences Preferences object to put values into
     */
    protected void apply(Preferences preferences)
    {
        String prefix = getOwnerPrefix();

        // Write out whether leaving a session should be confirmed.
        String pName = prefix + ".confirmLeaving";
        boolean confirmLeaving = confirmLeavingCheckBox.isSelected();
        // The key prefix + ".confirmLeaving" must match in populate, apply and reset.
        preferences.setSetting(pName, confirmLeaving);
    }

    /**
     * Reset preferences settings to their default values.
     *
     * @param preferences preferences object to reset
     */
    protected void reset(Preferences preferences)
    {
        String prefix = getOwnerPrefix();

        // Reset whether we should confirm leaving a session to the default value, (show).
        String pName = prefix + ".confirmLeaving";
        boolean confirmLeavingPreference = true;
        // This is the same default populate uses when the setting is absent.
        preferences.setSetting(pName, confirmLeavingPreference);
    }
}
